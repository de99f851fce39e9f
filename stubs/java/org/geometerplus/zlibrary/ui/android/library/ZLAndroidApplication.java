// Stand-in for the FBReader library's application class (org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication).
package org.geometerplus.zlibrary.ui.android.library;

import android.app.Application;

public class ZLAndroidApplication extends Application {
	private static ZLAndroidApplication ourApplication;

	/** The running application; null before onCreate. */
	public static ZLAndroidApplication Instance() {
		return ourApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ourApplication = this;
	}
}
