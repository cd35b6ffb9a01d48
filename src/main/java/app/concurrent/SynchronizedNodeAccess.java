/*
 * Offers the same node operations as the field-updater policy but guards each compare-and-set with
 * the QueueNode's own monitor. The field is compared by reference and written only on a match, in
 * one attempt with no retry. The lock excludes only other code that locks the same node, and the
 * two Waiter setters are plain field assignments.
 */
package app.concurrent;

import jpki.util.JpkiUtil;

/**
 * 同期ロックを使用するアクセスポリシー
 */
public final class SynchronizedNodeAccess extends JpkiUtil {

	@Override
	public final boolean isSameEntry(final QueueNode queueNode, final Waiter expect, final Waiter update) {

		// 書込可となるまで同期処理ブロックに入る
		synchronized (queueNode) {
			if (queueNode.head == expect) {
				// 一致状態のとき設定
				queueNode.head = update;

				return true;
			}
		}

		return false;
	}

	@Override
	public final boolean isSameValue(final QueueNode queueNode, final Object expect, final Object update) {

		// 書込可となるまで同期処理ブロックに入る
		synchronized (queueNode) {
			if (queueNode.value == expect) {
				// 一致状態のとき設定
				queueNode.value = update;

				return true;
			}
		}

		return false;
	}

	@Override
	public final boolean isSameKey(final QueueNode queueNode, final NodeState expect) {
		// As in the field-updater policy, the new state is always SENTINEL.
		final NodeState unpark = NodeState.SENTINEL;

		// 書込可となるまで同期処理ブロックに入る
		synchronized (queueNode) {
			if (queueNode.state == expect) {
				// 一致状態のとき設定
				queueNode.state = unpark;

				return true;
			}
		}

		return false;
	}

	@Override
	public final void setOwnerThread(final Waiter node, final Thread value) {
		node.thread = value;
	}

	@Override
	public final void setRequestHeaders(final Waiter node, final Waiter value) {
		node.next = value;
	}

	public SynchronizedNodeAccess() {
		super(0);
	}
}
