/*
 * Lists city names for the user, filters them as the user types, and returns the chosen one.
 * cities keeps the full list, read once in initUI, while the adapter holds the filtered copy that
 * both the list and the click handler use.
 */
package com.tallevo.view;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.tallevo.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择城市: 城市列表在 assets/cities.txt, 每行一个
 */
public class SelectCityActivity extends BaseActivity {

	private List<String> cities = new ArrayList<String>();

	private ArrayAdapter<String> adapter;

	@Override
	public void undateUI(Message msg) {

	}

	@Override
	public void initUI() {
		setContentView(R.layout.activity_select_city);
		setTitleText("选择城市");
		getTextView(R.id.tv_gps_city).setText("当前城市：" + getIntent().getStringExtra("city"));
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					getAssets().open("cities.txt"), "utf-8"));
			// Blank lines are skipped and each name is trimmed; after a read error the list keeps
			// the names read so far.
			for (String line; (line = reader.readLine()) != null;) {
				if (line.trim().length() > 0) {
					cities.add(line.trim());
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new ArrayList<String>(cities));
		getListView(R.id.country_lvcountry).setAdapter(adapter);
	}

	@Override
	public void regUIEvent() {
		getEditText(R.id.filter_edit).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				adapter.clear();
				for (String city : cities) {
					// This is a substring match on the trimmed text; an empty filter matches every
					// city and brings back the full list.
					if (city.contains(s.toString().trim())) {
						adapter.add(city);
					}
				}
			}
		});
		getListView(R.id.country_lvcountry).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the filtered adapter, not cities; result code 100 returns
				// the name in the "city" extra.
				setResult(100, new Intent().putExtra("city", adapter.getItem(position)));
				finish();
			}
		});
	}

}
