// Stand-in for the FBReader EPUB reader activity (org.geometerplus.android.fbreader.FBReader):
// shows the name of the book whose path it is given in the "BookPath" extra. Leaving, it does what
// the market's callers hand it "sourceFilePath" for, as the app's own readers do: it records the
// read of the book on the shelf and drops a decrypted copy.
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.Zaltero.bookmarket.BookMarketPlugInTool;

import java.io.File;

public class FBReader extends Activity {
	public static final String BOOK_PATH_KEY = "BookPath";
	private long mOpenTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOpenTime = System.currentTimeMillis();
		String bookPath = getIntent().getStringExtra(BOOK_PATH_KEY);
		TextView view = new TextView(this);
		view.setText(bookPath == null ? "" : new File(bookPath).getName());
		setContentView(view);
	}

	@Override
	protected void onDestroy() {
		String book = getIntent().getStringExtra(BOOK_PATH_KEY);
		String source = getIntent().getStringExtra(BookMarketPlugInTool.SOURCE_FILE_PATH);
		BookMarketPlugInTool tool = new BookMarketPlugInTool(this);
		if (source != null && !source.equals("")) {
			tool.mSaveReadRecord(source, 0, 0, System.currentTimeMillis() - mOpenTime, "epub");
			tool.mDeleteTmpFile(book);
		} else if (book != null) {
			tool.mSaveReadRecord(book, 0, 0, System.currentTimeMillis() - mOpenTime, "epub");
		}
		super.onDestroy();
	}
}
