/*
 * Runs the IC card prompt unchanged, under its own activity class.
 */
package jp.go.pelvevo.mobile.nfc;

public class ICCardSetForPCLinkActivity extends ICCardSetActivity {
    
}
