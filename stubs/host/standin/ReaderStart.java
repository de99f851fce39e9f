// The reader's start: `mvn -q test -Dtest=ReaderStart`, with the update host stand-in running.
package standin;

import android.app.Activity;

import com.Zaltero.Mobile.PDF.NetLoaderHelper;
import com.Zaltero.Mobile.PDF.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderStart {
	/** The update document the host serves: this version is the newest, so no update is offered. */
	private static final String UPDATE = "<UpdateInfo><xmlVersion>1</xmlVersion>"
			+ "<readerNewestVersion>1.0</readerNewestVersion></UpdateInfo>";

	@Test
	public void start() throws Exception {
		UpdateHost.serve(UPDATE);
		Activity screen = Start.launch(WelcomeActivity.class,
				() -> NetLoaderHelper.mUpdatetFileState != 0);
		Start.show(screen, "reader-start.png");
	}
}
