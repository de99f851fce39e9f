/*
 * A single shared manager fills a ListView with bookmark nodes for the current document's outline,
 * one row per node. The caller sets the ListView and the node list, then reflashOutLine binds the
 * adapter and redraws it. A row whose node has children shows an icon; tapping it asks the static
 * listener for that node's children and swaps them in as the new list. When the new nodes sit at
 * level 1 or deeper, a ".." entry is put first. Each row bind reads the manager's list, its shared
 * text buffer and the application's document.
 */
package com.Zaltero.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Zaltero.Mobile.PDF.ZalteroApplication;
import com.Zaltero.Native.BookMarkNode;
import com.Zaltero.common.CommonStatic;
import com.weibo.android.R;

import java.util.ArrayList;

public class OutLineManager {

	// PrivateData
	private int outLineItem;
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<BookMarkNode> bookMarkNodes;
	private ArrayList<BookMarkNode> bookMarkNodeOfChilds;
	private int recieveInt;
	private StringBuffer recieveString;
	/**
	 * One shared "go up" node that is inserted at the head of any child list at level 1 or deeper.
	 */
	private BookMarkNode upBookMarkNode;

	private ZalteroApplication fapp;

	private OutLineAdapter outLineAdapter;
	private ListView lvOutLine;
	private static OutLineManager outLineManager;
	private static OutLineListener outLineListener;

	private OutLineManager(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		outLineItem = R.layout.bm_ot_item;
		recieveInt = 0;
		recieveString = new StringBuffer();
		upBookMarkNode = BookMarkNode.CreateEmptyNodeForLiubin();
		// getView draws any node with a level below zero as the ".." row rather than as a
		// bookmark.
		upBookMarkNode.nodeLevel = -1;

		// The context must be an Activity, or this cast throws ClassCastException.
		fapp = (ZalteroApplication) ((Activity) context).getApplication();
		outLineAdapter = new OutLineAdapter();
	}

	/**
	 * The most recent caller's context is kept for inflation and resources.
	 */
	public static OutLineManager getOutLineManager(Context context) {
		if (outLineManager == null) {
			outLineManager = new OutLineManager(context);
		} else if (outLineManager.context != context) {
			outLineManager.context = context;
			outLineManager.inflater = LayoutInflater.from(context);
		}
		return outLineManager;
	}

	public void setLvOutLine(ListView lvOutLine) {
		this.lvOutLine = lvOutLine;
	}

	public void setBookMarkNodes(ArrayList<BookMarkNode> bookMarkNodes) {
		// A null list becomes an empty one, so getCount returns 0 instead of the adapter failing.
		if (bookMarkNodes == null) {
			Log.e("OUTLINEMANAGER", "setBookMarkNodes--bookMarkNodes : is null");
			this.bookMarkNodes = new ArrayList<BookMarkNode>();
		} else {
			this.bookMarkNodes = bookMarkNodes;
		}
	}

	public BookMarkNode getBookMardNode(int position) {
		// This returns null only when no list was ever set; an out-of-range position throws.
		return bookMarkNodes == null ? null : bookMarkNodes.get(position);
	}

	public static void setOutLineManager(OutLineManager outLineManager) {
		OutLineManager.outLineManager = outLineManager;
	}

	public static void setOutLineListener(OutLineListener outLineListener) {
		OutLineManager.outLineListener = outLineListener;
	}

	public static OutLineListener getOutLineListener() {
		return outLineListener;
	}

	/**
	 * setLvOutLine must be called first, because lvOutLine is used here without a null check.
	 */
	public void reflashOutLine() {
		lvOutLine.setAdapter(outLineAdapter);
		outLineAdapter.notifyDataSetChanged();
	}

	private class OutLine {

		public ImageView imageBefore;

		public TextView filename;

		public TextView destPage;

		public ImageView imageAfter;
	}

	public class OutLineAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return bookMarkNodes == null ? 0 : bookMarkNodes.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			OutLine outLine;
			if (convertView == null) {
				convertView = inflater.inflate(outLineItem, null);
				outLine = new OutLine();

				outLine.imageBefore = (ImageView) convertView
						.findViewById(R.id.OutLineItem_OutLineBeforeImage);
				outLine.filename = (TextView) convertView
						.findViewById(R.id.OutLineItem_OutLineFileName);
				outLine.destPage = (TextView) convertView
						.findViewById(R.id.OutLineItem_DestPage);
				outLine.imageAfter = (ImageView) convertView
						.findViewById(R.id.outLineItem_OutLineAfterImage);

				convertView.setTag(outLine);
			} else {
				outLine = (OutLine) convertView.getTag();
			}

			// A negative level marks the "go up" entry
			if ((bookMarkNodes.get(position)).nodeLevel < 0) {
				outLine.imageBefore
						.setImageBitmap(BitmapFactory.decodeResource(context
								.getResources(), R.drawable.outline_up));
				outLine.filename.setText("..");
				outLine.destPage.setText(null);
				outLine.imageAfter.setVisibility(View.INVISIBLE);
			} else {
				outLine.imageBefore
						.setImageBitmap(BitmapFactory.decodeResource(context
								.getResources(), R.drawable.default_pdf_draw));

				// One buffer serves every row, so it is emptied before each title is appended.
				CommonStatic.clearStringBuffer(recieveString);
				
				recieveString.append(bookMarkNodes.get(position)
						.getBookMarkTitle(fapp.getZalteroDocument()));

				// Titles over 20 characters are shortened by cutFilenameToAdapter; for example, a
				// title of 25 characters is cut, while one of exactly 20 is shown whole.
				if (recieveString.toString().length() > 20) {
					String temp = CommonStatic.cutFilenameToAdapter(recieveString.toString());
					outLine.filename.setText(temp);
				} else {
					outLine.filename.setText(recieveString);
				}

				// The destination page is zero-based, so page 0 is shown as "1".
				outLine.destPage.setText(Integer.toString((bookMarkNodes.get(position)
				  .getBookMarkDestPage(fapp.getZalteroDocument()) + 1)));
				outLine.imageAfter
						.setImageBitmap(BitmapFactory.decodeResource(context
								.getResources(), R.drawable.has_child));

				if ((bookMarkNodes.get(position)
						.hasChild(fapp.getZalteroDocument()))) {
					outLine.imageAfter.setVisibility(View.VISIBLE);
					// The click handler captures the position at bind time and looks the node up
					// again only when the icon is clicked.
					outLine.imageAfter.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (outLineListener != null) {
								BookMarkNode thisnode = bookMarkNodes
										.get(position);
								// The list is cleared in place, so a list passed to
								// setBookMarkNodes is emptied as well.
								bookMarkNodes.clear();
								bookMarkNodes = outLineListener
										.updateOutLineAdapter(thisnode);
								// The listener must return at least one node for get(0) to work;
								// for example, a list of level-2 children gets ".." as its first
								// row.
								if (bookMarkNodes.get(0).nodeLevel >= 1) {
									bookMarkNodes.add(0, upBookMarkNode);
								}
								notifyDataSetChanged();
							}
						}
					});

				} else {
					// INVISIBLE hides the icon but keeps its space in the row layout.
					outLine.imageAfter.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}
	}
}
