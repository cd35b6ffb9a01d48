/*
 * Saves a decoded certificate to disk, either as its raw bytes in a .cer file or as a readable
 * report in a .txt file. The constructor stores the decoder and the bytes both in this instance
 * and in static fields shared by every instance. The write methods use the instance copies, while
 * the public static getCertText(int) reads the static decoder, so its result reflects whichever
 * writer was constructed last. Both write methods return 0 on success and -1 on null input or on
 * any caught exception, logging the message. The report text is a heading chosen from two type
 * codes on the decoder, followed by a view rendered from that decoder.
 */
package jpki.ocsp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import app.asn1.CertDecoder;
import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * 証明書ファイルクラス.
 *
 */
public class CertFileWriter {
	/** クラス定義番号 */
	private static final int CLASS_ERR_CODE				= 49;
	/** DETAIL */
	public static final int JPKI_FILEOUTPUT_DETAIL		= 1;
	/** BASIC */
	public static final int JPKI_FILEOUTPUT_BASIC		= 0;
	/** 証明書情報 */
	public static CertDecoder certDecoder			= new CertDecoder();
	/** 証明書バイナリデータ */
	public static byte[] certBytes						= new byte[1];
	/** このインスタンスの証明書情報 */
	private CertDecoder ownCertDecoder;
	/** このインスタンスの証明書バイナリデータ */
	private byte[] ownCertBytes;

	// -----------------------------------------------
	//	コンストラクタ
	// -----------------------------------------------
	/**
	 * コンストラクタ
	 * @param sign CertDecoder
	 * @param sign_byte 証明書バイナリデータ
	 */
	public CertFileWriter(CertDecoder sign, byte[] sign_byte) {
		// certDecoder and certBytes are static, so every instance shares them. Each instance also keeps
		// its own copy, which is what it writes.
		JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::JPKICertFileOutput: start");
		// Each construction overwrites the shared static values, replacing those of any earlier
		// instance.
		certDecoder = sign;
		certBytes = sign_byte;
		// The instance copies keep this writer's certificate even after another writer is
		// constructed.
		ownCertDecoder = sign;
		ownCertBytes = sign_byte;
		JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::JPKICertFileOutput: end");
	}

	// -----------------------------------------------
	//	パブリックメンバ
	// -----------------------------------------------
	/**
	 * 証明書ファイル生成 .cer
	 * @param path 書き込み先ファイルパス
	 */
	public int doCertOutput_cer(String path) {
		JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::doCertOutput_cer: start");
		// A null byte array returns -1 before any file is touched.
		if(ownCertBytes == null){
			JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::doCertOutput_cer: end(-1)");
			return -1;
		}
		if (path == null) {
			JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::doCertOutput_cer: end(-1)");
			return -1;
		}
		// The extension check ignores case, so "out.CER" is kept as it is, "out" becomes "out.cer"
		// and "out.cer.bak" becomes "out.cer.bak.cer".
		if (!path.toUpperCase().endsWith(".CER")) {
			path = path + ".cer";
		}
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertFileOutput::doCertOutput_cer: path : " + path);
		File file = new File(path);
		FileOutputStream fos = null;
		
		try {
			// FileOutputStream creates or truncates the file; if opening fails, for example
			// because the directory is missing, the method returns -1.
			fos = new FileOutputStream(file);
		} catch (Exception e) {
			JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertFileOutput::doCertOutput_cer: e.getMessage() : " + e.getMessage());
			JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::doCertOutput_cer: end(-1)");
			return -1;
		}
		
		try {
			// The whole array is written in one call, byte for byte, with no encoding applied.
			fos.write(ownCertBytes);
		} catch (Exception e) {
			JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertFileOutput::doCertOutput_cer: e.getMessage() : " + e.getMessage());
			JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::doCertOutput_cer: end(-1)");
			return -1;
		} finally {
			try {
				// Close runs after both success and failure; if it throws, the method returns -1
				// even when the write succeeded.
				fos.close();
			} catch (Exception e) {
				JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertFileOutput::doCertOutput_cer: e1.getMessage() : " + e.getMessage());
				JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::doCertOutput_cer: end(-1)");
				return -1;
			}
		}
		JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::doCertOutput_cer: end");
		return 0;
	}

	/**
	 * 証明書ファイル生成 .txt
	 * @param path 書き込み先ファイルパス
	 * @param datatype 書き込みデータ種別(0:basic, 1:detail)
	 */
	public int doCertOutput_txt(String path, int datatype) {
		JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::doCertOutput_txt: start");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertFileOutput::doCertOutput_txt: datatype : " + datatype);
		// The text output needs the decoder, not the bytes, so a null decoder returns -1 here.
		if(ownCertDecoder == null){
			JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::doCertOutput_txt: end(-1)");
			return -1;
		}
		if (path == null) {
			JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::doCertOutput_txt: end(-1)");
			return -1;
		}
			
