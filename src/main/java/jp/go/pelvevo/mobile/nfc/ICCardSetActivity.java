/*
 * Shows a screen asking the user to hold an IC card to the device, with an instruction video and
 * an optional card picture, and waits for the card over NFC. onResume requests NFC foreground
 * dispatch through CardReader's adapter and closes the screen with code 1 when NFC is off.
 * onNewIntent hands the first discovered tag to the shared CardReader and closes with code 0,
 * while back, Cancel and the close button close with code 2. Every close uses closeAnimation,
 * taken from the launching intent. nfcDispatchEnabled keeps dispatch requested once per resume,
 * and tagDiscovered keeps the tag taken once until the screen finishes.
 */
package jp.go.pelvevo.mobile.nfc;

import app.nfc.JpkiUtil;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;

import jp.go.pelvevo.mobile.R;

import app.log.JpkiProgressDialog;

import app.smartcard.VideoPreparedListener;
import app.smartcard.CardReader;

import app.ui.TransitionType;
import app.ui.JpkiBaseActivity;

public class ICCardSetActivity extends JpkiBaseActivity {
    
    /**
     * The IDs onContentReady wires to this activity's onClick, one listener per button; each must
     * exist in the layout.
     */
    public static final int[] buttonIds = new int[] { R.id.bntViewHowToSetIC,
            R.id.buttonCancel };
    
    /**
     * Set once foreground dispatch has been requested in onResume, so a later resume does not
     * request it again. It is cleared in onStop and in every onPause.
     */
    public boolean nfcDispatchEnabled = false;
    
    /**
     * Becomes true once a tag has been handed to CardReader, after which onNewIntent drops further
     * intents, so a second tap cannot replace the tag while the screen closes. Only onPause resets
     * it, and only while finishing.
     */
    public boolean tagDiscovered = false;
    
    /**
     * Transition passed to every finishActivity call in this class; it stays NONE unless the
     * launching intent carries a TransitionType under "closeAnimation".
     */
    public TransitionType closeAnimation = TransitionType.NONE;
    
    public ICCardSetActivity() {
        super(R.string.iccardset_title, 3);
    }
    
    @Override
    public final void onContentReady() {
        
        JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::initListener: start");
        
        for (int buttonId : ICCardSetActivity.buttonIds) {
            
            // findViewById returns null for an ID missing from the layout, and setOnClickListener
            // would then throw, so buttonIds must match activity_iccardset.
            View button = findViewById(buttonId);
            button.setOnClickListener(this);
        }
        
        JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::initListener: end");
    }
    
    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        
        int keyCode = JpkiUtil.getKeyCodeLogged(
                "ICCardSetActivity::dispatchKeyEvent: start", keyEvent);
        JpkiUtil.logInt("ICCardSetActivity::dispatchKeyEvent: keyCode :",
                keyCode, JpkiProgressDialog.getInstance(), 3);
        
