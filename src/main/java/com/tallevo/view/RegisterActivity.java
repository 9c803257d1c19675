package com.tallevo.view;

import android.view.View;

import com.tallevo.android.R;
import com.tallevo.util.AppManager;
import com.tallevo.util.ApplicationData;
import com.tallevo.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 注册界面: 验证码的获取和校验与忘记密码相同
 */
public class RegisterActivity extends ForgetPasswordActivity {

	@Override
	public void initUI() {
		setContentView(R.layout.activity_register);
		setTitleText("注册");
		setRightText("提交");
	}

	@Override
	public void regUIEvent() {
		aq.id(R.id.tv_QueDing).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = aq.id(R.id.username).getText().toString();
				String code = aq.id(R.id.et_code).getText().toString();
				String password = aq.id(R.id.password).getText().toString();
				String password2 = aq.id(R.id.password2).getText().toString();
				if (TextUtil.checkIsEmpty(username)) {
					AppManager.showToastMessage("请输入手机号码");
				} else if (!TextUtil.isMobileNumber(username)) {
					AppManager.showToastMessage("手机号码不合法，请重新输入");
				} else if (TextUtil.checkIsEmpty(code)) {
					AppManager.showToastMessage("请输入验证码");
				} else if (millis <= 1 || millis >= 60) {
					AppManager.showToastMessage("验证码超时");
				} else if (!code.equals(verCode)) {
					AppManager.showToastMessage("验证码错误");
				} else if (TextUtil.checkIsEmpty(password)) {
					AppManager.showToastMessage("请输入密码");
				} else if (TextUtil.getLength(password) < 6) {
					AppManager.showToastMessage("密码长度小于6位");
				} else if (!password.equals(password2)) {
					AppManager.showToastMessage("两次密码不一致");
				} else {
					registerPost(username, password);
				}
			}
		});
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
