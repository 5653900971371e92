// Stand-in for part of Xiaomi's push SDK (no registry serves it), made for com.xiaomi.stats.e. Not
// the real SDK.
package com.xiaomi.stats;

import com.xiaomi.push.service.XMPushService;
import com.xiaomi.smack.l;

/** Listens to a push connection for the stats: knows the service and the current connection. */
public class d {
	final XMPushService a_3;
	l b;

	public d(XMPushService service) {
		a_3 = service;
	}

	/** Told by the connection when this listener is registered with it. */
	public void a(l connection) {
		b = connection;
	}
}
