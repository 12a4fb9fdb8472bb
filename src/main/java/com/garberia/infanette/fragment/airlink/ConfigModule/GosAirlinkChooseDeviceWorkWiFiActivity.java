/*
 * Screen where the user enters the home Wi-Fi name and password and picks a module type. The name
 * field starts with the phone's current SSID. Next checks that both fields are non-empty, writes
 * them to preferences, keeps the spinner position in the static moduleTypeIndex and opens
 * GosLinkThreeActivity. Because the index is static, the spinner shows the last choice when the
 * screen is opened again in the same process.
 */
package com.garberia.infanette.fragment.airlink.ConfigModule;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.garberia.infanette.R;
import com.garberia.infanette.fragment.airlink.wifi.WifiInfoReader;
import com.garberia.infanette.omeview.CustomToast;
import com.garberia.infanette.util.ActivityStack;
import com.garberia.infanette.util.statusbar.TitleBarHelper;

/**
 * Step two: the home ("work") Wi-Fi the devices are to join, its password and the Wi-Fi module
 * type. They are kept in preferences ("workSSID", "workSSIDPsw") and moduleTypeIndex, where the
 * countdown reads them; Next opens the hotspot step.
 */
public class GosAirlinkChooseDeviceWorkWiFiActivity extends GosConfigModuleBaseActivity {

	/** 模组类型，按倒计时页面中的列表顺序 (0..11) */
	public static int moduleTypeIndex = 0;

	private EditText ssidEdit;
	private EditText passwordEdit;
	private Spinner moduleTypeSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_gos_airlink_choose_device_work_wifi);
		TitleBarHelper.setTitleRes(activity, R.string.work_wifi_title);
		findViewById(R.id.layout_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				transitionType = 2;
				finish();
			}
		});
		// Called by hand after setContentView, because the views that onInitView looks up exist
		// only from then on.
		onInitView();
	}

	@Override
	protected void onInitView() {
		super.onInitView();
		ssidEdit = (EditText) findViewById(R.id.work_wifi_ssid);
		passwordEdit = (EditText) findViewById(R.id.work_wifi_password);
		moduleTypeSpinner = (Spinner) findViewById(R.id.work_wifi_module_type);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.module_types,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		moduleTypeSpinner.setAdapter(adapter);
		// Restores the last chosen type; the index must lie within the module_types array.
		moduleTypeSpinner.setSelection(moduleTypeIndex);
		// Empty when the phone is on no Wi-Fi, which leaves the field for the user to fill in.
		ssidEdit.setText(WifiInfoReader.getCurrentSsid(activity));
		((Button) findViewById(R.id.work_wifi_btnNext)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The SSID is trimmed but the password is not, so leading or trailing spaces in a
				// password are kept.
				String ssid = ssidEdit.getText().toString().trim();
				String password = passwordEdit.getText().toString();
				if (ssid.length() == 0) {
					CustomToast.showToasts(context, R.string.work_wifi_empty_ssid);
					return;
				}
				if (password.length() == 0) {
					CustomToast.showToasts(context, R.string.work_wifi_empty_password);
					return;
				}
				// commit() writes synchronously, so both values are stored before the next screen
				// starts and reads them.
				preferences.edit().putString("workSSID", ssid).putString("workSSIDPsw", password).commit();
				// Stored only after both checks pass, so a rejected attempt leaves the previous
				// type in place.
				moduleTypeIndex = moduleTypeSpinner.getSelectedItemPosition();
				startActivityWithAnim(context, GosLinkThreeActivity.class);
			}
		});
	}
}
