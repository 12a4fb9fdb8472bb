package com.garberia.infanette.omeview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garberia.infanette.R;
import com.garberia.infanette.fragment.airlink.zxing.CaptureActivity;
import com.garberia.infanette.util.PrefsUtil;

/**
 * The pop window selected in the main.-->pop add device
 */
public class SelectAddPopupWindow extends PopupWindow {
	
    private View mMenuView;

    /**
     * Popup menu anchored from the main screen. Its width is half the display width minus a
     * twelfth, using integer division. For example, 1080 px gives 540 - 90 = 450 px. The non-null
     * ColorDrawable background set below is what lets a PopupWindow close on an outside touch.
     */
    public SelectAddPopupWindow(final Activity context) {

        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mMenuView = inflater.inflate(R.layout.add_dialog, null);

        mMenuView.setBackgroundResource(R.drawable.dialog_add_mydialog_bg);

        //Get the height of the window
        int height = context.getWindowManager().getDefaultDisplay().getHeight();

        //Get the width of the window
        int width = context.getWindowManager().getDefaultDisplay().getWidth();

        //Set the SelectAddPopupWindow SubView
        this.setContentView(mMenuView);
        //Set the SelectAddPopupWindow width
        this.setWidth(width/2-width/12);
        //Set the SelectAddPopupWindow height
        this.setHeight(LayoutParams.WRAP_CONTENT);
        //Set the SelectAddPopupWindow could clicked
        this.setFocusable(true);
        //Implemented an instance of a ColorDrawable color as the window background
        ColorDrawable dw = new ColorDrawable(0);
        //Set the SelectAddPopupWindow background not null
        this.setBackgroundDrawable(dw);
        //Set SelectAddPopupWindow when the touch outside can click disappears
        
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            // Every touch on the menu view is consumed. Only an ACTION_UP whose y, relative to
            // mMenuView, lies above the top of layout_1 dismisses the popup.
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int menuTop = mMenuView.findViewById(R.id.layout_1).getTop();

                int y = (int)event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if (y < menuTop) {

                        dismiss();

                    }

                }

                return true;

            }

        });
        
        
        LinearLayout scan_ = (LinearLayout) mMenuView.findViewById(R.id.scan_);
        
        scan_.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v){

                // With a bound device, only a toast is shown and the scanner is not opened. In
                // both branches the popup is dismissed afterwards.
                boolean isBindDevice = PrefsUtil.isBindDevice(context);

                if (isBindDevice) {

                    CustomToast.showToast(context, context.getString(R.string.main_unbinddevice_tip));

                } else {

                    Intent intent = new Intent(context, CaptureActivity.class);

                    intent.putExtra("isMain", true);

                    context.startActivity(intent);

                }

                SelectAddPopupWindow.this.dismiss();

            }

        });  

    }


}
