// Stand-in for the grant permission helper (com.anthonycr.grant): answers from the permissions the
// app holds now. Not the real library.
package com.anthonycr.grant;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.v4.app.Fragment;

public class PermissionsManager {
	private static final PermissionsManager instance = new PermissionsManager();

	public static PermissionsManager getInstance() {
		return instance;
	}

	/** Whether the app holds the Android permission. */
	public boolean hasPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	/** onGranted() when all are held, else onDenied() with the first one missing. */
	public void requestPermissionsIfNecessaryForResult(Fragment fragment, String[] permissions, PermissionsResultAction action) {
		for (String permission : permissions) {
			if (!hasPermission(fragment.getActivity(), permission)) {
				action.onDenied(permission);
				return;
			}
		}
		action.onGranted();
	}
}
