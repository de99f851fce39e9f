/*
 * Serializable record for one content item, which may be a book, audio or video. It carries
 * catalogue metadata, download state, reading position and list-view state. It has no behaviour
 * beyond plain getters and setters: nothing validates, converts or keeps related fields in step.
 * Every field starts at its Java default (null, 0 or false).
 */
package com.Zaltero.bookmarket;

import java.io.Serializable;

/**
 * Some fields are declared between the methods; in Java their position does not affect access or
 * initialisation.
 */
public class ContentInfo implements Serializable {
	/**
	 * A fixed UID lets serialized instances survive compatible class changes. Changing it makes
	 * existing serialized data fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 3162588404241500200L;

	/**
	 * Sort-mode codes; this class holds no sorting logic of its own.
	 */
	public static final int ORDER_BY_SIZE 		= 0;
	public static final int ORDER_BY_CHAR 		= 1;
	public static final int ORDER_BY_TIME 		= 2;
	// 内容来源
	public static final String Source_ZAIXIANSHANGCHENG = "1";
	public static final String Source_TUSHUGUAN = "2";
	public static final String Source_DULANTIANXIA = "6";
	public static final String Source_FANGZHENGBAOZHI = "7";
	/**
	 * These download-state values are public static but not final, so they can be reassigned at
	 * runtime, and any comparison reads their current value.
	 */
	public static int DOWN_ING = 1;
	public static int DOWN_PAUSE = 2;
	public static int DOWN_DONE = 3;
	public static int DOWN_FAIL = 4;
	public static int DOWN_ERROR_RES = 5;
	public static int DOWN_WAIT = 6;
	/**
	 * PLAT_DONE and PLAT_FAIL share the values 1 and 2 with DOWN_ING and DOWN_PAUSE. A stored
	 * status number alone therefore does not show which set it came from.
	 */
	public static int PLAT_DONE = 1;
	public static int PLAT_FAIL = 2;
	/**
	 * -1 lies outside the 1–6 range of the DOWN_ values.
	 */
	public static final int IDLE = -1;

	private String		m_sDownloadItemId;		// 存放后面拼成的guid的东东
	private int         m_iPriority;
	private String		m_sProductGuid;			// 产品的GUID
	private int			m_nCategoryId;			// 类型ID
	private String		m_sContentName;			// 内容名称
	private String		m_sAuthor;				// 作者
	private String		m_sPressName;			// 出版社名称
	private String		m_sOriginFileType;		// 原始文件类型
	/**
	 * Kept apart from the XML-reported size below. Neither setter updates the other, so the two
	 * may differ.
	 */
	private long		m_lContentSize;		// 内容大小
	private long		m_lContentSizeFromXml;		// 内容大小，由xml文件获取的
	private String		m_sOnShelvesDate;		// 上架时间
	/**
	 * m_nStatus, m_iDownloadStatus, mIsDownLoad and mLastStatus are four independent ints, each
	 * with its own accessor. Setting one leaves the others unchanged.
	 */
	private int			m_nStatus;				// 下载状态
	private String		m_sCoUrl;				// CO文件的URL
	private String		m_sRoUrl;				// RO文件的URL
	private String		m_sThumbUrl;			// 缩略图的URL
	private String		m_webThumbUrl;
	private String		m_sCoMD5;				// CO文件的MD5
	private String		m_sRoMD5;				// RO文件的MD5
	private int			m_nSpeed;				// 下载速度
	/**
	 * A long, like the content size, so offsets beyond the int range fit.
	 */
	private long		m_lBreakPoint;			// 断点续传的点
	private int			m_nProgress;			// 下载进度
	private String		m_sContentSource;		// 内容来源
	private String		m_sProductPath;			// 产品路径
	private String		m_sPublishDate;			// 发布时间
	private String		m_sPressId;				// 出版社ID
	private String		m_sVersion;				// 下载的内容组件版本号
	private String		m_sLanguageCode;		// 下载的内容组件语言标记
	private String		m_sLanguageName;		// 下载的内容组件语言名称
	/**
	 * m_sDeliveryCreateDate (setDeliveryCreateDate) and mDeliveryCreateDate
	 * (setmDeliveryCreateDate) are separate fields. A value written through one accessor is not
	 * seen through the other.
	 */
	private String		m_sDeliveryCreateDate;	// 下载到电子设备的时间
	private long		m_lLastAccessTime;		// 最后阅读时间
	private long		m_lDownloadTime;		// 下载时间
	/**
	 * The explicit false equals the Java default.
	 */
	private boolean		m_bIsDirectory = false;			// 是否为文件夹
	/**
	 * Separate from m_sContentName; the two names are set and read independently.
	 */
	private String 		m_sProductName;			// 内容名称
	private int 		m_iDownloadStatus;		// 下载状态
	/**
	 * Package-private, unlike its neighbours, so classes in this package can read it without
	 * getisShowCheckBox.
	 */
	boolean     m_isShowCheckBox;
	private boolean     m_bIsChecked;			//每项默认没有选中状态

