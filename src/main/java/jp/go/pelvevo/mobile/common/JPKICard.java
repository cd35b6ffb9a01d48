/*
 * Wraps a user certificate read from a card. The constructor parses the bytes and rejects them if
 * they fall outside their validity period at the date supplied by JPKIOnlineServer. It then fills
 * the address, birth, gender, name and serial fields according to the type UserCertService
 * reports. Later getters turn those raw fields into display text, such as a Japanese-era birth
 * date, a gender word, or a prefecture name found by matching romanised prefecture names in the
 * issuer or CRL distribution point text. The static sign method hashes data and signs it through
 * JPKICrypt, while signing-certificate bytes are stored separately through a setter.
 */
package jp.go.pelvevo.mobile.common;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import jp.go.pelvevo.mobile.crypt.JPKICrypt;
import jp.go.pelvevo.mobile.nfc.JPKISmartCardUtils;
import jp.go.pelvevo.mobile.ucs.JPKIUserCertBasicData;
import jp.go.pelvevo.mobile.ucs.UserCertService;
import jp.go.pelvevo.mobile.utility.JPKIBaseActivity;
import jp.go.pelvevo.mobile.utility.JPKILog;
import jp.go.pelvevo.mobile.utility.JPKIMobileException;
import jp.go.pelvevo.mobile.utility.R;

/**
 * JPKICardクラス.
 * <p>
 * スマートフォンを用いて暗号・証明書に使う処理が<br>
 * 記述されているクラス
 * </p>
 */
public class JPKICard {

    /**
     * クラス別エラーコード
     */
    private static final int CLASS_ERR_CODE = 118;
    /** 都道府県テーブル. */
    private static final String PERF_ROHMAN[] = {
        "",
        "hokkaido",
        "aomori-ken",
        "iwate-ken",
        "miyagi-ken",
        "akita-ken",
        "yamagata-ken",
        "fukushima-ken",
        "ibaraki-ken",
        "tochigi-ken",
        "gunma-ken",
        "saitama-ken",
        "chiba-ken",
        "tokyo-to",
        "kanagawa-ken",
        "niigata-ken",
        "toyama-ken",
        "ishikawa-ken",
        "fukui-ken",
        "yamanashi-ken",
        "nagano-ken",
        "gifu-ken",
        "shizuoka-ken",
        "aichi-ken",
        "mie-ken",
        "shiga-ken",
        "kyoto-fu",
        "osaka-fu",
        "hyogo-ken",
        "nara-ken",
        "wakayama-ken",
        "tottori-ken",
        "shimane-ken",
        "okayama-ken",
        "hiroshima-ken",
        "yamaguchi-ken",
        "tokushima-ken",
        "kagawa-ken",
        "ehime-ken",
        "kochi-ken",
        "fukuoka-ken",
        "saga-ken",
        "nagasaki-ken",
        "kumamoto-ken",
        "oita-ken",
        "miyazaki-ken",
        "kagoshima-ken",
        "okinawa-ken",
        null };
    /** 都道府県名テーブル. */
    private static final String PERF_KANJI[] = {
        "不明",
        "北海道",
        "青森県",
        "岩手県",
        "宮城県",
        "秋田県",
        "山形県",
        "福島県",
        "茨城県",
        "栃木県",
        "群馬県",
        "埼玉県",
        "千葉県",
        "東京都",
        "神奈川県",
        "新潟県",
        "富山県",
        "石川県",
        "福井県",
        "山梨県",
        "長野県",
        "岐阜県",
        "静岡県",
        "愛知県",
        "三重県",
        "滋賀県",
        "京都府",
        "大阪府",
        "兵庫県",
        "奈良県",
        "和歌山県",
        "鳥取県",
        "島根県",
        "岡山県",
        "広島県",
        "山口県",
        "徳島県",
        "香川県",
        "愛媛県",
        "高知県",
        "福岡県",
        "佐賀県",
        "長崎県",
        "熊本県",
        "大分県",
        "宮崎県",
        "鹿児島県",
        "沖縄県",
        null
    };

    /** 署名用証明書のバイナリ. */
    private byte[] mSignCertData = null;

    /** 都道府県数. */
    private static final int JPKI_KEN = 47;

