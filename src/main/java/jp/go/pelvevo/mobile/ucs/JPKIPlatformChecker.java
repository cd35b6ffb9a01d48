package jp.go.pelvevo.mobile.ucs;

/**
 * プラットフォームチェッククラス
 */
class JPKIPlatformChecker
{
	/** 文字列:OS名 */
	static String strOSName = "";

	/** プラットフォーム(WINDOWS) */
	public static final int WINDOWS = 0;
	/** プラットフォーム(MAC OS) */
	public static final int MAC_OS = 1;
	/** プラットフォーム(OTHER) */
	public static final int OTHER = 9;

	/** プラットフォーム種別格納 */
	static int platform;

	/* スタティックイニシャライザ */
	static
	{
		// OS情報取得
		strOSName = System.getProperty("os.name");

		// The OS name is read once at class load and matched by prefix. Any other name, such as
		// Linux, maps to OTHER, and check() never reads it again.
		if (strOSName.startsWith("Windows"))
		{
			// Windowsの場合
			platform = WINDOWS;
		} else if (strOSName.startsWith("Mac"))
		{
			// Mac OS の場合
			platform = MAC_OS;
		} else
		{
			// それ以外(想定していない)
			platform = OTHER;
		}
	}

	/**
	 * プラットフォーム種別取得
	 * 
	 * <p>
	 * 動作中のOSのプラットフォームを判別し、プラットフォームを取得します。
	 * </p>
	 * 
	 * @return プラットフォーム種別
	 */
	static int check()
	{
		return platform;
	}
}
