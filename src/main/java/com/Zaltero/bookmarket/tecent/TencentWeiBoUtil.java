/*
 * Holds the consumer key and secret constants for the Tencent client.
 */
package com.Zaltero.bookmarket.tecent;

public final class TencentWeiBoUtil {

	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

}
