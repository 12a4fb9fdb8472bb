/*
 * Runs the app's home screen: it shows the baby's birthday and age in days, the breathing and
 * heart rates stored in preferences (coloured by whether they fall in a normal range), and a live
 * camera picture carried over the IpCamManager P2P connection. onActivityCreated looks up the
 * views and builds the message handler, and each onResume reloads the baby info and then, 1.5 s
 * later, decrypts the stored camera id and connects. Connection events come back through the
 * IpCamInterFace callbacks, which switch the video area between loading, connecting, live and
 * hidden states. A snapshot tap goes from the camera view's listener to a gallery save, and then
 * to an upload whose results arrive as handler messages. onPause cancels pending work and releases
 * the camera.
 */
package com.garberia.infanette.fragment.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.IsSnapshotInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.OpenGLCameraView;
import com.garberia.infanette.R;
import com.garberia.infanette.fragment.BaseFragment;
import com.garberia.infanette.fragment.airlink.AirlinkHandlers;
import com.garberia.infanette.fragment.main.breath.LineMainActivity;
import com.garberia.infanette.fragment.main.photoalbum.PhotoAlbumActivity;
import com.garberia.infanette.omeview.CustomToast;
import com.garberia.infanette.omeview.SelectAddPopupWindow;
import com.garberia.infanette.util.AppUtil;
import com.garberia.infanette.util.LogUtil;
import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.util.json.ErrorMessageUtil;
import com.garberia.infanette.util.json.InfanetteApi;
import com.garberia.infanette.util.dialog.ProgressDialogHelper;
import com.garberia.infanette.util.statusbar.TitleBarHelper;
import com.garberia.infanette.util.tools.DateUtil;
import com.garberia.infanette.util.tools.TripleDesCipher;
import com.garberia.infanette.web.NetworkUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * 主页  Fragment
 */
public class MainFragment extends BaseFragment implements View.OnClickListener, IpCamInterFace {

    /**
     * Both activity and context are set in onAttach; context is getActivity(), which at that point
     * is the same Activity passed in.
     */
    private Activity activity;
    private View rootView;
    private TextView daysText, breathingText, heartText, temperatureText, weightText, birthdayText;
    private TextView breathStateText, heartStateText, tempStateText, weightStateText;

    private SelectAddPopupWindow addPopupWindow;
    private Context context;
    private ImageView photoAlbumsImage;

    //视频控件
    private RelativeLayout videoLayout;
    private LinearLayout photoPrintLayout;

    /*****************************************************
     * 视频控件
     ***************************************************************/
    private IpCamManager camManager = null;
    /**
     * Holds its initial single space until onResume replaces it with the decrypted id, so
     * callbacks and onPause may see the placeholder if no id was ever loaded.
     */
    public String deviceId = " ";
    public String devicePassword = " ";


    /**
     * Makes a connected event start the video stream only once; it is cleared on a failed connect
     * and in onPause so the next successful connect starts it again.
     */
    boolean queried = false;
    /**
     * A 1000 message reschedules itself every 5000 ms and polls the connection state each time.
     */
    private final int loopMessageWhat = 1000;
    private final int loopDelay = 5000;
    /**
     * Set by onCmdOut and consumed by the next matching onCmdIn, so a dropped command channel
     * triggers exactly one reconnect.
     */
    boolean needConnect = true;
    /**
     * 1 selects touch type 0 with zoom in startVideoStream; any other value selects touch type 1
     * without changing zoom.
     */
    public int touchMode = 1;
    public int pendingState = 0;

    private RelativeLayout videoLoadingLayout;
    private OpenGLCameraView cameraView = null;
    private ImageView photoImage;

    private ImageButton breathSwitchButton;
    private ImageButton heartSwitchButton;
    private ImageButton tempSwitchButton;
    private ImageButton weightSwitchButton;

    //定时查询灯状态
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Removing before re-sending leaves only one pending tick, so an extra 1000 message
            // cannot double the polling rate.
            if (msg.what == loopMessageWhat) {
                timerHandler.removeMessages(loopMessageWhat);
                timerHandler.sendEmptyMessageDelayed(loopMessageWhat, loopDelay);
                queryLampState();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: camManager is fetched in initViews before initP2p uses it, the views
        // are looked up in initListeners before initAdapter sets the snapshot listener on
        // cameraView, and initTitle builds the handler that snapshot saving needs.
        initData();
        initViews();
        initP2p();
        initListeners();
        initTitle();
        initAdapter();
    }

    @Override
    protected void initViews() {
        camManager = IpCamManager.getInstance();
    }

