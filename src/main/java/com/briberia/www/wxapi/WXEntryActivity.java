/*
 * Receives callbacks from the WeChat SDK. On creation it builds an API handle for WX_APP_ID and
 * passes the launching intent to it, and the SDK then calls back onReq or onResp on this activity.
 * A granted authorization is passed on as a WechatRespEvent on LiveEventBus, and the activity
 * then closes itself.
 */
package com.briberia.www.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.zendetor.job.bean.event.WechatRespEvent;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    public IWXAPI wxApi;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        // handleIntent reads the SDK data in the intent and calls this handler, so it must run
        // after the handle is created.
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    final public void onReq(BaseReq baseReq) {
    }

    @Override
    final public void onResp(BaseResp baseResp) {
        // Only granted SendAuth responses post an event; any other just closes the activity.
        if (baseResp instanceof SendAuth.Resp && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            final String code = ((SendAuth.Resp) baseResp).code;
            WechatRespEvent respEvent = new WechatRespEvent();
            respEvent.setLoginSuccess(code);
            LiveEventBus.get(WechatRespEvent.class).post(respEvent);
        }
        // Skips finish when the activity is already closing, so it is not requested twice.
        if (isFinishing()) {
            return;
        }
        finish();
    }
}
