/*
 * Edits the alarm settings of the air box named by the serverMac extra, keeping each field in
 * preferences under its key plus that MAC. On save it checks the email fields, stores every value,
 * and builds the box's KEY=VALUE config text. It returns that text with result code 20 and leaves
 * the sending to the caller.
 */
package com.tallevo.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;

import com.tallevo.android.R;
import com.tallevo.util.AppManager;
import com.tallevo.util.TextUtil;

/**
 * 报警设置: 布防(烟感)、空气超标报警、邮件通知, 按MAC保存
 */
public class SendSetActivity extends BaseActivity {

	private String serverMac;

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_sends_set);
		setTitleText("阈值设置");
		setRightText("保存");
		serverMac = getIntent().getStringExtra("serverMac");
		// 没有烟雾读数的空气宝不能布防
		String yangan = getIntent().getStringExtra("yangan");
		// Both a blank value and "--" count as no smoke reading.
		aq.id(R.id.cb_protect_enable).enabled(!TextUtil.checkIsEmpty(yangan) && !"--".equals(yangan));
		aq.id(R.id.cb_protect_enable).checked(preferences.getPreBooleanValue("protect" + serverMac));
		aq.id(R.id.cb_air_alarm).checked(preferences.getPreBooleanValue("airAlarm" + serverMac));
		aq.id(R.id.cb_email_enable).checked(preferences.getPreBooleanValue("email" + serverMac));
		aq.id(R.id.et_email_addr).text(preferences.getPreStringValue("emailAddr" + serverMac));
		aq.id(R.id.et_senderaddr).text(preferences.getPreStringValue("senderAddr" + serverMac));
		aq.id(R.id.et_senderkey).text(preferences.getPreStringValue("senderKey" + serverMac));
		// The email group starts visible only when email is checked; the listener in regUIEvent
		// keeps it in step after that.
		findViewById(R.id.linear1).setVisibility(aq.id(R.id.cb_email_enable).isChecked() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void regUIEvent() {
		((CompoundButton) findViewById(R.id.cb_email_enable)).setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						aq.id(R.id.linear1).visibility(isChecked ? View.VISIBLE : View.GONE);
					}
				});
		aq.id(R.id.tv_QueDing).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean protect = aq.id(R.id.cb_protect_enable).isChecked();
				boolean airAlarm = aq.id(R.id.cb_air_alarm).isChecked();
				boolean email = aq.id(R.id.cb_email_enable).isChecked();
				String emailAddr = aq.id(R.id.et_email_addr).getText().toString().trim();
				String senderAddr = aq.id(R.id.et_senderaddr).getText().toString().trim();
				String senderKey = aq.id(R.id.et_senderkey).getText().toString();
				String mail = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
				// The addresses and password are checked only when email is on; with email off,
				// whatever the fields hold is still saved.
				if (email && (!emailAddr.matches(mail) || !senderAddr.matches(mail))) {
					AppManager.showToastMessage("邮箱地址填写有误");
				} else if (email && TextUtil.checkIsEmpty(senderKey)) {
					AppManager.showToastMessage("请输入发送邮箱密码");
				} else {
					preferences.setPreBooleanValue("protect" + serverMac, protect);
					preferences.setPreBooleanValue("airAlarm" + serverMac, airAlarm);
					preferences.setPreBooleanValue("email" + serverMac, email);
					preferences.setPreStringValue("emailAddr" + serverMac, emailAddr);
					preferences.setPreStringValue("senderAddr" + serverMac, senderAddr);
					preferences.setPreStringValue("senderKey" + serverMac, senderKey);
					// Each setting becomes its own "\r\nKEY=VALUE\r\n" block: protect on, alarm
					// off and email off give PROTECT=1, AIRALARM=0 and EMAIL=0. The MAILTO, SENDER
					// and SENDERKEY blocks are added only when email is on.
					String data = "\r\nPROTECT=" + (protect ? 1 : 0) + "\r\n"
							+ "\r\nAIRALARM=" + (airAlarm ? 1 : 0) + "\r\n"
							+ "\r\nEMAIL=" + (email ? 1 : 0) + "\r\n";
					if (email) {
						data += "\r\nMAILTO=" + emailAddr + "\r\n"
								+ "\r\nSENDER=" + senderAddr + "\r\n"
								+ "\r\nSENDERKEY=" + senderKey + "\r\n";
					}
					Intent it = new Intent();
					it.putExtra("serverMac", serverMac);
					it.putExtra("datas", data);
					setResult(20, it);
					finish();
				}
			}
		});
	}

}
