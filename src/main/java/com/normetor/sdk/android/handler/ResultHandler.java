package com.normetor.sdk.android.handler;

import android.os.Handler;
import android.os.Message;

import com.normetor.sdk.android.DataCallBack;

/**
 * This class is a handler to check the JSON result and pass the valid result to
 * the main activity for process
 */
public final class ResultHandler extends Handler {

	private DataCallBack callBack;

	public ResultHandler(DataCallBack callBack) {
		this.callBack = callBack;
	}

	@Override
	public final void handleMessage(Message msg) {
		// 1 means success with the body in obj, 0 means no server response (30001), and 2 means no
		// network (30002). Other codes are ignored.
		switch (msg.what) {
		case 1: {
			// A success message without a body produces no callback at all.
			if (callBack != null && msg.obj != null)
				callBack.resultLoaded(0, "success", String.valueOf(msg.obj));
			break;
		}
		case 0: {
			if (callBack != null)
				callBack.resultLoaded(30001, "Server network anomalies.", null);
			break;
		}
		case 2: {
			if (callBack != null)
				callBack.resultLoaded(30002, "Network anomaly.", null);
			break;
		}
		}

	}

}
