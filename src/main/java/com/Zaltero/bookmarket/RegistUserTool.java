/*
 * Registers a new user account with the book market server, either directly or through a
 * third-party account, and on success logs the user in and opens a follow-up screen. Each
 * registration method reads fields from a string map, builds a request XML with
 * BookMarketGetReqXml and posts it through HttpUtil.getHttpResponse. It then reads the outcome
 * from the static HttpUtil.mResponseCode rather than from a return value. Success is recorded in
 * the static mIsRegestOK flag, and BookMarketLoginActivity.mComeFrom chooses which activity is
 * started next.
 */
package com.Zaltero.bookmarket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.Zaltero.bookmarket.util.HttpUtil;

import java.util.Map;

/**
 * Holds only static members, so the registration outcome is shared by every caller in the process.
 */
public final class RegistUserTool 
{

    /** Whether the last registration succeeded. */
	public static boolean mIsRegestOK = false;
	
	public static boolean isSina = false;
	
	public static boolean isTecent = false;
    
    /**
     * Do get auth code action.
     *
     * @param context the context
     */
    public static void doGetAuthCodeAction(Context context)
    {
    	// The server reply is not examined here. Any exception is printed and swallowed, so the
    	// caller gets no signal that the request failed.
    	try { 
             BookMarketGetReqXml mBookMarketGetReqXml = new BookMarketGetReqXml(
                     context);
             String mReqXml = mBookMarketGetReqXml
                     .getRegistAuthCodeXml();
             HttpUtil.getHttpResponse(
                     HttpUtil.MARKET_ROOT_2 + "/web/uc/operateCenterAction!findVerifyCode.action", mReqXml, context);
         } catch (Exception e) {
             e.printStackTrace();
         }
    }
    
