package proxy;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import jp.go.pelvevo.mobile.utility.JPKILog;

/**
 * HTTP認証クラス
 */
public class ProxyAuthenticator extends Authenticator {

	/** ライブラリ内エラーコード */
	private static final int CLASS_ERR_CODE = 62;

	/** ユーザID */
	private String username;
	/** パスワード */
	private String password;

	/**
	 * コンストラクタ
	 * <p>
	 * @param		userName				ユーザID
	 * @param		password				パスワード
	 */
	public ProxyAuthenticator(String userName, String password) {
		JPKILog.getInstance().outputMethodInfo("JPKIHttpAuthenticator::JPKIHttpAuthenticator: start");

		this.username = userName;
		this.password = password;

		JPKILog.getInstance().outputInfo(JPKILog.LogLevelType.OUTPUT_ARGS_RETURN, "JPKIHttpAuthenticator::JPKIHttpAuthenticator: userName :" + this.username);

		JPKILog.getInstance().outputMethodInfo("JPKIHttpAuthenticator::JPKIHttpAuthenticator: end");
	}

	/**
	 * パスワード認証
	 * <p>
	 * @return		PasswordAuthentication	パスワード認証情報
	 */
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		JPKILog.getInstance().outputMethodInfo("JPKIHttpAuthenticator::getPasswordAuthentication: start");
		JPKILog.getInstance().outputMethodInfo("JPKIHttpAuthenticator::getPasswordAuthentication: end");
		// The credentials go only to the proxy, whatever host, realm or scheme it names; a server's
		// own challenge gets none. A new char array is built on each call. A null password throws
		// NullPointerException here.
		if (getRequestorType() != RequestorType.PROXY) {
			return null;
		}
		return new PasswordAuthentication(this.username, this.password.toCharArray());
	}
}
