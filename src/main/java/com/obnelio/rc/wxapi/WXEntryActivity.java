/*
 * Receives the WeChat login callback through the SDK. It forwards its launching intent, and for a
 * granted authorization reply it posts the code in a WechatRespEvent on the event bus before
 * closing itself.
 */
package com.obnelio.rc.wxapi;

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

/**
 * 微信登录
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public IWXAPI api;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);//生命周期
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // The SDK reads the intent and dispatches to onReq or onResp below.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public final void onReq(final BaseReq baseReq) {
    }

    @Override
    public final void onResp(BaseResp baseResp) {

        if (baseResp instanceof SendAuth.Resp && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {//类型强行转化
            String code = ((SendAuth.Resp) baseResp).code; //可以获取code 进行网络请求
            WechatRespEvent event = new WechatRespEvent();
            event.setLoginSuccess(code);
            LiveEventBus.get(WechatRespEvent.class).post(event);
        }
        // Reached for every response type, so any reply closes the activity.
        if (!isFinishing()) {
            finish();
        }
    }

}
