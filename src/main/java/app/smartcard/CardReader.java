package app.smartcard;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.log.JpkiProgressDialog;
import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;
import jp.go.pelvevo.mobile.utility.R;

/**
 * The one holder of the card's IsoDep connection (current form of nfc.NfcControl). Here are the
 * members that JpkiSmartCardUtils calls: connect, transmit and disconnect; the card issue adds the
 * members that set the instance and the card.
 */
public final class CardReader {
    private static final int CLASS_ERR_CODE = 5;
    /** Sent to the card during disconnect, before JPKI_AP_CMD. */
    private static final byte[] SELECT_AP_CMD = { (byte) 0x00, (byte) 0xA4, 0x04, 0x0C, 0x07, (byte) 0xA0, 0x00, 0x00, 0x01, 0x51, 0x00, 0x00 };
    private static final byte[] JPKI_AP_CMD   = { (byte) 0x00, (byte) 0xA4, 0x04, 0x0C, 0x0A, (byte) 0xD3, (byte) 0x92, (byte) 0xF0, 0x00, 0x26, 0x01, 0x00, 0x00, 0x00, 0x01 };
    public static CardReader instance = null;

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
     * Waits until no other connection is open, then connects to the card. A failure is shown as
     * the error dialog and gives false.
     */
    public boolean connect() {
        JpkiProgressDialog.getInstance().logVerbose("NfcControl::connect: start");
        mConnectionLock.lock();

        boolean result = false;

        try {
            while (isConnect()) {
                mEnableConnect.await();
            }
        } catch (InterruptedException e) {
            JpkiProgressDialog.getInstance().logError("NfcControl::connect error", e);
        } finally {
            synchronized (mLock) {
                try {
                    onConnect();
                    mIsConnected = true;
                    result = true;
                } catch (JpkiException e) {
                    JpkiBaseActivity.showErrorDialog(e);
                }
            }
            mConnectionLock.unlock();
        }

        JpkiProgressDialog.getInstance().logInfo("NfcControl::connect: result :" + result, 3);
        JpkiProgressDialog.getInstance().logVerbose("NfcControl::connect: end");
        return result;
    }

    /**
     * Selects the applications back, closes the card and wakes one waiting connect.
     */
    public boolean disconnect() {
        JpkiProgressDialog.getInstance().logVerbose("NfcControl::disconnect: start");
        mConnectionLock.lock();

        boolean result;

        synchronized (mLock) {
            try {
                onDisconnect();
                result = true;
            } catch (JpkiException e) {
                JpkiProgressDialog.getInstance().logError("NfcControl::disconnect error", e);
                result = false;
            }
            // cleared even when onDisconnect() fails, so a later connect() is not blocked
            mIsConnected = false;
        }
        mEnableConnect.signal();
        mConnectionLock.unlock();
        JpkiProgressDialog.getInstance().logInfo("NfcControl::disconnect: return :" + result, 3);
        JpkiProgressDialog.getInstance().logVerbose("NfcControl::disconnect: end");

        return result;
    }

    private boolean isConnect() {
        synchronized (mLock) {
            return isCardSet() && mIsConnected;
        }
    }

    public boolean isCardSet() {
        synchronized (mLock) {
            return mCardIsoDep != null;
        }
    }

    /**
     * Sends one APDU and returns the card's answer. A lost tag drops the card.
     */
    public byte[] transmit(byte[] data) throws JpkiException {
        synchronized (mLock) {
            JpkiProgressDialog.getInstance().logVerbose("NfcControl::transmit: start");

            byte[] result = null;

            if ((data != null) && isCardSet() && isConnect()) {
                JpkiProgressDialog.getInstance().logInfo("NfcControl::transmit: Timeout :" + mCardTimeout, 3);
                try {
                    mCardIsoDep.setTimeout(mCardTimeout);
                } catch (IllegalArgumentException e) {
                    JpkiProgressDialog.getInstance().logVerbose("NfcControl::transmit: Abnormal end");
                    throw new JpkiException(9, CLASS_ERR_CODE, 8, e);
                }
                try {
                    result = mCardIsoDep.transceive(data);
                } catch (TagLostException e) {
                    mCardIsoDep = null;
                    JpkiProgressDialog.getInstance().logVerbose("NfcControl::transmit: Abnormal end");
                    throw new JpkiException(9, CLASS_ERR_CODE, 11, e);
                } catch (IOException e) {
                    JpkiProgressDialog.getInstance().logVerbose("NfcControl::transmit: Abnormal end");
                    throw new JpkiException(9, CLASS_ERR_CODE, 3, e);
                }
            } else {
                JpkiProgressDialog.getInstance().logVerbose("NfcControl::transmit: Abnormal end");
                throw new JpkiException(9, CLASS_ERR_CODE, 2,
                        JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_nfc_tranceive));
            }

            JpkiProgressDialog.getInstance().logVerbose("NfcControl::transmit: end");

            return result;
        }
    }

    private void onConnect() throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("NfcControl::onConnect: start");
        if (!isCardSet()) {
            JpkiProgressDialog.getInstance().logInfo("NfcControl::onConnect: Abnormal end", 3);
            throw new JpkiException(13, CLASS_ERR_CODE, 4,
                    JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_nfc_init));
        }
        if (!isConnect()) {
            try {
                mCardIsoDep.connect();
            } catch (TagLostException e) {
                mCardIsoDep = null;
                JpkiProgressDialog.getInstance().logVerbose("NfcControl::onConnect: Abnormal end");
                throw new JpkiException(7, CLASS_ERR_CODE, 12,
                        JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_nfc_connect));
            } catch (IllegalStateException e) {
                JpkiProgressDialog.getInstance().logVerbose("NfcControl::onConnect: Abnormal end");
                throw new JpkiException(7, CLASS_ERR_CODE, 5,
                        JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_nfc_connect));
            } catch (IOException e) {
                JpkiProgressDialog.getInstance().logVerbose("NfcControl::onConnect: Abnormal end");
                throw new JpkiException(7, CLASS_ERR_CODE, 6,
                        JpkiBaseActivity.currentActivity.getResources().getString(R.string.exception_nfc_connect));
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("NfcControl::onConnect: end");
    }

    private void onDisconnect() throws JpkiException {
        JpkiProgressDialog.getInstance().logVerbose("NfcControl::onDisconnect: start");
        try {
            if (isCardSet() && isConnect()) {
                mCardIsoDep.setTimeout(mCardTimeout);
                mCardIsoDep.transceive(SELECT_AP_CMD);
                mCardIsoDep.setTimeout(mCardTimeout);
                mCardIsoDep.transceive(JPKI_AP_CMD);
            }
        } catch (TagLostException e) {
            mCardIsoDep = null;
            JpkiProgressDialog.getInstance().logVerbose("NfcControl::onDisconnect: Abnormal end");
            throw new JpkiException(8, CLASS_ERR_CODE, 13, e);
        } catch (IOException e) {
            JpkiProgressDialog.getInstance().logVerbose("NfcControl::onDisconnect: Abnormal end");
            throw new JpkiException(8, CLASS_ERR_CODE, 7, e);
        } catch (IllegalArgumentException e) {
            JpkiProgressDialog.getInstance().logVerbose("NfcControl::onDisconnect: Abnormal end");
            throw new JpkiException(8, CLASS_ERR_CODE, 9, e);
        } finally {
            try {
                if (isCardSet() && isConnect()) {
                    mCardIsoDep.close();
                }
            } catch (IOException e) {
            }
        }
        JpkiProgressDialog.getInstance().logVerbose("NfcControl::onDisconnect: end");
    }
}
