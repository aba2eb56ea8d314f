/*
 * Runs upload jobs on a bounded thread pool and builds Messages that report them to a Handler.
 * Jobs enter through submitIfAllowed, which checks app-wide state before submit hands the pool a
 * runnable built from the job and this queue. When the pool rejects work, every pending job is
 * cleared. obtainMessage builds a pooled Message carrying a job and a what code, and messenger
 * delivers Messages to the handler given to the constructor. shutdown stops both executors and
 * discards any job not yet started.
 */
package app.tile;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import app.log.Log2;
import app.map2.BoundedQueue;
import app.map2.QueueOverflowPolicy;

import de.dortetia.aftrack.AFTrack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class UploadQueue {
	public final ExecutorService executor = Executors.newFixedThreadPool(2);

	public final ThreadPoolExecutor threadPool;
	public final Messenger messenger;
	public int activeCount = 0;
	public boolean paused;
	public boolean stopped;
	/** Set when the server refused a download (403) or its host is unknown. */
	public boolean blocked;
	/** Downloads that ran out of memory. */
	public int memoryErrors;

	public UploadQueue(Handler handler) {
		// Pool size scales with the CPU count. With 4 cores the pool has 8 core threads and a
		// maximum of max(10, 16) = 16. With 8 cores it has 16 core threads and a maximum of 18.
		// Idle threads above the core size end after 10 seconds.
		threadPool = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() * 2,
				Math.max(Runtime.getRuntime().availableProcessors() * 2 + 2, 16), 10L, TimeUnit.SECONDS,
				new BoundedQueue((QueueOverflowPolicy) null));
		stopped = false;
		messenger = new Messenger(handler);
	}

	public final synchronized Message obtainMessage(UploadJob job, int what) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = job;
		return msg;
	}

	/**
	 * Waits at most 100 ms for running jobs, then purges and clears the queue, so queued jobs are
	 * dropped while running ones continue.
	 */
	public final void shutdown() {
		executor.shutdown();
		this.threadPool.shutdown();
		try {
			this.threadPool.awaitTermination(100, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.threadPool.purge();
		this.threadPool.getQueue().clear();
	}

	/**
	 * Drops the job without notice when activeCount is above five or the queue is stopped.
	 */
	public final void submit(UploadJob job) {
		if (activeCount > 5)
			return;
		if (stopped)
			return;
		try {
			this.threadPool.execute(new android.support.v4.media.JobRunnable(14, this, job));
		}
		catch (RejectedExecutionException e) {
			Log2.i("AFTrack-Lite", "Http execute: " + e.getMessage());
			this.threadPool.purge();
			this.threadPool.getQueue().clear();
		}
	}

	/**
	 * Synchronized so that checks and submission from different threads do not interleave. Skips
	 * the job while the app is finishing or no network is flagged.
	 */
	public final synchronized void submitIfAllowed(UploadJob job) {
		if(AFTrack.isFinishing || !PlatformCompat.networkAvailable) return;
		if(stopped) return;
		this.submit(job);
	}
}
