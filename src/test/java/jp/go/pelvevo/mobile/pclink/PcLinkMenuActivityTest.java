/*
 * Opens the PC link menu and checks that its two buttons start PcLinkActivity and
 * PcLinkSetupActivity, and that the bar's app_information_button finishes the menu.
 */
package jp.go.pelvevo.mobile.pclink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import jp.go.pelvevo.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PcLinkMenuActivityTest {
    @Test
    public void opensTheLinkOrTheSetupCheckAndTheBarsBackButtonCloses() {
        PcLinkMenuActivity menu = Robolectric.buildActivity(PcLinkMenuActivity.class).setup().get();

        menu.findViewById(R.id.bntConnectWithBt).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so the next check sees
        // only the screen the setup button started.
        assertEquals(PcLinkActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.bntSetupPcLink).performClick();
        assertEquals(PcLinkSetupActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        menu.findViewById(R.id.app_information_button).performClick();
        assertTrue(menu.isFinishing());
    }
}
