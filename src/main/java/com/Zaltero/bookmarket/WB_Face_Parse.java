/*
 * Opens a dialog of emoticon images in a grid and inserts the text code of the chosen one into an
 * edit field at the cursor. A grid position indexes both FACES and the string array
 * default_smiley_texts, so the two must list the faces in the same order.
 */
package com.Zaltero.bookmarket;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.weibo.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Emoticon picker of the share screen.
 */
public class WB_Face_Parse {
	/**
	 * Grid order; entry i pairs with entry i of default_smiley_texts.
	 */
	private static final int[] FACES = { R.drawable.wb_face_bizui, R.drawable.wb_face_ciya,
			R.drawable.wb_face_daxiao, R.drawable.wb_face_daying, R.drawable.wb_face_deyi, R.drawable.wb_face_duiyan,
			R.drawable.wb_face_gaoguai, R.drawable.wb_face_hanxiao, R.drawable.wb_face_huaixiao,
			R.drawable.wb_face_huaiyi, R.drawable.wb_face_jingya, R.drawable.wb_face_keai, R.drawable.wb_face_kelian,
			R.drawable.wb_face_manyi, R.drawable.wb_face_mingbai, R.drawable.wb_face_nanguo,
			R.drawable.wb_face_qiouda, R.drawable.wb_face_shuai, R.drawable.wb_face_shuang, R.drawable.wb_face_tiaopi,
			R.drawable.wb_face_tushetou, R.drawable.wb_face_weixiao, R.drawable.wb_face_xian, R.drawable.wb_face_xiao,
			R.drawable.wb_face_yun, R.drawable.wb_face_zayan };
	private Context mContext;

	public WB_Face_Parse(Context context) {
		mContext = context;
	}

	/**
	 * Opens the emoticon window for editText; text is the screen's title text.
	 */
	public void initFaceWindow(final EditText editText, String text) {
		final String[] faceTexts = mContext.getResources().getStringArray(R.array.default_smiley_texts);
		// Each row map holds only the "image" key, which the SimpleAdapter binds to face_image.
		List<Map<String, Object>> faces = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < FACES.length; i++) {
			Map<String, Object> face = new HashMap<String, Object>();
			face.put("image", FACES[i]);
			faces.add(face);
		}
		View view = LayoutInflater.from(mContext).inflate(R.layout.wb_face_gridview, null);
		GridView gridView = (GridView) view.findViewById(R.id.face_gridvew);
		gridView.setAdapter(new SimpleAdapter(mContext, faces, R.layout.wb_face, new String[] { "image" },
				new int[] { R.id.face_image }));
		// Created before the listener is set, so the click handler can dismiss it.
		final AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle(text).setView(view).create();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// 在光标处插入表情代码
				editText.getText().insert(editText.getSelectionStart(), faceTexts[position]);
				// The window closes after each pick, so each opening inserts one face.
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
