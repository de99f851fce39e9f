// The market's start: `mvn -q test -Dtest=MarketStart`, with the market's server stand-ins running.
// A first launch: the guide, turned to its last page and its go button, the welcome screen, which
// registers the device, then the shelf.
package standin;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.Zaltero.bookmarket.MainGuideActivity;
import com.weibo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketStart {
	/** The phone's IMEI, which the device registration sends. */
	public static final String IMEI = "860000000011234";

	@Test
	public void start() throws Exception {
		MarketHost.start();
		Start.install(IMEI);
		Activity guide = Start.launch(MainGuideActivity.class, () -> true);
		fling(guide);
		fling(guide);
		guide.findViewById(R.id.button).performClick();
		Start.show(Start.follow(guide, () -> true), "market-start.png");
	}

	/** A fling from right to left across the screen, which turns to the next page. */
	public static void fling(Activity activity) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 160, 200, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 200, 0));
	}
}
