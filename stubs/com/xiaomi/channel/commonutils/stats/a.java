// Stand-in for part of Xiaomi's push SDK (no registry serves it), made for com.xiaomi.stats.e. Not
// the real SDK.
package com.xiaomi.channel.commonutils.stats;

import java.util.LinkedList;

/** A queue of stat entries, newest last. */
public class a {
	/** An entry: a == 0 carries a built stat in c; otherwise a counter code a with text b. */
	public static class a_2 {
		public final int a;
		public final String b;
		public final Object c;

		a_2(int a, String b, Object c) {
			this.a = a;
			this.b = b;
			this.c = c;
		}
	}

	private final LinkedList<a_2> entries = new LinkedList<>();

	/** A new, empty queue. */
	public static a a() {
		return new a();
	}

	/** Queues a built stat. */
	public synchronized void a(Object stat) {
		entries.addLast(new a_2(0, null, stat));
	}

	/** How many entries are queued. */
	public synchronized int b() {
		return entries.size();
	}

	/** The queue itself: what the caller removes from it leaves the queue. */
	public LinkedList<a_2> c() {
		return entries;
	}
}
