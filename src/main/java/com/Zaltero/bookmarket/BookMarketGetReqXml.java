/*
 * Builds XML request strings for a remote service, one public builder per request type. Every
 * builder except mGetShareObjectInfoReqXml calls mGetReqHeader with its own request code, then
 * concatenates its body elements inside a root XHRDBOSS element behind a UTF-8 XML declaration.
 * The header carries a token and an account value that the constructor reads once from shared
 * preferences. After construction no builder changes any field, so calls can come in any order.
 * Arguments are joined by plain string concatenation, so a null argument shows up as the text
 * "null" inside its element.
 */
package com.Zaltero.bookmarket;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.Zaltero.bookmarket.util.MD5Util;

import java.util.Map;

public class BookMarketGetReqXml {
	/**
	 * Used only by the constructor, to open the preferences file.
	 */
	private Context context;
	/**
	 * Opened in the constructor on the private "xhrd_sharepre" file; initData reads it once and
	 * nothing reads it again.
	 */
	SharedPreferences mSharedPreferences = null;

	/**
	 * Each code goes into the reqCode element through mGetReqHeader, and each builder passes
	 * exactly one of them.
	 */
	private static final String mGetTokenReqCode = "xhrd01000001";
	private static final String mGetExpendReqCode = "xhrd03000005";
	private static final String mGetLoginInReqCode = "xhrd04000033";
	private static final String mGetLoginPersonInfoReqCode = "xhrd04000021";
	private static final String mGetShareReqCode = "xhrd04000014";
	private static final String mGetPerLogoutReqCode = "xhrd04000040";
	private static final String mGetResponseReqCode = "xhrd01000003";
	private static final String mGetRoUrlReqCode = "xhrd03000003";
	private static final String PERSON_REGIST_CODE = "xhrd04000034";
	private static final String PERSON_REGIST_AUTH_CODE = "xhrd04000035";
	private static final String mUploadPicCode = "xhrd04000018";
	private static final String mShareContentCode = "XHRD04000019";
	public static final String BANNER_REQUEST_CODE = "xhrd08000002";
	public static final String BIND_REQUEST_CODE = "xhrd05000029";
	public static final String mDetectCode = "xhrd04000039";
	
	/**
	 * These values are never reassigned and are read only by mGetTokenReqXml.
	 */
	private String mVersionId = "2022";
	private String mClientType = "_main";
	private String mCurrentApk = "PENGZS1-2HA2P-XIAOMI0-R1001K";
	private String mInitApk = "PENGZS1-2HA2P-XIAOMI0-R1001K";
	private String mOS = "android";

	/**
	 * These are copied from preferences at construction. An instance built before the stored
	 * tokenId or userAcct changes keeps sending the old values until a new instance is made.
	 */
	private String mTokenId;
	private String mUsrAcct;
	private String mUserId;
	private String mPersonalTermId;

	public BookMarketGetReqXml(Context context) {
		this.context = context;
		// Preferences must be assigned before initData runs, because initData dereferences
		// mSharedPreferences.
		mSharedPreferences = this.context.getSharedPreferences("xhrd_sharepre",
				Context.MODE_PRIVATE);
		initData();
	}

	private void initData() {

		// A missing key yields "0", so a fresh install sends tokenId 0 and usrAcct 0.
		mTokenId = mSharedPreferences.getString("tokenId", "0");
		mUsrAcct = mSharedPreferences.getString("userAcct", "0");
		mUserId = mSharedPreferences.getString("userId", "0");
		mPersonalTermId = mSharedPreferences.getString("personTermId", "0");

	}

	/**
	 * Returns a fragment without an XML declaration. With code "c" and the defaults it yields
	 * <reqHeader><reqCode>c</reqCode><tokenId>0</tokenId><usrAcct>0</usrAcct></reqHeader>.
	 */
	public String mGetReqHeader(String mReqCode) {
		String mCode = "<reqCode>";
		mCode = mCode + mReqCode + "</reqCode>";
		String mToken = "<tokenId>" + mTokenId + "</tokenId>";
		String mAcct = "<usrAcct>" + mUsrAcct + "</usrAcct>";
		return "<reqHeader>" + mCode + mToken + mAcct + "</reqHeader>";
	}

