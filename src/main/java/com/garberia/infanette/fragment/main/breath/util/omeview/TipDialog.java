/*
 * Two-button message dialog built on a Dialog using the tip_dialog layout. Callers chain setTitle,
 * setMessage and the button setters, then call show(). A click runs only the button's own
 * listener, so the dialog stays open unless that listener calls dismiss().
 */
package com.garberia.infanette.fragment.main.breath.util.omeview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garberia.infanette.R;

/**
 * 提示框：标题、内容、两个按钮。每个设置方法都返回自身，便于链式调用，所以它持有一个 Dialog 而不是继承它。
 */
public class TipDialog {
    private Dialog dialog;
    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;

    public TipDialog(Context context) {
        dialog = new Dialog(context);
        // Requested before setContentView, which is the only order the window allows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tip_dialog);
        titleView = (TextView) dialog.findViewById(R.id.tip_dialog_title);
        messageView = (TextView) dialog.findViewById(R.id.tip_dialog_message);
        positiveButton = (Button) dialog.findViewById(R.id.tip_dialog_ok);
        negativeButton = (Button) dialog.findViewById(R.id.tip_dialog_cancel);
    }

    public TipDialog setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public TipDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    /**
     * Until it is set, a button keeps its layout text and has no click action.
     */
    public TipDialog setPositiveButton(String text, View.OnClickListener listener) {
        positiveButton.setText(text);
        positiveButton.setOnClickListener(listener);
        return this;
    }

    /**
     * Same as setPositiveButton, but for the cancel button of the layout.
     */
    public TipDialog setNegativeButton(String text, View.OnClickListener listener) {
        negativeButton.setText(text);
        negativeButton.setOnClickListener(listener);
        return this;
    }

    public TipDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public TipDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
        return this;
    }

    public TipDialog show() {
        dialog.show();
        return this;
    }

    public void dismiss() {
        // Does nothing when the dialog is not showing, so it can be called from a listener and
        // again later.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
