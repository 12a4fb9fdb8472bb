/*
 * Prepares an activity's title bar and the spacer view that sits under a translucent status bar.
 * On KitKat and later, each status-bar method makes the bar translucent, shows the spacer and sets
 * its height to the cached status-bar height. It then calls StatusBarCompat.applyDarkStatusBar to
 * darken the icons. These methods differ only in how the spacer is found and which LayoutParams
 * type it is cast to. The title methods set the text of R.id.title_text and then run
 * setTranslucentStatusBar, while showLeftLayout and showRightButton only reveal views. The height
 * is measured once and kept in the static statusBarHeight field, which every call shares.
 */
package com.garberia.infanette.util.statusbar;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garberia.infanette.R;

import java.lang.reflect.Field;

public class TitleBarHelper
{
	/**
	 * Needs R.id.title_text and R.id.state_bar in the activity's layout, the latter inside a
	 * LinearLayout, or the lookup or cast fails.
	 */
	public static TextView setTitle(Activity activity, String title)
	{
		TextView titleView = (TextView) activity.findViewById(R.id.title_text);
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);

		setTranslucentStatusBar(activity);
		return titleView;
	}

	/**
	 * Shared across activities. A value of 0 or less makes the next call measure again, so a
	 * failed measurement is retried.
	 */
	public static int statusBarHeight = 0;

	
	public static void setTranslucentStatusBar(Activity activity)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if (statusBarHeight <= 0)
			{
				statusBarHeight = getStatusBarHeight(activity);
			}
			// 系统4.4以上 透明状态栏
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// Cast to LinearLayout.LayoutParams below, so the spacer's parent must be a
			// LinearLayout; setTranslucentStatusBarRelative handles a RelativeLayout parent.
			View statusView = activity.findViewById(R.id.state_bar);
			statusView.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusView.getLayoutParams();
			layoutParams.height = statusBarHeight;
			// setLayoutParams requests a new layout pass so the spacer takes the new height.
			statusView.setLayoutParams(layoutParams);

		}
		// Runs on every version but changes nothing below KitKat. On 6.0 and later without a
		// vendor hook, it clears the translucent flag set above and draws a transparent bar, which
		// still leaves room for the spacer.
		StatusBarCompat.applyDarkStatusBar(activity);
	}

	/**
	 * Same steps as setTranslucentStatusBar, but for a spacer whose parent is a RelativeLayout,
	 * hence the other LayoutParams cast.
	 */
	public static void setTranslucentStatusBarRelative(Activity activity)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if (statusBarHeight <= 0)
			{
				statusBarHeight = getStatusBarHeight(activity);
			}
			// 系统4.4以上 透明状态栏
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			View statusView = activity.findViewById(R.id.state_bar);
			statusView.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) statusView.getLayoutParams();
			layoutParams.height = statusBarHeight;
			statusView.setLayoutParams(layoutParams);

		}
		StatusBarCompat.applyDarkStatusBar(activity);
	}

	/**
	 * Takes the spacer directly instead of looking it up. Below KitKat it hides the spacer with
	 * GONE, so it takes no space when the translucent flag is not applied.
	 */
	public static void applyStatusBarView(Activity activity, View stateview)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if (statusBarHeight <= 0)
			{
				statusBarHeight = getStatusBarHeight(activity);
			}

			// 系统4.4以上 透明状态栏
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			stateview.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) stateview.getLayoutParams();
			layoutParams.height = statusBarHeight;
			stateview.setLayoutParams(layoutParams);

		}
		else
		{
			stateview.setVisibility(View.GONE);
		}

		StatusBarCompat.applyDarkStatusBar(activity);
	}

	/**
	 * Combines applyStatusBarView's spacer handling with setting a title. The title TextView is
	 * searched inside titleview rather than the whole activity, so it must be titleview or one of
	 * its descendants.
	 */
	public static void setTitleWithStatusBar(Activity activity, View stateview, int resid, View titleview)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if (statusBarHeight <= 0)
			{
				statusBarHeight = getStatusBarHeight(activity);
			}

			// 系统4.4以上 透明状态栏
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			stateview.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) stateview.getLayoutParams();
			layoutParams.height = statusBarHeight;
			stateview.setLayoutParams(layoutParams);

		}
		else
		{
			stateview.setVisibility(View.GONE);
		}

		TextView titleView = (TextView) titleview.findViewById(R.id.title_text);
		titleView.setText(resid);
		titleView.setVisibility(View.VISIBLE);
		StatusBarCompat.applyDarkStatusBar(activity);
	}

	/**
	 * Same as setTitle except that setText(int) resolves the text from a string resource.
	 */
	public static TextView setTitleRes(Activity activity, int resid)
	{
		TextView titleView = (TextView) activity.findViewById(R.id.title_text);
		titleView.setText(resid);
		titleView.setVisibility(View.VISIBLE);
		setTranslucentStatusBar(activity);
		return titleView;
	}

	/**
	 * 编辑看图
	 * 
	 * @param activity
	 * @return
	 */

	public static RelativeLayout showRightLayout(Activity activity)
	{
		// Reveals the right container and its edit_photo text, applies the same status-bar
		// handling as setTitle, and returns the container.
		RelativeLayout layout_right = (RelativeLayout) activity.findViewById(R.id.layout_right);
		TextView edit_photo = (TextView) activity.findViewById(R.id.edit_photo);
		layout_right.setVisibility(View.VISIBLE);
		edit_photo.setVisibility(View.VISIBLE);
		setTranslucentStatusBar(activity);
		return layout_right;
	}

	public static RelativeLayout showLeftLayout(Activity activity)
	{
		// Reveals layout_left and left_view without touching the status bar, unlike
		// showRightLayout.
		RelativeLayout layout_left = (RelativeLayout) activity.findViewById(R.id.layout_left);
		ImageView left_view = (ImageView) activity.findViewById(R.id.left_view);
		left_view.setVisibility(View.VISIBLE);
		layout_left.setVisibility(View.VISIBLE);
		return layout_left;
	}

	public static RelativeLayout showRightButton(Activity activity)
	{
		// Reveals the right container with the right_btn image instead of the edit_photo text, and
		// leaves the status bar as it is.
		RelativeLayout layout_right = (RelativeLayout) activity.findViewById(R.id.layout_right);
		ImageView rightView = (ImageView) activity.findViewById(R.id.right_btn);
		rightView.setVisibility(View.VISIBLE);
		layout_right.setVisibility(View.VISIBLE);
		return layout_right;
	}
	
	
	
	 // 取可见区域顶部作为状态栏高度，取不到时通过反射读取系统dimen
	 public static int getStatusBarHeight(Activity mContext) {
	        int statusBarHeight = 0;
	        Rect frame = new Rect();
	        mContext.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
	        // When frame.top comes back 0, the fallback below reads the height from resources
	        // instead.
	        statusBarHeight = frame.top;
	        if(statusBarHeight == 0){
	        	 Class<?> c = null;  
	             Object obj = null;  
	             Field field = null;  
	             int x = 0,  sbar = 0;  
	             try {  
	                 // Gets the resource ID of the internal status_bar_height dimen by reflection.
	                 // The field is read through a newly made instance, and its value is parsed
	                 // from string form into an int ID.
	                 c = Class.forName("com.android.internal.R$dimen");  
	                 obj = c.newInstance();  
	                 field = c.getField("status_bar_height");  
	                 x = Integer.parseInt(field.get(obj).toString());  
	                 // Converts the dimen to pixels for this device's density; for example, a 24dp
	                 // dimen at density 3.0 gives 72.
	                 sbar = mContext.getResources().getDimensionPixelSize(x);  
	             } catch (ClassNotFoundException e) {  
	                 e.printStackTrace();  
	             } catch (IllegalAccessException e) {  
	                 e.printStackTrace();  
	             } catch (InstantiationException e) {  
	                 e.printStackTrace();  
	             } catch (NumberFormatException e) {  
	                 e.printStackTrace();  
	             } catch (IllegalArgumentException e) {  
	                 e.printStackTrace();  
	             } catch (SecurityException e) {  
	                 e.printStackTrace();  
	             } catch (NoSuchFieldException e) {  
	                 e.printStackTrace();  
	             } 
	             // Returns 0 if any reflection step fails, which keeps the shared cached height at
	             // 0 so a later call measures again.
	             return sbar;  
	        }
	        return statusBarHeight;
	    }
}