	/**
	 * Unlike the other builders, it puts the body elements straight under the root, in a fixed
	 * order: userId, personalTermId, then the constant version, client and package fields.
	 */
	public String mGetTokenReqXml() {
		String mHeader = mGetReqHeader(mGetTokenReqCode);
		String userId = "<userId>" + mUserId + "</userId>";
		String personalTermId = "<personalTermId>" + mPersonalTermId
				+ "</personalTermId>";
		String versionId = "<versionId>" + mVersionId + "</versionId>";
		String clientType = "<clientType>" + mClientType + "</clientType>";
		String currentApk = "<currentApk>" + mCurrentApk + "</currentApk>";
		String initApk = "<initApk>" + mInitApk + "</initApk>";
		String os = "<os>" + mOS + "</os>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>" + mHeader
				+ userId + personalTermId + versionId + clientType
				+ currentApk + initApk + os + "</XHRDBOSS>";
	}

	//检查登陆名或者昵称是否可以使用
	public String mGetDetectReqXml(String loginName,String v8Name)
	{
		StringBuilder resultLoginXml=new StringBuilder();
		String mHeader = mGetReqHeader(mDetectCode);
		resultLoginXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		resultLoginXml.append("<XHRDBOSS>");
		resultLoginXml.append(mHeader);
		// Only one of the two names is sent. A null or empty loginName selects v8Name, so ("",
		// "abc") gives <v8Name>abc</v8Name>, and ("", null) gives <v8Name>null</v8Name>.
		if(loginName == null || "".equals(loginName))
		{
			resultLoginXml.append("<v8Name>"+v8Name+"</v8Name>");
		}
		else
		{
			resultLoginXml.append("<loginName>"+loginName+"</loginName>");
		}
		resultLoginXml.append("</XHRDBOSS>");
		return resultLoginXml.toString();
	}
	
	public String mGetLoginInReqXml(String loginName, String password) {
		String mHeader = mGetReqHeader(mGetLoginInReqCode);
		// Both values sit inside userInfo, loginName first, and the server receives only the
		// MD5Util.MD5ToHex output, never the raw password.
		loginName = "<loginName>" + loginName + "</loginName>";
		// 对密码进行MD5加密
		password = MD5Util.MD5ToHex(password);
		password = "<password>" + password + "</password>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>" + mHeader
				+ "<userInfo>" + loginName + password + "</userInfo>"
				+ "</XHRDBOSS>";
	}

	public String mGetLogoutReqXml()
	{
		// The body is only the header, so the session being ended is identified by the stored
		// tokenId and usrAcct alone.
		String mHeader = mGetReqHeader(mGetPerLogoutReqCode);
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>" + mHeader
				+ "</XHRDBOSS>";
	}
	
