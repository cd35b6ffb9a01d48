package app.bluetooth;

import android.util.Log;

import app.log.JpkiProgressDialog;

import app.nfc.JpkiUtil;

/**
 * JpkiCommand(Btサーバ内にてやり取りするJPKIフレームワークと
 * Android端末間のコマンド)
 *
 */
public final class JpkiCommand
{
    public static final byte[] PROLOGUE_BYTES = {80, 82, 79, 84, 79, 67, 79, 76, 69, 82, 82}; // "PROTOCOLERR"

    public static final byte[] JPKI_TAG_BYTES = {74, 80, 75, 73, 45, 67, 76}; // "JPKI-CL"

    /**
     * 送信データ種別
     * 0x01:IC通信データ転送(UW Data) <br>
     * ・UW Dataはバイト配列で保持されている。<br>
     * 0x02:カード挿入状態通知(RW Access) <br>
     * ・カードが挿入されているかどうかをチェックし、結果を示すフラグを返す。 <br>
     * 0x03:CL接続要求(CL Check) <br>
     * ・クライアント側へ通信バージョンを送信する。 <br>
     * 0x04: エラー(ERROR) <br>
     * ・エラー詳細コードをメッセージとして送信する。 <br>
     */

    // ICカード送信コマンド種別
    protected static final int TYPE_UW_DATA = 0x01;

    // CL接続応答種別
    protected static final int TYPE_CL_CHECK = 0x03;

    // カード挿入確認応答種別
    protected static final int TYPE_RW_ACCESS = 0x02;

    // エラー種別
    protected static final int TYPE_ERROR = 0x04;

    // コマンド種別
    public int commandType = TYPE_UW_DATA;

    // コマンドデータ
    public byte[] commandData = null;

    /**
     * コンストラクタ
     *
     * @param commandType コマンド種別
     * @param commandData コマンドデータ
     */
    public JpkiCommand(int commandType, byte[] commandData)
    {
        JpkiUtil.logAndGetLogger("JPKICommand::JPKICommand: start").logInfo("received data commandType :" + JpkiUtil.cardTypeName(commandType), Log.DEBUG);
        this.commandType = commandType;
        this.commandData = commandData;

        JpkiProgressDialog.getInstance().logVerbose("JPKICommand::JPKICommand: end");
    }

    /**
     * コンストラクタ(メンバ変数を初期値に設定)
     */
    public JpkiCommand()
    {
    }
}