        // Only the release of the back key is consumed; returning true keeps super from also
        // handling that release, while the key press itself still goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            
            finishActivity(closeAnimation, 2);
            JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::dispatchKeyEvent: end");
            return true;
        }
        
        JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::dispatchKeyEvent: end");
        return super.dispatchKeyEvent(keyEvent);
    }
    
    @Override
    public void onClick(View view) {
        
        super.onClick(view);
        
        int viewId = JpkiUtil.getViewId(view,
                "ICCardSetActivity::onClick start");
        JpkiUtil.logInt("ICCardSetActivity::onClick view ID : ", viewId,
                JpkiProgressDialog.getInstance(), 3);
        
        // Opens the how-to page in whichever app handles ACTION_VIEW for that URL; this screen
        // stays open underneath.
        if (viewId == R.id.bntViewHowToSetIC) {
            
            String url = getResources().getString(
                    R.string.how_to_set_ic_card_url);
            
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (viewId == R.id.buttonCancel || viewId == R.id.destroy_log_button) {
            
            // Cancel and the bar's close button close the same way as back, with code 2.
            finishActivity(closeAnimation, 2);
        }
        
        JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::onClick end");
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::onCreate: start");
        
        setContentView(R.layout.activity_iccardset);
        
        // The card picture is optional and read from the app's private files directory; when the
        // file is absent or BitmapFactory cannot decode it (it returns null), the layout's own
        // image is left in place.
        File filePath = new File(getApplicationContext().getFilesDir(),
                "iccard_image_model.png");
        
        JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::onCreate:filepath: "
                + filePath.getAbsolutePath());
        
        if (filePath.exists()) {
            
            Bitmap bitmap = BitmapFactory.decodeFile(filePath.getAbsolutePath());
            if (bitmap != null) {
                
                ImageView imageview = (ImageView) findViewById(R.id.iv_ic_card_model);
                imageview.setImageBitmap(bitmap);
            }
        }
        
        final Intent intent = getIntent();
        // getSerializableExtra returns null when the extra is missing, which keeps the NONE
        // default.
        TransitionType tmpCloseAnimation = (TransitionType) intent
                .getSerializableExtra("closeAnimation");
        if (tmpCloseAnimation != null) {
            
            closeAnimation = tmpCloseAnimation;
        }
        
        JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::onCreate: end");
    }
    
    @Override
    public final void onNewIntent(final Intent intent) {
        
        super.onNewIntent(intent);
        
        JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::onNewIntent: start");
        
        // Drops NFC intents that arrive after a tag was already taken, for example when the card
        // is tapped again before the screen has closed.
        if (tagDiscovered) {
            
            JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::onNewIntent: end");
            return;
        }
        
        final String action = intent.getAction();
        JpkiProgressDialog.getInstance().logInfo("ICCardSetActivity::onNewIntent: action :"
                + action, 3);
        
        // Foreground dispatch with CardReader.techLists delivers tags matching those technologies
        // as ACTION_TECH_DISCOVERED; any other action falls through without taking a tag or
        // closing.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            
            final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            
            // The tag is stored in the shared CardReader before finishing, so it is already set
            // when the screen closes with code 0.
            CardReader.instance.setTag(tag);
            tagDiscovered = true;
            
            finishActivity(closeAnimation, 0);
        }
        
        JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::onNewIntent: end");
    }
    
    @Override
    public final void onPause() {
        
        super.onPause();
        
        JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::onPause: start");
        
        // Dispatch is turned off and tagDiscovered reset only when finishing. nfcDispatchEnabled
        // is cleared on every pause, because the system drops foreground dispatch on pause.
        if (isFinishing()) {
            
            // Stop routing NFC intents to this activity
            CardReader reader = CardReader.instance;
            JpkiProgressDialog.getInstance().logVerbose("NfcControl::disableNfcDispatch: start");
            // The adapter is called only while NFC is reported enabled, matching the check made
            // before enabling dispatch in onResume.
            if (reader.isNfcEnabled()) {
                NfcAdapter.getDefaultAdapter(reader.context).disableForegroundDispatch(this);
                JpkiProgressDialog.getInstance().logInfo("disableForegroundDispatch", 3);
            }
            JpkiProgressDialog.getInstance().logVerbose("NfcControl::disableNfcDispatch: end");
            
            tagDiscovered = false;
            JpkiProgressDialog.getInstance().logInfo("disableForegroundDispatch", 3);
        }
        
        nfcDispatchEnabled = false;
        
        JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::onPause: end");
    }
    
    @Override
    public final void onResume() {
        
        super.onResume();
        
        JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::onResume: start");
        
        // CardReader is a shared instance created on first need; it must exist before the reader
        // checks below, which dereference it.
        if (CardReader.instance == null) {
            CardReader.initialize(getApplicationContext());
        }
        
        // Stays true when dispatch is skipped; it becomes false only when NFC is off at the moment
        // dispatch is requested.
        boolean result = true;
        
        // Skipped while finishing, or when dispatch was already requested since the last onPause.
        if (!isFinishing() && !nfcDispatchEnabled) {
            
            // Route NFC intents to this activity while it is in the foreground
            CardReader reader = CardReader.instance;
            JpkiProgressDialog.getInstance().logVerbose("NfcControl::enableNfcDispatch: start");
            if (reader.isNfcEnabled()) {
                // SINGLE_TOP makes the system deliver the tag to this running instance through
                // onNewIntent instead of starting a new one, and FLAG_MUTABLE lets the system add
                // the tag extras to the pending intent.
                NfcAdapter.getDefaultAdapter(reader.context).enableForegroundDispatch(this,
                        PendingIntent.getActivity(this, 0,
                                new Intent(this, getClass()).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                PendingIntent.FLAG_MUTABLE),
                        new IntentFilter[] { IntentFilter.create(NfcAdapter.ACTION_NDEF_DISCOVERED, "*/*") },
                        CardReader.techLists);
            } else {
                result = false;
            }
            JpkiProgressDialog.getInstance().logVerbose("NfcControl::enableNfcDispatch: end");
            
            nfcDispatchEnabled = true;
            JpkiProgressDialog.getInstance().logInfo("enableForegroundDispatch", 3);
        }
        
        CardReader cardReader = CardReader.instance;
        // Closes with code 1 whenever NFC is off, whether or not dispatch was attempted on this
        // resume; for example, NFC switched off while paused with dispatch still marked enabled
        // leaves result true, but isNfcEnabled is false and the screen still closes.
        if (!cardReader.isNfcEnabled() || !result) {
            
            finishActivity(closeAnimation, 1);
        }
        
        VideoView video = (VideoView) findViewById(R.id.videoview);
        
        // An android.resource URI made of the package name and the raw resource ID addresses the
        // video bundled in the app; seekTo(0) replays it from the start on each resume.
        String uriPath = "android.resource://" + this.getPackageName() + "/"
                + R.raw.setup_movie;
        
        video.setVideoPath(uriPath);
        video.seekTo(0);
        
        video.setOnPreparedListener(new VideoPreparedListener());
        video.start();
        
        JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::onResume: end");
    }
    
    @Override
    public final void onStop() {
        
        super.onStop();
        
        JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::onStop: start");
        
        nfcDispatchEnabled = false;
        
        JpkiProgressDialog.getInstance().logVerbose("ICCardSetActivity::onStop: end");
    }
}
