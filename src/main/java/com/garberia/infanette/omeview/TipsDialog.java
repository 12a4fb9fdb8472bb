/*
 * Pops up a dialog sized to part of the screen, with two actions: one closes it and opens the
 * order screen, the other asks the server for a trial and closes it. The context, host activity
 * and result handler are static, so each new dialog replaces whatever an earlier one set. The
 * handler also outlives the dialog, so it can receive the trial reply after the dialog is gone.
 * The constructor inflates the layout, builds the handler, then sizes the window and wires the
 * clicks.
 */
package com.garberia.infanette.omeview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.fragment.airlink.AirlinkHandlers;
import com.garberia.infanette.fragment.mine.vip.MyOderActivity;
import com.garberia.infanette.util.json.InfanetteApi;
import com.garberia.infanette.util.LogUtil;

/**
 * Prompt window about the expiration date, offering to buy a package or a 7 day trial.
 */

public class TipsDialog extends Dialog implements android.view.View.OnClickListener {
	
	 private static Context context ;
	
	 private static TipsDialog instance ;
	 
	 private static Activity activity;
	 
	 private View view;
	 
	 /**
	  * Immediately purchase this package 
	  */
	 private Button buy_combo;
	 /**
	  *  7 days free trial
	  */
	 private TextView seven_day;
	 
	 /**
	  * Use the handler to update UI
	  */
	 private static Handler handler;

	 public TipsDialog(Context context,Activity activity, int theme) {
		super(context, theme);
		
		TipsDialog.context= context;
		
		TipsDialog.activity = activity;

		// A freshly built instance always has view null at this point, so the layout is inflated
		// on every construction.
		if(view==null){
		    view = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.expiration_date_tips, null);
		}
		
		setContentView(view);
		
		initHandler();
		
		init();
		
	}
	 
	private void init(){

		Window window = getWindow();  
		
		Display d = getWindow().getWindowManager().getDefaultDisplay(); //屏幕尺寸，用于计算Dialog的宽度和高度
		
		WindowManager.LayoutParams lp=window.getAttributes();
        // Sizes are truncated products: a display 1080 wide and 1920 high gives a dialog 648 wide
        // and 960 high.
        lp.height=(int) (d.getHeight() * 0.5);
        lp.width= (int) (d.getWidth() * 0.6);
        window.setAttributes(lp);
        
		setCanceledOnTouchOutside(true);

		buy_combo = (Button) view.findViewById(R.id.buy_combo);

		seven_day = (TextView) view.findViewById(R.id.seven_day);

		buy_combo.setOnClickListener(this);
		
		seven_day.setOnClickListener(this);
	}
	
	private void initHandler(){
        
        handler = new Handler(){
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                
                // Code 998 asks the server for member info and passes the airlink connect handler
                // for the reply; any other code shows msg.obj as a toast, but only when obj is not
                // null.
                switch (msg.what) {
				case 998:
					
					LogUtil.print("xx", "试用....");
					
					InfanetteApi.getMemberInfo(context, AirlinkHandlers.getInstance(context).getConnectHandler());
					
					break;

				default:
					if (msg.obj!=null) {
						CustomToast.showToast(context, msg.obj.toString());
					}
					break;
				}                
            }                
        };    
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.buy_combo:

			LogUtil.print("xx", "单击购买");
			
			dismiss();
			
			context.startActivity(new Intent(context, MyOderActivity.class));
			
			activity.overridePendingTransition(R.anim.in_righttoleft, R.anim.out_righttoleft);

			break;
		case R.id.seven_day:

			LogUtil.print("xx", "单击 7天");

			// The reply goes to the static handler, which keeps working after the dismiss below.
			InfanetteApi.addTrial(handler, context);
			
			dismiss();
			
            break;

		default:
			break;
		}
		
	}

}
