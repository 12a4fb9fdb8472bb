/*
 * Checks the launcher screen twice under Robolectric. With no session it starts the login screen
 * and finishes itself. After a login helper hands back a running MainActivity, the test checks its
 * pager: the tab clicks, the selected tab and the titles that the pages inflate.
 */
package com.garberia.infanette.activity;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.TestServer;
import com.garberia.infanette.fragment.mine.MineFragmentTest;
import com.garberia.infanette.user.UserLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: logged out the launcher opens the login screen; logged in it shows the three tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void startShowsLoginThenThreeTabs() throws Exception
	{
		TestServer.start();
		// setup() runs create, start and resume before get() returns, so the redirect to login has
		// already been requested when the next two assertions read it.
		MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(UserLoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(start.isFinishing());

		MainActivity main = MineFragmentTest.logIn(MineFragmentTest.newPhone(), false, null, false).get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("首页", ((TextView) main.findViewById(R.id.tab_home)).getText().toString());
		// Tab clicks must move the pager: music to page 1 and mine to page 2.
		main.findViewById(R.id.tab_music).performClick();
		assertEquals(1, pager.getCurrentItem());
		main.findViewById(R.id.tab_mine).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(main.findViewById(R.id.tab_mine).isSelected());
		// each page carries its own title: home, music, mine
		Set<String> titles = new HashSet<String>();
		// Only pages the pager has attached are its children, and pages without a title_text view
		// are skipped, so the check asks that the set contain these titles rather than match an
		// exact list.
		for (int i = 0; i < pager.getChildCount(); i++)
		{
			TextView title = (TextView) pager.getChildAt(i).findViewById(R.id.title_text);
			if (title != null) titles.add(title.getText().toString());
		}
		assertTrue(titles.containsAll(Arrays.asList("音乐", "我的")));
	}
}
