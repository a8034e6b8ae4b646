/*
 * Stand-in for the QQ open SDK (sign-in service): the listener that gets QQ's answers.
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
