// Stands in for the host's media framework: Robolectric's ShadowMediaPlayer plays only the files it
// has been told about, so this tells it a file's duration before the app's player plays it.
package standin;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class Media {
	/** Lets MediaPlayer.setDataSource(path) play path, durationMs long, prepared at once. */
	public static void know(String path, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}
}
