/*
 * Replaces the parent's layout and title with the register page. codeAccepted checks the two
 * password fields, then posts the username and password to the app server's register endpoint. A
 * progress dialog covers the request, and the activity closes only when the server answers success
 * "1".
 */
package com.tallevo.view;

import com.tallevo.android.R;
import com.tallevo.util.AppManager;
import com.tallevo.util.ApplicationData;
import com.tallevo.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 注册界面: 手机号码和验证码的获取、校验与忘记密码相同
 */
public class RegisterActivity extends ForgetPasswordActivity {

	@Override
	public void initUI() {
		setContentView(R.layout.activity_register);
		setTitleText("注册");
		setRightText("提交");
	}

	/** 手机号码和验证码都正确之后: 检查密码并注册 */
	@Override
	protected void codeAccepted(String username) {
		String password = aq.id(R.id.password).getText().toString();
		String password2 = aq.id(R.id.password2).getText().toString();
		// The checks run in order and show one toast at a time: blank first (spaces only count as
		// blank), then fewer than six characters, then a mismatch with the repeat field.
		if (TextUtil.checkIsEmpty(password)) {
			AppManager.showToastMessage("请输入密码");
		} else if (TextUtil.getLength(password) < 6) {
			AppManager.showToastMessage("密码长度小于6位");
		} else if (!password.equals(password2)) {
			AppManager.showToastMessage("两次密码不一致");
		} else {
			registerPost(username, password);
		}
	}

	private void registerPost(String username, String password) {
		RequestParams params = new RequestParams();
		params.put("user.username", username);
		params.put("user.password", password);
		String url = "http://" + ApplicationData.APP_SERVER + "/wifi/register?";
		http.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog("注册中..", false);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dimissProgressDialog();
			}

			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				super.onFailure(e, errorResponse);
				AppManager.showToastMessage("连接服务器失败");
			}

			@Override
			public void onSuccess(JSONObject response) {
				// Any other value counts as failure and keeps the page open, including a missing
				// success field, which reads as "".
				if (response.optString("success").equals("1")) {
					AppManager.showToastMessage("注册成功");
					finish();
				} else {
					AppManager.showToastMessage("注册失败");
				}
			}
		});
	}

}
