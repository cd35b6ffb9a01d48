/*
 * Collects a numeric code of up to four digits and returns it to the caller. Next finishes with
 * RESULT_OK and the field text in the "password" extra; Back, Cancel and the Back key finish with
 * RESULT_CANCELED. The field is found and reset in onStart, not onCreate, so each time the screen
 * becomes visible the filter is reapplied, the checkbox is cleared and the input is masked again.
 * The checkbox switches between masked and plain numeric input.
 */
package jp.go.quatetor.mkpf.app.mkpfmypage.parts.kenmen;

import handlers.InsetsHandler;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.go.quatetor.mkpf.app.mkpfmypage.R;

public class MKCYInputAssistanceAPPasswordConfirmActivity extends Activity
    implements View.OnClickListener
{
    public static final int unset = 0;	// 0x00000000
    /**
     * Assigned in onStart; the click handlers read it, so they rely on onStart having run.
     */
    public EditText passwordField = null;	// パスワード入力
    
	@Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
    	int keyCode = event.getKeyCode();
    	int action = event.getAction();
    	if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_UP)
    	{
    		// The Back key takes the same path as the Cancel button and returns RESULT_CANCELED.
    		onClick(findViewById(R.id.cancel_button));
    		return true;
    	}
    	return super.dispatchKeyEvent(event);
    }

    // チェックボックスクリック
    @SuppressLint("NonConstantResourceId")
	public void onCheckboxClicked(View view)
    {
        switch(view.getId())
        {
        case R.id.pw_chk_box:
            // Checked shows plain digits; unchecked adds the password variation, which masks them.
            int inputType = ((CheckBox) view).isChecked() ? InputType.TYPE_CLASS_NUMBER : 
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            passwordField.setInputType(inputType);
            // Keeps the cursor after the last digit once the input type has changed.
            passwordField.setSelection(passwordField.getText().length());
            break;
        }
    }
    
    // ボタンクリック
    @SuppressLint("NonConstantResourceId")
	@Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
        case R.id.next_button:
            Intent resultIntent = new Intent();
            // パスワードを設定
            resultIntent.putExtra("password", passwordField.getText().toString());
            setResult(RESULT_OK, resultIntent);
            finish();
            break;
        case R.id.back_button:
        // Both buttons fall through to the same cancelled result.
        case R.id.cancel_button:
        	// キャセルされた
            setResult(RESULT_CANCELED);
        	finish();
            break;
        }
    }
    
    // メイン処理
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.iccard_pwcheck);
        
        // 共通レイアウト読み込み
        LayoutInflater inflater = LayoutInflater.from(this);
        View headerLayout = inflater.inflate(R.layout.iccard_common_header, null);
        ScrollView scrollView = (ScrollView) findViewById(R.id.iccard_layout);
        
        // 共通レイアウト設定
        ActionBar actionBar = this.getActionBar();
        // With no action bar, the buttons stay unregistered and the insets listener is not set.
        if (actionBar == null)
        {
        	return;
        }
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(headerLayout);
        ((TextView) findViewById(R.id.title_label)).setText(getResources().getString(R.string.iccard_title_set_1));
        // ボタン設定
        findViewById(R.id.next_button).setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
 
        // インセットリスナーを設定する
        scrollView.setOnApplyWindowInsetsListener(new InsetsHandler(11));
    }
    
    // 開始処理
    @Override
    public void onStart()
    {
        super.onStart();
        
        // パスワード入力
        passwordField = (EditText) findViewById(R.id.password_text);

        // 入力フィルター設定
        InputFilter[] filterArray = new InputFilter[1];
        // Caps input at four characters; shorter entries still pass.
        filterArray[0] = new InputFilter.LengthFilter(4);
        passwordField.setFilters(filterArray);
        
        // パスワードマスク
        ((CheckBox) findViewById(R.id.pw_chk_box)).setChecked(false);
        // Starts masked, to match the unchecked box set just above.
        passwordField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        passwordField.setSelection(passwordField.getText().length());
    }
}
