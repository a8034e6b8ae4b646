/*
 * Both public checks pass a fixed package name to isInstalled. It returns true when the
 * PackageManager finds the package and false when the lookup throws NameNotFoundException.
 */
package com.brabetor.plugins;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Asks the PackageManager whether the client apps that the login plugin hands over to are
 * installed.
 */
public class Util {

	public static boolean isWeiboAppInstalled(Context context) {
		return isInstalled(context, "com.sina.weibo");
	}

	public static boolean isQQClientAvailable(Context context) {
		return isInstalled(context, "com.tencent.mobileqq");
	}

	private static boolean isInstalled(Context context, String packageName) {
		try {
			// Flags 0 asks for no extra package details, since only whether the lookup succeeds
			// matters.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
