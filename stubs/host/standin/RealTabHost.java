// Part of the host: lets TabHost run its own code under Robolectric, whose built-in shadow
// replaces it with a list of tab specs that draws no tabs.
package standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** Lets TabSpec keep its own indicator and content too. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
