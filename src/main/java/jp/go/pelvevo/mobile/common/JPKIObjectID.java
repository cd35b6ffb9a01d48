/*
 * Converts object identifiers between the dotted decimal form and the DER content bytes of an
 * ASN.1 OBJECT IDENTIFIER, without tag or length. Both methods are static, and the private
 * constructor keeps the class from being instantiated. derToOidString splits the first byte into
 * two arcs and decodes the rest as base-128 groups; oidStringToDer does the reverse, appending
 * each encoded arc through JPKIASN1.derCombine.
 */
package jp.go.pelvevo.mobile.common;

import java.util.StringTokenizer;

import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * オブジェクトID操作コンポーネントクラス
 */
public class JPKIObjectID {

	/** ライブラリ内エラーコード */
	private static final int CLASS_ERR_CODE = 63;

    /**
     * コンストラクタ
     */
    private JPKIObjectID() {
        JPKILog.getInstance().outputMethodInfo("JPKIObjectID:JPKIObjectID: start");
        JPKILog.getInstance().outputMethodInfo("JPKIObjectID:JPKIObjectID: end");
    }

	/**
	 * DER形式のオブジェクトIDを文字列方式へ変換
	 * <p>
	 * @param		der					DER形式のオブジェクトID
	 * @return		String				文字列方式へ変換したオブジェクトID
	 */
	public static String derToOidString(byte[] der) {
		JPKILog.getInstance().outputMethodInfo("JPKIObjectID:derToOidString: start");

        StringBuffer sb = new StringBuffer();
        int val;

		// A null input gives an empty string, while an empty array gives null further down, so
		// callers must handle both results.
		if (null == der) {
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKIObjectID:derToOidString: return:");
			JPKILog.getInstance().outputMethodInfo("JPKIObjectID:derToOidString: end");
			return "";
		}
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKIObjectID:derToOidString: der.length:" + der.length);
        if (der.length > 0) {
            // The first byte packs the first two arcs as first*40+second; for 0x2A (42) this
            // yields "1.2".
            sb.append(String.valueOf((int)der[0]/40));

            sb.append(".");
            sb.append(String.valueOf((int)der[0]%40));

            // val accumulates one arc from 7-bit groups; a byte with its top bit set means more
            // groups of the same arc follow.
            val = 0;
            if (der.length > 1) {
                for (int i = 1; i < der.length; i++) {
                    // A final byte with its top bit set means the last arc is cut off, so the
                    // whole result is rejected as null.
                    if (i == (der.length-1)) {
                        if (der[i] < 0) {
        					JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKIObjectID:derToOidString: return: null");
                        	JPKILog.getInstance().outputMethodInfo("JPKIObjectID:derToOidString: end(null)");
                            return null;
                        }
                    }
                    if (val != 0) {
                        val <<= 7;
                    }
                    val += der[i] & 0x7f;
                    // Example: after 0x2A, the bytes 0x86 0x48 give val 6, then 6*128+72 = 840,
                    // producing "1.2.840".
                    if (der[i] >= 0) {
                        sb.append(".");
                        sb.append(String.valueOf(String.valueOf(val)));
                        val = 0;
                    }
                }
            }
        } else {
			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKIObjectID:derToOidString: return: null");
        	JPKILog.getInstance().outputMethodInfo("JPKIObjectID:derToOidString: end(null)");
        	return null;
        }
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKIObjectID:derToOidString: return:" + sb.toString());
		JPKILog.getInstance().outputMethodInfo("JPKIObjectID:derToOidString: end");
        return sb.toString();
    }

	/**
	 * 文字列方式のオブジェクトIDをDER形式へ変換
	 * <p>
	 * @param		oid									文字列方式のオブジェクトID
	 * @return		byte[]								DER形式へ変換したオブジェクトID
	 * @throws		NumberFormatException				DER形式への変換に失敗しました
	 */
	public static byte[] oidStringToDer (String oid) throws NumberFormatException {
		JPKILog.getInstance().outputMethodInfo("JPKIObjectID:oidStringToDer: start");

		// Tokens are split on '.', so empty segments such as "1..2" are skipped rather than
		// rejected.
		StringTokenizer st = new StringTokenizer(oid, ".");
		byte[] ent;
		byte[] ret = null;
		int val;
		boolean top_flg = true;

		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKIObjectID:oidStringToDer: st.hasMoreTokens():" + st.hasMoreTokens());
		while (st.hasMoreTokens()) {
			try{
				val = Integer.valueOf(st.nextToken());
				JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKIObjectID:oidStringToDer: val:" + val);
			} catch(NumberFormatException e){
				JPKILog.getInstance().outputMethodInfo("JPKIObjectID:oidStringToDer: Abnormal end");
				throw e;
			}

			JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKIObjectID:oidStringToDer: top_flg:" + top_flg);
			// The first token is stored as val*40 and the second is added into the same byte, so
			// the first two arcs share one byte, and top_flg then stays false. A string with no
			// tokens returns null; one with a single token returns only that byte.
			if (top_flg) {
				JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKIObjectID:oidStringToDer: ret:" + ret);
				if (ret == null) {
					JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKIObjectID::oidStringToDer: ret != null");
					ret = new byte[]{(byte)(val*40)};
				} else {
					JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKIObjectID::oidStringToDer: ret == null");
					ret[0] += (byte)val;
					top_flg = false;
				}
			} else {
				//バイト配列（ent）を、どのサイズのDER形式のバイト列に変換すべきかを判定。
				if (val > (1 << 28) - 1) {
					ent = new byte[5];
				} else {
					if (val > (1 << 21) - 1) {
						ent = new byte[4];
					} else {
						if (val > (1 << 14) - 1) {
							ent = new byte[3];
						} else {
							if (val > (1 << 7) - 1) {
								ent = new byte[2];
							} else {
								ent = new byte[1];
							}
						}
					}
				}

				JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKIObjectID:oidStringToDer: ent:" + ent);
				//バイト配列（ent）に7ビットずつ値を代入。
				for (int i = ent.length-1; i >= 0; i--) {
					ent[i] = (byte)(val & 0x7f);
					if (i != ent.length-1) {
						ent[i] |= 0x80;
					}
					val >>= 7;
				}
				// Each encoded arc is appended after the bytes built so far, which keeps the arcs
				// in input order.
				ret = JPKIASN1.derCombine(ret, ent);
				JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKIObjectID:oidStringToDer: ret:" + ret);
			}
		}
		JPKILog.getInstance().outputMethodInfo("JPKIObjectID:oidStringToDer: end");
		return ret;
	}
}
