// Stand-in for the obfuscated thrift classes bundled in Xiaomi's push SDK; the work is handed to the
// served org.apache.thrift:libthrift. Not the real library.
package org.apache.thrift.transport;

/** An in-memory transport (served TMemoryBuffer) that tells how many bytes were written to it. */
public class b extends TMemoryBuffer {
	public b(int size) {
		super(size);
	}

	public int a_() {
		return length();
	}
}