	//将book表的member_account的内容赋值给这里
	private String 		m_sMemberAccount;
	
	private String 		m_sContSumm; 			//内容摘要
	private String 		m_sVideoScript;  		//视频脚本
	private String 		m_sActors; 				//演员
	private String 		m_sLanguage;  			//语言
	private String 		m_sCountryDistrict; 		//国家地区
	private String 		m_sTotalTime; 			//总时间
	private String 		m_sAudioAuthors;		//音频的作者比如bbc里面的播音员
	private String      m_sSinger;				//歌手
	private String      m_sDirector;			//导演
	private String      m_sComposer;			//作曲		
	
	private String      mSavePath;				//读取已购买书籍的保存路径
	
	//for sub_book ,every item has a id,name of this table
	private String v8Name;
	private int 	   m_iMarkId ;			//用于标记导出文件
	/**
	 * Stored as an int flag rather than a boolean; no value range is enforced here.
	 */
	private int m_iIsExit; 				//用于标记导出时，内容是不是真实存在的，而不是之前数据库里面所记录的
	private int		   mLastStatus;			//用于记录暂停、停止状态的状态值
	private String 	   mDeliveryCreateDate;
	private int		 mIsDownLoad;          //下载状态
	private int mBookId;	//添加id属性
	/**
	 * Nothing keeps mReadIndex within 0..mTotalIndex; callers must supply consistent values.
	 */
	private int mReadIndex; //当前阅读页数
	private int mTotalIndex;//总页数
	private long mCreateTime;	//创建时间
	private int mListPosition;	//在listview中所在的位置
	/**
	 * Both platform fields are plain strings, stored exactly as given.
	 */
	private String m_sBookMark; //平台数据：CU_knowledge.data_info_section_id
	private String m_sSubjectId;//平台数据：CU_knowledge.data_info_id
	
	
	public void setMarkId(int iMarkId){
		m_iMarkId = iMarkId;
	}
	public int getMarkId(){
		return m_iMarkId;
	}
	
	public void setIsExit(int isExit){
		m_iIsExit = isExit;
	}
	public int getIsExit(){
		return m_iIsExit;
	}
	
	public int getmLastStatus() {
		return mLastStatus;
	}
	public void setmLastStatus(int mLastStatus) {
		this.mLastStatus = mLastStatus;
	}
	

	public String getmDeliveryCreateDate() {
		return mDeliveryCreateDate;
	}
	public void setmDeliveryCreateDate(String mDeliveryCreateDate) {
		this.mDeliveryCreateDate = mDeliveryCreateDate;
	}

	/**
	 * Despite its "is" prefix, this returns the int download state, not a boolean.
	 */
	public int ismIsDownLoad() {
		return mIsDownLoad;
	}
	public void setmIsDownLoad(int mIsDownLoad) {
		this.mIsDownLoad = mIsDownLoad;
	}
	public int getmBookId() {
		return mBookId;
	}
	public void setmBookId(int mBookId) {
		this.mBookId = mBookId;
	}
	public int getmReadIndex() {
		return mReadIndex;
	}
	public void setmReadIndex(int mReadIndex) {
		this.mReadIndex = mReadIndex;
	}
	public int getmTotalIndex() {
		return mTotalIndex;
	}
	public void setmTotalIndex(int mTotalIndex) {
		this.mTotalIndex = mTotalIndex;
	}
	public long getmCreateTime() {
		return mCreateTime;
	}
	public void setmCreateTime(long mCreateTime) {
		this.mCreateTime = mCreateTime;
	}
	public String getV8Name() {
		return v8Name;
	}
	public void setV8Name(String v8Name) {
		this.v8Name = v8Name;
	}
	public String getBookMark() {
		return m_sBookMark;
	}
	public void setBookMark(String bookMark) {
		this.m_sBookMark = bookMark;
	}
	/**
	 * Writes the package-private m_isShowCheckBox that getisShowCheckBox returns.
	 */
	public void setisShowCheckBox(boolean isShowCheckBox){
		this.m_isShowCheckBox=isShowCheckBox;
	}
	public boolean getisShowCheckBox(){
		return m_isShowCheckBox;
	}
	public String getSubjectId() {
		return m_sSubjectId;
	}
	public void setSubjectId(String m_sSubjectId) {
		this.m_sSubjectId = m_sSubjectId;
	}
	public void setIsChecked(boolean bIsChecked){
		this.m_bIsChecked=bIsChecked;
	}
	public boolean getIsChecked(){
		return this.m_bIsChecked;
	}
	public String getMemberAccount() {
		return m_sMemberAccount;
	}
	public void setMemberAccount(String m_sMemberAccount) {
		this.m_sMemberAccount = m_sMemberAccount;
	}
	
