/*
 * Starts a purchase: getBuyInfo stores the buy type and product id and shows a wait dialog. It
 * then requests buy info at once when both the secret and crypto keys are present, or first
 * fetches keys through APGetKeyManager with a ChangeKeyCallback. Each static start method records
 * a save type (0, 1, 3 or 4) in the shared APDataInterface, clears the express channel and copies
 * the save number into the pre-save number. It then picks a screen or payment path from the launch
 * view option, the amount-change flag, an assigned channel and the express-pay code.
 * payByAssignedChannel is tried before the express code, and a true result ends the routing.
 */
package com.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pay.broadcast.HomeWatcher;
import com.pay.buyManager.APGetBuyInfoManager;
import com.pay.buyManager.APGetKeyManager;
import com.pay.buyManager.APPayManager;
import com.pay.tool.APAppDataInterface;
import com.pay.tool.APCommMethod;
import com.pay.tool.APDataInterface;
import com.pay.tool.APTools;
import com.pay.ui.channel.APChannelActivity;
import com.pay.ui.channel.APChannelList;
import com.pay.ui.common.APCommonMethed;
import com.pay.ui.payCenter.APPayGameInputNumActivity;
import com.pay.ui.payCenter.APPayGameListNumActivity;
import com.pay.ui.payCenter.APPayGoodsActivity;
import com.pay.ui.payExpress.APPayExpressActivity;
import com.pay.ui.saveAccount.APSaveAccountInputNumActivity;
import com.pay.ui.saveAccount.APSaveAccountListNumActivity;

public class APBuyPage {

	/**
	 * Used both to start the next activity and to build the pay and buy-info managers.
	 */
	Context context = null;
	/**
	 * Decides whether the start methods open list-style or input-style amount screens.
	 */
	AndroidPay.APLaunchRootViewOption viewOption;
	
	/**
	 * Set by getBuyInfo and read by requestBuyInfo, so getBuyInfo must run before any buy-info
	 * request.
	 */
	private int buyType;
	private String productId;
	
	public APBuyPage(Context context,
			AndroidPay.APLaunchRootViewOption option) {
		this.context = context;
		viewOption = option;
	}

	/**
	 * Sends the stored buyType and productId, and BuyInfoCallback receives this page.
	 */
	final void requestBuyInfo() {
		APGetBuyInfoManager getBuyInfoManager = new APGetBuyInfoManager(context);
		
		getBuyInfoManager.getBuyInfo(
				buyType, 
				productId,
				new BuyInfoCallback(this));
	}
	
	/**
	 * Returns true only when payment was handed to the bank or wechat path; false tells the caller
	 * to go on to express or channel-list routing. For example, "bank" with id 3 calls bankPay(3)
	 * and returns true, while "qdqb" returns false for any id.
	 */
	final boolean payByAssignedChannel(int payChannelId) {
		String assignedChannels = APDataInterface.singleton().getPayAssignChannel();
		
		APPayManager payManager = new APPayManager(context);
		
		// A null or empty assigned channel means nothing is forced, so the result is false.
		if (assignedChannels == null || assignedChannels.equals("")) {
			return false;
		}
		
		if (((payChannelId == 3) || (payChannelId == 2)) && 
					(assignedChannels.equals("qdqb") ||
							assignedChannels.equals("qbqd"))) {
			return false;
		} else if (assignedChannels.equals("bank")) {
			payManager.bankPay(payChannelId);
			return true;
		} else if (assignedChannels.equals("wechat")) {
			payManager.weChatPay(payChannelId);
			return true;
		} else {
			return false;
		}
	}

