package cc.pritanix.keylock;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * Allows to lock per key.
 *
 * @param <K>
 */
public final class KeyLock<K> {

	/**
	 * Wraps one per-key lock; count is the number of threads holding or waiting for it, changed
	 * only inside compute.
	 */
	private final class CountingLock implements Lock {
		private final Lock lock = lockSupplier.get();
		private int count = 0;

		public int aquire() {
			count++;
			return count;
		}

		public int release() {
			count--;
			return count;
		}

		@Override
		public void lock() {
			this.lock.lock();
		}

		@Override
		public void lockInterruptibly() throws InterruptedException {
			this.lock.lockInterruptibly();
		}

		@Override
		public boolean tryLock() {
			return this.lock.tryLock();
		}

		@Override
		public boolean tryLock(final long time, final TimeUnit unit) throws InterruptedException {
			return this.lock.tryLock(time, unit);
		}

		@Override
		public void unlock() {
			this.lock.unlock();
		}

		@Override
		public Condition newCondition() {
			return null;
		}
	}

	private final Map<K, CountingLock> locks = new ConcurrentHashMap<>();
	private final Supplier<Lock> lockSupplier;

	public KeyLock() {
		this(ReentrantLock::new);
	}

	public KeyLock(final Supplier<Lock> lockSupplier) {
		this.lockSupplier = lockSupplier;
	}

	/**
	 * Wait until the lock for a given key is aquired.
	 *
	 * @param key
	 * @throws InterruptedException
	 */
	public void lock(final K key) throws InterruptedException {
		final CountingLock lock = aquireLock(key);
		try {
			lock.lockInterruptibly();
		} catch (final InterruptedException ex) {
			// Gives the count back so an interrupted waiter does not keep the entry alive.
			returnLock(key);
			throw ex;
		}
	}

	/**
	 * Try to aquire a lock for the given key. Returns null when the key is already
	 * locked.
	 *
	 * @param key
	 * @return the key if the lock was aquired.
	 */
	public K tryLock(final K key) {
		final CountingLock lock = aquireLock(key);
		if (lock.tryLock()) {
			return key;
		}
		returnLock(key);
		return null;
	}

	public K tryLock(final K key, final int timeout, final TimeUnit timeUnit) throws InterruptedException {
		final CountingLock lock = aquireLock(key);
		try {
			if (lock.tryLock(timeout, timeUnit)) {
				return key;
			}
		} catch (final InterruptedException ex) {
			returnLock(key);
			throw ex;
		}
		returnLock(key);
		return null;
	}

	public boolean isLocked(final K key) {
		// Also true while threads only wait for the key.
		return locks.get(key) != null;
	}

	// Get the count locker and increase the count.
	private CountingLock aquireLock(final K key) {
		Objects.requireNonNull(key);
		// compute runs atomically per key, so creating the entry and raising its count happen
		// together; an entry with a positive count is never removed while a caller is about to
		// lock it.
		return locks.compute(key, (k, v) -> {
			if (Objects.isNull(v)) {
				v = new CountingLock();
			}
			v.aquire();
			return v;
		});
	}

	// Decrase the count and remove if no locks are active for the key anymore.
	private void returnLock(final K key) {
		Objects.requireNonNull(key);
		locks.compute(key, (k, v) -> {
			if (Objects.isNull(v)) {
				throw new IllegalStateException(key + " was not aquired before.");
			}
			// Dropping the entry at zero stops the map growing with every key ever used.
			if (v.release() == 0) {
				return null;
			}
			return v;
		});
	}

	/**
	 * Unlock a lock for the given key.
	 *
	 * @param key
	 */
	public void unlock(final K key) {
		// A null key is ignored here, while the locking methods reject it.
		if (key == null) {
			return;
		}
		final CountingLock lock = locks.get(key);
		if (lock == null) {
			throw new IllegalStateException(key + " was not aquired before.");
		}
		// Unlocking before lowering the count keeps the entry mapped while it is still held, so no
		// second lock can be created for the same key meanwhile.
		lock.unlock();
		returnLock(key);
	}
}
