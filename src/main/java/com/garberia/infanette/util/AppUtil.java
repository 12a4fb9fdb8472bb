/*
 * Static helpers shared across screens: date strings and date differences, a process-wide list of
 * scanned breath devices kept unique by address and sorted by signal, status bar measurement and
 * translucent-bar setup, and saving a bitmap as a JPEG under DCIM/Infanette. Static fields hold
 * shared state: the device list filled by addBreathDevice and sorted by getSortedBreathDevices,
 * and a cached status bar height that setTranslucentStatusBar fills on first use.
 * saveBitmapToGallery reports its outcome through a Handler message with what 997 and a result
 * code in arg1.
 */
package com.garberia.infanette.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garberia.infanette.R;
import com.garberia.infanette.fragment.main.breath.util.ble2.DeviceInfo;
import com.garberia.infanette.fragment.main.breath.util.ble2.SignalComparator;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 应用程序工具类
 */
@SuppressLint("DefaultLocale") 
public class AppUtil {

	public static boolean enabled=true;

	public static String minuteFormat="yyyy-MM-dd HH:mm"; //分格式
	public static String secondFormat="yyyy-MM-dd HH:mm:ss";//秒格式
	/**
	 * daysBetween reads this field; in getTimeRemaining a parameter of the same name shadows it,
	 * so the caller's pattern is used there instead.
	 */
	public static String dateFormat = "yyyy-MM-dd";// 日期格式

    /**
     * One mutable list for the whole process, with no synchronization. addBreathDevice appends to
     * it, and getSortedBreathDevices reorders it in place and returns this same list object.
     */
    public static List<DeviceInfo> breathDevices=new ArrayList<DeviceInfo>();
    public static String selectedDeviceAddress="";

    /**
     * 0 means not yet measured. setTranslucentStatusBar measures and stores it, and measures again
     * only while it is still 0 or less.
     */
    public static int statusBarHeight=0;

    public static String getCurrentDate()
    {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence the +1. Month and day get a leading zero below 10,
        // so month 3, day 5 gives "-03-05".
        int mMonth = c.get(Calendar.MONTH) + 1;
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        String thisDate = mYear
                + "-"
                + (mMonth < 10 ? "0" + mMonth : "" + mMonth)
                + "-"
                + ((mDay < 10) ? "0" + mDay : "" + mDay);
        return thisDate;
    }

