// The reader's start: `mvn -q test -Dtest=ReaderStart`, with the update host stand-in running.
// With -Dreader.pdf=FILE it puts the file on the storage card and opens it from the Files tab.
package standin;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;
import android.app.TabActivity;

import com.Zaltero.Mobile.PDF.NetLoaderHelper;
import com.Zaltero.Mobile.PDF.WelcomeActivity;
import com.Zaltero.bookmarket.BookMarketPlugInTool;
import com.weibo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderStart {
	/** The update document the host serves: this version is the newest, so no update is offered. */
	private static final String UPDATE = "<UpdateInfo><xmlVersion>1</xmlVersion>"
			+ "<readerNewestVersion>1.0</readerNewestVersion></UpdateInfo>";

	@Test
	public void start() throws Exception {
		UpdateHost.serve(UPDATE);
		// The PDF engine plug-in, installed where the app keeps it.
		Files.copy(Paths.get("target/native/libPDF.so"),
				new File(RuntimeEnvironment.getApplication().getFilesDir(), "libPDF.so").toPath());
		String pdf = System.getProperty("reader.pdf");
		File file = pdf == null ? null : new File(Environment.getExternalStorageDirectory(), new File(pdf).getName());
		if (file != null) {
			Files.copy(Paths.get(pdf), file.toPath());
		}
		Activity screen = Start.launch(WelcomeActivity.class,
				() -> NetLoaderHelper.mUpdatetFileState != 0);
		if (file != null) {
			((TabActivity) screen).getTabHost().setCurrentTab(1);
			ListView files = screen.findViewById(R.id.lvFileScan);
			for (int i = 0; i < files.getAdapter().getCount(); i++) {
				if (files.getAdapter().getItem(i).toString().equals(file.getPath())) {
					files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
				}
			}
			screen = Start.follow(screen, () -> false);
		}
		Start.show(screen, "reader-start.png");
	}
}
