/*
 * Sets a new password for the username passed in by the caller. modify checks both fields and
 * posts the username and new password to the server's updatepassword endpoint. On a success reply
 * the screen returns result 102 and closes. The progress dialog is tied to the request's start and
 * finish.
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

/**
 * 重置新的密码
 * 
 */
public class NewPasswordActivity extends BaseActivity {

	/**
	 * 用户界面更新
	 * 
	 * @param msg
	 */
	@Override
	public void undateUI(Message msg) {

	}

	private String username;

	/**
	 * 初始化用户界面
	 */
	@Override
	public void initUI() {
		// 设置布局资源
		setContentView(R.layout.activity_news_password);
		setTitleText("修改密码");
		// Null if the extra is absent; the value is posted unchanged.
		username = getIntent().getStringExtra("username");
	}

	/**
	 * 注册事件
	 */
	@Override
	public void regUIEvent() {

	}

	/**
	 * Checks run in order and stop at the first failure: empty, shorter than 6, empty
	 * confirmation, mismatch. For example, "abc12" gets the length toast, and "abc123" with
	 * "abc124" gets the mismatch toast.
	 */
	public void modify(View v) {
		String password = aq.id(R.id.password).getText().toString();
		String password2 = aq.id(R.id.password2).getText().toString();
		if (TextUtil.checkIsEmpty(password)) {
			AppManager.showToastMessage("请输入密码");
		} else if (TextUtil.getLength(password) < 6) {
			AppManager.showToastMessage("密码长度小于6位");
		} else if (TextUtil.checkIsEmpty(password2)) {
			AppManager.showToastMessage("请确认密码");
		} else if (!password.equals(password2)) {
			AppManager.showToastMessage("两次密码不一致");
		} else {
			modifyPost(password);
		}
	}

	/**
	 * 修改密码
	 * 
	 * @param password
	 */
	private void modifyPost(String password) {
		RequestParams params = new RequestParams();
		params.put("user.username", username);
		params.put("user.password", password);
		String url = "http://" + ApplicationData.APP_SERVER + "/wifi/updatepassword?";
		http.post(url, params, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				showProgressDialog("修改中..", false);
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
				// Only a literal "1" in success counts; a missing field reads as empty and fails.
				if (response.optString("success").equals("1")) {
					AppManager.showToastMessage("修改成功");
					// 102 is set before finish, so the caller receives it in onActivityResult.
					NewPasswordActivity.this.setResult(102);
					finish();
				} else {
					AppManager.showToastMessage("修改失败");
				}
			}
		
		});
	}

}
