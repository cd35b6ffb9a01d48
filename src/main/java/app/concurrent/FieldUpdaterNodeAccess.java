/*
 * Does lock-free compare-and-set on a QueueNode's head, value and state fields and ordered writes
 * to a Waiter's thread and next fields, all through AtomicReferenceFieldUpdater instances passed
 * in by the caller. Each compare-and-set method returns true on a successful swap and false once
 * another thread has put a different reference in the field. The two setters use lazySet, whose
 * write may reach other threads later than a volatile write would.
 */
package app.concurrent;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import jpki.util.JpkiUtil;

/**
 * フィールドアップデータを使用するアクセスポリシー
 */
public final class FieldUpdaterNodeAccess extends JpkiUtil {
	public final AtomicReferenceFieldUpdater<Waiter, Waiter> nextUpdater;
	public final AtomicReferenceFieldUpdater<Waiter, Thread> threadUpdater;

	/**
	 * Each QueueNode updater backs one compare-and-set method: head for isSameEntry, value for
	 * isSameValue, state for isSameKey.
	 */
	public final AtomicReferenceFieldUpdater<QueueNode, NodeState> stateUpdater;
	public final AtomicReferenceFieldUpdater<QueueNode, Object> valueUpdater;
	public final AtomicReferenceFieldUpdater<QueueNode, Waiter> headUpdater;

	/**
	 * コンストラクタ
	 *
	 * @param threadUpdater
	 * @param nextUpdater
	 * @param headUpdater
	 * @param stateUpdater
	 * @param valueUpdater
	 */
	public FieldUpdaterNodeAccess(final AtomicReferenceFieldUpdater<Waiter, Thread> threadUpdater,
			final AtomicReferenceFieldUpdater<Waiter, Waiter> nextUpdater,
			final AtomicReferenceFieldUpdater<QueueNode, Waiter> headUpdater,
			final AtomicReferenceFieldUpdater<QueueNode, NodeState> stateUpdater,
			final AtomicReferenceFieldUpdater<QueueNode, Object> valueUpdater) {
		super(0);

		this.nextUpdater = nextUpdater;
		this.threadUpdater = threadUpdater;

		this.headUpdater = headUpdater;
		this.valueUpdater = valueUpdater;
		this.stateUpdater = stateUpdater;
	}

	/**
	 * The failed swap is retried only while the field still equals expect by reference. Example:
	 * head is A, expect A, update B, so the first swap succeeds and returns true. If another
	 * thread had set head to C, the swap fails, the reread gives C, which is not A, and the method
	 * returns false.
	 */
	@Override
	public final boolean isSameEntry(final QueueNode queueNode, final Waiter expect, final Waiter update) {

		// 他スレッドに先を越されず値が想定値のままの間は再試行する
		do {
			// アップデートのほうが成功する場合、処理成功とする
			if (this.headUpdater.compareAndSet(queueNode, expect, update)) {
				return true;
			}
		} while (this.headUpdater.get(queueNode) == expect);

		return false;
	}

	@Override
	public final boolean isSameValue(final QueueNode queueNode, final Object expect, final Object update) {

		// 他スレッドに先を越されず値が想定値のままの間は再試行する
		do {

			// アップデートのほうが成功する場合、処理成功とする
			// CompareAndSet（対象、想定値、新値）
			if (this.valueUpdater.compareAndSet(queueNode, expect, update)) {
				return true;
			}
		} while (this.valueUpdater.get(queueNode) == expect);

		return false;
	}

	@Override
	public final boolean isSameKey(final QueueNode queueNode, final NodeState expect) {
		// The new state is always SENTINEL, so callers only choose the expected state. If that is
		// SENTINEL too, a match returns true and leaves the field unchanged.
		final NodeState unpark = NodeState.SENTINEL;
		do {

			// アップデートのほうが成功する場合、処理成功とする
			// CompareAndSet（対象、想定値、新値）
			if (this.stateUpdater.compareAndSet(queueNode, expect, unpark)) {
				return true;
			}
		} while (this.stateUpdater.get(queueNode) == expect);

		return false;
	}

	@Override
	public final void setOwnerThread(final Waiter node, final Thread value) {
		this.threadUpdater.lazySet(node, value);
	}

	@Override
	public final void setRequestHeaders(final Waiter node, final Waiter value) {
		this.nextUpdater.lazySet(node, value);
	}

}
