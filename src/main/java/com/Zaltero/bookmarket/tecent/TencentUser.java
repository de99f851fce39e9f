/*
 * Serializable holder for one Tencent account: profile fields filled by getUserInfo, plus the
 * request and access token pairs the OAuth steps read and write.
 */
package com.Zaltero.bookmarket.tecent;

import java.io.Serializable;

public class TencentUser implements Serializable {
	private static final long serialVersionUID = 7937688707031728466L;
	
	public String mNickName;
	public String mPetName;
	public String mSex;
	public String mUser_id;
	public String mLogoUrl;
	//授权
	public String mRequestToken;
	public String mRequestTokenSecret;
	public String mAccessToken;
	public String mAccessTokenSecret;
}
