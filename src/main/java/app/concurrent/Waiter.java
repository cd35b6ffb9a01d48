/*
 * Holds a waiting thread and a link to the next Waiter. The no-arg constructor records the calling
 * thread through the shared QueueNode.nodeAccess policy, while SENTINEL keeps thread null.
 */
package app.concurrent;

/**
 * 待機スレッドを保持するノード
 */
public final class Waiter {

	/**
	 * スレッドを持たない番兵ノード
	 */
	public static final Waiter SENTINEL = new Waiter(0);

	public volatile Thread thread;

	public volatile Waiter next;

	// 現在のスレッドを保持するノードを生成する
	public Waiter() {
		QueueNode.nodeAccess.setOwnerThread(this, Thread.currentThread());
	}

	// スレッドを設定しないコンストラクタ
	public Waiter(int marker) { }

}
