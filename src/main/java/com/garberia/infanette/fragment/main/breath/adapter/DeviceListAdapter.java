/*
 * Shows Bluetooth devices as rows with name, address and a check icon, backed by a device list and
 * a boolean array that runs parallel to it. setSelectedPosition rewrites that array so at most one
 * index is true, then refreshes the list. getView reads the array for each row and, when drawing
 * the selected row, stores its address in AppUtil.selectedDeviceAddress. The array must be at
 * least as long as the device list.
 */
package com.garberia.infanette.fragment.main.breath.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.fragment.main.breath.util.ble2.DeviceInfo;
import com.garberia.infanette.util.AppUtil;

import java.util.List;

/**
 * 蓝牙适配器
 * @ClassName: DeviceListAdapter 
 * @Description: 蓝牙适配器
 */
public class DeviceListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<DeviceInfo> devices;
	/**
	 * Kept by reference, so the caller's array and this adapter see the same flags.
	 */
	private boolean[] selected;
	private int selectedPosition = -1;

	public DeviceListAdapter(Context context, List<DeviceInfo> devices, boolean[] selected) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.devices = devices;
		this.selected = selected;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		// A position of -1 or one past the array's end leaves every flag false; position 2 of 4
		// gives false, false, true, false.
		for(int i = 0; i<selected.length; i++){
			if(selectedPosition != i){
				selected[i] = false;
			}else{
				selected[i] = true;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder = null;
		// Recycled rows reuse the holder stored in their tag, which skips the findViewById
		// lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.line__ble_item, null);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.tv_bra_title);
			holder.addressText = (TextView) convertView
					.findViewById(R.id.tv_bra_address);
			holder.selectIcon = (ImageView) convertView
					.findViewById(R.id.iv_bra_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		int source;
		holder.nameText.setText(devices.get(position).getDevice().getName());
		holder.addressText.setText(devices.get(position).getDevice().getAddress());
		// The shared address updates only when the selected row is actually drawn, not when
		// setSelectedPosition runs.
		if (selected[position]) {
			// remember the address of the currently selected device
			AppUtil.selectedDeviceAddress = devices.get(position).getDevice().getAddress();
			source = context.getResources().getIdentifier("truetime_check_selected", "mipmap", context.getPackageName());
		} else {
			source = context.getResources().getIdentifier("truetime_check_unselected", "mipmap", context.getPackageName());
		}
		holder.selectIcon.setBackgroundResource(source);
		return convertView;
	}

	class ViewHolder {
		TextView nameText;
		TextView addressText;
		ImageView selectIcon;
	}

}
