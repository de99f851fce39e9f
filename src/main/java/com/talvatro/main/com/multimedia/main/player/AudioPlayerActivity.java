/*
 * Plays one audio path or URL with MediaPlayer and shows the name, singer and album from the
 * Intent, a play/pause button, a seek bar and the elapsed time refreshed every second. onCreate
 * prepares synchronously and starts playback. If preparing fails, the player is released and set
 * to null, and onDestroy uses that null to skip stopping and record saving. On exit, the position,
 * duration and time spent are saved as a read record. When the played path differs from
 * SOURCE_FILE_PATH, the played file is deleted.
 */
package com.talvatro.main.com.multimedia.main.player;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Zaltero.bookmarket.BookMarketPlugInTool;
import com.weibo.android.R;

public class AudioPlayerActivity extends Activity {
	private static final int UPDATE_PROGRESS = 1;
	private MediaPlayer mMediaPlayer;
	private String mCoUrl;
	private String mSourceFilePath;
	private long mOpenTime;
	private ImageButton mPlayButton;
	private SeekBar mSeekBar;
	private TextView mHasPlayed;

	/**
	 * Reschedules itself every 1000 ms, so the loop runs until onDestroy removes UPDATE_PROGRESS;
	 * it reads mMediaPlayer, which must still be alive until then.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int position = mMediaPlayer.getCurrentPosition();
			mSeekBar.setProgress(position);
			mHasPlayed.setText(toTime(position));
			sendEmptyMessageDelayed(UPDATE_PROGRESS, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_player);
		Intent intent = getIntent();
		mCoUrl = intent.getStringExtra("CoUrl");
		mSourceFilePath = intent.getStringExtra(BookMarketPlugInTool.SOURCE_FILE_PATH);
		((TextView) findViewById(R.id.audio_name)).setText(intent.getStringExtra("Name"));
		((TextView) findViewById(R.id.audio_author)).setText(intent.getStringExtra("Singer"));
		((TextView) findViewById(R.id.audio_album)).setText(intent.getStringExtra("Album"));
		mPlayButton = (ImageButton) findViewById(R.id.playbutton);
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		mHasPlayed = (TextView) findViewById(R.id.has_played);

		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(mCoUrl);
			// prepare blocks until the source is ready, so getDuration below is valid immediately.
			mMediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			mMediaPlayer.release();
			mMediaPlayer = null;
			Toast.makeText(this, R.string.player_type_error, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Progress is in milliseconds, matching getCurrentPosition and seekTo.
		mSeekBar.setMax(mMediaPlayer.getDuration());
		((TextView) findViewById(R.id.duration)).setText(toTime(mMediaPlayer.getDuration()));

		mPlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					mPlayButton.setImageResource(R.drawable.play);
				} else {
					mMediaPlayer.start();
					mPlayButton.setImageResource(R.drawable.pause);
				}
			}
		});
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Only user drags seek; the handler's own setProgress calls arrive with
					// fromUser false, so they do not jump playback back.
					mMediaPlayer.seekTo(progress);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// onDestroy subtracts this start time to get the time spent in the player.
		mOpenTime = System.currentTimeMillis();
		mMediaPlayer.start();
		mHandler.sendEmptyMessage(UPDATE_PROGRESS);
	}

	/** m:ss of a time in milliseconds. */
	static String toTime(int ms) {
		int seconds = ms / 1000;
		// Example: 125000 ms is 125 s, giving "2:05"; minutes are not capped, so 3725000 ms gives
		// "62:05".
		return seconds / 60 + ":" + String.format("%02d", seconds % 60);
	}

	/**
	 * Leaving stops the player, writes the book's read record and removes the decrypted copy the
	 * player was given in place of the source file.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer == null) {
			// After a failed prepare, only the played file is removed, and only when it is
			// non-null and differs from a non-empty source path.
			if (mCoUrl != null && !"".equals(mSourceFilePath) && !mCoUrl.equals(mSourceFilePath)) {
				new BookMarketPlugInTool(this).mDeleteTmpFile(mCoUrl);
			}
			return;
		}
		// The refresh loop is stopped before release, because handleMessage reads the player.
		mHandler.removeMessages(UPDATE_PROGRESS);
		// Position and duration are read before stop and release, after which the player can no
		// longer report them.
		int position = mMediaPlayer.getCurrentPosition();
		int duration = mMediaPlayer.getDuration();
		mMediaPlayer.stop();
		mMediaPlayer.release();
		BookMarketPlugInTool tool = new BookMarketPlugInTool(this);
		boolean decrypted = !"".equals(mSourceFilePath) && !mCoUrl.equals(mSourceFilePath);
		// When a separate copy was played, the record is keyed by the source path, so progress
		// belongs to the original rather than to the deleted copy.
		tool.mSaveReadRecord(decrypted ? mSourceFilePath : mCoUrl, position,
				duration, System.currentTimeMillis() - mOpenTime, "mp3");
		if (decrypted) {
			tool.mDeleteTmpFile(mCoUrl);
		}
	}
}
