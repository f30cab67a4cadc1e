// Stand-in for the Tencent Open SDK's IUiListener: how a Tencent call ends.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
