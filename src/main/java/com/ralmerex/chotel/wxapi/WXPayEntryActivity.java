/*
 * Receives WeChat payment results. The API handles the launching intent or any later one and calls
 * onResp, which closes this screen and shows a result toast. On success it routes by the "payType"
 * preference stored before payment: the goods order list, the hotel order list, or a member
 * refresh for a recharge. The preference is then removed.
 */
package com.ralmerex.chotel.wxapi;

import android.content.Intent;
import android.text.TextUtils;

import com.ralmerex.chotel.R;
import com.ralmerex.chotel.base.TitleBarActivity;
import com.ralmerex.chotel.hotel.HotelOrderActivity;
import com.ralmerex.chotel.member.MyRechargeActivity;
import com.ralmerex.chotel.order.OrderPayActivity;
import com.ralmerex.chotel.product.GoodsOrderActivity;
import com.ralmerex.chotel.util.ActivityStack;
import com.ralmerex.chotel.util.CommonUtils;
import com.ralmerex.chotel.util.UserPrefs;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends TitleBarActivity implements
		IWXAPIEventHandler {
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI wxApi;

	@Override
	protected void initData() {

	}

	@Override
	protected void initParams() {
		// handleIntent parses the intent and calls back this object's onReq or onResp.
		wxApi = WXAPIFactory.createWXAPI(activity, "YOUR_WEIXIN_APP_ID");
        wxApi.handleIntent(getIntent(), this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent current when a result reaches an instance that already exists.
		setIntent(intent);
        wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		CommonUtils.logMessage("onPayFinish, errCode = " + resp.errCode);
		// finish only schedules closing; the toasts and activity starts below still run.
		finish();
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if(resp.errCode==BaseResp.ErrCode.ERR_OK){
				CommonUtils.showToast(R.string.pay_success);

				String payType=UserPrefs.getString("payType");
				CommonUtils.logMessage("payType>>>"+payType);

				// Each successful payment closes the payment screen, whatever the payType.
				ActivityStack.getInstance().finishActivitiesOf(OrderPayActivity.class);

				// An empty or unknown payType gets only the toast and the closed payment screen.
				if(!TextUtils.isEmpty(payType)&&"order".equals(payType)){
					Intent intent=new Intent(activity,GoodsOrderActivity.class);
					startActivity(intent);
				}else if(!TextUtils.isEmpty(payType)&&"booking".equals(payType)){
					Intent intent=new Intent(activity,HotelOrderActivity.class);
					startActivity(intent);
				}else if(!TextUtils.isEmpty(payType)&&"recharge".equals(payType)){
					// Tells listeners for the member action to refresh, then closes the recharge
					// screen.
					sendBroadcast(new Intent("chotel.ACTION_MEMBER"));
					ActivityStack.getInstance().finishActivitiesOf(MyRechargeActivity.class);
				}

			}else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
				CommonUtils.showToast(R.string.pay_cancel);
			}else {
				CommonUtils.showToast(R.string.pay_fail);
			}
		}else{
			CommonUtils.showToast(R.string.pay_fail);
		}
		// Runs after success, cancel and failure alike, so a later payment never sees a stale
		// type.
		UserPrefs.removeKey("payType");
	}
}
