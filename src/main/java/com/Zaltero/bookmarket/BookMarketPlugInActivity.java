/*
 * Shows the list of reader plug-ins as the content pane of a two-pane scrolling layout inherited
 * from ScrollDemoActivity, with a transparent view as the other pane. onCreate builds the plug-in
 * names, then the views and adapter, then the button listeners, and last hands the panes to the
 * inherited scroll view; each step uses fields the one before filled. BookPlugInAdapter draws each
 * row, and tapping a row opens BookMarketPlugInDetailActivity with a lower-case type name picked
 * from the row position. One header button is passed to mScrollView.clickMenuBtn and the other to
 * the inherited bookMarketClickListener.
 */
package com.Zaltero.bookmarket;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Zaltero.bookmarket.scroll.ScrollDemoActivity;
import com.Zaltero.bookmarket.scroll.SizeCallBackForMenu;
import com.weibo.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookMarketPlugInActivity extends ScrollDemoActivity {

	/**
	 * Display names in list order; this order must match the position-to-type switch in
	 * PlugInListItemOnClickListener, or a row opens the wrong detail page.
	 */
	private ArrayList<String> PLUGINS;
	private BookPlugInAdapter mPlugInAdapter;
	private ListView mPlugInList;
	/**
	 * One map per plug-in holding only the "PlugInName" key; the adapter keeps this same list and
	 * reads that key for each row.
	 */
	private List<Map<String, String>> mPlugIns;
	
	private View mPluginView;
	private Button mPersionbtn;
	private Button mSquareBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivityState = 14;
		
		mPluginView = mInflater.inflate(R.layout.bm_plugin, null);
		
		initData();
		initViews();
		bindOnClickListeners();
		
		View leftView = new View(this);
		leftView.setBackgroundColor(Color.TRANSPARENT);

		// The transparent view goes first and the plug-in page second; they go to the scroll view
		// together with the menu button and list, which initViews must already have filled.
		mChildren = new View[] { leftView, mPluginView };
		
		mScrollView.initViews(mChildren, new SizeCallBackForMenu(mPersionbtn), mPlugInList);
		mScrollView.setMenuBtn(mPersionbtn);
	}
	
	private void initData() {
		PLUGINS = new ArrayList<String>();
		PLUGINS.add("PDF");
		PLUGINS.add("MP3");
		PLUGINS.add("MP4");
		PLUGINS.add("TXT");
		PLUGINS.add("EPUB");
		
		mPlugIns = new ArrayList<Map<String, String>>();
		
		int PlugInCount = PLUGINS.size();
		for (int i = 0; i < PlugInCount; i++) {
			Map<String, String> mPlugIn = new HashMap<String, String>();
			mPlugIn.put("PlugInName", PLUGINS.get(i));
			mPlugIns.add(mPlugIn);
		}
	}
	
	private void initViews() {
		mPersionbtn = (Button) mPluginView.findViewById(R.id.bm_person);
		mSquareBtn = (Button) mPluginView.findViewById(R.id.bm_booksquare);
		
		mPlugInList = (ListView) mPluginView.findViewById(R.id.bm_pluginlist);
		// Needs mPlugIns, so initData must run before this method.
		mPlugInAdapter = new BookPlugInAdapter(this, mPlugIns);
		mPlugInList.setAdapter(mPlugInAdapter);
		mPlugInList.setDivider(null);
	}
	
	private void bindOnClickListeners() {
		mPersionbtn.setOnClickListener(new BookMarketPlugInOnClickListener());
		mSquareBtn.setOnClickListener(new BookMarketPlugInOnClickListener());
	}

	/**
	 * One class serves both header buttons and tells them apart by view id; any other id does
	 * nothing.
	 */
	private class BookMarketPlugInOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			Intent intent = new Intent();
			switch (id) {
			case R.id.bm_person:
				mScrollView.clickMenuBtn();
				break;
			case R.id.bm_booksquare:
				bookMarketClickListener(BookMarketPlugInActivity.this);
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * Wraps the activity's own mPlugIns list; getItem returns the row's map and the item id is
	 * just the position.
	 */
	private class BookPlugInAdapter extends BaseAdapter {

		private List<Map<String, String>> mPlugIn;
		private Context mContext;
		
		public BookPlugInAdapter(Context context, List<Map<String, String>> plugins) {
			mContext = context;
			mPlugIn = plugins;
		}
		@Override
		public int getCount() {
			return mPlugIn.size();
		}

		@Override
		public Object getItem(int position) {
			return mPlugIn.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row is inflated and its two child views cached in a ViewHolder tag only when there
			// is no recycled row; a recycled row gets its holder back from the tag.
			if (null == convertView) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.bm_plugin_listitem, null);
				holder = new ViewHolder();
				holder.mPlugInImage = (ImageView) convertView.findViewById(R.id.bm_plugin_Icon);
				holder.mPlugInNameTxt = (TextView) convertView.findViewById(R.id.bm_plugin_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String mPlugInName = mPlugIn.get(position).get("PlugInName");
			holder.mPlugInNameTxt.setText(mPlugInName);
			
			// The icon is chosen by comparing the converted name with lower-case type strings; a
			// name matching none of them leaves the image background a reused row already had.
			mPlugInName = BookMarketCommonTool.convertFileType(mPlugInName);
			if ("pdf".equals(mPlugInName)) {
				holder.mPlugInImage.setBackgroundResource(R.drawable.pdf_plugin);
			} else if ("epub".equals(mPlugInName)) {
				holder.mPlugInImage.setBackgroundResource(R.drawable.epub_plugin);
			} else if ("mp3".equals(mPlugInName)) {
				holder.mPlugInImage.setBackgroundResource(R.drawable.mp3_plugin);
			} else if ("mp4".equals(mPlugInName)) {
				holder.mPlugInImage.setBackgroundResource(R.drawable.mp4_plugin);
			} else if ("txt".equals(mPlugInName)) {
				holder.mPlugInImage.setBackgroundResource(R.drawable.txt_plugin);
			}
			
			// A fresh listener is set on every bind because a recycled row still carries the
			// listener for the position it showed before.
			convertView.setOnClickListener(new PlugInListItemOnClickListener(position));
			
			// Rows 0, 2 and 4 get the white drawable and rows 1 and 3 the black one.
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.drawable.listitem_white);
			} else {
				convertView.setBackgroundResource(R.drawable.listitem_black);
			}
			return convertView;
		}
		
	}
	
	private class ViewHolder {
		private ImageView mPlugInImage;
		private TextView mPlugInNameTxt;
	}
	
	/**
	 * Maps a row position to the string the detail page reads from the "typename" extra, for
	 * example position 2 gives "mp4"; a position above 4 leaves mType null.
	 */
	private class PlugInListItemOnClickListener implements View.OnClickListener {
		private String mType;
		
		public PlugInListItemOnClickListener(int position) {
			switch(position) {
			case 0:
				mType = "pdf";
				break;
			case 1:
				mType = "mp3";
				break;
			case 2:
				mType = "mp4";
				break;
			case 3:
				mType = "txt";
				break;
			case 4:
				mType = "epub";
				break;
			}
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(BookMarketPlugInActivity.this, BookMarketPlugInDetailActivity.class);
			intent.putExtra("typename", mType);
			startActivity(intent);
		}
	}
}
