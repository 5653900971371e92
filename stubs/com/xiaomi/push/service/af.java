// Stand-in for part of Xiaomi's push SDK (no registry serves it), made for com.xiaomi.stats.e. Not
// the real SDK.
package com.xiaomi.push.service;

import java.util.ArrayList;
import java.util.List;

/** The jobs the push service runs at each heartbeat. */
public class af {
	private static final af a = new af();
	private final List<Runnable> jobs = new ArrayList<>();

	public static af a() {
		return a;
	}

	public synchronized void a(Runnable job) {
		jobs.add(job);
	}

}
