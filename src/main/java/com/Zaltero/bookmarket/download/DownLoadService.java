/*
 * Runs book downloads in the background. onStart reads an integer "tag" extra and then pauses,
 * resumes, restarts or starts downloads. Each book downloads on its own DownLoadThread, listed in
 * the inner ThreadPool, whose size is capped by ConfigInfo.getFlagCount. State, breakpoint,
 * progress and content size are kept in the Book_INF table through BookMarketDBHelper, and each
 * change is broadcast on the refresh action. A worker that ends removes itself from the pool and
 * posts message 2 to mHandler on the main thread, which calls startDownloadTask to fill freed
 * slots from the database, while canStart and a connectivity receiver gate starts on the network
 * and the Wi-Fi-only setting.
 */
package com.Zaltero.bookmarket.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.Zaltero.bookmarket.BookMarketCommonTool;
import com.Zaltero.bookmarket.BookMarketDBHelper;
import com.Zaltero.bookmarket.BookShelfMainActivity;
import com.Zaltero.bookmarket.ContentInfo;
import com.Zaltero.bookmarket.util.DownloadUtil;
import com.Zaltero.bookmarket.util.ToastUtil;
import com.weibo.android.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

public class DownLoadService extends Service {

	private static final String TAG = "DownLoadService";
	public static final String CONTENT_INFO = "CONTENTINFO";
	/**
	 * Codes posted by workers to mHandler; the first three only show a toast and return, while the
	 * low-space code shows a toast and still lets the pool refill.
	 */
	private final static int RO_DOWNLOAD_ERROR = 100;
	private final static int DOWNLOAD_NET_ERROR = 101;
	private final static int DOWNLOAD_CONTENTSIZE_ERROR = 102;
	private final static int SDCARD_NO_SPACE_ERROR = 103;
	
