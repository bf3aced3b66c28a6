/*
 * Runs eight tasks on a four-thread pool, each incrementing one of two counters while holding that
 * counter's key in a KeyLock. It then checks a key held by the main thread from a second thread,
 * using an immediate and a timed tryLock. Last, it shows that unlocking a key that was never
 * locked raises IllegalStateException.
 */
import cc.pritanix.keylock.KeyLock;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

// A caller of KeyLock: threads update two accounts, one key each, then try a held key.
public class KeyLockExample {
	public static void main(final String[] args) throws Exception {
		final KeyLock<String> keyLock = new KeyLock<>();
		final int[] updates = new int[2];
		final ExecutorService pool = Executors.newFixedThreadPool(4);
		for (int i = 0; i < 8; i++) {
			// i % 2 alternates 0, 1, so each account gets four of the eight tasks; for example, i
			// = 5 gives account 1.
			final int account = i % 2;
			pool.submit(() -> {
				keyLock.lock("account-" + account);
				try {
					// The ++ on a shared array element is not atomic, so only the lock on the same
					// key keeps concurrent increments of one account from being lost.
					updates[account]++;
				} finally {
					keyLock.unlock("account-" + account);
				}
				return null;
			});
		}
		pool.shutdown();
		// The counts are printed after this wait, so tasks that finished within ten seconds are
		// counted.
		pool.awaitTermination(10, TimeUnit.SECONDS);
		System.out.println("account-0 updated " + updates[0] + " times, account-1 " + updates[1] + " times");

		keyLock.lock("report");
		System.out.println("main holds report, isLocked: " + keyLock.isLocked("report"));
		final Thread other = new Thread(() -> {
			System.out.println("other thread, tryLock(report): " + keyLock.tryLock("report"));
			try {
				System.out.println("other thread, tryLock(report, 100 ms): "
						+ keyLock.tryLock("report", 100, TimeUnit.MILLISECONDS));
			} catch (final InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		});
		other.start();
		// The join makes both tryLock attempts run while main still holds "report", before the
		// unlock below.
		other.join();
		keyLock.unlock("report");
		System.out.println("after unlock, isLocked(report): " + keyLock.isLocked("report"));
		try {
			keyLock.unlock("never-locked");
		} catch (final IllegalStateException ex) {
			System.out.println("unlock of a key never locked: " + ex.getMessage());
		}
	}
}
