/*
 * Edits either screen brightness or three opacity values (pencil, highlight, note), depending on
 * the preference key. The key chooses the dialog layout, and onBindDialogView tells the two cases
 * apart by whether the brightness seek bar is present. Brightness is written and applied to the
 * Activity live while dragging, and a cancel restores the value saved in mBGNum. The opacities
 * stay in fields until OK writes them; a cancel reloads them. updateView rebuilds the summary
 * after construction and after each close.
 */
package com.Zaltero.Mobile.PDF;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Zaltero.manager.IOptionManager;
import com.Zaltero.manager.OpManager;
import com.weibo.android.R;

public class OpSeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener, DialogInterface.OnDismissListener {

	private String mKey;

	private Context mContext;

	/**
	 * Views that belong to the layout not in use remain null, and onDialogClosed uses that to skip
	 * them.
	 */
	private TextView mTextView, mTVPencil, mTVHigh, mTvNote;

	private SeekBar mSeekBarBright, mSeekBarPencil, mSeekBarHighlight,
			mSeekBarNote;

	/**
	 * mBGNum is the last confirmed brightness, used to undo live changes on cancel; the other
	 * three are pending opacity values.
	 */
	private int mBGNum, mOpPencilNum, mOpHighNum, mOpNoteNum;

	private IOptionManager mOption;

	public OpSeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mKey = super.getKey();