		if (!path.toUpperCase().endsWith(".TXT")) {
			path = path + ".txt";
		}
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertFileOutput::doCertOutput_txt: path : " + path);
		File file = new File(path);
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			fos = new FileOutputStream(file);
			// In the JDK, "Unicode" is an alias for UTF-16, so the file is written as UTF-16 and
			// starts with a byte order mark.
			osw = new OutputStreamWriter(fos, "Unicode");
		} catch (Exception e) {
			JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertFileOutput::doCertOutput_cer: e.getMessage() : " + e.getMessage());
			JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::doCertOutput_txt: end(-1)");
			return -1;
		}
		try {
			// The text is built from this instance's decoder, not from anything passed to this method.
			String data = getCertText(ownCertDecoder, datatype);
			// Any exception thrown while the text is built is caught below and turns into -1.
			osw.write(data, 0, data.length());
		} catch (Exception e) {
			JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertFileOutput::doCertOutput_cer: e.getMessage() : " + e.getMessage());
			JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::doCertOutput_txt: end(-1)");
			return -1;
		} finally {
			try {
				// The writer is closed before the stream so that its buffered characters are
				// flushed into the file first.
				osw.close();
				fos.close();
			} catch (Exception e) {
				JPKILog.getInstance().outputWarning(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertFileOutput::doCertOutput_cer: e.getMessage() : " + e.getMessage());
				JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::doCertOutput_txt: end(-1)");
				return -1;
			}
		}
		JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::doCertOutput_txt: end");
		return 0;
	}

	// ------------------------------------------------
	//	証明書解析結果作成
	// ------------------------------------------------
	/**
	 * 入力された各種モードに基づき、証明書解析結果を生成する。
	 * @param datatype 出力するデータ種別
	 */
	public static String getCertText(int datatype) {
		// Before any writer exists, this reads the default CertDecoder set up by the static field
		// initializer.
		return getCertText(certDecoder, datatype);
	}

	/**
	 * Picks a heading and a body from datatype, getCertType() and basicInfo.certType.
	 * getCertType() 0 gives user certificates, 1 gives authority certificates, and any other value
	 * gives the generic heading.
	 */
	private static String getCertText(CertDecoder certDecoder, int datatype) {
		JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::doCreateOutputData: start");
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertFileOutput::doCreateOutputData: datatype : " + datatype);
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertFileOutput::doCreateOutputData: certDecoder.basicInfo.certType : " + certDecoder.basicInfo.certType);
		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKICertFileOutput::doCreateOutputData: certDecoder.getCertType() : " + certDecoder.getCertType());
		// ---- 変数定義
		StringBuffer buf = new StringBuffer();
	
		// ---- 処理呼び出し
		if (datatype == JPKI_FILEOUTPUT_BASIC) {
			if (certDecoder.getCertType() == 0) {
				// 利用者の電子証明書
				switch(certDecoder.basicInfo.certType) {
					case 1:
						buf.append("公的個人認証サービス　利用者の署名用電子証明書　基本情報");
						// Codes 1 and 3 give the same heading and use the user basic view, while
						// code 2 uses the other basic view.
						buf.append(certDecoder.getUserBasicViewInfo().toFileString());
						break;
					case 2:
						buf.append("公的個人認証サービス　利用者の利用者証明用電子証明書　基本情報");
						// toFileString takes 2 here, 0 for authority certificates and 1 for the
						// generic case.
						buf.append(certDecoder.getOtherBasicViewInfo().toFileString(2));
						break;
					case 3:
						buf.append("公的個人認証サービス　利用者の署名用電子証明書　基本情報");
						buf.append(certDecoder.getUserBasicViewInfo().toFileString());
						break;
				}
			} else if (certDecoder.getCertType() == 1) {
				// 認証局の電子証明書
				switch(certDecoder.basicInfo.certType){
					case 0:
						buf.append("認証局の電子証明書　基本情報");
						break;
					case 1:
						buf.append("公的個人認証サービス　署名用認証局の電子証明書　基本情報");
						break;
					case 2:
						buf.append("公的個人認証サービス　利用者証明用認証局の電子証明書　基本情報");
						break;
					case 3:
						buf.append("公的個人認証サービス　署名用認証局の電子証明書　基本情報");
						break;
				}
				// The authority body is appended after the switch, so an unmatched certType still
				// gets a body but no heading.
				buf.append(certDecoder.getOtherBasicViewInfo().toFileString(0));
			} else {
				buf.append("電子証明書　基本情報");
				// The generic case renders with argument 1, while the authority case uses 0.
				buf.append(certDecoder.getOtherBasicViewInfo().toFileString(1));
			}
		} else {
			// Any datatype other than 0 takes this detail path, including values other than 1.
			if (certDecoder.getCertType() == 0) {
				// 利用者の電子証明書
				switch(certDecoder.basicInfo.certType){
					case 1:
						buf.append("公的個人認証サービス　利用者の署名用電子証明書　詳細情報");
						break;
					case 2:
						buf.append("公的個人認証サービス　利用者の利用者証明用電子証明書　詳細情報");
						break;
					case 3:
						buf.append("公的個人認証サービス　利用者の署名用電子証明書　詳細情報");
						break;
				}
				// Unlike basic mode, the detail body is appended whatever certType is, so an
				// unmatched code still gets output, only without a heading.
				buf.append(certDecoder.getDetailViewInfo().toFileString());
				
			} else if (certDecoder.getCertType() == 1) {
				// 認証局の電子証明書
				switch(certDecoder.basicInfo.certType){
					case 0:
						buf.append("認証局の電子証明書　詳細情報");
						break;
					case 1:
						buf.append("公的個人認証サービス　署名用認証局の電子証明書　詳細情報");
						break;
					case 2:
						buf.append("公的個人認証サービス　利用者証明用認証局の電子証明書　詳細情報");
						break;
					case 3:
						buf.append("公的個人認証サービス　署名用認証局の電子証明書　詳細情報");
						break;
				}
				buf.append(certDecoder.getDetailViewInfo().toFileString());
			} else {
				buf.append("電子証明書　詳細情報");
				buf.append(certDecoder.getDetailViewInfo().toFileString());
			}
		}
		JPKILog.getInstance().outputMethodInfo("JPKICertFileOutput::doCreateOutputData: end");
		// The heading and the body are joined with no separator.
		return buf.toString();
	}
}
