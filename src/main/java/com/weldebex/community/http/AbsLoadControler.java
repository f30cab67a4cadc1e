/*
 * Holds the Volley request bound to a loader so cancel can abort it; before bindRequest, cancel
 * does nothing.
 */
package com.weldebex.community.http;

import com.android.volley.Request;

class AbsLoadControler implements LoadControler {
	protected Request<?> mRequest;

	public void bindRequest(Request<?> request) {
		mRequest = request;
	}

	@Override
	public void cancel() {
		if (mRequest != null) {
			mRequest.cancel();
		}
	}

	protected String getOriginUrl() {
		return mRequest.getUrl();
	}
}