	//user图象上传请求xml字符串
	public String mGetUploadPicXml(String mV8Id, String mImage,
			String mImageFormat) {
		// The image string is inserted unchanged, so the caller must supply it already in the text
		// form the server expects, next to its format name.
		String mHeader = mGetReqHeader(mUploadPicCode);
		mV8Id = "<v8Id>" + mV8Id + "</v8Id>";
		mImage = "<uploadImg>" + mImage + "</uploadImg>";
		mImageFormat = "<uploadImgFormat>" + mImageFormat
				+ "</uploadImgFormat>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>" + mHeader
				+ "<v8Info>" + mV8Id + "<uploadImgInfo>" + mImage
				+ mImageFormat + "</uploadImgInfo>" + "</v8Info></XHRDBOSS>";
	}
	/**  获取上传信息的 Xml 格式 */
	public String mGetShareContentXml(String productId,String contentBody,String otherplatList){
		String mOtherList="";
		// A null list becomes empty. Otherwise the text is appended raw, without a wrapping
		// element, so the caller must pass complete elements.
		if(otherplatList==null){
		}else{
			mOtherList=otherplatList;
		}
		// 商品 Id 为 "0" 时留空
		String mProductId="";
		// productId must be non-null, or trim throws. Trimming only affects the comparison: " 0 "
		// gives an empty productId element, while " 12" is sent with its space.
		if(productId.trim().equals("0")){
		}else{
			mProductId=productId;
		}
		String mHeader = mGetReqHeader(mShareContentCode);
		mProductId="<productId>" + mProductId + "</productId>";
		// This is the only value in the class that is entity-encoded, so "a<b" is sent as
		// "a&lt;b". String.valueOf turns a null body into "null".
		contentBody="<contentBody>" + TextUtils.htmlEncode(String.valueOf(contentBody)) + "</contentBody>";
		// The feed type 14 and the isSendToV8 flag 1 are fixed for every call.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>" + mHeader
				+ "<talkContent>"+ "<userFeedTypeId>14</userFeedTypeId>"+ mProductId+contentBody+mOtherList+ "<isSendToV8>1</isSendToV8></talkContent></XHRDBOSS>";
	}
	//获取注册授权码
	public String getRegistAuthCodeXml()
	{
		// The body is only the header; no user data is sent to obtain the code.
		String mHeader = mGetReqHeader(PERSON_REGIST_AUTH_CODE);
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>" + mHeader
			+"</XHRDBOSS>";
	}

	public String registUserXml(String loginName, String password,
			String phoneNum, String petName, String v8Name,String loginType,String peferrer,String nomalAuthCode,String sex) {
		// This overload is the only registration variant that runs the password through
		// MD5Util.MD5ToHex.
		String mPw = MD5Util.MD5ToHex(password);
		String mHeader = mGetReqHeader(PERSON_REGIST_CODE);
		loginName = "<loginName>" + loginName + "</loginName>";
		mPw = "<password>" + mPw + "</password>";
		phoneNum = "<phoneNum>" + phoneNum + "</phoneNum>";
		petName = "<petName>" + petName + "</petName>";
		// trueName must be built before v8Name is reassigned below. Otherwise trueName would nest
		// the already-wrapped <v8Name> tag.
		String trueName ="<trueName>"+v8Name+"</trueName>";
		v8Name = "<v8Name>" + v8Name + "</v8Name>";
		loginType = "<loginType>" + loginType + "</loginType>";
		peferrer ="<peferrer>"+peferrer+"</peferrer>";
		nomalAuthCode = "<nomalAuthCode>"+nomalAuthCode+"</nomalAuthCode>";
		sex = "<sex>"+sex+"</sex>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>" + mHeader
				+ "<userInfo>" + loginName + mPw + phoneNum + petName
				+trueName
				+v8Name
				+loginType+peferrer+nomalAuthCode+sex
				+ "</userInfo></XHRDBOSS>";
	}
	/**
	 * Here the password is placed exactly as passed, with no MD5Util step. The two extra platform
	 * values are appended after sex.
	 */
	public String registUserXml(String loginName, String password,
			String phoneNum, String petName, String v8Name,String loginType,String peferrer,String nomalAuthCode,String sex, String otherPlatID,
				String otherPlatUID) {
			String mHeader = mGetReqHeader(PERSON_REGIST_CODE);
			loginName = "<loginName>" + loginName + "</loginName>";
			password = "<password>" + password + "</password>";
			phoneNum = "<phoneNum>" + phoneNum + "</phoneNum>";
			petName = "<petName>" + petName + "</petName>";
			// Built from the unwrapped v8Name for the same ordering reason as in the first
			// overload.
			String trueName ="<trueName>"+v8Name+"</trueName>";
			v8Name = "<v8Name>" + v8Name + "</v8Name>";
			loginType = "<loginType>" + loginType + "</loginType>";
			peferrer ="<peferrer>"+peferrer+"</peferrer>";
			nomalAuthCode = "<nomalAuthCode>"+nomalAuthCode+"</nomalAuthCode>";
			sex = "<sex>"+sex+"</sex>"; 
			otherPlatID = "<otherPlatID>" + otherPlatID + "</otherPlatID>";
			otherPlatUID = "<otherPlatUID>" + otherPlatUID + "</otherPlatUID>";
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>" + mHeader
					+ "<userInfo>" + loginName + password + phoneNum + petName 
					+trueName
					+v8Name
					+loginType+peferrer+nomalAuthCode+sex
					+otherPlatID + otherPlatUID
					+ "</userInfo></XHRDBOSS>";
	}	
	/**用户登录之后得到一个 openId 表示 用户第三方平台对应同一个用户
	 * 
	 * 第三方平台平台不同openId就不同 */
	public String registUserXml(String loginName, String password,
			String phoneNum, String petName, String v8Name,String loginType,String peferrer,String nomalAuthCode,String sex,String openId,String otherPlatUID,String accessToken,String otherplatformId) {
		// The password is placed as passed. The otherPlatUID argument is sent under the tag
		// otherplatformUid, and the four platform elements follow sex in the order openId,
		// otherplatformUid, accessToken, otherplatformId.
		String mHeader = mGetReqHeader(PERSON_REGIST_CODE);
		loginName = "<loginName>" + loginName + "</loginName>";
		password = "<password>" + password + "</password>";
		phoneNum = "<phoneNum>" + phoneNum + "</phoneNum>";
		petName = "<petName>" + petName + "</petName>";
		String trueName ="<trueName>"+v8Name+"</trueName>";
		v8Name = "<v8Name>" + v8Name + "</v8Name>";
		loginType = "<loginType>" + loginType + "</loginType>";
		peferrer ="<peferrer>"+peferrer+"</peferrer>";
		nomalAuthCode = "<nomalAuthCode>"+nomalAuthCode+"</nomalAuthCode>";
		sex = "<sex>"+sex+"</sex>";
		openId="<openId>"+openId+"</openId>";
		otherPlatUID="<otherplatformUid>"+otherPlatUID+"</otherplatformUid>";
		accessToken="<accessToken>"+accessToken+"</accessToken>";
		otherplatformId="<otherplatformId>"+otherplatformId+"</otherplatformId>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>" + mHeader
				+ "<userInfo>" + loginName + password + phoneNum + petName 
				+trueName
				+v8Name
				+loginType+peferrer+nomalAuthCode+sex
				+openId+otherPlatUID+accessToken+otherplatformId
				+ "</userInfo></XHRDBOSS>";
	}

