/*
 * Wrapper around a Dialog using the ble_dialog layout: a title, a progress bar, a device list, a
 * message and one button. setTitle(1, …), setAdapter and setErrorView each show one of progress,
 * list or message, hide the others and set the button text. The button's click action stays
 * whatever setBleButton last set, so the caller must set a new listener when a state change needs
 * different behaviour. Setters return this and can be chained before show().
 */
package com.garberia.infanette.fragment.main.breath.util.omeview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.fragment.main.breath.adapter.DeviceListAdapter;
import com.garberia.infanette.fragment.main.breath.util.ble2.DeviceInfo;

import java.util.List;

/**
 * 蓝牙搜索框：搜索中（mode 1）、设备列表、未搜索到设备三种状态共用一个按钮，按钮的监听由 setBleButton 设置。
 * 设置方法返回自身，便于链式调用，所以它持有一个 Dialog 而不是继承它。
 */
public class BleDialogLis {
    /**
     * Kept only to build the list adapter in setAdapter.
     */
    private Context context;
    private Dialog dialog;
    private TextView titleView;
    private ProgressBar progressBar;
    private ListView listView;
    private TextView messageView;
    private Button bleButton;

    public BleDialogLis(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        // Must precede setContentView, because a window feature cannot be requested after content
        // is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ble_dialog);
        titleView = (TextView) dialog.findViewById(R.id.ble_dialog_title);
        progressBar = (ProgressBar) dialog.findViewById(R.id.ble_dialog_progress);
        listView = (ListView) dialog.findViewById(R.id.ble_dialog_list);
        messageView = (TextView) dialog.findViewById(R.id.ble_dialog_message);
        bleButton = (Button) dialog.findViewById(R.id.ble_dialog_button);
    }

    /**
     * mode 1：搜索中，显示进度与取消按钮；其他 mode 只换标题。
     */
    public BleDialogLis setTitle(int mode, String title) {
        titleView.setText(title);
        // Any other mode leaves the visibility of progress, list and message as it was.
        if (mode == 1) {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            // Only mode 1 changes the button text.
            bleButton.setText(R.string.line_btn_cancel);
        }
        return this;
    }

    public BleDialogLis setBleButton(View.OnClickListener listener) {
        bleButton.setOnClickListener(listener);
        return this;
    }

    /**
     * 设备列表：点击一行即选中它（适配器绘制选中行时记下它的地址）。
     */
    public BleDialogLis setAdapter(List<DeviceInfo> devices, boolean[] selected, String buttonText) {
        // The caller's list and selection array are handed to the adapter as they are; this class
        // keeps no selection of its own.
        final DeviceListAdapter adapter = new DeviceListAdapter(context, devices, selected);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only tells the adapter which row was chosen; the dialog stays open and the
                // button is not triggered.
                adapter.setSelectedPosition(position);
            }
        });
        progressBar.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        bleButton.setText(buttonText);
        return this;
    }

    /**
     * 未搜索到设备。
     */
    public BleDialogLis setErrorView(String buttonText, String title) {
        // Unlike setAdapter, this also replaces the title.
        titleView.setText(title);
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        bleButton.setText(buttonText);
        return this;
    }

    public BleDialogLis setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public BleDialogLis setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
        return this;
    }

    public BleDialogLis show() {
        dialog.show();
        return this;
    }

    public void dismiss() {
        // The isShowing check turns a second dismiss into a no-op.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
