/*
 * Screen for sending user feedback text to the server. Tapping the confirm view reads the input
 * field, rejects blank text with a toast, and otherwise posts the text to the server's feedback
 * action. The JSON reply's "result" field decides between a thank-you message that closes the
 * screen and a failure toast, while a progress dialog covers the request.
 */
package com.tallevo.view;

import android.os.Message;
import android.view.View;

import com.tallevo.android.R;
import com.tallevo.util.AppManager;
import com.tallevo.util.ApplicationData;
import com.tallevo.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

//意见反馈
public class YJFKActivity extends BaseActivity{

	@Override
	public void initUI() {
		setContentView(R.layout.activity_yjfk);
		setTitleText("意见反馈");
		setRightText("发送");
	}

	@Override
	public void regUIEvent() {
		aq.id(R.id.tv_QueDing).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String etContent = aq.id(R.id.et_content).getText().toString();
				// The blank check runs before any request is made, so empty feedback never reaches
				// the server.
				if (TextUtil.checkIsEmpty(etContent)) {
					AppManager.showToastMessage("请输入反馈内容");
				} else {
					feedbackPost(etContent);
				}
			}
		});
	}

	private void feedbackPost(String content) {
		RequestParams params = new RequestParams();
		params.put("feedbacks.content", content);
		String url = "http://" + ApplicationData.APP_SERVER + "/wifi/feedback.action?";
		http.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				String result = response.optString("result");
				// optString returns an empty string when "result" is absent, so a reply without it
				// counts as a failure.
				if (result.equals("1")) {
					AppManager.showToastMessage("谢谢您的反馈！");
					// The screen closes only on success, so after a failure the typed text stays
					// in place for a retry.
					finish();
				} else {
					AppManager.showToastMessage("提交失败");
				}
			}

			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog("提交..", false);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after both success and failure, so the dialog is dismissed in every
				// outcome.
				dimissProgressDialog();
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				AppManager.showToastMessage("连接服务器失败");
			}
		});
	}
	
	@Override
	public void undateUI(Message msg) {
		
	}

}
