/*
 * Sends an XML request body by HTTP POST to a market server, reads the whole reply into a string
 * and walks it with a pull parser, copying the text of recognized elements into public static
 * fields or into the app's "xhrd_sharepre" preferences. getToken builds the request with
 * BookMarketGetReqXml and passes it to getHttpResponse, which calls responseFromInputStream and
 * then xmlPullResolving. Every call shares the same static fields, so callers read them after a
 * request returns. A scalar field keeps its last value until a later reply carries the same
 * element, and mBannerBooks is only ever appended to here.
 */
package com.Zaltero.bookmarket.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.Zaltero.bookmarket.BookMarketGetReqXml;
import com.Zaltero.bookmarket.ContentInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class HttpUtil {
	/**
	 * Set from the text of an uploadImg element.
	 */
	public static  String mAuthCode = null;
	public static  String mResponseCode = null;
	public static  String mResponseDesc = null;
	public static  String mRequestCode = null;
	public static  String mV8Id = null;
	public static  String mV8Ico = null;
	public static  String mV8Name = null;
	public static  String mPicUrl =null;
	/**
	 * Replaced by a new empty list at each accountBindList start tag; each closing accountBind tag
	 * adds the current mWeiBoINF to it.
	 */
	public static  List<Map<String,String>> mWeiBoINFS;
	/**
	 * The binding being filled between an accountBind start tag and its end tag; accessToken,
	 * effectiveTime, otherplatformId and otherplatformUid are written into whichever map was
	 * created last.
	 */
	public static  Map<String,String> mWeiBoINF;
	/**
	 * The item being filled between a downloadItem start tag and its end tag; the child setters
	 * apply to this object.
	 */
	public static  ContentInfo mBannerBook;
	public static  List<ContentInfo>  mBannerBooks = new ArrayList<ContentInfo>();
	/** The market servers; their settings point them elsewhere. */
	public static final String MARKET_ROOT = System.getProperty("zaltero.market.root", "http://203.0.113.10:8081");
	public static final String MARKET_ROOT_2 = System.getProperty("zaltero.market.root2", "http://203.0.113.1:8081");
	/**
	 * Built once when the class loads, so setting the system property after that does not change
	 * it.
	 */
	private static final String GET_TOKEN_URL = MARKET_ROOT + "/web//terminal/TerminalSVR!getToken.action";
	/**
	 * response转化为String
	 * @param inStream
	 * @return
	 */
	public static String responseFromInputStream(InputStream inStream) {
		// Reads in 1024-byte chunks until read returns -1; any read failure is rethrown unchecked,
		// so the caller never gets a partial string.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}		
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Decodes with the platform default charset.
		String response = new String(outStream.toByteArray());
		return response;
	}
	/**
	 * 将传过来的请求发送到服务器并获得response
	 * @param url
	 * @param xmlString
	 * @param context
	 */

	public static void getHttpResponse(String url, String xmlString,Context context) throws Exception {

		// Each call gets its own client; the finally block shuts down its connection manager, so
		// connections are released even when parsing throws.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
		HttpPost httpPost = new HttpPost(url);

		StringEntity xmlEntity = new StringEntity(xmlString, "UTF-8");
		httpPost.addHeader("Content-Type", "text/xml; charset=UTF-8");
		httpPost.setEntity(xmlEntity);


		//设置连接超时和 Socket 超时
		httpClient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
		// Both the connect timeout and the socket read timeout are 60000 ms, which is 60 seconds.
		httpClient.getParams().setParameter(
				CoreConnectionPNames.SO_TIMEOUT, 60000);

		// The body is read and parsed whatever the HTTP status code is.
		HttpResponse response = httpClient.execute(httpPost);
		HttpEntity entity = response.getEntity();

		InputStream inputStream = entity.getContent();
		String responseStr = responseFromInputStream(inputStream);

		// 解析返回值
		xmlPullResolving(responseStr,context);
		// Runs only after parsing finishes without throwing.
		Log.d("HttpUtil", "responseStr length: " + responseStr.length());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

	}

	/**
	 * Parses the reply event by event and stores recognized values; a number element with
	 * non-numeric text throws NumberFormatException, which ends the parse and propagates to the
	 * caller with the fields filled so far left in place.
	 */
	public static void xmlPullResolving(String responseStr,Context context) throws Exception {	

		String nodeName = null;
		XmlPullParserFactory pullParseFac = XmlPullParserFactory.newInstance();
		XmlPullParser pullParser = pullParseFac.newPullParser();
		// Encoding and decoding both use the default charset, so the text reaches the parser
		// unchanged.
		ByteArrayInputStream bin = new ByteArrayInputStream(responseStr.getBytes());

		InputStreamReader in = new InputStreamReader(bin);
		pullParser.setInput(in);


		// The loop checks the current event, and the next() call at the bottom advances to the
		// next one.
		while(pullParser.getEventType() != XmlPullParser.END_DOCUMENT){
			int status = pullParser.getEventType();
			// getName is null for text and document events, and every comparison puts the literal
			// first, so a null name matches no branch.
			nodeName = pullParser.getName();

			System.out.println("nodeName-->" + nodeName);

			switch (status) {

			case XmlPullParser.START_DOCUMENT:

				break;

			case XmlPullParser.START_TAG:

				// nextText reads the element's text and leaves the parser on that element's
				// END_TAG, so the next() at the bottom of the loop moves past it.
				if("uploadImg".equals(nodeName)){
					mAuthCode = pullParser.nextText();								   
				}
				else if("tokenId".equals(nodeName)){
					String newToken = pullParser.nextText();
					// 保存 tokenId 到 shared preference
					SharedPreferences SharedRegist = context.getSharedPreferences("xhrd_sharepre", Context.MODE_PRIVATE);
					SharedPreferences.Editor SharedRegistData =SharedRegist.edit() ;
					SharedRegistData.putString("tokenId", newToken);
					SharedRegistData.commit();
				}
				else if("url".equals(nodeName)){
					mPicUrl = pullParser.nextText();								  
				}
				else if("v8Id".equals(nodeName)){
					mV8Id = pullParser.nextText();								  
				}
				else if("v8Ico".equals(nodeName)){
					mV8Ico = pullParser.nextText();								  
				}
				else if("v8Name".equals(nodeName)){
					mV8Name = pullParser.nextText();								   
				}
				else if("rspCode".equals(nodeName)){
					mResponseCode = pullParser.nextText();								   
				}
				else if("rspDesc".equals(nodeName)){
					mResponseDesc = pullParser.nextText();								   
				}
				else if("reqCode".equals(nodeName)){
					mRequestCode = pullParser.nextText();								   
				}
				else if("userId".equals(nodeName)){
					String newUserId = pullParser.nextText();	
					// 保存 userId 到 shared preference
					SharedPreferences SharedRegist = context.getSharedPreferences("xhrd_sharepre", Context.MODE_PRIVATE);
					SharedPreferences.Editor SharedRegistData =SharedRegist.edit() ;
					SharedRegistData.putString("userId", newUserId);
					SharedRegistData.commit();
				}
				else if("accountBindList".equals(nodeName)){
					// Starts a fresh list for each binding list that appears in the reply.
					mWeiBoINFS = new ArrayList<Map<String,String>>(); 
				}
				else if("accountBind".equals(nodeName)){
					mWeiBoINF = new HashMap<String,String>();
				}
				else if("accessToken".equals(nodeName)){
					mWeiBoINF.put("accessToken",pullParser.nextText()) ;
				}
				else if("effectiveTime".equals(nodeName)){
					mWeiBoINF.put("effectiveTime", pullParser.nextText());
				}
				else if("otherplatformId".equals(nodeName)){
					mWeiBoINF.put("otherplatformId", pullParser.nextText());
				}
				else if("otherplatformUid".equals(nodeName)){
					mWeiBoINF.put("otherplatformUid", pullParser.nextText());
				}	
				else if("downloadItem".equals(nodeName)){
					// A new ContentInfo for each downloadItem, so items do not share state.
					mBannerBook =  new ContentInfo();		
				}		
				else if("categoryId".equals(nodeName)){
					// For example, the text 12 sets category id 12, and the text abc throws and
					// stops the parse.
					mBannerBook.setCategoryId(Integer.parseInt(pullParser.nextText()));	
				}	
				else if("categoryName".equals(nodeName)){
					mBannerBook.setCategoryName( pullParser.nextText());				
				}
				else if("coMd5".equals(nodeName)){
					mBannerBook.setCoMD5( pullParser.nextText());					
				}
				else if("coUrl".equals(nodeName)){
					mBannerBook.setCoUrl( pullParser.nextText());					
				}
				else if("contSumm".equals(nodeName)){
					mBannerBook.setContSumm( pullParser.nextText());					
				}
				else if("totalTime".equals(nodeName)){
					mBannerBook.setTotalTime( pullParser.nextText());					
				}
				else if("contentName".equals(nodeName)){

					mBannerBook.setContentName( pullParser.nextText());					
				}
				else if("contentSource".equals(nodeName)){
					mBannerBook.setContentSource( pullParser.nextText());					
				}
				else if("deliveryCreateDate".equals(nodeName)){
					mBannerBook.setmDeliveryCreateDate( pullParser.nextText());					
				}
				else if("downloadStatus".equals(nodeName)){
					mBannerBook.setDownloadStatus( Integer.parseInt(pullParser.nextText()));					
				}
				else if("memberAccount".equals(nodeName)){
					mBannerBook.setMemberAccount( pullParser.nextText());					
				}
				else if("onShelvesDate".equals(nodeName)){
					mBannerBook.setOnShelvesDate( pullParser.nextText());					
				}
				else if("originFileType".equals(nodeName)){
					mBannerBook.setOriginFileType( pullParser.nextText());					
				}
				else if("productGuid".equals(nodeName)){
					mBannerBook.setProductGuid( pullParser.nextText());					
				}
				else if("productId".equals(nodeName)){
					mBannerBook.setProductId( Integer.parseInt(pullParser.nextText()));					
				}
				else if("productName".equals(nodeName)){
					mBannerBook.setProductName( pullParser.nextText());					
				}
				else if("thumbUrl".equals(nodeName)){
					String thumbnailStrUrl = pullParser.nextText();
					mBannerBook.setThumbUrl(thumbnailStrUrl);
					// The same URL goes into both the thumb URL and the web thumb URL.
					mBannerBook.setWebThumbUrl(thumbnailStrUrl);
				}
				else if("fileSize".equals(nodeName)){
					String contentSizeString=pullParser.nextText();
					System.out.println("fileSize-->" +contentSizeString);
					// Parsed as a long, so sizes above the int range are kept.
					mBannerBook.setContentSizeFromXml(Long.parseLong(contentSizeString));
				}

				break;
			case XmlPullParser.END_TAG:
				// Only the container elements matter at end tags; the finished item or binding is
				// added to its collection here.
				if("downloadItem".equals(nodeName)){
					mBannerBooks.add(mBannerBook);
				}
				else if("accountBind".equals(nodeName)){

					mWeiBoINFS.add(mWeiBoINF);

				}
				break;
			}
			pullParser.next(); 

		}

	}
	
	/**
	 * Fetches a token; on success the tokenId element in the reply is saved to preferences by
	 * xmlPullResolving.
	 */
	public static void getToken(Context context) throws Exception{
		BookMarketGetReqXml mBookMarketGetReqXml = new BookMarketGetReqXml(context);
		String mReqXml = mBookMarketGetReqXml.mGetTokenReqXml();		
		HttpUtil.getHttpResponse(HttpUtil.GET_TOKEN_URL, mReqXml,context);		
	}
	
}
