// Stand-in for the IC card (a device): answers the APDUs the app sends, computing every reply from its files, keys and PINs.
package standin.card;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A JPKI card with four applications, selected by AID: the JPKI application (token info 0006, signing certificate
 * 0001 readable after the signing PIN, signing CA 0002, authentication certificate 000A, authentication CA 000B,
 * PINs 001B/0018, keys 001A/0017), the card-face (input-assist) application (basic information SFI 5, card key
 * data 0004, inner authentication key data 0007, holder data 0002 and its signature 0003 after the PIN 0011, inner
 * authentication by {@code 80 2A 00 00}) and two applications that only hold a PIN (001C). Reached through
 * {@link ShadowIsoDepCard}: {@link #tap()} gives the Tag of the card held to the reader, {@link #remove()} takes it
 * away. Selecting another application or tapping anew clears the verified PINs. Stored PINs are upper-cased, as the
 * app upper-cases what the user types.
 */
public final class SimulatedCard {
    public static final int SIGN_PIN = 0;
    public static final int AUTH_PIN = 1;
    public static final int CARD_FACE_PIN = 2;
    public static final int JUKI_PIN = 3;
    public static final int HONNIN_PIN = 4;
    public static final String DEFAULT_SIGN_PIN = "ABC123";
    public static final String DEFAULT_PIN = "1234";

    public static final byte[] TOKEN_INFO = "JPKIAPICCTOKEN2                 ".getBytes(StandardCharsets.US_ASCII);
    private static final String[] AIDS = {"", "D392F000260100000001", "D3921000310001010408",
            "D3921000310001010100", "D3921000310001010401"};
    private static final int JPKI = 1;
    private static final int CARD_FACE = 2;
    private static final int NO_EF = -1;

    private static final Map<String, SimulatedCard> TAGS = new HashMap<>();
    private static int tagCount;
    private static Contents defaultContents;

    /** Key pairs, certificates and the holder the card was issued with. */
    public final CardPki pki;
    public final CardPki.Holder holder;
    public final KeyPair signKeys;
    public final KeyPair authKeys;
    public final byte[] signCert;
    public final byte[] authCert;
    /** The card's own key (certified in 0004 by the card-face issuer) and the inner authentication key (0007). */
    public final KeyPair cardKeys;
    public final KeyPair innerAuthKeys;

    private final Pin[] pins = {new Pin(JPKI, 0x1B, 5), new Pin(JPKI, 0x18, 3), new Pin(CARD_FACE, 0x11, 3),
            new Pin(3, 0x1C, 3), new Pin(4, 0x1C, 3)};
    private final Map<Integer, byte[]>[] files;
    private String tagId;
    private int application;
    private int ef = NO_EF;

    private static final class Pin {
        final int application;
        final int ef;
        final int tries;
        byte[] value = DEFAULT_PIN.getBytes(StandardCharsets.US_ASCII);
        int left;
        boolean verified;

        Pin(int application, int ef, int tries) {
            this.application = application;
            this.ef = ef;
            this.tries = tries;
            this.left = tries;
        }
    }

    private static final class Contents {
        final CardPki pki;
        final CardPki.Holder holder;
        final KeyPair sign = CardPki.newKeyPair();
        final KeyPair auth = CardPki.newKeyPair();
        final KeyPair card = CardPki.newKeyPair();
        final KeyPair inner = CardPki.newKeyPair();
        final byte[] signCert;
        final byte[] authCert;

        Contents(CardPki pki, CardPki.Holder holder) {
            this.pki = pki;
            this.holder = holder;
            try {
                signCert = pki.issueSignCert(holder, sign.getPublic(), CardPki.daysFromNow(-1),
                        CardPki.daysFromNow(365 * 5)).getEncoded();
                authCert = pki.issueAuthCert(holder, auth.getPublic(), CardPki.daysFromNow(-1),
                        CardPki.daysFromNow(365 * 5)).getEncoded();
            } catch (CertificateEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The sample holder's card on the shared PKI (its keys are made once per run), default PINs, full retries. */
    public SimulatedCard() {
        this(defaultContents());
    }

    /** A card issued anew for this holder (new keys and certificates). */
    public SimulatedCard(CardPki pki, CardPki.Holder holder) {
        this(new Contents(pki, holder));
    }

    @SuppressWarnings("unchecked")
    private SimulatedCard(Contents contents) {
        pki = contents.pki;
        holder = contents.holder;
        signKeys = contents.sign;
        authKeys = contents.auth;
        cardKeys = contents.card;
        innerAuthKeys = contents.inner;
        signCert = contents.signCert;
        authCert = contents.authCert;
        pins[SIGN_PIN].value = DEFAULT_SIGN_PIN.getBytes(StandardCharsets.US_ASCII);
        files = new Map[AIDS.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = new HashMap<>();
        }
        try {
            files[JPKI].put(0x06, TOKEN_INFO);
            files[JPKI].put(0x01, signCert);
            files[JPKI].put(0x02, pki.signCaCert.getEncoded());
            files[JPKI].put(0x0A, authCert);
            files[JPKI].put(0x0B, pki.authCaCert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
        byte[] basicInformation = new byte[16];
        basicInformation[8] = 0x01; // card type: the app goes on only with 01
        files[CARD_FACE].put(0x05, basicInformation);
        files[CARD_FACE].put(0x07, signedObject(keyObject(innerAuthKeys), cardKeys.getPrivate(), 0));
        files[CARD_FACE].put(0x04, cardKeyObject());
        writeHolderData();
    }

    private static synchronized Contents defaultContents() {
        if (defaultContents == null) {
            defaultContents = new Contents(CardPki.shared(), CardPki.Holder.sample());
        }
        return defaultContents;
    }

    // ---- what tests set and read ----

    public synchronized void setPin(int pin, String value) {
        pins[pin].value = value.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII);
    }

    public synchronized String pin(int pin) {
        return new String(pins[pin].value, StandardCharsets.US_ASCII);
    }

    /** Tries left before the PIN locks (0 = locked). */
    public synchronized void setRetries(int pin, int left) {
        pins[pin].left = left;
    }

    public synchronized int retries(int pin) {
        return pins[pin].left;
    }

    /** The card is held to the reader: a new Tag (NFC-B, ISO-DEP) for this card; the card starts afresh. */
    public Tag tap() {
        byte[] id;
        synchronized (SimulatedCard.class) {
            id = BigInteger.valueOf(0x5C000000L + ++tagCount).toByteArray();
            TAGS.put(CardPki.hex(id), this);
        }
        synchronized (this) {
            tagId = CardPki.hex(id);
            application = 0;
            ef = NO_EF;
            for (Pin pin : pins) {
                pin.verified = false;
            }
        }
        Bundle nfcB = new Bundle();
        nfcB.putByteArray("appdata", new byte[4]);
        nfcB.putByteArray("protinfo", new byte[]{0x00, (byte) 0x81, 0x71});
        Bundle isoDep = new Bundle();
        isoDep.putByteArray("hiresp", new byte[0]);
        return Tag.createMockTag(id, new int[]{2, 3}, new Bundle[]{nfcB, isoDep}, 0);
    }

    /** The intent of a tag discovered while a screen has foreground dispatch: {@code EXTRA_TAG} of a new tap. */
    public Intent tapIntent() {
        Tag tag = tap();
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, tag.getId());
    }

    /** The card is taken away: every exchange through its Tag fails with TagLostException until the next tap. */
    public synchronized void remove() {
        tagId = null;
    }

    static SimulatedCard forTag(Tag tag) {
        synchronized (SimulatedCard.class) {
            return tag == null ? null : TAGS.get(CardPki.hex(tag.getId()));
        }
    }

    synchronized boolean isPresent(Tag tag) {
        return CardPki.hex(tag.getId()).equals(tagId);
    }

    /** One exchange through the Tag: the reply (data, SW1, SW2), or TagLostException if the card is not there. */
    synchronized byte[] transceive(Tag tag, byte[] apdu) throws TagLostException {
        if (!isPresent(tag)) {
            throw new TagLostException("Tag was lost.");
        }
        return process(apdu);
    }

    // ---- the card's command processing ----

    /** Processes one command APDU and returns data followed by the status word. */
    public synchronized byte[] process(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        // body: none; Le; Lc data [Le]; extended 00 Le(2) or 00 Lc(2) data [Le(2)]
        byte[] data = null;
        int le = -1;
        int n = apdu.length;
        if (n == 5) {
            le = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
        } else if (n > 5 && apdu[4] != 0) {
            int lc = apdu[4] & 0xFF;
            if (n != 5 + lc && n != 6 + lc) {
                return sw(0x6700);
            }
            data = Arrays.copyOfRange(apdu, 5, 5 + lc);
            if (n == 6 + lc) {
                le = apdu[n - 1] == 0 ? 256 : apdu[n - 1] & 0xFF;
            }
        } else if (n == 7) {
            int extended = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            le = extended == 0 ? 65536 : extended;
        } else if (n > 7) {
            int lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            if (n != 7 + lc && n != 9 + lc) {
                return sw(0x6700);
            }
            data = Arrays.copyOfRange(apdu, 7, 7 + lc);
            if (n == 9 + lc) {
                int extended = ((apdu[n - 2] & 0xFF) << 8) | (apdu[n - 1] & 0xFF);
                le = extended == 0 ? 65536 : extended;
            }
        }
        if (cla != 0x00 && cla != 0x80) {
            return sw(0x6E00);
        }
        switch (ins) {
            case 0xA4:
                return select(p1, data);
            case 0xB0:
                return readBinary(p1, p2, le);
            case 0x20:
                return verify(p1, p2, data);
            case 0x24:
                return cla == 0x00 && p1 == 0x01 ? changePin(p2, data) : sw(0x6A86);
            case 0x32:
                return cla == 0x80 && p1 == 0x00 ? changePin(p2, data) : sw(0x6A86);
            case 0x2A:
                return cla == 0x80 && p1 == 0x00 ? computeSignature(p2, data) : sw(0x6A86);
            default:
                return sw(0x6D00);
        }
    }

    private byte[] select(int p1, byte[] data) {
        if (data == null) {
            return sw(0x6700);
        }
        if (p1 == 0x04) {
            int found = Arrays.asList(AIDS).indexOf(CardPki.hex(data));
            if (found <= 0) {
                return sw(0x6A82);
            }
            if (found != application) {
                for (Pin pin : pins) {
                    pin.verified = false;
                }
            }
            application = found;
            ef = NO_EF;
            return sw(0x9000);
        }
        if (p1 == 0x02) {
            if (data.length != 2) {
                return sw(0x6700);
            }
            int id = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            if (application == 0 || !files[application].containsKey(id) && pinAt(id) == null && key(id) == null) {
                return sw(0x6A82);
            }
            ef = id;
            return sw(0x9000);
        }
        return sw(0x6A86);
    }

    private byte[] readBinary(int p1, int p2, int le) {
        int offset = (p1 << 8) | p2;
        if ((p1 & 0x80) != 0) {
            // short EF identifier in P1, offset in P2
            int id = p1 & 0x1F;
            if (application == 0 || !files[application].containsKey(id)) {
                return sw(0x6A82);
            }
            ef = id;
            offset = p2;
        }
        if (ef == NO_EF) {
            return sw(0x6986);
        }
        byte[] file = files[application].get(ef);
        if (file == null) {
            return sw(0x6981);
        }
        Pin guard = readGuard();
        if (guard != null && !guard.verified) {
            return sw(0x6982);
        }
        if (le < 0) {
            return sw(0x6700);
        }
        if (offset >= file.length) {
            return sw(0x6B00);
        }
        return reply(Arrays.copyOfRange(file, offset, Math.min(file.length, offset + le)), 0x9000);
    }

    /** The PIN that must be verified before the selected file can be read. */
    private Pin readGuard() {
        if (application == JPKI && ef == 0x01) {
            return pins[SIGN_PIN];
        }
        if (application == CARD_FACE && (ef == 0x02 || ef == 0x03)) {
            return pins[CARD_FACE_PIN];
        }
        return null;
    }

    private byte[] verify(int p1, int p2, byte[] data) {
        Pin pin = pinFor(p2);
        if (p1 != 0x00 || pin == null) {
            return sw(0x6A88);
        }
        if (data == null) {
            // state query
            return sw(pin.verified ? 0x9000 : pin.left == 0 ? 0x6984 : 0x63C0 | pin.left);
        }
        if (pin.left == 0) {
            return sw(0x6984);
        }
        if (Arrays.equals(data, pin.value)) {
            pin.left = pin.tries;
            pin.verified = true;
            return sw(0x9000);
        }
        pin.left--;
        pin.verified = false;
        return sw(0x63C0 | pin.left);
    }

    private byte[] changePin(int p2, byte[] data) {
        Pin pin = pinFor(p2);
        if (pin == null) {
            return sw(0x6A88);
        }
        if (pin.left == 0) {
            return sw(0x6984);
        }
        if (!pin.verified) {
            return sw(0x6982);
        }
        String value = data == null ? "" : new String(data, StandardCharsets.US_ASCII);
        boolean valid = pin == pins[SIGN_PIN] ? value.matches("[0-9A-Z]{6,16}") : value.matches("[0-9]{4}");
        if (!valid) {
            return sw(0x6A80);
        }
        pin.value = data;
        pin.left = pin.tries;
        return sw(0x9000);
    }

    private byte[] computeSignature(int p2, byte[] data) {
        Pin guard;
        PrivateKey key;
        if (p2 == 0x80 && application == JPKI && key(ef) != null) {
            key = key(ef);
            guard = ef == 0x1A ? pins[SIGN_PIN] : pins[AUTH_PIN];
        } else if (p2 == 0x00 && application == CARD_FACE) {
            key = innerAuthKeys.getPrivate();
            guard = pins[CARD_FACE_PIN];
        } else {
            return sw(0x6A88);
        }
        if (!guard.verified) {
            return sw(0x6982);
        }
        if (data == null || data.length == 0 || data.length > 245) {
            return sw(0x6700);
        }
        return reply(rsaSign(key, data), 0x9000);
    }

    /** PKCS#1 v1.5 block type 1 over the given bytes (a DigestInfo), then raw RSA with the private key. */
    static byte[] rsaSign(PrivateKey key, byte[] digestInfo) {
        RSAPrivateKey rsa = (RSAPrivateKey) key;
        int size = (rsa.getModulus().bitLength() + 7) / 8;
        byte[] block = new byte[size];
        block[1] = 0x01;
        Arrays.fill(block, 2, size - digestInfo.length - 1, (byte) 0xFF);
        System.arraycopy(digestInfo, 0, block, size - digestInfo.length, digestInfo.length);
        BigInteger signature = new BigInteger(1, block).modPow(rsa.getPrivateExponent(), rsa.getModulus());
        return CardPki.unsigned(signature, size);
    }

    /** P2 80: the selected PIN file; P2 8x: the PIN with short EF identifier x in the selected application. */
    private Pin pinFor(int p2) {
        if (p2 == 0x80) {
            return pinAt(ef);
        }
        return (p2 & 0x80) != 0 ? pinAt(p2 & 0x1F) : null;
    }

    private Pin pinAt(int id) {
        for (Pin pin : pins) {
            if (pin.application == application && pin.ef == id) {
                return pin;
            }
        }
        return null;
    }

    private PrivateKey key(int id) {
        if (application != JPKI) {
            return null;
        }
        return id == 0x1A ? signKeys.getPrivate() : id == 0x17 ? authKeys.getPrivate() : null;
    }

    private static byte[] sw(int sw) {
        return reply(new byte[0], sw);
    }

    private static byte[] reply(byte[] data, int sw) {
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) (sw >> 8);
        out[data.length + 1] = (byte) sw;
        return out;
    }

    // ---- card-face application files ----

    /** Holder data 0002 (DF22 name, DF23 address, DF24 birth date, DF25 sex, UTF-8) and its signature 0003. */
    private void writeHolderData() {
        ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
        tlv(tlvs, 0xDF22, CardPki.utf8(holder.name));
        tlv(tlvs, 0xDF23, CardPki.utf8(holder.address));
        tlv(tlvs, 0xDF24, CardPki.utf8(holder.birthDate));
        tlv(tlvs, 0xDF25, CardPki.utf8(holder.gender));
        byte[] data = tlvs.toByteArray();
        files[CARD_FACE].put(0x02, Arrays.copyOf(data, 1024));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        tlv(body, 0xDF41, CardPki.sha256(CardPki.keyData(cardKeys.getPublic())));
        tlv(body, 0xDF42, CardPki.sha256(data));
        files[CARD_FACE].put(0x03, signedObject(body.toByteArray(), cardKeys.getPrivate(), 0));
    }

    /** 0004: {@code 7F21 { 7F4E { issuer key id, card key id, card key data }, 5F37 signature by the issuer }}. */
    private byte[] cardKeyObject() {
        KeyPair issuer = CardPki.cardFaceIssuerKeys();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.writeBytes(CardPki.keyId(issuer.getPublic()));
        content.writeBytes(CardPki.keyId(cardKeys.getPublic()));
        content.writeBytes(CardPki.keyData(cardKeys.getPublic()));
        byte[] signed = content.toByteArray();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        tlv(body, 0x7F4E, signed);
        return signedObject(body.toByteArray(), issuer.getPrivate(), 5);
    }

    /** 0007's body: {@code 7F49 { key data }}. */
    private static byte[] keyObject(KeyPair keys) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        tlv(body, 0x7F49, CardPki.keyData(keys.getPublic()));
        return body.toByteArray();
    }

    /**
     * {@code 7F21 { body, 5F37 SHA256withRSA signature }}, the signature over the body less its first
     * {@code skip} bytes (0004 signs its body's content, 0003 and 0007 the whole body).
     */
    private static byte[] signedObject(byte[] body, PrivateKey key, int skip) {
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update(body, skip, body.length - skip);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.writeBytes(body);
            tlv(content, 0x5F37, signer.sign());
            ByteArrayOutputStream object = new ByteArrayOutputStream();
            tlv(object, 0x7F21, content.toByteArray());
            return object.toByteArray();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Two-byte tag; length in one byte below 128, else 82 and two bytes (the form the app parses). */
    private static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag >> 8);
        out.write(tag);
        if (value.length < 0x80) {
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length);
        }
        out.writeBytes(value);
    }
}
