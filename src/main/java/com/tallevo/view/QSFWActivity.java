/*
 * initUI must set the layout before showText, because showText looks up the catalog view in it.
 * undateUI and regUIEvent are empty, since the page takes no messages and has no events.
 */
package com.tallevo.view;

import android.os.Message;

import com.tallevo.android.R;

/**
 * 帮助: 快速服务. 其他帮助页面继承它, 只换标题和内容
 */
public class QSFWActivity extends BaseActivity {

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_qsfw);
		showText("快速服务", "1. 给空气宝接通电源，指示灯亮起。\n"
				+ "2. 手机连接空气宝所在的Wi-Fi。\n"
				+ "3. 打开应用，在首页上拉即可发现空气宝，页面会显示它的实时数据。\n"
				+ "4. 下拉首页可以更新所在城市的天气。");
	}

	@Override
	public void regUIEvent() {

	}

	/** 显示标题和帮助内容 */
	protected void showText(String title, String text) {
		setTitleText(title);
		getTextView(R.id.catalog).setText(text);
	}

}