		if (mContext.getString(R.string.key_brightness).equals(mKey)) {
			setDialogLayoutResource(R.layout.brightness_dialog);
		} else if (mContext.getString(R.string.key_openness).equals(mKey)) {
			setDialogLayoutResource(R.layout.openness_dialog);
		}

		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		mOption = OpManager.getOptionManager(mContext);
		mBGNum = OpManager.getOptionManager(context).getBrightness();
		// A negative stored brightness falls back to 50; for example, -1 becomes 50.
		mBGNum = (mBGNum < 0) ? 50 : mBGNum;
		mOpPencilNum = OpManager.getOptionManager(context).getPencilOpenness();
		mOpHighNum = OpManager.getOptionManager(context)
				.getHighlightOpenness();
		mOpNoteNum = OpManager.getOptionManager(context).getNoteOpenness();
		updateView();
	}

	public OpSeekBarPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public OpSeekBarPreference(Context context) {
		this(context, null);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		/* brightness */
		mSeekBarBright = (SeekBar) view.findViewById(R.id.brightness_seekbar);
		if (mSeekBarBright != null) {
			// The listener is attached before setProgress, so onProgressChanged may fire; on first
			// bind mTextView is still null, and the check there skips the write.
			mSeekBarBright.setOnSeekBarChangeListener(this);
			mSeekBarBright.setProgress(mBGNum);
			mTextView = (TextView) view.findViewById(R.id.brightness_progress);
			mTextView.setText(getProgressByFormat(mBGNum));
		} else {
			/* openness... */
			mSeekBarPencil = (SeekBar) view
					.findViewById(R.id.openness_pencil_seekbar);
			if (mSeekBarPencil != null) {
				// For the opacity bars, progress is set before the listener is attached, so the
				// initial values do not pass through onProgressChanged.
				mSeekBarPencil.setProgress(mOpPencilNum);
				mTVPencil = (TextView) view
						.findViewById(R.id.openness_pencil_progress);
				mTVPencil.setText(getOpPencilByFormat(mOpPencilNum));
			}
			mSeekBarPencil.setOnSeekBarChangeListener(this);

			mSeekBarHighlight = (SeekBar) view
					.findViewById(R.id.openness_highlight_seekbar);
			if (mSeekBarHighlight != null) {
				mSeekBarHighlight.setProgress(mOpHighNum);
				mTVHigh = (TextView) view
						.findViewById(R.id.openness_highlight_progress);
				mTVHigh.setText(getOpHighByFormat(mOpHighNum));
			}
			mSeekBarHighlight.setOnSeekBarChangeListener(this);

			mSeekBarNote = (SeekBar) view
					.findViewById(R.id.openness_note_seekbar);
			if (mSeekBarNote != null) {
				mSeekBarNote.setProgress(mOpNoteNum);
				mTvNote = (TextView) view
						.findViewById(R.id.openness_note_progress);
				mTvNote.setText(getOpNoteByFormat(mOpNoteNum));
			}
			mSeekBarNote.setOnSeekBarChangeListener(this);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		int seekBarId = seekBar.getId();
		switch (seekBarId) {
		case R.id.brightness_seekbar:
			if (mTextView != null) {
				// Brightness is saved and applied immediately, which requires mContext to be an
				// Activity.
				OpManager.getOptionManager(mContext).setBrightness(progress);
				mOption.setActionBrightness((Activity) mContext);
				String pss = getProgressByFormat(progress);
				mTextView.setText(pss);
			}
			break;
		case R.id.openness_pencil_seekbar:
			if (mTVPencil != null) {
				// Opacity is only held in the field until the dialog closes with OK.
				mOpPencilNum = progress;
				mTVPencil.setText(getOpPencilByFormat(mOpPencilNum));
			}
			break;
		case R.id.openness_highlight_seekbar:
			if (mTVHigh != null) {
				mOpHighNum = progress;
				mTVHigh.setText(getOpHighByFormat(mOpHighNum));
			}
			break;
		case R.id.openness_note_seekbar:
			if (mTvNote != null) {
				mOpNoteNum = progress;
				mTvNote.setText(getOpNoteByFormat(mOpNoteNum));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Builds prefix + number + suffix from string resources, for example brightness_prev + "70" +
	 * brightness_rear, and returns null when there is no context.
	 */
	private String getProgressByFormat(int progress) {
		return (mContext == null) ? null : mContext
				.getString(R.string.brightness_prev) + progress
				+ mContext.getString(R.string.brightness_rear);
	}
	
	private String getOpPencilByFormat(int progress) {
		return (mContext == null) ? null : mContext
				.getString(R.string.openness_pencil_prev) + progress
				+ mContext.getString(R.string.openness_rear);
	}
	
	private String getOpHighByFormat(int progress) {
		return (mContext == null) ? null : mContext
				.getString(R.string.openness_highlight_prev) + progress
				+ mContext.getString(R.string.openness_rear);
	}
	
	private String getOpNoteByFormat(int progress) {
		return (mContext == null) ? null : mContext
				.getString(R.string.openness_note_prev) + progress
				+ mContext.getString(R.string.openness_rear);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (mSeekBarBright != null) {
			if (positiveResult) {
				// On OK, the live value already saved becomes the new baseline; on cancel, the
				// baseline is restored and applied again.
				mBGNum = OpManager.getOptionManager(mContext).getBrightness();
			} else {
				OpManager.getOptionManager(mContext).setBrightness(mBGNum);
				mOption.setActionBrightness((Activity) mContext);
			}
		}

		if (mSeekBarPencil != null) {
			// OK writes the pending opacity; cancel discards it by reloading the stored value, and
			// the same holds for the two bars below.
			if (positiveResult) {
				OpManager.getOptionManager(mContext).setPencilOpenness(
						mOpPencilNum);
			} else {
				mOpPencilNum = OpManager.getOptionManager(mContext)
						.getPencilOpenness();
			}
		}
		if (mSeekBarHighlight != null) {
			if (positiveResult) {
				OpManager.getOptionManager(mContext).setHighlightOpenness(
						mOpHighNum);
			} else {
				mOpHighNum = OpManager.getOptionManager(mContext)
						.getHighlightOpenness();
			}
		}
		if (mSeekBarNote != null) {
			if (positiveResult) {
				OpManager.getOptionManager(mContext).setNoteOpenness(mOpNoteNum);
			} else {
				mOpNoteNum = OpManager.getOptionManager(mContext)
						.getNoteOpenness();
			}
		}
		updateView();
	}

	/**
	 * The summary shows the brightness number, or all three opacities joined with their labels,
	 * depending on the key.
	 */
	private void updateView() {
		if (mContext != null) {
			if (mContext.getString(R.string.key_brightness).equals(mKey)) {
				setSummary(mContext.getString(R.string.brightness_summery)
						+ mBGNum);
			} else if (mContext.getString(R.string.key_openness).equals(mKey)) {
				setSummary(mContext.getString(R.string.openness_pencil_sam)
						+ mOpPencilNum
						+ mContext.getString(R.string.openness_highlight_sam)
						+ mOpHighNum
						+ mContext.getString(R.string.openness_note_sam)
						+ mOpNoteNum);
			}
		}
	}

}
