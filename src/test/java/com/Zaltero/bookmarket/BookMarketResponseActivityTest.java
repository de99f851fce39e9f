/*
 * Sends feedback from the response screens of a logged-in user and checks what the market host
 * receives. setUp marks the user registered, opens the feedback categories from the menu, clicks a
 * category and builds the detail screen from the intent it started. The counter label shows how
 * many characters remain of 300, and the tests follow it as text is appended or cleared, then
 * check a successful send, an empty text and a server refusal.
 */
package com.Zaltero.bookmarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.MarketHost;

@RunWith(RobolectricTestRunner.class)
public class BookMarketResponseActivityTest {
	/**
	 * Shared by both tests; the category chosen in setUp leaves it prefilled with that category's
	 * text.
	 */
	private BookMarketResponseDetailActivity detail;
	private EditText text;

	/** A logged-in user opens feedback from the menu and picks the first category. */
	@Before
	public void setUp() throws Exception {
		Market.reset();
		Market.prefs().edit().putBoolean("isregisted", true).commit();
		BookMarketResponseActivity categories = Screens.open(Screens.welcome("reader1", "secret"), R.id.bm_person_response,
				BookMarketResponseActivity.class);
		categories.findViewById(R.id.jiemianbumeiguan).performClick();
		detail = Robolectric.buildActivity(BookMarketResponseDetailActivity.class,
				shadowOf(categories).getNextStartedActivity()).setup().get();
		text = detail.findViewById(R.id.responsetxt);
	}

	/**
	 * Reads the remaining-character label, which the tests compare as text.
	 */
	private String counter() {
		return ((TextView) detail.findViewById(R.id.textcount)).getText().toString();
	}

	@Test
	public void feedbackIsSentAndLeadsBackToTheCategories() {
		// The prefilled category text is 6 characters long, so the counter shows 300 - 6 = 294.
		assertEquals("界面不美观,", text.getText().toString());
		assertEquals("294", counter());
		// Appending the 13 characters of "the dark menu" takes the counter from 294 to 281.
		text.append("the dark menu");
		assertEquals("281", counter());
		detail.findViewById(R.id.bm_response_commit).performClick();
		// Exactly one uploadError request must reach the host, with the prefilled text and the
		// appended words joined inside errorContent.
		assertEquals(1, MarketHost.received("uploadError").size());
		assertTrue(MarketHost.received("uploadError").get(0).contains("<errorContent>界面不美观,the dark menu</errorContent>"));
		assertEquals(detail.getString(R.string.bm_response_sucess), ShadowToast.getTextOfLatestToast());
		assertEquals(BookMarketResponseActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void emptyTextIsRefusedAndARefusalOfTheServerIsShown() {
		// Clicking the counter area clears the text, so all 300 characters are free again.
		detail.findViewById(R.id.textnumlinearlayout).performClick();
		assertEquals("300", counter());
		detail.findViewById(R.id.bm_response_commit).performClick();
		assertEquals(detail.getString(R.string.bm_nonecontent), ShadowToast.getTextOfLatestToast());
		// An empty text is refused on the device, so nothing reaches the host.
		assertTrue(MarketHost.received("uploadError").isEmpty());

		// The server no longer knows the login.
		MarketHost.reset();
		text.setText("the dark menu");
		detail.findViewById(R.id.bm_response_commit).performClick();
		assertEquals(detail.getString(R.string.bm_response_error), ShadowToast.getTextOfLatestToast());
		// After a refusal the detail screen stays open so the text can be sent again.
		assertFalse(detail.isFinishing());
	}
}
