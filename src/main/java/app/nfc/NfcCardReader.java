/*
 * Reads a contactless card over IsoDep and returns what it read to the calling activity as intent
 * extras. startNfcReading turns on NFC-B reader mode with a TagDiscoveryCallback bound to this
 * reader. processCardStep and processReadStep then run the exchange as a chain of nested calls:
 * each step sends an APDU, judges the two trailing status bytes with classifyStatus and calls the
 * next command number. State shared across steps lives in a CardRecord created by readEfData,
 * together with the accessCode field. The data is checked with SHA256withRSA signatures and a
 * SHA-256 digest before the fields, the last DER object read and an HMAC are passed to
 * setResultAndFinish, which also handles the error results.
 */
package app.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Objects;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.pelvevo.online.TaggedHolder;
import app.pelvevo.online.UiActionRunnable;
import jp.go.quatetor.mkpf.app.mkpfmypage.parts.kenmen.MKCYInputAssistanceAPICCardSetActivity;
import enums.BtStateMapper;

/**
 * One reader serves one activity; adapter and accessCode are instance state read by the steps, so
 * accessCode must be set before the step that sends command 3 runs.
 */
public final class NfcCardReader {

    /**
     * Supplies the NFC adapter lookup, the asset file, the UI thread and the target for setResult
     * and finish.
     */
    public final MKCYInputAssistanceAPICCardSetActivity activity;

    /**
     * Non-null only while reader mode is on; setResultAndFinish disables reader mode and clears
     * it, so a second finish skips the disable call.
     */
    public NfcAdapter adapter = null;

    /**
     * Sent to the card with command 3 in processCardStep; when it is empty the step ends with
     * result 3 without talking to the card.
     */
    public String accessCode = "";

    public TaggedHolder resultListener = null;

    /**
     * Appended as the last part of the HMAC input in computeHmac; with its initial empty value it
     * adds nothing to that input.
     */
    public String responseHex = "";

    /**
     * Maps an ISO 7816 status word to a class: 90 00 gives 1 (success), any 63 xx gives 3, 69 84
     * gives 4, and everything else, for example 6A 82, gives 2; callers compare the result with 1
     * or 2 directly, and one step first passes it through BtStateMapper.
     */
    public static int classifyStatus(byte sw1, byte sw2) {
        if (sw1 == (byte) 0x90 && sw2 == (byte) 0x00) return 1;
        if (sw1 == (byte) 0x63) return 3;
        if (sw1 == (byte) 0x69 && sw2 == (byte) 0x84) return 4;
        return 2;
    }