    /**
     * Do regist action.
     *
     * @param registDataMap
     *            the regist data map
     * @param context
     *            the context
     */
    public static void doRegistAction(Map<String, String> registDataMap,
            Context context) {
        try {
            // A key that is absent from the map yields null, and that null is passed unchanged
            // into the request XML.
            String loginName = registDataMap.get("loginName");
            String password = registDataMap.get("password");
            String v8Name = registDataMap.get("v8Name");
            String phoneNum = registDataMap.get("phoneNum");
            String petName = registDataMap.get("petName");
            String referrer = registDataMap.get("referrer");
            String sex = registDataMap.get("sex");
            // All three registration methods send the same fixed login type.
            String loginType = "U";
            // Uses whatever auth code HttpUtil holds when this method is called, so the code must
            // already be stored there before registration.
            String nomalAuthCode = HttpUtil.mAuthCode;
            BookMarketGetReqXml mBookMarketGetReqXml = new BookMarketGetReqXml(
                    context);
            String mReqXml = mBookMarketGetReqXml.registUserXml(loginName,
                    password, phoneNum, petName, v8Name, loginType, referrer,
                    nomalAuthCode, sex);
            HttpUtil.getHttpResponse(HttpUtil.MARKET_ROOT_2 + "/web/uc/operateCenterAction!perRegInfoAction.action",
                    mReqXml, context);
            // The result is read from HttpUtil's shared response code right after the request. A
            // null code throws NullPointerException, which the handler below catches, leaving
            // mIsRegestOK at its previous value.
            if (HttpUtil.mResponseCode
                    .equals("00000000")) {
                mIsRegestOK = true; // 注册成功
                BookMarketCommonTool mBookMarketCommonTool = new BookMarketCommonTool(context);
                // Logs in with the credentials just registered, stores them as the current user,
                // and records the login in the database with an empty icon value.
                mBookMarketCommonTool.userLogin(loginName,password);
                mBookMarketCommonTool.setUserInfo(loginName, password);
                BookMarketCommonTool.updateLoginDB(loginName, "", context);
                Intent intent = new Intent();
                // Picks the next screen from the login activity's origin marker. For example, -1
                // and 1 both open the bookshelf, 4 opens the response screen, and any unlisted
                // value such as 0 starts nothing, so the user stays on the current screen.
                switch (BookMarketLoginActivity.mComeFrom) {
				case -1:
					intent.setClass(context,BookShelfMainActivity.class);
					context.startActivity(intent);
					break;
				case 1:
					intent.setClass(context,BookShelfMainActivity.class);
					context.startActivity(intent);
					break;
				case 2:
					intent.setClass(context,BookMarketExpendActivity.class);
					context.startActivity(intent);
					break;
				case 3:
					intent.setClass(context,BindSettingActivity.class);
					context.startActivity(intent);
					break;
				case 4:
					intent.setClass(context,BookMarketResponseActivity.class);
					context.startActivity(intent);
					break;
				case -2:
					// Forwards the extras saved by the login activity so the share screen receives
					// the content it was opened for.
					intent.putExtras(BookMarketLoginActivity.mExtras);
					intent.setClass(context,BookMarketShareActivity.class);
					context.startActivity(intent);
					break;
				default:
					break;
				}
            } else {
                // Any other response code counts as failure. No screen is started and no login is
                // attempted.
                mIsRegestOK = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 新浪微博注册
     * @param registDataMap
     * @param context
     */
    public static void doSinaRegistAction(Map<String, String> registDataMap, Context context)
    {		
        try {
            String loginName = registDataMap.get("loginName");
            String password = registDataMap.get("password");
            String v8Name = registDataMap.get("v8Name");
            String phoneNum = registDataMap.get("phoneNum");
            String petName = registDataMap.get("petName");
            String referrer = registDataMap.get("referrer");
            String sex = registDataMap.get("sex");
            // The third-party platform identifiers are added to the request on top of the normal
            // registration fields.
            String otherPlatID = registDataMap.get("otherPlatID");
            String otherPlatUID = registDataMap.get("otherPlatUID");
            String v8Ico = registDataMap.get("v8Ico");
            String loginType = "U";
            // The Sina path sends the stored auth code, unlike the Tencent path, which sends an
            // empty one.
            String nomalAuthCode = HttpUtil.mAuthCode;
            BookMarketGetReqXml mBookMarketGetReqXml = new BookMarketGetReqXml(context);
            String mReqXml = mBookMarketGetReqXml.registUserXml(loginName,
                    password, phoneNum, petName, v8Name, loginType, referrer,
                    nomalAuthCode, sex, otherPlatID, otherPlatUID);
            HttpUtil.getHttpResponse(HttpUtil.MARKET_ROOT_2 + "/web/uc/operateCenterAction!perRegInfoAction.action", mReqXml, context);
            
            // "10700109": the user already exists, treated as success
            if (HttpUtil.mResponseCode
                  .equals("00000000") || HttpUtil.mResponseCode
                  .equals("10700109"))
            {
                mIsRegestOK = true; // 绑定成功
                BookMarketCommonTool mBookMarketCommonTool = new BookMarketCommonTool(context);
                // Logs in and stores user info with the fixed password "123456" rather than the
                // password taken from the map. The icon from the map is then written to the login
                // database.
                mBookMarketCommonTool.userLogin(loginName,"123456");
                mBookMarketCommonTool.setUserInfo(loginName, "123456");
                BookMarketCommonTool.updateLoginDB(loginName, v8Ico, context);
                Intent intent = new Intent();
                // Uses the same origin routing as doRegistAction. After routing, this path also
                // finishes the calling activity, so context must be an Activity.
                switch (BookMarketLoginActivity.mComeFrom) {
				case -1:
					intent.setClass(context,BookShelfMainActivity.class);
					context.startActivity(intent);
					break;
				case 1:
					intent.setClass(context,BookShelfMainActivity.class);
					context.startActivity(intent);
					break;
				case 2:
					intent.setClass(context,BookMarketExpendActivity.class);
					context.startActivity(intent);
					break;
				case 3:
					intent.setClass(context,BindSettingActivity.class);
					context.startActivity(intent);
					break;
				case 4:
					intent.setClass(context,BookMarketResponseActivity.class);
					context.startActivity(intent);
					break;
				case -2:
					intent.putExtras(BookMarketLoginActivity.mExtras);
					intent.setClass(context,BookMarketShareActivity.class);
					context.startActivity(intent);
					break;
				default:
					break;
				}
                ((Activity)context).finish();
            }
            else
            {
                mIsRegestOK = false;
            }
        } catch (Exception e) {
            // The calling activity is finished on an exception as well, so the registration screen
            // closes whether the request succeeds or throws.
            e.printStackTrace();
            ((Activity)context).finish();
        } 
    }
    
    /**
     * Registers through a Tencent account. It reads the open ID under the key "openId" and adds an
     * access token and a platform ID to the request. Unlike the Sina path, it does not finish the
     * calling activity.
     */
    public static void doTencentRegistAction(Map<String, String> registDataMap, Context context)
    {		
        try {
            String loginName = registDataMap.get("loginName");
            String password = registDataMap.get("password");
            String v8Name = registDataMap.get("v8Name");
            String phoneNum = registDataMap.get("phoneNum");
            String petName = registDataMap.get("petName");
            String referrer = registDataMap.get("referrer");
            String sex = registDataMap.get("sex");
            String otherPlatID = registDataMap.get("openId");
            String otherPlatUID = registDataMap.get("otherPlatUID");
            String accessToken = registDataMap.get("accessToken");
            String otherplatformId = registDataMap.get("otherplatformId");
            String v8Ico = registDataMap.get("v8Ico");
            String loginType = "U";
            BookMarketGetReqXml mBookMarketGetReqXml = new BookMarketGetReqXml(context);
            // An empty string is sent in the auth-code position, so this path does not depend on
            // HttpUtil.mAuthCode.
            String mReqXml = mBookMarketGetReqXml.registUserXml(loginName,
                    password, phoneNum, petName, v8Name, loginType, referrer,
                    "", sex, otherPlatID, otherPlatUID, accessToken, otherplatformId);
            // Success is judged the same way as in the Sina path: code 00000000 or the
            // already-exists code both lead to login and routing.
            HttpUtil.getHttpResponse(HttpUtil.MARKET_ROOT_2 + "/web/uc/operateCenterAction!perRegInfoAction.action", mReqXml, context);
            
            // "10700109": the user already exists, treated as success
            if (HttpUtil.mResponseCode
                  .equals("00000000") || HttpUtil.mResponseCode
                  .equals("10700109"))
            {
                mIsRegestOK = true; // 绑定成功
                BookMarketCommonTool mBookMarketCommonTool = new BookMarketCommonTool(context);
                mBookMarketCommonTool.userLogin(loginName,"123456");
                mBookMarketCommonTool.setUserInfo(loginName, "123456");
                BookMarketCommonTool.updateLoginDB(loginName, v8Ico, context);
                Intent intent = new Intent();
                switch (BookMarketLoginActivity.mComeFrom) {
				case -1:
					intent.setClass(context,BookShelfMainActivity.class);
					context.startActivity(intent);
					break;
				case 1:
					intent.setClass(context,BookShelfMainActivity.class);
					context.startActivity(intent);
					break;
				case 2:
					intent.setClass(context,BookMarketExpendActivity.class);
					context.startActivity(intent);
					break;
				case 3:
					intent.setClass(context,BindSettingActivity.class);
					context.startActivity(intent);
					break;
				case 4:
					intent.setClass(context,BookMarketResponseActivity.class);
					context.startActivity(intent);
					break;
				case -2:
					intent.putExtras(BookMarketLoginActivity.mExtras);
					intent.setClass(context,BookMarketShareActivity.class);
					context.startActivity(intent);
					break;
				default:
					break;
				}
            }
            else
            {
               // No login or navigation happens on failure. The caller must read mIsRegestOK to
               // find out the result.
               mIsRegestOK = false;
             }
        } catch (Exception e) {
            // Exceptions are printed only. mIsRegestOK is not changed, so it may still hold the
            // result of an earlier attempt.
            e.printStackTrace();
        } 
    }   
}
