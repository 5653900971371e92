// Stand-in for the obfuscated thrift classes bundled in Xiaomi's push SDK; the work is handed to the
// served org.apache.thrift:libthrift. Not the real library.
package org.apache.thrift.protocol;

import org.apache.thrift.transport.TTransport;

/** The binary protocol (served TBinaryProtocol): fixed-size headers, so sizes of parts add up. */
public class l extends f {
	private l(TTransport transport) {
		super(new TBinaryProtocol(transport));
	}

	/** Factory: a protocol writing to the given transport. */
	public static class a {
		public l a(TTransport transport) {
			return new l(transport);
		}
	}
}
