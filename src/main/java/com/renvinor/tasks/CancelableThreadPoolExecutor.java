package com.renvinor.tasks;

import com.renvinor.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Thread pool with a priority queue: higher priorities run first, equal priorities in submission
 * order. Queued tasks that are cancelable Tasks can be dropped all at once or by their tag.
 * Workers are daemon threads, started as tasks arrive.
 */
public class CancelableThreadPoolExecutor {
	/**
	 * Receives the pool's busy state: onActivated when the first task arrives at an idle pool,
	 * onDeactivated when the last queued or running task is done.
	 */
	public interface StatusHandler {
		public void onActivated();

		public void onDeactivated();
	}

	/**
	 * The sequence breaks ties between equal priorities, so equal tasks run in submission order,
	 * which PriorityQueue alone does not keep.
	 */
	private static class Entry implements Comparable<Entry> {
		final Runnable task;
		final Object tag;
		final int priority;
		final long sequence;

		Entry(Runnable task, Object tag, int priority, long sequence) {
			this.task = task;
			this.tag = tag;
			this.priority = priority;
			this.sequence = sequence;
		}

		boolean isCancelable() {
			return task instanceof Task && ((Task) task).isCancelable();
		}

		@Override
		public int compareTo(Entry other) {
			if (priority != other.priority) {
				// Higher priority sorts first: an entry with priority 5 is polled before one with
				// priority 2.
				return priority > other.priority ? -1 : 1;
			}
			return Long.compare(sequence, other.sequence);
		}
	}

	private final String name;
	private final int maxThreads;
	private final PriorityQueue<Entry> queue = new PriorityQueue<Entry>();
	private int threadCount;
	private int idleThreads;
	private int activeTasks; // queued plus running
	private long sequence;
	private StatusHandler statusHandler;

	/**
	 * @param name
	 *            prefix of the worker thread names
	 * @param maxThreads
	 *            number of worker threads at most
	 */
	public CancelableThreadPoolExecutor(String name, int maxThreads) {
		this.name = name;
		// At least one worker, so queued tasks still run when maxThreads is zero or negative.
		this.maxThreads = Math.max(1, maxThreads);
	}

	public synchronized void setStatusHandler(StatusHandler statusHandler) {
		this.statusHandler = statusHandler;
	}

	public void execute(Runnable task, int priority) {
		execute(task, null, priority);
	}

	/**
	 * Queue a task.
	 * 
	 * @param task
	 *            task to run
	 * @param tag
	 *            tag for cancelWithTags, may be null
	 * @param priority
	 *            higher values run first
	 */
	public synchronized void execute(Runnable task, Object tag, int priority) {
		queue.add(new Entry(task, tag, priority, sequence++));
		// The task is counted before any worker can take it, so onActivated always comes before
		// the matching onDeactivated. Handler calls run under the pool lock.
		if (activeTasks++ == 0 && statusHandler != null) {
			statusHandler.onActivated();
		}
		// An idle worker is woken instead of starting another thread.
		if (idleThreads > 0) {
			notify();
		} else if (threadCount < maxThreads) {
			// Workers start lazily up to maxThreads; at the limit the task waits until a busy
			// worker comes back to the queue.
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					work();
				}
			}, name + "-" + threadCount);
			// Workers never exit, so as daemons they do not keep the process alive.
			worker.setDaemon(true);
			worker.setPriority(Thread.MIN_PRIORITY);
			// Counted before start; names run name-0, name-1 and so on.
			threadCount++;
			worker.start();
		}
	}

	/**
	 * Drop all queued cancelable tasks. Running tasks go on.
	 */
	public void cancelAll() {
		cancel(null);
	}

	/**
	 * Drop the queued cancelable tasks whose tag is in the given collection.
	 */
	public void cancelWithTags(Collection<?> tags) {
		cancel(tags);
	}

	private void cancel(Collection<?> tags) {
		List<Entry> dropped = new ArrayList<Entry>();
		// Only the queue scan holds the lock; each dropped task's cancel() runs after it is
		// released.
		synchronized (this) {
			for (Iterator<Entry> it = queue.iterator(); it.hasNext();) {
				Entry entry = it.next();
				// Null tags match every cancelable entry; an entry with a null tag is dropped only
				// by cancelAll.
				if (entry.isCancelable() && (tags == null || (entry.tag != null && tags.contains(entry.tag)))) {
					it.remove();
					dropped.add(entry);
				}
			}
		}
		for (Entry entry : dropped) {
			((Task) entry.task).cancel();
			// A dropped task counts as done, so dropping the last one calls onDeactivated.
			taskDone();
		}
	}

	private synchronized void taskDone() {
		if (--activeTasks == 0 && statusHandler != null) {
			statusHandler.onDeactivated();
		}
	}

	private void work() {
		while (true) {
			Entry entry;
			synchronized (this) {
				// A loop, not an if: another worker may take the task first, and wait may return
				// without a notify.
				while (queue.isEmpty()) {
					idleThreads++;
					try {
						wait();
					} catch (InterruptedException e) {
						// keep waiting
					} finally {
						// In finally, so the idle count is restored even when the wait is
						// interrupted.
						idleThreads--;
					}
				}
				entry = queue.poll();
			}
			// A failing task is logged and the worker goes on with the next one; taskDone runs in
			// either case.
			try {
				entry.task.run();
			} catch (RuntimeException e) {
				Log.error(name + ": task failed: " + e);
			} finally {
				taskDone();
			}
		}
	}
}
