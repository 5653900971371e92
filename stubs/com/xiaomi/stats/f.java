// Stand-in for part of Xiaomi's push SDK (no registry serves it), made for com.xiaomi.stats.e. Not
// the real SDK.
package com.xiaomi.stats;

/**
 * The heartbeat job that packs the queued stats. There is no push server here to send the
 * container to, so it goes no further.
 */
public class f implements Runnable {
	private final e a;

	public f(e stats) {
		a = stats;
	}

	@Override
	public void run() {
		a.e();
	}
}
