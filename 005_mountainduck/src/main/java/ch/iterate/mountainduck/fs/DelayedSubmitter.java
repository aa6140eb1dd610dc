/*
 * Delays operations per key: submit stores each operation with its creation time in a cache under
 * its key, and a self-rescheduling task calls evict on that cache every delay milliseconds. When
 * the cache reports an entry removed as expired, onRemoval passes its operation to the callback if
 * the entry is older than getDelay allows, and otherwise puts it back. Removals for any other
 * cause drop the operation. close clears pending entries and shuts the scheduler down.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.cache.LRUCache;
import ch.cyberduck.core.threading.ScheduledThreadPool;

import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DelayedSubmitter<Key, Operation> implements RemovalListener<Key, DelayedSubmitter.DelayedEntry<Operation>> {

	private static final Logger log
			= LogManager.getLogger(DelayedSubmitter.class.getName());

	private final Callback<Operation> callback;
	private final LRUCache<Key, DelayedEntry<Operation>> memory;
	private final ScheduledThreadPool cleanup
			= new ScheduledThreadPool();

	/**
	 * The callback to receive submit operations
	 */
	public interface Callback<Operation> {
		void submit(Operation operation);
	}


	public DelayedSubmitter(final Callback<Operation> callback, final long delay) {
		this.callback = callback;
		// Passes this submitter, whose onRemoval handles the cache's removal notifications.
		this.memory = LRUCache.build(this, -1L, delay);
		cleanup.schedule(new Runnable() {
			@Override
			public void run() {
				memory.evict();
				// Re-arms the same task after each pass so evict keeps running every delay
				// milliseconds.
				cleanup.schedule(this, delay, TimeUnit.MILLISECONDS);
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	public void remove(Key file) {
		if(log.isDebugEnabled()) {
			log.debug(String.format("Remove operation for file %s", file));
		}
		this.memory.remove(file);
	}

	public void submit(Key file, Operation operation) {
		this.memory.put(file, new DelayedEntry<>(operation));
	}

	public void close() {
		this.memory.clear();
		this.cleanup.shutdown();
	}

	@Override
	public void onRemoval(final RemovalNotification<Key, DelayedEntry<Operation>> notification) {
		switch(notification.getCause()) {
			case EXPIRED:
				final Operation operation = notification.getValue().getOperation();
				// With the default zero delay any earlier timestamp passes; if getDelay returns
				// 5000, an entry stamped at 1000 is submitted only after 6000.
				if(System.currentTimeMillis() > notification.getValue().getTimestamp() + this.getDelay(operation)) {
					if(log.isInfoEnabled()) {
						log.info(String.format("Submit operation %s after delay", operation));
					}
					callback.submit(operation);
				}
				else {
					// Re-inserts the same entry, so its original timestamp is kept for the next
					// check.
					this.memory.put(notification.getKey(), notification.getValue());
				}
				break;
		}
	}

	/**
	 * Extra per-operation wait in milliseconds; subclasses can override it.
	 */
	public long getDelay(Operation operation) {
		return 0L;
	}

	protected static class DelayedEntry<Operation> {
		private final long timestamp
				= System.currentTimeMillis();
		/**
		 * The delayed operation
		 */
		private final Operation operation;

		public DelayedEntry(Operation operation) {
			this.operation = operation;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public Operation getOperation() {
			return operation;
		}

		/**
		 * Equality ignores the timestamp and compares only the operation.
		 */
		@Override
		public boolean equals(final Object o) {
			if(this == o) return true;
			if(o == null || getClass() != o.getClass()) return false;
			DelayedEntry that = (DelayedEntry) o;
			return operation.equals(that.operation);
		}

		@Override
		public int hashCode() {
			return Objects.hash(operation);
		}
	}
}
