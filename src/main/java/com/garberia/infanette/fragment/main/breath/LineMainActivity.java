/*
 * Shows two live breath-wave charts fed over Bluetooth LE. On create, the screen checks the
 * adapter and asks for Bluetooth to be enabled if it is off. It then binds and starts
 * LineBLeService and opens a search dialog. One Handler, handed to AirlinkHandlers, takes every
 * message: what 0 and 1 carry Float lists drawn on the two SurfaceViews, 1000001 comes from the
 * timer every 100 ms to read LineBLeService.connectionState, and 991 reports a finished scan. The
 * surfaceReady flag gates every wave draw. finish clears the shared scan state in AppUtil, stops
 * the service and cancels the timer.
 */
package com.garberia.infanette.fragment.main.breath;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.fragment.airlink.AirlinkHandlers;
import com.garberia.infanette.fragment.main.breath.util.ble.LineBLeService;
import com.garberia.infanette.fragment.main.breath.util.omeview.BleDialogLis;
import com.garberia.infanette.fragment.main.breath.util.omeview.TipDialog;
import com.garberia.infanette.util.ActivityStack;
import com.garberia.infanette.util.AppUtil;
import com.garberia.infanette.util.LogUtil;
import com.garberia.infanette.util.MyActivity;
import com.garberia.infanette.util.ThreadUtil;
import com.garberia.infanette.util.statusbar.TitleBarHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 呼吸线
 */

public class LineMainActivity extends MyActivity {
    //title
    private ImageButton backButton;
    private TextView titleView;
    //surfaceView
    private SurfaceView sampleSurface;
    private SurfaceView filteredSurface;
    private SurfaceHolder sampleHolder;
    private SurfaceHolder filteredHolder;
    //蓝牙连接
    public BluetoothAdapter bluetoothAdapter = null;
    private TipDialog tipDialog;
    private BleDialogLis bleDialog;
    /**
     * Null until onServiceConnected. Every caller in this class checks it for null before use.
     */
    private LineBLeService bleService;
    private Context context;
    //渲染
    private Handler messageHandler;
    //定时刷新
    private Timer timer = new Timer();
    private TimerTask refreshTask;
    /**
     * Set only from the polled connectionState. It is cleared again by resetCharts.
     */
    boolean connected = false;
    /**
     * True only after a scan found no device. The search dialog's button then restarts the scan
     * instead of connecting.
     */
    boolean searching = false;
    //画布 变量
    private Canvas sampleCanvas = null;
    private Canvas filteredCanvas = null;
    private ArrayList<Float> sampleData = new ArrayList<Float>();
    private ArrayList<Float> filteredData = new ArrayList<Float>();
    /**
     * Static, so it is shared by every instance. It is computed in drawGrid from the surface width
     * while firstDraw is true. For example, width 1080 gives (1080 - 5) / 5 = 215 points at 5 px
     * spacing. drawWave drops the oldest point once a list grows past it.
     */
    public static int columnCount = 0;
    /**
     * Stays true until a drawWave call finishes its drawing step. While it is true, each drawGrid
     * call recomputes columnCount. resetCharts sets it back to true.
     */
    private boolean firstDraw = true;
    /**
     * Shared by both surfaces. It is cleared by onPause, by either surface's surfaceDestroyed, and
     * by finish. Only onResume sets it true again.
     */
    private boolean surfaceReady = true;
    //记录点击item
    private boolean[] selectedItems;
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;

    /**
     * Order matters. onInitData sets context and the dialogs used by onAfterInit and
     * checkBluetooth, onInitView must find the views before listeners attach, and checkBluetooth
     * needs messageHandler ready for the timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        // Android requires requestWindowFeature before setContentView and throws if it comes
        // later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.line__main);
        //屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initStateBar();
        onInitData();
        onAfterInit();

        onInitView();
        onSetupListeners();
        checkBluetooth();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, wave messages 0 and 1 are dropped without drawing.
        surfaceReady = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceReady = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth was turned on from the tip's OK: the service and timer start now.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == RESULT_OK) {
            startBleService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen destroyed without finish, e.g. on rotation, stops its poll here.
        stopRefreshTimer();
    }

    /**
     * 沉浸式状态栏初始化
     */
    private void initStateBar() {
        TitleBarHelper.applyStatusBarView(activity, findViewById(R.id.state_bar));
    }

