/*
 * Plays a video file in a VideoView with play/pause, a seek bar and an elapsed-time display
 * refreshed once a second. Playback starts at the millisecond position passed as PageIndex. The
 * seek bar maximum and the duration label are set only when the view reports it is prepared.
 * onDestroy stops the refresh loop, reads position and duration, stops playback, and saves them
 * with the session time as a read record. It then deletes the played file when that differs from
 * SOURCE_FILE_PATH.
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
import android.widget.VideoView;

import com.Zaltero.bookmarket.BookMarketPlugInTool;
import com.weibo.android.R;

public class VideoPlayerActivity extends Activity {
	private static final int UPDATE_PROGRESS = 1;
	private VideoView mVideoView;
	private String mFile;
	private String mSourceFilePath;
	private long mOpenTime;
	private ImageButton mPlayButton;
	private SeekBar mSeekBar;
	private TextView mHasPlayed;

	/**
	 * Reschedules itself every 1000 ms until onDestroy removes UPDATE_PROGRESS, formatting with
	 * AudioPlayerActivity.toTime as m:ss.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			int position = mVideoView.getCurrentPosition();
			mSeekBar.setProgress(position);
			mHasPlayed.setText(AudioPlayerActivity.toTime(position));
			sendEmptyMessageDelayed(UPDATE_PROGRESS, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		Intent intent = getIntent();
		mFile = intent.getStringExtra("file");
		mSourceFilePath = intent.getStringExtra(BookMarketPlugInTool.SOURCE_FILE_PATH);
		mVideoView = (VideoView) findViewById(R.id.vv);
		mPlayButton = (ImageButton) findViewById(R.id.playbutton);
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		mHasPlayed = (TextView) findViewById(R.id.has_played);

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// The duration is known only after preparation, so the maximum is set here rather
				// than in onCreate.
				mSeekBar.setMax(mp.getDuration());
				((TextView) findViewById(R.id.duration)).setText(AudioPlayerActivity.toTime(mp.getDuration()));
			}
		});
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mVideoView.isPlaying()) {
					mVideoView.pause();
					mPlayButton.setImageResource(R.drawable.play);
				} else {
					mVideoView.start();
					mPlayButton.setImageResource(R.drawable.pause);
				}
			}
		});
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; the handler's own setProgress calls arrive with fromUser
				// false.
				if (fromUser) {
					mVideoView.seekTo(progress);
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

		mOpenTime = System.currentTimeMillis();
		mVideoView.setVideoPath(mFile);
		// VideoView applies a seek requested before preparation once it is prepared, so playback
		// resumes at the saved position; the default is 0 when the Intent has no PageIndex.
		mVideoView.seekTo(intent.getIntExtra("PageIndex", 0));
		mVideoView.start();
		mHandler.sendEmptyMessage(UPDATE_PROGRESS);
	}

	/** Leaving works as for audio: stop, read record (the position to start from next), no copy left. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removed first so handleMessage does not run against a stopped view.
		mHandler.removeMessages(UPDATE_PROGRESS);
		// Read before stopPlayback, after which the view no longer holds a player to report them.
		int position = mVideoView.getCurrentPosition();
		int duration = mVideoView.getDuration();
		mVideoView.stopPlayback();
		BookMarketPlugInTool tool = new BookMarketPlugInTool(this);
		// When a separate copy was played, the read record is keyed by the source path, and the
		// copy itself is then deleted.
		boolean decrypted = !"".equals(mSourceFilePath) && !mFile.equals(mSourceFilePath);
		tool.mSaveReadRecord(decrypted ? mSourceFilePath : mFile, position, duration,
				System.currentTimeMillis() - mOpenTime, "mp4");
		if (decrypted) {
			tool.mDeleteTmpFile(mFile);
		}
	}
}