	// 获取将下载的url 的 xml命令 xhrd03000003 获取单书的下载地址

	public String getRoUrlXml(String contentid, String deviceid) {
		// The request always holds exactly one content element inside contents, placed after
		// deviceId.
		String mHeader = mGetReqHeader(mGetRoUrlReqCode);
		deviceid = "<deviceId>" + deviceid + "</deviceId>";
		contentid = "<contentId>" + contentid + "</contentId>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>" + mHeader
				+ "<roQryInfo>" + deviceid + "<contents><content>" + contentid
				+ "</content></contents></roQryInfo>" + "</XHRDBOSS>";

	}
	
	/** 第三方平台绑定请求 */
	public String getBindRequestXml(Map<String,String> params)
	{
		String mHeader = mGetReqHeader(BIND_REQUEST_CODE);
		// The map keys differ from the tag names: "platformId" fills otherplatformId and
		// "platformUid" fills otherplatformUid. A missing key sends "null", and a null map throws.
		String s0 = "<otherplatformId>" + params.get("platformId") + "</otherplatformId>";
		String s1 = "<otherplatformUid>" + params.get("platformUid") + "</otherplatformUid>";
		String s2 = "<accessToken>" + params.get("accessToken") + "</accessToken>";
		String s3 = "<effectiveTime>" + params.get("effectiveTime") + "</effectiveTime>";
		String s4 = "<type>" + params.get("type") + "</type>";
		String s5 = "<isSendOutLink>" +  params.get("isSendOutLink")+ "</isSendOutLink>";
		String s6 = "<openId>" + params.get("openId") + "</openId>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>" + mHeader
				+ s0 + s1 + s2 + s3 + s4 + s5 + s6
				+ "</XHRDBOSS>";
	}

