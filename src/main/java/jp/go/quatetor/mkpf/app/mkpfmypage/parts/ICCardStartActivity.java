/*
 * Shows a start screen with three tappable views and hands the user's choice back to the calling
 * activity as a result code before finishing. The start button returns RESULT_CANCELED (0), while
 * the destroy-log button, the cancel button and the Back key return RESULT_FIRST_USER + 1, so the
 * caller tells the two paths apart by code alone. The guide link opens a web page taken from a
 * string resource and leaves this screen open.
 */
package jp.go.quatetor.mkpf.app.mkpfmypage.parts;

import handlers.InsetsHandler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import jp.go.quatetor.mkpf.app.mkpfmypage.R;

import app.ui.JpkiBaseActivity;

public class ICCardStartActivity extends JpkiBaseActivity
{
    // クリックを受け付けるボタン
    public static final int[] buttonIds =
    {
        R.id.guide_link,
        R.id.start_button,
        R.id.destroy_log_button
    };
    
    public ICCardStartActivity()
    {
        super(R.string.iccard_start_title, 3);
    }

    @Override
    public void onContentReady()
    {
        // Every id in buttonIds must exist in the layout, because a null from findViewById would
        // throw here; cancel_button is handled in onClick but is not in this list.
        for (int i = 0; i < buttonIds.length; i++)
        {
            findViewById(buttonIds[i]).setOnClickListener(this);
        }
    }

	@Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
    	int keyCode = event.getKeyCode();
    	int action = event.getAction();
    	// Acting only on ACTION_UP means one press finishes once, not on both key-down and key-up.
    	if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_UP)
    	{
            setResult(Activity.RESULT_FIRST_USER + 1);		// 0x00000002
            finish();
            overridePendingTransition(R.anim.no_transition, R.anim.slide_out_to_left);
    		return true;
    	}
    	return super.dispatchKeyEvent(event);
    }    
    
    @Override
    public void onClick(View v)
    {
    	// The base class sees the click first, and the branches below then pick the result.
    	super.onClick(v);
    	int viewId = v.getId();
    	if (viewId == R.id.start_button)
    	{
    		setResult(Activity.RESULT_CANCELED);
    		finish();
    	}
    	else if (viewId == R.id.destroy_log_button || viewId == R.id.cancel_button)
    	{
    		setResult(Activity.RESULT_FIRST_USER + 1);
    		finish();
    	}
    	else if (viewId == R.id.guide_link)
    	{
    		// 案内詳細の表示
            Uri uri = Uri.parse(getResources().getString(R.string.interim_iccard_read_tool_page));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
    	}
    	// Runs after every branch, including the guide link, which stays on this screen.
    	overridePendingTransition(R.anim.no_transition, R.anim.slide_out_to_left);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iccard_start);

        LinearLayout content = (LinearLayout) findViewById(R.id.start_layout);
        // 開始アニメーション
        this.overridePendingTransition(R.anim.slide_in_to_right, R.anim.no_transition);
        // インセットリスナーを設定する
        content.setOnApplyWindowInsetsListener(new InsetsHandler(10));
    }
}
