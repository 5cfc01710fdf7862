/*
 * Coordinates readers and writers of the same file through one shared map of per-path counters,
 * guarded by the map's own monitor. beginRead and beginWrite wait on that monitor and return a
 * Permit. Closing the permit calls release, which updates the counters, removes idle entries and
 * wakes all waiters. Paths are made absolute and normalized first, so different spellings of one
 * file share a single state.
 */
package co.melnoria.plantview.local.components.io.update;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * Read and write permits per file, so that a file being rewritten is never served half-written.
 * <p>Any number of readers may hold a file at once; a writer holds it alone. A writer waits until the
 * readers are done, and new readers queue behind a waiting writer. A reader waits for a writer at most
 * {@code readWaitMillis}; after that the file counts as updating and {@link FileUpdatingException} is
 * thrown, so callers answer "retry later" instead of blocking a request. Permits are not tied to
 * threads: a permit may be closed by another thread than the one that took it.
 */
@Component
public class FileUpdateRegistry {

	public static final long DEFAULT_READ_WAIT_MILLIS = 2000L;

	private final long readWaitMillis;

	/**
	 * An entry exists only while its path has readers, a writer or waiting writers; cleanup
	 * removes it once idle.
	 */
	private final Map<Path, State> states = new HashMap<>();

	private static final class State {
		int readers;
		boolean writing;
		/**
		 * Readers that arrive while a writer is waiting are held back, so a steady stream of
		 * readers cannot starve the writer.
		 */
		int waitingWriters;

		boolean idle() {
			return readers == 0 && !writing && waitingWriters == 0;
		}
	}

	public FileUpdateRegistry() {
		this(DEFAULT_READ_WAIT_MILLIS);
	}

	public FileUpdateRegistry(long readWaitMillis) {
		this.readWaitMillis = readWaitMillis;
	}

	/**
	 * Takes a read permit; throws FileUpdatingException when a writer still holds (or waits for) the
	 * file after the read wait.
	 */
	public Permit beginRead(Path path) {
		final Path key = key(path);
		// The deadline is fixed before the lock is taken, so time spent waiting for the lock
		// counts against the read wait.
		final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(readWaitMillis);
		synchronized (states) {
			State state = states.computeIfAbsent(key, k -> new State());
			try {
				while (state.writing || state.waitingWriters > 0) {
					long left = deadline - System.nanoTime();
					if (left <= 0) {
						throw new FileUpdatingException("File is being updated: " + path);
					}
					// timedWait releases the monitor while it waits. A wakeup can be spurious or
					// meant for another path, so the loop checks the condition again.
					TimeUnit.NANOSECONDS.timedWait(states, left);
					// cleanup may have removed the entry during the wait, so it is looked up again
					// and this reader is counted on the live state.
					state = states.computeIfAbsent(key, k -> new State());
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new FileUpdatingException("Interrupted while waiting for update of " + path);
			}
			state.readers++;
			return new Permit(key, false);
		}
	}

	/**
	 * Takes the write permit, waiting until every reader and any other writer released the file.
	 */
	public Permit beginWrite(Path path) {
		final Path key = key(path);
		synchronized (states) {
			State state = states.computeIfAbsent(key, k -> new State());
			// Counted before waiting, so new readers back off at once.
			state.waitingWriters++;
			try {
				while (state.writing || state.readers > 0) {
					states.wait();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// An interrupted writer withdraws its wait and wakes the readers it was holding
				// back.
				state.waitingWriters--;
				cleanup(key, state);
				states.notifyAll();
				throw new FileUpdatingException("Interrupted while waiting to update " + path);
			}
			state.waitingWriters--;
			state.writing = true;
			return new Permit(key, true);
		}
	}

	public boolean isUpdating(Path path) {
		synchronized (states) {
			State state = states.get(key(path));
			return state != null && state.writing;
		}
	}

	private void release(Path key, boolean write) {
		synchronized (states) {
			State state = states.get(key);
			if (state == null) {
				return;
			}
			if (write) {
				state.writing = false;
			} else if (state.readers > 0) {
				state.readers--;
			}
			cleanup(key, state);
			states.notifyAll();
		}
	}

	private void cleanup(Path key, State state) {
		// The entry is removed only if it is still the one in the map, so a newer state for the
		// same path is kept.
		if (state.idle() && states.get(key) == state) {
			states.remove(key);
		}
	}

	private static Path key(Path path) {
		return path.toAbsolutePath().normalize();
	}

	/**
	 * A held permit; closing it more than once releases it only once.
	 */
	public final class Permit implements AutoCloseable {
		private final Path path;
		private final boolean write;
		private boolean closed;

		private Permit(Path path, boolean write) {
			this.path = path;
			this.write = write;
		}

		public Path getPath() {
			return path;
		}

		@Override
		public void close() {
			// The closed flag is set under the permit's own lock, so two threads closing at once
			// release only once. release runs outside that lock, so both locks are never held
			// together.
			synchronized (this) {
				if (closed) {
					return;
				}
				closed = true;
			}
			release(path, write);
		}
	}

	public static class FileUpdatingException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public FileUpdatingException(String message) {
			super(message);
		}
	}
}
