// Stand-in for part of Xiaomi's push SDK (no registry serves it), made for com.xiaomi.stats.e. Not
// the real SDK.
package com.xiaomi.push.thrift;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/** A container of stats, written as a thrift struct with the stats as a list. */
public class c {
	private final String id;
	private final List<b> stats;
	private String operator;

	/** Keeps the given list itself, so stats added to it later are written too. */
	public c(String id, List<b> stats) {
		this.id = id;
		this.stats = stats;
	}

	/** The mobile network operator. */
	public void a(String operator) {
		this.operator = operator;
	}

	public void b(TProtocol out) throws TException {
		out.writeStructBegin(new TStruct("StatsEvents"));
		b.string(out, 1, id);
		b.string(out, 2, operator);
		out.writeFieldBegin(new TField("", TType.LIST, (short) 3));
		out.writeListBegin(new TList(TType.STRUCT, stats.size()));
		for (b stat : stats) {
			stat.b(out);
		}
		out.writeListEnd();
		out.writeFieldEnd();
		out.writeFieldStop();
		out.writeStructEnd();
	}
}
