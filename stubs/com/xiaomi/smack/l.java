// Stand-in for part of Xiaomi's push SDK (no registry serves it), made for com.xiaomi.stats.e. Not
// the real SDK.
package com.xiaomi.smack;

/** A push connection to a host. There is no server here: it only knows its host. */
public class l {
	private final String a;

	public l(String host) {
		a = host;
	}

	/** Registers the stats listener, which learns that this is its connection. */
	public void a(com.xiaomi.stats.d listener) {
		listener.a(this);
	}

	/** The host. */
	public String e() {
		return a;
	}
}
