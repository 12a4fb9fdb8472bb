/*
 * Scan screen whose lifecycle drives the camera and whose result handler decides what follows a
 * scan. onCreate reads isMain, builds resultHandler and then sets up the views. Each onResume
 * creates a fresh CameraManager and opens it, either at once or from surfaceCreated; this creates
 * the CaptureHandler and maps the on-screen crop box into camera pixels. handleDecode accepts only
 * texts containing HLB and fetches the device identifiers, through queryDeviceBinding when isMain
 * is set and through InfanetteApi otherwise. The replies arrive as message codes.
 */
package com.garberia.infanette.fragment.airlink.zxing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.Result;
import com.garberia.infanette.R;
import com.garberia.infanette.fragment.airlink.ConfigModule.GosAirlinkChooseDeviceWorkWiFiActivity;
import com.garberia.infanette.fragment.airlink.zxing.camera.CameraManager;
import com.garberia.infanette.fragment.airlink.zxing.decode.ActivityTimer;
import com.garberia.infanette.fragment.airlink.zxing.decode.CaptureHandler;
import com.garberia.infanette.omeview.CustomToast;
import com.garberia.infanette.util.ActivityStack;
import com.garberia.infanette.util.LogUtil;
import com.garberia.infanette.util.MyActivity;
import com.garberia.infanette.util.ThreadUtil;
import com.garberia.infanette.util.json.InfanetteApi;
import com.garberia.infanette.web.HttpClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Opens the camera to scan a device QR code and looks up the device's binding
 * parameters from the scanned code.
 */
