/*
 * Stand-in for the Weibo SDK (sign-in service): a failed Weibo login.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
	public WeiboException(String message) {
		super(message);
	}
}
