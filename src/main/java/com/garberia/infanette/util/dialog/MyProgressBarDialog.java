/*
 * A modal dialog built from the my_dialog_progressbar layout that shows a progress bar under a
 * title set from a string resource. The constructor inflates the layout, looks up its views and
 * attaches an entry animation. It also blocks outside touches and the BACK key, so the dialog
 * closes only when code calls dismiss() or cancel().
 */
package com.garberia.infanette.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garberia.infanette.R;

/**
 * 带进度条的Dialog
 * 
 */
public class MyProgressBarDialog extends Dialog {
	private View rootView = null;
	private TextView titleView;
	private ProgressBar progressBar;
	private TextView contentView;
	private Context context = null;

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public MyProgressBarDialog(Context context) {
		 super(context, R.style.myDialog);
		this.context = context;
		// 初始化窗口的界面
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent because the dialog window supplies the container through
		// setContentView below.
		rootView = mInflater.inflate(R.layout.my_dialog_progressbar, null);

		// 设置窗口参数
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		titleView = (TextView) rootView.findViewById(R.id.dialog_text_title);
		contentView = (TextView) rootView.findViewById(R.id.dialog_text_content);
		rootView.setAnimation(AnimationUtils.loadAnimation(context,
				R.anim.monitor_enteralpha));
		this.setCanceledOnTouchOutside(false);

		this.setContentView(rootView);
		
		// 屏蔽返回键
		this.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
				// Consuming BACK on both down and up events stops the default cancel.
				if(keyCode == KeyEvent.KEYCODE_BACK)
					return true;
				return false;
			}
			
		});
	}

	/**
	 * 重写了dismiss()方法
	 */
	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	
	/**
	 * 设置显示的标题
	 * @param resid string资源ID
	 */
	public void setTitleText(int resid) {
		// If the layout lacks dialog_text_title, the lookup gives null and this call does nothing.
		if (titleView != null) {
			titleView.setText(resid);
		}
	}
	
}
