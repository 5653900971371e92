package com.xiaomi.stats;

import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.service.af;
import com.xiaomi.smack.util.h;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TMemoryBuffer;

/**
 * Process-wide collector of channel stats that packs queued entries into a thrift container
 * bounded by serialized size.
 */
public class e
{
  private String id;
  private d listener;
  private int interval;
  private long startTime;
  private boolean enabled = false;
  private com.xiaomi.channel.commonutils.stats.a queue = com.xiaomi.channel.commonutils.stats.a.a();
  
  /**
   * An entry with a == 0 carries a prebuilt stat in c, and other types give null. Otherwise a
   * counter stat is built from a and b.
   */
  private com.xiaomi.push.thrift.b toStat(com.xiaomi.channel.commonutils.stats.a.a_2 entry)
  {
    com.xiaomi.push.thrift.b stat = null;
    if (entry.a == 0)
    {
      if ((entry.c instanceof com.xiaomi.push.thrift.b)) {
        stat = (com.xiaomi.push.thrift.b)entry.c;
      }
    }
    else
    {
      stat = f();
      stat.a(com.xiaomi.push.thrift.a.CHANNEL_STATS_COUNTER.a());
      stat.c(entry.a);
      stat.c(entry.b);
    }
    return stat;
  }
  
  /**
   * Holder idiom: the instance is created on first use of nested class a, and class initialization
   * makes that thread-safe.
   */
  public static e a()
  {
    return a.a;
  }
  
  // Takes entries from the end of the queue until the serialized size exceeds the limit
  private com.xiaomi.push.thrift.c pack(int maxSize)
  {
    List<com.xiaomi.push.thrift.b> stats = new ArrayList<>();
    com.xiaomi.push.thrift.c container = new com.xiaomi.push.thrift.c(id, stats);
    if (!com.xiaomi.channel.commonutils.network.d.e(listener.a_3)) {
      container.a(com.xiaomi.push.service.f.d(listener.a_3));
    }
    // The container header is written first so its bytes count toward maxSize.
    TMemoryBuffer buffer = new TMemoryBuffer(maxSize);
    TProtocol protocol = new TBinaryProtocol.Factory().getProtocol(buffer);
    try
    {
      container.b(protocol);
    }
    catch (TException ignored) {}
    LinkedList<com.xiaomi.channel.commonutils.stats.a.a_2> entries = queue.c();
    try
    {
      // Each stat is serialized before the size check. The one that pushes past maxSize is neither
      // added nor removed, so the next call takes it first. Null stats are removed without being
      // added.
      while (entries.size() > 0)
      {
        com.xiaomi.push.thrift.b stat = toStat(entries.getLast());
        if (stat != null) {
          stat.b(protocol);
        }
        if (buffer.length() > maxSize) {
          break;
        }
        if (stat != null) {
          stats.add(stat);
        }
        entries.removeLast();
      }
    }
    catch (NoSuchElementException ignored) {}
    catch (TException ignored) {}
    com.xiaomi.channel.commonutils.logger.b.a("stat approximate size = " + buffer.length());
    return container;
  }
  
  static d b()
  {
    return a.a.listener;
  }
  
  private void markStart()
  {
    if (startTime == 0L) {
      startTime = System.currentTimeMillis();
    }
  }
  
  /**
   * After more than interval ms from startTime, collection turns off and the start time clears
   * until a(int) runs again.
   */
  private void checkExpiry()
  {
    if ((enabled) && (System.currentTimeMillis() - startTime > interval))
    {
      enabled = false;
      startTime = 0L;
    }
  }
  
  // Interval in seconds, kept in milliseconds and capped at one week
  public void a(int seconds)
  {
    if (seconds > 0)
    {
      enabled = true;
      int millis = seconds * 1000;
      // Example: 700000 s gives 700,000,000 ms, capped to 604,800,000 (7 days).
      if (millis > 604800000) {
        millis = 604800000;
      }
      // A changed interval, or no running window (none yet, or one that expired), calls
      // markStart(), which keeps an existing start time, so a running window is not restarted.
      if ((interval != millis) || (startTime == 0L))
      {
        interval = millis;
        markStart();
      }
    }
  }
  
  public synchronized void a(XMPushService service, com.xiaomi.smack.l connection)
  {
    listener = new d(service);
    id = "";
    if (connection != null) {
      connection.a(listener);
    }
    af.a().a(new f(this));
  }
  
  synchronized void a(com.xiaomi.push.thrift.b stat)
  {
    queue.a(stat);
  }
  
  public boolean c()
  {
    return enabled;
  }
  
  boolean d()
  {
    checkExpiry();
    if ((enabled) && (queue.b() > 0)) {
      return true;
    }
    return false;
  }
  
  /**
   * Size limit is 750 bytes, or 375 when d.e(h.a()) is false. Returns null when disabled, expired
   * or empty.
   */
  synchronized com.xiaomi.push.thrift.c e()
  {
    if (d())
    {
      int maxSize = 750;
      if (!com.xiaomi.channel.commonutils.network.d.e(h.a())) {
        maxSize = 375;
      }
      return pack(maxSize);
    }
    return null;
  }
  
  /**
   * listener must already be set by a(service, connection), or this throws. The time is stored in
   * whole seconds.
   */
  com.xiaomi.push.thrift.b f()
  {
    com.xiaomi.push.thrift.b stat = new com.xiaomi.push.thrift.b();
    stat.a(com.xiaomi.channel.commonutils.network.d.f(listener.a_3));
    stat.a_3 = 0;
    stat.c_3 = 1;
    stat.d((int)(System.currentTimeMillis() / 1000L));
    if (listener.b != null) {
      stat.e(listener.b.e());
    }
    return stat;
  }
  
  static class a
  {
    static final e a = new e();
  }
}
