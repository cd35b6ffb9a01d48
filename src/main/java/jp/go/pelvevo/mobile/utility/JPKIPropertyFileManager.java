/*
 * Holds shared URL, proxy, timeout and log-level settings in a single instance and moves them
 * between memory and a properties file. initSetting reads the private file jpki/jpki.properties,
 * or the bundled raw resource when that file is absent, and writeFile saves the current fields
 * back to that file. Reading goes through setProperties, which applies each key over the current
 * field value via getPropValue, so a missing or blank key keeps the built-in default. Setters
 * change memory only until writeFile is called. Failures become JpkiException and are shown as an
 * error dialog rather than passed to callers.
 */
package jp.go.pelvevo.mobile.utility;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import app.ui.JpkiBaseActivity;
import app.ui.JpkiException;

public class JPKIPropertyFileManager {
	/**
	 * Second argument of every JpkiException thrown here; each throw site pairs it with its own
	 * third value, from 1 to 8.
	 */
	private static final int CLASS_ERR_CODE = 12;

	private static final String SETTING_DIR_NAME = "jpki";
	private static final String JPKIPROP_INIFILE_NAME = "jpki.properties";
	private static final String JPKIPROP_PROP_CVSURL = "CVS_URL";
	private static final String JPKIPROP_PROP_ONLINEURL = "ONLINE_URL";
	private static final String JPKIPROP_PROP_PROXYHOST = "PROXY_HOST";
	private static final String JPKIPROP_PROP_PROXYPORT = "PROXY_PORT";
	private static final String JPKIPROP_PROP_PROXYUSER = "PROXY_USER";
	private static final String JPKIPROP_PROP_PROXYPASSWORD = "PROXY_PASSWORD";
	private static final String JPKIPROP_PROP_LOGLEVEL = "LOG_LEVEL";
	private static final String JPKIPROP_PROP_TIMEOUT = "TIMEOUT";

	/**
	 * Created lazily by getInstance and never reset, so the fields below are the one shared copy
	 * of the settings.
	 */
	private static JPKIPropertyFileManager mInstance = null;

	/**
	 * Start values. The constructor overwrites the two URLs and the log level, and each field
	 * keeps the value set here or there when no source supplies its key or the key is blank.
	 */
	private String mCvsUrl = "";
	private String mOnlineUrl = "";
	private String mProxyHost = "";
	private int mProxyPort = 0;
	private String mProxyUser = "";
	private String mProxyPassword = "";
	private int mLogLevelType = 0;
	private int mTimeout = 20000;
	/**
	 * Becomes true only after a read finishes without exception; a failed initSetting leaves it
	 * false.
	 */
	private boolean mIsInitialized = false;

	/**
	 * Private, so getInstance is the only way to get an instance; the log level starts at
	 * NO_OUTPUT until a source sets LOG_LEVEL.
	 */
	private JPKIPropertyFileManager() {
		mCvsUrl = "https://cvs2.pelvevo.go.jp/";
		mOnlineUrl = "https://online2.pelvevo.go.jp/";
		mLogLevelType = JPKILog.LogLevelType.NO_OUTPUT.getLogLevel();
	}

	/**
	 * The first call creates the instance and later calls return that same object, so settings
	 * read or changed in one place are seen everywhere.
	 */
	public static JPKIPropertyFileManager getInstance() {
		if (mInstance == null) {
			mInstance = new JPKIPropertyFileManager();
		}
		return mInstance;
	}

	/**
	 * 初期化.
	 */
	public void initSetting(Context context) {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIPropertyFileManager::initSetting: start");
		// The flag is set only if onInitSetting returns normally. On JpkiException the error
		// dialog is shown and the flag stays false, while fields that setProperties assigned
		// before failing keep their new values.
		try {
			onInitSetting(context);
			this.mIsInitialized = true;

		} catch (JpkiException e) {
			JpkiBaseActivity.showErrorDialog(e);
		}
		JPKILog.getInstance()
				.outputMethodInfo("JPKIPropertyFileManager::initSetting: end");
	}

