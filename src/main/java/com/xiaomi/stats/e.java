package com.xiaomi.stats;

import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.service.af;
import com.xiaomi.smack.util.h;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.thrift.protocol.l;

/**
 * Process-wide collector of channel stats that packs queued entries into a thrift container
 * bounded by serialized size.
 */
public class e
{
  private String a_3;
  private d e_3;
  private int c;
  private long d_2;
  private boolean b_3 = false;
  private com.xiaomi.channel.commonutils.stats.a f_2 = com.xiaomi.channel.commonutils.stats.a.a();
  
  /**
   * An entry with a == 0 carries a prebuilt stat in c, and other types give null. Otherwise a
   * counter stat is built from a and b.
   */
  private com.xiaomi.push.thrift.b a(com.xiaomi.channel.commonutils.stats.a.a_2 entry)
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
  private com.xiaomi.push.thrift.c b(int maxSize)
  {
    List<com.xiaomi.push.thrift.b> stats = new ArrayList<>();
    com.xiaomi.push.thrift.c container = new com.xiaomi.push.thrift.c(a_3, stats);
    if (!com.xiaomi.channel.commonutils.network.d.e(e_3.a_3)) {
      container.a(com.xiaomi.push.service.f.d(e_3.a_3));
    }
    // The container header is written first so its bytes count toward maxSize.
    org.apache.thrift.transport.b buffer = new org.apache.thrift.transport.b(maxSize);
    org.apache.thrift.protocol.f protocol = new l.a().a(buffer);
    try
    {
      container.b(protocol);
    }
    catch (org.apache.thrift.f ignored) {}
    LinkedList<com.xiaomi.channel.commonutils.stats.a.a_2> entries = f_2.c();
    try
    {
      // Each stat is serialized before the size check. The one that pushes past maxSize is neither
      // added nor removed, so the next call takes it first. Null stats are removed without being
      // added.
      while (entries.size() > 0)
      {
        com.xiaomi.push.thrift.b stat = a(entries.getLast());
        if (stat != null) {
          stat.b(protocol);
        }
        if (buffer.a_() > maxSize) {
          break;
        }
        if (stat != null) {
          stats.add(stat);
        }
        entries.removeLast();
      }
    }
    catch (NoSuchElementException ignored) {}
    catch (org.apache.thrift.f ignored) {}
    com.xiaomi.channel.commonutils.logger.b.a("stat approximate size = " + buffer.a_());
    return container;
  }
  
  static d b()
  {
    return a.a.e_3;
  }
  
  private void g()
  {
    if (d_2 == 0L) {
      d_2 = System.currentTimeMillis();
    }
  }
  
  /**
   * After more than c ms from d_2, collection turns off and the start time clears until a(int)
   * runs again.
   */
  private void h()
  {
    if ((b_3) && (System.currentTimeMillis() - d_2 > c))
    {
      b_3 = false;
      d_2 = 0L;
    }
  }
  
  // Interval in seconds, kept in milliseconds and capped at one week
  public void a(int seconds)
  {
    if (seconds > 0)
    {
      b_3 = true;
      int millis = seconds * 1000;
      // Example: 700000 s gives 700,000,000 ms, capped to 604,800,000 (7 days).
      if (millis > 604800000) {
        millis = 604800000;
      }
      // A changed interval, or no running window (none yet, or one that expired), calls g(), and
      // g() keeps an existing start time, so a running window is not restarted.
      if ((c != millis) || (d_2 == 0L))
      {
        c = millis;
        g();
      }
    }
  }
  
  public synchronized void a(XMPushService service, com.xiaomi.smack.l connection)
  {
    e_3 = new d(service);
    a_3 = "";
    if (connection != null) {
      connection.a(e_3);
    }
    af.a().a(new f(this));
  }
  
  synchronized void a(com.xiaomi.push.thrift.b stat)
  {
    f_2.a(stat);
  }
  
  public boolean c()
  {
    return b_3;
  }
  
  boolean d()
  {
    h();
    if ((b_3) && (f_2.b() > 0)) {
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
      return b(maxSize);
    }
    return null;
  }
  
  /**
   * e_3 must already be set by a(service, connection), or this throws. The time is stored in whole
   * seconds.
   */
  com.xiaomi.push.thrift.b f()
  {
    com.xiaomi.push.thrift.b stat = new com.xiaomi.push.thrift.b();
    stat.a(com.xiaomi.channel.commonutils.network.d.f(e_3.a_3));
    stat.a_3 = 0;
    stat.c_3 = 1;
    stat.d((int)(System.currentTimeMillis() / 1000L));
    if (e_3.b != null) {
      stat.e(e_3.b.e());
    }
    return stat;
  }
  
  static class a
  {
    static final e a = new e();
  }
}
