package com.xiaomi.stats;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.thrift.c;
import com.xiaomi.smack.l;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The channel stats collector packs queued stats into containers bounded by serialized size. */
@RunWith(RobolectricTestRunner.class)
public class StatsCollectorTest {

	/** How many stats the container holds, read back from its bytes; size[0] gets its byte count. */
	private static int stats(c container, int[] size) throws Exception {
		TMemoryBuffer out = new TMemoryBuffer(64);
		container.b(new TBinaryProtocol(out));
		size[0] = out.length();
		TMemoryBuffer in = new TMemoryBuffer(size[0]);
		in.write(out.getArray(), 0, size[0]);
		TBinaryProtocol read = new TBinaryProtocol(in);
		read.readStructBegin();
		for (TField field = read.readFieldBegin(); ; field = read.readFieldBegin()) {
			if (field.type == TType.LIST) {
				return read.readListBegin().size;
			}
			TProtocolUtil.skip(read, field.type);
		}
	}

	/** Takes containers until e() gives null; returns the stats they held, checking each against the bound. */
	private static int drain(e collector, int bound) throws Exception {
		int total = 0, containers = 0;
		int[] size = new int[1];
		for (c container = collector.e(); container != null; container = collector.e()) {
			int n = stats(container, size);
			assertTrue(size[0] + " bytes", size[0] <= bound);
			assertTrue(n > 0);
			total += n;
			containers++;
		}
		assertTrue(containers > 1);
		return total;
	}

	@Test
	public void queuedStatsLeaveInBoundedContainers() throws Exception {
		XMPushService service = Robolectric.setupService(XMPushService.class);
		ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		e collector = e.a();
		collector.a(service, new l("push.tswifi.example"));
		for (int i = 0; i < 40; i++) {
			collector.a(collector.f());
		}
		assertFalse(collector.c());
		assertNull(collector.e());

		collector.a(600);
		assertTrue(collector.c());
		int[] size = new int[1];
		int first = stats(collector.e(), size);
		assertTrue(size[0] + " bytes", size[0] <= 750 && size[0] > 375);
		assertEquals(40 - first, drain(collector, 750));
		assertNull(collector.e());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		for (int i = 0; i < 20; i++) {
			collector.a(collector.f());
		}
		assertEquals(20, drain(collector, 375));

		collector.a(1); // a window of one second, which runs out
		collector.a(collector.f());
		Thread.sleep(1100);
		assertNull(collector.e());
		collector.a(1); // the same interval again opens a new window
		assertNotNull(collector.e());
	}
}
