// Part of the host: lets VideoView run its own code under Robolectric, over the host's display
// surface (DisplaySurface) and the platform's MediaPlayer; the built-in shadow would replace it and
// cannot stand on DisplaySurface.
package standin;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class RealVideoView extends DisplaySurface {
}