    @Override
    protected void onInitData() {
        this.context = this;
        //提示蓝牙
        tipDialog = new TipDialog(this);
        //搜索蓝牙
        bleDialog = new BleDialogLis(this);
    }

    @Override
    protected void onAfterInit() {

        // The no-argument Handler binds to the creating thread's looper, here the main thread.
        // Timer ticks sent from the Timer thread are therefore handled on the UI thread.
        // super.dispatchMessage runs first, then the switch acts on msg.what.
        messageHandler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                switch (msg.what) {
                    // The list in msg.obj is drawn as is. drawWave may remove its first element,
                    // so the sender's list object is trimmed in place.
                    case 0:
                        if (surfaceReady) {
                            @SuppressWarnings(value = {"unchecked"})
                            ArrayList<Float> filterData = (ArrayList<Float>) msg.obj;
                            drawWave(sampleCanvas, filterData, sampleSurface, sampleHolder, 0, "采样数据");
                        }
                        break;
                    case 1:
                        if (surfaceReady) {
                            ArrayList<Float> seData = (ArrayList<Float>) msg.obj;
                            if (surfaceReady) {
                                drawWave(filteredCanvas, seData, filteredSurface, filteredHolder, 1, "处理过的数据");
                            }
                        }
                        break;
                    case 1000001:
                        // connectionState is read from a static field on each 100 ms tick. State 1
                        // clears connected and redraws both empty grids on every tick while it
                        // lasts. State 2 sets connected, states 3 and 4 clear it, and any other
                        // value leaves it unchanged.
                        switch (LineBLeService.connectionState) {
                            case 1:
                                connected = false;
                                resetCharts();
                                break;
                            case 2:
                                connected = true;
                                break;
                            case 3:
                                connected = false;
                                break;
                            case 4:
                                connected = false;
                                break;
                        }
                        break;
                    // A scan has finished. One device connects at once, several devices fill a
                    // list, and none offers a retry.
                    case 991:
                        searching = false;
                        LogUtil.log("xx", "搜索的  列表  " + AppUtil.breathDevices.size());
                        if (AppUtil.breathDevices.size() == 1) {
                            LogUtil.log("xx", "搜索的  进入 1  ");
                            bleDialog.dismiss();
                            // The single device's address is kept in
                            // AppUtil.selectedDeviceAddress. A later press of the dialog button
                            // connects to the same address.
                            AppUtil.selectedDeviceAddress = AppUtil.breathDevices.get(0).getDevice().getAddress();
                            if (bleService != null) {
                                bleService.connectToAddress(AppUtil.selectedDeviceAddress);
                            }
                        } else if (AppUtil.breathDevices.size() > 1) {
                            LogUtil.log("xx", "搜索的  进入 >1  ");
                            // With several devices, the dialog switches to title mode 2 and shows
                            // a list of AppUtil.breathDevices with all items unchecked and an OK
                            // button.
                            selectedItems = new boolean[AppUtil.breathDevices.size()];
                            for (int i = 0; i < AppUtil.breathDevices.size(); i++) {
                                selectedItems[i] = false;
                            }
                            AppUtil.getSortedBreathDevices();
                            bleDialog.setTitle(2, getResources().getString(R.string.line_tip_main_ble_2)).setAdapter(AppUtil.breathDevices, selectedItems, getResources().getString(R.string.line_btn_ok));
                        } else {
                            // With nothing found, searching is set so the dialog's button rescans
                            // instead of connecting to an empty address.
                            searching = true;
                            LogUtil.log("xx", "搜索的  进入0  " + searching);
                            bleDialog.setErrorView(getResources().getString(R.string.line_btn_search), getResources().getString(R.string.line_tip_main_ble_2));
                        }
                        break;
                }
            }
        };
        //初始化 airlinkHandler
        AirlinkHandlers.getInstance(context).setLinkHandler(messageHandler);
    }

    @Override
    protected void onInitView() {
        backButton = (ImageButton) findViewById(R.id.title_ib_left);
        titleView = (TextView) findViewById(R.id.title_tv);
        sampleSurface = (SurfaceView) findViewById(R.id.sv);
        filteredSurface = (SurfaceView) findViewById(R.id.sv1);
        // Both holders are taken once here. onSetupListeners attaches their callbacks, so
        // onInitView must run first.
        sampleHolder = sampleSurface.getHolder();
        filteredHolder = filteredSurface.getHolder();
    }

    @Override
    protected void onSetupListeners() {
        //设置沉浸式
        AppUtil.setTranslucentStatusBar(this);
        backButton.setImageResource(R.mipmap.line_back);
        titleView.setText(getString(R.string.line_title));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transitionType = 2;
                finish();
            }
        });
        sampleHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                LogUtil.log("muk", "毁灭我了>>>>>.");
                // This clears the flag shared by both charts, so losing one surface stops wave
                // drawing on both.
                surfaceReady = false;
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The first grid is drawn on a worker thread from ThreadUtil. sampleCanvas is
                // passed by value, so drawGrid's lockCanvas result never reaches the field, which
                // stays null.
                ThreadUtil.startThread(new Runnable() {
                    @Override
                    public void run() {
                        drawGrid(sampleCanvas, sampleSurface, sampleHolder, 0);
                    }
                });
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {

            }
        });
        filteredHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                ThreadUtil.startThread(new Runnable() {
                    @Override
                    public void run() {
                        drawGrid(filteredCanvas, filteredSurface, filteredHolder, 1);
                    }
                });
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {

            }
        });
    }

    /**
     * 检查是否有蓝牙
     */
    private void checkBluetooth() {
        // A null adapter means no Bluetooth. startBleService then does nothing, because it needs a
        // non-null, enabled adapter.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            showBluetoothOffDialog();
        } else {
            startBleService();
        }
    }

    /**
     * *开启蓝牙服务
     */
    public void startBleService() {

        // An existing binding is stopped and unbound first. The new bind and start run 2000 ms
        // later on this thread's looper, unless the screen is finishing by then.
        // startRefreshTimer schedules only once, because refreshTask is kept.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            startRefreshTimer();
            // searching starts false, so the dialog button connects until a scan reports no
            // devices.
            searching = false;
            showSearchDialog();
            LogUtil.log("oksa", "------------2---------------------开启蓝牙：：：：：：：：：：：：：：:::");
            if (bleService != null) {
                LogUtil.log("oksa", "openBleByPhone,,,,---------3---服务不为空、、关闭蓝牙服务、、、、、、、、、、、、、、、");
                stopService(new Intent(context, LineBLeService.class));
                context.unbindService(serviceConnection);
            }
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    LogUtil.log("oksa", "-----------------------4----------开启蓝牙服务：：：：：：：：：：：：：：:::");
                    Intent intent = new Intent(context, LineBLeService.class);
                    context.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                    // bindService with BIND_AUTO_CREATE creates the service. startService keeps it
                    // running after an unbind until stopService is called.
                    startService(intent);
                }
            }, 2000L);
        }
    }


    //绑定蓝牙服务
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service to run in this process and return its LocalBinder.
            bleService = ((LineBLeService.LocalBinder) service).getService();
            LogUtil.log("gh", "ServiceConnection..1///////////");
            // If the service cannot set up its adapter, the screen finishes, which runs the
            // cleanup in finish.
            if (!bleService.initBluetoothAdapter()) {
                LogUtil.log("gh", "ServiceConnection..2///////////");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service stops unexpectedly, not after
            // unbindService.
            if (bleService != null) {
                LogUtil.log("gh", "ServiceConnection...3///////////");
                bleService.closeGatt();
                bleService = null;
            }
        }
    };

    /**
     * 开启定时任务
     */
    private void startRefreshTimer() {
        if (refreshTask == null) {
            refreshTask = new TimerTask() {

                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 1000001;
                    // Each tick only asks the handler to re-read the connection state; the message
                    // carries no data.
                    messageHandler.sendMessage(msg);
                }
            };
            // The first tick comes after 500 ms, then one every 100 ms, on the Timer's own thread.
            timer.schedule(refreshTask, 500, 100);
        }
    }

    /**
     * 停止定时任务
     */
    private void stopRefreshTimer() {
        // Called from finish and onDestroy. A cancelled Timer cannot schedule again, and the field
        // is left null.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /**
     * 关闭的蓝牙的提示框
     */
    private void showBluetoothOffDialog() {
        tipDialog.setTitle(getString(R.string.line_tip_main_ble_3)).setMessage(getString(R.string.line_tip_main_ble_4)).setPositiveButton(getString(R.string.line_btn_ok), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
                // OK asks the system to turn Bluetooth on; onActivityResult then starts the search.
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
            }
        }).setNegativeButton(getString(R.string.line_btn_cancel), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
            }
        }).setCanceledOnTouchOutside(true).setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        }).show();
    }

    /**
     * 蓝牙的提示框
     */
    private void showSearchDialog() {
        bleDialog.setTitle(1, getResources().getString(R.string.line_tip_main_ble_1)).setBleButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.log("xx", "点击搜索提示  " + searching);
                // When searching is false, the button connects to AppUtil.selectedDeviceAddress
                // and closes the dialog. After an empty scan it restores title mode 1, clears
                // searching and restarts the scan, leaving the dialog open. Without a bound
                // service, the rescan branch does nothing.
                if (!searching) {
                    if (bleService != null) {
                        bleService.connectToAddress(AppUtil.selectedDeviceAddress);
                    }
                    bleDialog.dismiss();
                } else {
                    if (bleService != null) {
                        bleDialog.setTitle(1, getResources().getString(R.string.line_tip_main_ble_1));
                        searching = false;
                        bleService.restartScan();
                    }
                }
            }
        }).setCanceledOnTouchOutside(true).setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        }).show();
    }

    /**
     * 画格子线   网格线
     */
    private void drawGrid(Canvas canvas, SurfaceView surface, SurfaceHolder holder, int type) {
        try {
            // lockCanvas returns null when the surface is not available. drawColor then throws,
            // the catch swallows it, and the null check below skips drawing.
            canvas = holder.lockCanvas();
            canvas.drawColor(Color.WHITE);
        } catch (Exception ex) {
        }
        if (canvas != null) {
            //画笔
            Paint gridPaint = new Paint();
            //获得画布的长和宽
            float width = surface.getWidth();
            float height = surface.getHeight();
            if (firstDraw) {
                // columnCount is the number of 5 px steps that fit across the width, keeping a 5
                // px margin.
                columnCount = ((int) width - 5) / 5;
            }
            //上下的间距
            float columnInterval = 0;
            // Five bands. columnInterval grows in band-height steps until it reaches the width:
            // height 500 and width 1080 give steps of 100 stopping at 1100. drawWave centres its
            // value on half of it.
            float rowInterval = height / 5;
            // 虚线样式
            PathEffect effects = new DashPathEffect(new float[]{5, 5, 5, 5}, 2);
            float lineY = 0;
            for (int i = 0; i < height; i++) {
                gridPaint.reset();
                gridPaint.setStyle(Paint.Style.STROKE);// 非填充
                gridPaint.setStrokeWidth(2);
                gridPaint.setColor(Color.BLACK);
                gridPaint.setPathEffect(effects);
                canvas.drawLine(0, lineY, width + 4, lineY, gridPaint);
                if (columnInterval < width) {
                    columnInterval = columnInterval + rowInterval;
                }
                lineY = lineY + rowInterval;
            }
            String firString = "--";
            gridPaint.setStyle(Paint.Style.FILL);
            gridPaint.setColor(Color.parseColor("#5da258"));
            gridPaint.setTextSize(60);
            float fcw = gridPaint.measureText(firString);
            // The "--" placeholder is centred on the true middle of the surface, on the fourth
            // band line. The unit text starts a quarter of that text's width after it.
            float fx = (width / 2) - (fcw / 2);
            canvas.drawText(firString, fx, rowInterval * 4, gridPaint);
            String secString = getResources().getString(R.string.line_unit);
            gridPaint.setColor(Color.parseColor("#666666"));
            gridPaint.setTextSize(35);
            canvas.drawText(secString, fx + fcw + fcw / 4, rowInterval * 4, gridPaint);
            // Posting shows the frame and releases the lock. It is reached only when lockCanvas
            // returned a canvas.
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * 画网格线、波形线及最新数值
     */
    private void drawWave(Canvas canvas, ArrayList<Float> data, SurfaceView surface, SurfaceHolder holder, int type, String text) {
        try {
            canvas = holder.lockCanvas();
            canvas.drawColor(Color.WHITE);
            if (canvas != null) {
                float width = surface.getWidth();
                float height = surface.getHeight();
                Paint gridPaint = new Paint();
                //上下的间距
                float columnInterval = 0;
                float rowInterval = height / 5;
                // 虚线样式
                PathEffect effects = new DashPathEffect(new float[]{5, 5, 5, 5}, 2);
                float lineY = 0;
                for (int i = 0; i < height; i++) {
                    gridPaint.reset();
                    gridPaint.setStyle(Paint.Style.STROKE);// 非填充
                    gridPaint.setStrokeWidth(2);
                    gridPaint.setColor(Color.BLACK);
                    gridPaint.setPathEffect(effects);
                    canvas.drawLine(0, lineY, width + 4, lineY, gridPaint);
                    if (columnInterval < width) {
                        columnInterval = columnInterval + rowInterval;
                    }
                    lineY = lineY + rowInterval;
                }
                //控制y的坐标
                float yre = 600 / Float.valueOf(height / rowInterval);
                //画笔颜色
                gridPaint.setColor(Color.parseColor("#5da258"));
                gridPaint.setStrokeWidth(2);
                gridPaint.setStyle(Paint.Style.FILL);
                gridPaint.setPathEffect(null);
                // An empty list gets only the grid, with no wave or value text.
                if (data.size() != 0 && data != null) {
                    // The wave is right-aligned. With width 1080 and 200 points, it starts at x
                    // 75 and the newest point lands at 1075, 5 px short of the edge.
                    float sX = width - (data.size() * 5 + 5);
                    float eX = sX + 5;
                    // At i = 0 the end point equals this start point, so the first segment is a
                    // flat 5 px stub. Each later point is 5 px further right.
                    float sY = height - data.get(0) / yre * rowInterval;
                    float eY = 0.0f;
                    float webLength = 5;
                    for (int i = 0; i < data.size(); i++) {
                        //结束的点
                        eY = height - data.get(i) / yre * rowInterval;
                        //画线
                        canvas.drawLine(sX, sY, eX, eY, gridPaint);
                        //赋值
                        sX = eX;
                        sY = eY;
                        eX = eX + webLength;
                        // Reading the next element before moving on catches a list that shrank or
                        // holds a null. The loop then stops and keeps what it has drawn so far.
                        if (data.size() != 1 && data.size() != (i + 1)) {
                            try {
                                data.get(i + 1).floatValue();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                break;
                            }
                        }
                        // Returning here skips the trim and the value text, but the finally block
                        // still posts the canvas.
                        if (!surfaceReady) {
                            return;
                        }
                    }
                    // Only one point is removed per draw. A list several points over columnCount
                    // therefore shrinks by one per message.
                    if (data.size() > columnCount){
                        data.remove(0);
                    }
                    // The newest point after the trim is shown with String.valueOf, for example
                    // "12.5".
                    String firString = "" + String.valueOf(data.get(data.size() - 1));
                    gridPaint.setStyle(Paint.Style.FILL);
                    gridPaint.setColor(Color.parseColor("#5da258"));
                    gridPaint.setTextSize(60);
                    float fcw = gridPaint.measureText(firString);
                    // The value is centred on columnInterval / 2, which is past the surface's
                    // middle when the width is not a multiple of the band height.
                    float fx = (columnInterval / 2) - (fcw / 2);
                    canvas.drawText(firString, fx, rowInterval * 4, gridPaint);
                    String secString = getResources().getString(R.string.line_unit);
                    gridPaint.setColor(Color.parseColor("#666666"));
                    gridPaint.setTextSize(35);
                    canvas.drawText(secString, fx + fcw + fcw / 4, rowInterval * 4, gridPaint);
                }
                firstDraw = false;
            }
        } catch (Exception ex) {
        } finally {
            // The surface is given back also when drawing stopped early or failed.
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * 重置画布
     */
    private void resetCharts() {
        // Both grids are redrawn on the calling thread. That is the main thread when called from
        // the handler or from finish.
        connected = false;
        firstDraw = true;
        sampleData.clear();
        filteredData.clear();
        drawGrid(sampleCanvas, sampleSurface, sampleHolder, 0);
        drawGrid(filteredCanvas, filteredSurface, filteredHolder, 1);
    }

    @Override
    public void finish() {
        super.finish();
        //关闭所有的资源
        AppUtil.selectedDeviceAddress = "";
        bleDialog.dismiss();
        tipDialog.dismiss();
        AppUtil.breathDevices.clear();
        searching = false;
        surfaceReady = false;
        // drawGrid ignores surfaceReady, so the grids are still cleared. If the surfaces are
        // already gone, lockCanvas fails and drawGrid skips drawing.
        resetCharts();
        //关闭服务
        stopBleService();
        stopRefreshTimer();
    }

    //关闭服务
    private void stopBleService() {
        // unbindService throws IllegalArgumentException when nothing is bound. The catch lets
        // stopService below run in every case.
        try {
            if (bleService != null) {
                context.unbindService(serviceConnection);
            }
        } catch (Exception ex) {
        }
        Intent bleIntent = new Intent(this, LineBLeService.class);
        stopService(bleIntent);
    }
}
