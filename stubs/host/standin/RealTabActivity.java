// Part of the host: lets TabActivity.getTabHost() return the TabHost of the activity's layout
// under Robolectric, whose built-in shadow hands out a detached one.
package standin;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivityGroup {
}
