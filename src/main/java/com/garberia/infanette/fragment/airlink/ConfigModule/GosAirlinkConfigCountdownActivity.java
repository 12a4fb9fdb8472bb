/*
 * Moves an IP camera onto the user's work Wi‑Fi and then runs Gizwits AirLink onboarding, while a
 * 120‑second countdown shows on screen. Once Bluetooth is confirmed on, a LAN search finds the
 * camera on the current network and a P2P connection is opened to it. The camera is then sent the
 * work network's name and password, the phone switches to that network, and a Bluetooth scan
 * starts through BluetoothLeService. stateHandler is registered with AirlinkHandlers, and when it
 * receives CONNECTED, onboarding starts; its result is bound through InfanetteApi, and outcomes
 * are reported to resultHandler. Status text is passed through statusText and shown by posting
 * TIMER_TEXT, and each success, failure, timeout or back press ends by finishing all activities
 * except main.
 */
package com.garberia.infanette.fragment.airlink.ConfigModule;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.Normal_CMD;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.WifiAdmin2;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.enumration.GizWifiGAgentType;
import com.garberia.infanette.R;
import com.garberia.infanette.fragment.airlink.AirlinkHandlers;
import com.garberia.infanette.fragment.airlink.ble.BluetoothLeService;
import com.garberia.infanette.fragment.airlink.wifi.WifiInfoReader;
import com.garberia.infanette.fragment.airlink.view.RoundProgressBar;
import com.garberia.infanette.omeview.CustomToast;
import com.garberia.infanette.omeview.MyDialog;
import com.garberia.infanette.util.ActivityStack;
import com.garberia.infanette.util.AppUtil;
import com.garberia.infanette.util.json.InfanetteApi;
import com.garberia.infanette.util.LogUtil;
import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.util.tools.TripleDesCipher;
import com.garberia.infanette.util.dialog.ProgressDialogHelper;
import com.garberia.infanette.util.statusbar.TitleBarHelper;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @description 开始配置并显示倒计时
 */
@SuppressLint("HandlerLeak")
public class GosAirlinkConfigCountdownActivity extends GosConfigModuleBaseActivity implements IpCamInterFace {

	/**
	 * Total countdown length in seconds; it is also the progress bar's maximum and the timeout
	 * given to onboarding. startCountdown and its timer task use the literal 120, so changing this
	 * value alone leaves them at 120.
	 */
	int countdownSeconds = 120;
	/**
	 * Seconds left, decremented once per second on the timer thread; onOnboardingResult sets it to
	 * 30 on failure.
	 */
	int remainingSeconds = countdownSeconds;
	/**
	 * Non-null only while a countdown runs; stopCountdown cancels it and sets it back to null.
	 */
	Timer countdownTimer;

	/**
	 * Work network name and password, read from preferences in initWifiParams; they are sent to
	 * the camera, used to switch the phone's Wi‑Fi and passed to onboarding.
	 */
	String workSsid;
	String workSsidPassword;

	/**
	 * Status line text: it is set first and a TIMER_TEXT message is sent after it, so the handler
	 * shows the latest value when it runs.
	 */
	String statusText;
	private RoundProgressBar progressBar;
	private TextView countdownText;
	private TextView macText;
	private String mac;
	private Handler stateHandler;
	private Handler resultHandler;
	private Dialog bleDialog;
	
	/**
	 * gAgentTypes holds exactly one entry, picked from allGAgentTypes by index, and only that list
	 * is passed to onboarding.
	 */
	List<GizWifiGAgentType> gAgentTypes;
	List<GizWifiGAgentType> allGAgentTypes;
	
	
	public BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Set by clearBleDevices; the delayed bind scheduled in startBleScan checks it and does
	 * nothing once it is true.
	 */
	boolean bleStopped = false;
	
	private WifiAdmin2 wifiAdmin = null;
	private List<ScanResult> scanResults = new ArrayList<ScanResult>();