    /** 明治. */
    private static final int JPKI_MEIJI = 1867;

    /** 大正. */
    private static final int JPKI_TAISYOU = 1911;

    /** 昭和. */
    private static final int JPKI_SYOUWA = 1925;

    /** 平成. */
    private static final int JPKI_HEISEI = 1988;

    /** 利用者証明書のバイナリ. */
    private byte [] mCertData;
    /** 利用者証明書. */
    private X509Certificate mCert;
    /** 利用者証明書種別. */
    private int mCertType;
    /** 住所. */
    private String mAddress;
    /** 生年月日. */
    private String mBirth;
    /** 性別. */
    private String mGender;
    /** 氏名. */
    private String mName;
    /** シリアル番号. */
    private String mSerialNumber;

    /**
     * コンストラクタ.
     * @param certData 利用者証明書
     * @throws JPKIMobileException
     */
    public JPKICard(byte[] certData) throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo("JPKICard::JPKICard: start");

        // The raw bytes are kept alongside the parsed certificate because getCert, getPerfCode for
        // types 2 and 3, and readCRLDistributionpoints all work from the bytes rather than from
        // mCert.
        mCertData = certData;

        mCert = JPKISmartCardUtils.getCertAnalysis(certData);
        // 現在日時を取得.
        Date currentDate = JPKIOnlineServer.getInstance().getDate();
        try {
            // Validity is checked against the date obtained from JPKIOnlineServer instead of the
            // device clock. An expired certificate becomes CERT_EXPIRED_ERROR with detail code 1,
            // and one not yet valid becomes CERT_NOT_YET_VALID with detail code 2, so construction
            // fails before any attribute field is filled.
            mCert.checkValidity(currentDate);
        } catch (CertificateExpiredException exception) {
            throw new JPKIMobileException(
                    JPKIMobileException.JPKIMobileErrorType.CERT_EXPIRED_ERROR,
                    CLASS_ERR_CODE, 1, exception);
        } catch (CertificateNotYetValidException exception) {
            throw new JPKIMobileException(
                    JPKIMobileException.JPKIMobileErrorType.CERT_NOT_YET_VALID,
                    CLASS_ERR_CODE, 2, exception);
        }