	/**
	 * プロパティファイル書き込み
	 */
	public void writeFile(Context context) {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIPropertyFileManager::writeFile: start");
		// Errors are shown as a dialog and not rethrown, so callers cannot tell from this method
		// whether the save succeeded.
		try {
			onWriteFile(context);
		} catch (JpkiException e) {
			JpkiBaseActivity.showErrorDialog(e);
		}
		JPKILog.getInstance()
				.outputMethodInfo("JPKIPropertyFileManager::writeFile: end");
	}

	/**
	 * CVSURLの取得
	 * 
	 * @return cvsURL
	 */
	public String getCvsUrl() {
		return mCvsUrl;
	}

	/**
	 * ONLINEURLの取得
	 * 
	 * @return onlineURL
	 */
	public String getOnlineUrl() {
		return mOnlineUrl;
	}

	/**
	 * Proxyホストの取得
	 * 
	 * @return proxyHost
	 */
	public String getProxyHost() {
		return mProxyHost;
	}

	/**
	 * Proxyポートの取得
	 * 
	 * @return proxyPort
	 */
	public int getProxyPort() {
		return mProxyPort;
	}

	/**
	 * Proxyユーザ名の取得
	 * 
	 * @return proxyUser
	 */
	public String getProxyUser() {
		return mProxyUser;
	}

	/**
	 * Proxyパスワードの取得
	 * 
	 * @return proxyPassword
	 */
	public String getProxyPassword() {
		return mProxyPassword;
	}

	/**
	 * 接続先のタイムアウトの取得
	 * 
	 * @return timeout
	 */
	public int getTimeout() {
		return mTimeout;
	}

	/**
	 * ログレベルの取得
	 * 
	 * @return logLevelType
	 */
	public int getLogLevel() {
		return mLogLevelType;
	}

	/**
	 * Proxyホストの設定.
	 * 
	 * @param proxyHost
	 *            Proxyホスト
	 */
	public void setProxyHost(String proxyHost) {
		// Setters touch memory only. writeFile needs every string field non-null, because
		// Properties rejects a null value with a NullPointerException that no catch there handles.
		this.mProxyHost = proxyHost;
	}

	/**
	 * Proxyポートの設定.
	 * 
	 * @param proxyPort
	 *            Proxyポート
	 */
	public void setProxyPort(int proxyPort) {
		this.mProxyPort = proxyPort;
	}

	/**
	 * ユーザ名の設定.
	 * 
	 * @param proxyUser
	 *            Proxyユーザ名
	 */
	public void setProxyUser(String proxyUser) {
		this.mProxyUser = proxyUser;
	}

	/**
	 * パスワードの設定.
	 * 
	 * @param proxyPassword
	 *            Proxyパスワード
	 */
	public void setProxyPassword(String proxyPassword) {
		this.mProxyPassword = proxyPassword;
	}

	/**
	 * タイムアウト時間の設定.
	 * 
	 * @param timeout
	 *            タイムアウト時間設定
	 */
	public void setTimeout(int timeout) {
		this.mTimeout = timeout;
	}

	/**
	 * ログレベルの設定.
	 * 
	 * @param logType
	 *            ログレベル設定
	 */
	public void setLogLevel(int logType) {
		// Takes the raw int that writeFile stores under LOG_LEVEL; no range check is made.
		this.mLogLevelType = logType;
	}

