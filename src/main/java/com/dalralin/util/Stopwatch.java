package com.dalralin.util;

/**
 * Adds up the time between each start() and the following stop(), in milliseconds.
 */
public class Stopwatch {
	private boolean running;
	private long startedAt;
	private long elapsedNanos;

	public void start() {
		// Starting again while running drops the time since the earlier start.
		startedAt = System.nanoTime();
		running = true;
	}

	public void stop() {
		if (running) {
			elapsedNanos += System.nanoTime() - startedAt;
			running = false;
		}
	}

	/** Total measured time in milliseconds, including a lap still running. */
	public long elapsed() {
		long nanos = elapsedNanos;
		if (running) {
			nanos += System.nanoTime() - startedAt;
		}
		// Integer division truncates: 1999999 ns counts as 1 ms.
		return nanos / 1000000L;
	}
}
