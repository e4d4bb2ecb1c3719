/*
 * Passes WeChat Pay results sent to this activity on to the pay package screen. Both onCreate and
 * onNewIntent hand the intent to the WeChat API object, which calls onResp; a payment response's
 * error code goes into an extra for that screen before this activity finishes.
 */
package language.chat.meet.talk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obdario.verinland.page.PayPackageActivity;
import com.obdario.verinland.pay.WeChatPayHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
    private IWXAPI wxApi ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeChatPayHelper instance = WeChatPayHelper.INSTANCE;
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxApi.handleIntent(getIntent(), this);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls see the newest launch.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i("wx", resp.getType()+"");
		// Responses of any other type are only logged.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			Log.d("wx", "onPayFinish,errCode=" + resp.errCode);
			Intent intent =  new  Intent(this, PayPackageActivity.class);
			intent.putExtra("ARG_PAY_STATUS", resp.errCode);
			// If the package screen is already in the task, the activities above it are cleared so
			// it comes to the front.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			
        }
	}
	@Override
	public void onReq(BaseReq req) {
		
	}
}
