/*
 * Handles the WeChat SDK callback for a login authorization request. The activity hands its
 * launching intent to the SDK; when the reply grants authorization, the returned code is
 * posted on the event bus for the waiting screen, and the activity then closes.
 */
package com.dallavex.rc.wxapi;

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
        // handleIntent parses the intent and calls back onReq or onResp on this handler.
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
        // Runs for every response type, not only authorization, so the activity closes after any
        // reply.
        if (!isFinishing()) {
            finish();
        }
    }

}