    @Override
    protected void initListeners() {
        // Despite the method's name, all view lookups happen here; updateBabyInfo and
        // updateHealthState in onResume rely on these fields, and onActivityCreated runs before
        // onResume.
        daysText = (TextView) rootView.findViewById(R.id.days);
        breathingText = (TextView) rootView.findViewById(R.id.breathing);
        heartText = (TextView) rootView.findViewById(R.id.heart);
        temperatureText = (TextView) rootView.findViewById(R.id.temperature);
        weightText = (TextView) rootView.findViewById(R.id.weight);
        birthdayText = (TextView) rootView.findViewById(R.id.mian_brithday);
        addPopupWindow = new SelectAddPopupWindow(getActivity());

        breathStateText = (TextView) rootView.findViewById(R.id.main_breath_state);
        heartStateText = (TextView) rootView.findViewById(R.id.main_heart_state);
        tempStateText = (TextView) rootView.findViewById(R.id.main_temp_state);
        weightStateText = (TextView) rootView.findViewById(R.id.main_weight_state);

        //照片集点击事件
        photoAlbumsImage = (ImageView) rootView.findViewById(R.id.photo_albums);

        //主页图片截图事件
        photoPrintLayout = (LinearLayout) rootView.findViewById(R.id.main_photo_print);

        //主页 摄像头控件
        videoLayout = (RelativeLayout) rootView.findViewById(R.id.main_video_ll);

        //截图 点击事件
        photoPrintLayout.setOnClickListener(this);

        //照片集 点击事件
        photoAlbumsImage.setOnClickListener(this);

        //摄像头控件  相关ID初始化
        cameraView = (OpenGLCameraView) rootView.findViewById(R.id.main_video_CameraView);
        videoLoadingLayout = (RelativeLayout) rootView.findViewById(R.id.main_video_loading);

        //截图图标
        photoImage = (ImageView) rootView.findViewById(R.id.main_photo_iv);

        breathSwitchButton = (ImageButton) rootView.findViewById(R.id.brearh_iv_state);
        weightSwitchButton = (ImageButton) rootView.findViewById(R.id.weight_iv_state);

        tempSwitchButton = (ImageButton) rootView.findViewById(R.id.temp_iv_state);
        heartSwitchButton = (ImageButton) rootView.findViewById(R.id.heart_iv_state);

        // The video area starts with the loading overlay shown, the camera view hidden and the
        // snapshot button disabled.
        showVideoLoading();//开始描画
    }

