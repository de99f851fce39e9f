/*
 * Checks that the options screen stores each choice in OpManager as soon as it is made, but copies
 * the values into the application's fields only when Back finishes the screen. Helpers find a
 * preference's row in the list adapter by identity and click it, then reach its dialog through
 * DialogPreference.getDialog and press OK. Drawables are compared by the resource id they were
 * created from. setUp resets the shared state first, so OpManager starts with no leftover
 * instance.
 */
package com.Zaltero.Mobile.PDF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.Zaltero.manager.OpManager;
import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActOptionExTest {
	/**
	 * The value OpManager stores after the default green swatch is chosen; it later reaches the
	 * application's second pencil colour.
	 */
	private static final int GREEN = 0xFF20E915;

	private ActOptionEx activity;

	@Before
	public void setUp() throws Exception {
		com.Zaltero.AppState.reset();
		activity = Robolectric.buildActivity(ActOptionEx.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the row of the preference with this key in the options list. */
	private Preference tap(int key) {
		// Clicks through the ListView instead of calling the preference, so the screen's own click
		// path opens the dialog. The test fails if the key has no row.
		Preference preference = activity.findPreference(activity.getString(key));
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return preference;
			}
		}
		fail("no row for " + activity.getString(key));
		return null;
	}

	private static AlertDialog dialogOf(Preference preference) {
		AlertDialog dialog = (AlertDialog) ((DialogPreference) preference).getDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Pressing OK and idling the looper must close the dialog.
	 */
	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	/**
	 * Reads the resource id the dialog's image was created from, so selected and unselected states
	 * can be told apart.
	 */
	private static int shownDrawable(AlertDialog dialog, int id) {
		return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void optionsChosenInTheScreenReachTheAppOnBack() {
		ZalteroApplication fapp = (ZalteroApplication) activity.getApplication();
		OpManager options = OpManager.getOptionManager(activity);

		// Second pencil colour: focus the second slot, take green from the palette.
		AlertDialog colors = dialogOf(tap(R.string.key_color));
		// The first slot starts selected. Focusing the second slot and taking green moves the
		// selected marker to that slot and to the green swatch.
		assertEquals(R.drawable.pencil_color_yellow_selected, shownDrawable(colors, R.id.op_main_color_first));
		colors.findViewById(R.id.op_main_color_second).performClick();
		colors.findViewById(R.id.op_main_color_default_green).performClick();
		assertEquals(R.drawable.pencil_color_yellow, shownDrawable(colors, R.id.op_main_color_first));
		assertEquals(R.drawable.pencil_color_green_selected, shownDrawable(colors, R.id.op_main_color_second));
		assertEquals(R.drawable.pencil_color_green_selected, shownDrawable(colors, R.id.op_main_color_default_green));
		ok(colors);

		// Brightness previews on this window while the bar moves.
		AlertDialog brightness = dialogOf(tap(R.string.key_brightness));
		((SeekBar) brightness.findViewById(R.id.brightness_seekbar)).setProgress(90);
		// Moving the bar previews on this activity's window: progress 90 gives a screenBrightness
		// of 0.91.
		assertEquals(0.91f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		ok(brightness);

		// Progress 40 here later becomes the application's pencil opacity.
		AlertDialog openness = dialogOf(tap(R.string.key_openness));
		((SeekBar) openness.findViewById(R.id.openness_pencil_seekbar)).setProgress(40);
		ok(openness);

		// Link mode 0: tapping the first row chooses it and closes the list.
		Preference link = tap(R.string.key_link_model);
		// Tapping row 0 picks link mode 0, closes the list, and sets the summary to the first
		// op_link_title entry.
		AlertDialog links = dialogOf(link);
		ListView rows = links.getListView();
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getItemIdAtPosition(0));
		idle();
		assertFalse(links.isShowing());
		assertEquals(activity.getResources().getStringArray(R.array.op_link_title)[0], link.getSummary().toString());

		// A single tap turns the Bezier option on, which later gives g_AnnotPencilUsebezier a
		// value of 1.
		tap(R.string.key_beziercurve);

		// Stored at once, but the application still has its old values.
		assertEquals(GREEN, options.getImageSecond());
		assertEquals(0xFFFEE800, options.getImageFirst());
		assertEquals(90, options.getBrightness());
		assertEquals(40, options.getPencilOpenness());
		assertEquals(0, options.getLinkState());
		assertTrue(options.getBezierCurve());
		assertEquals(0xFF0033FF, fapp.g_AnnotPencil_ColorSecond);
		assertTrue(fapp.g_HandleLink);

		// Back is sent as a down and an up event, the way a device sends it; only after this do
		// the application fields change.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();

		assertTrue(activity.isFinishing());
		// Every option is copied on Back, including untouched ones such as highlight opacity 80
		// and reflow flags 0. Link mode 0 turns g_HandleLink off.
		assertEquals(0xFFFEE800, fapp.g_AnnotPencil_ColorFirst);
		assertEquals(GREEN, fapp.g_AnnotPencil_ColorSecond);
		assertEquals(0xFF000000, fapp.g_AnnotPencil_ColorThird);
		assertEquals(90, fapp.g_BrightNess);
		assertEquals(40, fapp.g_AnnotPencil_Opacity);
		assertEquals(80, fapp.g_AnnotHighlight_Opacity);
		assertFalse(fapp.g_HandleLink);
		assertEquals(1, fapp.g_AnnotPencilUsebezier);
		assertEquals(0, fapp.g_ReflowFlags);
	}
}
