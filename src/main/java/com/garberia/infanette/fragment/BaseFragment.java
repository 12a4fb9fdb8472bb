/*
 * Base fragment giving subclasses empty setup hooks, loading of the family record and animated
 * navigation to other activities. onAttach keeps the activity, and onCreate stores the hosting
 * activity as appContext. Both navigate methods start the activity first, then set transitionType
 * to 1 and apply the matching pending transition.
 */
package com.garberia.infanette.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garberia.infanette.R;
import com.garberia.infanette.util.LogUtil;
import com.garberia.infanette.util.dao.FamilyDao;
import com.garberia.infanette.util.dao.ifcimpl.FamilyIfcImpl;
import com.garberia.infanette.util.entity.FamilyDTO;

public class BaseFragment extends Fragment {

	protected Activity activity;
	protected Handler handler;
	protected FamilyDao familyDao;
	protected FamilyDTO family;// 宝宝的实体类
	/**
	 * -1 matches no case in applyTransitionAnim, so until a navigate call sets it, the default
	 * branch applies.
	 */
	protected int transitionType = -1;
	/**
	 * This fragment's activity; loadFamily builds its DAO from it and needs onCreate to have run
	 * first.
	 */
	protected Context appContext;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the activity itself, not the application context.
		appContext = getActivity();
	};

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	 Bundle savedInstanceState) {
		 return super.onCreateView(inflater, container, savedInstanceState);
	 }
	 

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	 	//相等后面的实现类来实现
	protected void initViews(){};
	protected void initData(){};
	protected void initListeners(){};
	protected void initAdapter(){};
	protected void initTitle(){};

		/**
		 * Builds a fresh DAO on every call. Any exception, including a null family reaching
		 * toString, is only printed, and the method then returns whatever family already held,
		 * which is null if no load has succeeded.
		 */
		public FamilyDTO loadFamily(){
			try {
				familyDao = new FamilyIfcImpl(appContext);
				family = familyDao.loadFamily();
				LogUtil.debug("xx","加载family "+family.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		return family;
	}
	 	
	 	/*
		 * 
		 * 页面跳转动画，默认效果与 2 相同，通过 transitionType 实现不同的动画效果
		 */
		protected void applyTransitionAnim() {
			// Case 1 uses the in_righttoleft/out_righttoleft pair; any other value uses the
			// lefttoright pair.
			switch (transitionType) {

			case 1:
				getActivity().overridePendingTransition(R.anim.in_righttoleft, R.anim.out_righttoleft);
				break;
			case 2:
				getActivity().overridePendingTransition(R.anim.in_lefttoright, R.anim.out_lefttoright);
				break;
			default:
				getActivity().overridePendingTransition(R.anim.in_lefttoright, R.anim.out_lefttoright);
				break;

			}
			LogUtil.info("test","anim::"+transitionType);
		}
		
		
		public void navigateTo(Context context, Class<?> cls) {
			Intent intent = new Intent(context, cls);
			startActivity(intent);
			// Set after startActivity because overridePendingTransition only affects a transition
			// just requested, so after either navigate call transitionType always stays 1.
			transitionType = 1;
			applyTransitionAnim();
		}

		public void navigateToWithBitmap(Context context, Class<?> cls, Bitmap bitmap) {
			Intent intent = new Intent(context, cls);
			// The bitmap travels as a Parcelable extra under the key "bitmap", which the target
			// activity must read with that same key.
			intent.putExtra("bitmap", bitmap);
			startActivity(intent);
			transitionType = 1;
			applyTransitionAnim();
		}
	 	
}