	private ConnectionChangeReceiver connReceiver;
	/**
	 * Counts receiver deliveries only so that the first one after registration is skipped.
	 */
	private int isConnect = 0;
	/**
	 * Set to 1 by both start methods and otherwise only printed by the receiver.
	 */
	private int isStart = 0;
	/**
	 * Built once in onCreate and used by workers to fetch RO files; downloadUtil below is a
	 * separate field assigned by each icon thread.
	 */
	private DownloadUtil downLoadUtil;
	private DownloadUtil downloadUtil;
	private ThreadPool threadPool;
	private BookMarketDBHelper mDBHelper;
	private ToastUtil toastUtil;
	/**
	 * Snapshots loaded from the database by startDownloadTask and reStartDownloadTask, replaced
	 * wholesale on each call; tag 7 pauses whatever cInfos held from the last snapshot.
	 */
	private ArrayList<ContentInfo> cInfos = new ArrayList<ContentInfo>();
	private ArrayList<ContentInfo> wait_cInfos = new ArrayList<ContentInfo>();
	private ArrayList<ContentInfo> fail_cInfos = new ArrayList<ContentInfo>();

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started with intents, never bound.
		return null;
	}

	/**
	 * Created with the service, so handleMessage runs on the main thread and every refill
	 * triggered by a worker happens there rather than on the worker.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.e(TAG, "handleMessage, msg.what : " + msg.what);
			// Every message, including 2 sent when a thread ends, is ignored unless the network
			// allows downloading. Afterwards startDownloadTask fills any freed slots, except after
			// the errors that end a book: startDownloadTask would start a failed book again at
			// once, so downError refills the slot itself (for a failed book only when books wait).
			if (!canStart()) {
				Log.e(TAG, "不能启动下载服务");
				return;
			}
			switch (msg.what) {
			case RO_DOWNLOAD_ERROR:
				toastUtil.showToast(R.string.bm_download_ro_error);
				return;
			case DOWNLOAD_NET_ERROR:
				toastUtil.showToast(R.string.bm_download_url_error);
				return;
			case DOWNLOAD_CONTENTSIZE_ERROR:
				toastUtil.showToast(R.string.bm_download_size_error);
				return;
			case SDCARD_NO_SPACE_ERROR:
				toastUtil.showToast(R.string.bm_sdcard_full);
				break;
			}
			startDownloadTask();
		};

	};

	/**
	 * 连接网络的广播接收者
	 * 
	 */
	public class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The first delivery after registerReceiver is ignored; only later deliveries start or
			// stop downloads.
			if (isConnect == 0) {
				System.out.println("the first time connect.");
				isConnect++;
				return;
			}
			ConnectivityManager conn = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = conn
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = conn
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// When both network infos exist and neither is connected, nothing is started or
			// stopped here.
			if (mobNetInfo != null && !mobNetInfo.isConnected()
					&& wifiNetInfo != null && !wifiNetInfo.isConnected()) {
				System.out.println("can not connect the network.");
			} else {

				// With Wi-Fi only set and Wi-Fi down, every worker is flagged and the list
				// cleared; each worker, no longer listed, then saves its breakpoint as paused when
				// it exits.
				if (ConfigInfo.getFlagWifi(DownLoadService.this)
						&& wifiNetInfo != null && !wifiNetInfo.isConnected()) {
					toastUtil.showToast(R.string.bm_wifi_download_notice);
					threadPool.killAllThread();
				}
				else{
					// This branch calls startDownloadTask without canStart, so it runs whenever
					// the two checks above let it through.
					System.out.println("connect the network.");
					System.out.println("the isStart is "+isStart);	
					startDownloadTask();	
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The pool, toast helper, database helper and receiver are created here, so onStart must
		// not run before onCreate.
		threadPool = new ThreadPool();
		toastUtil = new ToastUtil(this);
		mDBHelper = new BookMarketDBHelper(this);
		mDBHelper.open();
		downLoadUtil = new DownloadUtil(this);
		registerReceiver();
	}
	public int i = 0;

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A null intent, as the system passes when it restarts a killed service, is ignored.
		if (intent == null) {
			Log.e(TAG, "Intent is null");
			return;
		}
		// Tags: 3 start pending books, 7 pause running ones then restart, 6 stop all, 1 pause one,
		// 2 resume one, 5 restart one from zero; any other value, including the default 0, does
		// nothing.
		int tag = intent.getIntExtra("tag", 0);// 根据tag判断服务要做什么
		Log.e(TAG, "DownloadService----->onStart" + tag);
		switch (tag) {
		case 3:// 无参数，开始下载

			if (!canStart()) {
				Log.e(TAG, "不能启动下载服务");
				return;
			}
			startDownloadTask();
			break;
		case 7:// 暂停正在下载的书籍后重新开始所有下载
			if (threadPool != null) {
				// Each book in the last cInfos snapshot is written as paused before the workers
				// stop, so reStartDownloadTask, which loads paused books, starts them again at
				// once; it does this without a canStart check.
				for (ContentInfo ci : cInfos) {
					ci.setStatus(ContentInfo.DOWN_PAUSE);
					mDBHelper.updateDownLoadState("Book_INF", ci);
					sendBroadCastToDownload(ci);
				}
				threadPool.killAllThread();
			}

			reStartDownloadTask();
			break;

		case 6:
			Log.e(TAG, "KILL_ALL_THREAD");
			// Workers stop after their current read and mark their books paused before posting
			// message 2, so the refill that follows starts only books still waiting, downloading
			// or failed in the database at that moment.
			threadPool.killAllThread();
			break;

		case 1:// 暂停下载

			// The "cInfo" extra must be present. killThread only flags the worker and leaves it
			// listed, so when it exits it finds itself by name and saves its own breakpoint and
			// paused state too.
			ContentInfo cInfo = (ContentInfo) intent
					.getSerializableExtra("cInfo");
			Log.e(TAG, cInfo.getProductGuid() + "  downloading ---> pause");
			DownLoadThread thread = threadPool.getThread(cInfo);
			threadPool.killThread(thread);
			cInfo.setStatus(ContentInfo.DOWN_PAUSE);
			mDBHelper.updateDownLoadState("Book_INF", cInfo);
			sendBroadCastToDownload(cInfo);
			break;
		case 2:// 继续下载
			ContentInfo cInfo2 = (ContentInfo) intent
					.getSerializableExtra("cInfo");
			// The book is written as downloading first; if the network check fails it goes back to
			// waiting so a later refill picks it up.
			cInfo2.setStatus(ContentInfo.DOWN_ING);
			mDBHelper.updateDownLoadState("Book_INF", cInfo2);
			Log.e(TAG, cInfo2.getProductGuid() + "  // pause--->downloading.");
			if (!canStart()) {
				Log.e(TAG, "不能启动下载服务");
				cInfo2.setStatus(ContentInfo.DOWN_WAIT);
				mDBHelper.updateDownLoadState("Book_INF", cInfo2);
				sendBroadCastToDownload(cInfo2);
				return;
			}

			// 线程池已满时暂停第一个下载线程
			threadPool.downPauseThread();
			
			// downPauseThread freed a slot only if the count equalled the limit exactly;
			// creatNewThread still returns null when this book already has a live worker or the
			// pool is full, and the book is then left waiting.
			DownLoadThread downLoadThread = threadPool.creatNewThread(cInfo2);
			if (downLoadThread != null) {
				downLoadThread .start();
				Log.e(TAG, cInfo2.getProductGuid()+" thread start download");
			}else {
				Log.e(TAG, cInfo2.getProductGuid()+" thread not start download");
				cInfo2.setStatus(ContentInfo.DOWN_WAIT);
				mDBHelper.updateDownLoadState("Book_INF", cInfo2);
				sendBroadCastToDownload(cInfo2);
			}
			break;
		case 5:// 从头重新下载
			// This tag reads the book under CONTENT_INFO, not "cInfo". Breakpoint 0 and raw status
			// 1 are saved before starting, and unlike tag 2 no running worker is paused to make
			// room.
			ContentInfo cInfo_delete = (ContentInfo) intent
					.getSerializableExtra(CONTENT_INFO);
			cInfo_delete.setBreakPoint(0);
			cInfo_delete.setStatus(1);
			mDBHelper.updateDownLoadState("Book_INF", cInfo_delete);
			mDBHelper.updateBreakPoint("Book_INF", cInfo_delete);
			if (!canStart()) {
				Log.e(TAG, "不能启动下载服务");
				cInfo_delete.setStatus(ContentInfo.DOWN_WAIT);
				mDBHelper.updateDownLoadState("Book_INF", cInfo_delete);
				sendBroadCastToDownload(cInfo_delete);
				return;
			}
			DownLoadThread restartThread = threadPool.creatNewThread(cInfo_delete);
			if (restartThread != null) {
				restartThread.start();
			} else {
				cInfo_delete.setStatus(ContentInfo.DOWN_WAIT);
				mDBHelper.updateDownLoadState("Book_INF", cInfo_delete);
				sendBroadCastToDownload(cInfo_delete);
			}
			break;
		}

	}

	/**
	 * 开始所有下载的书籍
	 */
	public void startDownloadTask() {
		// Called from onStart, the receiver and mHandler, all on the main thread. Books are
		// offered in the order downloading, waiting, failed: with limit 2, one downloading and
		// three waiting books, the downloading one and the first waiting one start and the rest
		// wait for the next refill.
		isStart = 1;
		Log.e(TAG, "startDownloadTask");
		// 取出downing、wait和fail状态的
		wait_cInfos = mDBHelper.getDownLoadContentInfos("Book_INF",
				ContentInfo.DOWN_WAIT);
		cInfos = mDBHelper.getDownLoadContentInfos("Book_INF",
				ContentInfo.DOWN_ING);
		fail_cInfos = mDBHelper.getDownLoadContentInfos("Book_INF",
				ContentInfo.DOWN_FAIL);
		// 开启downing的线程
		for (ContentInfo inf : cInfos) {
			DownLoadThread thread = threadPool.creatNewThread(inf);
			if (thread != null) {
				thread.start();
			}
		}
		// 开启等待队列的线程
		
		for (ContentInfo inf : wait_cInfos) {
			DownLoadThread thread = threadPool.creatNewThread(inf);
			if (thread != null) {
				thread.start();
			}
		}
		Log.e("123", "DOWN_FAIL cInfos :" + fail_cInfos.size());
		for (ContentInfo inf : fail_cInfos) {
			DownLoadThread thread = threadPool.creatNewThread(inf);
			if (thread != null) {
				thread.start();
			}
		}
	}

	/**
	 * 重启所有下载的书籍
	 */
	public void reStartDownloadTask() {
		// Same as startDownloadTask except that paused books replace waiting ones, so waiting
		// books start only at a later refill, and wait_cInfos ends up holding paused books.
		isStart = 1;
		Log.e(TAG, "reStartDownloadTask");
		wait_cInfos = mDBHelper.getDownLoadContentInfos("Book_INF",
				ContentInfo.DOWN_PAUSE);
		cInfos = mDBHelper.getDownLoadContentInfos("Book_INF",
				ContentInfo.DOWN_ING);
		fail_cInfos = mDBHelper.getDownLoadContentInfos("Book_INF",
				ContentInfo.DOWN_FAIL);
		Log.e("123", "DOWN_ING cInfos :" + cInfos.size());
		for (ContentInfo inf : cInfos) {
			DownLoadThread thread = threadPool.creatNewThread(inf);
			if (thread != null) {
				thread.start();
			}
		}
		Log.e("123", "DOWN_WAIT cInfos :" + wait_cInfos.size());
		for (ContentInfo inf : wait_cInfos) {
			DownLoadThread thread = threadPool.creatNewThread(inf);
			if (thread != null) {
				thread.start();

			}
		}
		Log.e("123", "DOWN_FAIL cInfos :" + fail_cInfos.size());
		for (ContentInfo inf : fail_cInfos) {
			DownLoadThread thread = threadPool.creatNewThread(inf);
			if (thread != null) {
				thread.start();
			}
		}
	}

	/**
	 * 是否可以下载
	 * 
	 * @return
	 */
	private boolean canStart() {

		// A null info counts as not connected. Wi-Fi connected is always enough; mobile counts
		// only when the Wi-Fi-only flag is off, so flag on, mobile up and Wi-Fi down gives false.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netWorkInfoMobile = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo netWorkInfoWifi = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean can = false;
		if (netWorkInfoMobile != null && !netWorkInfoMobile.isConnected()
				&& netWorkInfoWifi != null && !netWorkInfoWifi.isConnected()) {
			return can;
		}
		// 只允许wifi下载
		if (ConfigInfo.getFlagWifi(this) && netWorkInfoWifi != null
				&& netWorkInfoWifi.isConnected()) {
			can = true;
		}
		// 2, 3, 4G都允许下载
		else if (!ConfigInfo.getFlagWifi(this) && netWorkInfoWifi != null
				&& netWorkInfoWifi.isConnected()) {
			can = true;
		} else if (!ConfigInfo.getFlagWifi(this)
				&& netWorkInfoMobile != null
				&& netWorkInfoMobile.isConnected()) {
			can = true;
		} else {
			can = false;
		}
		return can;
	}

	/**
	 * 发送广播
	 * 
	 * @param cInfo
	 */
	private void sendBroadCastToDownload(ContentInfo cInfo) {
		int status = cInfo.getStatus();
		// Every state change, progress step, pause, error and success goes out on this action with
		// the ContentInfo under CONTENT_INFO.
		Intent reFresh = new Intent("com.Zaltero.download.refresh");
		reFresh.putExtra(CONTENT_INFO, cInfo);
		this.sendBroadcast(reFresh);
	}

	/**
	 * 存放下载线程的线程池
	 */
	public class ThreadPool {
		private static final String TAG = "ThreadPool";
		private final int MaxCount = ConfigInfo
				.getFlagCount(DownLoadService.this);
		/**
		 * Workers that count toward the limit, found by thread name, which is the product GUID;
		 * they leave through deleteThread, killAllThread, downPauseThread, or pruning of dead
		 * threads in creatNewThread.
		 */
		private ArrayList<DownLoadThread> threadList = new ArrayList<DownLoadThread>();

		/**
		 * 获得当前线程的数量
		 * 
		 * @return
		 */
		public int getThreadCount() {
			// Counts every listed worker, including any that have ended but were not yet pruned by
			// creatNewThread.
			Log.e(TAG, "the threadList size----->" + threadList.size());
			Log.e(TAG, "the max count----->"
					+ ConfigInfo.getFlagCount(DownLoadService.this));
			return threadList.size();
		}

		/**
		 * 判断线程池是否满了，满的话删除第一个下载线程
		 */
		public void downPauseThread() {
			// Index 0 is the oldest listed worker, since workers are appended; it is removed at
			// once but keeps running until it sees its stop flag.
			if (getThreadCount() == ConfigInfo.getFlagCount(DownLoadService.this)) {
				killThread(threadList.get(0));
				threadList.remove(0);
			}
		}

		/**
		 * 创建一个下载线程
		 * 
		 * @param cInfos
		 * @return
		 */
		public synchronized DownLoadThread creatNewThread(ContentInfo cInfos) {
			DownLoadThread thread = null;

			// A null or empty GUID yields null, since the GUID is the name every lookup matches
			// on.
			if (cInfos.getProductGuid() == null
					|| cInfos.getProductGuid().equals("")) {// 线程名不存在不能创建
				return thread;
			}
			try{
			 ArrayList<DownLoadThread> tmpList = new ArrayList<DownLoadThread>();
			// Ended workers are dropped first so they neither block a new worker for the same book
			// nor count toward the limit.
			for (DownLoadThread threadT : threadList) {
				if(!threadT.isAlive()){
					tmpList.add(threadT);
				}
				else {
					Log.e(TAG, "the threads are " + threadT.getName());
				}
			}
			threadList.removeAll(tmpList);
			}catch (Exception e) {
				e.printStackTrace();
			}
			// At most one listed worker per book; a second request returns null and the caller
			// treats the book as waiting or already running.
			thread = getThread(cInfos);
			if (thread != null) {// 如果已经开启则不能建
				Log.e(TAG, "The thread " + cInfos.getProductGuid() + " has start");
				thread = null;
				return thread;
			}
			int MaxCount = ConfigInfo.getFlagCount(DownLoadService.this);
			// The limit is read again on each call, so a changed setting applies without a new
			// pool; with limit 3 and three live workers this returns null.
			if (threadList.size() >= MaxCount) {// 线程池以满
				Log.e(TAG, "Create new thread fail because of threadpool is full");
				thread = null;
				return thread;
			}
			
			// The book's icon is fetched on its own thread every time a worker is created, before
			// the caller starts the worker.
			new downLoadIcon(cInfos).start();
			
			thread = new DownLoadThread(cInfos);
			
			thread.setName(cInfos.getProductGuid());
			{

				try {
					threadList.add(thread);// 加入线程池
					Log.e(TAG, "the threadList size after create new Thread----->"
							+ threadList.size());
				} catch (Exception e) {
					e.printStackTrace();
					thread = null;
				}

			}
			// The caller must start the returned worker; an unstarted one is not alive and would
			// be pruned at the next creatNewThread call.
			return thread;
		}

		/**
		 * 根据书籍得到对应的线程
		 * 
		 * @param cInfo
		 * @return
		 */
		public synchronized DownLoadThread getThread(ContentInfo cInfo) {
			// cInfo must be non-null; returns the first listed worker named after the GUID, or
			// null.
			DownLoadThread thread = null;
			if (cInfo.getProductGuid() == null
					|| cInfo.getProductGuid().equals("")) {
				return thread;
			}
			if (cInfo == null) {
				Log.e(TAG, "Create new thread fail because of cInfo == null");
			} else {

				for (DownLoadThread thread2 : threadList) {
					if (thread2.getName().equals(cInfo.getProductGuid())) {
						thread = thread2;
						return thread;
					}
				}
				Log.e(TAG, "No thread named " + cInfo.getProductGuid());
			}
			return thread;
		}

		/**
		 * 删除线程
		 * 
		 * @param thread
		 * @return
		 */
		public synchronized boolean deleteThread(DownLoadThread thread) {
			// Returns whether the worker was listed; it is interrupted either way, and workers
			// call this on themselves as they end.
			if (thread == null) {
				Log.e(TAG, "Delete thread fail ,thread is null");
				return false;
			}
			boolean isOk = false;
			try {
				isOk = threadList.remove(thread);
				thread.interrupt();
				Log.e(TAG, "delete thread "+thread.getName() + "isok?" + isOk);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return isOk;
		}

		/**
		 * 暂停一个线程
		 * 
		 * @param thread
		 */
		public boolean killThread(DownLoadThread thread) {
			// Only sets the flag and leaves the worker listed, so on exit it finds itself by name
			// and saves its paused state.
			if (thread == null) {
				Log.e(TAG, "Kill  thread fail because of thread is null ");
				return false;
			} else {
				thread.setIsStop(true);
			}
			return true;
		}

		/**
		 * 暂停所有线程
		 */
		public synchronized void killAllThread() {
			// Clearing the list frees every slot at once while flagged workers may still be
			// reading, so a new worker for the same book can start before the old one exits.
			if (threadList.isEmpty()) {
			} else {
				for (DownLoadThread thread : threadList) {
					thread.setIsStop(true);
				}
				threadList.clear();
			}
		}
	}

	/**
	 * 下载线程
	 */
	private class DownLoadThread extends Thread {
		private static final String TAG = "DownLoadThread";
		/**
		 * Bytes written in this run; the saved position is breakpoint plus this.
		 */
		private long downlength;
		private final Random random = new Random(System.currentTimeMillis());
		private ContentInfo cInfo = null;
		private int progress;
		private String productGuid;
		private long contentSize;
		/**
		 * File offset where writing starts; reset to 0 when the server ignores the Range request.
		 */
		private long breakpoint;
		/**
		 * Bytes since the last save, reset to 0 once it reaches refreshLength.
		 */
		private long readlength;
	    /**
	     * Set by killThread or killAllThread and polled once per buffer, so a stop takes effect
	     * only after the current read returns.
	     */
	    boolean isStop = false;
		
		public void setIsStop(boolean isStop) {
			this.isStop = isStop;
		}

		public DownLoadThread(ContentInfo cInfo) {
			this.cInfo = cInfo;
			this.productGuid = cInfo.getProductGuid();
			Log.e(TAG, "==========productguid:"+cInfo.getProductGuid());
		}

		@Override
		public void run() {
			// No state change, pool removal or message 2 happens here; the worker stays listed
			// until creatNewThread prunes it as dead.
			if (cInfo == null || cInfo.getContentSource() == null) {
				Log.e(TAG, "the contentSource is null or 6");
				return;
			}// 下载开始获取下载件信息的状态
			cInfo.setStatus(ContentInfo.DOWN_ING);
			mDBHelper.updateDownLoadState("Book_INF", cInfo);
			
			// Any source other than "6", compared ignoring case, needs the RO file first: two
			// attempts through downLoadUtil, after which the book is failed and the worker ends.
			if(!cInfo.getContentSource().equalsIgnoreCase("6"))
			{//如果是6则不下载ro文件
				Log.e(TAG, productGuid +" download ro ing...");
				int count = 0;
				while (count < 2) {
					if (downLoadUtil.DownloadRoFile(cInfo)) {
						break;
					}
					count++;
				}

				// 下载RO文件失败
				if (count == 2) {
					sendMsg(RO_DOWNLOAD_ERROR);
					Log.e(TAG, productGuid +" download ro fail.");
					cInfo.setStatus(ContentInfo.DOWN_FAIL);// 下载RO文件或co文件错误都归于"download error"一类
					mDBHelper.updateDownLoadState("Book_INF", cInfo); // 更新数据库
					downError(ContentInfo.DOWN_FAIL, "download ro fail. : "
							+ getName(), null);
					return;
				}
			}
			String strUrl = cInfo.getCoUrl();
			Log.e(TAG, productGuid +" download url is----->"+strUrl);
			Log.e(TAG, productGuid +" the content " + productGuid + " is downloading");

			RandomAccessFile out = null;
			InputStream input = null;
			HttpURLConnection urlcon = null;
			breakpoint = cInfo.getBreakPoint();
			Log.e(TAG, productGuid +" breakpoint----->"+breakpoint);
			// 网址不存在或下载链接不正确时
			if (strUrl == null || !strUrl.startsWith("http:")) {
				downError(ContentInfo.DOWN_ERROR_RES,
						"the url is not start with http .", null);
				return;
			}
			// 下载co文件
			String downloadPath = cInfo.getmSavePath();

			// downloadPath must be non-null; its last "/" segment goes through getFileName, and
			// that file is created under the content dir's co/ folder before connecting.
			String[] count = downloadPath.split("/");
			Log.e("pizi","count "+count+"countvalue: "+count[count.length-1]);
			String fileName = BookMarketCommonTool.getFileName(count[count.length-1]);

			FileUtil.creatFileByFilename(fileName,
					DownloadUtil.contentDir() + "co/");
			try {
				Log.e(TAG, "downloadPath ------>"+downloadPath);
				
				// 建立连接
				URL url = new URL(strUrl);
				urlcon = (HttpURLConnection) url
						.openConnection();
				// A timeout on connect or read surfaces as SocketTimeoutException and fails the
				// book.
				urlcon.setConnectTimeout(30000);
				urlcon.setReadTimeout(30000);
				// 获取contentsize大小
				contentSize = cInfo.getContentSize();
				Log.e(TAG, productGuid +" contentSize----->"+contentSize);
				// With no stored size, Content-Length is used and no Range is sent. With a stored
				// size, the request asks for "bytes=breakpoint-contentSize", e.g.
				// "bytes=1000-5000", and the file is written from the same offset, or from the
				// start when the server answers with the whole body.
				long lSize = 0;
				// 如果contentSize为0,则从连接获取大小
				if (contentSize <= 0) {
					// getContentLength gives -1 without the header, which the contentSize check
					// below turns into a failure; a file already on disk with exactly this length
					// is reported done without reading the body.
					contentSize = urlcon.getContentLength();
					lSize = FileUtil.getFileSize(downloadPath);
					Log.e(TAG, productGuid +" lSize----->"+lSize);
					if (lSize > 0 && lSize == contentSize) {
						downSuccess();
						return;
					}
					// Only on this no-stored-size path is the status checked before reading: 404
					// is a resource error and any other non-200 a failure, and downError then
					// decides whether to post message 2.
					int rspCode = urlcon.getResponseCode();
					if (rspCode != HttpURLConnection.HTTP_OK) {
						Log.e(TAG, productGuid+ "rspCode is " + rspCode);
						sendMsg(DOWNLOAD_NET_ERROR);
						if (404==rspCode) {
							downError(ContentInfo.DOWN_ERROR_RES,
									productGuid + " co url rspCode is not 200", null);
						} else {
							downError(ContentInfo.DOWN_FAIL, "rspCode is  "
									+ rspCode, null);
						}
						return;
					}
					Log.e(TAG, productGuid +" contentSize----->"+contentSize);
					// Saving the size makes later resumes take the Range branch.
					cInfo.setContentSize(contentSize);
					mDBHelper.updateContentSize("Book_INF", cInfo);

				} else {
					// 断点下载
					urlcon.setRequestProperty("Range", "bytes=" + breakpoint
							+ "-" + contentSize);
				}
				if (contentSize <= 0) {
					downError(ContentInfo.DOWN_FAIL, "contentsize error : "
							+ contentSize, null);
					return;
				}
				Log.e(TAG, "1");

				input = urlcon.getInputStream();
				// 206 means the Range was honoured; any other reply restarts at offset 0, so with
				// breakpoint 1000 a 200 reply writes the whole body from byte 0.
				if (breakpoint > 0 && urlcon.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					breakpoint = 0;
				}
				cInfo.setStatus(ContentInfo.DOWN_ING);
				mDBHelper.updateDownLoadState("Book_INF", cInfo);
				byte buffer[] = new byte[1024 * 4];
				File file = new File(downloadPath);
				// "rwd" writes file content synchronously to storage on every write.
				out = new RandomAccessFile(file, "rwd");
				out.seek(breakpoint);
				int offset;
				// One twentieth of the size, so progress is saved and broadcast about every 5%;
				// with 200000 bytes the step is 10000, reached after three full 4096-byte buffers.
				long refreshLength = contentSize/20;
				Log.e(TAG, "1");
				// Low space only posts a toast message; the download continues.
				if (contentSize > readSDCard()) {
					sendMsg(SDCARD_NO_SPACE_ERROR);
				}
				while ((offset = input.read(buffer, 0, buffer.length)) != -1) {
					if(isStop)
					{
						break;
					}
					out.write(buffer, 0, offset);
					downlength += offset;
					readlength += offset;
					// Percent of the whole file: breakpoint 50000 plus 25000 written of 100000
					// gives 75.
					progress = (int) ((breakpoint + downlength) * 100 / contentSize);
					if (readlength >= refreshLength) {
						// 更新进度
						cInfo.setBreakPoint(breakpoint + downlength);
						cInfo.setProgress(progress);
						mDBHelper.updateBreakPoint("Book_INF", cInfo);
						mDBHelper.updateDownLoadProgress("Book_INF", cInfo);
						sendBroadCastToDownload(cInfo);
						Log.e(TAG, productGuid +" sendbroadcast");
						readlength = 0;// 清0
						Log.e(TAG, productGuid + " has download ----->"+(downlength + breakpoint));
					}
					// The 100 ms pause after each buffer caps throughput near 40 KB/s with full
					// 4096-byte reads.
					Thread.sleep(100);
				}
				
				Log.e(TAG, productGuid + " has download ----->chulaisuccess");
				input.close();
				out.close();
			} catch (MalformedURLException e) {
				downError(ContentInfo.DOWN_ERROR_RES, "co url Malformed :"
						+ this.getName(), e);
				return;
			} catch (SocketTimeoutException e) {
				downError(ContentInfo.DOWN_FAIL, "SocketTimeoutException : "
						+ this.getName(), e);
				return;
			} catch (final ClassCastException e) {
				downError(ContentInfo.DOWN_ERROR_RES, "url ClassCastException : "
						+ this.getName(), e);
				return;
			}catch (FileNotFoundException e) {
				// HttpURLConnection throws this from getInputStream on a 404 reply, and opening
				// the RandomAccessFile can throw it too; the file on disk is then compared with a
				// fresh Content-Length, and an exact match counts as done.
				long lSize = FileUtil.getFileSize(downloadPath);
				// 重新从http头部获取文件大小，与记录的不一致时更新
				long sizeTmp = getContentLength(strUrl);
				if (sizeTmp>0 && sizeTmp!=contentSize) {
					Log.e(TAG, productGuid +" http头部与文件实际大小不一致");
					contentSize = sizeTmp;
					cInfo.setContentSize(contentSize);
					mDBHelper.updateContentSize("Book_INF", cInfo);
				}
				
				if (contentSize == lSize) {
					cInfo.setBreakPoint(contentSize);
					downSuccess();
					return;
				}
				downError(ContentInfo.DOWN_FAIL, "download error : "
						+ this.getName(), e);
				return;
			} catch (Exception e) {
				downError(ContentInfo.DOWN_FAIL, "download error : "
						+ this.getName(), e);
				return;
			} finally {
				try {
					if (input != null) {
						input.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (urlcon != null) {
					urlcon.disconnect();
				}
			}
			// Without a stop, success requires the file length to equal contentSize exactly; a
			// server that sent fewer bytes leaves a shorter file and a failure.
			long lSize = FileUtil.getFileSize(downloadPath);
			if (!isStop) {
				Log.e(TAG, "目前获得的文件长度为 " + lSize + "  下载时获取的文件长度为"
						+ contentSize);

				if (contentSize == lSize) {
					// 以防万一,再执行一次更新
					cInfo.setBreakPoint(contentSize);
					downSuccess();
				} else {
					sendMsg(DOWNLOAD_CONTENTSIZE_ERROR);
					downError(ContentInfo.DOWN_FAIL,
							"download error : 下载完成的文件大小与contentsize不一致", null);
				}
			} else {
				// 更新进度
				DownLoadThread current = threadPool.getThread(cInfo);
				// A stopped thread that no newer thread for the same book has replaced saves where
				// it got to and marks itself paused, so the next start resumes from this breakpoint.
				if (current == null || current == this) {
					cInfo.setBreakPoint(breakpoint + downlength);
					cInfo.setProgress(progress);
					cInfo.setStatus(ContentInfo.DOWN_PAUSE);
					mDBHelper.updateBreakPoint("Book_INF", cInfo);
					mDBHelper.updateDownLoadProgress("Book_INF", cInfo);
					mDBHelper.updateDownLoadState("Book_INF", cInfo);
					sendBroadCastToDownload(cInfo);
				}
				// The worker always removes itself and posts message 2, even when a newer worker
				// replaced it, in which case deleteThread finds nothing to remove.
				threadPool.deleteThread(this);
				sendMsg(2);

			}
		}

		/**
		 * 网络请求错误的处理
		 * 
		 */

		private void downError(int downStatus, String errorMessage,
				Exception eX) {
			// 设置下载状态
			cInfo.setStatus(downStatus);
			// Saves the breakpoint and progress already held in cInfo, which are updated only at
			// each 5% step, not this run's latest byte count.
			mDBHelper.updateBreakPoint("Book_INF", cInfo);
			mDBHelper.updateDownLoadProgress("Book_INF", cInfo);
			mDBHelper.updateDownLoadState("Book_INF", cInfo);
			sendBroadCastToDownload(cInfo);
			
			Log.e(TAG, errorMessage);
			if (eX != null) {
				eX.printStackTrace();
			}
			// Removing itself first matters because the thread is still alive; otherwise the
			// refill triggered by message 2 would still count it toward the limit.
			threadPool.deleteThread(this);
			if (cInfo.getStatus() == ContentInfo.DOWN_FAIL) {
				wait_cInfos = mDBHelper.getDownLoadContentInfos("Book_INF",
						ContentInfo.DOWN_WAIT);

				if (wait_cInfos != null && !wait_cInfos.isEmpty()) {
					sendMsg(2);
				}
			}else {
				sendMsg(2);
			}
			
		}

		/**
		 * 下载成功的信息处理
		 * 
		 */
		private void downSuccess() {
			Log.e(TAG, productGuid + " download success");
			// The book is saved as done at 100%, with breakpoint equal to the stored size and the
			// completion time recorded, before the notification is built.
			cInfo.setStatus(ContentInfo.DOWN_DONE);// 更新内存
			cInfo.setProgress(100);
			cInfo.setBreakPoint(cInfo.getContentSize());
			mDBHelper.updateBreakPoint("Book_INF", cInfo);
			mDBHelper.updateDownLoadProgress("Book_INF", cInfo);
			mDBHelper.updateDownLoadState("Book_INF", cInfo);
			mDBHelper.updateDownLoadedTime("Book_INF", cInfo, System
					.currentTimeMillis());
			int status = cInfo.getStatus();
			sendBroadCastToDownload(cInfo);

			// A fixed id, so each completion notification replaces the one before it.
			int nId = 9999;
			try {
				NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Notification n = new Notification();

				n.icon = R.drawable.zaltero_icon;
				n.defaults = Notification.DEFAULT_ALL;
				n.flags = Notification.FLAG_AUTO_CANCEL;

				n.when = System.currentTimeMillis();

				String message = "您的" + cInfo.getProductName() + "已下载完成，您可以阅读了";
				n.tickerText = message;
				Intent intent = new Intent(DownLoadService.this,
						BookShelfMainActivity.class);//这里处下载完成后点击会进入的Activity
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				PendingIntent pi = PendingIntent.getActivity(
						DownLoadService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
				n.setLatestEventInfo(DownLoadService.this, "下载完成提醒", message, pi);

				nManager.notify(nId, n);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			threadPool.deleteThread(this);
			sendMsg(2);
		}

		/**
		 * 发送消息，通知线程结束，或通知线程更新UI
		 * 
		 * @param flag
		 */
		private void sendMsg(int flag) {
			// Messages queue on the main thread and are handled later in order, so the handler's
			// canStart check runs at handling time, not when the worker posted.
			Message mChiledMessage = mHandler.obtainMessage();

			mChiledMessage.what = flag;

			mHandler.sendMessage(mChiledMessage);
		}

		/**
		 * 获取sd卡剩余容量
		 * 
		 * @return
		 */
		private Long readSDCard() {
			// Free space is available blocks times block size, e.g. 1000 blocks of 4096 bytes give
			// 4096000; 0 when storage is not mounted, so every download then posts the low-space
			// message.
			String state = Environment.getExternalStorageState();
			long freeSpace = 0;
			if (Environment.MEDIA_MOUNTED.equals(state)) {// 判断SD卡是否存在
			
			File sdcardDir =  Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();
			long availCount = sf.getAvailableBlocks();
			freeSpace = availCount*blockSize;
			}
			return freeSpace;
		}

		/**
		 * 从服务器得到下载文件的大小
		 * 
		 * @param strUrl
		 *            文件路径
		 * @return
		 */
		private long getContentLength(String strUrl) {
			// A separate connection only for the header; -1 on any exception or a missing header,
			// which the caller ignores because it needs a positive size.
			long contentSize = -1;
			try {
				URL url = new URL(strUrl);
				HttpURLConnection urlcon = (HttpURLConnection) url
						.openConnection();
				urlcon.setConnectTimeout(30000);
				urlcon.setReadTimeout(30000);
				contentSize = urlcon.getContentLength();
				urlcon.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.e(TAG, "重新获取文件大小，为 " + contentSize);
			return contentSize;
		}
	}

	/**
	 * 下载书籍图标
	 * 
	 */
	private class downLoadIcon extends Thread {
		ContentInfo info ;

		public downLoadIcon(ContentInfo info) {
			super();
			this.info = info;
		}

		@Override
		public void run() {
			// Runs once per created worker, independently of it; the result is not checked and
			// only the elapsed milliseconds are printed.
			downloadUtil = new DownloadUtil(DownLoadService.this);

			long lsIcon = System.currentTimeMillis();
			downloadUtil.DownloadImage(info.getWebThumbUrl());
			long leIcon = System.currentTimeMillis();
			System.out.println("获取书籍图片--》" + (leIcon - lsIcon));
		}
	}
	
	/**
	 * 注册广播
	 */
	private void registerReceiver(){
		// 注册广播接收者
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Listens for connectivity changes from onCreate until onDestroy.
		connReceiver = new ConnectionChangeReceiver();
		registerReceiver(connReceiver, filter);
	}
	
	/**
	 * 注销广播
	 */
	private void unregisterReceiver(){
		if(connReceiver != null)
			unregisterReceiver(connReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("DownLoadService------>onDestroy");
		// Workers are flagged and the list cleared, but not waited for, before the receiver is
		// removed and the database helper closed.
		threadPool.killAllThread();
		unregisterReceiver();
		mDBHelper.close();
		if(toastUtil != null){
			toastUtil.cancelToast();
			toastUtil = null;
		}
	}
}
