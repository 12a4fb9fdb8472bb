/*
 * Entry screen of the app. A user who is not logged in is sent to the login page, and this screen
 * closes. Otherwise it flags the app as freshly opened, asks for any permissions still denied, and
 * builds a three-page pager with a matching row of bottom tabs. A tab click moves the pager, and
 * every page change, by swipe or by click, comes back through onPageSelected to selectTab, so the
 * tab highlight is set in one place only.
 */
package com.garberia.infanette.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.activity.permision.PermissionsChecker;
import com.garberia.infanette.adater.MyFragmentPagerAdapter;
import com.garberia.infanette.fragment.main.MainFragment;
import com.garberia.infanette.fragment.mine.MineFragment;
import com.garberia.infanette.fragment.music.MusicFragment;
import com.garberia.infanette.user.UserLoginActivity;
import com.garberia.infanette.util.ActivityStack;
import com.garberia.infanette.util.PrefsUtil;

import java.util.ArrayList;

/**
 * 启动页兼主界面：未登录时打开登录页；已登录时显示首页、音乐、我的三个标签页。
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Request code sent with the permission request in onCreate.
	 */
	private static final int REQUEST_PERMISSIONS = 1;

	private ViewPager viewPager;
	private TextView[] tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView below, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (!PrefsUtil.isLoggedIn(this)) {
			startActivity(new Intent(this, UserLoginActivity.class));
			// finish() plus return skips the rest of onCreate, so no layout, pager or stack entry
			// is built for a screen that is already leaving.
			finish();
			return;
		}
		// 每次打开应用检查一次服务有效期（MineFragment.checkOverdue）
		PrefsUtil.setOpenApp(this, true);
		// Registered in ActivityStack only on the logged-in path.
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_main);

		// Only permissions that are still denied are requested; when all are granted, no dialog is
		// shown.
		String[] denied = new PermissionsChecker(this).getDeniedPermissions(PermissionsChecker.permissions);
		if (denied.length > 0) {
			ActivityCompat.requestPermissions(this, denied, REQUEST_PERMISSIONS);
		}

		// List order fixes the page index: 0 home, 1 music, 2 mine. It must match the order of the
		// tabs array below.
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(new MainFragment());
		fragments.add(new MusicFragment());
		fragments.add(new MineFragment());
		viewPager = (ViewPager) findViewById(R.id.main_pager);
		viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragments));
		// MineFragment 负责刷新首页数据，三页都要一直存在
		viewPager.setOffscreenPageLimit(2);

		// Same order as the fragments list, so tab i and page i always belong together.
		tabs = new TextView[] { (TextView) findViewById(R.id.tab_home), (TextView) findViewById(R.id.tab_music),
				(TextView) findViewById(R.id.tab_mine) };
		for (TextView tab : tabs) {
			tab.setOnClickListener(this);
		}
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// Sets the highlight for the starting page 0 by hand, because setting the adapter does not
		// call the page listener for it.
		selectTab(0);
	}

	/**
	 * A tab's selected state drives its look; after this call exactly one tab, the one at
	 * position, is selected.
	 */
	private void selectTab(int position) {
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == position);
		}
	}

	@Override
	public void onClick(View v) {
		// Finds the clicked tab by identity; setCurrentItem then fires onPageSelected, which
		// updates the highlight.
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i] == v) {
				viewPager.setCurrentItem(i);
			}
		}
	}
}
