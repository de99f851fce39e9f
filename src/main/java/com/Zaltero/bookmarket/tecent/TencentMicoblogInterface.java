/*
 * Runs the OAuth 1.0 sign-in and posting flow against the Tencent microblog open platform, and the
 * network methods report results as int codes rather than by throwing. The expected order is this:
 * requestVerifier fetches a request token through getRequestToken and opens a web view on the
 * authorize page. The verifier later taken from the redirect URL with getVerifier must be placed
 * in mVerifier before getAccessToken trades it, with the request token, for an access token.
 * getUserInfo and uploadPic then sign their calls with that access pair. Token state lives in the
 * TencentUser passed in, while the verifier and the last server ret code are static fields shared
 * by all calls.
 */
package com.Zaltero.bookmarket.tecent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.Zaltero.bookmarket.BindSettingActivity;
import com.Zaltero.bookmarket.BookMarketShare2Activity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拓展使用腾讯官方资源与API, 进行相关控制等
 */
public class TencentMicoblogInterface {
	/**
	 * Request code handed to startActivityForResult when the authorize web view is opened, so the
	 * caller's onActivityResult can recognise that result.
	 */
	public static final int AUTHOTIZE = 100;
	/**
	 * Holds the "ret" field of the most recent error response parsed by getErrorCode; it stays -1
	 * until one is seen and is not reset on success.
	 */
	public static int mReturnCode = -1;
	/**
	 * Verifier that getAccessToken requires; it starts empty, so getAccessToken returns -1 until a
	 * value is stored here.
	 */
	public static String mVerifier = "";
	/** The open platform; its setting points it elsewhere. */
	public static final String TENCENT_ROOT = System.getProperty("zaltero.tencent.root", "http://open.t.qq.com");

