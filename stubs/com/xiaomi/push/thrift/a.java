// Stand-in for part of Xiaomi's push SDK (no registry serves it), made for com.xiaomi.stats.e. Not
// the real SDK.
package com.xiaomi.push.thrift;

/** Stat types. */
public enum a {
	CHANNEL_STATS_COUNTER(8);

	private final int code;

	a(int code) {
		this.code = code;
	}

	public int a() {
		return code;
	}
}
