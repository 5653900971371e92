// Stand-in for the grant permission helper (com.anthonycr.grant): answers from the permissions the
// app holds now. Not the real library.
package com.anthonycr.grant;

public abstract class PermissionsResultAction {
	public abstract void onGranted();

	public abstract void onDenied(String permission);
}