	/**
	 * Fetches an unauthorized request token and stores the token and its secret in oauthUser.
	 * Returns 1 when both came back non-empty, -1 when either is missing, and 0 on any exception.
	 */
	public static int getRequestToken(TencentUser oauthUser) {
		String baseurl = TENCENT_ROOT + "/cgi-bin/request_token";
		int flag = 0;
		try {
			String params = OAuth.getPostParams(baseurl, "GET", "null", null, null,
					null, false);
			System.out.println("params is " + params);
			SyncHttp syncHttp = new SyncHttp();
			String response = syncHttp.httpGet(baseurl, params);
			Map<String, String> map = TextUtil.splitResponse(response);
			oauthUser.mRequestToken = map
					.get("oauth_token");
			oauthUser.mRequestTokenSecret = map
					.get("oauth_token_secret");
			System.out.println("Request_Token is " + oauthUser.mRequestToken);
			if (!TextUtil.isEmpty(oauthUser.mRequestToken)
					&& !TextUtil.isEmpty(oauthUser.mRequestTokenSecret)) {
				flag = 1;
			} else {
				flag = -1;
				System.out.println("getRequestToken response is " + response);
				return flag;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Obtains a fresh request token, then launches OauthAuthorizeWebViewActivity with the
	 * authorize URL and the caller's requestCode in its extras. Returns -2 if the token step
	 * fails, 1 once the activity is started and 0 on exception; context must be an Activity, or
	 * the cast throws into that catch.
	 */
	public static int requestVerifier(TencentUser oauthUser, Context context,
			int requestCode) {
		Intent intent = null;
		String baseurl = null;
		int flag = 0;
		try {
			if (TencentMicoblogInterface.getRequestToken(oauthUser) != 1) {
				flag = -2;
				return flag;
			}
			baseurl = TENCENT_ROOT + "/cgi-bin/authorize";
			StringBuilder sb = new StringBuilder();
			sb.append(baseurl);
			sb.append("?");
			sb.append("oauth_token" + "="
					+ oauthUser.mRequestToken);
			intent = new Intent(context, OauthAuthorizeWebViewActivity.class);
			Bundle bundle = new Bundle();
			System.out.println("authorize url is " + sb.toString());
			bundle.putString("url", sb.toString());
			bundle.putInt("requestCode", requestCode);
			intent.putExtras(bundle);
			((Activity) context).startActivityForResult(intent, AUTHOTIZE);
			// The launching activity is finished unless a bind or share flow has flagged Tencent,
			// in which case it stays open beneath the web view.
			if ((!BindSettingActivity.mIsBindToTencent)
					&& (!BookMarketShare2Activity.mShareToTencent)) {
				((Activity) context).finish();
			}
			flag = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Pulls oauth_verifier out of the redirect URL's query; an absent or empty value comes back as
	 * null, so callers need only one null check.
	 */
	public static String getVerifier(String revertUrl) {
		URLAnalysis urlAnalysis = new URLAnalysis(revertUrl);
		String verifier = urlAnalysis
				.getParam("oauth_verifier");
		if ((verifier == null) || ("".equalsIgnoreCase(verifier))) {
			verifier = null;
		}
		return verifier;
	}

	/**
	 * Exchanges the request token, its secret and mVerifier for an access token pair. Returns -1
	 * if any input is empty or either field is missing from the response, 1 on success and 0 on
	 * exception.
	 */
	public static int getAccessToken(TencentUser oauthUser) {
		int flag = 0;
		try {
			if (TextUtil.isEmpty(mVerifier)) {
				return -1;
			}
			String requestTokenSecret = oauthUser.mRequestTokenSecret;
			if ((requestTokenSecret == null)
					|| ("".equalsIgnoreCase(requestTokenSecret))) {
				System.out.println("requestTokenSecret is null");
				return -1;
			}
			String requestToken = oauthUser.mRequestToken;
			if ((requestToken == null) || ("".equalsIgnoreCase(requestToken))) {
				System.out.println("requestToken is null");
				return -1;
			}
			String baseurl = TENCENT_ROOT + "/cgi-bin/access_token";
			String params = OAuth.getPostParams(baseurl, "GET", null,
					requestTokenSecret, requestToken, mVerifier, false);
			SyncHttp syncHttp = new SyncHttp();
			String response = syncHttp.httpGet(baseurl, params);
			Map<String, String> map = TextUtil.splitResponse(response);
			String accessToken = map
					.get("oauth_token");
			if ((accessToken != null) && (!"".equalsIgnoreCase(accessToken))) {
				// The access token is stored before the secret is checked, so a response with only
				// oauth_token leaves mAccessToken updated while the method still returns -1.
				oauthUser.mAccessToken = accessToken;
			} else {
				System.out.println("accessToken is null");
				return -1;
			}
			String accessTokenSecret = map
					.get("oauth_token_secret");
			if ((accessTokenSecret != null)
					&& (!"".equalsIgnoreCase(accessTokenSecret))) {
				oauthUser.mAccessTokenSecret = accessTokenSecret;
			} else {
				System.out.println("accessTokenSecret is null");
				return -1;
			}
			System.out.println("Access Token = " + oauthUser.mAccessToken);
			flag = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Signed GET of the user profile; on a 200 JSON reply whose msg is "ok" it copies nick, name,
	 * sex, openid and head into tencentUser. Returns 1 on success, -1 for missing tokens, a
	 * non-200 status or an empty nick, the server errcode when msg is not "ok", and 0 on any
	 * exception.
	 */
	public static int getUserInfo(TencentUser tencentUser) {
		int flag = 0;
		String accessToken = tencentUser.mAccessToken;
		if ((accessToken == null) || ("".equalsIgnoreCase(accessToken))) {
			System.out.println("accessToken is null");
			return -1;
		}
		String tokenSecret = tencentUser.mAccessTokenSecret;
		if ((tokenSecret == null) || ("".equalsIgnoreCase(tokenSecret))) {
			System.out.println("requestToken is null");
			return -1;
		}
		String baseurl = TENCENT_ROOT + "/api/user/info";
		String params;
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// The signed parameter string is appended after '?' to form the full GET URL below.
			params = OAuth.getPostParams(baseurl, "GET", null, tokenSecret, accessToken, null, true);
			StringBuilder sb = new StringBuilder();
			sb.append(baseurl);
			sb.append("?");
			sb.append(params);

			HttpGet httpGet = new HttpGet(sb.toString());
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity()
								.getContent(), "UTF-8"));

				StringBuffer sb_response = new StringBuffer();
				String tmp = null;
				// readLine drops line breaks, which does not affect the single JSON object parsed
				// below.
				while ((tmp = in.readLine()) != null) {
					sb_response.append(tmp);
				}
				in.close();
				String returnContent = sb_response.toString();
				System.out.println("response text:" + returnContent);
				JSONObject jsonObject = new JSONObject(returnContent);

				if (jsonObject.getString("msg")
						.equalsIgnoreCase("ok")) {
					tencentUser.mNickName = jsonObject.getJSONObject(
							"data").getString(
							"nick");
					tencentUser.mPetName = jsonObject.getJSONObject(
							"data").getString(
							"name");
					tencentUser.mSex = jsonObject.getJSONObject(
							"data").getString(
							"sex");
					tencentUser.mUser_id = jsonObject.getJSONObject(
							"data").getString(
							"openid");
					tencentUser.mLogoUrl = jsonObject.getJSONObject(
							"data").getString(
							"head")
							+ "/100";
					// The profile fields are already assigned when this check fails, so a -1 here
					// still leaves them overwritten.
					if ((tencentUser.mNickName == null)
							|| ("".equalsIgnoreCase(tencentUser.mNickName))) {
						System.out.println("tencentUser.mName is null");
						return -1;
					}
					flag = 1;
				} else {
					return getErrorCode(jsonObject);
				}
			} else {
				System.out.println("StatusCode = "
						+ httpResponse.getStatusLine().getStatusCode());
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each call creates its own client, and shutting down its connection manager here
			// frees it on every path, including the early returns.
			httpClient.getConnectionManager().shutdown();
		}
		return flag;
	}

	/**
	 * Posts content as a new microblog entry, attaching the image at picPath when it is not null.
	 * Returns 1 on success, -1 for missing tokens or a non-200 status, the server errcode when msg
	 * is not "ok", and 0 when encoding, signing, file opening, the HTTP call or JSON parsing
	 * fails.
	 */
	public static int uploadPic(TencentUser tencentUser, String content,
			String picPath) {
		int flag = 0;
		String accessToken = tencentUser.mAccessToken;
		if ((accessToken == null) || ("".equalsIgnoreCase(accessToken))) {
			System.out.println("accessToken is null");
			return -1;
		}
		String tokenSecret = tencentUser.mAccessTokenSecret;
		if ((tokenSecret == null) || ("".equalsIgnoreCase(tokenSecret))) {
			System.out.println("requestToken is null");
			return -1;
		}
		List<Parameter> filelist = new ArrayList<Parameter>();
		String url = null;
		String method = "POST";
		// A null picPath selects the text-only endpoint and leaves filelist empty; otherwise the
		// path is queued as the "pic" file part.
		if (picPath == null) {
			url = TENCENT_ROOT + "/api/t/add";
		} else {
			filelist.add(new Parameter("pic", picPath));
			url = TENCENT_ROOT + "/api/t/add_pic";
		}

		String timestamp = OAuth.generateTimeStamp();
		String nonce = OAuth.generateNonce();
		// The signature is computed over these text parameters only; the image file is not part of
		// it.
		List<Parameter> list = new ArrayList<Parameter>();
		list.add(new Parameter("format", "json"));
		try {
			list.add(new Parameter("content", OAuth.encode(new String(content
					.getBytes("UTF-8")))));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return 0;
		}
		list.add(new Parameter("clientip", "127.0.0.1"));
		list.add(new Parameter("oauth_consumer_key",
				"YOUR_APP_KEY"));
		list.add(new Parameter("oauth_signature_method",
				"HMAC-SHA1"));
		list.add(new Parameter("oauth_timestamp",
				timestamp));
		list.add(new Parameter("oauth_nonce", nonce));
		list.add(new Parameter("oauth_version",
				"1.0"));
		list.add(new Parameter("oauth_token",
				accessToken));
		String signature;
		try {
			signature = OAuth.generateSignature(method, url, list,
					"YOUR_APP_SECRET", tokenSecret);
			System.out.println("signature is" + signature);
		} catch (Exception e1) {
			e1.printStackTrace();
			return 0;
		}
		// The signature is added after signing, so it is not part of the signed base.
		list.add(new Parameter("oauth_signature",
				OAuth.encode(signature)));
		StringBuilder sb = new StringBuilder();
		for (Parameter parameter : list) {
			sb.append(parameter.getName()).append("=")
					.append(parameter.getValue()).append("&");
		}
		// Removes the trailing '&'; the list always holds ten parameters at this point, so the
		// builder is never empty.
		sb.deleteCharAt(sb.length() - 1);
		StringBuilder url_p = new StringBuilder();
		url_p.append(url);
		url_p.append("?");
		url_p.append(sb.toString());
		System.out.println("url " + url_p.toString());

		// The same parameters travel both in the URL query and, below, as multipart form fields.
		PostMethod post = new PostMethod(url_p.toString());
		// The query string is parsed back into pairs and each value is decoded, so the form fields
		// carry raw values rather than URL-encoded ones.
		List<Parameter> paramPairs = HttpUtil.getQueryParameters(sb.toString());
		int len = paramPairs.size()
				+ (filelist == null ? 0 : filelist.size());

		// One slot per text field plus one per file, so with an image the array is one longer than
		// paramPairs.
		Part[] parts = new Part[len];
		int i = 0;
		for (Parameter entry : paramPairs) {
			parts[i++] = new StringPart(entry.name, HttpUtil
					.formParamDecode(entry.value), "UTF-8");
		}
		try {
			for (Parameter entry : filelist) {
				File file = new File(entry.value);
				// Files are always sent as image/jpeg, whatever their actual type.
				parts[i++] = new FilePart(entry.name, file.getName(), file,
						"image/jpeg", "UTF-8");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 0;
		}

		post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));

		org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient();
		try {
			client.executeMethod(post);
			String returnContent = post.getResponseBodyAsString();
			if (post.getStatusCode() == 200) {
				System.out.println("ResponseBodyAsString  = "
						+ post.getResponseBodyAsString());
				JSONObject jsonObject = new JSONObject(returnContent);
				if (jsonObject.getString("msg").equalsIgnoreCase(
						"ok")) {
					flag = 1;
				} else {
					return getErrorCode(jsonObject);
				}
			} else {
				System.out.println("getStatusCode  = " + post.getStatusCode());
				System.out.println("ResponseBodyAsString  = "
						+ post.getResponseBodyAsString());
				return -1;
			}
		} catch (HttpException e) {
			e.printStackTrace();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		} finally {
			// Releases the connection on every exit, including the early error returns.
			post.releaseConnection();
		}
		return flag;
	}

	/**
	 * Parses "errcode" and "ret" as integers, records ret in mReturnCode for callers to inspect,
	 * and returns errcode; a missing or non-numeric field throws.
	 */
	private static int getErrorCode(JSONObject jsonObject) throws JSONException {
		int errorCode = Integer.parseInt(jsonObject
				.getString("errcode"));
		System.out.println("errcode is " + errorCode);
		mReturnCode = Integer.parseInt(jsonObject
				.getString("ret"));
		System.out.println("ret is " + mReturnCode);
		return errorCode;
	}

}
