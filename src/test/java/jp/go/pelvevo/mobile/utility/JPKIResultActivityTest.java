/*
 * Checks two simple screens that have a title bar. The result screen shows the title resource and
 * message from its intent extras, the version screen shows its fixed title, and the bar's close
 * button finishes each of them.
 */
package jp.go.pelvevo.mobile.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JPKIResultActivityTest {

    @Test
    public void showsTheCallersTitleAndMessageAndTheBarsCloseButtonClosesIt() {
        // The title is passed as a string resource id and the message as plain text, so the screen
        // must resolve the id itself.
        JPKIResultActivity screen = Robolectric.buildActivity(JPKIResultActivity.class, new Intent()
                .putExtra("JPKI_RESULT_ACTIVITY_TITLE", R.string.title_proof_result)
                .putExtra("JPKI_RESULT_ACTIVITY_MESSAGE", "証明書は有効です。")).setup().get();
        assertEquals(screen.getString(R.string.title_proof_result), ((TextView) screen.findViewById(R.id.title_text_view)).getText().toString());
        assertEquals("証明書は有効です。", ((TextView) screen.findViewById(R.id.result_message)).getText().toString());

        // Only isFinishing is checked; no result intent is expected back.
        screen.findViewById(R.id.destroy_log_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theVersionScreenClosesFromTheBar() {
        JPKIVersionActivity screen = Robolectric.buildActivity(JPKIVersionActivity.class).setup().get();
        assertEquals(screen.getString(R.string.version_title), ((TextView) screen.findViewById(R.id.title_text_view)).getText().toString());
        screen.findViewById(R.id.destroy_log_button).performClick();
        assertTrue(screen.isFinishing());
    }
}
