/*
 * Checks that the PC link setup screen reports whether the device is ready. With NFC on and a card
 * reader present, a freshly built screen shows the Bluetooth-off message while the default adapter
 * is disabled. Once the adapter is enabled, a new screen shows the completion message with the
 * check icon.
 */
package jp.go.pelvevo.mobile.pclink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.go.pelvevo.mobile.Phone;
import jp.go.pelvevo.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PcLinkSetupActivityTest {
    @Test
    public void tellsWhetherBluetoothAndNfcAreReady() {
        // NFC and the card reader stay set for both screens, so the two results differ only in the
        // adapter state.
        Phone.nfcOn();
        Phone.newCardReader();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Each adapter state gets its own freshly built screen, and its message is read straight
        // after setup(); the first screen is not checked again after the adapter changes.
        PcLinkSetupActivity bluetoothOff = Robolectric.buildActivity(PcLinkSetupActivity.class).setup().get();
        assertEquals(bluetoothOff.getString(R.string.pclink_setting_bluetooth_off),
                ((TextView) bluetoothOff.findViewById(R.id.textView_settingMessage)).getText().toString());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PcLinkSetupActivity ready = Robolectric.buildActivity(PcLinkSetupActivity.class).setup().get();
        assertEquals(ready.getString(R.string.pclink_setting_complete),
                ((TextView) ready.findViewById(R.id.textView_settingMessage)).getText().toString());
        ImageView icon = ready.findViewById(R.id.imageView_settingIcon);
        // getCreatedFromResId compares the resource the drawable was loaded from, not its pixels.
        assertEquals(R.drawable.icon_chk, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