public final class CaptureActivity extends MyActivity implements
		SurfaceHolder.Callback {

	/**
	 * Null until the camera opens in initCamera, and null again after onPause.
	 */
	public Handler getHandler() {
		return captureHandler;
	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	/**
	 * 摄像机管理器
	 */
	private CameraManager cameraManager;
	/**
	 * 捕捉处理器
	 */
	private CaptureHandler captureHandler;
	/**
	 * SurfaceView对象
	 */
	private SurfaceView surfaceView = null;
	/**
	 * 容器
	 */
	private RelativeLayout containerLayout;
	/**
	 * 裁剪框
	 */
	private RelativeLayout cropView;
	/**
	 * 扫描线
	 */
	private ImageView scanLine;
	/**
	 * 开关灯
	 */
	private boolean lightOn = false;
	/**
	 * Created in onInitView and driven by onResume, onPause and onDestroy.
	 */
	private ActivityTimer activityTimer;
	/**
	 * 是否有surface
	 */
	private boolean hasSurface = false;
	/**
	 * 取消
	 */
	private Button cancelButton;
	/**
	 * 点击返回
	 */
	private ImageView returnImage;
	/**
	 * 闪光灯按钮
	 */
	private ImageView lightImage;

	/**
	 * Crop box in camera-image pixels; updateFramingRect sets it each time the camera opens, and
	 * it is null until then.
	 */
	private Rect framingRect = null;
	/**
	 * 标记Log
	 */
	private static final String TAG = CaptureActivity.class.getSimpleName();

	/**
	 * Built in onAfterInit and receives every scan result, whether it comes from the local query
	 * or from InfanetteApi.
	 */
	private Handler resultHandler;
	/**
	 * Filled by queryDeviceBinding on its worker thread before it posts 333, then passed by
	 * startBundling to the binding screen as extras with the same names.
	 */
	private String deviceCode;
	private String deviceCamDid;
	private String cameraDeviceMac;
	private String radarBleDeviceMac;
	private String radarWifiDeviceMac;
	/**
	 * Chooses the lookup path in handleDecode and the screen that follows a successful lookup.
	 */
	private boolean isMain = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		// 保持Activity处于唤醒状态
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_gos_capture);
		// onAfterInit must run before any scan is handled, because handleDecode posts to
		// resultHandler.
		onInitData();
		onAfterInit();
		onInitView();
	}

	/**
	 * 初始化数据
	 */
	@Override
	protected void onInitData() {
		Intent intent = getIntent();
		isMain = intent.getBooleanExtra("isMain", false);
	}

	/**
	 * 初始化界面
	 */
	@Override
	protected void onInitView() {
		super.onInitView();
		surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
		containerLayout = (RelativeLayout) findViewById(R.id.capture_container);
		cropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
		scanLine = (ImageView) findViewById(R.id.capture_scan_line);
		activityTimer = new ActivityTimer(this);
		// 开启一个动画
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		// The scan line starts one parent height above its layout position and slides down to it
		// over 4.5 s, jumping back to the top each cycle.
		animation.setDuration(4500);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		scanLine.startAnimation(animation);
		// 取消
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		returnImage = (ImageView) findViewById(R.id.iv_return);
		lightImage = (ImageView) findViewById(R.id.iv_light);
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				transitionType = 2;
				applyExitAnimation();
				finish();
			}
		};
		cancelButton.setOnClickListener(listener);
		returnImage.setOnClickListener(listener);
		lightImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// lightOn mirrors the torch state; onPause closes the light and resets the flag,
				// so the first tap after resuming turns the light on.
				if (!lightOn) {
					cameraManager.openLight();
					lightOn = true;
				} else {
					cameraManager.closeLight();
					lightOn = false;
				}
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// 相机初始化的操作
		cameraManager = new CameraManager(getApplication());
		// Cleared so that initCamera builds a fresh CaptureHandler for this resume.
		captureHandler = null;
		if (hasSurface) {
			// surface已存在，直接初始化camera
			initCamera(surfaceView.getHolder());
		} else {
			// 重置callback，等待surfaceCreated()来初始化camera
			surfaceView.getHolder().addCallback(this);
		}

		activityTimer.onResume();
	}

	@Override
	protected void onPause() {
		// Stopped before the camera driver is closed below.
		if (captureHandler != null) {
			captureHandler.quit();
			captureHandler = null;
		}
		activityTimer.onPause();
		// 关闭摄像头
		cameraManager.closeDriver();

		// With no surface, the callback added in onResume is still pending and is removed here;
		// with a surface it stays registered.
		if (!hasSurface) {
			surfaceView.getHolder().removeCallback(this);
		}
		// 关闭闪光灯
		cameraManager.closeLight();
		lightOn = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		activityTimer.shutdown();
		// 关闭闪光灯
		cameraManager.closeLight();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (holder == null) {
			LogUtil.log(TAG,
					"*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		// Only the first callback after the surface appears opens the camera; surfaceDestroyed
		// clears the flag, so a later resume waits for a new callback.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	/**
	 * 初始化照相机
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		// Returns early when the driver is already open, so a second call in the same resume
		// neither reopens the camera nor replaces the handler.
		if (cameraManager.isOpen()) {
			LogUtil.warn(TAG,
					"initCamera() while already open -- late SurfaceView callback?");
			return;
		}
		try {
			cameraManager.openDriver(surfaceHolder);
			// 创建一个handler来打开预览
			if (captureHandler == null) {
				captureHandler = new CaptureHandler(this, cameraManager,
						CaptureHandler.BARCODE_MODE | CaptureHandler.QRCODE_MODE);
			}
			// Runs inside the try, so a runtime failure while mapping the crop box also shows the
			// camera error dialog.
			updateFramingRect();
		} catch (IOException ioe) {
			LogUtil.log(TAG, ioe.toString());
			showCameraError();
		} catch (RuntimeException e) {
			LogUtil.log(TAG,
					"Unexpected error initializing camera" + e.toString());
			showCameraError();
		}
	}

	/**
	 * Confirming and cancelling the dialog both finish the activity.
	 */
	private void showCameraError() {
		// 打不开摄像机的提示对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getText(R.string.camera_error).toString());
		builder.setPositiveButton(getText(R.string.besure).toString(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.show();
	}

	public Rect getFramingRect() {
		return framingRect;
	}

	private void updateFramingRect() {
		// The camera resolution's y becomes the width and its x the height. For a camera with x
		// 1920 and y 1080 and a 720x1280 container, a 500x500 crop at left 110, top 300 maps to x
		// = 110*1080/720 = 165, y = 300*1920/1280 = 450 and a 750x750 frame, giving Rect(165, 450,
		// 915, 1200).
		int width = cameraManager.getCameraResolution().y;
		int height = cameraManager.getCameraResolution().x;
		// 获取布局中扫描框的位置信息
		int[] location = new int[2];
		cropView.getLocationInWindow(location);
		int cropLeft = location[0];
		// Subtracts the status bar height from the crop view's window position; when the height
		// lookup fails it returns 0 and the raw position is used.
		int cropTop = location[1] - getStatusBarHeight();
		int cropWidth = cropView.getWidth();
		int cropHeight = cropView.getHeight();
		// 获取布局容器的宽高
		int containerWidth = containerLayout.getWidth();
		int containerHeight = containerLayout.getHeight();
		// 计算最终的扫描框在图像中的位置信息
		int x = cropLeft * width / containerWidth;
		int y = cropTop * height / containerHeight;
		int frameWidth = cropWidth * width / containerWidth;
		int frameHeight = cropHeight * height / containerHeight;
		// 生成最终的扫描框
		framingRect = new Rect(x, y, x + frameWidth, y + frameHeight);
	}

	/**
	 * 获取状态栏高度
	 */
	private int getStatusBarHeight() {
		// Reads the platform's internal status_bar_height resource id by reflection and converts
		// it to pixels; any failure along the way is printed and gives 0.
		Class<?> c = null;
		Object obj = null;
		Field field = null;
		int x = 0, sbar = 0;
		try {
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			x = Integer.parseInt(field.get(obj).toString());
			sbar = getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return sbar;
	}

	/**
	 * Handles a decoded QR code.
	 *
	 * @param result The contents of the barcode.
	 * @param bundle The extras
	 */
	public void handleDecode(Result result, Bundle bundle) {
		String readerResult = result.getText();
		LogUtil.log("Apptest", "扫描结果 " + readerResult);
		Message message = new Message();
		LogUtil.log("Apptest", "进入1----------");
		// Texts without HLB never reach the server and post 335, which shows the scan error toast.
		if (readerResult.contains("HLB")) {
			if (isMain) {
				queryDeviceBinding(resultHandler, readerResult);
			} else {
				InfanetteApi.getDeviceMacBindingParameter(resultHandler, context,
						readerResult);
			}
		} else {
			message.what = 335;
			resultHandler.sendMessage(message);
		}
	}

	@Override
	protected void onAfterInit() {
		super.onAfterInit();
		resultHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					// 333 means the identifiers were fetched; when isMain is set they already sit
					// in this activity's fields for startBundling.
					case 333:
						if (isMain) {
							startBundling();
						} else {
							startActivityWithAnim(context,
									GosAirlinkChooseDeviceWorkWiFiActivity.class);
						}
						break;
					// 334 carries the server's msg for a nonzero ret; nothing is shown when it is
					// null.
					case 334:
						if (msg.obj != null) {
							CustomToast.showToasts(context,
									msg.obj.toString());
						}
						break;
					case 335:
						// 显示扫描错误
						CustomToast.showToast2(
								context,
								getString(R.string.scan_error));
						break;
					case 336:
						CustomToast.showToast2(context,
								msg.obj.toString());
						break;
					// The default branch also shows the text of the 4003 messages that
					// queryDeviceBinding posts.
					default:
						if (msg.obj != null) {
							CustomToast.showToasts(context,
									msg.obj.toString());
						}
						break;
				}
			}
		};
	}

	/**
	 * 开始绑定操作
	 */
	private void startBundling() {
		// Opens the binding screen with the five identifiers; this screen is not finished here.
		Intent intent = new Intent(context, BundlingActivity.class);
		intent.putExtra("deviceCode", deviceCode);
		intent.putExtra("deviceCamDid", deviceCamDid);
		intent.putExtra("cameraDeviceMac", cameraDeviceMac);
		intent.putExtra("radarBleDeviceMac", radarBleDeviceMac);
		intent.putExtra("radarWifiDeviceMac", radarWifiDeviceMac);
		startActivity(intent);
		transitionType = 1;
		applyExitAnimation();
	}

	/**
	 * 查询设备绑定参数
	 */
	public void queryDeviceBinding(final Handler handler,
								   final String code) {
		// Looks up the scanned code through GetDeviceMacBindingParameter on a worker thread. When
		// ret is 0 it copies five strings from the data object into this activity's fields and
		// posts 333; another ret posts 334 with the server msg; parse or thread failures post 4003
		// with the text error. A null reply posts nothing.
		try {
			ThreadUtil.startThread(new Runnable() {

				@Override
				public void run() {
					try {
						HashMap<String, String> PARAMS = new HashMap<String, String>();
						PARAMS.put("deviceCode", code);
						LogUtil.log("GetDeviceMacBindingParameter PARAMS",
								PARAMS.toString());
						String resultStr = HttpClient.request(
								"GetDeviceMacBindingParameter",
								PARAMS);
						LogUtil.log("GetDeviceMacBindingParameter resultStr",
								resultStr);
						if (resultStr != null) {
							try {
								JSONObject json = new JSONObject(resultStr);
								int ret = json.getInt("ret");
								String msg = json.getString("msg");
								if (ret == 0) {
									JSONObject info = json.getJSONObject("data");
									deviceCode = info.getString("device_code");
									deviceCamDid = info
											.getString("carmera_device_did");
									cameraDeviceMac = info
											.getString("carmera_wifi_mac");
									radarBleDeviceMac = info
											.getString("radar_bluetooth_mac");
									radarWifiDeviceMac = info
											.getString("radar_wifi_mac");
									LogUtil.log("GetDeviceMacBindingParameter info",
											info.toString());
									sendResult(handler, 333, "");
								} else {
									sendResult(handler, 334, msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
								sendResult(handler, 4003, "error");
							}
						}
					} catch (Exception e) {
						sendResult(handler, 4003, "error");
					}
				}
			});
		} catch (Exception e) {
			sendResult(handler, 4003, "error");
		}
	}

	/**
	 * Takes a pooled Message and drops it when handler is null.
	 */
	public void sendResult(Handler handler, int what, String obj) {
		Message message = Message.obtain();
		message.what = what;
		message.obj = obj;
		if (handler != null) {
			handler.sendMessage(message);
		}
	}

}