	//用户WIFI配置
	private String devSsid = "";
	private String devPassword = "";
	/**
	 * Null until the first LAN search result arrives; it is then set to the found uuid, or to
	 * "error" when nothing is found, and in both cases later search results are ignored.
	 */
	private String cameraDid;
	/**
	 * True from the P2P connect request until the first callback for that camera with a status
	 * other than 1, so the set‑Wi‑Fi command is sent at most once.
	 */
	private boolean waitingConnect = false;
	private boolean ready = true;
	private IpCamManager ipCamManager = null;
	
	/**
	 * Messages to stateHandler carry these ordinals in what, and the handler maps them back with
	 * values(), so any what outside 0 to 5 throws. SUCCESSFUL has no case and falls to default.
	 */
	public enum CountdownMessage {
		TIMER_TEXT, START_TIMER, SUCCESSFUL, FAILED, FAILED_CAM, CONNECTED;
	}
	private boolean finished = false;

	
	

	/**
	 * Order matters: initView creates the views the handlers write to, initHandler creates
	 * stateHandler before checkBluetoothAndStart sends to it, and initWifiParams loads the work
	 * network before any step uses it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_gos_airlink_config_countdown);
		// Keeps the display on for the whole countdown of up to 120 s.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initTitleBar();
		initView();
		initHandler();
		initWifiParams();
		checkBluetoothAndStart();
	}

	private void initTitleBar() {
		TitleBarHelper.setTranslucentStatusBarRelative(activity);
	}


	// 检测当前蓝牙打开状态，开着就开始搜索设备，没开着提示
	private void checkBluetoothAndStart() {
		// With no Bluetooth adapter at all the flow goes on; only an adapter that exists but is
		// off stops it, by showing the dialog.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (null != bluetoothAdapter) {
			if (!bluetoothAdapter.isEnabled()) {
				showBluetoothDisabledDialog();
				return;
			}
		}
		statusText = getString(R.string.addc_msg_1);
		stateHandler.sendEmptyMessage(CountdownMessage.TIMER_TEXT.ordinal());
		ipCamManager = IpCamManager.getInstance();
		// Registers this activity as the callback, so search and connect results arrive in
		// onLanSearch and onConnect.
		ipCamManager.setIpCamInterFace(this);
		stateHandler.sendEmptyMessage(CountdownMessage.START_TIMER.ordinal());
		wifiAdmin = new WifiAdmin2(context);
		// Runs on the main thread 350 ms later, after the two messages queued above have been
		// handled.
		stateHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				requestWifiInfo();
			}
		}, 350);
	}

	/**
	 * 获取WIFI信息
	 */
	private void requestWifiInfo() {
		// devSsid is used only in log lines; the camera password set next is a fixed value used
		// for initP2PApi and connect, and it is saved later.
		devSsid = WifiInfoReader.getCurrentSsid(activity);
		LogUtil.d("xx", "拿到wifi   " + devSsid);
		devPassword = "12345678";
		LogUtil.d("xx", "连接设备WIFI   ");
		statusText = getString(R.string.addc4_loading_search_dev);
		stateHandler.sendEmptyMessage(CountdownMessage.TIMER_TEXT.ordinal());
		// Results arrive in onLanSearch.
		ipCamManager.lanSerch(this,2);
	}

	/**
	 * 切换wifi网络
	 */
	private boolean changeWifi(String ssid, String pwd, boolean bConnect) {
		LogUtil.d("xx", "changeWiFi  1  ");
		return wifiAdmin.a(ssid, pwd);
	}

	
	/**
	 * onVideo and the other empty callbacks are required by IpCamInterFace; this screen reacts
	 * only to onConnect and onLanSearch.
	 */
	@Override
	public void onVideo(P2p_Action_Response response) {
	}

