/*
 * Shows the help menu: it sets the title and binds six entries, each opening its own screen
 * through BaseActivity's startActivity helper, while undateUI ignores messages.
 */
package com.tallevo.view;

import android.os.Message;
import android.view.View;

import com.tallevo.android.R;

public class HelpActivity extends BaseActivity {
	@Override
	public void undateUI(Message msg) {
		
	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_help);
		
		setTitleText("帮助");
	}

	@Override
	public void regUIEvent() {
		// Handlers are bound in regUIEvent, which BaseActivity calls after initUI has inflated
		// activity_help, so these ids resolve.
		aq.id(R.id.tv_qsfw).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(QSFWActivity.class);
			}
		});
		
		aq.id(R.id.tv_wlsz).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(WLSZActivity.class);
			}
		});
		aq.id(R.id.tv_gjsz).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(GJSZActivity.class);
			}
		});
		aq.id(R.id.tv_cjwtjd).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(CJWTJDActivity.class);
			}
		});
		aq.id(R.id.tv_gd).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(MoreActivity.class);
			}
		});
		aq.id(R.id.tv_yjfk).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(YJFKActivity.class);
			}
		});
	}
	
}
