/*
 * Routes each launch: the first one, judged by a "first" flag that defaults to true, goes to
 * GuideActivity and clears the flag; later launches go to BookWelcomeActivity.
 */
package com.Zaltero.bookmarket;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class MainGuideActivity extends BaseActivity {
	private SharedPreferences spn;
	private Intent intent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firstStart();
	}

	private void firstStart() {
		 intent = new Intent();
		 spn = getSharedPreferences("xhrd_sharepre", MODE_PRIVATE); 
		 boolean first = spn.getBoolean("first", true);//也可以通过包名获取版本号来判定是否为第一次启动
		 SharedPreferences.Editor editor = spn.edit();
		 if (first) {
			 intent.setClass(this, GuideActivity.class);
			 editor.putBoolean("first", false);
			 startActivity(intent);
			 editor.commit();
			 // Finishing in both branches keeps this router off the back stack.
			 finish();
		 } else {
			 intent.setClass(this, BookWelcomeActivity.class);
			 startActivity(intent);
			 finish();
		}
	}
}
