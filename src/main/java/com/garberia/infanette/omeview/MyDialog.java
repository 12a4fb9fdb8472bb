/*
 * Builds a themed confirmation dialog with a title and up to two buttons. The Builder collects the
 * title, button texts and listeners, resolving resource ids at once through its context. create
 * inflates the layout, fills it and wires each button, and show is create followed by Dialog.show.
 * A button with no text is hidden, and a button with no listener just dismisses the dialog.
 */
package com.garberia.infanette.omeview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garberia.infanette.R;

/**
 * 确认对话框：一个标题和确定/取消两个按钮，由 Builder 创建。
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			// The string is resolved when this is called. Without a call, title stays null and is
			// handed to setText as it is.
			this.title = context.getString(title);
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getString(text), listener);
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			return setNegativeButton(context.getString(text), listener);
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		/**
		 * 每次按 Builder 当前的设置新建一个对话框，未设置的按钮隐藏。
		 */
		public MyDialog create() {
			final MyDialog dialog = new MyDialog(context, R.style.myDialog);
			// Inflated without a parent because setContentView below attaches it.
			View layout = LayoutInflater.from(context).inflate(R.layout.my_dialog, null);
			((TextView) layout.findViewById(R.id.my_dialog_title)).setText(title);
			bindButton(dialog, (Button) layout.findViewById(R.id.my_dialog_positive), positiveText,
					positiveListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, (Button) layout.findViewById(R.id.my_dialog_negative), negativeText,
					negativeListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		public MyDialog show() {
			MyDialog dialog = create();
			dialog.show();
			return dialog;
		}

		private void bindButton(final MyDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// Text alone decides visibility: a listener set with null text never shows its button.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Once a listener is given, closing is up to it. The dialog stays open unless
					// the listener dismisses it, and which tells the listener whether the positive
					// or negative button was pressed.
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
