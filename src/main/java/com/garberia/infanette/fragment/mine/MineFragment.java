/*
 * Shows the signed-in user's profile card (name, gender icon, birthday and avatar) and routes taps
 * on the menu rows to other screens or to a logout confirmation. onActivityCreated sets up the
 * title bar, creates the main-thread Handler and registers it with AirlinkHandlers, binds the
 * views, then fills the card from the family record loaded through FamilyIfcImpl. The Handler is
 * passed to InfanetteApi calls, and the avatar download thread posts to it. Depending on the code
 * it receives, it refills the card, checks expiry or starts a one-second Timer that calls
 * syncCloud on every fifth tick. The Timer is stopped on pause and when the view is destroyed, and
 * restarted from onResume or from code 998.
 */
package com.garberia.infanette.fragment.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garberia.infanette.R;
import com.garberia.infanette.fragment.BaseFragment;
import com.garberia.infanette.fragment.airlink.ConfigModule.GosLinkOne;
import com.garberia.infanette.fragment.airlink.AirlinkHandlers;
import com.garberia.infanette.fragment.mine.vip.MyOderActivity;
import com.garberia.infanette.omeview.CustomToast;
import com.garberia.infanette.omeview.MyDialog;
import com.garberia.infanette.omeview.OvalHollowImageView;
import com.garberia.infanette.omeview.TipsDialog;
import com.garberia.infanette.user.UserLoginActivity;
import com.garberia.infanette.util.FileCleaner;
import com.garberia.infanette.util.LogUtil;
import com.garberia.infanette.util.LoginConflictHandler;
import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.util.AppUtil;
import com.garberia.infanette.util.ThreadUtil;
import com.garberia.infanette.util.json.InfanetteApi;
import com.garberia.infanette.util.tools.DateUtil;
import com.garberia.infanette.util.common.PhotoFiles;
import com.garberia.infanette.util.common.PhotoDownloader;
import com.garberia.infanette.util.dao.FamilyDao;
import com.garberia.infanette.util.dao.ifcimpl.FamilyIfcImpl;
import com.garberia.infanette.util.entity.FamilyDTO;
import com.garberia.infanette.util.statusbar.TitleBarHelper;
import com.garberia.infanette.web.NetworkUtil;