    /**
     * Builds an RSA public key from bytes in input.mac, then checks a signature taken from
     * input.seed over the data chosen below; it returns true only when SHA256withRSA verification
     * succeeds, and false on empty ranges or any key, algorithm or signature exception.
     */
    public static boolean verifySignature(CryptoParams input) {
        // The signature range runs from seedLength to seedLength + 256, a window the size of a
        // 2048-bit RSA signature.
        int lenSig = input.seedLength + 256;
        // The key blob range runs from macLength to macLength + 265; the exponent and modulus
        // offsets below are taken relative to the start of this window.
        int lenMac = input.macLength  + 265;

        byte[] sig  = CardRecord.copyRange(input.seed, input.seedLength, lenSig);
        if (sig.length <= 0) return false;

        byte[] chl;
        // A non-empty signature field is used as the signed data directly; otherwise the data is
        // the keySize bytes of iv starting at ivLength.
        if (input.signature!=null&&input.signature.length > 0) {
            chl = input.signature;
        } else {
            chl = CardRecord.copyRange(input.iv, input.ivLength, input.keySize  + input.ivLength);

        }
        if (chl.length <= 0) return false;

        // RSA public key: exponent at bytes 2..5, modulus from byte 9
        byte[] mac  = CardRecord.copyRange(input.mac, input.macLength, lenMac);
        String e = CardRecord.toHex(CardRecord.copyRange(mac, 2, 5));
        String n = CardRecord.toHex(CardRecord.copyRange(mac, 9,  mac.length));

        try {
            // Radix-16 parsing of the unsigned hex yields non-negative numbers, so a modulus whose
            // first byte is 0x80 or above is not read as negative.
            RSAPublicKeySpec spec = new RSAPublicKeySpec(
                    new BigInteger(n, 16),
                    new BigInteger(e, 16));
            RSAPublicKey pubKey = (RSAPublicKey)
                    KeyFactory.getInstance("RSA").generatePublic(spec);


            // Any failure while verifying is turned into false rather than thrown, so callers only
            // branch on the boolean.
            try {
                Signature sigObj = Signature.getInstance("SHA256withRSA");
                sigObj.initVerify(pubKey);
                sigObj.update(chl);
                return sigObj.verify(sig);
            } catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException ex) {
                Objects.requireNonNull(ex.getMessage());
            }
            return false;
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            Objects.requireNonNull(ex.getMessage());
        }
        return false;
    }

    /**
     * コンストラクタ
     */
    public NfcCardReader(MKCYInputAssistanceAPICCardSetActivity activity) {
        super();
        this.activity = activity;
    }


    /**
     * Looks up the default adapter for the activity; no adapter or a disabled one ends at once
     * with result 5, which setResultAndFinish reports as code "9".
     */
    public void startNfcReading() {
        final MKCYInputAssistanceAPICCardSetActivity this_activity = activity;
        adapter = NfcAdapter.getDefaultAdapter(this_activity);
        if (adapter == null) {
            finishWithError(5);
            return;
        }
        if (!adapter.isEnabled()) {
            finishWithError(5);
            return;
        }
        // Only NFC-B tags are polled and no extras bundle is given; the callback receives this
        // reader so it can continue the exchange.
        adapter.enableReaderMode(this_activity,
                new TagDiscoveryCallback(this),
                NfcAdapter.FLAG_READER_NFC_B,
                null
        );
    }


    /**
     * Runs one step of the card exchange and calls the next step itself, so a full read is one
     * deep call chain on the calling thread. Steps before readEfData pass a null session and must
     * not touch it; from readEfData onward the same CardRecord is threaded through. A failed step
     * calls finishWithError and returns, and earlier callers then only break out.
     */
    public void processCardStep(int command, IsoDep tag, CardRecord session) {
        JpkiUtil.describeCommand(command);
        // The case is chosen by the value BtStateMapper.mapState returns for the command, so the
        // command number passed in and the case label it reaches are linked only through that
        // mapping.
        switch (BtStateMapper.mapState(command)) {
            case 0:
                startNfcReading();
                break;
            case 1:
                try {
                    // The tag must be connected before any transceive; an IOException here ends
                    // with result 5.
                    tag.connect();
                    processCardStep(3, tag, null);
                } catch (IOException e) {
                    finishWithError(5);
                }
                break;
            case 2: {
                try {
                    byte[] resp = tag.transceive(JpkiUtil.buildApdu(1));
                    // The last two bytes of every response are the status word; the bytes before
                    // them are the body.
                    byte sw1 = resp[resp.length - 2], sw2 = resp[resp.length - 1];

                    String.format("%02X", sw1);
                    String.format("%02X", sw2);
                    byte[] data2 = new byte[resp.length - 2];
                    System.arraycopy(resp, 0, data2, 0, resp.length - 2);

                    // Only 90 00 moves on to the access-code step; any other status or an
                    // IOException falls through to result 5 below.
                    if (classifyStatus(sw1, sw2) == 1) {
                        processCardStep(4, tag, null);
                        break;
                    }
                } catch (IOException ex) {
                    Objects.requireNonNull(ex.getMessage());
                }
                finishWithError(5);
                break;
            }
            case 3:
                checkCardType(tag);
                break;
            case 4: {
                // An empty access code is reported as result 3 without sending anything to the
                // card.
                if (accessCode.length() == 0) {
                    finishWithError(3);
                    break;
                }
                try {
                    byte[] resp = tag.transceive(JpkiUtil.buildApduWithParams(0x03,
                            accessCode, 0, 0, 0));
                    byte sw1 = resp[resp.length - 2], sw2 = resp[resp.length - 1];

                    String.format("%02X", sw1);
                    String.format("%02X", sw2);
                    byte[] data2 = new byte[resp.length - 2];
                    System.arraycopy(resp, 0, data2, 0, resp.length - 2);

                    // The status class goes through the same BtStateMapper mapping as commands: 0
                    // continues, 2 ends with result 3, 3 with result 4, and any other value with
                    // result 5.
                    int question = BtStateMapper.mapState(classifyStatus(sw1, sw2));
                    if (question == 0) {
                        processCardStep(6, tag, null);
                        break;
                    }
                    if (question == 2) {
                        finishWithError(3);
                        break;
                    }
                    if (question == 3) {
                        finishWithError(4);
                        break;
                    }
                } catch (IOException ex) {
                    Objects.requireNonNull(ex.getMessage());
                }
                finishWithError(5);
                break;
            }
            case 5:
                readEfData(tag);
                break;
            case 6: {
                try {
                    // Sends command 6, then reads the file in 256-byte blocks below; only status
                    // class 2 is rejected, so 63 xx or 69 84 replies still proceed.
                    byte[] readBufLen = tag.transceive(JpkiUtil.buildApdu(6));
                    byte sw1 = readBufLen[readBufLen.length - 2], sw2 = readBufLen[readBufLen.length - 1];

                    String.format("%02X", sw1);
                    String.format("%02X", sw2);
                    byte[] data2 = new byte[readBufLen.length - 2];
                    System.arraycopy(readBufLen, 0, data2, 0, readBufLen.length - 2);

                    if (classifyStatus(sw1, sw2) == 2) {
                        finishWithError(5);
                        break;
                    }
                    int keySize = JpkiUtil.getKeySize(7);
                    byte[] keyBuf = new byte[keySize];
                    // For a size of 600 the loop runs blocks 0, 1 and 2, because 0, 256 and 512
                    // are below 600 while 768 is not.
                    for (int block = 0; block * 256 < keySize; block++) {
                        byte[] chunk = tag.transceive(JpkiUtil.buildApduWithParams(
                                7,
                                "",
                                block, 0, 0));
                        byte sw_n1 = chunk[chunk.length - 2], sw_n2 = chunk[chunk.length - 1];
                        String.format("%02X", sw_n1);
                        String.format("%02X", sw_n2);
                        byte[] data = new byte[chunk.length - 2];

                        System.arraycopy(chunk, 0, data, 0, chunk.length - 2);
                        if (classifyStatus(sw_n1, sw_n2) == 2) {
                            finishWithError(5);
                            return;
                        }
                        CardRecord.toHex(data);
                        // Copies at most what still fits: with a size of 600, block 2 and 256 data
                        // bytes gives 600 < 768, so 600 - 512 = 88 bytes are copied at offset 512.
                        int totalWritten = keySize < block * 256 + data.length ? keySize - block * 256 : data.length;
                        System.arraycopy(data, 0, keyBuf, block * 256, totalWritten);
                    }
                    // The assembled bytes are stored as session.signature; later steps read the
                    // lookup key and the signed part from this buffer.
                    session.signature = keyBuf;
                    processCardStep(8, tag, session);
                    return;
                } catch (IOException ex) {
                    Objects.requireNonNull(ex.getMessage());
                }
                finishWithError(5);
                break;
            }
            case 7:
                try {
                    // The asset is read whole as text; its lines are searched in the step that
                    // verifies session.signature.
                    InputStream is = activity.getAssets().open("JKY5000033.txt");
                    try {

                        byte[] buf = new byte[0x00008000];
                        int size;
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        // Copies the stream in 32 KB pieces until read returns -1, so the file may
                        // be any length.
                        while ((size = is.read(buf)) != -1) {
                            byteStream.write(buf, 0, size);
                        }

                        byte[] keyBuf = byteStream.toByteArray();

                        // An empty file skips to result 5; a non-empty one is decoded as UTF-8
                        // into session.keyLabel before the next step.
                        if (keyBuf.length > 0) {
                            session.keyLabel = new String(keyBuf, StandardCharsets.UTF_8);
                            processCardStep(9, tag, session);
                            is.close();
                            return;
                        }
                    } catch (Throwable ex) {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Throwable closeEx) {
                                ex.addSuppressed(closeEx);
                            }
                        }

                        throw ex;
                    }

                    is.close();
                } catch (IOException ex) {
                    Objects.requireNonNull(ex.getMessage());
                }

                finishWithError(5);
                break;
            case 8: {    // find the key listed in the asset file for this identifier and verify with it
                // The lookup key is the hex of bytes 0x0a up to 0x1a of session.signature, 16
                // bytes giving 32 hex characters.
                String _md5 = CardRecord.toHex(CardRecord.copyRange(session.signature, 0x0a, 0x1a));
                // Lines must be separated by CR LF; each line is split on commas, with the key in
                // the first field and the key blob hex in the second.
                String[] lines = session.keyLabel.split("\r\n");
                String match = null;
                for (String line : lines) {
                    String[] parts = line.split(",");
                    // The first line whose first field equals the key wins; later duplicates are
                    // ignored.
                    if (_md5.equals(parts[0])) {
                        match = parts[1];
                        break;
                    }
                }
                if (match != null) {
                    // The first occurrence of the fixed hex prefix is removed before decoding, and
                    // the resulting bytes are the key blob passed to verifySignature.
                    byte[] keyBuf = CardRecord.fromHex(match.replaceFirst("0805A1820109", ""));
                    if (verifySignature(new CryptoParams(session.signature, 0x138,
                            session.signature, 0x0a, 0x129, keyBuf, 0, null))) {
                        processCardStep(10, tag, session);
                        return;
                    }
                }
                finishWithError(5);
                break;
            }
            case 9: {
                // Checks the data read by readEfData, kept in session.challenge, against the key
                // bytes in session.signature starting at offset 0x2A.
                if (verifySignature(new CryptoParams(session.challenge,  0x118,
                        session.challenge, 0x05, 0x10e, session.signature, 0x2A, null))) {
                    processCardStep(11, tag, session);
                    break;
                }
                finishWithError(5);
                break;
            }
            case 10:
                try {
                    byte[] readBufLen = tag.transceive(JpkiUtil.
                            buildApdu(8));
                    byte sw1 = readBufLen[readBufLen.length - 2], sw2 = readBufLen[readBufLen.length - 1];

                    String.format("%02X", sw1);
                    String.format("%02X", sw2);
                    byte[] data2 = new byte[readBufLen.length - 2];
                    System.arraycopy(readBufLen, 0, data2, 0, readBufLen.length - 2);
                    if (classifyStatus(sw1, sw2) == 2) {
                        finishWithError(5);
                        break;
                    }
                    // Same block read as the other file reads: command 8 first, then command 9 per
                    // 256-byte block, trimmed to the size from JpkiUtil.getKeySize(9).
                    int keySize = JpkiUtil.getKeySize(9);
                    byte[] readBuf = new byte[keySize];
                    for (int i = 0; i * 256 < keySize; i++) {
                        byte[] readLine = tag.transceive(JpkiUtil.buildApduWithParams(
                                9,
                                "",
                                i, 0, 0));
                        byte sw_n1 = readLine[readLine.length - 2], sw_n2 = readLine[readLine.length - 1];

                        String.format("%02X", sw_n1);
                        String.format("%02X", sw_n2);
                        byte[] data_n = new byte[readLine.length - 2];
                        System.arraycopy(readLine, 0, data_n, 0, readLine.length - 2);

                        if (classifyStatus(sw_n1, sw_n2) == 2) {
                            finishWithError(5);
                            return;
                        }
                        int totalWritten = keySize < i * 256 + data_n.length ? keySize - i * 256 : data_n.length;
                        System.arraycopy(data_n, 0, readBuf, i * 256, totalWritten);
                    }
                    String hex = CardRecord.toHex(readBuf);

                    // The four elements DF22, DF23, DF24 and DF25 are parsed in turn; after each,
                    // hex is narrowed to formatInfo so the next search starts after the previous
                    // element.
                    BitMatrixParser ret = parseTlv("DF22", hex);
                    if (!ret.mirror) {
                        // parseTlv has already called finishWithError when the tag is missing, so
                        // this step just returns.
                        return;
                    }
                    String cardId = "";
                    String serialNumber = "";
                    String issuer = "";
                    String expiry = "";
                    if (ret.mirror) {
                        // version is collected into the string later decoded from hex and hashed,
                        // while matrix is stored as the session field.
                        hex = (String) ret.formatInfo;
                        cardId = cardId + (String) ret.version;
                        session.cardId = (String) ret.matrix;
                    }
                    ret = parseTlv("DF23", hex);
                    if (!ret.mirror) {
                        return;
                    }
                    if (ret.mirror) {
                        hex = (String) ret.formatInfo;
                        serialNumber = serialNumber + (String) ret.version;
                        session.serialNumber = (String) ret.matrix;
                    }
                    ret = parseTlv("DF24", hex);
                    if (!ret.mirror) {
                        return;
                    }
                    if (ret.mirror) {
                        hex = (String) ret.formatInfo;
                        issuer = issuer + (String) ret.version;
                        session.issuer = (String) ret.matrix;
                    }
                    ret = parseTlv("DF25", hex);
                    if (!ret.mirror) {
                        return;
                    }
                    if (ret.mirror) {
                        expiry = expiry + (String) ret.version;
                        session.expiry = (String) ret.matrix;
                    }
                    // The four collected element encodings are joined in tag order; the
                    // certificate check hashes exactly this concatenation, so order and content
                    // must not change.
                    expiry = cardId + serialNumber + issuer + expiry;
                    session.algorithm = expiry;
                    processCardStep(12, tag, session);
                    break;
                } catch (IOException ex) {
                    Objects.requireNonNull(ex.getMessage());
                }
                finishWithError(5);
                break;
            case 11:
                try {
                    // Reads the file behind commands 10 and 11 in 256-byte blocks into
                    // session.certificate.
                    byte[] certBinLen = tag.transceive(JpkiUtil.
                            buildApdu(10));
                    byte sw1 = certBinLen[certBinLen.length - 2], sw2 = certBinLen[certBinLen.length - 1];

                    String.format("%02X", sw1);
                    String.format("%02X", sw2);
                    byte[] data2 = new byte[certBinLen.length - 2];
                    System.arraycopy(certBinLen, 0, data2, 0, certBinLen.length - 2);

                    if (classifyStatus(sw1, sw2) == 2) {
                        finishWithError(5);
                        break;
                    }
                    int readSize = JpkiUtil.getKeySize(11);
                    byte[] readBuf = new byte[readSize];
                    for (int i = 0; i * 256 < readSize; i++) {
                        byte[] readLine = tag.transceive(JpkiUtil.buildApduWithParams(
                                11,
                                "",
                                i, 0, 0));
                        byte sw_n1 = readLine[readLine.length - 2], sw_n2 = readLine[readLine.length - 1];

                        String.format("%02X", sw_n1);
                        String.format("%02X", sw_n2);
                        byte[] data_n = new byte[readLine.length - 2];

                        System.arraycopy(readLine, 0, data_n, 0, readLine.length - 2);
                        if (classifyStatus(sw_n1, sw_n2) == 2) {
                            finishWithError(5);
                            return;
                        }
                        int totalWritten = readSize < i * 256 + data_n.length ? readSize - i * 256 : data_n.length;
                        System.arraycopy(data_n, 0, readBuf, i * 256, totalWritten);
                    }
                    session.certificate = readBuf;

                    // Sends command 1 again, as the first card step does, and only 90 00 lets the
                    // exchange continue with command 13.
                    byte[] selectResp = tag.transceive(JpkiUtil.buildApdu(1));
                    sw1 = selectResp[selectResp.length - 2];
                    sw2 = selectResp[selectResp.length - 1];

                    String.format("%02X", sw1);
                    String.format("%02X", sw2);
                    byte[] selectData = new byte[selectResp.length - 2];
                    System.arraycopy(selectResp, 0, selectData, 0, selectResp.length - 2);

                    if (classifyStatus(sw1, sw2) == 1) {
                        processCardStep(13, tag, session);
                        return;
                    }
                } catch (IOException ex) {
                    Objects.requireNonNull(ex.getMessage());
                }
                finishWithError(5);
                break;
            case 12: {   // the certificate must verify and hold the SHA-256 of the read attribute TLVs
                // First verifies the certificate signature with the key bytes in session.signature
                // from offset 0x2a.
                if (verifySignature(new CryptoParams(
                        session.certificate, 0x50, session.certificate,
                        0x05, 0x46, session.signature, 0x2a, null))) {
                    try {
                        // The preimage is the joined element encodings from the attribute step.
                        byte[] subjectPreimage = CardRecord.fromHex(session.algorithm);
                        // Bytes 0x2B up to 0x4B give 32 bytes, the length of a SHA-256 digest,
                        // compared as hex with the digest of the preimage.
                        String print = CardRecord.toHex(CardRecord.copyRange(session.certificate, 0x2B, 0x4B));
                        if (print.equals(CardRecord.toHex(MessageDigest.getInstance("SHA-256").digest(subjectPreimage)))) {
                            processCardStep(14, tag, session);
                            break;
                        }
                    } catch (NoSuchAlgorithmException ex) {
                        Objects.requireNonNull(ex.getMessage());
                    }
                }
                finishWithError(5);
                break;
            }
            case 13: {   // the card signs the SHA-256 DigestInfo of a random challenge
                try {
                    // A fresh 32-byte random value per run, so a reply from an earlier run cannot
                    // pass the check below.
                    byte[] pinKey = new byte[0x20];
                    new SecureRandom().nextBytes(pinKey);

                    // The command data is the fixed prefix hex followed by the SHA-256 of the
                    // random value; the card's reply is then checked as a signature over that
                    // value.
                    byte[] response = tag.transceive(JpkiUtil.buildApduWithParams(
                            12,
                            "3031300d060960864801650304020105000420" +
                                    CardRecord.toHex(MessageDigest.getInstance("SHA-256").digest(pinKey)),
                            0, 0, 0));

                    byte sw1 = response[response.length - 2], sw2 = response[response.length - 1];

                    String.format("%02X", sw1);
                    String.format("%02X", sw2);
                    byte[] data2 = new byte[response.length - 2];
                    System.arraycopy(response, 0, data2, 0, response.length - 2);

                    if (classifyStatus(sw1, sw2) == 1) {
                        // The reply body is kept in session.publicKey and verified with key bytes
                        // from session.challenge at offset 10, with the random value as the signed
                        // data.
                        session.publicKey = data2;
                        CardRecord.toHex(data2);
                        if (verifySignature(new CryptoParams(session.publicKey,
                                0, new byte[0], 0, 0,
                                session.challenge, 10, pinKey))) {
                            // A passing check moves on to processReadStep, which handles the
                            // remaining commands.
                            processReadStep(15, tag, session);
                            break;
                        }
                    }
                } catch (IOException | NoSuchAlgorithmException ex) {
                    Objects.requireNonNull(ex.getMessage());
                }
                finishWithError(5);
                break;
            }
            default:
                break;
        }

    }

    /**
     * NFC読取タグ実行処理
     */
    public void processReadStep(int command, IsoDep tag, CardRecord session) {
        // Like processCardStep, the case is chosen by BtStateMapper.mapState, and each success
        // calls the next command; failures end with result 5.
        JpkiUtil.describeCommand(command);
        switch (BtStateMapper.mapState(command)) {
            case 14: {
                try {
                    // Sends command 13 and continues with command 16 only on 90 00.
                    byte[] certHeader = tag.transceive(JpkiUtil.
                            buildApdu(13));
                    byte sw1 = certHeader[certHeader.length - 2];
                    byte sw2 = certHeader[certHeader.length - 1];

                    String.format("%02X", sw1);
                    String.format("%02X", sw2);
                    byte[] data2 = new byte[certHeader.length - 2];
                    System.arraycopy(certHeader, 0, data2, 0, certHeader.length - 2);

                    if (classifyStatus(sw1, sw2) == 1) {
                        processReadStep(16,
                                tag, session);
                        break;
                    }
                } catch (IOException ex) {
                    Objects.requireNonNull(ex.getMessage());
                }
                finishWithError(5);
                break;
            }
            case 15: {
                try {
                    // Sends command 14 and continues with command 17 only on 90 00.
                    byte[] certHeader = tag.transceive(JpkiUtil.
                            buildApdu(14));
                    byte sw1 = certHeader[certHeader.length - 2];
                    byte sw2 = certHeader[certHeader.length - 1];

                    String.format("%02X", sw1);
                    String.format("%02X", sw2);
                    byte[] data2 = new byte[certHeader.length - 2];
                    System.arraycopy(certHeader, 0, data2, 0, certHeader.length - 2);

                    if (classifyStatus(sw1, sw2) == 1) {
                        processReadStep(17,
                                tag, session);
                        break;
                    }
                } catch (IOException ex) {
                    Objects.requireNonNull(ex.getMessage());
                }
                finishWithError(5);
                break;
            }
            case 16: {
                try {
                    byte[] request;
                    // holderName holds the hex read so far, so half its length is the number of
                    // bytes already read and the offset of the next read.
                    int pos = session.holderName.length() / 2;
                    // Once the total size is known and at most 255 bytes remain, only the
                    // remainder is requested; otherwise a full 255-byte read is asked for, as on
                    // the first block.
                    if (!session.holderName.isEmpty()
                            && pos + 255 >= session.version) {
                        request = JpkiUtil.buildApduWithParams(
                                15,
                                "",
                                0, pos, session.version - pos);
                    } else {
                        request = JpkiUtil.buildApduWithParams(
                                15,
                                "",
                                0, pos, 255);
                    }
                    byte[] certHeader = tag.transceive(request);
                    byte sw1 = certHeader[certHeader.length - 2];
                    byte sw2 = certHeader[certHeader.length - 1];

                    String.format("%02X", sw1);
                    String.format("%02X", sw2);
                    byte[] data2 = new byte[certHeader.length - 2];
                    System.arraycopy(certHeader, 0, data2, 0, certHeader.length - 2);

                    if (classifyStatus(sw1, sw2) == 1) {
                        String subPart = CardRecord.toHex(data2);
                        if (session.holderName.isEmpty()) {
                            // first block: total length from the DER SEQUENCE header
                            session.holderName = subPart;
                            // At least the tag byte and one length byte (4 hex characters) are
                            // needed to parse the header.
                            if (subPart.length() < 4) {
                                finishWithError(5);
                                break;
                            }
                            String check = session.holderName.substring(0, 2);
                            subPart = session.holderName.substring(2);
                            // The object must start with 0x30, a DER SEQUENCE, or the read ends
                            // with result 5.
                            if (!"30".equals(check)) {
                                finishWithError(5);
                                break;
                            }
                            int T = Integer.parseInt(subPart.substring(0, 2), 16);
                            // Only long-form lengths with one to three length bytes are accepted
                            // (0x81 to 0x83); a short-form length such as 0x45 ends with result 5.
                            if (T <= 0x80 || T > 0x83
                                    || subPart.length() < 2 + (T - 0x80) * 2) {
                                finishWithError(5);
                                break;
                            }
                            int L = Integer.parseInt(subPart.substring(2).substring(0, (T - 0x80) * 2), 16);
                            // Total size is tag + length byte + (T - 0x80) length bytes + L, which
                            // equals T - 0x7E + L; for 30 82 05 A0 that is 0x82 - 0x7E + 0x5A0 = 4
                            // + 1440 = 1444 bytes.
                            session.version = T - 0x7E + L;
                            // When the first block holds less than the total, another block is
                            // requested; for 1444 bytes the reads start at offsets 0, 255, 510,
                            // 765, 1020 and 1275, the last asking for 169 bytes.
                            if (session.holderName.length() / 2 < session.version) {
                                processReadStep(17,
                                        tag, session);
                                break;
                            }
                        } else {
                            // Later blocks are appended as hex, and the same size check decides
                            // whether to read again.
                            session.holderName += subPart;
                            if (session.holderName.length() / 2 < session.version) {
                                processReadStep(17,
                                        tag, session);
                                break;
                            }
                        }
                        // With the whole object read, the HMAC covers the four fields, the object
                        // hex and responseHex, and the run ends with result 1.
                        String hmac_sha256 = computeHmac(session);

                        setResultAndFinish(
                                1,
                                session.cardId,
                                session.serialNumber,
                                session.issuer,
                                session.expiry,
                                session.holderName,
                                hmac_sha256
                        );
                        break;
                    }
                } catch (IOException | NoSuchAlgorithmException | InvalidKeyException ex) {
                    Objects.requireNonNull(ex.getMessage());
                }
                // Non-success status or any caught exception ends with result 5.
                finishWithError(5);
            }
        }
    }

    /**
     * Ends the run with an error code and empty strings for every extra.
     */
    public void finishWithError(int errorCode) {
        setResultAndFinish(errorCode, "", "", "", "", "", "");
    }


    /**
     * Posts a UI action, turns reader mode off, maps the result to a code string and returns all
     * values to the calling activity, which is then finished.
     */
    public void setResultAndFinish(final int result,
                                          final String cardId,
                                          final String serialNumber,
                                          final String issuer,
                                          final String expiry,
                                          final String holderName,
                                          final String hmac_sha256) {
        // The runnable is only queued here; it runs on the UI thread after this method has gone
        // on.
        activity.runOnUiThread(new UiActionRunnable(1, this));
        // NFCアダプターの解除
        if (adapter != null) {
            adapter.disableReaderMode(activity);
            // Clearing the field makes a later call skip disableReaderMode.
            adapter = null;
        }
        Intent ret = new Intent();
        String code;
        // Result 1 becomes "0", 2 becomes "1", 3 becomes "2", 4 becomes "3" and 5 becomes "9".
        switch (result) {
            case 1:
                code = "0";
                break;
            case 2:
                code = "1";
                break;
            case 3:
                code = "2";
                break;
            case 4:
                code = "3";
                break;
            case 5:
                code = "9";
                break;
            default:
                // Any other result throws a NullPointerException before any extra is set or the
                // activity is finished, so callers must pass 1 to 5.
                throw null;
        }

        // The extras keys are fixed: the four fields go under name, address, birthday and sex, the
        // object hex under authCert and the HMAC under hash.
        ret.putExtra("result", code);
        ret.putExtra("name", cardId);
        ret.putExtra("address", serialNumber);
        ret.putExtra("birthday", issuer);
        ret.putExtra("sex", expiry);
        ret.putExtra("authCert", holderName);
        ret.putExtra("hash", hmac_sha256);

        // The result is always RESULT_OK; the outcome is carried only by the result extra.
        activity.setResult(Activity.RESULT_OK, ret);
        activity.finish();
    }


    /**
     * Returns the HMAC-SHA256 of the session fields as hex; the key comes from a fixed string.
     */
    public String computeHmac(CardRecord session)
            throws InvalidKeyException, NoSuchAlgorithmException {

        // Fields are joined without separators, so the input order is fixed: cardId, serialNumber,
        // issuer, expiry, holderName, then responseHex.
        String s = session.cardId + session.serialNumber + session.issuer + session.expiry +
                session.holderName + responseHex;
        SecretKeySpec sk = new SecretKeySpec("YOUR_HMAC_KEY".getBytes(), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(sk);
        // getBytes without a charset uses the platform default, which on Android is UTF-8.
        byte[] hash = mac.doFinal(s.getBytes());

        return CardRecord.toHex(hash);

    }

    /**
     * Finds the first occurrence of a hex tag in str and splits off one TLV element: the returned
     * object carries the decoded UTF-8 value, the element's own hex (tag, length and value) and
     * the hex after it. A missing tag calls finishWithError(5) and returns a result whose flag is
     * false.
     */
    public BitMatrixParser parseTlv(String certHeader, String str) {
        // The search is a plain substring match on hex text, so the tag is found wherever its
        // characters first appear.
        int startIndex = str.indexOf(certHeader);
        if (startIndex < 0) {
            finishWithError(5);
            return new BitMatrixParser(false, "", "", "");
        }
        String longKey =
                str.substring(startIndex + certHeader.length());
        String cardLenStr = (longKey.length() >= 2) ? longKey.substring(0, 2) : "";
        int keyLenSize, valueLen;
        // A length byte of 82 means two more length bytes follow: for "82 01 05" the value is
        // 0x0105 = 261 bytes and 3 length bytes are skipped.
        if (cardLenStr.equals("82")) {
            keyLenSize = 3;
            valueLen = (longKey.length() >= 6)
                    ? Integer.parseInt(longKey.substring(2).substring(0, 4), 16)
                    : 1;       // 長さ無しは1とする
            if (valueLen <= 0) {
                valueLen = 1;
            }
        } else {
            // Any other first byte is taken as a one-byte length, for example 03 gives 3 value
            // bytes; a zero or missing length is treated as 1.
            if (longKey.length() >= 2) {
                valueLen = Integer.parseInt(longKey.substring(0, 2), 16);
                if (valueLen > 0) {
                    keyLenSize = 0x01;
                } else {
                    valueLen = 1;
                    keyLenSize = 0x01;
                }
            } else {
                valueLen = 1;     // 長さ無しは1とする
                keyLenSize = 1;
            }
        }
        // The length bytes are appended to the element hex and removed from the remainder; if too
        // few remain, the remainder becomes empty.
        if (longKey.length() >= keyLenSize * 2) {
            certHeader = certHeader + longKey.substring(0, keyLenSize * 2);
            longKey = longKey.substring(keyLenSize * 2);
        } else {
            longKey = "";
        }
        String valueStr = "";
        // For "DF2203414243" the value hex is 414243, the element hex becomes DF2203414243 and the
        // decoded value is "ABC"; when fewer value bytes remain the value stays empty but the
        // result still counts as found.
        if (longKey.length() >= valueLen * 2) {
            String valueHex = longKey.substring(0, valueLen * 2);
            longKey = longKey.substring(valueLen * 2);
            certHeader = JpkiUtil.concat2(certHeader, valueHex);
            valueStr = new String(CardRecord.fromHex(valueHex), StandardCharsets.UTF_8);
        }
        return new BitMatrixParser(true, valueStr, certHeader, longKey);
    }

    /**
     * 卡种类别判断
     */
    public void checkCardType(IsoDep tag) {
        // Sends command 2 and accepts the card only when the body byte at offset 8 is 01; any
        // other value, status or IOException ends with result 5.
        try {
            byte[] supportType = tag.transceive(JpkiUtil.buildApdu(2));
            byte sw1 = supportType[supportType.length - 2];
            byte sw2 = supportType[supportType.length - 1];

            String.format("%02X", sw1);
            String.format("%02X", sw2);
            byte[] key = new byte[supportType.length - 2];
            System.arraycopy(supportType, 0, key, 0, supportType.length - 2);

            if (classifyStatus(sw1, sw2) == 1) {
                // The range 8 up to 9 is a single byte, so its hex is two characters and "01" is
                // compared without case issues.
                String str = CardRecord.toHex(CardRecord.copyRange(key, 0x08, 0x09));
                if (str.equals("01")) {
                    processCardStep(5, tag, null);
                    return;
                }
            }
        } catch (IOException ex) {
            Objects.requireNonNull(ex.getMessage());
        }
        finishWithError(5);
    }

    /**
     * Reads the file behind commands 4 and 5 in 256-byte blocks, then creates the session that all
     * later steps share.
     */
    public void readEfData(IsoDep tag) {
        try {
            byte[] readBufLen = tag.transceive(JpkiUtil.
                    buildApdu(4));
            byte sw1 = readBufLen[readBufLen.length - 2], sw2 = readBufLen[readBufLen.length - 1];

            String.format("%02X", sw1);
            String.format("%02X", sw2);
            byte[] data2 = new byte[readBufLen.length - 2];
            System.arraycopy(readBufLen, 0, data2, 0, readBufLen.length - 2);

            if (classifyStatus(sw1, sw2) == 2) {
                finishWithError(5);
                return;
            }
            int keySize = JpkiUtil.getKeySize(5);
            byte[] keyBuf = new byte[keySize];
            // The block index is passed to each read command and the copy is trimmed the same way
            // as in the other block reads.
            for (int block = 0; block * 256 < keySize; block++) {
                byte[] chunk = tag.transceive(JpkiUtil.buildApduWithParams(
                        5,
                        "",
                        block, 0, 0));
                byte sw_n1 = chunk[chunk.length - 2], sw_n2 = chunk[chunk.length - 1];

                String.format("%02X", sw_n1);
                String.format("%02X", sw_n2);
                byte[] chunkData = new byte[chunk.length - 2];
                System.arraycopy(chunk, 0, chunkData, 0, chunk.length - 2);
                if (classifyStatus(sw_n1, sw_n2) == 2) {
                    finishWithError(5);
                    return;
                }
                int totalWritten = keySize < block * 256 + chunkData.length ? keySize - block * 256 : chunkData.length;
                System.arraycopy(chunkData, 0, keyBuf, block * 256, totalWritten);
            }
            // Every field is reset here, so holderName starts empty and version at 0, which the
            // certificate step relies on to recognise its first block.
            CardRecord session = new CardRecord();
            session.cardId = "";
            session.serialNumber = "";
            session.issuer = "";
            session.expiry = "";
            session.holderName = "";
            session.version = 0;
            session.algorithm = "";
            session.keyLabel = "";
            session.signature = null;
            session.certificate = null;
            session.publicKey = null;
            // The bytes read are kept as session.challenge; later steps use them as key bytes for
            // signature checks.
            session.challenge = keyBuf;
            processCardStep(7, tag, session);
        } catch (IOException ex) {
            Objects.requireNonNull(ex.getMessage());
            finishWithError(5);
        }
    }
}
