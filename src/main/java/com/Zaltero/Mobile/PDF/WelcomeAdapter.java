/*
 * Supplies the welcome gallery's pages, inflating each page view once and then serving it from a
 * per-position cache. ReleaseCache clears the images and empties the cache, and later getView
 * calls inflate fresh pages.
 */
package com.Zaltero.Mobile.PDF;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.weibo.android.R;

/**
 * The pages of the welcome gallery, each an image in layout welcome_image.
 */
public class WelcomeAdapter extends BaseAdapter {
	private static final int[] PAGES = { R.drawable.welcome };
	private Context mContext;
	/**
	 * Holds one slot per entry in PAGES. getView ignores convertView, so each position keeps its
	 * own view.
	 */
	private View[] mCache = new View[PAGES.length];

	public WelcomeAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return PAGES.length;
	}

	@Override
	public Object getItem(int position) {
		return PAGES[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A page is built only on its first request or after ReleaseCache has emptied its slot.
		if (mCache[position] == null) {
			View page = LayoutInflater.from(mContext).inflate(R.layout.welcome_image, parent, false);
			((ImageView) page.findViewById(R.id.welcome_iv)).setImageResource(PAGES[position]);
			mCache[position] = page;
		}
		return mCache[position];
	}

	/**
	 * Clearing the drawable before dropping the view lets the image bitmap go even while the view
	 * is still attached.
	 */
	public void ReleaseCache() {
		for (int i = 0; i < mCache.length; i++) {
			if (mCache[i] != null) {
				((ImageView) mCache[i].findViewById(R.id.welcome_iv)).setImageDrawable(null);
				mCache[i] = null;
			}
		}
	}
}
