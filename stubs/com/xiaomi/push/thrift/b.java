// Stand-in for part of Xiaomi's push SDK (no registry serves it), made for com.xiaomi.stats.e. Not
// the real SDK.
package com.xiaomi.push.thrift;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/** One stat, written as a thrift struct. */
public class b {
	/** Channel id. */
	public int a_3;
	/** How many times the event happened. */
	public int c_3;
	private int type;
	private int value;
	private int time;
	private String network;
	private String annotation;
	private String host;

	public void a(int type) {
		this.type = type;
	}

	public void a(String network) {
		this.network = network;
	}

	public void c(int value) {
		this.value = value;
	}

	public void c(String annotation) {
		this.annotation = annotation;
	}

	/** Time in seconds. */
	public void d(int time) {
		this.time = time;
	}

	public void e(String host) {
		this.host = host;
	}

	/** Writes this stat; strings not set are left out. */
	public void b(TProtocol out) throws TException {
		out.writeStructBegin(new TStruct("StatsEvent"));
		i32(out, 1, a_3);
		i32(out, 2, type);
		i32(out, 3, value);
		i32(out, 4, c_3);
		i32(out, 5, time);
		string(out, 6, network);
		string(out, 7, annotation);
		string(out, 8, host);
		out.writeFieldStop();
		out.writeStructEnd();
	}

	static void i32(TProtocol out, int id, int value) throws TException {
		out.writeFieldBegin(new TField("", TType.I32, (short) id));
		out.writeI32(value);
		out.writeFieldEnd();
	}

	static void string(TProtocol out, int id, String value) throws TException {
		if (value != null) {
			out.writeFieldBegin(new TField("", TType.STRING, (short) id));
			out.writeString(value);
			out.writeFieldEnd();
		}
	}
}
