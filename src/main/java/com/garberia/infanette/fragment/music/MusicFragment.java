/*
 * Shows the music screen as a fragment: it inflates its layout, then, once the host activity
 * exists, sets up the title bar over the status bar. If the network is connected, it also asks the
 * server for the music list using the stored member id and client key. The context saved in
 * onAttach and the view saved in onCreateView are both read by the later steps, so these calls
 * depend on that lifecycle order.
 */
package com.garberia.infanette.fragment.music;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garberia.infanette.R;
import com.garberia.infanette.fragment.BaseFragment;
import com.garberia.infanette.util.json.InfanetteApi;
import com.garberia.infanette.util.statusbar.TitleBarHelper;
import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.web.NetworkUtil;

public class MusicFragment extends BaseFragment {


    private View rootView;

    /**
     * The context of the host activity
     */
    private Context fragmentContext;

    private Activity attachedActivity;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        attachedActivity = activity;

        // super.onAttach has already run, so getActivity returns the host here; initListeners
        // reads this field to check the network and to make the request.
        fragmentContext = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_music, container, false);

        return rootView;

    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so rootView is already set when initData looks up the status
        // bar view inside it.
        initViews();

        initListeners();

        initData();

    }

    @Override
    protected void initData() {

        super.initData();

        /*------------------------------------ 标题栏 ----------------------------------------*/
        TitleBarHelper.setTitleWithStatusBar(getActivity(), rootView.findViewById(R.id.state_bar), R.string.music_, rootView);

    }

    @Override
    protected void initListeners() {

        super.initListeners();

        /*------------------------- 网络判断，是否连接   ---------------------------*/
        if (NetworkUtil.isNetworkConnected(fragmentContext)) {

            // 获取服务器音乐列表
            InfanetteApi.getMusicList(fragmentContext, PrefsUtil.getMemberId(fragmentContext), PrefsUtil.getClientKey(fragmentContext));

        }


    }

}
