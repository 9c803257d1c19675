/*
 * Resets a forgotten password in two steps. getCode checks the phone number and posts it to the
 * code server; the reply's "random" field becomes the expected code and the number is remembered.
 * A 60-second TimeCount then disables the code button and records the seconds left in millis. The
 * next button accepts only a non-empty code entered while the countdown runs that matches both the
 * stored code and number, and then opens NewPasswordActivity. A result of 102 from that screen is
 * passed back as 103 and this screen closes.
 */
package com.tallevo.view;

import android.content.Intent;
import android.os.CountDownTimer;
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
 * 忘记密码界面
 */
public class ForgetPasswordActivity extends BaseActivity {

    /**
     * Filled from the server reply's "random" field in getCodePost.
     */
    protected String verCode = "";

    /** 验证码发往的手机号码 */
    private String codeUsername = "";

    @Override
    public void undateUI(Message msg) {
    }

    @Override
    public void initUI() {
        setContentView(R.layout.activity_forget_password);

        setTitleText("忘记密码");
        setRightText("下一步");
    }

    @Override
    public void regUIEvent() {
        aq.id(R.id.tv_QueDing).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /**
                 手机号码：
                 判断用户是否输入手机号码若没有显示提示信息“请输入手机号码”，若不合法则显示提示信息“手机号码不合法，请重新输入”
                 验证码：
                 1.判断用户是否输入验证码,若没有显示提示信息“请输入验证码”
                 2.判断用户填写验证码是否在60秒内,若超出60秒显示提示信息“验证码超时”
                 3.判断验证码是否正确，若不正确显示提示信息“验证码错误”
                 */
                String code = aq.id(R.id.et_code).getText().toString();
                String username = aq.id(R.id.username).getText().toString();
                //判断用户是否输入手机号码
                if (TextUtil.checkIsEmpty(username)) {
                    AppManager.showToastMessage("请输入手机号码");
                } else if (!TextUtil.isMobileNumber(username)) {
                    AppManager.showToastMessage("手机号码不合法，请重新输入");
                } else if (TextUtil.checkIsEmpty(code)) {//判断用户是否输入验证码
                    AppManager.showToastMessage("请输入验证码");
                } else if (millis <= 1 || millis >= 60) {    //判断用户填写验证码是否在60秒内
                    AppManager.showToastMessage("验证码超时");
                } else if (!code.equals(verCode) || !username.equals(codeUsername)) {         //判断验证码是否正确(且发往此号码)
                    AppManager.showToastMessage("验证码错误");
                } else {
                    codeAccepted(username);
                }
            }
        });
    }

    /** 手机号码和验证码都正确之后: 设置新密码 */
    protected void codeAccepted(String username) {
        // Request code 1; onActivityResult looks only at the result code.
        startActivityForResult(
                new Intent(ForgetPasswordActivity.this, NewPasswordActivity.class).putExtra("username", username), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case 102:
                setResult(103);
                finish();
                break;
            default:
                break;
        }
    }

    public void getCode(View v) {
        String username = aq.id(R.id.username).getText().toString();
        if (TextUtil.checkIsEmpty(username)) {
            AppManager.showToastMessage("请输入手机号码");
        } else if (TextUtil.isMobileNumber(username)) {
            getCodePost(username);
        } else {
            AppManager.showToastMessage("手机号码不合法，请重新输入");

        }
    }


    private void getCodePost(final String username) {
        RequestParams params = new RequestParams();
        params.put("user.username", username);
        String url = "http://" + ApplicationData.CODE_SERVER + "/wifi/messagetest?";
        http.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // The code and number are stored before the emptiness check, so a reply without a
                // usable code still overwrites the previous pair.
                verCode = response.optString("random");
                codeUsername = username;
                if (!TextUtil.checkIsEmpty(verCode)) {
                    // The button stays unclickable until TimeCount.onFinish re-enables it 60
                    // seconds later.
                    aq.id(R.id.btn_code).clickable(false);
                    time.start();
                    AppManager.showToastMessage("发送成功请留意短信");
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                showProgressDialog("发送中..", false);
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
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its callbacks do not touch the views of a destroyed screen.
        time.cancel();
    }

    /**
     * 倒计时操作类
     */
    private TimeCount time = new TimeCount(60000, 1000);
    /**
     * -1 until the first tick; only onTick writes it, so it is not reset when the countdown ends.
     */
    public long millis = -1;

    /* 定义一个倒计时的内部类 */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            aq.id(R.id.btn_code).clickable(true);
            aq.id(R.id.btn_code).text(getResStr(R.string.get_code));
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            aq.id(R.id.btn_code).text(
                    String.format(getResStr(R.string.daojishi),
                            millisUntilFinished / 1000));
            // Integer division drops the fraction, so 1,999 ms left gives 1, which the next-button
            // check already treats as expired.
            millis = millisUntilFinished / 1000;
        }
    }

}
