/*
 * Checks the purchase-records screen opened from the shelf's menu while logged in. It first loads
 * the records address with type OP. Choosing the third kind in the header dialog reloads with type
 * TL and retitles the header. Back goes back in the WebView, except from a records page.
 * Market.reset runs before the test.
 */
package com.Zaltero.bookmarket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.Zaltero.bookmarket.util.HttpUtil;
import com.weibo.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BookMarketExpendActivityTest {
	@Before
	public void setUp() throws Exception {
		Market.reset();
	}

	/** Follows a link of the page shown, as the WebView does. */
	private static void follow(WebView web, String link) {
		// Hands the link to the WebView's client as a navigation would, without loading anything
		// in the shadow itself.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
	}

	@Test
	public void theRecordsOfTheKindChosenShowAndBackGoesBackInThePage() throws Exception {
		BookMarketExpendActivity bought = Screens.open(Screens.welcome("reader1", "secret"), R.id.bm_boughtbook,
				BookMarketExpendActivity.class);
		WebView web = bought.findViewById(R.id.baught_show_web);
		String records = HttpUtil.MARKET_ROOT_2
				+ "/web/product/TransationRecord!showTranRecordMain.action?saleOrderRel.consistType=";
		// The token comes from the stored tokenId, and this screen sends a fixed dpi of 320.
		String token = "&tokenId=" + Market.prefs().getString("tokenId", null) + "&dpi=320";
		assertEquals(records + "OP" + token, shadowOf(web).getLastLoadedUrl());

		TextView title = bought.findViewById(R.id.bm_baughtbook_topheader_text);
		title.performClick();
		// Item index 2 is the third choice, which maps to type TL.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(records + "TL" + token, shadowOf(web).getLastLoadedUrl());
		assertEquals(bought.getString(R.string.expendtotal), title.getText().toString());

		// Back goes back in the page, but not from the records page itself.
		shadowOf(web).setCanGoBack(true);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		follow(web, HttpUtil.MARKET_ROOT + "/web/square/V8Square!getGualityV8Main.action");
		bought.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		follow(web, records + "RP");
		bought.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// After a records address, back does not go back, so the count stays at 1.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}
}