	/**
	 * Reads m_sCategoryName, which is declared just below these accessors.
	 */
	public String getCategoryName() {
		return m_sCategoryName;
	}

	public void setCategoryName(String m_sCategoryName) {
		this.m_sCategoryName = m_sCategoryName;
	}

	private String 	   m_sCategoryName; 		//内容类型
	/**
	 * Reads m_iProductId, declared after setPriority.
	 */
	public int getProductId() {
		return m_iProductId;
	}

	public void setProductId(int m_iProductId) {
		this.m_iProductId = m_iProductId;
	}
	

	public int getDownloadStatus() {
		return m_iDownloadStatus;
	}

	public void setDownloadStatus(int m_iDownloadStatus) {
		this.m_iDownloadStatus = m_iDownloadStatus;
	}
	public int getPriority() {
		return m_iPriority;
	}

	public void setPriority(int m_iPriority) {
		this.m_iPriority = m_iPriority;
	}
	private int         m_iProductId;

	
	public void setDownloadItemId(String sDownloadItemId) {
		m_sDownloadItemId = sDownloadItemId;
	}

	public void setProductGuid(String sProductGuid) {
		m_sProductGuid = sProductGuid;
	}

	public void setCategoryId(int nCategoryId) {
		m_nCategoryId = nCategoryId;
	}

	public void setContentName(String sContentName) {
		m_sContentName = sContentName;
	}

	public void setAuthor(String sAuthor) {
		m_sAuthor = sAuthor;
	}

	public void setPressName(String sPressName) {
		m_sPressName = sPressName;
	}

	public void setOriginFileType(String sOriginFileType) {
		m_sOriginFileType = sOriginFileType;
	}

	/**
	 * Accepts any long, including negative values; there is no check against
	 * m_lContentSizeFromXml.
	 */
	public void setContentSize(long lContentSize) {
		m_lContentSize = lContentSize;
	}
	public void setContentSizeFromXml(long lContentSize) {
		m_lContentSizeFromXml = lContentSize;
	}
	public void setOnShelvesDate(String sOnShelvesDate) {
		m_sOnShelvesDate = sOnShelvesDate;
	}

	public void setStatus(int nStatus) {
		m_nStatus = nStatus;
	}

	public void setCoUrl(String sCoUrl) {
		m_sCoUrl = sCoUrl;
	}

	public void setRoUrl(String sRoUrl) {
		m_sRoUrl = sRoUrl;
	}

	public void setThumbUrl(String sThumbUrl) {
		m_sThumbUrl = sThumbUrl;
	}
	/**
	 * Sets m_webThumbUrl, which is separate from m_sThumbUrl.
	 */
	public void setWebThumbUrl(String uri)
	{
		m_webThumbUrl=uri;
	}
	public void setCoMD5(String sCoMD5) {
		m_sCoMD5 = sCoMD5;
	}

	public void setRoMD5(String sRoMD5) {
		m_sRoMD5 = sRoMD5;
	}

	public void setSpeed(int speed) {
		m_nSpeed = speed;
	}

	/**
	 * Stored as given; there is no check that the break point stays within the content size.
	 */
	public void setBreakPoint(long lBreakPoint) {
		m_lBreakPoint = lBreakPoint;
	}

	/**
	 * No range is enforced, so values outside 0–100 are kept as given.
	 */
	public void setProgress(int nProgress) {
		m_nProgress = nProgress;
	}

	public void setContentSource(String sContentSource) {
		m_sContentSource = sContentSource;
	}

	public void setProductPath(String sProductPath) {
		m_sProductPath = sProductPath;
	}

	public void setPublishDate(String sPublishDate) {
		m_sPublishDate = sPublishDate;
	}

	public void setPressId(String sPressId) {
		m_sPressId = sPressId;
	}

	public void setVersion(String sVersion) {
		m_sVersion = sVersion;
	}

	public void setLanguageCode(String sLanguageCode) {
		m_sLanguageCode = sLanguageCode;
	}

	public void setLanguageName(String sLanguageName) {
		m_sLanguageName = sLanguageName;
	}

	public void setDeliveryCreateDate(String sDeliveryCreateDate) {
		m_sDeliveryCreateDate = sDeliveryCreateDate;
	}

	public void setLastAccessTime(long lLastAccessTime) {
		m_lLastAccessTime = lLastAccessTime;
	}

	public void setDownloadTime(long lDownloadTime) {
		m_lDownloadTime = lDownloadTime;
	}

