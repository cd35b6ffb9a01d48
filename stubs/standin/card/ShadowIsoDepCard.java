// Stand-in for the IC card (a device): the IsoDep of a SimulatedCard's Tag hands each APDU to that card.
package standin.card;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Robolectric's IsoDep shadow, bound to the card whose {@link SimulatedCard#tap()} made the Tag: connect and
 * transceive fail with TagLostException once the card is removed or tapped anew; transceive before connect throws
 * IllegalStateException as on Android. Tags of no simulated card keep ShadowIsoDep's behaviour. Registered for
 * every test in src/test/resources/robolectric.properties.
 */
@Implements(IsoDep.class)
public class ShadowIsoDepCard extends ShadowIsoDep {
    private Tag tag;

    @Implementation
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Implementation
    protected void connect() throws IOException {
        SimulatedCard card = SimulatedCard.forTag(tag);
        if (card != null && !card.isPresent(tag)) {
            throw new TagLostException("Tag was lost.");
        }
        super.connect();
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        SimulatedCard card = SimulatedCard.forTag(tag);
        if (card == null) {
            return super.transceive(data);
        }
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        return card.transceive(tag, data);
    }
}
