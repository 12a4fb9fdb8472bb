/*
 * Shows an about screen with the app's version name and a title bar whose left button closes the
 * screen. onCreate inflates the layout and looks up the version view before it calls onInitView,
 * which fills that view.
 */
package com.garberia.infanette.fragment.mine;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.util.MyActivity;
import com.garberia.infanette.util.statusbar.TitleBarHelper;

public class AboutActivity extends MyActivity {
	private TextView versionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		versionText = (TextView) findViewById(R.id.version_code);
		
		onInitView();
		onLoadData();
	}

	@Override
	protected void onInitView() {
		super.onInitView();
		
		versionText.setText(getVersionName());
	}

	@Override
	protected void onLoadData() {
		super.onLoadData();
		
		TitleBarHelper.setTitleRes(activity, R.string.about);
		TitleBarHelper.showLeftLayout(activity).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Returns "V " plus the installed versionName, for example "V 2.3"; if the package lookup
	 * throws, the stack trace is printed and the default "V 1.0" is returned.
	 */
	public String getVersionName() {
		String versionCode = "V 1.0";
		try {
			versionCode = "V "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
