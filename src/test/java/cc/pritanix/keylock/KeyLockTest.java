/*
 * JUnit tests drive one KeyLock<String> from the test thread and from helper threads. The waiting
 * helper starts a task and spins until its thread is parked or has ended. The inOtherThread helper
 * runs a call on a new thread and blocks up to ten seconds for its result. Each test holds keys on
 * the test thread and checks how lock, tryLock, isLocked and unlock behave in other threads.
 * Exceptions thrown in helper threads reach the test wrapped in ExecutionException from the
 * FutureTask.
 */
package cc.pritanix.keylock;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import org.junit.jupiter.api.Test;

class KeyLockTest {
	private final KeyLock<String> keyLock = new KeyLock<>();

	// Runs the task in a new thread and returns that thread once it waits for a lock or has ended.
	private static Thread waiting(final FutureTask<?> task) {
		final Thread thread = new Thread(task);
		thread.start();
		// WAITING and TIMED_WAITING both end in "WAITING", so this loop catches both an untimed
		// lock and a timed tryLock. The isAlive check ends the spin if the task finishes or throws
		// first.
		while (thread.isAlive() && !thread.getState().name().endsWith("WAITING")) {
			Thread.yield();
		}
		return thread;
	}

	private static <T> T inOtherThread(final Callable<T> call) throws Exception {
		final FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		// If the call blocks longer than ten seconds, get throws TimeoutException, and the test
		// fails instead of hanging.
		return task.get(10, TimeUnit.SECONDS);
	}

	@Test
	void lockWaitsForTheHolderButNotForOtherKeys() throws Exception {
		keyLock.lock("a");
		final FutureTask<Object> waiter = new FutureTask<>(() -> {
			keyLock.lock("a");
			return null;
		});
		waiting(waiter);
		// Locking "b" returns while "a" is held, showing that a different key does not wait.
		inOtherThread(() -> {
			keyLock.lock("b");
			return null;
		});
		assertFalse(waiter.isDone());
		keyLock.unlock("a");
		waiter.get(10, TimeUnit.SECONDS);
	}

	@Test
	void tryLockTakesOnlyAFreeKey() throws Exception {
		assertEquals("a", keyLock.tryLock("a"));
		// From another thread, tryLock on the held key is expected to return null rather than
		// block.
		assertNull(inOtherThread(() -> keyLock.tryLock("a")));
		keyLock.unlock("a");
		assertFalse(keyLock.isLocked("a"));
		assertThrows(NullPointerException.class, () -> keyLock.tryLock(null));
	}

	@Test
	void timedTryLockWaitsUntilTimeoutOrRelease() throws Exception {
		keyLock.lock("a");
		// The 50 ms timeout expires while "a" is still held, so the result is null.
		assertNull(inOtherThread(() -> keyLock.tryLock("a", 50, TimeUnit.MILLISECONDS)));
		final FutureTask<String> waiter = new FutureTask<>(() -> keyLock.tryLock("a", 10, TimeUnit.SECONDS));
		waiting(waiter);
		keyLock.unlock("a");
		assertEquals("a", waiter.get());
	}

	@Test
	void isLockedUntilTheLastHolderUnlocks() throws Exception {
		keyLock.lock("a");
		keyLock.lock("a");
		keyLock.unlock("a");
		// Same-thread locks are counted, so one unlock of two still leaves the key locked.
		assertTrue(keyLock.isLocked("a"));
		keyLock.unlock("a");
		assertFalse(keyLock.isLocked("a"));
	}

	@Test
	void unlockRejectsAKeyNotHeldAndIgnoresNull() throws Exception {
		assertThrows(IllegalStateException.class, () -> keyLock.unlock("a"));
		keyLock.unlock(null);
		keyLock.lock("a");
		// An unlock from a thread that does not hold "a" throws there and arrives as
		// ExecutionException, while the test thread's hold stays.
		assertThrows(ExecutionException.class, () -> inOtherThread(() -> {
			keyLock.unlock("a");
			return null;
		}));
		assertTrue(keyLock.isLocked("a"));
	}

	@Test
	void supplierGivesEachKeyInUseItsLock() throws Exception {
		final List<ReentrantLock> made = new ArrayList<>();
		final KeyLock<String> supplied = new KeyLock<>(() -> {
			final ReentrantLock lock = new ReentrantLock();
			made.add(lock);
			return lock;
		});
		supplied.lock("a");
		supplied.lock("b");
		supplied.lock("a");
		// "a" and "b" each get one lock, and the second lock of "a" reuses the first lock (hold
		// count 2).
		assertEquals(2, made.size());
		assertEquals(2, made.get(0).getHoldCount());
		supplied.unlock("a");
		supplied.unlock("a");
		// Once both holds on "a" are released, locking "a" again makes a third lock, at index 2.
		supplied.lock("a");
		assertEquals(3, made.size());
		assertTrue(made.get(2).isHeldByCurrentThread());
	}

	@Test
	void interruptedWaitersThrowAndGiveTheirCountBack() throws Exception {
		keyLock.lock("a");
		for (final FutureTask<Object> waiter : List.of(new FutureTask<Object>(() -> {
			keyLock.lock("a");
			return null;
		}), new FutureTask<Object>(() -> keyLock.tryLock("a", 10, TimeUnit.SECONDS)))) {
			// Both a plain lock and a timed tryLock are interrupted while parked, and each is
			// expected to throw InterruptedException.
			waiting(waiter).interrupt();
			assertInstanceOf(InterruptedException.class, assertThrows(ExecutionException.class, waiter::get).getCause());
		}
		keyLock.unlock("a");
		// A single unlock frees the key, so the interrupted waiters left no holds behind.
		assertFalse(keyLock.isLocked("a"));
	}
}
