/*
 * Shows a dialog in which the user recolours three slots by picking from a palette of nine
 * swatches. onBindDialogView loads the three slot colour numbers from OpManager, works out which
 * swatch each slot currently uses, and draws focused or plain drawables. Every click goes through
 * changeFocus. Tapping a slot moves the focus to that slot; tapping a swatch gives its colour to
 * the focused slot. Edits live only in mTopIds until onDialogClosed writes all three back on OK; a
 * cancel writes nothing.
 */
package com.Zaltero.Mobile.PDF;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.Zaltero.manager.OpManager;
import com.weibo.android.R;

import java.util.ArrayList;

public class OpColorPreference extends DialogPreference implements View.OnClickListener {

	private Context mContext;
	private ImageView mImgBtnFirst,mImgBtnSecond,mImgBtnThird;
	
	//The first,second and third.


	private ImageView mImgBtnBlack, mImgBtnBlue, mImgBtnBlueness, mImgBtnGreen,
			mImgBtnOrange, mImgBtnPurple, mImgBtnPink, mImgBtnRed,
			mImgBtnYellow;
	// default

	private OpManager mOpManager;
	private String mKey;
	/**
	 * Index of the focused slot, from 0 to 2; it starts at 0 and is not reset on rebind, so a
	 * reopened dialog focuses the slot that was focused last.
	 */
	private int mFocusTop;
	/**
	 * For each slot, the position in mImgBtnBottoms of the swatch holding that slot's colour.
	 */
	private int mFocusBottoms[];
	/**
	 * Colour numbers of the three slots, edited in place by swatch taps and persisted only on OK.
	 */
	private ArrayList<Integer> mTopIds;
	/**
	 * Palette colour numbers, in the same order as mImgBtnBottoms, so one index addresses both
	 * lists.
	 */
	private ArrayList<Integer> mBottomIds;
	private ArrayList<ImageView> mImgBtnTops,mImgBtnBottoms;

