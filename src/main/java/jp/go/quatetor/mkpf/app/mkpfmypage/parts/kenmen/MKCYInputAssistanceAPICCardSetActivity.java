/*
 * Drives card reading through an NfcCardReader: onCreate builds the reader, stores the "randomNum"
 * extra in its responseHex and opens the password screen at once with request code 10. When that
 * screen returns, onActivityResult either hands a four-character code to the reader and moves it
 * to step 1, or ends the reader with error 3 (wrong length) or 2 (cancelled). Reading is switched
 * on in onResume and off in onPause, and readerStarted keeps the start to once per visible period.
 * Android delivers onActivityResult before onResume, so the access code is set before reading
 * restarts.
 */
package jp.go.quatetor.mkpf.app.mkpfmypage.parts.kenmen;

import app.pelvevo.online.UiActionRunnable;

import handlers.InsetsHandler;

import app.nfc.NfcCardReader;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.go.quatetor.mkpf.app.mkpfmypage.R;

import java.io.File;

public class MKCYInputAssistanceAPICCardSetActivity extends Activity implements View.OnClickListener
{
    public static final int unset = 0;	// 0x00000000
    public NfcCardReader cardReader = null;
    /**
     * Cleared by onPause and onStop so that the next onResume starts reading again.
     */
    public boolean readerStarted = false;
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
        	// Back is routed through the cancel branch so that both end the reader with the same
        	// error code.
        	onClick(findViewById(R.id.cancel_button));
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode)
        {
        case 10:
            if (resultCode == RESULT_OK)
            {
                // The password screen always attaches an Intent when it returns RESULT_OK, so data
                // is present here.
                String n4 = data.getStringExtra("password");
                // The password field caps input at four characters but allows fewer, so a short
                // entry such as "12" ends in error 3 rather than step 1.
                if (n4 != null && n4.length() == 4)
                {
                	cardReader.accessCode = n4;
                	cardReader.processCardStep(1, null, null);
                }
                else
                {
                	cardReader.finishWithError(3);
                }
            }
            else
            {
            	// キャセルされた
            	cardReader.finishWithError(2);
            }
            break;
        }    
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
        case R.id.help_link_label:
        	// 案内詳細の表示
            Uri uri = Uri.parse(getResources().getString(R.string.interim_iccard_help_page));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        	break;
        case R.id.cancel_button:
        	// キャセルされた
        	cardReader.finishWithError(2);
        	break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.iccard_set);
    
        // 共通レイアウト読み込み
        LayoutInflater inflater = LayoutInflater.from(this);
        View headerLayout = inflater.inflate(R.layout.iccard_common_header, null);
        ScrollView content = (ScrollView) findViewById(R.id.iccard_layout);
        
        // 共通レイアウト設定
        ActionBar actionBar = this.getActionBar();
        // Without an action bar the rest of setup, including the reader and the password screen,
        // does not run.
        if (actionBar == null)
        {
        	return;
        }
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(headerLayout);
        ((TextView) findViewById(R.id.title_label)).setText(getResources().getString(R.string.iccard_title));
        // リンク設定
        findViewById(R.id.help_link_label).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        // 説明画像設定
        File imagePath = new File(getApplicationContext().getFilesDir(), "iccard_image_model.png");
        imagePath.getAbsolutePath();
        // The instruction image is optional: a missing file, or one BitmapFactory cannot decode,
        // leaves the layout's own image in place.
        if (imagePath.exists())
        {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath());
            if (bitmap != null)
            {
                ImageView imageView = (ImageView) findViewById(R.id.instruct_img);
                imageView.setImageBitmap(bitmap);
            }
        }
        
        // インセットリスナーを設定する
        content.setOnApplyWindowInsetsListener(new InsetsHandler(10));
        
        // 乱数の取得
        String param = this.getIntent().getStringExtra("randomNum");
        // 読み取り準備
        cardReader = new NfcCardReader(this);
        Intent nextIntent = new Intent(this, MKCYInputAssistanceAPPasswordConfirmActivity.class);
        // 次のフェーズの引数設定
        cardReader.responseHex = param;
        // This screen pauses behind the password screen right away, so onPause runs before the
        // first card read.
        startActivityForResult(nextIntent, 10);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        NfcCardReader reader = this.cardReader;
        // The action runs on the UI thread of the reader's own activity; what action 1 does is up
        // to UiActionRunnable.
        UiActionRunnable uiAction = new UiActionRunnable(1, reader);
        Activity readerActivity = reader.activity;
        readerActivity.runOnUiThread(uiAction);
        // 読み取りモードの解除
        NfcAdapter adapter = reader.adapter;
        // The adapter is cleared after reader mode is disabled, so a second pause skips this
        // block.
        if (adapter != null)
        {
            adapter.disableReaderMode(readerActivity);
            reader.adapter = null;
        }
        readerStarted = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        readerStarted = false;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        if (!readerStarted)
        {
            cardReader.startNfcReading();
            readerStarted = true;
        }
    }
}
