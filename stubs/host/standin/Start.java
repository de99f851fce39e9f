// The host's part of the start: runs a program under Robolectric from its launcher activity,
// follows the activities it starts, then prints the texts of the screen it reaches and writes
// a PNG of it under target/.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class Start {

	/** Starts the launcher activity and returns the screen it leads to. */
	public static Activity launch(Class<? extends Activity> launcher, BooleanSupplier settled)
			throws InterruptedException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return follow(Robolectric.buildActivity(launcher, intent).setup().get(), settled);
	}

	/**
	 * Waits up to five seconds for settled, then starts each activity that the screen starts in
	 * turn, giving each five seconds to start the next or two to draw, and returns the last.
	 */
	public static Activity follow(Activity activity, BooleanSupplier settled) throws InterruptedException {
		run(settled, 50);
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
			Activity started = activity = Robolectric.buildActivity(classOf(next), next).setup().get();
			run(() -> shadowOf(started).peekNextStartedActivity() != null, 50);
		}
		return activity;
	}

	/** Runs the main looper in steps of a tenth of a second, of real and of looper time. */
	private static void run(BooleanSupplier settled, int steps) throws InterruptedException {
		for (int i = 0; i < steps && !settled.getAsBoolean(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Grants the permissions the manifest asks for, as a user does at install, and gives the
	 * phone its IMEI and, on Wi-Fi, the address 127.0.0.1.
	 */
	public static void install(String imei) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(imei);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Prints the visible texts of the activity's window and writes its picture to target/png. */
	public static void show(Activity activity, String png) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getName());
		printTexts(root);
		Bitmap window = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Drawable background = root.getBackground();
		root.setBackground(null);
		root.draw(new Canvas(window));
		root.setBackground(background);
		// The surfaces lie between the window's background and its views, as a device composes them.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas screen = new Canvas(bitmap);
		if (background != null) {
			background.setBounds(0, 0, window.getWidth(), window.getHeight());
			background.draw(screen);
		}
		drawSurfaces(root, screen);
		screen.drawBitmap(window, 0, 0, null);
		File out = new File("target", png);
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Picture: " + out.getAbsolutePath());
	}

	private static void drawSurfaces(View view, Canvas screen) {
		if (view instanceof SurfaceView && DisplaySurface.contentOf((SurfaceView) view) != null) {
			int[] at = new int[2];
			view.getLocationInWindow(at);
			screen.drawBitmap(DisplaySurface.contentOf((SurfaceView) view), at[0], at[1], null);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				drawSurfaces(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
