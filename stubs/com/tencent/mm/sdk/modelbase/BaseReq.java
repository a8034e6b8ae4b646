/*
 * Stand-in for the WeChat open SDK (sign-in service): a request to the WeChat app.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * Empty here; the SDK's BaseReq carries transaction and openId fields.
 */
public abstract class BaseReq {
}
