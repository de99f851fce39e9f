/*
 * Lets the user write a short post about a book, attach a picture from the gallery or camera,
 * choose target platforms and submit the post to the market server. onCreate reads the book
 * extras, loads the stored Sina and QQ bindings for the current account, and then builds an editor
 * with a 140-character counter. The finish button starts a background thread. That thread posts to
 * Tencent if QQ is chosen, uploads any picture to the market server, and then submits the share
 * with per-platform XML. The thread reports each outcome to the main-thread handler, which turns
 * it into a toast. The static share flags and tokens are written by initData and the platform
 * picker result, and read by the thread.
 */
package com.Zaltero.bookmarket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Zaltero.bookmarket.tecent.TencentMicoblogInterface;
import com.Zaltero.bookmarket.tecent.TencentUser;
import com.Zaltero.bookmarket.tecent.TextUtil;
import com.Zaltero.bookmarket.util.HttpUtil;
import com.Zaltero.bookmarket.util.NetWorkUtil;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BookMarketShareActivity extends Activity
{
	/**
	 * Text passed in as "copystring"; when non-empty it turns the opening text into a
	 * quoted-excerpt post.
	 */
	private String ContentString="";
	private String BookName,BookProductId;
	private Button mReturnbtn,mFinishbtn;
	private EditText shareEdit;
	private TextView TextCount;
	private LinearLayout mClearLayout;
	private ImageButton picButton,faceButton,cameraButton,shareButton;
	/**
	 * Public static, so values set by one instance stay visible to later code until initData or
	 * the picker result overwrites them.
	 */
	public static boolean mIsShareToSina = false,mIsShareToQQ = false;
	public static String Sina_OtherplatformUid, Sina_Accesstoken,
			Sina_Efectivetime, QQ_OtherplatformUid, QQ_Accesstoken;
	/**
	 * Scaled picture to attach; stays null until a gallery or camera result decodes successfully,
	 * and the share thread skips both picture uploads while it is null.
	 */
	private Bitmap mBm;
	private ImageView tmpImageView;
	private ToastUtil toastUtil;
	/**
	 * Limit used by the counter in afterTextChanged; other checks in this class repeat 140 as a
	 * literal.
	 */
	private static final int Count = 140;
	private ProgressDialog mProgress;
	private WB_Face_Parse myWbFaceParse;
	private String v8Id;
	// 上传图片
	private static final String UPLOADPIC_URL = HttpUtil.MARKET_ROOT + "/web/uc/userFeedSvr!saveFeedPic.action";
	// 提交分享
	private static final String SHARE_URL = HttpUtil.MARKET_ROOT + "/web/uc/userFeedSvr!saveFeedAction.action"; 
	/**
	 * Message codes sent from the share thread to handler; only the first three also dismiss the
	 * progress dialog.
	 */
	public final static int Share_Ok = 1;
	public final static int Share_Fail = 2;
	public final static int Net_Error = 3;
	public final static int Share_Pic_Ok = 4;
	public final static int Share_Pic_Fail = 5;
	
	/**
	 * Runs on the main thread, so the worker thread can show toasts through it.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case Share_Ok:
					if (mProgress != null)
						mProgress.dismiss();
					toastUtil.showToast(R.string.bm_share_success);
					break;
				case Share_Fail:
					if (mProgress != null)
						mProgress.dismiss();
					toastUtil.showToast(R.string.bm_share_fail);
					break;
				case Net_Error:
					if (mProgress != null)
						mProgress.dismiss();
					toastUtil.showToast(R.string.bm_net_error);
					break;
				// Picture results leave the progress dialog open because the share request still
				// follows them in the same thread.
				case Share_Pic_Ok:
					toastUtil.showToast(R.string.bm_sharepic_success);
					break;
				case Share_Pic_Fail:
					toastUtil.showToast(R.string.bm_sharepic_fail);
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bm_share);
		
		Intent intent = getIntent();
		BookName = intent.getStringExtra("bookname");
		// A missing extra falls back to 0, so the product id becomes the string "0".
		BookProductId = "" + intent.getIntExtra("bookproductid", 0);
		ContentString = intent.getStringExtra("copystring");
		
		// initData must run before initView because the thread and picker read the flags and
		// tokens it loads.
		initData();
		initView();
		bindViewListeners();
	}
	
	/**
	 * Reads the first Account_INF row matching the current account id and copies its six columns,
	 * in the listed order, into the static fields and v8Id.
	 */
	private void initData()
	{
		BookMarketDBHelper mBookMarketDBHelper = new BookMarketDBHelper(this);
		mBookMarketDBHelper.open();

		String accountid = ""+BookMarketCommonTool.getAccountId(this);
		String[] columns = new String[]{"Sina_OtherplatformUid",
				"Sina_Accesstoken", "Sina_Efectivetime",
				"QQ_OtherplatformUid", "QQ_Accesstoken", "v8Id"};
		Cursor mCursor = mBookMarketDBHelper.fetchNiceData("Account_INF",
				columns, " Account_id = ? ", new String[]{accountid}, null,
				null, null);
		mCursor.moveToFirst();
		Sina_OtherplatformUid = mCursor.getString(0);
		Sina_Accesstoken = mCursor.getString(1);
		Sina_Efectivetime = mCursor.getString(2);
		QQ_OtherplatformUid = mCursor.getString(3);
		QQ_Accesstoken = mCursor.getString(4);
		v8Id = mCursor.getString(5);

		// A platform is preselected only when its stored access token is non-null and non-empty.
		mIsShareToSina = Sina_Accesstoken != null && !"".equals(Sina_Accesstoken);

		mIsShareToQQ = QQ_Accesstoken != null && !"".equals(QQ_Accesstoken);
		mBookMarketDBHelper.close();
		mCursor.close();
	}
	
	private void initView()
	{
		mReturnbtn = (Button)findViewById(R.id.bm_share_back);
		mFinishbtn = (Button)findViewById(R.id.bm_share_finish);
		tmpImageView = (ImageView)findViewById(R.id.tmppic);
		shareEdit = (EditText)findViewById(R.id.edit);
		TextCount = (TextView) findViewById(R.id.share_textcount);
		mClearLayout = (LinearLayout) findViewById(R.id.textnumlinearlayout);

		picButton = (ImageButton) findViewById(R.id.pic);
		faceButton = (ImageButton) findViewById(R.id.face);
		cameraButton = (ImageButton) findViewById(R.id.camera);
		shareButton = (ImageButton) findViewById(R.id.share);
		toastUtil = new ToastUtil(this);
		mProgress = new ProgressDialog(this);
		mProgress.setMessage(BookMarketShareActivity.this.getResources()
				.getString(R.string.bm_please_wait));
		myWbFaceParse = new WB_Face_Parse(this);
		shareEdit.setMaxEms(140);
		// This title-only text is replaced at once by the excerpt form when ContentString has
		// content.
		shareEdit.setText("《" + BookName + "》");
		if (ContentString != null && !"".equals(ContentString)) {
			shareEdit.setText("我正在阅读《" + BookName + "》，" + "精彩内容：" + ContentString);
		}
		// Puts the cursor at the end of the prefilled text.
		shareEdit.setSelection(shareEdit.length());

		// Example: the prefilled text "《X》" has length 3, so the counter starts at 137.
		TextCount.setText(""+(140 - shareEdit.length()));
		shareEdit.addTextChangedListener(new TextWatcher()
		{
			int selectionStart, selectionEnd;
			CharSequence tmp;

			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				System.out.println("onTextChanged");
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
				tmp = s;
				System.out.println("beforeTextChanged");
			}

			public void afterTextChanged(Editable s)
			{
				selectionStart = shareEdit.getSelectionStart();
				selectionEnd = shareEdit.getSelectionEnd();

				System.out.println("count-tmp.length()--->"
						+ (Count - tmp.length()));
				System.out.println("count-tmp.length()+空格--->"
						+ (Count - tmp.length()));
				// Shows the remaining count, which goes negative once the text passes 140
				// characters; the share button refuses such text.
				TextCount.setText(""
						+ (Count - s.length()));
			}
		});
	}
	
	private void bindViewListeners()
	{
		// Each view gets its own listener instance, and they all dispatch on the clicked view's
		// id.
		this.mReturnbtn.setOnClickListener(new BookMarketShareClickListener());
		this.mFinishbtn.setOnClickListener(new BookMarketShareClickListener());
		this.picButton.setOnClickListener(new BookMarketShareClickListener());
		this.shareButton.setOnClickListener(new BookMarketShareClickListener());
		this.cameraButton.setOnClickListener(new BookMarketShareClickListener());
		this.faceButton.setOnClickListener(new BookMarketShareClickListener());
		this.mClearLayout.setOnClickListener(new BookMarketShareClickListener());
	}
	
	private class BookMarketShareClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			switch (id)
			{
			case R.id.textnumlinearlayout://点击文字剩余数事件
				// Tapping the remaining-count area clears the whole text.
				shareEdit.setText("");
				break;
			case R.id.bm_share_back:
				BookMarketShareActivity.this.finish();
				break;
			case R.id.bm_share_finish://点击完成事件
				// The dialog is shown before the network check, so the Net_Error message is what
				// dismisses it when offline.
				mProgress.show();

				if (!NetWorkUtil.checkNet(BookMarketShareActivity.this))
				{
					Message msg = new Message();
					msg.what = Net_Error;
					handler.sendMessage(msg);
					break;
				}
				new mDoShareAction().start();
				break;
			case R.id.pic:
				Intent intent = new Intent();  
                intent.setType("image/*");  
                intent.setAction(Intent.ACTION_GET_CONTENT);  
                // Request code 20 is handled in onActivityResult as a gallery pick.
                startActivityForResult(intent, 20);
				break;
			case R.id.face:
	    		myWbFaceParse.initFaceWindow(shareEdit, BookMarketShareActivity.this.getResources().getString(R.string.bm_bookshelf_share));    	                
	    		break;
			case R.id.camera:
				Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
				// The camera writes its photo to test.jpg in external storage, and request code 25
				// reads that same file back.
				i.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "test.jpg")));
				startActivityForResult(i, 25);
				break;
			case R.id.share:
				// Example: 150 characters gives 140 - 150 = -10, so the share is refused; an empty
				// field gives exactly 140.
				if ((140 - shareEdit.length()) < 0) {
					toastUtil.showToast("内容长度超过限制~");
					break;
				}
				if ((140 - shareEdit.length()) == 140) {
					toastUtil.showToast("内容不可以为空~");
					break;
				}
				Intent i3 = new Intent();
				i3.setClass(BookMarketShareActivity.this,
						BookMarketShare2Activity.class);
				// Request code 40 opens the platform picker, whose "sina" and "qq" result extras
				// replace the stored flags.
				startActivityForResult(i3, 40);
				break;
			default:
				break;
			} 
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
    	super.onActivityResult(requestCode, resultCode, data);
    	// -1 is Activity.RESULT_OK, so cancelled or failed picks are ignored.
    	if (resultCode ==-1)
    	{
    		if(requestCode == 20)
    		{
    	        Uri uri = data.getData();  
    	        String[] proj = {MediaStore.Images.Media.DATA};               
    	        Cursor actualimagecursor = managedQuery(uri,proj,null,null,null); 
    	        actualimagecursor.moveToFirst();     
    	        ContentResolver cr = this.getContentResolver();
	        	InputStream in = null;
				try
				{
					in = cr.openInputStream(uri);
					// Only streams reporting at most 2,097,152 available bytes are decoded; larger
					// ones show the image error toast.
					if (in.available()<=2048*1024)
					{
						BitmapFactory.Options options = new BitmapFactory.Options();
				        // Halves each dimension during decoding; example: a 2000x1500 image
				        // decodes to 1000x750, which bitmapUtil then scales to 320x240.
				        options.inSampleSize = 2;
		                Bitmap bitmap = BitmapFactory.decodeStream(in,null,options);
		                mBm = bitmapUtil(bitmap);
		                Drawable drawable = new BitmapDrawable(mBm);
		    			tmpImageView.setBackgroundDrawable(drawable);
					}
			        else
			        	toastUtil.showToast(R.string.bm_shareimage_error);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					toastUtil.showToast(R.string.bm_shareimage_error);
				}
				finally
				{
					// Runs on success, on the size rejection and after any exception, so the
					// stream is always released.
					closeStream(in);
				}
    		}
    		else if (requestCode == 25)
    		{
    	        // Same file path the camera intent was told to write to.
    	        Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "test.jpg"));
    	        ContentResolver cr = this.getContentResolver();
        		InputStream in = null;
				try
				{
					in = cr.openInputStream(uri);
					if (in.available() <= 2048 * 1024)
					{
						BitmapFactory.Options options = new BitmapFactory.Options();
				        options.inSampleSize = 2;
		                Bitmap bitmap = BitmapFactory.decodeStream(in,null,options);
		                mBm = bitmapUtil(bitmap);
		                Drawable drawable = new BitmapDrawable(mBm);
		    			tmpImageView.setBackgroundDrawable(drawable);
					}
			        else
			        	toastUtil.showToast(R.string.bm_shareimage_error);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					toastUtil.showToast(R.string.bm_shareimage_error);
				}
				finally
				{
					closeStream(in);
				}
    		}
    		else if (requestCode == 40)
    		{
    			// Both flags default to false when the picker leaves an extra out.
    			mIsShareToSina = data.getBooleanExtra("sina", false);
    			mIsShareToQQ = data.getBooleanExtra("qq", false);
    		}
    	}
	}
	
    private void closeStream(InputStream in)
    {
        if (in != null)
        {
            try { in.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    // Scales the bitmap down to at most 320 px wide
    private Bitmap bitmapUtil(Bitmap bm)  
    {  
        int imgW = bm.getWidth();  
        int imgH = bm.getHeight();  
        float scale = 1;  
        if(imgW > 320){  
            // Example: a width of 1000 gives scale 0.32; any width up to 320 keeps scale 1, giving
            // an unscaled copy.
            scale = (float)320/imgW;  
        }  
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);  
        // Both axes use the same factor, so the aspect ratio is kept.
        Bitmap newBm = Bitmap.createBitmap(bm, 0, 0, imgW, imgH, matrix, true);  
        return newBm;  
    } 
    
	/**
	 * Runs on a worker thread. The order matters: the Tencent post, the picture upload, the
	 * platform list and then the share. The picture URL must be appended to the text before the
	 * share request is built.
	 */
	private class mDoShareAction extends Thread
	{
		@Override
		public void run()
		{
			// Trimmed, so text made only of spaces becomes empty and no share request is sent.
			String mShareContent = shareEdit.getText().toString().trim();
			BookMarketGetReqXml mBookMarketGetReqXml = new BookMarketGetReqXml(
					BookMarketShareActivity.this);

			if (mIsShareToQQ)
			{
				// This run's authorisation where there is one, else the bind kept in Account_INF,
				// whose uid is the token secret
				TencentUser qqUser = BookMarketLoginActivity.mTencentUser;
				if (TextUtil.isEmpty(qqUser.mAccessToken))
				{
					qqUser = new TencentUser();
					qqUser.mAccessToken = QQ_Accesstoken;
					qqUser.mAccessTokenSecret = QQ_OtherplatformUid;
				}
				// Writes the chosen credentials back to the statics so the QQ block of
				// otherplatList below uses the same token and secret.
				QQ_Accesstoken = qqUser.mAccessToken;
				QQ_OtherplatformUid = qqUser.mAccessTokenSecret;
				String picPath = null;
				if (mBm != null)
				{
					try
					{
						// A JPEG copy at quality 90 goes to share.jpg in the cache directory;
						// picPath stays null if writing fails, and the call below then gets null.
						File picFile = new File(getCacheDir(), "share.jpg");
						FileOutputStream out = new FileOutputStream(picFile);
						mBm.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.close();
						picPath = picFile.getPath();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				TencentMicoblogInterface.uploadPic(qqUser, mShareContent, picPath);
			}

			if (mBm != null)
			{
				try
				{
					ByteArrayOutputStream bStream = new ByteArrayOutputStream();
					// The market server receives a lossless PNG copy, Base64-encoded and labelled
					// "png".
					mBm.compress(Bitmap.CompressFormat.PNG, 100, bStream);
					byte[] bytes = bStream.toByteArray();
					
					String mReqXml = mBookMarketGetReqXml.mGetUploadPicXml(v8Id,
							Base64.encode(bytes), "png");
					HttpUtil.getHttpResponse(UPLOADPIC_URL, mReqXml,
							BookMarketShareActivity.this);
					Message msg = new Message();
					// HttpUtil.mResponseCode and mPicUrl are static fields read right after the
					// call. On a match the returned picture URL is appended to the text inside
					// [F]...[/F].
					if (HttpUtil.mResponseCode.equals("00000000"))
					{
						mShareContent += "[F]" + HttpUtil.mPicUrl + "[/F]";
						msg.what = Share_Pic_Ok;
					}
					else
					{
						msg.what = Share_Pic_Fail;
					}
					handler.sendMessage(msg);
				}
				catch (Exception e)
				{
					Message msgerr = new Message();
					msgerr.what = Share_Pic_Fail;
					handler.sendMessage(msgerr);
				}
			}
			
			StringBuilder otherplatList = new StringBuilder();
			if (mIsShareToSina)
			{
				otherplatList.append("<otherPlatInfo>");
				// Platform id 1 marks the Sina block; the QQ block below uses 2 and an empty
				// effective time.
				otherplatList.append("<otherPlatformId>1</otherPlatformId>");
				otherplatList.append("<otherplatformUid>"+Sina_OtherplatformUid+"</otherplatformUid>");
				otherplatList.append("<accessToken>"+Sina_Accesstoken+"</accessToken>");
				otherplatList.append("<effectiveTime>"+Sina_Efectivetime+"</effectiveTime>");
				otherplatList.append("</otherPlatInfo>");
			}
			if(mIsShareToQQ)
			{
				otherplatList.append("<otherPlatInfo>");
				otherplatList.append("<otherPlatformId>2</otherPlatformId>");
				otherplatList.append("<otherplatformUid>"+QQ_OtherplatformUid+"</otherplatformUid>");
				otherplatList.append("<accessToken>"+QQ_Accesstoken+"</accessToken>");
				otherplatList.append("<effectiveTime></effectiveTime>");
				otherplatList.append("</otherPlatInfo>");
			}
			// The otherplatList wrapper is added only when at least one platform block was
			// written; otherwise an empty string is passed on.
			if(otherplatList.length()>0)
			{
				otherplatList.insert(0, "<otherplatList>");
				otherplatList.append("</otherplatList>");
			}
			
			try {
				// An empty post sends no request and no result message, so only the finally block
				// below closes the dialog.
				if (mShareContent != null && !"".equals(mShareContent)) {
					String mReqXml = mBookMarketGetReqXml.mGetShareContentXml(
							"" + BookProductId,
							mShareContent, otherplatList.toString());
					HttpUtil.getHttpResponse(SHARE_URL, mReqXml,
							BookMarketShareActivity.this);
					Message msg = new Message();
					if (HttpUtil.mResponseCode.equals("00000000")) {
						msg.what = Share_Ok;
					} else {
						msg.what = Share_Fail;
					}
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msgerr = new Message();
				msgerr.what = Share_Fail;
				handler.sendMessage(msgerr);
			} finally {
				// Dismisses the dialog on every path, including the empty-content case.
				if (mProgress != null)
					mProgress.dismiss();
			}
		}
	}
}
