package com.Zaltero;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.Zaltero.bookmarket.BookMarketPlugInTool;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.UpdateHost;

/**
 * What every test of the app starts from: storage mounted, the engine plug-in installed, no
 * singleton left by another test.
 */
public final class AppState {
	private static final String[][] SINGLETONS = {
			{ "com.Zaltero.manager.FileScanManager", "fileScanManager" },
			{ "com.Zaltero.manager.HistoryManager", "historyManager" },
			{ "com.Zaltero.manager.HobbyManager", "hobbyManager" },
			{ "com.Zaltero.manager.OpManager", "optionManager" },
			{ "com.Zaltero.manager.OutLineManager", "outLineManager" },
			{ "com.Zaltero.manager.OutLineManager", "outLineListener" },
			{ "com.Zaltero.manager.BookMarkManager", "bookMarkManagerEx" },
			{ "com.Zaltero.Mobile.PDF.NetLoaderHelper", "mHandler" } };

	public static void reset() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UpdateHost.serve("");
		for (String[] singleton : SINGLETONS) {
			Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		Field folder = Class.forName("com.Zaltero.manager.FileScanManager").getDeclaredField("curFolder");
		folder.setAccessible(true);
		folder.set(null, new StringBuffer());
		// The PDF engine plug-in, installed where the app keeps it.
		BookMarketPlugInTool.soPath = "";
		Files.copy(Paths.get("target/native/libPDF.so"),
				new File(RuntimeEnvironment.getApplication().getFilesDir(), "libPDF.so").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/** Runs the main looper, in steps of half a second, until done holds or ten seconds pass. */
	public static void settle(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