	@Override
	public void onConnect(final P2p_Action_Response response) {
		Log.e("wifi", "onConnect:" + response.did + " =====   " + response.ret_Connect+ "  _uid2Connect "+cameraDid);
		// Callbacks for other cameras, and any that arrive after waitingConnect has been cleared,
		// are dropped.
		if (null != cameraDid && cameraDid.equals(response.did)) {

			Log.e("wifi", "onConnect:      往下走 1 " + waitingConnect);
			if (waitingConnect) {
				// Status 1 is treated as still connecting: waitingConnect stays true, so a later
				// callback can still proceed.
				if (response.ret_Connect != 1) {
					Log.e("wifi", "onConnect:      往下走 2 ");
					waitingConnect = false;
					// Only statuses 2 and 3 start the Wi‑Fi hand‑over; any other status ends the
					// wait without sending anything, and the screen then relies on the countdown
					// timeout.
					if (response.ret_Connect == 2
							|| response.ret_Connect == 3) {
						LogUtil.d("xx", "set Wifi 配置 ");


						
						statusText = getString(R.string.addc_msg_4);
						stateHandler.sendEmptyMessage(CountdownMessage.TIMER_TEXT.ordinal());
						
						// Quotes are stripped from the SSID sent to the camera, so "\"Home\""
						// becomes Home; changeWifi below gets workSsid unchanged.
						final String ssid = workSsid.replace("\"", "");

						ByteBuffer by = ByteBuffer.wrap(AVIOCTRLDEFs
								.SMsgAVIoctrlSetWifiReq.parseContent(ssid
								.getBytes(), workSsidPassword.getBytes(),
								(byte) 0, (byte) 0)); // byteBuffer byte []
													  // 封装
						// 834: IOTYPE_USER_IPCAM_SETWIFI_REQ
						CMD_Head _cmd = new CMD_Head(cameraDid, new Normal_CMD(
								834, by));
						ipCamManager.sendIOCmd(_cmd);
						
						Log.e("wifi", "IOTYPE_USER_IPCAM_SETWIFI_REQ:"+ssid);
						
						// Each later step is timed from the one before it: 500 ms to close the
						// camera session, 2000 ms to switch Wi‑Fi, 2500 ms to save, 1000 ms to
						// change the status, then 5000 ms to scan, about 11 s after the command in
						// total.
						stateHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
							
								ipCamManager.unInit(cameraDid);
								
								stateHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										LogUtil.d("xx", "changeWiFi   workSSID " + workSsid);
										changeWifi(workSsid,workSsidPassword, false);
										LogUtil.d("xx", "_devSSID " + devSsid
												+ " m_WifiPw " + devPassword
												+ "  did " + response.did);
										
										stateHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												WifiAdmin2 wifi = new WifiAdmin2(context);		
												
											    String ssid=wifi.e();
												int ipAddress = wifi.d();
											    // The int is printed as four bytes, lowest byte
											    // first; for example 0x0101A8C0 prints as
											    // 192.168.1.1. The result appears only in the log
											    // line.
											    String ip = String.format(Locale.getDefault(), "%d.%d.%d.%d",
											            (ipAddress & 0xff),
											            (ipAddress >> 8 & 0xff),
											            (ipAddress >> 16 & 0xff),
											            (ipAddress >> 24 & 0xff));
											    
										    	LogUtil.d("xx", "ssid "+ssid+" pwd "+devPassword+"  ip "+ip+"  did "+response.did+"  wifi.getMacAddress() "+wifi.b());
												
												
												// Saves the camera password and the 3DES‑encrypted
												// camera id; if encryption throws, the id is not
												// saved and the flow continues.
												PrefsUtil.setDeviceCamPwd(context, devPassword);
												try {
													PrefsUtil.setDeviceCamDid(context, TripleDesCipher.encrypt(cameraDid));
												} catch (Exception e) {
													e.printStackTrace();
												}
												
												statusText = getString(R.string.addc_msg_6);
												stateHandler
														.sendEmptyMessage(CountdownMessage.TIMER_TEXT
																.ordinal());
												
												stateHandler
														.postDelayed(
																new Runnable() {
																	@Override
																	public void run() {
																		statusText = getString(R.string.searching_device);
																		stateHandler.sendEmptyMessage(CountdownMessage.TIMER_TEXT.ordinal());
																		stateHandler.postDelayed(new Runnable() {
																			
																			@Override
																			public void run() {
																				
																				restartSearch();
																			}
																		}, 5000);
																		
																	}
																}, 1000);

												

											}
										}, 2500);
										
									}
								}, 2000);
							}
						}, 500);
						
						
					} else {

						if (response.ret_Connect == 1) {
							LogUtil.d("xx", "set Wifi 配置 DEV_CONNECTING");
						} else {
							LogUtil.d("xx", "set Wifi 配置 Status_ERROR");
						}
						
					}
				}

			}

		}

	}
	
	
	@Override
	public void onActionFinish(String did, String name, Object result) {

	}

	@Override
	public void onCmdIn(P2p_Action_Response response) {

	}

	@Override
	public void onCmdOut(P2p_Action_Response response) {

	}

	@Override
	public void onLanSearch(ArrayList<LanSearchData> lanSearchDatas) {

		LogUtil.d("xx", "onLanSearch "  );
		// Only the first search callback is handled, because both branches set cameraDid.
		if (null == cameraDid) {
			Log.e("wifi", "lanSearchDatas.size():" + lanSearchDatas.size());
			if (lanSearchDatas.size() > 0) {
				// When several cameras reply, only the first entry is used.
				String uuid = lanSearchDatas.get(0).uuid;
				LogUtil.d("xx", "onLanSearch did  " + uuid+"  _devPw "+devPassword);
				cameraDid = uuid;
				waitingConnect = true;
				ipCamManager.initP2PApi(uuid, devPassword);
				ipCamManager.connect(uuid, devPassword);
				
				statusText = getString(R.string.addc4_loading_connect_dev);
				stateHandler
						.sendEmptyMessage(CountdownMessage.TIMER_TEXT.ordinal());
			} else {
				// "error" marks the search as done; FAILED then shows a toast, stops the
				// countdown, clears Bluetooth state and closes the screens.
				cameraDid = "error";
				CustomToast.showToast(context,String.format(getString(R.string.addc4_msg_dev_not_found)));
				stateHandler.sendEmptyMessage(CountdownMessage.FAILED
						.ordinal());
			}
		}
	}


	/****************************************************************************
	 * 绑定蓝牙之前蓝牙互动部分
	 **************************************************************************/


	private void restartSearch() {
		// Empties the shared found‑device list and fetches the adapter again before scanning.
		AppUtil.breathDevices.clear();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		startBleScan();
	}

	public void startBleScan() {
		statusText = getString(R.string.searching_device);
		stateHandler.sendEmptyMessage(CountdownMessage.TIMER_TEXT.ordinal());

		// When Bluetooth is off or missing, nothing is scanned; only the status text changes.
		if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) {
			LogUtil.d("oksa", "------------2---------------------开启蓝牙：：：：：：：：：：：：：：：：:::");
			try {
				// Any running service is stopped and unbound first, so the bind 2 s later starts a
				// fresh one; exceptions here, such as unbinding a connection that is not bound,
				// are printed and ignored.
				if (null != bleService) {
					LogUtil.d("oksa", "openBleByPhone,,,,---------3---服务不为空、、关闭蓝牙服务、、、、、、、、、、、、、、、、");
					Intent bindIntent = new Intent(context, BluetoothLeService.class);
					stopService(bindIntent);
					context.unbindService(bleConnection);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// new Handler() uses the calling thread's looper; the one shown caller runs on the
			// main thread.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// Skipped when clearBleDevices ran during the 2 s wait.
					if (!bleStopped) {
						LogUtil.d("oksa", "-----------------------4----------开启蓝牙服务：：：：：：：：：：：：：：：：:::");
						Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
						context.bindService(gattServiceIntent, bleConnection,
								BIND_AUTO_CREATE);
						startService(gattServiceIntent);
					}

				}
			}, 2000);
		}
	}

	/**
	 * The dialog has only a confirm button; confirming clears Bluetooth state and closes all
	 * screens except main after 1 s, so setup cannot go on with Bluetooth off.
	 */
	private void showBluetoothDisabledDialog() {
		MyDialog.Builder bl = new MyDialog.Builder(this);
		bl.setTitle(R.string.main_ble_tip);
		bl.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				bleDialog.dismiss();
				clearBleDevices();
				stateHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ActivityStack.getInstance().finishAllExceptMain();
					}
				}, 1000);
			}
		});
		bleDialog = bl.create();
		bleDialog.show();
	}

	/**
	 * Makes the panel square from the display width; a display 1080 pixels wide gives a 1080 ×
	 * 1080 panel.
	 */
	@Override
	protected void initView() {
		// 将配置面板的高度赋与宽度
		int width = getWindowManager().getDefaultDisplay().getWidth();
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.params);
		ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
		layoutParams.height = width;
		layoutParams.width = width;
		layout.setLayoutParams(layoutParams);
		// 获取用户提示、进度条、mac地址等控件
		countdownText = (TextView) findViewById(R.id.tvTimer);
		macText = (TextView) findViewById(R.id.tv_mac);
		progressBar = (RoundProgressBar) findViewById(R.id.rpbConfig);
		// 进度条最大值为倒计时秒数
		progressBar.setMax(countdownSeconds);
	}

	// 获取wifi名字和密码
	private void initWifiParams() {
		// Both values default to empty when nothing was saved under these keys.
		workSsid = preferences.getString("workSSID",
				"");
		workSsidPassword = preferences.getString("workSSIDPsw", "");
		
		// List order is what moduleTypeIndex indexes into; for example, index 3 selects
		// GizGAgentRTK.
		allGAgentTypes=new ArrayList<GizWifiGAgentType>();
		allGAgentTypes.add(GizWifiGAgentType.GizGAgentESP);
		allGAgentTypes.add(GizWifiGAgentType.GizGAgentMXCHIP);
		allGAgentTypes.add(GizWifiGAgentType.GizGAgentHF);
		allGAgentTypes.add(GizWifiGAgentType.GizGAgentRTK);
		allGAgentTypes.add(GizWifiGAgentType.GizGAgentWM);
		allGAgentTypes.add(GizWifiGAgentType.GizGAgentQCA);
		allGAgentTypes.add(GizWifiGAgentType.GizGAgentTI);
		allGAgentTypes.add(GizWifiGAgentType.GizGAgentFSK);
		allGAgentTypes.add(GizWifiGAgentType.GizGAgentMXCHIP3);
		allGAgentTypes.add(GizWifiGAgentType.GizGAgentBL);
		allGAgentTypes.add(GizWifiGAgentType.GizGAgentAtmelEE);
		allGAgentTypes.add(GizWifiGAgentType.GizGAgentOther);
		
		
		gAgentTypes= new ArrayList<GizWifiGAgentType>();
		// An index outside 0 to 11 throws IndexOutOfBoundsException here, during onCreate.
		gAgentTypes.add(allGAgentTypes.get(GosAirlinkChooseDeviceWorkWiFiActivity.moduleTypeIndex));
		
		
	}

	// 开始配置命令
	private void sendAirlinkConfig() {
		// Only the single agent type chosen in initWifiParams is offered to the SDK.
		Log.e("xx", "startAirlink   workSSID  " + workSsid);
		// The outcome arrives in onOnboardingResult. The same 120 seconds as the countdown is
		// passed here.
		GizWifiSDK.sharedInstance()
				.setDeviceOnboarding(workSsid, workSsidPassword,
						GizWifiConfigureMode.GizWifiAirLink, null, countdownSeconds, gAgentTypes);
	}

	/**
	 * stateHandler carries UI updates and step changes, while resultHandler carries end results.
	 * Only stateHandler is registered with AirlinkHandlers; resultHandler is given to the binding
	 * request and used by the timer.
	 */
	@Override
	protected void initHandler() {
		// 初始化各个handler
		stateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				CountdownMessage msgType = CountdownMessage.values()[msg.what];
				switch (msgType) {
					case TIMER_TEXT:
						countdownText.setText(statusText);
						break;
					case START_TIMER:
						startCountdown();
						break;
					// FAILED_CAM only stops the timer and closes the screens; unlike FAILED, it
					// shows no toast and does not clear Bluetooth state.
					case FAILED_CAM:
						stopCountdown();
						postDelayed(new Runnable() {
							@Override
							public void run() {
								ActivityStack.getInstance().finishAllExceptMain();
							}
						}, 1000);
						break;
					case FAILED:
						CustomToast.showToast(context,getString(R.string.main_binddevice_tip5));
						clearBleDevices();
						stopCountdown();
						postDelayed(new Runnable() {
							@Override
							public void run() {
								ActivityStack.getInstance().finishAllExceptMain();
							}
						}, 1000);
						break;
					// Empties the found‑device list and starts onboarding; the status changes to
					// the joining text after 1 s.
					case CONNECTED:
						//蓝牙连接，发送绑定急需参数
						countdownText.setText(getString(R.string.searched_device));
						postDelayed(new Runnable() {
							@Override
							public void run() {
								countdownText.setText(getString(R.string.trying_join_device));
							}
						}, 1000);
						
						AppUtil.breathDevices.clear();
						
						sendAirlinkConfig();
						break;
					default:
						break;
				}
			}
		};
		// 协议返回handler的信息处理
		resultHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				stopCountdown();
				switch (msg.what) {
					// Fills the bar to its maximum, shows this.mac in the case it was received
					// from onboarding, and closes after 2 s.
					case 333:// 配置成功
						ProgressDialogHelper.showThenDismiss(R.string.configuration_successful);
						PrefsUtil.setOpenApp(context,true);
						progressBar.setProgress(countdownSeconds);
						countdownText.setText(context.getString(R.string.join_device_success));
						macText.setText(context.getString(R.string.MAC) + mac);
						LogUtil.d("xx", "handler_json ERRCODE_SUCEED " + "设备mac " + mac);
						clearBleDevices();
						postDelayed(new Runnable() {
							@Override
							public void run() {
								ActivityStack.getInstance().finishAllExceptMain();
							}
						}, 2000);
						break;
					// Sent by the timer when it reaches zero and by a failed onboarding; msg.obj,
					// when present, is the error text shown.
					case 12222:
						if (msg.obj != null) {
							CustomToast.showToast(context,msg.obj.toString());
						} else {
							CustomToast.showToast(context,getString(R.string.configuration_failed));
						}
						countdownText.setText(context.getString(R.string.join_device_false));
						clearBleDevices();
						postDelayed(new Runnable() {
							@Override
							public void run() {
								ActivityStack.getInstance().finishAllExceptMain();
							}
						}, 1000);
						break;
					// Only schedules closing after 8 s, with no change to the text.
					case 334:
						LogUtil.d("xx", "handler_json 334 ");
						postDelayed(new Runnable() {
							@Override
							public void run() {
								ActivityStack.getInstance().finishAllExceptMain();
							}
						}, 8000);
						break;
					// Needs a non-null msg.obj, since its toString is shown; the saved MAC and
					// device id are overwritten with a single space.
					case 335:// 设备添加失败
						LogUtil.d("xx", "handler_json ADD_FAIL ");
						ProgressDialogHelper.dismissProgress();
						PrefsUtil.setRadarWifiDeviceMac(context, " ");
						PrefsUtil.setDeviceId(context, " ");
						CustomToast.showToast(context,msg.obj.toString());
						countdownText.setText(context.getString(R.string.join_device_false));
						clearBleDevices();
						postDelayed(new Runnable() {
							@Override
							public void run() {
								ActivityStack.getInstance().finishAllExceptMain();
							}
						}, 1000);
						break;
					case 0:
						LogUtil.d("xx", "handler_json 鬼进来了 ");
						break;
					default:
						LogUtil.d("xx", "handler_json default ");
						break;
				}
			}
		};

		// 调用AirlinkHandlers的setConfigHandler更新到handler
		AirlinkHandlers.getInstance(context).setConfigHandler(stateHandler);
	}

	// 取消倒计时
	private void stopCountdown() {
		// A second call after a stop does nothing, because the field is then null.
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
	}

	/**
	 * Setting bleStopped before unbinding also cancels a bind still pending from startBleScan.
	 */
	private void clearBleDevices() {
		LogUtil.d("xx", "清除   lisBles");
		AppUtil.breathDevices.clear();
		bleStopped = true;
		unbindAndStopService(context);
	}

	/**
	 * Back is consumed and closes everything except main; other keys return false without reaching
	 * the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			clearBleDevices();
			stopCountdown();
			ActivityStack.getInstance().finishAllExceptMain();
			return true;
		}
		return false;
	}

	/**
	 * Every second after a first 1 s delay, the task decrements the count and sets progress to 120
	 * minus remaining: tick 1 shows 1 and tick 120 shows 120. On tick 121 the count is 0, so 12222
	 * is sent, and resultHandler's stopCountdown cancels the timer. The task runs on the Timer's
	 * own thread.
	 */
	public void startCountdown() {
		remainingSeconds = 120;
		countdownTimer = new Timer();
		countdownTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				LogUtil.d("xx", "secondleft                 "
						+ remainingSeconds);
				if (remainingSeconds == 0) {
					// 如果超过配置120秒则停止配置
					resultHandler.sendEmptyMessage(12222);
					remainingSeconds = 120;
					progressBar.setProgress(120);
					return;
				} else {
					remainingSeconds--;
				}
				progressBar.setProgress(120 - remainingSeconds);
			}
		}, 1000, 1000);
	}

	@Override
	public void finish() {
		// The flag is set after super.finish() returns.
		super.finish();
		// Checked in onOnboardingResult so that callbacks arriving after the screen has closed
		// are ignored.
		finished = true;
	}

	@Override
	protected void onOnboardingResult(GizWifiErrorCode result, String mac, String did, String productKey) {
		// A still‑running report is ignored and leaves the timer going; any other result stops the
		// timer, even after finish.
		if (GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_IS_RUNNING == result) {
			return;
		}
		stopCountdown();
		Log.e("XX", "didSetDeviceOnboarding     isfinish " + finished);

		if (!finished) {
			// The field keeps the MAC as received, and only the copy saved to preferences is
			// upper‑cased, so a0b1c2 is saved as A0B1C2 but shown as a0b1c2.
			this.mac = mac;
			Message msg = new Message();

			Log.e("XX", "result " + result + " mac " + mac + "  did " + did
					+ "  productKey " + productKey);

			if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
				mac = mac.toUpperCase();
				PrefsUtil.setRadarWifiDeviceMac(context, mac);
				PrefsUtil.setDeviceId(context, did);
				
				ProgressDialogHelper.showProgress(context, R.string.loadingtext2);
				// resultHandler is passed to the binding request; the codes 333, 334 and 335 are
				// not sent from anywhere in this class.
				InfanetteApi.deviceBinding(this.resultHandler, context, mac);
			} else {
				// Failure is reported the same way as a timeout, with the SDK error text from
				// getErrorMessage in msg.obj.
				msg.what = 12222;
				msg.obj = getErrorMessage(result);
				this.resultHandler.sendMessage(msg);
				// The timer was already stopped above, so these lines only set the stored count
				// and the bar to 30.
				this.remainingSeconds = 30;
				this.progressBar.setProgress(30);
			}
			Log.i("Apptest", result.toString());
		}

	}
}