	// 获取终端异常的上传错误信息 xml格式
	
	public String getResponseXml(String factoryId, String apkType,
			String apkCode, String softVersion, String model,
			String certificateId, String errorType, String errorContent) {
		// The eight values go into commTermError in parameter order, which is the order the
		// receiver sees.
		String mHeader = mGetReqHeader(mGetResponseReqCode);
		factoryId = "<factoryId>" + factoryId + "</factoryId>";
		apkType = "<apkType>" + apkType + "</apkType>";
		apkCode = "<apkCode>" + apkCode + "</apkCode>";
		softVersion = "<softVersion>" + softVersion + "</softVersion>";
		model = "<model>" + model + "</model>";
		certificateId = "<certificateId>" + certificateId + "</certificateId>";
		errorType = "<errorType>" + errorType + "</errorType>";
		errorContent = "<errorContent>" + errorContent + "</errorContent>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>" + mHeader
				+ "<commTermError>" + factoryId + apkType + apkCode
				+ softVersion + model + certificateId + errorType
				+ errorContent + "</commTermError>" + "</XHRDBOSS>";

	}
	
	public String mGetExpendReqXml() {
		// The body is only the header; the request is identified by its code and the stored
		// session values.
		String mHeader = mGetReqHeader(mGetExpendReqCode);
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>" + mHeader
				+ "</XHRDBOSS>";

	}

	/**
	 * Uses the apkCode argument, not the mCurrentApk field, inside downloadListQryInfo.
	 */
	public String mGetBannerBookReqXml(String terminalSpecID, String apkCode) {
		String bannerReqHeader = mGetReqHeader(BANNER_REQUEST_CODE);
		terminalSpecID = "<terminalSpecID>" + terminalSpecID
				+ "</terminalSpecID>";
		apkCode = "<apkCode>" + apkCode + "</apkCode>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>"
				+ bannerReqHeader + "<downloadListQryInfo>" + terminalSpecID
				+ apkCode + "</downloadListQryInfo></XHRDBOSS>";

	}
	
	public String mGetShareReqXml(String shareContent,String productid,String sourceType ,String objectInfo) {
		// The shareType N and objectType PRODUCT_ID are constant, and productid is sent as
		// objectId. objectInfo is inserted unchanged, so a CDATA fragment stays intact.
		String mHeader = mGetReqHeader(mGetShareReqCode);
		String s0="<objectId>" + productid + "</objectId>";
		String s1="<shareContent>" + shareContent
				+ "</shareContent>";
		String s2="<sourceType>" + sourceType + "</sourceType>";
		String s3="<objectInfo>" + objectInfo + "</objectInfo>"; 
		
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><XHRDBOSS>" + mHeader
				+ "<shareInfo>"+"<shareType>N</shareType><objectType>PRODUCT_ID</objectType>"+s0+s1+s2+s3
				+ "</shareInfo></XHRDBOSS>";
	}
	
	public String mGetShareObjectInfoReqXml(String link,String image,String productname,String evalvalue,
		String productprice,String publdept,String producttype,String sharedate){
		// Returns a CDATA-wrapped fragment with no header or declaration. It fits as the
		// objectInfo argument of mGetShareReqXml, where its capitalised tags pass through
		// unparsed.
		String s01= "<Link>" + link + "</Link>";
		String s02= "<Image>" + image
				+ "</Image>";
		String s03="<ProductName>" + productname + "</ProductName>";
		String s04="<EvalValue>" + evalvalue + "</EvalValue>";
		String s05="<ProductPrice>" + productprice + "</ProductPrice>"; 
		String s06="<PublDept>" + publdept + "</PublDept>";
		String s07="<ProductType>" + producttype + "</ProductType>";
		String s08="<ShareDate>" + sharedate + "</ShareDate>";
		
		return "<![CDATA[<ShareType>P</ShareType>"
				+s01+s02+s03+s04+s05+s06+s07+s08
				+"]]>";
	}
	
}
