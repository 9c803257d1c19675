/*
 * Reuses the QSFWActivity page and overwrites its title and text with the alarm settings help.
 */
package com.tallevo.view;

/**
 * 帮助: 告警设置
 */
public class GJSZActivity extends QSFWActivity {

	@Override
	public void initUI() {
		super.initUI();
		showText("告警设置", "在设置中选择“阈值设置”，可以开启布防、空气质量报警和邮件通知。\n"
				+ "开启邮件通知时须填写接收邮箱、发送邮箱和发送邮箱的密码。\n"
				+ "保存后设置发送到当前的空气宝。");
	}

}
