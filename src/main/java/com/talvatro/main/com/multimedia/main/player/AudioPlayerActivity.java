package com.talvatro.main.com.multimedia.main.player;

import android.app.Activity;

public class AudioPlayerActivity extends Activity {

}