	public OpColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setTitle(mContext.getString(R.string.title_color));
		mKey = super.getKey();
		// A dialog layout is set only when the key equals key_color.
		if (mContext.getString(R.string.key_color).equals(mKey)) {
			setDialogLayoutResource(R.layout.color);
		}
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		
		mOpManager = OpManager.getOptionManager(mContext);

	}

	public OpColorPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public OpColorPreference(Context context) {
		this(context, null);
	}

	/**
	 * Runs each time the dialog is shown and rebuilds every list from OpManager, so edits from a
	 * cancelled session do not carry over.
	 */
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		mImgBtnFirst = (ImageView) view.findViewById(R.id.op_main_color_first);
		mImgBtnSecond = (ImageView) view.findViewById(R.id.op_main_color_second);
		mImgBtnThird = (ImageView) view.findViewById(R.id.op_main_color_third);
		
		
		mImgBtnBlack = (ImageView) view
				.findViewById(R.id.op_main_color_default_black);
		mImgBtnBlue = (ImageView) view
				.findViewById(R.id.op_main_color_default_blue);
		mImgBtnBlueness = (ImageView) view
				.findViewById(R.id.op_main_color_default_blueness);
		mImgBtnGreen = (ImageView) view
				.findViewById(R.id.op_main_color_default_green);
		mImgBtnOrange = (ImageView) view
				.findViewById(R.id.op_main_color_default_orange);
		mImgBtnPurple = (ImageView) view
				.findViewById(R.id.op_main_color_default_purple);
		mImgBtnPink = (ImageView) view
				.findViewById(R.id.op_main_color_default_pink);
		mImgBtnRed = (ImageView) view
				.findViewById(R.id.op_main_color_default_red);
		mImgBtnYellow = (ImageView) view
				.findViewById(R.id.op_main_color_default_yellow);
		
		
		/** initializing top Ids**/
		mTopIds = new ArrayList<Integer>();
		// Slot order first, second, third gives indices 0 to 2, which changeFocus and
		// onDialogClosed rely on.
		mTopIds.add(mOpManager.getImageFirst());
		mTopIds.add(mOpManager.getImageSecond());
		mTopIds.add(mOpManager.getImageThird());
		mTopIds.trimToSize();
		
		/** initializing bottom Ids**/
		mBottomIds = new ArrayList<Integer>();
		// This order must match the view order filled below, because the same index reads a colour
		// here and a view there.
		mBottomIds.add(mOpManager.getColorNumByRID(R.id.op_main_color_default_black));
		mBottomIds.add(mOpManager.getColorNumByRID(R.id.op_main_color_default_blue));
		mBottomIds.add(mOpManager.getColorNumByRID(R.id.op_main_color_default_blueness));
		mBottomIds.add(mOpManager.getColorNumByRID(R.id.op_main_color_default_green));
		mBottomIds.add(mOpManager.getColorNumByRID(R.id.op_main_color_default_orange));
		mBottomIds.add(mOpManager.getColorNumByRID(R.id.op_main_color_default_purple));
		mBottomIds.add(mOpManager.getColorNumByRID(R.id.op_main_color_default_pink));
		mBottomIds.add(mOpManager.getColorNumByRID(R.id.op_main_color_default_red));
		mBottomIds.add(mOpManager.getColorNumByRID(R.id.op_main_color_default_yellow));
		mBottomIds.trimToSize();
		
		/** putting top buttons into array list**/
		mImgBtnTops = new ArrayList<ImageView>();
		mImgBtnTops.add(mImgBtnFirst);
		mImgBtnTops.add(mImgBtnSecond);
		mImgBtnTops.add(mImgBtnThird);
		mImgBtnTops.trimToSize();
		
		/**putting bottom buttons into array list**/
		mImgBtnBottoms = new ArrayList<ImageView>();
		mImgBtnBottoms.add(mImgBtnBlack);
		mImgBtnBottoms.add(mImgBtnBlue);
		mImgBtnBottoms.add(mImgBtnBlueness);
		mImgBtnBottoms.add(mImgBtnGreen);
		mImgBtnBottoms.add(mImgBtnOrange);
		mImgBtnBottoms.add(mImgBtnPurple);
		mImgBtnBottoms.add(mImgBtnPink);
		mImgBtnBottoms.add(mImgBtnRed);
		mImgBtnBottoms.add(mImgBtnYellow);
		mImgBtnBottoms.trimToSize();
		
		/**getting relationship**/
		int index;
		// Maps each slot's colour number to a swatch resource id, then to a list position; for
		// example, a slot whose colour maps to the blue swatch gets 1.
		mFocusBottoms = new int[mTopIds.size()];
		for(int i = 0; i < mTopIds.size(); i++) {
			index = mOpManager.getRIdByColorNum(mTopIds.get(i));
			mFocusBottoms[i] = findId(index);
		}
		
		/**setting top colors**/
		int drawableId;
		for(int i = 0; i < mTopIds.size(); i++) {
			// Only the slot at mFocusTop gets the focused drawable.
			drawableId = mOpManager.getDrawableIdByColorNum(mTopIds.get(i), i==mFocusTop);
			mImgBtnTops.get(i).setImageDrawable(mContext.getResources().getDrawable(drawableId));
			mImgBtnTops.get(i).setOnClickListener(this);
		}

		/**setting bottom colors**/
		for(int i = 0; i < mBottomIds.size(); i++) {
			// Only the swatch holding the focused slot's colour is highlighted; with mFocusTop 0
			// and mFocusBottoms[0] equal to 3, the green swatch is drawn focused.
			drawableId = mOpManager.getDrawableIdByColorNum(mBottomIds.get(i), i==mFocusBottoms[mFocusTop]);
			mImgBtnBottoms.get(i).setImageDrawable(mContext.getResources().getDrawable(drawableId));
			mImgBtnBottoms.get(i).setOnClickListener(this);
		}
	}

	/**
	 * All twelve image views share this listener, so the clicked view's id decides the action.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		changeFocus(id);
	}

	private void changeFocus(int id) {
		
		// The value -1 means the clicked view is not one of the three slots, so it is treated as a
		// swatch.
		int focus = -1;
		if(mImgBtnFirst.getId() == id) {
			focus = 0;
		} else if(mImgBtnSecond.getId() == id) {
			focus = 1;
		} else if(mImgBtnThird.getId() == id) {
			focus = 2;
		}
		
		// A tap on the already focused slot does nothing; a swatch tap always passes, because
		// mFocusTop is never negative.
		if(focus != mFocusTop || focus < 0) {
			/**set the old focused color((bottom)) unfocused, Don't need changing relationship**/
			mImgBtnBottoms.get(mFocusBottoms[mFocusTop]).setImageDrawable(
					mContext.getResources().getDrawable(
							mOpManager.getDrawableIdByColorNum(
									mBottomIds.get(mFocusBottoms[mFocusTop]), 
									false))
									);
			// This branch moves the focus to another slot and leaves every colour unchanged.
			if(focus >= 0 && focus != mFocusTop) {
				/**set the old focused color((top)) unfocused**/
				mImgBtnTops.get(mFocusTop).setImageDrawable(
						mContext.getResources().getDrawable(
								mOpManager.getDrawableIdByColorNum(
										mTopIds.get(mFocusTop), 
										false))
										);
				/**set new focused color and change relationship**/
				mImgBtnTops.get(focus).setImageDrawable(
						mContext.getResources().getDrawable(
								mOpManager.getDrawableIdByColorNum(
										mTopIds.get(focus), 
										true))
										);
				mFocusTop = focus;
				// After the switch, the swatch of the newly focused slot's colour is highlighted.
				int index = mFocusBottoms[mFocusTop];
				mImgBtnBottoms.get(index).setImageDrawable(			
						mContext.getResources().getDrawable(
								mOpManager.getDrawableIdByColorNum(
										mBottomIds.get(index), 
										true))
										);
			} else {
				/**change top focused color and buttom, not change focus top**/
				int index = findId(id);
				if(index >= 0) {
					// For example, with slot 1 focused, tapping red (position 7) sets
					// mFocusBottoms[1] to 7 and mTopIds[1] to mBottomIds[7].
					mFocusBottoms[mFocusTop] = index;
					mTopIds.set(mFocusTop, mBottomIds.get(index));
				
					mImgBtnBottoms.get(index).setImageDrawable(			
							mContext.getResources().getDrawable(
									mOpManager.getDrawableIdByColorNum(
											mBottomIds.get(index), 
											true))
											);
				}
			
				// The slot is redrawn from the palette entry it now points to, which equals its
				// mTopIds value.
				mImgBtnTops.get(mFocusTop).setImageDrawable(
						mContext.getResources().getDrawable(
								mOpManager.getDrawableIdByColorNum(
										mBottomIds.get(
												mFocusBottoms[mFocusTop]), 
												true))
										);
			}
			
		}
	}
	
	/**
	 * Linear search over the nine swatches by view id, returning the position or -1; it serves
	 * both the resource ids from OpManager and the ids of clicked views.
	 */
	private int findId(int id) {
		for(int i = 0; i < mImgBtnBottoms.size(); i++) {
			if(mImgBtnBottoms.get(i).getId() == id) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Only OK persists the edits; mTopIds is filled by onBindDialogView, which has run for any
		// dialog that could be confirmed.
		if (positiveResult) {
			mOpManager.setImageFirst(mTopIds.get(0));
			mOpManager.setImageSecond(mTopIds.get(1));
			mOpManager.setImageThird(mTopIds.get(2));
		}
	}
}
