// Stand-in for the obfuscated thrift classes bundled in Xiaomi's push SDK; the work is handed to the
// served org.apache.thrift:libthrift. Not the real library.
package org.apache.thrift.protocol;

/** A protocol: wraps the served TProtocol that writes the bytes. */
public class f {
	private final TProtocol a;

	protected f(TProtocol protocol) {
		a = protocol;
	}

	public TProtocol a() {
		return a;
	}
}
