// Stand-in for the obfuscated thrift classes bundled in Xiaomi's push SDK; the work is handed to the
// served org.apache.thrift:libthrift. Not the real library.
package org.apache.thrift;

/** A failure while writing through the protocol. */
public class f extends TException {
	public f(Throwable cause) {
		super(cause);
	}
}
