/*
 * Shows the about screen: it sets the title, prints the app version with a "v" prefix, and opens
 * the protocol screen when that entry is tapped.
 */
package com.tallevo.view;

import android.os.Message;
import android.view.View;

import com.tallevo.android.R;
import com.tallevo.util.AppManager;

/**
 * @ClassName: AboutActivity
 * @Description: TODO(关于界面)
 */
public class AboutActivity extends BaseActivity {

	@Override
	public void undateUI(Message msg) {
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_about);

		setTitleText("关于");
		aq.id(R.id.tv_version).text("v" + AppManager.getVerName());// 显示版本号
	}

	@Override
	public void regUIEvent() {
		aq.id(R.id.tv_protocol).clicked(new View.OnClickListener() {      //"用户注册协议"的点击事件

			@Override
			public void onClick(View v) {
				// Uses BaseActivity's helper that builds the Intent from a class.
				startActivity(ProtocolActivity.class);
			}
		});
	}

}