	/**
	 * Overwrites the explicit false default.
	 */
	public void setIsDirectory(boolean bIsDirectory) {
		m_bIsDirectory = bIsDirectory;
	}

	public void setProductName(String sProductName) {
		m_sProductName = sProductName;
	}

	public String getDownloadItemId() {
		return m_sDownloadItemId;
	}

	public String getProductGuid() {
		return m_sProductGuid;
	}

	public int getCategoryId() {
		return m_nCategoryId;
	}

	public String getContentName() {
		return m_sContentName;
	}

	public String getAuthor() {
		return m_sAuthor;
	}

	public String getPressName() {
		return m_sPressName;
	}

	public String getOriginFileType() {
		return m_sOriginFileType;
	}

	public long getContentSize() {
		return m_lContentSize;
	}
	
	public long getContentSizeFromXml() {
		return m_lContentSizeFromXml;
	}

	public String getOnShelvesDate() {
		return m_sOnShelvesDate;
	}

	public int getStatus() {
		return m_nStatus;
	}

	public String getCoUrl() {
		return m_sCoUrl;
	}

	public String getRoUrl() {
		return m_sRoUrl;
	}

	public String getThumbUrl() {
		return m_sThumbUrl;
	}
	public String getWebThumbUrl()
	{
		return m_webThumbUrl;
	}

	public String getCoMD5() {
		return m_sCoMD5;
	}

	public String getRoMD5() {
		return m_sRoMD5;
	}

	public int getSpeed() {
		return m_nSpeed;
	}

	public long getBreakPoint() {
		return m_lBreakPoint;
	}

	public int getProgress() {
		return m_nProgress;
	}

	public String getContentSource() {
		return m_sContentSource;
	}

	public String getProductPath() {
		return m_sProductPath;
	}

	public String getPublishDate() {
		return m_sPublishDate;
	}

	public String getPressId() {
		return m_sPressId;
	}

	public String getVersion() {
		return m_sVersion;
	}

	public String getLanguageCode() {
		return m_sLanguageCode;
	}

	public String getLanguageName() {
		return m_sLanguageName;
	}

	public String getDeliveryCreateDate() {
		return m_sDeliveryCreateDate;
	}

	public long getLastAccessTime() {
		return m_lLastAccessTime;
	}

	public long getDownloadTime() {
		return m_lDownloadTime;
	}

	public boolean getIsDirectory() {
		return m_bIsDirectory;
	}

	public String getProductName() {
		return m_sProductName;
	}
	
	//内容摘要
	public String getContSumm() {  return m_sContSumm;  }
	public void setContSumm(String m_sContSumm) { this.m_sContSumm = m_sContSumm; }
	//视频脚本
	public String getVideoScript() {  return m_sVideoScript;  }
	public void setVideoScript(String m_sVideoScript) { this.m_sVideoScript = m_sVideoScript; }
	//演员
	public String getActors() {  return m_sActors;  }
	public void setActors(String m_sActors) { this.m_sActors = m_sActors; }
	//语言
	public String getLanguage() {  return m_sLanguage;  }
	public void setLanguage(String m_sLanguage) { this.m_sLanguage = m_sLanguage; }
	//国家地区
	public String getCountryDistrict() {  return m_sCountryDistrict;  }
	public void setCountryDistrict(String m_sCountryDistr) { this.m_sCountryDistrict = m_sCountryDistr; }
	//总时间
	public String getTotalTime() {  return m_sTotalTime;  }
	public void setTotalTime(String m_sTotalTime) { this.m_sTotalTime = m_sTotalTime; }
	//音频的作者比如bbc里面的播音员
	public String getAudioAuthors() {  return m_sAudioAuthors;  }
	public void setAudioAuthors(String m_sAudioAuthors) { this.m_sAudioAuthors = m_sAudioAuthors; }
	
	/**
	 * Singer, director and composer complete the audio and video fields above, each a plain
	 * nullable string.
	 */
	public String getSinger() {  return m_sSinger;  }
	public void setSinger(String singer) { m_sSinger = singer; }
	
	public String getDirector() {  return m_sDirector;  }
	public void setDirector(String director) { m_sDirector = director; }
	
	public String getComposer() {  return m_sComposer;  }
	public void setComposer(String composer) { m_sComposer = composer; }
	
	
	/**
	 * Holds the save path as given; no file is checked or created.
	 */
	public String getmSavePath() {
		return mSavePath;
	}
	public void setmSavePath(String mSavePath) {
		this.mSavePath = mSavePath;
	}
	
	/**
	 * A cached list position; it is not updated when the list changes and must be set again by the
	 * caller.
	 */
	public int getmListPosition() {
		return mListPosition;
	}
	public void setmListPosition(int mListPosition) {
		this.mListPosition = mListPosition;
	}
	

}