    /**
     * p2p连接初始化
     */
    private void initP2p() {
        // When called from onActivityCreated, deviceId still holds its placeholder unless it was
        // set from outside; onResume calls this again after decrypting the real id.
        camManager.initP2PApi(deviceId, devicePassword);

        camManager.setFec(deviceId, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.debug("xx", "onResume 。。。。。  ");

        family = loadFamily();
        updateBabyInfo();

        //读取设备ID和密码后连接
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtil.isNetworkAvailable(context)) {
                    // The preference holds the encrypted id, and an empty value means no camera is
                    // configured, so the video area is hidden; the password is used exactly as
                    // stored.
                    String did = PrefsUtil.getDeviceCamDid(context);
                    devicePassword = PrefsUtil.getDeviceCamPwd(context);
                    LogUtil.debug("xx", "onResume  did " + did);

                    if (did.length() > 0) {
                        try {
                            // If decryption throws, the video stays hidden and nothing connects.
                            deviceId = TripleDesCipher.decrypt(PrefsUtil.getDeviceCamDid(context));
                        } catch (Exception e) {
                            e.printStackTrace();
                            hideVideoView();
                            return;
                        }
                        LogUtil.debug("xx", "onResume 2  did " + deviceId);

                        // A null result from decryption is treated like a missing id.
                        if (deviceId != null) {
                            showVideoConnecting();//连接描画
                            // The listener is registered before connecting so that the onConnect
                            // callback for this attempt reaches this fragment, and initP2p is
                            // repeated with the decrypted id.
                            camManager.setIpCamInterFace(MainFragment.this);
                            initP2p();
                            connectDevice();
                        } else {
                            hideVideoView();
                        }
                    } else {
                        hideVideoView();
                    }
                } else {
                    hideVideoView();
                }
            }
        }, 1500);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.debug("xx", "onPause 。。。。。  ");
        // Drops the connect task onResume posted if it has not run yet; the next onResume posts it again.
        timerHandler.removeCallbacksAndMessages(null);

        // deviceId starts as a single space, so this length check passes even before onResume has
        // loaded an id. The camera is released with or without a network.
        if (deviceId.length() > 0) {
            // Unregistering first keeps late callbacks from touching views while paused, then
            // recording, audio listening and video reading are stopped for the device.
            camManager.setIpCamInterFace(null);
            queried = false;
            camManager.stopRecNow(deviceId);
            camManager.listen(deviceId, false);
            camManager.readVideo(deviceId, false);
        }

    }

    /**
     * 连接
     */
    private void connectDevice() {
        // The outcome is handled in onConnect, which ignores events for any other device id.
        camManager.connect(deviceId, devicePassword);
    }

    /**
     * 查询
     */
    private void queryLampState() {
        LogUtil.debug("dbg", "getLampState:");
        // Status 2 means connected, the same value onConnect tests for ret_Connect; any other
        // status is only logged.
        if (camManager.getConnectStatus(deviceId) == 2) {//已经连接上了
            LogUtil.debug("dbg", "getLampState:   1");

            ByteBuffer buf = ByteBuffer.allocate(4);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putShort((short) 1);
            LogUtil.debug("dbg", "getLampState:" + deviceId);
        } else {
            LogUtil.debug("dbg", "getLampState:   2");
        }

    }

    /**
     * 初始化宝宝信息
     */
    private void updateBabyInfo() {
        // With no family, only the day count shows "--"; with a family but an empty or null
        // birthday, both texts keep whatever they showed before. In every case the health rows are
        // refreshed afterwards.
        if (family != null) {
            if (family.getBirthday() != null && family.getBirthday().length() > 0) {
                // The stored birthday is parsed and reformatted for display, and the day count
                // runs from that birthday to the current date.
                String thisdate = DateUtil.format(DateUtil.parse(family.getBirthday()));
                birthdayText.setText(thisdate);

                daysText.setText("" + AppUtil.daysBetween(family.getBirthday(), AppUtil.getCurrentDate()));

            }

        } else {
            daysText.setText("--");
        }
        updateHealthState();
    }

    @Override
    protected void initData() {
        super.initData();
        // Sets up the title bar: the app name as the title, a hidden left button (an INVISIBLE
        // view takes no taps, so its listener stays idle) and a right button that opens the add
        // menu.
        TitleBarHelper.applyStatusBarView(getActivity(), rootView.findViewById(R.id.main_state_bar));
        TextView titleText = (TextView) rootView.findViewById(R.id.main_title_text);
        titleText.setText(R.string.app_name);
        RelativeLayout leftLayout = (RelativeLayout) rootView.findViewById(R.id.main_left);
        RelativeLayout rightLayout = (RelativeLayout) rootView.findViewById(R.id.main_right);
        final RelativeLayout title_layout = (RelativeLayout) rootView.findViewById(R.id.main_rl_title);

        leftLayout.setVisibility(View.INVISIBLE);
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateTo(context, LineMainActivity.class);
            }
        });

        //右边弹出添加菜单
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] location = new int[2];
                title_layout.getLocationOnScreen(location);
                // The menu drops below the title bar, shifted right by 60% of its width; for a
                // 1080 px bar that is 540 + 108 = 648 px, with no vertical offset.
                addPopupWindow.showAsDropDown(title_layout,
                        title_layout.getWidth() / 2 + (title_layout.getWidth() / 10), 0);

            }
        });

    }

    @Override
    protected void initTitle() {
        super.initTitle();
        // The handler that other components post results to: 998 refreshes the whole health panel,
        // 999 rewrites only the two rate numbers without recolouring them, 997 is a snapshot save
        // result, 996 is upload success, and 2000 shows the error text looked up by the code 2000
        // itself.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {

                    case 998:

                        updateHealthState();

                        break;
                    case 999://更新呼吸和心率

                        breathingText.setText(PrefsUtil.getRateResp(context) + "");
                        heartText.setText(PrefsUtil.getReteHeart(context) + "");

                        break;


                    // Snapshot save result: arg1 1 = saved (msg.obj is the file name), so upload
                    // it; 2 and 0 are failures with different messages.
                    case 997:

                        int res = msg.arg1;
                        switch (res) {
                            case 1:
                                // msg.obj must be set for a successful save; the progress dialog
                                // stays open here, and 996 and 2000 are the cases that later
                                // dismiss it.
                                String fname = msg.obj.toString();
                                InfanetteApi.uploadPhoto(handler, context, fname);
                                break;
                            case 2:
                                ProgressDialogHelper.dismissProgress();
                                CustomToast.showToasts(context, context.getString(R.string.main_access_faile_tip));
                                break;

                            case 0:
                                ProgressDialogHelper.dismissProgress();
                                CustomToast.showToasts(context, context.getString(R.string.more_user_management_add_user_sd));

                                break;

                        }
                        break;
                    case 996:
                        ProgressDialogHelper.dismissProgress();
                        CustomToast.showToasts(context, context.getString(R.string.main_access_success_tip));

                        break;

                    case 2000:
                        ProgressDialogHelper.dismissProgress();
                        CustomToast.showToasts(context, ErrorMessageUtil.getErrorMessage(context, msg.what));

                        break;
                }
            }
        };
        // The same handler is given to the AirlinkHandlers singleton as its search handler.
        AirlinkHandlers.getInstance(context).setSearchHandler(handler);

    }


    /**
     * 更新健康状态
     */
    private void updateHealthState() {
        // A stored value of -1 means no reading: the number shows "--", and the state text and
        // colours keep their previous values.
        int rateResp = PrefsUtil.getRateResp(context);
        int reteHeart = PrefsUtil.getReteHeart(context);

        // Only the offline branch touches the temperature and weight switches; when online they
        // keep their previous images.
        if (PrefsUtil.isDiviceOnline(context)) {
            breathSwitchButton.setImageResource(R.mipmap.home_switch_on);
            heartSwitchButton.setImageResource(R.mipmap.home_switch_on);
        } else {
            breathSwitchButton.setImageResource(R.mipmap.home_switch_off);
            heartSwitchButton.setImageResource(R.mipmap.home_switch_off);

            tempSwitchButton.setImageResource(R.mipmap.home_switch_off);
            weightSwitchButton.setImageResource(R.mipmap.home_switch_off);

        }

        if (PrefsUtil.getRateResp(context) == -1) {
            breathingText.setText("--");
        } else {
            // Breathing is normal from 16 to 50 inclusive; for example, 12 turns both texts red
            // with the error label, while 30 uses the normal colour and label.
            if (rateResp < 16 || rateResp > 50) {
                breathStateText.setTextColor(Color.RED);
                breathingText.setTextColor(Color.RED);
                breathStateText.setText(context.getString(R.string.home_error));
            } else {
                breathStateText.setTextColor(ContextCompat.getColor(context, R.color.text_color));
                breathingText.setTextColor(ContextCompat.getColor(context, R.color.text_color));
                breathStateText.setText(context.getString(R.string.home_normal));

            }

            breathingText.setText(PrefsUtil.getRateResp(context) + "");
        }
        if (PrefsUtil.getReteHeart(context) == -1) {
            heartText.setText("--");
        } else {
            // Heart rate is normal from 60 to 140 inclusive; for example, 150 is shown in red as
            // an error.
            if (reteHeart < 60 || reteHeart > 140) {
                heartStateText.setTextColor(Color.RED);
                heartText.setTextColor(Color.RED);
                heartStateText.setText(context.getString(R.string.home_error));
            } else {
                heartStateText.setTextColor(ContextCompat.getColor(context, R.color.text_color));
                heartText.setTextColor(ContextCompat.getColor(context, R.color.text_color));
                heartStateText.setText(context.getString(R.string.home_normal));
            }
            heartText.setText(PrefsUtil.getReteHeart(context) + "");
        }

        // Temperature and weight are never read here and always show "--".
        temperatureText.setText("--");
        weightText.setText("--");
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_albums:
                Intent intent = new Intent(getActivity(), PhotoAlbumActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_righttoleft, R.anim.out_righttoleft);
                break;
            case R.id.main_photo_print:

                // The snapshot result comes back through the listener set in initAdapter; this
                // button is enabled only while showVideoView's live state is active.
                ProgressDialogHelper.showProgress(context, R.string.loadingtext);
                cameraView.takeSnapshot();

                break;
            default:
                break;
        }
    }

    /**************************** P2P回调接口 ****************************************************/
    @Override
    public void onConnect(P2p_Action_Response data) {
        LogUtil.debug("dbg", "onConnect......" + data.ret_Connect);
        LogUtil.debug("dbg", "onConnect..did...." + deviceId + "   data.did...." + data.did);

        // Events for other devices are ignored; ret_Connect 2 means connected.
        if (deviceId.equals(data.did)) {
            LogUtil.debug("dbg", "onConnect.   query...." + queried);

            if (data.ret_Connect == 2) {//已经连接上了
                showVideoView();//描画
                if (!queried) {
                    queried = true;

                    ByteBuffer buf = ByteBuffer.allocate(4);
                    buf.order(ByteOrder.LITTLE_ENDIAN);
                    buf.putShort((short) 1);

                    LogUtil.debug("dbg", "连接 ......-----------------------------------------------");

                    // Video reading is turned on before the view starts rendering from this
                    // device's P2P API.
                    camManager.readVideo(deviceId, true);//开始接收视频
                    startVideoStream();//启动视频

                }
            } else {
                // Any other connect result hides the video, stops reading it, and lets the next
                // successful connect start the stream again.
                queried = false;
                hideVideoView();//不描画
                camManager.readVideo(deviceId, false);//停止接收视频
            }
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response data) {
        LogUtil.debug("dbg", "onCmdOut......");
        // Marks that the command channel went out, so the next matching onCmdIn reconnects once.
        needConnect = true;
        hideVideoView(); //不描画
    }

    @Override
    public void onCmdIn(P2p_Action_Response data) {
        LogUtil.debug("dbg", "onCmdIn......");

        try {
            // The payload is read little-endian: a short that must equal 1, then two single bytes.
            // Short or missing data throws and is caught below, so the reconnect is skipped.
            ByteBuffer buf = ByteBuffer.wrap(data.ret_CmdIn.data);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            if (buf.getShort() == 1) {
                byte sw = buf.get();
                byte value = buf.get();
                LogUtil.debug("dbg", "sw:" + sw + " value:" + value + " did:" + data.did);


                // Reconnects only for this fragment's device and only when onCmdOut has flagged
                // it.
                if (deviceId.compareTo(data.did) == 0) {//已经连接上
                    if (needConnect) {
                        needConnect = false;
                        camManager.connect(deviceId, devicePassword);
                    }

                    LogUtil.debug("dbg", "连接上了......");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 显示视频
     */
    private void showVideoView() {
        // Live state: overlay hidden, camera visible, full screenshot icon, snapshot enabled.
        videoLoadingLayout.setVisibility(View.INVISIBLE);
        cameraView.setVisibility(View.VISIBLE);
        photoImage.setImageResource(R.mipmap.home_video_screenshot);
        photoPrintLayout.setEnabled(true);
    }

    /**
     * 显示加载提示
     */
    private void showVideoLoading() {
        // Loading state: overlay visible, camera hidden, faded icon, snapshot disabled.
        videoLoadingLayout.setVisibility(View.VISIBLE);
        cameraView.setVisibility(View.INVISIBLE);
        photoImage.setImageResource(R.mipmap.home_video_screenshot_40);
        photoPrintLayout.setEnabled(false);
    }

    /**
     * 显示加载提示
     */
    private void showVideoConnecting() {
        // Differs from the loading state only in that the camera view stays visible beneath the
        // overlay.
        videoLoadingLayout.setVisibility(View.VISIBLE);
        cameraView.setVisibility(View.VISIBLE);
        photoImage.setImageResource(R.mipmap.home_video_screenshot_40);
        photoPrintLayout.setEnabled(false);
    }

    private void hideVideoView() {
        // Hides both the overlay and the camera, and disables snapshots.
        videoLoadingLayout.setVisibility(View.INVISIBLE);
        cameraView.setVisibility(View.INVISIBLE);
        photoImage.setImageResource(R.mipmap.home_video_screenshot_40);
        photoPrintLayout.setEnabled(false);
    }

    @Override
    public void onVideo(P2p_Action_Response data) {

    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> resultList) {
        // A LAN search result puts the video area back into the loading state.
        showVideoLoading();//开始描画
    }

    @Override
    public void onActionFinish(String action, String did, Object data) {

    }

    /*****************************************************************************/
    /**
     * 开始请求视频
     */
    public void startVideoStream() {
        // Rendering uses the P2P API object the IpCamManager singleton holds for the current
        // deviceId.
        cameraView.startVideo(IpCamManager.getInstance().getP2pApi(deviceId), true);
        if (touchMode == 1) {
            cameraView.setontouchType(0);
            cameraView.setZoom(true);
        } else
            cameraView.setontouchType(1);
    }

    @Override
    protected void initAdapter() {
        // Saves the captured bitmap to the gallery under deviceId and passes the handler along;
        // the save result is handled by the handler's 997 case, which uploads the file on success.
        cameraView.setSnapshotListener(new IsSnapshotInterface() {
            @Override
            public void snapshotReady(Bitmap bitmap) {
                AppUtil.saveBitmapToGallery(context, bitmap, deviceId, handler);
            }
        });
    }

    /******************************   视频相关END *********************************/
}
