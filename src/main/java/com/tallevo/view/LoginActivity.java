/*
 * Signs the user in with a phone number and password. The login button checks the form and then
 * posts the credentials to the server's login endpoint; a success reply closes the screen. The
 * other two links open registration and password recovery. Password recovery is started for a
 * result, and onActivityResult closes this screen when that result is 103. The aq, http and
 * progress-dialog helpers come from BaseActivity.
 */
package com.tallevo.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.tallevo.android.R;
import com.tallevo.util.AppManager;
import com.tallevo.util.ApplicationData;
import com.tallevo.util.TextUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 登录界面
 * 
 */
public class LoginActivity extends BaseActivity {

	/**
	 * 用户界面更新
	 * 
	 * @param msg
	 */
	@Override
	public void undateUI(Message msg) {

	}

	/**
	 * 初始化用户界面
	 */
	@Override
	public void initUI() {
		// 设置布局资源
		setContentView(R.layout.activity_login);
		setTitleText("登录");
		setRightText("注册");
	}

	/**
	 * 注册事件
	 */
	@Override
	public void regUIEvent() {
		setListeners();
	}

	/**
	 * 设置监听器
	 */
	private void setListeners() {
		// The checks run in order: empty phone number, invalid mobile format, empty password. The
		// first one that fails shows its toast and stops, so a request is sent only when all three
		// pass.
		aq.id(R.id.btn_login).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String username = aq.id(R.id.username).getText().toString();
				String password = aq.id(R.id.password).getText().toString();
				if (TextUtil.checkIsEmpty(username)) {
					AppManager.showToastMessage("请输入手机号码");
				} else if (!TextUtil.isMobileNumber(username)) {
					AppManager.showToastMessage("手机号码不合法，请重新输入");
				} else if (TextUtil.checkIsEmpty(password)) {
					AppManager.showToastMessage("请输入密码");
				} else {
					loginPost(username, password);
				}
			}
		});
		// 注册监听
		aq.id(R.id.tv_QueDing).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(RegisterActivity.class);
			}
		});
		// 找回密码
		aq.id(R.id.tv_forget_password).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 2 is never read: onActivityResult looks only at the result code.
				startActivityForResult(new Intent(LoginActivity.this,ForgetPasswordActivity.class), 2);
			}
		});
	}
	
	/**
	 * 回调函数
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 103 closes the login screen as well. A cancel or any other code leaves it
		// open so the user can still sign in.
		switch(resultCode){
		case 103:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 登录
	 * 
	 * @param username
	 * @param password
	 */
	private void loginPost(String username, String password) {
		RequestParams params = new RequestParams();
		// The keys carry the "user." prefix. NewPasswordActivity sends the same two keys to its
		// own endpoint.
		params.put("user.username", username);
		params.put("user.password", password);
		String url = "http://" + ApplicationData.APP_SERVER + "/wifi/login?";
		http.post(url, params, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				// The dialog opens in onStart and closes in onFinish, so it is dismissed after
				// both success and failure.
				showProgressDialog("登录..", false);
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
				// optString returns an empty string for a missing key, so only a literal "1"
				// counts as success. Anything else, including an absent field, shows the failure
				// toast.
				if (response.optString("success").equals("1")) {
					AppManager.showToastMessage("登录成功");
					finish();
				} else {
					AppManager.showToastMessage("登录失败");
				}
			}
		
		});
	}

}