	// 存储类型 0：进入游戏币充值页面或按快捷渠道支付
	static void startGameSave(APBuyPage page) {
		// Read before the shared fields below are reset.
		String expressPay = APChannelList.singleton().getExpressPay();
		Intent intent = new Intent();
		// Every start method resets the same three fields before routing, so no express code or
		// amount is left over from an earlier purchase.
		APDataInterface.singleton().setSaveType(0);
		APDataInterface.singleton().setPayExpress("");
		APDataInterface.singleton().setPreSaveNumber(APDataInterface.singleton().getSaveNumber());
		// The list view goes straight to the list screen. Any view option other than list or input
		// leaves this method without starting anything.
		if (page.viewOption == AndroidPay.APLaunchRootViewOption.APPayGameListNumView) {
			APCommonMethed.dismissWaitDialog();
			intent.setClass(page.context, APPayGameListNumActivity.class);
			page.context.startActivity(intent);
		} else if (page.viewOption == AndroidPay.APLaunchRootViewOption.APPayGameInputNumView) {
			// When the amount may change, the user enters it on the input screen, so the assigned
			// and express channels are not tried.
			if (APDataInterface.singleton().getIsAmtChange()) {
				APCommonMethed.dismissWaitDialog();
				intent.setClass(page.context, APPayGameInputNumActivity.class);
				page.context.startActivity(intent);
			} else if (!page.payByAssignedChannel(0)) {
				// With no assigned channel and a save number below the game minimum, the user sees
				// a toast, the activity is popped and the error callback gets -1.
				if (!APDataInterface.singleton().getIsAmtChange()
						&& TextUtils.isEmpty(APDataInterface.singleton().getPayAssignChannel())
						&& !APTools.isGameNumMoreMin(APDataInterface.singleton().getSaveNumber())) {
					// 充值数量小于最小值
					APCommonMethed.dismissWaitDialog();
					APCommonMethed.showToast(AndroidPay.singleton().fromActivity,
							"充值数量不能小于" + APDataInterface.singleton().getGame_min_num());
					APCommonMethed.popActivity();
					APCommMethod.payErrorCallBack(-1, "充值数量不能小于最小充值数量");
				} else if (expressPay != null && expressPay.length() != 0) {
					if (expressPay.equals("qdqb") && !AndroidPay.singleton().IsNeedUinLogin()) {
						APCommonMethed.dismissWaitDialog();
						APDataInterface.singleton().setPayExpress("qdqb");
						intent.setClass(page.context, APPayExpressActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("subChannel", 0);
						bundle.putString("FROM_ACTIVITY", "AndroidPay");
						intent.putExtras(bundle);
						page.context.startActivity(intent);
					} else if (expressPay.equals("qbqd") && !AndroidPay.singleton().IsNeedUinLogin()) {
						APCommonMethed.dismissWaitDialog();
						APDataInterface.singleton().setPayExpress("qbqd");
						intent.setClass(page.context, APPayExpressActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("subChannel", 11);
						bundle.putString("FROM_ACTIVITY", "AndroidPay");
						intent.putExtras(bundle);
						page.context.startActivity(intent);
					} else if (expressPay.equals("cft") && !AndroidPay.singleton().IsNeedUinLogin()) {
						APDataInterface.singleton().setPayExpress("cft");
						new APPayManager(page.context).tenpayPay(0);
					} else if (expressPay.equals("bank") && !AndroidPay.singleton().IsNeedUinLogin()) {
						APDataInterface.singleton().setPayExpress("bank");
						new APPayManager(page.context).bankPay(0);
					} else {
						APCommonMethed.dismissWaitDialog();
						intent.setClass(page.context, APChannelActivity.class);
						page.context.startActivity(intent);
					}
				} else {
					APCommonMethed.dismissWaitDialog();
					intent.setClass(page.context, APChannelActivity.class);
					page.context.startActivity(intent);
				}
			}
		}
	}

	// 存储类型 1：进入道具购买页面或按快捷渠道支付
	static void startGoodsSave(APBuyPage page) {
		// Unlike the game-save path, this one ignores viewOption.
		String expressPay = APChannelList.singleton().getExpressPay();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		APDataInterface.singleton().setSaveType(1);
		APDataInterface.singleton().setPayExpress("");
		APDataInterface.singleton().setPreSaveNumber(APDataInterface.singleton().getSaveNumber());
		// bundle is empty here and in the channel-list branch below; the express branches use
		// their own bundle.
		if (APDataInterface.singleton().getIsAmtChange()) {
			APCommonMethed.dismissWaitDialog();
			intent.setClass(page.context, APPayGoodsActivity.class);
			intent.putExtras(bundle);
			page.context.startActivity(intent);
		} else if (!page.payByAssignedChannel(1)) {
			// Same express rules as the game-save path, with save type 1 passed to the pay
			// manager.
			if (expressPay != null && expressPay.length() != 0) {
				if (expressPay.equals("qdqb") && !AndroidPay.singleton().IsNeedUinLogin()) {
					APCommonMethed.dismissWaitDialog();
					APDataInterface.singleton().setPayExpress("qdqb");
					intent.setClass(page.context, APPayExpressActivity.class);
					Bundle expressBundle = new Bundle();
					expressBundle.putInt("subChannel", 0);
					expressBundle.putString("FROM_ACTIVITY", "AndroidPay");
					intent.putExtras(expressBundle);
					page.context.startActivity(intent);
				} else if (expressPay.equals("qbqd") && !AndroidPay.singleton().IsNeedUinLogin()) {
					APCommonMethed.dismissWaitDialog();
					APDataInterface.singleton().setPayExpress("qbqd");
					intent.setClass(page.context, APPayExpressActivity.class);
					Bundle expressBundle = new Bundle();
					expressBundle.putInt("subChannel", 11);
					expressBundle.putString("FROM_ACTIVITY", "AndroidPay");
					intent.putExtras(expressBundle);
					page.context.startActivity(intent);
				} else if (expressPay.equals("cft") && !AndroidPay.singleton().IsNeedUinLogin()) {
					APDataInterface.singleton().setPayExpress("cft");
					new APPayManager(page.context).tenpayPay(1);
				} else if (expressPay.equals("bank") && !AndroidPay.singleton().IsNeedUinLogin()) {
					APDataInterface.singleton().setPayExpress("bank");
					new APPayManager(page.context).bankPay(1);
				} else {
					APCommonMethed.dismissWaitDialog();
					intent.setClass(page.context, APChannelActivity.class);
					page.context.startActivity(intent);
				}
			} else {
				APCommonMethed.dismissWaitDialog();
				intent.setClass(page.context, APChannelActivity.class);
				intent.putExtras(bundle);
				page.context.startActivity(intent);
			}
		}
	}

	// 存储类型 4
	static void startSaveType4(APBuyPage page) {
		// The list view check comes first, then the amount-change flag, which opens the goods
		// screen for this save type.
		String expressPay = APChannelList.singleton().getExpressPay();
		Intent intent = new Intent();
		APDataInterface.singleton().setSaveType(4);
		APDataInterface.singleton().setPayExpress("");
		APDataInterface.singleton().setPreSaveNumber(APDataInterface.singleton().getSaveNumber());
		if (page.viewOption == AndroidPay.APLaunchRootViewOption.APPayGameListNumView) {
			APCommonMethed.dismissWaitDialog();
			intent.setClass(page.context, APPayGameListNumActivity.class);
			page.context.startActivity(intent);
		} else if (APDataInterface.singleton().getIsAmtChange()) {
			APCommonMethed.dismissWaitDialog();
			intent.setClass(page.context, APPayGoodsActivity.class);
			page.context.startActivity(intent);
		} else if (!page.payByAssignedChannel(4)) {
			// These express branches skip the IsNeedUinLogin check. A non-empty code other than
			// the four listed matches no branch, so nothing starts and the wait dialog stays open.
			if (expressPay != null && expressPay.length() != 0) {
				if (expressPay.equals("qdqb")) {
					APCommonMethed.dismissWaitDialog();
					APDataInterface.singleton().setPayExpress("qdqb");
					intent.setClass(page.context, APPayExpressActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("subChannel", 0);
					bundle.putString("FROM_ACTIVITY", "AndroidPay");
					intent.putExtras(bundle);
					page.context.startActivity(intent);
				} else if (expressPay.equals("qbqd")) {
					APCommonMethed.dismissWaitDialog();
					APDataInterface.singleton().setPayExpress("qbqd");
					intent.setClass(page.context, APPayExpressActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("subChannel", 11);
					bundle.putString("FROM_ACTIVITY", "AndroidPay");
					intent.putExtras(bundle);
					page.context.startActivity(intent);
				} else if (expressPay.equals("cft")) {
					APDataInterface.singleton().setPayExpress("cft");
					new APPayManager(page.context).tenpayPay(4);
				} else if (expressPay.equals("bank")) {
					APDataInterface.singleton().setPayExpress("bank");
					new APPayManager(page.context).bankPay(4);
				}
			} else {
				APCommonMethed.dismissWaitDialog();
				intent.setClass(page.context, APChannelActivity.class);
				page.context.startActivity(intent);
			}
		}
	}

	// 存储类型 3：进入账户充值页面或按快捷渠道支付
	static void startSaveAccount(APBuyPage page) {
		// The account-save path uses its own list and input screens for the two view cases.
		String expressPay = APChannelList.singleton().getExpressPay();
		Intent intent = new Intent();
		APDataInterface.singleton().setSaveType(3);
		APDataInterface.singleton().setPayExpress("");
		APDataInterface.singleton().setPreSaveNumber(APDataInterface.singleton().getSaveNumber());
		if (page.viewOption == AndroidPay.APLaunchRootViewOption.APPayGameListNumView) {
			APCommonMethed.dismissWaitDialog();
			intent.setClass(page.context, APSaveAccountListNumActivity.class);
			page.context.startActivity(intent);
		} else if (APDataInterface.singleton().getIsAmtChange()) {
			APCommonMethed.dismissWaitDialog();
			intent.setClass(page.context, APSaveAccountInputNumActivity.class);
			page.context.startActivity(intent);
		} else if (!page.payByAssignedChannel(3)) {
			// Only "cft" and "bank" are handled as express codes here; any other code opens the
			// channel list.
			if (expressPay != null && expressPay.length() != 0) {
				if (expressPay.equals("cft")) {
					APDataInterface.singleton().setPayExpress("cft");
					new APPayManager(page.context).tenpayPay(3);
				} else if (expressPay.equals("bank")) {
					APDataInterface.singleton().setPayExpress("bank");
					new APPayManager(page.context).bankPay(3);
				} else {
					APCommonMethed.dismissWaitDialog();
					intent.setClass(page.context, APChannelActivity.class);
					page.context.startActivity(intent);
				}
			} else {
				APCommonMethed.dismissWaitDialog();
				intent.setClass(page.context, APChannelActivity.class);
				page.context.startActivity(intent);
			}
		}
	}


    /**
     * getEnv must return non-null, since equals is called on it directly.
     */
    public void getBuyInfo(int buyType, String productId) {
    	this.buyType = buyType;
    	this.productId = productId;
    	
		String envStr = APAppDataInterface.singleton().getEnv();

		String waitMsg = "";
		// "test" shows the sandbox message with the version; every other value shows the normal
		// message.
		if (envStr.equals("test")) {
			waitMsg = "正在进入沙箱支付环境" + "\n版本号:" + APCommMethod.getVersion();
		} else {
			waitMsg = "正在进入安全支付环境";
		}

		APDataInterface.singleton().setDataValid(true);

		// 显示等待对话框
		APCommonMethed.showWaitDialog(context, waitMsg);

		// If both keys are non-empty, buy info is requested at once. Otherwise the keys are
		// fetched first, and ChangeKeyCallback receives this page with its buyType and productId
		// already stored.
		if (APAppDataInterface.singleton().getSecretKey().length() > 0
				&& APAppDataInterface.singleton().getCryptoKey().length() > 0) {
			requestBuyInfo();
		} else {
			new APGetKeyManager(context).changeKey(new ChangeKeyCallback(this));
		}
    }
	
	/**
	 * Registers a home-key listener that holds both this page and the given context.
	 */
	public void setHomeKeyReprot(Context context) {
		HomeWatcher.singleton(context).setOnHomePressedListener(new HomePressedCallback(this, context));
	}
}
