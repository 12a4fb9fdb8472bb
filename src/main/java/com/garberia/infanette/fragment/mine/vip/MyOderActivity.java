/*
 * Order screen: shows the service time left, places an order on Buy and, once an order exists,
 * checks its payment on Check. Every server call answers through the one Handler, whose what code
 * picks the step. 221 stores the new order and enables Check; 4011 means paid and starts a
 * member-info refresh; 0 redraws the time left from preferences. Check stays disabled until an
 * order exists, so it always has an order id to send.
 */
package com.garberia.infanette.fragment.mine.vip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.garberia.infanette.R;
import com.garberia.infanette.omeview.CustomToast;
import com.garberia.infanette.util.AppUtil;
import com.garberia.infanette.util.LoginConflictHandler;
import com.garberia.infanette.util.MyActivity;
import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.util.entity.OrdersDTO;
import com.garberia.infanette.util.json.ErrorMessageUtil;
import com.garberia.infanette.util.json.InfanetteApi;
import com.garberia.infanette.util.statusbar.TitleBarHelper;

/**
 * [我的订单] 显示剩余服务时间；购买套餐（下单），支付后查询订单，服务有效期由服务器延长。
 * 支付本身在应用之外。
 */
public class MyOderActivity extends MyActivity implements OnClickListener {

	private TextView remainingText;
	private TextView orderText;
	private Button checkButton;
	/**
	 * Set by the 221 reply; each new order replaces the earlier one, so Check asks only about the
	 * latest.
	 */
	private OrdersDTO order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order);

		TitleBarHelper.setTitleRes(activity, R.string.my_order);
		TitleBarHelper.showLeftLayout(activity).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		remainingText = (TextView) findViewById(R.id.order_remaining);
		orderText = (TextView) findViewById(R.id.order_info);
		checkButton = (Button) findViewById(R.id.order_check);
		findViewById(R.id.order_buy).setOnClickListener(this);
		checkButton.setOnClickListener(this);
		// Enabled only by the 221 reply, after an order has been placed.
		checkButton.setEnabled(false);

		// Built on the main thread, so the replies of all InfanetteApi calls below are handled
		// there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 221: // 下单成功
					order = (OrdersDTO) msg.obj;
					orderText.setText(getString(R.string.order_info, order.get_id(), order.getProduct_price()));
					checkButton.setEnabled(true);
					break;
				case 4011: // 已支付，服务已延长
					CustomToast.showToast(context, getString(R.string.order_paid));
					// 和试用一样：重新检查有效期并刷新会员信息
					PrefsUtil.setOpenApp(context, true);
					// The reply comes back as what 0, which redraws the time left.
					InfanetteApi.getMemberInfo(context, handler);
					break;
				case 0: // 会员信息已刷新
					showRemaining();
					break;
				case 6: // 他处登录
					LoginConflictHandler.logoutOnOtherDevice(activity);
					break;
				default:
					// For any other code, the text sent with the message is shown if there is one;
					// otherwise a message is looked up by the code.
					if (msg.obj != null && msg.obj.toString().length() > 0) {
						CustomToast.showToast(context, msg.obj.toString());
					} else {
						CustomToast.showToasts(context, ErrorMessageUtil.getErrorMessage(context, msg.what));
					}
					break;
				}
			}
		};
		showRemaining();
	}

	private void showRemaining() {
		// Read from preferences, so it shows whatever the last member-info refresh saved.
		String expiration = PrefsUtil.getExpirationDate(context);
		// 未开通服务时没有有效期
		String remaining = expiration.length() == 0 ? "0" + getString(R.string.pay_2)
				: AppUtil.getTimeRemaining(context, AppUtil.getCurrentDateTime(), expiration, AppUtil.secondFormat);
		remainingText.setText(getString(R.string.order_remaining, remaining));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.order_buy:
			// Each tap places a new order; its 221 reply replaces the stored one.
			InfanetteApi.submitSaleOrder(handler, context, getString(R.string.order_product_id), 1);
			break;
		case R.id.order_check:
			// Checks the payment of the order placed most recently on this screen.
			if (order != null) {
				InfanetteApi.getProductByPayInfo(handler, context, order.get_id());
			}
			break;
		default:
			break;
		}
	}
}