        // The type decides which fields are filled: types 1 and 3 carry the four basic attributes
        // and leave the serial number empty, type 2 carries only the serial number and leaves the
        // others empty, and any other value leaves all five fields null.
        mCertType = UserCertService.getCardCertType(certData);
        switch (mCertType) {
        // 基本4情報
        case 1:
        case 3:
            // 利用者証明書の各種データを取得する.
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "call UserCertService.getBasicData()");
            JPKIUserCertBasicData basic = UserCertService.getBasicData(certData);

            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "call JPKIUserCertBasicData.getAddress()");
            // Each attribute is trimmed so the getters and the checks in getBirth and getGender
            // see the value without surrounding whitespace; getBirth, for example, requires
            // exactly nine characters.
            mAddress = basic.getAddress().trim();

            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "call JPKIUserCertBasicData.getDateOfBirth()");
            mBirth = basic.getDateOfBirth().trim();

            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "call JPKIUserCertBasicData.getGender()");
            mGender = basic.getGender().trim();

            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "call JPKIUserCertBasicData.getName()");
            mName = basic.getName().trim();
            mSerialNumber = "";
            break;
        // 基本4情報なし(シリアル番号のみ)
        case 2:
            mAddress = "";
            mBirth = "";
            mGender = "";
            mName = "";
            // The serial number is taken from the parsed certificate as a decimal string through
            // BigInteger.toString.
            mSerialNumber = mCert.getSerialNumber().toString();
            break;
        default:
            break;
        }

        // The prefecture code is derived here only to be logged together with its name; it is not
        // stored, so each later call to getPerfCode repeats the lookup, and that lookup relies on
        // mCertType having been set above.
        int perfCode = getPerfCode();
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "code=" + perfCode + ", perf name=" + getPerfName(perfCode));

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "name =" + mName);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "date of birth=" + getBirth());
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "data of birth data=" + getBirthData());
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "gender=" + getGender());
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "gender data=" + mGender);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "address=" + mAddress);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "name=" + mName);
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "serial number=" + mSerialNumber);
        JPKILog.getInstance().outputMethodInfo("JPKICard::JPKICard: end");
    }

    /**
     * 署名用証明書のバイナリを取得する.
     * @return 署名用証明書のバイナリ
     */
    public byte[] getSignCertData() {
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICard::getSignCertData: return = " +  mSignCertData);
        return mSignCertData;
    }

    /**
     * 署名用証明書のバイナリを供給
     * @param signCertData 供給する署名用証明書のデータ
     */
    public void setSignCertData(byte[] signCertData){
        // This certificate is separate from the one given to the constructor; it stays null until
        // this setter is called, and getSignCertData returns whatever was last stored.
        mSignCertData = signCertData;
    }

    /**
     * 利用者証明書からの都道府県名取得
     * @param perfCode 利用者証明書から取得した都道府県コード
     * @return 都道府県名
     */
    static String getPerfName(int perfCode) {
        JPKILog.getInstance().outputMethodInfo("JPKICard::getPerfName: start");
        String name = null;
        // Codes outside 1 to 47 (JPKI_KEN), including the 0 that getPerfCode returns when nothing
        // matches, map to 不明; inside the range the code indexes PERF_KANJI directly, so 13 gives
        // 東京都.
        if ( ( perfCode < 1 ) || ( perfCode > JPKI_KEN ) ) {
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICard::getPerfName: return " + "不明");
            name = "不明";
        } else {
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICard getPerfName(int cod) return =" + PERF_KANJI[perfCode]);
            JPKILog.getInstance().outputMethodInfo("JPKICard::getPerfName: end");
            name = PERF_KANJI[perfCode];
        }
        return name;
    }

    /**
     * 署名の実行
     * @param hashCode 署名対象データ
     * @param exeType 利用者証明書の種別
     * @return 署名
     * @throws JPKIMobileException
     */
    static byte[] sign(byte[] hashCode, int exeType) throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo("JPKICard::sign: start");
        byte[] authSignature = null;

        // Only exeType 2 and 3 sign. Both hash the input with JPKICrypt.getDigestWithOID using the
        // same OID value, then 2 goes to authSignByDigest and 3 to signByDigest. Any other value
        // skips both and returns null, so callers must handle a null result.
        switch (exeType) {

        case 2: {
            int oid = 32780;
            byte[] digest = JPKICrypt.getDigestWithOID(hashCode, oid);
            authSignature = JPKICrypt.authSignByDigest(digest, oid);
        }
            break;
        case 3: {
            int oid = 32780;
            byte[] digest = JPKICrypt.getDigestWithOID(hashCode, oid);
            authSignature = JPKICrypt.signByDigest(digest, oid);
        }
            break;
        default:
            break;
        }
        JPKILog.getInstance().outputMethodInfo("JPKICard::sign: end");
        return authSignature;
    }

    /**
     * 生年月日を取得する.
     * @return 生年月日データ
     */
    String getBirthData() {
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICard::getBirthData: return = " + mBirth);
        // Returns the raw nine-character code unformatted; getBirth converts the same value for
        // display.
        return mBirth;
    }

    /**
     * 生年月日を表示用の文字列で取得する.
     * @return 生年月日
     */
    String getBirth() {
        JPKILog.getInstance().outputMethodInfo("JPKICard::getBirth: start");
        String year = "";
        String month = "";
        String day = "";
        String tdst = "";
        int diff = 0;

        // mBirth is expected as nine characters: one era digit, four year digits, two month
        // characters and two day characters. Null, any other length or all zeros yields an empty
        // string, which also covers type 2 certificates where mBirth is empty.
        if ( ( mBirth == null )
            || ( mBirth.length() != 9 )
            || ( mBirth.equals("000000000") ) ) {
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICard::getBirth: return = ");
            return "";
        }

        // Integer.parseInt throws NumberFormatException if the era or year part is not numeric,
        // and nothing here catches it.
        int range = Integer.parseInt( mBirth.substring(0,1) );
        int yyyy = Integer.parseInt( mBirth.substring(1,5) );

        // Era digits 1 to 4 subtract that era's base year from the four-digit field, and year 1 is
        // written as 元. For example, 319500504 gives 1950 minus 1925, so 昭和25年5月4日, and a year
        // field of 1926 gives 昭和元年. Any other era digit prints the four digits unchanged after 西暦.
        switch (range) {
        case 1:
            /* 明治 */
            diff = JPKI_MEIJI;
            yyyy -= diff;
            if ( yyyy != 1 ) {
                tdst = "" + yyyy;
            } else {
                tdst = "元";
            }
            year = "明治" + tdst + "年";
            break;

        case 2:
            /* 大正 */
            diff = JPKI_TAISYOU;
            yyyy -= diff;
            if ( yyyy != 1 ) {
                tdst = "" + yyyy;
            } else {
                tdst = "元";
            }
            year = "大正" + tdst + "年";
            break;

        case 3:
            /* 昭和 */
            diff = JPKI_SYOUWA;
            yyyy -= diff;
            if ( yyyy != 1 ) {
                tdst = "" + yyyy;
            } else {
                tdst = "元";
            }
            year = "昭和" + tdst + "年";
            break;

        case 4:
            /* 平成 */
            diff = JPKI_HEISEI;
            yyyy -= diff;
            if ( yyyy != 1 ) {
                tdst = "" + yyyy;
            } else {
                tdst = "元";
            }
            year = "平成" + tdst + "年";
            break;

        default:
            /* 西暦 */
            year = "西暦" + yyyy + "年";
            break;
        }

        // Month 00 leaves the month out, and A1 to A4 become the seasons 春, 夏, 秋 and 冬. Otherwise
        // a leading zero is dropped, so 05 becomes 5月 and 12 stays 12月; values are not
        // range-checked, so any other two characters are printed as they are with 月.
        String month_base = mBirth.substring(5,7);
        if ( !month_base.equals("00") ) {
            if ( month_base.equals("A1") ) {
                month = "春";
            } else if ( month_base.equals("A2") ) {
                month = "夏";
            } else if ( month_base.equals("A3") ) {
                month = "秋";
            } else if  ( month_base.equals("A4") ) {
                month = "冬";
            } else {
                String month_ptn = month_base.substring(0,1);
                if ( month_ptn.equals("0") ) {
                    month = month_base.substring(1,2) + "月";
                } else {
                    month = month_base + "月";
                }
            }
        }

        // Day handling mirrors the month: 00 is omitted, A1 to A3 become 上旬, 中旬 and 下旬, and a
        // leading zero is dropped, so 04 becomes 4日.
        String day_base = mBirth.substring(7,9);
        if ( !day_base.equals("00") ) {
            if ( day_base.equals("A1") ) {
                day = "上旬";
            } else if ( day_base.equals("A2") ) {
                day = "中旬";
            } else if ( day_base.equals("A3") ) {
                day = "下旬";
            } else {
                String day_ptn = day_base.substring(0, 1);
                if ( day_ptn.equals("0") ) {
                    day = day_base.substring(1, 2) + "日";
                } else {
                    day = day_base + "日";
                }
            }
        }

        // Omitted parts are empty strings, so 3195000A3 yields 昭和25年下旬 with no month.
        String ret = year + month + day;
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICard::getBirth: return =" + ret);
        JPKILog.getInstance().outputMethodInfo("JPKICard::getBirth: end");
        return ret;
    }

    /**
     * 住所を取得する.
     * @return 住所
     */
    String getAddress() {
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICard::getAddress: return =" + mAddress);
        return mAddress;
    }

    /**
     * 氏名を取得する.
     * @return 氏名
     */
    String getName() {
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICard::getName: return =" + mName);
        return mName;
    }

    /**
     * 性別を取得する.
     * @return 性別
     */
    String getGender() {
        JPKILog.getInstance().outputMethodInfo("JPKICard::getGender: start");
        String gender = "";

        // Code 1 maps to 男 and 2 to 女; anything else, including the empty string set for type 2
        // certificates, maps to 不明.
        if ( mGender.equals("1") ) {
            /* 男 */
            gender = "男";
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICard::getGender: return = " + gender);
            return gender;
        }
        if ( mGender.equals("2") ) {
            /* 女 */
            gender = "女";
            JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICard::getGender: return = " + gender);
            return gender;
        }

        gender = "不明";
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICard::getGender: return = " + gender);
        JPKILog.getInstance().outputMethodInfo("JPKICard::getGender: end");
        return gender;
    }

    /**
     * 都道府県コードを取得する.
     * @return 都道府県コード
     * @throws JPKIMobileException
     */
    int getPerfCode() throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo("JPKICard::getPerfCode: start");

        String werc = "";

        // The text searched depends on the type: type 1 uses the issuer distinguished name, types
        // 2 and 3 use the CRL distribution point text from UserCertService, and any other type
        // searches an empty string and so returns 0. Both sources are lowercased because
        // PERF_ROHMAN holds lowercase names.
        switch (mCertType) {
        case 1:
        	werc = mCert.getIssuerDN().toString();
            werc = werc.toLowerCase();
            break;
        case 2:
        case 3:
            werc = UserCertService.getCRLDistributionpoints(mCertData);
            werc = werc.toLowerCase();
            break;
        }

        // Indices 1 to 47 are tried in table order, and the first name found anywhere in the text
        // wins, so text containing both tokyo-to and osaka-fu returns 13; index 0 and the trailing
        // null entry are never searched. The returned index is shared with PERF_KANJI, so the two
        // tables must stay in the same order.
        for ( int i = 1; i <= JPKI_KEN; i++ ) {
            int idx = werc.indexOf(PERF_ROHMAN[i]);
            if ( idx >= 0 ) {
                JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICard::getPerfCode: return = " + i);
                JPKILog.getInstance().outputMethodInfo("JPKICard::getPerfCode: end");
                return i;
            }
        }

        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICard::getPerfCode: return = 0");
        JPKILog.getInstance().outputMethodInfo("JPKICard::getPerfCode: end");
        return 0;
    }

    /**
     * 利用者証明書を取得する.
     * @return 利用者証明書のバイナリ
     */
    byte [] getCert() {
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICard::getCert: return = " + mCertData);
        return mCertData;
    }

    /**
     * 利用者証明書の種別を取得する.
     * @return 利用者証明書の種別
     */
    int getCardCertType() {
        JPKILog.getInstance().outputMethodInfo("JPKICard::mCertType: return = " + mCertType);
        return mCertType;
    }

    /**
     * 利用者証明書からCRLのURLを抜き出す.
     * @return CRLURL文字列
     * @throws JPKIMobileException
     */
    protected String readCRLDistributionpoints() throws JPKIMobileException {
        JPKILog.getInstance().outputMethodInfo("JPKICard::readCRLDistributionpoints: start");
        String crlURL = "";
        JPKICertDecode cd = new JPKICertDecode();
        // A negative result from decodeCertFile is treated as a decode failure and raised as
        // FAILED_DECODE_CERT, with the message text read from the current activity's string
        // resources.
        int ret = cd.decodeCertFile(mCertData);

        if (ret < 0) {
            throw new JPKIMobileException(
                    JPKIMobileException.JPKIMobileErrorType.FAILED_DECODE_CERT,
                    CLASS_ERR_CODE, 1,
                    JPKIBaseActivity.getCurrentActivity().getString(R.string.exception_invalid_argment));
        }

        // The CRL entry is located by comparing each decoded item's ID with the
        // cert_view_crl_distribution_points resource ID. The first match is returned, and if none
        // matches the result stays an empty string.
        List<JPKICertDetailItems> itemList = cd.getDetailViewInfo().getDetailItemList();
        for (JPKICertDetailItems i : itemList) {
            if ( R.string.cert_view_crl_distribution_points == i.getItemID() ){
                crlURL = i.getDetail();
                break;
            }
        }
        JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_SECURITY, "JPKICard::readCRLDistributionpoints: return = " + crlURL);
        JPKILog.getInstance().outputMethodInfo("JPKICard::readCRLDistributionpoints: end");
        return crlURL;
    }

    /**
     * シリアル番号を取得する.
     * @return シリアル番号
     */
    public String getSerialNumber() {
        // Empty for types 1 and 3, and null when the constructor saw an unrecognised type.
        JPKILog.getInstance().outputMethodInfo("JPKICard::getSerialNumber: return = " + mSerialNumber);
        return mSerialNumber;
    }
}