    public static String getCurrentDateTime(){
        Date date = new Date();

        // A new formatter on each call, so no SimpleDateFormat instance is shared between threads.
        // The pattern matches secondFormat.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    /**
     * 求两个日期差
     *
     * @return 剩余时间
     */
    public static String getTimeRemaining(Context context, String str1,
                                          String str2, String dateFormat) {
        // Both strings are parsed with the given pattern. If either fails to parse, the
        // ParseException is printed and "" is returned.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        String timeRemaining = "";
        LogUtil.log("xx", "str1 " + str1);
        LogUtil.log("xx", "str2 " + str2);

        try {
            Date date1 = formatter.parse(str1);
            Date date2 = formatter.parse(str2);
            long l1 = date1.getTime();
            long l2 = date2.getTime();

            // When str1 is equal to or later than str2, the result is "0" followed by the pay_2
            // text.
            if (l1 < l2)// 判断是否过期
            {
                long l = l2 - l1;
                // Each unit is the total count in that unit minus what the larger units already
                // took. For 3,725,000 ms: day 0, hour 1, min 62 - 60 = 2, s 3725 - 3600 - 120 = 5.
                long day = l / (24 * 60 * 60 * 1000);
                long hour = (l / (60 * 60 * 1000) - day * 24);
                long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
                long s = (l / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);

                LogUtil.log("xx", "day " + day + "  hour " + hour + "  min "
                        + min + "  sec " + s);
                if (day == 0) {
                    if (hour == 0) {
                        // Under one hour only minutes and seconds are shown, so 125 s gives "2" +
                        // pay_min + "5" + pay_sec.
                        timeRemaining = min + context.getResources().getString(R.string.pay_min) + s
                                + context.getResources().getString(R.string.pay_sec);
                    } else {
                        // With hours present and min == 0, the zero minutes are left out.
                        if (min == 0) {
                            timeRemaining = hour + context.getResources().getString(R.string.pay_hour) + s
                                    + context.getResources().getString(R.string.pay_sec);
                        } else {
                            timeRemaining = hour + context.getResources().getString(R.string.pay_hour) + min + context.getResources().getString(R.string.pay_min)
                                    + s + context.getResources().getString(R.string.pay_sec);

                        }
                    }
                } else {
                    // From one full day on, only the whole-day count is shown and the smaller
                    // units are dropped, so 1.5 days shows as "1" + pay_2.
                    timeRemaining = day + context.getResources().getString(R.string.pay_2);
                }

            } else {
                timeRemaining = "0" + context.getResources().getString(R.string.pay_2);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeRemaining;
    }

    /**
     * 比较两个日期，yyyy-MM-dd HH:mm:ss
     *
     * @return str1早于str2时为1，否则为0
     */
    public static int compareDates( String str1, String str2 )  {
        // Returns 1 only when str1 is strictly earlier than str2. It returns 0 when they are
        // equal, when str1 is later, or when either string fails to parse with secondFormat.
        SimpleDateFormat formatter = new SimpleDateFormat(secondFormat);
        LogUtil.log("xx", "str1 " + str1);
        LogUtil.log("xx", "str2 " + str2);

        int flag = 0;

        try {
            Date date1 = formatter.parse(str1);
            Date date2 = formatter.parse(str2);

            long l1 = date1.getTime();
            long l2 = date2.getTime();

            if(l1 < l2)// 判断是否过期
            {
                flag = 1;
                // The day/hour/minute/second breakdown below feeds only the log line and does not
                // change the result.
                long l = l2 - l1;
                long day = l / (24 * 60 * 60 * 1000);
                long hour = (l / (60 * 60 * 1000) - day * 24);
                long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
                long s = (l / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);

                LogUtil.log("xx", "day " + day + "  hour " + hour + "  min "
                        + min + "  sec " + s);

            } else {
                flag = 0;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Whole days from str1 to str2, with any remainder cut off: three days plus a few hours counts
     * as 3. Returns 0 when str2 is not after str1 or when parsing fails.
     */
    public static long daysBetween(String str1, String str2) {
        long day=0;

        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        LogUtil.log("xx", "str1 " + str1);
        LogUtil.log("xx", "str2 " + str2);

        try {
            Date date1 = formatter.parse(str1);
            Date date2 = formatter.parse(str2);

            long l1 = date1.getTime();
            long l2 = date2.getTime();

            if (l1 < l2)// 判断是否过期
            {
                long l = l2 - l1;
                day = l / (24 * 60 * 60 * 1000);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return day;
    }

    // 对设备按信号进行排序
    public static List<DeviceInfo> getSortedBreathDevices() {

        if (breathDevices.size() > 0) {
            SignalComparator comparator = new SignalComparator();
            // Sorts the shared list in place. The order comes from SignalComparator.
            Collections.sort(breathDevices, comparator);
        }

        // This loop only logs each device's RSSI and address.
        for (int i = 0; i < breathDevices.size(); i++) {

            Log.e("xx",
                    "信号  " + breathDevices.get(i).getRssi() + "  地址  "
                            + breathDevices.get(i).getDevice().getAddress());

        }

        return breathDevices;
    }

    // 过滤重复的设备
    public static void addBreathDevice(BluetoothDevice device, int rssi) {

        // The DeviceInfo is built before the duplicate check and dropped if the address is already
        // listed.
        boolean isHas = false;
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setRssi(rssi);
        deviceInfo.setDevice(device);

        LogUtil.log("xx", "添加1..." + breathDevices.size());

        // Devices are matched by MAC address only. The first entry seen for an address is kept,
        // and its RSSI is not updated by later scans of the same device.
        if (breathDevices.size() != 0) {

            for (int i = 0; i < breathDevices.size(); i++) {

                if (device.getAddress().equals(
                        breathDevices.get(i).getDevice().getAddress())) {
                    isHas = true;
                    break;
                }
            }
            LogUtil.log("xx", "添加isHas..." + isHas);
            if (!isHas) {
                breathDevices.add(deviceInfo);
            }

        } else {
            breathDevices.add(deviceInfo);
        }
        LogUtil.log("xx", "添加2..." + breathDevices.size());
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Activity activity) {
        // Uses the top of the window's visible frame. This reads 0 before the window has been laid
        // out, which triggers the reflection fallback.
        Rect frame = new Rect();
        activity.getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        if (statusBarHeight == 0) {
            try {
                // Reads the resource id of the platform's status_bar_height dimension through
                // reflection, then converts it to pixels below. Any exception listed in the
                // catches leaves the result at 0.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(obj).toString());
                statusBarHeight = activity.getResources()
                        .getDimensionPixelSize(x);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }

        }
        return statusBarHeight;

    }

	/**
	 * 激活透明状态栏
	 */
	public static void setTranslucentStatusBar(Activity mActivity) {

		// On versions below KitKat nothing is changed and state_bar keeps its layout state.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) { //透明状态栏 
		    if(statusBarHeight<=0) {
                statusBarHeight = getStatusBarHeight(mActivity);//状态栏高度
            }
            Window window = mActivity.getWindow();
            // 设置 TranslucentStatus Window Flag 。
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The layout must contain a view with id state_bar whose parent is a LinearLayout. If
            // the view is missing or its parent is another type, this throws. The view is sized to
            // the status bar so content starts below it.
            View view=mActivity.findViewById(R.id.state_bar);
            view.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
            layoutParams.height=statusBarHeight;
            view.setLayoutParams(layoutParams);
		}

	}

    /**
     * arg1 carries the result: 0 when external storage is not mounted, 1 on success with obj set
     * to the file name, and 2 when any exception occurs.
     */
    public static void saveBitmapToGallery(final Context context, final Bitmap bitmap, final String name, final Handler handler){
        final Message msg = Message.obtain();
        msg.what = 997;
        String timestampname;
        Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);//SDcard是否存在
        if(isSDPresent){//如果存在SDcard
            try {
                String filedir = Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_DCIM+"/Infanette/";
                File file = new File(filedir);
                // filefile names the same directory as file, by absolute path. mkdir creates only
                // the last level, so the DCIM folder must already exist.
                File filefile=new File(file.getAbsolutePath());
                if (!file.exists()){
                    try{
                        file.mkdir();
                    }catch (SecurityException se){
                    }
                }

                if (!filefile.exists()){
                    try{
                        filefile.mkdir();
                    }catch (SecurityException se){
                    }
                }

                // The name is a timestamp down to the millisecond, so two saves in the same
                // millisecond write to one path and the second overwrites the first.
                timestampname = getTimestampForFile();
                String filepath=filefile.getAbsoluteFile()+"/"+timestampname;
                String pngfileName = filepath+".jpg"; // 图片名称
                msg.arg1 = 1;
                msg.obj = timestampname+".jpg";
                LogUtil.log("save","保存名称....."+ msg.obj.toString());
                // The finally block closes the stream even when compression or flush throws. The
                // exception still reaches the outer catch and arg1 becomes 2.
                FileOutputStream out = new FileOutputStream(pngfileName);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                } finally {
                    out.close();
                }
                // The file is inserted into MediaStore first, then scanned. The success message is
                // sent only from the scan-completed callback.
                insertImageToMediaStore(new File(pngfileName), context);
                MediaScannerConnection.scanFile(context, new String[]{pngfileName}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                handler.sendMessage(msg);
                            }
                        });
            } catch (Exception e) {
                // Also reached when opening the output file fails. By then obj may already hold
                // the file name.
                msg.arg1 = 2;
                handler.sendMessage(msg);
            }
        }else{
            msg.arg1 = 0;
            handler.sendMessage(msg);
        }
    }

    public static String getTimestampForFile() {
        java.util.Calendar nowCal = java.util.Calendar.getInstance();
        int year = nowCal.get(java.util.Calendar.YEAR);
        int month = nowCal.get(java.util.Calendar.MONTH) + 1;
        int day = nowCal.get(java.util.Calendar.DATE);
        int hour = nowCal.get(java.util.Calendar.HOUR_OF_DAY);
        int second = nowCal.get(java.util.Calendar.SECOND);
        int minute = nowCal.get(java.util.Calendar.MINUTE);
        int millisecond = nowCal.get(java.util.Calendar.MILLISECOND);
        // Argument order is minute then second, matching the pattern. For 09:05:07.042 the time
        // part is "_090507_042".
        return String.format("%4d%02d%02d_%02d%02d%02d_%03d", year, month, day, hour, minute, second, millisecond);
    }

    /**
     * Registers only the file path and the JPEG MIME type, and ignores the Uri returned by insert.
     */
    public static void insertImageToMediaStore(File path, Context context) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(android.provider.MediaStore.Images.Media.DATA, path.getAbsolutePath());
        v.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        context.getContentResolver()
                .insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

}
