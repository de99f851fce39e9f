// Stand-in for the FBReader EPUB reader activity (org.geometerplus.android.fbreader.FBReader):
// shows the name of the book whose path it is given in the "BookPath" extra.
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class FBReader extends Activity {
	public static final String BOOK_PATH_KEY = "BookPath";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String bookPath = getIntent().getStringExtra(BOOK_PATH_KEY);
		TextView view = new TextView(this);
		view.setText(bookPath == null ? "" : new File(bookPath).getName());
		setContentView(view);
	}
}
