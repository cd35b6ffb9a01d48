/*
 * Holds one shared IsoDep link to the card and serializes the app's use of it. initialize creates
 * the single instance. A card-set screen opened by prepare or startDetection supplies the tag
 * through setTag. connect then opens the link, transmit exchanges APDUs, and disconnect sends two
 * fixed commands and closes it. Reads and writes of the card reference and the connected flag
 * happen under mLock. mConnectionLock and its condition make a second connect() wait until
 * disconnect() clears the flag. Each failure becomes a JpkiException carrying CLASS_ERR_CODE and a
 * detail code that is different at every throw site in this class.
 */
package app.smartcard;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcB;
import android.os.Bundle;

import java.io.IOException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import app.ui.TransitionType;
import jp.go.pelvevo.mobile.nfc.ICCardSetActivity;
import jp.go.pelvevo.mobile.nfc.ICCardSetForPCLinkActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKILog.LogLevelType;
import jp.go.pelvevo.mobile.utility.JPKIPropertyFileManager;
import jp.go.pelvevo.mobile.utility.R;

/**
 * The one holder of the card's IsoDep (current form of the old NfcControl). The card-set screen
 * hands it the Tag; JpkiSmartCardUtils and the PC link send their APDUs through transmit.
 */
public class CardReader {
    /**
     * Passed as the second argument of every JpkiException thrown here. The third argument tells
     * the throw sites apart: 1 and 10 for the screens, 2, 3, 8 and 11 for transmit, 4, 5, 6 and 12
     * for connecting, and 7, 9 and 13 for disconnecting.
     */
    private static final int CLASS_ERR_CODE = 5;
    /**
     * Fixed command APDUs that onDisconnect() sends in this order just before closing the card.
     * Their responses are not checked.
     */
    private static final byte[] SELECT_AP_CMD = { (byte) 0x00, (byte) 0xA4, 0x04, 0x0C, 0x07, (byte) 0xA0, 0x00, 0x00, 0x01, 0x51, 0x00, 0x00 };
    private static final byte[] JPKI_AP_CMD   = { (byte) 0x00, (byte) 0xA4, 0x04, 0x0C, 0x0A, (byte) 0xD3, (byte) 0x92, (byte) 0xF0, 0x00, 0x26, 0x01, 0x00, 0x00, 0x00, 0x01 };
    /**
     * Has the shape of Android's NFC tech-list filter: each inner array names techs a tag must all
     * have, and the outer array gives alternatives, so NfcB alone or IsoDep alone matches.
     */
    public static final String[][] techLists = { new String[] {NfcB.class.getName()}, new String[] {IsoDep.class.getName()} };
    /**
     * Set once by initialize() and never reset in this class, so every caller shares one card
     * reference and one connection state.
     */
    public static CardReader instance = null;
    
    /** NFCアダプタ取得に使用するコンテキスト */
    public Context context = null;
    
    /** NFCカードのタイムアウト値 */
    private int mCardTimeout = 4500;
    
    /** 排他制御用オブジェクト */
    private final Object mLock = new Object();
    
    /** 公的個人認証ICカードの操作クラス */
    private IsoDep mCardIsoDep = null;
    
    /** コネクション取得・開放のロック */
    private final Lock mConnectionLock = new ReentrantLock();
    
    /** コネクション開放通知 */
    private final Condition mEnableConnect = mConnectionLock.newCondition();
    
    /** 接続状態 */
    private boolean mIsConnected = false;

    
    /**
     * The 4500 initializer is always replaced here by the property file's timeout, which
     * IsoDep.setTimeout later takes as milliseconds.
     */
    private CardReader(Context context) {
        this.context = context;
        mCardTimeout = JPKIPropertyFileManager.getInstance().getTimeout();
    }
    
    /**
     * Repeated calls keep the first instance and its context. Returns false only when no instance
     * exists yet and context is null.
     */
    public static synchronized boolean initialize(Context context) {
        boolean result = false;
        
        if (instance != null) {
            // 既にインスタンスがある場合は問題なし
            result = true;
        }
        if ((instance == null) && (context != null)) {
            instance = new CardReader(context);
            result = true;
        }
        
        return result;
    }
    
