package com.Zaltero.bookmarket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.Zaltero.AppState;

import org.robolectric.Robolectric;

import standin.MarketHost;

/** The market's screens as a user reaches them: the welcome screen to the shelf, then the menu. */
public final class Screens {
	/**
	 * The welcome screen run to the shelf it opens: it registers the device and, when name is
	 * not null, logs that saved account in.
	 */
	public static BookShelfMainActivity welcome(String name, String password) throws Exception {
		if (name != null) {
			MarketHost.addAccount(name, password);
			Market.prefs().edit().putString("username", name).putString("userpwd", password).commit();
		}
		BookWelcomeActivity welcome = Robolectric.buildActivity(BookWelcomeActivity.class).setup().get();
		AppState.settle(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(BookShelfMainActivity.class, shadowOf(welcome).getNextStartedActivity())
				.setup().get();
	}

	/** Taps the menu row of screen and returns the screen it starts, of the type given. */
	public static <T extends Activity> T open(Activity screen, int row, Class<T> type) {
		screen.findViewById(row).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
