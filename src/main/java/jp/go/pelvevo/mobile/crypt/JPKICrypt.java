/*
 * Static entry points over JPKISmartCardUtils that read certificates from the card's signing slot
 * and user-authentication slot, sign with either slot's private key, extract an RSA public key
 * from a certificate and verify signatures. The message-based methods sign, authSign and verify
 * hash the input with getDigest and prefix the digest with an ASN.1 OID through getDigestWithOID.
 * They then hand the result to the matching digest-based method, or straight to
 * JPKISmartCardUtils.verify. The class holds no state beyond constants, and on the normal path
 * each method logs a start and an end line through the JPKILog singleton.
 */
package jp.go.pelvevo.mobile.crypt;

import java.nio.ByteBuffer;
import java.security.interfaces.RSAPublicKey;

import jp.go.pelvevo.mobile.nfc.JPKISmartCardUtils;
import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;
import jp.go.pelvevo.mobile.utility.R;

/**
 * JPKIユーザ証明書サービスのNFC機能を持つ機種専用の署名APIを集めたライブラリ
 */
public class JPKICrypt {
    /**
     * アルゴリズム指定：SHA-256
     */
    public static final int JPKI_CALG_SHA_256 = 0x8000 | 12;
    /**
     * アルゴリズム指定：SHA-1
     */
    public static final int JPKI_CALG_SHA1 = 0x8000 | 4;

    /**
     * 本クラスの例外エラーコード
     */
    private static final int CLASS_ERR_CODE = 36;

    /**
     * 署名用CA証明書を取得します。
     *
     * @return X509 v.3ASN.1のDERエンコードされたバイナリが返ります。
     * @throws JPKIMobileException
     *             証明書の取得に失敗した場合
     */
    public static byte[] getSignCACert() throws JPKIMobileException {
        // The certificate getters differ only in the slot and kind pair passed to loadCert; the
        // bytes come back from the card layer without any parsing here.
        JPKILog.getInstance().outputMethodInfo("JPKICrypt::getSignCACert: start");

        // 1:署名用, 2:CA証明書
        byte[] result = JPKISmartCardUtils.loadCert(1, 2);

        // If loadCert throws, this end line is skipped and the JPKIMobileException reaches the
        // caller unchanged, because nothing here catches it.
        JPKILog.getInstance().outputMethodInfo("JPKICrypt::getSignCACert: end");
        return result;
    }

    /**
     * 署名用ユーザー証明書を取得します。
     *
     * @return X509 v.3ASN.1のDERエンコードされたバイナリが返ります。
     * @throws JPKIMobileException
     *             証明書の取得に失敗した場合
     */
    public static byte[] getSignUserCert() throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo("JPKICrypt::getSignUserCert: start");

        // 1:署名用, 1:ユーザー証明書
        byte[] result = JPKISmartCardUtils.loadCert(1, 1);

