/*
 * Shows the FAQ on the QSFWActivity layout, overwriting the title and text that super.initUI set.
 */
package com.tallevo.view;

/**
 * 帮助: 常见问题解答
 */
public class CJWTJDActivity extends QSFWActivity {

	@Override
	public void initUI() {
		super.initUI();
		showText("常见问题解答", "问：为什么发现不了空气宝？\n答：请确认手机和空气宝连接在同一个Wi-Fi，然后在首页上拉重试。\n\n"
				+ "问：为什么天气不更新？\n答：请确认手机已联网并允许定位，然后在首页下拉更新。");
	}

}
