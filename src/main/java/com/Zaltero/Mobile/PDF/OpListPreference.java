/*
 * Lets the user choose a link mode from a single-choice list that commits as soon as an item is
 * tapped. The constructor takes the stored mode index from the option manager and uses it for both
 * the initial value and the summary. The dialog has no OK button: a tap records the index,
 * simulates the positive button and dismisses. onDialogClosed then stores the value and summary,
 * and it always writes the index back through setLinkState.
 */
package com.Zaltero.Mobile.PDF;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.Zaltero.manager.IOptionManager;
import com.Zaltero.manager.OpManager;
import com.weibo.android.R;

public class OpListPreference extends ListPreference {

	private int mClickedDialogEntryIndex;
	private IOptionManager mOption;

	/**
	 * describe the mode of linked, 
	 */
	public static final int LINKSTATIC_NO_RESPOND = 0;
	public static final int LINKSTATIC_RESPOND_BUT_MARK = 1;
	public static final int LINKSTATIC_RESPOND_MARK = 2;
	
	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context of activity
	 * @param attrs
	 *            The attribute for this preference
	 * 
	 * */
	public OpListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The arrays are used as assigned: op_link_value supplies entries and op_link_title
		// supplies entry values, and the entry values are what the list and the summary show.
		super.setEntries(R.array.op_link_value);
		super.setEntryValues(R.array.op_link_title);
		
		mOption = OpManager.getOptionManager(context);
		int linkModel = mOption.getLinkedModel();
		
		// linkModel must lie within the array bounds, because it indexes the entry values here and
		// on the next line.
		super.setValueIndex(linkModel);
	
		String value = getEntryValues()[linkModel].toString();
		
		super.setSummary(value);
		
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context of activity
	 * 
	 */
	public OpListPreference(Context context) {
		this(context, null);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();

		if (entries == null || entryValues == null) {
			throw new IllegalStateException(
					"ListPreference requires an entries array and an entryValues array.");
		}

		// If the current value is not among the entry values (index -1), the stored link model is
		// used instead.
		mClickedDialogEntryIndex = getValueIndex();
		if (mClickedDialogEntryIndex < 0) {
			mClickedDialogEntryIndex = mOption.getLinkedModel();
		}

		builder.setSingleChoiceItems(entryValues, mClickedDialogEntryIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A tap records the index and reports the positive button, so that the
						// dismissal reaches onDialogClosed with positiveResult true.
						mClickedDialogEntryIndex = which;

						OpListPreference.this.onClick(dialog,
								DialogInterface.BUTTON_POSITIVE);
						dialog.dismiss();
					}
				});

		// With no OK button, the choice commits on the tap alone.
		builder.setPositiveButton(null, null);
	}

	private int getValueIndex() {
		return this.findIndexOfValue(this.getValue());
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult && mClickedDialogEntryIndex >= 0
				&& getEntries() != null) {
			// save the clicked value.
			String value = getEntryValues()[mClickedDialogEntryIndex]
					.toString();
			// A change listener can veto the new value and summary.
			if (callChangeListener(value)) {
				super.setValue(value);
				super.setSummary(value);
			}
		}
		// Runs on every close; after a cancel, the index written is the one prepared when the
		// dialog opened.
		OpManager.getOptionManager(getContext()).setLinkState(mClickedDialogEntryIndex);
	}
}
