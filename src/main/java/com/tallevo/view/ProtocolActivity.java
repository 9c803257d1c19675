/*
 * Shows the registration terms on the QSFWActivity layout; super.initUI runs first so that the
 * layout exists before showText.
 */
package com.tallevo.view;

/**
 * 用户注册协议
 */
public class ProtocolActivity extends QSFWActivity {

	@Override
	public void initUI() {
		super.initUI();
		showText("用户注册协议", "欢迎使用空气宝。注册即表示您同意以下条款：\n\n"
				+ "1. 您提供的手机号码仅用于账号注册、登录和找回密码。\n"
				+ "2. 请妥善保管您的密码，因密码泄露造成的损失由您自行承担。\n"
				+ "3. 空气宝的监测数据仅供参考，不作为任何检测报告的依据。\n"
				+ "4. 我们会不断改进服务，并可能根据需要更新本协议。");
	}

}