        JPKILog.getInstance().outputMethodInfo("JPKICrypt::getSignUserCert: end");
        return result;
    }

    /**
     * 利用者認証用CA証明書を取得します。
     *
     * @return X509 v.3ASN.1のDERエンコードされたバイナリが返ります。
     * @throws JPKIMobileException
     *             証明書の取得に失敗した場合
     */
    public static byte[] getAuthCACert() throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo("JPKICrypt::getAuthCACert: start");

        // 2:利用者認証用, 2:CA証明書
        byte[] result = JPKISmartCardUtils.loadCert(2, 2);

        JPKILog.getInstance().outputMethodInfo("JPKICrypt::getAuthCACert: end");
        return result;
    }

    /**
     * 利用者認証用ユーザ証明書を取得します。
     *
     * @return X509 v.3ASN.1のDERエンコードされたバイナリが返ります。
     * @throws JPKIMobileException
     *             証明書の取得に失敗した場合
     */
    public static byte[] getAuthUserCert() throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo("JPKICrypt::getAuthUserCert: start");

        // 2:利用者認証用, 1:ユーザー証明書
        byte[] result = JPKISmartCardUtils.loadCert(2, 1);

        JPKILog.getInstance().outputMethodInfo("JPKICrypt::getAuthUserCert: end");
        return result;
    }

    /**
     * 署名用ユーザー証明書の秘密鍵で署名します。
     *
     * @param message
     *            ハッシュを取得したいメッセージを指定します
     * @param mechanism
     *            ハッシュアルゴリズムタイプを指定します
     * @return 電子署名のバイナリが返ります。
     * @throws JPKIMobileException
     *             メッセージがnullの場合、または署名に失敗した場合
     */
    public static byte[] sign(byte[] message, int mechanism) throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo("JPKICrypt::sign: start");
        JPKILog.getInstance().debugOutputBinaryData("message", message);
        // The mechanism is logged as its raw int, so SHA-256 shows as 32780 (0x8000 | 12) and
        // SHA-1 as 32772 (0x8000 | 4).
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICrypt::sign: mechanism:" + mechanism);

        // A null message is rejected before any hashing with sub-code 1; authSign uses sub-code 2,
        // so the pair (36, 1) or (36, 2) tells which entry point refused the input.
        if (null == message) {
            JPKILog.getInstance().outputMethodInfo("JPKICrypt::sign: Abnormal end");
            // The error text is looked up from the resources of
            // JPKIBaseActivity.getCurrentActivity(), so building this exception goes through the
            // current activity.
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_SIGN_TARGET, CLASS_ERR_CODE, 1, JPKIBaseActivity
                    .getCurrentActivity().getResources().getString(R.string.exception_invalid_sign_target));
        }
        // 入力値からダイジェスト値を取得
        final byte[] digest = JPKISmartCardUtils.getDigest(mechanism, message);
        // アルゴリズムタイプよりOIDのDERプレフィックスをつける
        final byte[] digestDerP = getDigestWithOID(digest, mechanism);

        // digestDerP is the OID-prefixed digest, for example 51 bytes for SHA-256, and it goes to
        // the signing slot. signByDigest uses the mechanism only in its log line.
        final byte[] result = signByDigest(digestDerP, mechanism);

        JPKILog.getInstance().outputMethodInfo("JPKICrypt::sign: end");
        return result;
    }

    /**
     * 署名用ユーザー証明書の秘密鍵で署名します。
     *
     * @param hash
     *            ダイジェスト値を指定します
     * @param mechanism
     *            ハッシュアルゴリズムタイプを指定します
     * @return 電子署名のバイナリが返ります。
     * @throws JPKIMobileException
     *             署名に失敗した場合
     */
    public static byte[] signByDigest(byte[] hash, int mechanism) throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo("JPKICrypt::signByDigest: start");
        JPKILog.getInstance().debugOutputBinaryData("hash", hash);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICrypt::signByDigest: mechanism:" + mechanism);

        // 1:署名用
        final byte[] result = JPKISmartCardUtils.sign(1, hash);

        JPKILog.getInstance().outputMethodInfo("JPKICrypt::signByDigest: end");
        return result;
    }

    /**
     * 利用者認証用ユーザー証明書の秘密鍵で署名します。
     *
     * @param message
     *            ハッシュを取得したいメッセージを指定します
     * @param mechanism
     *            ハッシュアルゴリズムタイプを指定します
     * @return 電子署名のバイナリが返ります。
     * @throws JPKIMobileException
     *             メッセージがnullの場合、または署名に失敗した場合
     */
    public static byte[] authSign(byte[] message, int mechanism) throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo("JPKICrypt::authSign: start");
        JPKILog.getInstance().debugOutputBinaryData("message", message);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICrypt::authSign: mechanism:" + mechanism);

        if (null == message) {
            JPKILog.getInstance().outputMethodInfo("JPKICrypt::authSign: Abnormal end");
            // Same null guard as in sign, but with sub-code 2 so the failure can be traced to the
            // authentication path.
            throw new JPKIMobileException(JPKIMobileException.JPKIMobileErrorType.INVALID_SIGN_TARGET, CLASS_ERR_CODE, 2, JPKIBaseActivity
                    .getCurrentActivity().getResources().getString(R.string.exception_invalid_sign_target));
        }
        // 入力値からダイジェスト値を取得
        final byte[] digest = JPKISmartCardUtils.getDigest(mechanism, message);
        // アルゴリズムタイプよりOIDのDERプレフィックスをつける
        final byte[] digestDerP = getDigestWithOID(digest, mechanism);

        // The flow mirrors sign, but the prefixed digest goes to slot 2, the user-authentication
        // key, through authSignByDigest.
        final byte[] result = authSignByDigest(digestDerP, mechanism);

        JPKILog.getInstance().outputMethodInfo("JPKICrypt::authSign: end");
        return result;
    }

    /**
     * 利用者認証用ユーザー証明書の秘密鍵で署名します。
     *
     * @param hash
     *            ダイジェスト値を指定します
     * @param mechanism
     *            ハッシュアルゴリズムタイプを指定します
     * @return 電子署名のバイナリが返ります。
     * @throws JPKIMobileException
     *             署名に失敗した場合
     */
    public static byte[] authSignByDigest(byte[] hash, int mechanism) throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo("JPKICrypt::authSignByDigest: start");
        JPKILog.getInstance().debugOutputBinaryData("hash", hash);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICrypt::authSignByDigest: mechanism:" + mechanism);

        // 2:利用者認証用
        final byte[] result = JPKISmartCardUtils.sign(2, hash);

        JPKILog.getInstance().outputMethodInfo("JPKICrypt::authSignByDigest: end");
        return result;
    }

    /**
     * 証明書バイナリから公開鍵を取得します
     *
     * @param certificate
     *            X509 v.3ASN.1のDERエンコードされたバイナリを指定します
     * @return 公開鍵を返します。
     * @throws JPKIMobileException
     *             公開鍵の取得に失敗した場合
     */
    public static RSAPublicKey getPubKey(byte[] certificate) throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo("JPKICrypt::getPubKey: start");
        JPKILog.getInstance().debugOutputBinaryData("cert", certificate);

        // This is pure delegation: certificate parsing and its failures are handled in
        // JPKISmartCardUtils.getPubKey.
        RSAPublicKey result = JPKISmartCardUtils.getPubKey(certificate);

        JPKILog.getInstance().outputMethodInfo("JPKICrypt::getPubKey: end");
        return result;
    }

    /**
     * 電子署名を検証します
     *
     * @param message
     *            ハッシュを取得したいメッセージを指定します
     * @param mechanism
     *            ハッシュアルゴリズムタイプを指定します
     * @param signature
     *            電子署名データを指定します
     * @param pubKey
     *            公開鍵オブジェクトを指定します
     * @return 検証結果を返します。 成功時はtrue、 失敗時はfalseが返ります。
     * @see JPKICrypt#getPubKey(byte[])
     * @throws JPKIMobileException
     *             検証処理に失敗した場合
     */
    public static boolean verify(byte[] message, int mechanism, byte[] signature, RSAPublicKey pubKey)
            throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo("JPKICrypt::verify: start");
        JPKILog.getInstance().debugOutputBinaryData("message", message);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICrypt::verify: mechanism:" + mechanism);
        JPKILog.getInstance().debugOutputBinaryData("signature", signature);
        // toString is called only on a non-null key, so a null key skips this log line but is
        // still handed to JPKISmartCardUtils.verify below.
        if (pubKey != null) {
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICrypt::verify: pubKey:" + pubKey.toString());
        }

        // ハッシュ値生成
        byte[] digest = JPKISmartCardUtils.getDigest(mechanism, message);
        // OIDのDERプレフィックスを付与
        byte[] digestDerP = getDigestWithOID(digest, mechanism);
        // 検証
        boolean result = JPKISmartCardUtils.verify(mechanism, digestDerP, signature, pubKey);

        JPKILog.getInstance().outputMethodInfo("JPKICrypt::verify: end");
        return result;
    }

    /**
     * 電子署名を検証します
     *
     * @param hash
     *            ダイジェスト値を指定します
     * @param mechanism
     *            ハッシュアルゴリズムタイプを指定します
     * @param signature
     *            電子署名データを指定します
     * @param pubKey
     *            公開鍵オブジェクトを指定します
     * @return 検証結果を返します。 成功時はtrue、 失敗時はfalseが返ります。
     * @see JPKICrypt#getPubKey(byte[])
     * @throws JPKIMobileException
     *             検証処理に失敗した場合
     */
    public static boolean verifyByDigest(byte[] hash, int mechanism, byte[] signature, RSAPublicKey pubKey) throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo("JPKICrypt::verifyByDigest: start");
        JPKILog.getInstance().debugOutputBinaryData("hash", hash);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICrypt::verifyByDigest: mechanism:" + mechanism);
        JPKILog.getInstance().debugOutputBinaryData("signature", signature);
        if (pubKey != null) {
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICrypt::verifyByDigest: pubKey:" + pubKey.toString());
        }

        // Unlike verify, no hashing or OID prefix is added here; the hash is compared in the form
        // the caller supplies.
        boolean result = JPKISmartCardUtils.verify(mechanism, hash, signature, pubKey);

        JPKILog.getInstance().outputMethodInfo("JPKICrypt::verifyByDigest: end");
        return result;
    }

    /**
     * 渡したダイジェストデータの頭にASN.1オブジェクト識別子データを付けて返します。 ダイジェストデータのサイズとアルゴリズムタイプから、既にOIDのDERプレフィックスが付いていると判断した場合は、そのまま返します。
     * サイズまたはアルゴリズムタイプが該当しない場合はnullを返します。
     *
     * @param hash
     *            変更前のダイジェストデータを指定します
     * @param mechanism
     *            ハッシュアルゴリズムタイプを指定します
     * @return ダイジェストデータの頭にASN.1オブジェクト識別子が付与されたバイナリ配列を返します。
     */
    public static byte[] getDigestWithOID(byte[] hash, int mechanism) {
        JPKILog.getInstance().outputMethodInfo("JPKICrypt::getDigestWithOID: start");
        JPKILog.getInstance().debugOutputBinaryData("hash", hash);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICrypt::getDigestWithOID: mechanism:" + mechanism);

        // oid stays null unless a bare digest of the expected size is seen, and a null oid later
        // means no prefix is written.
        byte[] oid = null;
        byte[] result = null;

        // A null hash leaves hashLength at 0, which matches no size case below, so the method
        // returns null instead of throwing.
        int hashLength = 0;
        int digestWithOidLength = 0;

        if (hash != null) {

            hashLength = hash.length;

        }

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "hashLength: " + hashLength);

        // Only two sizes are accepted for each mechanism: a bare digest, or one that already
        // carries the prefix. Any other mechanism value leaves digestWithOidLength at 0.
        if (JPKICrypt.JPKI_CALG_SHA_256 == mechanism) {

            // SHA-256（ダイジェスト32バイト、OID付き51バイト）
            if (32 == hashLength) {

                // 51 − 32 leaves 19 bytes for OID_SHA256, so the prefix and the digest fill the
                // buffer exactly.
                oid = JPKISmartCardUtils.OID_SHA256;
                digestWithOidLength = 51;
            } else if (51 == hashLength) {

                // A 51-byte input is taken as already prefixed; oid stays null and the bytes are
                // copied into a new array unchanged.
                digestWithOidLength = hashLength;

            }

        } else if (JPKICrypt.JPKI_CALG_SHA1 == mechanism) {

            // SHA-1（ダイジェスト20バイト、OID付き35バイト）
            if (20 == hashLength) {

                // 35 − 20 leaves 15 bytes for the OID_SHA1 prefix ahead of the 20-byte SHA-1
                // digest.
                oid = JPKISmartCardUtils.OID_SHA1;
                digestWithOidLength = 35;
            } else if (35 == hashLength) {

                // A 35-byte input is taken as already prefixed and passes through without a second
                // prefix.
                digestWithOidLength = hashLength;

            }
        }

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "digestWithOidLength: " + digestWithOidLength);

        // A length of 0 means the size or mechanism was not recognised. For example, a 20-byte
        // hash with JPKI_CALG_SHA_256 skips this block and returns null.
        if (0 < digestWithOidLength) {

            ByteBuffer buffer = ByteBuffer.allocate(digestWithOidLength);
            // Writing the prefix first puts the OID ahead of the digest, which is the layout the
            // 19-byte and 15-byte sizes above assume.
            if (oid != null) {
                // OID付き
                buffer.put(oid);
            }

            if (hash != null) {

                buffer.put(hash);
            }

            // array() returns the whole backing array, so the result has exactly
            // digestWithOidLength bytes.
            result = buffer.array();
        }

        // result may be null here when no size case matched.
        JPKILog.getInstance().debugOutputBinaryData("digestWithOid", result);
        JPKILog.getInstance().outputMethodInfo("JPKICrypt::getDigestWithOID: end");
        return result;
    }
}
