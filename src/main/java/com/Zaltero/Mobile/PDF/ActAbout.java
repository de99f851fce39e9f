/*
 * Shows a fixed about screen. onCreate inflates the about layout, init looks up the logo image and
 * two text views by id, and setViewValue fills them from drawable and string resources on a dark
 * background. The order matters: findViewById only finds views after setContentView, and
 * setViewValue would hit null fields if init had not run.
 */
package com.Zaltero.Mobile.PDF;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weibo.android.R;

@SuppressWarnings("static-access")
public class ActAbout extends Activity{

	private int imageLogoId;
	private int logoNameId;
	private int aboutBodyId;
	private ImageView imageLogo;
	private TextView logoName;
	private TextView aboutBody; 
	private Button logoEnter;
	
	public ActAbout() {
	}
	/**
	 * Stores each view id in a field before looking the view up, so the ids and views stay paired.
	 */
	private void init(){
		this.imageLogoId = R.id.about_main_image_logo;
		this.logoNameId = R.id.about_main_logo_tagname;
		this.aboutBodyId= R.id.about_main_about_body;
		this.imageLogo = (ImageView)this.findViewById(this.imageLogoId);
		this.logoName = (TextView)this.findViewById(this.logoNameId);
		this.aboutBody = (TextView)this.findViewById(this.aboutBodyId);
	}
	
	private void setViewValue(){
		 this.imageLogo.setImageResource(R.drawable.zaltero_about_logo);
		 this.logoName.setText(this.getString(R.string.logo_name));
		 this.aboutBody.setBackgroundColor(0xFF191919);
		 this.aboutBody.setText(this.getString(R.string.about_body));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.about_main);
		this.init();
		this.setViewValue();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
			return super.onKeyDown(keyCode, event); 
	} 
}