	/**
	 * 初期化.
	 * 
	 * @param context
	 *            コンテキスト
	 */
	private void onInitSetting(Context context) throws JpkiException {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIPropertyFileManager::onInitSetting: start");
		// nullチェック
		if (context == null) {
			JPKILog.getInstance()
					.outputMethodInfo(
							"JPKIPropertyFileManager::onInitSetting: Abnormal end");
			// The message text is looked up through JpkiBaseActivity.currentActivity, since the
			// context itself is null here.
			throw new JpkiException(10,
					CLASS_ERR_CODE,
					1,
					JpkiBaseActivity.currentActivity
							.getResources().getString(
									R.string.exception_context_null));
		}

		// ファイル読み込み
		try {
			// A JpkiException from loadFile passes through unchanged to initSetting; only a bare
			// IOException is wrapped here, with third value 2.
			loadFile(context);
		} catch (IOException e) {
			JPKILog.getInstance()
					.outputMethodInfo(
							"JPKIPropertyFileManager::onInitSetting: Abnormal end");
			throw new JpkiException(10,
					CLASS_ERR_CODE, 2, e);
		}

		JPKILog.getInstance()
				.outputMethodInfo(
						"JPKIPropertyFileManager::onInitSetting: end");
	}

	/**
	 * プロパティファイル読み込み.
	 * 
	 * @param context
	 *            コンテキスト
	 */
	private void loadFile(Context context) throws JpkiException,
			IOException {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIPropertyFileManager::loadFile: start");
		// 設定ファイルのパス
		File settingDir = context.getDir(SETTING_DIR_NAME, Context.MODE_PRIVATE);
		File settingFile = new File(settingDir, JPKIPROP_INIFILE_NAME);
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIPropertyFileManager::loadFile: settingFile :"
						+ settingFile.getAbsolutePath());
		// Existence, not content, picks the source: an existing but empty file supplies no keys,
		// and every field keeps its current value.
		if (!settingFile.exists()) {
			// loadResource wraps its own read and parse errors, so this catch sees only an
			// IOException thrown by the close in loadResource's finally block.
			try {
				// プロパティファイルが存在しなければ、リソースファイルから読み込み
				loadResource(context);
			} catch (IOException e) {
				JPKILog.getInstance()
						.outputMethodInfo(
								"JPKIPropertyFileManager::loadFile: Abnormal end");
				throw new JpkiException(10, CLASS_ERR_CODE,
						3, e);
			}
		} else {
			// プロパティファイルから読み込み
			FileInputStream fileInputStream = null;
			try {
				// 設定ファイルオープン
				fileInputStream = new FileInputStream(settingFile);
				try {
					// プロパティ値読み込み
					Properties prop = new Properties();
					// The inner finally closes the stream even when load or setProperties throws.
					// The outer catches then convert the error: an IOException gets third value 4,
					// and a bad LOG_LEVEL or TIMEOUT number gets first value 12 and third value 5.
					prop.load(fileInputStream);
					// プロパティ値設定
					setProperties(prop);
				} finally {
					// ファイルクローズ
					fileInputStream.close();
				}
			} catch (IOException e) {
				JPKILog.getInstance()
						.outputMethodInfo(
								"JPKIPropertyFileManager::loadFile: Abnormal end");
				throw new JpkiException(10, CLASS_ERR_CODE,
						4, e);
			} catch (NumberFormatException e) {
				JPKILog.getInstance()
						.outputMethodInfo(
								"JPKIPropertyFileManager::loadFile: Abnormal end");
				throw new JpkiException(12, CLASS_ERR_CODE,
						5, e);
			}
		}
		JPKILog.getInstance()
				.outputMethodInfo("JPKIPropertyFileManager::loadFile: end");
	}

	/**
	 * リソースファイル読み込み.
	 * 
	 * @param context
	 *            コンテキスト
	 */
	private void loadResource(Context context) throws JpkiException,
			IOException {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIPropertyFileManager::loadResource: start");
		InputStream inStream = null;
		// Same parsing path as the file branch. The finally closes the stream whether or not
		// parsing fails, and skips the close if the resource never opened.
		try {
			// リソースファイルオープン
			inStream = context.getResources().openRawResource(R.raw.jpki);
			Properties prop = new Properties();
			// プロパティ値読み込み
			prop.load(inStream);
			// プロパティ値設定
			setProperties(prop);
		} catch (IOException e) {
			JPKILog.getInstance()
					.outputMethodInfo(
							"JPKIPropertyFileManager::loadResource: Abnormal end");
			throw new JpkiException(10,
					CLASS_ERR_CODE, 6, e);
		} catch (NumberFormatException e) {
			JPKILog.getInstance()
					.outputMethodInfo(
							"JPKIPropertyFileManager::loadResource: Abnormal end");
			throw new JpkiException(12, CLASS_ERR_CODE,
					7, e);
		} finally {
			if (inStream != null) {
				inStream.close();
			}
		}
		JPKILog.getInstance().outputMethodInfo(
				"JPKIPropertyFileManager::loadResource: end");
	}

	/**
	 * プロパティファイルの書き込み.
	 * 
	 * @param context
	 *            コンテキスト
	 */
	private void onWriteFile(Context context) throws JpkiException {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIPropertyFileManager::onWriteFile: start");
		File settingDir = context.getDir(SETTING_DIR_NAME, Context.MODE_PRIVATE);
		File settingFile = new File(settingDir, JPKIPROP_INIFILE_NAME);
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIPropertyFileManager::onWriteFile: settingFile :"
						+ settingFile.getAbsolutePath());
		FileOutputStream fileOutputStream = null;
		try {
			// FileOutputStream replaces any existing content, so after a save the file holds these
			// eight keys taken from the current fields.
			fileOutputStream = new FileOutputStream(settingFile);
			try {
				Properties prop = new Properties();
				prop.setProperty(JPKIPROP_PROP_CVSURL, mCvsUrl);
				prop.setProperty(JPKIPROP_PROP_ONLINEURL, mOnlineUrl);
				prop.setProperty(JPKIPROP_PROP_PROXYHOST, mProxyHost);
				prop.setProperty(JPKIPROP_PROP_PROXYPORT,
						Integer.toString(mProxyPort));
				prop.setProperty(JPKIPROP_PROP_PROXYUSER, mProxyUser);
				prop.setProperty(JPKIPROP_PROP_PROXYPASSWORD, mProxyPassword);
				prop.setProperty(JPKIPROP_PROP_LOGLEVEL,
						String.valueOf(mLogLevelType));
				prop.setProperty(JPKIPROP_PROP_TIMEOUT,
						String.valueOf(mTimeout));
				// Even with a null comment, Properties.store writes its timestamp comment line
				// before the key=value entries.
				prop.store(fileOutputStream, null);
			} finally {
				fileOutputStream.close();
			}
		} catch (IOException e) {
			JPKILog.getInstance()
					.outputMethodInfo(
							"JPKIPropertyFileManager::onWriteFile: Abnormal end");
			// First value 11 is used on this write path, while the read paths in this class use 10
			// or 12.
			throw new JpkiException(11, CLASS_ERR_CODE,
					8, e);
		}
		JPKILog.getInstance().outputMethodInfo(
				"JPKIPropertyFileManager::onWriteFile: end");
	}

	/**
	 * プロパティ値のセット.
	 * 
	 * @param prop
	 *            プロパティ
	 */
	private void setProperties(Properties prop) throws NumberFormatException {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIPropertyFileManager::setProperties: start");
		// CVSURL
		this.mCvsUrl = getPropValue(prop, JPKIPROP_PROP_CVSURL, mCvsUrl);
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIPropertyFileManager::setProperties: "
						+ JPKIPROP_PROP_CVSURL + " :" + mCvsUrl);

		// ONLINEURL
		this.mOnlineUrl = getPropValue(prop, JPKIPROP_PROP_ONLINEURL,
				mOnlineUrl);
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIPropertyFileManager::setProperties: "
						+ JPKIPROP_PROP_ONLINEURL + " :" + mOnlineUrl);

		// Proxyホスト
		this.mProxyHost = getPropValue(prop, JPKIPROP_PROP_PROXYHOST,
				mProxyHost);
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIPropertyFileManager::setProperties: "
						+ JPKIPROP_PROP_PROXYHOST + " :" + mProxyHost);

		// Proxyポート
		String proxyPort = getPropValue(prop, JPKIPROP_PROP_PROXYPORT,
				Integer.toString(mProxyPort));
		try {
			// A bad port does not stop loading. For example, PROXY_PORT=abc logs the error and
			// stores 0, and the log line below still prints the raw string abc, not the stored 0.
			this.mProxyPort = Integer.parseInt(proxyPort);
		} catch (NumberFormatException e) {
			JPKILog.getInstance().outputError(
					JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
					"JPKIPropertyFileManager::setProperties: "
							+ "NumberFormatException" + "(" + proxyPort + ")",
					e);
			this.mProxyPort = 0;
		}
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIPropertyFileManager::setProperties: "
						+ JPKIPROP_PROP_PROXYPORT + " :" + proxyPort);

		// Proxyユーザ
		this.mProxyUser = getPropValue(prop, JPKIPROP_PROP_PROXYUSER,
				mProxyUser);
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIPropertyFileManager::setProperties: "
						+ JPKIPROP_PROP_PROXYUSER + " :" + mProxyUser);

		// Proxyパスワード(値はログに出さない)
		this.mProxyPassword = getPropValue(prop, JPKIPROP_PROP_PROXYPASSWORD,
				mProxyPassword);
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIPropertyFileManager::setProperties: "
						+ JPKIPROP_PROP_PROXYPASSWORD + " :" + "****");

		// ログレベル
		this.mLogLevelType = Integer.parseInt(getPropValue(prop,
				JPKIPROP_PROP_LOGLEVEL, String.valueOf(mLogLevelType)));
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIPropertyFileManager::setProperties: "
						+ JPKIPROP_PROP_LOGLEVEL + " :"
						+ String.valueOf(mLogLevelType));

		// タイムアウト
		this.mTimeout = Integer.parseInt(getPropValue(prop,
				JPKIPROP_PROP_TIMEOUT, String.valueOf(mTimeout)));
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIPropertyFileManager::setProperties: "
						+ JPKIPROP_PROP_TIMEOUT + " :"
						+ String.valueOf(mTimeout));

		JPKILog.getInstance()
				.outputMethodInfo("JPKIPropertyFileManager::setProperties: end");
	}

	/**
	 * プロパティ値の取得.
	 * 
	 * @param prop
	 *            プロパティ
	 * @param property
	 *            プロパティ名
	 * @param def
	 *            デフォルト値
	 * @return 前後の空白を除いた値. 未設定または空の場合はデフォルト値
	 */
	private String getPropValue(Properties prop, String property, String def) {
		JPKILog.getInstance().outputMethodInfo(
				"JPKIPropertyFileManager::getPropValue: start");
		// パスワードの値はログに出さない
		boolean isSecret = JPKIPROP_PROP_PROXYPASSWORD.equals(property);
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIPropertyFileManager::getPropValue: property :" + property
						+ ", default :" + (isSecret ? "****" : def));
		String getProperty = prop.getProperty(property);
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIPropertyFileManager::getPropValue: getProperty :"
						+ (isSecret ? "****" : getProperty));
		// Trimming happens before the empty check. For example, " 8080 " returns "8080", while "
		// " or a missing key returns def, and def itself is returned untrimmed.
		String value = getProperty != null ? getProperty.trim() : null;
		if (value == null || value.isEmpty()) {
			value = def;
		}
		JPKILog.getInstance().outputInfo(
				JPKILog.LogLevelType.OUTPUT_ARGS_RETURN,
				"JPKIPropertyFileManager::getPropValue: " + property + " : "
						+ (isSecret ? "****" : value));
		JPKILog.getInstance().outputMethodInfo(
				"JPKIPropertyFileManager::getPropValue: end");
		return value;
	}

	/**
	 * True once any initSetting call has finished without error; nothing sets it back to false.
	 */
	public boolean isInitialized() {
		return this.mIsInitialized;
	}

}