    public boolean isNfcEnabled() {
        synchronized (mLock) {
            JPKILog.getInstance().outputMethodInfo("NfcControl::isEnableNFC: start");
            
            boolean result;
            
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            
            // getDefaultAdapter gives null on a device without NFC, so such a device reports false
            // just like one with NFC switched off.
            result = ((adapter != null) && adapter.isEnabled()) ? true : false;
            
            JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "NfcControl::isEnableNFC: result :" + result);
            
            JPKILog.getInstance().outputMethodInfo("NfcControl::isEnableNFC: end");
            
            return result;
        }
    }
    
    public boolean connect() {
        JPKILog.getInstance().outputMethodInfo("NfcControl::connect: start");
        // mConnectionLock serializes connect() and disconnect() and owns mEnableConnect. mLock is
        // taken only after the wait, always in the order mConnectionLock then mLock.
        mConnectionLock.lock();
        
        boolean result = false;
        
        try {
            while (isConnected()) {
                // await releases mConnectionLock while waiting, so disconnect() can take it, clear
                // the flag and signal. The loop re-checks after each wake-up.
                mEnableConnect.await();
            }
            synchronized (mLock) {
                try {
                    // onConnect() runs with mLock held, so no setTag() or transmit() can change
                    // the card reference while it connects.
                    onConnect();
                    mIsConnected = true;
                    result = true;
                } catch (JpkiException e) {
                    // On failure mIsConnected stays false and the method returns false after the
                    // dialog is shown.
                    JpkiBaseActivity.showErrorDialog(e);
                }
            }
        } catch (InterruptedException e) {
            JPKILog.getInstance().outputError(LogLevelType.OUTPUT_ARGS_RETURN, "NfcControl::connect error", e);
            // Restores the interrupt status that await cleared, then returns false.
            Thread.currentThread().interrupt();
        } finally {
            mConnectionLock.unlock();
        }
        
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "NfcControl::connect: result :" + result);
        JPKILog.getInstance().outputMethodInfo("NfcControl::connect: end");
        return result;
    }
    
    public boolean disconnect() {
        JPKILog.getInstance().outputMethodInfo("NfcControl::disconnect: start");
        mConnectionLock.lock();

        boolean result;
        
        synchronized (mLock) {
            try {
                // Runs before mIsConnected is cleared below; onDisconnect() depends on
                // isConnected() still being true.
                onDisconnect();
                result = true;
            } catch (JpkiException e) {
                JPKILog.getInstance().outputError(LogLevelType.OUTPUT_ARGS_RETURN, "NfcControl::disconnect error", e);
                result = false;
            } 
            // The flag is cleared even when onDisconnect() fails, so a later connect() is not
            // blocked. It must be cleared after onDisconnect(), because onDisconnect() only sends
            // its commands and closes the card while isConnected() is still true.
            mIsConnected = false;
        }
        // Wakes one thread waiting in connect(). It runs after mIsConnected is cleared, so the
        // woken thread's isConnected() check sees false and stops waiting.
        mEnableConnect.signal();
        mConnectionLock.unlock();
        JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "NfcControl::disconnect: return :" + result);
        JPKILog.getInstance().outputMethodInfo("NfcControl::disconnect: end");
        
        return result;
    }
    
    public boolean isConnected() {
        synchronized (mLock) {
            JPKILog.getInstance().outputMethodInfo("NfcControl::isConnect: start");
            // Both conditions are needed. setTag(null) clears mCardIsoDep while mIsConnected is
            // still set, and this still reports not connected.
            boolean result = isCardSet() && mIsConnected;
            JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "NfcControl::isConnect: return :" + result);
            JPKILog.getInstance().outputMethodInfo("NfcControl::isConnect: end");
            
            return result;
        }
    }

    public boolean isCardSet() {
        synchronized (mLock) {
            JPKILog.getInstance().outputMethodInfo("NfcControl::isCardSet: start");
            boolean result = (mCardIsoDep != null) ? true : false;
            JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "NfcControl::isCardSet: return :" + result);
            JPKILog.getInstance().outputMethodInfo("NfcControl::isCardSet: end");
            return result;
        }
    }
    
    public void setTag(Tag tag) {
        synchronized (mLock) {
            JPKILog.getInstance().outputMethodInfo("NfcControl::setTag: start");
            // IsoDep.get returns null for a tag without IsoDep, so an NfcB-only tag leaves the
            // card unset and isCardSet() false.
            mCardIsoDep = (tag != null) ? IsoDep.get(tag) : null;
            JPKILog.getInstance().outputMethodInfo("NfcControl::setTag: end");
        }
    }
    
    /**
     * Opens the PC link's card-set screen (request 0). The PC link's transmit needs the card that
     * screen delivers.
     */
    public boolean startDetection() throws JpkiException {
        synchronized (mLock) {
            JPKILog.getInstance().outputMethodInfo("NfcControl::setCard: start");
            
            boolean result = false;
            
            // Drops the previous card so isCardSet() is false until the screen delivers a new tag.
            // mIsConnected is not touched here.
            mCardIsoDep = null;
            
            if (isNfcEnabled()) {
                // A NfcAdapter that is absent or off skips this and throws detail code 1 instead.
                result = JpkiBaseActivity.currentActivity.moveNextActivity(ICCardSetForPCLinkActivity.class, TransitionType.NONE, 0);
                JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "NfcControl::setCard: result:" + result);
            } else {
                JPKILog.getInstance().outputMethodInfo("NfcControl::setCard: Abnormal end");
                throw new JpkiException(13, CLASS_ERR_CODE, 1,
                        JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_nfc_adapter));
            }
            JPKILog.getInstance().outputMethodInfo("NfcControl::setCard: end");
            return result;
        }
    }
    
    /**
     * Opens the card-set screen for result reqCode; it slides up and closes downward.
     */
    public boolean prepare(int reqCode) throws JpkiException {
        // animType is fixed to UP and never reassigned, so the check below always adds the DOWN
        // close animation.
        TransitionType animType = TransitionType.UP;
        synchronized (mLock) {
            JPKILog.getInstance().outputMethodInfo("NfcControl::setCard(animType, reqCode): start");
            
            boolean result = false;
            
            // The previous card is discarded as in startDetection(). When NFC is unavailable, this
            // throws with detail code 10.
            mCardIsoDep = null;
            
            if (isNfcEnabled()) {
                // The bundle carries the close animation to ICCardSetActivity under the key
                // "closeAnimation".
                Bundle bundle = new Bundle();
                if (animType == TransitionType.UP) {
                    bundle.putSerializable("closeAnimation", TransitionType.DOWN);
                }
                result = JpkiBaseActivity.currentActivity.moveNextActivityWithBundle(ICCardSetActivity.class, animType, reqCode, bundle);
                JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "NfcControl::setCard(animType, reqCode): result:" + result);
            } else {
                JPKILog.getInstance().outputMethodInfo("NfcControl::setCard(animType, reqCode): Abnormal end");
                throw new JpkiException(13, CLASS_ERR_CODE, 10,
                        JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_nfc_adapter));
            }
            JPKILog.getInstance().outputMethodInfo("NfcControl::setCard(animType, reqCode): end");
            return result;
        }
    }

    public byte[] transmit(byte[] data) throws JpkiException {
        synchronized (mLock) {
            JPKILog.getInstance().outputMethodInfo("NfcControl::transmit: start");
            
            byte[] result = null;
            
            // All three must hold, otherwise detail code 2 is thrown. A card that was set but not
            // connected, or one lost earlier, ends here.
            if ((data != null) && isCardSet() && isConnected()) {
                JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "NfcControl::transmit: Timeout :" + mCardTimeout);
                try {
                    // The timeout is applied before every exchange. An IllegalArgumentException
                    // from setTimeout becomes detail code 8 and nothing is sent.
                    mCardIsoDep.setTimeout(mCardTimeout);
                } catch (IllegalArgumentException e) {
                    JPKILog.getInstance().outputMethodInfo("NfcControl::transmit: Abnormal end");
                    throw new JpkiException(
                            9, CLASS_ERR_CODE, 8, e);
                }
                try {
                    // TagLostException is caught before IOException because it is a subclass of
                    // it.
                    result = mCardIsoDep.transceive(data);
                } catch (TagLostException e) {
                    // The card reference is dropped when the tag is lost, so isCardSet() and
                    // isConnected() return false until a new tag is set.
                    mCardIsoDep = null;
                    mIsConnected = false;
                    JPKILog.getInstance().outputMethodInfo("NfcControl::transmit: Abnormal end");
                    throw new JpkiException(
                            9, CLASS_ERR_CODE, 11, e);
                } catch (IOException e) {
                    // Other I/O failures keep the card and the connected flag, so a later
                    // transmit() can try again on the same link.
                    JPKILog.getInstance().outputMethodInfo("NfcControl::transmit: Abnormal end");
                    throw new JpkiException(
                            9, CLASS_ERR_CODE, 3, e);
                }
            } else {
                JPKILog.getInstance().outputMethodInfo("NfcControl::transmit: Abnormal end");
                throw new JpkiException(
                        9, CLASS_ERR_CODE, 2,
                        JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_nfc_tranceive));
            }
            
            JPKILog.getInstance().outputMethodInfo("NfcControl::transmit: end");
            
            return result;
        }
    }
    
    private void onConnect() throws JpkiException {
        JPKILog.getInstance().outputMethodInfo("NfcControl::onConnect: start");
        // With no tag set there is nothing to connect; the error is detail code 4 and connect()
        // shows it.
        if (!isCardSet()) {
            JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "NfcControl::onConnect: isCardSet :" + isCardSet());
            JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "NfcControl::onConnect: Abnormal end");
            throw new JpkiException(
                    13, CLASS_ERR_CODE, 4,
                    JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_nfc_init));
        }
        // When reached from connect(), mIsConnected is false here, so IsoDep.connect() is called
        // each time.
        if (!isConnected()) {
            JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "NfcControl::onConnect: isConnect :" + isConnected());
            try {
                mCardIsoDep.connect();
            } catch (TagLostException e) {
                // A lost tag drops the card, so the next connect() fails with detail code 4 until
                // setTag() supplies a new one.
                mCardIsoDep = null;
                JPKILog.getInstance().outputMethodInfo("NfcControl::onConnect: Abnormal end");
                throw new JpkiException(
                        7, CLASS_ERR_CODE, 12,
                JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_nfc_connect));
            } catch (IllegalStateException e) {
                // IsoDep.connect throws IllegalStateException when the tag cannot be used, for
                // example another tech on it is already connected. This becomes detail code 5.
                JPKILog.getInstance().outputMethodInfo("NfcControl::onConnect: Abnormal end");
                throw new JpkiException(
                        7, CLASS_ERR_CODE, 5,
                JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_nfc_connect));
            } catch (IOException e) {
                JPKILog.getInstance().outputMethodInfo("NfcControl::onConnect: Abnormal end");
                throw new JpkiException(
                        7, CLASS_ERR_CODE, 6,
                        JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_nfc_connect));
            }
        }
        JPKILog.getInstance().outputMethodInfo("NfcControl::onConnect: end");
    }
    
    private void onDisconnect() throws JpkiException {
        JPKILog.getInstance().outputMethodInfo("NfcControl::onDisconnect: start");
        try {
            // The commands are sent only over an open link. When the card is gone, nothing is sent
            // and the finally block has nothing to close.
            if (isCardSet() && isConnected()) {
                JPKILog.getInstance().outputInfo(LogLevelType.OUTPUT_ARGS_RETURN, "NfcControl::onDisconnect: ISO close");
                
                // APLetコマンド送信
                mCardIsoDep.setTimeout(mCardTimeout);
                // Each response is discarded; only an exception stops the sequence. For example,
                // an IOException on the first command skips the second and gives detail code 7.
                mCardIsoDep.transceive(SELECT_AP_CMD);
                mCardIsoDep.setTimeout(mCardTimeout);
                mCardIsoDep.transceive(JPKI_AP_CMD);
            }
        } catch (TagLostException e) {
            // Clearing the card makes the finally block's isCardSet() false, so close() is skipped
            // for a lost tag.
            mCardIsoDep = null;
            JPKILog.getInstance().outputMethodInfo("NfcControl::onDisconnect: Abnormal end");
            throw new JpkiException(
                    8, CLASS_ERR_CODE, 13, e);
        } catch (IOException e) {
            JPKILog.getInstance().outputMethodInfo("NfcControl::onDisconnect: Abnormal end");
            throw new JpkiException(
                    8, CLASS_ERR_CODE, 7, e);
        } catch (IllegalArgumentException e) {
            JPKILog.getInstance().outputMethodInfo("NfcControl::onDisconnect: Abnormal end");
            throw new JpkiException(
                    8, CLASS_ERR_CODE, 9, e);
        } finally {
            try {
                // Closes only while the card is still set and connected. A close failure is
                // ignored, and disconnect() still clears the flag afterward.
                if (isCardSet() && isConnected()) {
                    mCardIsoDep.close();
                }
            } catch (IOException e) {
                
            }
        }
        // Reached only when both commands were sent, or when nothing needed sending.
        JPKILog.getInstance().outputMethodInfo("NfcControl::onDisconnect: end");
    }
}
