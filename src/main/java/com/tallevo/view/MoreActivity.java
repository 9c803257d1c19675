/*
 * Reuses the QSFWActivity page with the More title and text.
 */
package com.tallevo.view;

/**
 * 帮助: 更多
 */
public class MoreActivity extends QSFWActivity {

	@Override
	public void initUI() {
		super.initUI();
		showText("更多", "空气宝实时监测室内的温度、湿度、二氧化碳、甲醛、TVOC和烟雾。\n"
				+ "更多问题请通过“意见反馈”告诉我们。");
	}

}
