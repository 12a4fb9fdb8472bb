/*
 * First linking step. It shows its layout, adds itself to ActivityStack, and offers two actions.
 * Back sets transitionType to 2 and finishes. Next opens CaptureActivity with the extra "isMain"
 * set to false.
 */
package com.garberia.infanette.fragment.airlink.ConfigModule;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garberia.infanette.R;
import com.garberia.infanette.fragment.airlink.zxing.CaptureActivity;
import com.garberia.infanette.util.ActivityStack;
import com.garberia.infanette.util.statusbar.TitleBarHelper;

public class GosLinkOne extends GosConfigModuleBaseActivity {

	private LinearLayout title_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_gos_link_one);
		// Both setup methods look up views, so they must run after setContentView.
		initTitleBar();
		onInitView();
	}

	/**
	 * 初始化标题栏控件
	 *
	 * @return void
	 */
	private void initTitleBar() {
		TitleBarHelper.setTranslucentStatusBar(activity);
		/** 返回 */
		title_back = (LinearLayout) findViewById(R.id.link_title_back);
		title_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// transitionType is set before finish() so that it is already in place when the
				// activity closes.
				transitionType = 2;
				finish();
			}
		});
	}

	@Override
	protected void onInitView() {
		// The superclass setup runs first; the Next button listener is then added on top of it.
		super.onInitView();
		((Button) findViewById(R.id.link_btnNext)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到二维码扫描页面
				startActivityWithExtra(context, CaptureActivity.class, "isMain", false);
			}
		});
	}

}