import java.util.Timer;
import java.util.TimerTask;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private Activity activity;
    private Context context;
    private LinearLayout deviceLayout, orderLayout, aboutLayout, cloudSetLayout;
    private Button logoutButton;
    private OvalHollowImageView headImage;
    /**
     * Holds the avatar read from local files or stored by the download thread; onClick hands it to
     * ChangeProfileActivity when it is non-null.
     */
    private Bitmap avatarBitmap;//头像

    private Dialog dialog;
    private TipsDialog tipsDialog;
    // 用户名
    private TextView usernameText, birthdayText;

    /**
     * 男宝宝
     */
    private ImageView boyImage, girlImage;
    private FamilyDao familyDao;
    /**
     * Stays null until initAdapter loads it, and stays null if loading throws; the view filling
     * checks for that before using it.
     */
    private FamilyDTO family;

    /**
     * Created together in startExpiryTimer and nulled together in stopExpiryTimer, because a
     * cancelled Timer cannot schedule a task again.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Bookkeeping for the timer task: tickCount is the number of completed one-second runs. The
     * first run seeds firstTick and lastTick from it, guarded by firstRun and lastTickPending.
     * After that, lastTick marks the tick of the last sync. stopExpiryTimer resets all of these.
     */
    private long firstTick = 0;
    private long lastTick = 0;
    private boolean firstRun = true;
    private boolean lastTickPending = true;
    private long tickCount = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both activity and context end up pointing at the host activity; they are null before
        // attachment, so the init methods depend on this running first.
        this.activity = activity;
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mine, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters here. initListeners must bind the views before initAdapter writes to
        // them, and initTitle must create the handler before initAdapter can start loadAvatar,
        // whose thread posts to it.
        initData();
        initTitle();
        initListeners();
        initAdapter();
    }

    @Override
    protected void initListeners() {
        // Despite the name, this is where every view field used later is looked up. The logout
        // button gets its own listener, and the other rows go through onClick.
        logoutButton = (Button) rootView.findViewById(R.id.logout);
        headImage = (OvalHollowImageView) rootView.findViewById(R.id.head_image);
        birthdayText = (TextView) rootView.findViewById(R.id.mine_brithday);
        usernameText = (TextView) rootView.findViewById(R.id.username_mine);
        boyImage = (ImageView) rootView.findViewById(R.id.mine_boy);
        girlImage = (ImageView) rootView.findViewById(R.id.mine_gril);
        deviceLayout = (LinearLayout) rootView.findViewById(R.id.my_device);
        orderLayout = (LinearLayout) rootView.findViewById(R.id.my_order);
        aboutLayout = (LinearLayout) rootView.findViewById(R.id.about);
        cloudSetLayout = (LinearLayout) rootView.findViewById(R.id.cloud_set);
        deviceLayout.setOnClickListener(this);
        orderLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        cloudSetLayout.setOnClickListener(this);
        headImage.setOnClickListener(this);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog();
            }
        });
    }

    @Override
    protected void initAdapter() {
        // If loadFamily returns null, toString throws; the catch leaves family null and the view
        // filling below is skipped.
        try {
            familyDao = new FamilyIfcImpl(context);
            family = familyDao.loadFamily();
            LogUtil.log("xx", "加载family " + family.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nothing is filled when the user is logged out or the family could not be loaded, so the
        // card keeps whatever it showed before.
        if (PrefsUtil.isLoggedIn(context) && family != null) {
            usernameText.setText(family.getName());
            // Gender 0 shows only the girl icon and 1 only the boy icon; any other value leaves
            // both icons as they were.
            switch (family.getGender()) {
                case 0://女
                    boyImage.setVisibility(View.GONE);
                    girlImage.setVisibility(View.VISIBLE);
                    break;
                case 1://男
                    girlImage.setVisibility(View.GONE);
                    boyImage.setVisibility(View.VISIBLE);
                    break;
            }
            // The stored birthday string is parsed and re-formatted through DateUtil, then shown
            // with a fixed suffix; a null or empty value leaves the text unchanged.
            if (family.getBirthday() != null && family.getBirthday().length() > 0) {
                String birth = DateUtil.format(DateUtil.parse(family.getBirthday()));
                birthdayText.setText(birth + "出生");
            }
            if (family.getAvatar() != null) {
                String avatarUrlName = family.getAvatar();
                // Only the last path segment is used as the local file name, so a value ending in
                // avatars/42.jpg looks up 42.jpg, while a value with no slash is used whole.
                String[] tmp = avatarUrlName.split("/");
                if (tmp.length != 1) {
                    avatarUrlName = tmp[tmp.length - 1];
                }
                System.out.println("rename.." + avatarUrlName);
                avatarBitmap = PhotoFiles.loadAvatar(context, avatarUrlName);
                if (avatarBitmap != null) {
                    System.out.println("设置头像..");
                    headImage.setImageBitmap(avatarBitmap);
                } else {//没有本地图片从网上下载到本地
                    // The download starts only when both network checks pass; otherwise the card
                    // keeps its previous image, and nothing here schedules a retry.
                    if (NetworkUtil.hasActiveNetwork(activity) && NetworkUtil.isNetworkAvailable(context)) {
                        loadAvatar(family.getAvatar());
                    }
                }
            } else {//使用默认的头像
                System.out.println("设置  默认 头像..");
                headImage.setImageResource(R.mipmap.my_avatar_default);
            }
        }
    }
    public void loadAvatar(final String avatarUrl) {
        // Downloads the member's photo on a worker thread started by ThreadUtil and stores it in
        // avatarBitmap. It then posts code 5555 so the main-thread handler redraws the card; this
        // method touches no views from the worker thread.
        ThreadUtil.startThread(new Runnable() {
            @Override
            public void run() {
                if (avatarUrl != null) {
                    avatarBitmap = new PhotoDownloader().loadMemberPhoto(
                            PrefsUtil.getMemberId(context), avatarUrl);
                    Log.v("loadAva","hhh");
                    // Only a downloaded avatar redraws the card, so a failed download is not retried here.
                    if (avatarBitmap != null) {
                        MineFragment.sendMessage(handler,
                                5555, null);
                    }

                }else{
                    Log.v("loadAva","hehee");
                }
            }
        });

    }

    @Override
    protected void initTitle() {
        // Creates the fragment's main-thread handler and registers it as the AirlinkHandlers
        // connect handler; despite the method name, no title is set here.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Code 5555 refills the card and then falls through into code 0, which also runs
                // checkOverdue and refills the card again. Code 6 logs the user out because of a
                // sign-in on another device. Code 998 starts the expiry timer only for a bound
                // device. Any other code shows msg.obj as a toast when it is present.
                switch (msg.what) {
                    case 5555:
                        initAdapter();
                        // falls through
                    case 0:
                        LogUtil.log("xx", "获取用户信息成功....");
                        checkOverdue();
                        initAdapter();
                        break;
                    case 6:
                        LoginConflictHandler.logoutOnOtherDevice(activity);
                        break;
                    case 998:
                        if (!PrefsUtil.isBindDevice(context)) {
                            CustomToast.showToast(context, context.getString(R.string.main_binddevice_tip));
                        } else {
                            startExpiryTimer();
                        }
                        break;
                    default:
                        if (msg.obj != null) {
                            CustomToast.showToast(context, msg.obj.toString());
                        }
                        break;
                }
            }
        };
        AirlinkHandlers.getInstance(context).setConnectHandler(handler);
    }

    /**
     * Stays false until the first onPause, so the first onResume after creation always takes the
     * else branch there.
     */
    boolean resumedFromPause = false;

    @Override
    public void onPause() {
        super.onPause();
        resumedFromPause = true;
        // Stopping here keeps syncCloud from running while the fragment is paused; onResume
        // decides whether to restart it.
        stopExpiryTimer();
    }

    /**
     * 开始计算 倒计时
     */
    private void startExpiryTimer() {

        // The timer runs only when an expiration date is stored and compareDates returns non-zero
        // against the current time. An empty date or a zero result shows the expiration tips
        // instead and makes sure no timer is left running.
        if (PrefsUtil.getExpirationDate(context).length() > 0) {
            if (AppUtil.compareDates(AppUtil.getCurrentDateTime(), PrefsUtil.getExpirationDate(context)) != 0) {

                // These null checks keep repeated calls, from onResume and from code 998, from
                // scheduling a second task on top of the first.
                if (timer == null) {
                    timer = new Timer();
                }
                if (timerTask == null) {
                    timerTask = new TimerTask() {

                        @Override
                        public void run() {
                            // Worked example: runs happen at about 0 s, 1 s, 2 s and so on. The
                            // first run seeds firstTick and lastTick with 0, and diff first
                            // reaches 5 on the sixth run. So syncCloud is called at about 5 s, 10
                            // s and 15 s after the timer starts.
                            final long now = tickCount;
                            if (firstRun) {
                                firstRun = false;
                                firstTick = now;
                            }
                            if (lastTickPending) {
                                lastTickPending = false;
                                lastTick = now;
                            }
                            final long diff = now - lastTick;
                            final long globalDiff = now - firstTick;
                            if (diff == 5) {
                                lastTick = now;
                                syncCloud();
                            }
                            // Incremented last, so now is always the number of runs completed
                            // before the current one.
                            tickCount++;
                        }
                    };
                    timer.schedule(timerTask, 0, 1000);// 无延迟，每秒一次
                }

            } else {
                LogUtil.log("xx", "过期了...");
                showExpirationTips();
                stopExpiryTimer();
            }
        } else {
            LogUtil.log("xx", "没有有效期...");
            showExpirationTips();
            stopExpiryTimer();
        }
    }

    /**
     * 同步云设置
     */
    private void syncCloud() {
        // Runs on the Timer's thread. When online, it asks InfanetteApi for the latest news with
        // the fragment's handler. When offline, it shows one toast and clears AppUtil.enabled, so
        // later ticks stay silent until something sets the flag again. The toast is posted to the
        // main-thread handler because this code is not on the UI thread.
        if (NetworkUtil.isNetworkAvailable(context)) {
            InfanetteApi.getLatestNews(context, handler);
        } else {
            if (AppUtil.enabled) {
                AppUtil.enabled = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        CustomToast.showToast(context,
                                context.getString(R.string.checknet_nonet_to_link));
                    }
                });
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the Timer together with the view, so its task does not keep running after the
        // views are gone.
        stopExpiryTimer();
    }

    /**
     * Cancels and drops the timer and task and resets the tick state, so the next startExpiryTimer
     * builds a fresh Timer that counts from zero. With no timer running, it only resets the
     * counters.
     */
    private void stopExpiryTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        tickCount = 0;
        firstRun = true;
        lastTickPending = true;
    }

    /**
     * 过期的提示框
     */
    private void checkOverdue() {
        LogUtil.log("xx", "isOverDue ");
        // Acts once per OpenApp flag, which is cleared first, so later code-0 messages skip the
        // check. With a stored date, both outcomes fetch the latest news, and a zero compareDates
        // result also shows the tips. With no date, only the tips are shown.
        if (PrefsUtil.getOpenApp(context)) {
            PrefsUtil.setOpenApp(context, false);
            LogUtil.log("xx", "getOpenApp ");
            if (PrefsUtil.getExpirationDate(context) != null && PrefsUtil.getExpirationDate(context).length() > 0) {

                int diff = AppUtil.compareDates(AppUtil.getCurrentDateTime(), PrefsUtil.getExpirationDate(context));
                LogUtil.log("xx", "相差 " + diff);
                if (diff != 0) {
                    PrefsUtil.setOpenApp(context, false);
                    InfanetteApi.getLatestNews(context, handler);
                } else {
                    InfanetteApi.getLatestNews(context, handler);
                    showExpirationTips();
                }
            } else {
                showExpirationTips();
            }
        }
    }


    private void showExpirationTips() {
        // A single TipsDialog is created on first use and reused afterwards; it is shown only when
        // not already visible, so repeated expiry checks do not stack dialogs.
        if (tipsDialog == null) {
            tipsDialog = new TipsDialog(context, activity, R.style.expiration_date_tips);
            tipsDialog.show();
        } else if (!tipsDialog.isShowing()) {
            tipsDialog.show();
        }
    }

    @Override
    protected void initData() {
        super.initData();
        // Needs rootView, so this depends on onCreateView having run before onActivityCreated.
        TitleBarHelper.setTitleWithStatusBar(getActivity(), rootView.findViewById(R.id.state_bar),
                R.string.mine_, rootView);
    }

    private void showLogoutDialog() {
        // The created dialog is kept in the dialog field, so the positive button can dismiss it
        // through MineFragment.this.dialog.
        MyDialog.Builder builder = new MyDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_loginout);
        builder.setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On confirm, the image caches, stored files, login preferences and family record
                // are all cleared before the login screen starts. The host activity is then
                // finished, so going back does not return to it.
                MineFragment.this.dialog.dismiss();

                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();
                FileCleaner.clearAll(context);
                PrefsUtil.clearLoginData(context);
                new FamilyIfcImpl(context).clearFamily();
                Intent intent = new Intent(activity, UserLoginActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_righttoleft, R.anim.out_righttoleft);
                activity.finish();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Wraps what and obj in a new Message; a null handler drops the message silently instead of
     * throwing.
     */
    public static void sendMessage(Handler handler, int what, Object obj) {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            LogUtil.log("xx", "mine    onResume");
            // Every resume requests member info with the handler when online; otherwise it only
            // shows the no-network toast.
            if (NetworkUtil.isNetworkAvailable(context)) {
                InfanetteApi.getMemberInfo(context, handler);
            } else {
                CustomToast.showToast(context, getActivity().getString(R.string.checknet_nonet_to_link));
            }
            // After a pause with a bound device, the timer restarts for a non-zero compareDates
            // result and is stopped for zero; an empty date does neither. Otherwise the device is
            // marked offline, and code 998 goes to the search handler if one is registered.
            if (resumedFromPause && PrefsUtil.isBindDevice(context)) {
                if (PrefsUtil.getExpirationDate(context).length() > 0) {
                    if (AppUtil.compareDates(AppUtil.getCurrentDateTime(), PrefsUtil.getExpirationDate(context)) != 0) {
                        startExpiryTimer();
                    } else {
                        stopExpiryTimer();
                    }
                }
            } else {
                PrefsUtil.setDiviceOnline(context, false);
                if (AirlinkHandlers.getInstance(context).getSearchHandler() != null) {
                    sendMessage(AirlinkHandlers.getInstance(context).getSearchHandler(), 998, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // A tap on the avatar passes the loaded bitmap when there is one. The device row needs a
        // bound device and otherwise only shows a toast. The remaining rows open their screens
        // directly.
        switch (v.getId()) {
            case R.id.head_image:
                if (avatarBitmap != null) {
                    navigateToWithBitmap(context, ChangeProfileActivity.class, avatarBitmap);
                } else {
                    navigateTo(context, ChangeProfileActivity.class);
                }
                break;
            case R.id.my_device:
                if (PrefsUtil.isBindDevice(context)) {
                    navigateTo(context, MyDeviceActivity.class);
                } else {
                    CustomToast.showToast(context, getActivity().getString(R.string.main_binddevice_tip));
                }
                break;
            case R.id.my_order:
                navigateTo(context, MyOderActivity.class);
                break;
            case R.id.cloud_set:
                navigateTo(context, GosLinkOne.class);
                break;
            case R.id.about:
                navigateTo(context, AboutActivity.class);
                break;
            default:
                break;
        }
    }
}
