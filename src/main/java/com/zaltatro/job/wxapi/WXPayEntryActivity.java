/*
 * Handles WeChat SDK callbacks sent to this activity. The launching intent, and any later one
 * arriving through onNewIntent, goes to the SDK, which calls onResp; the activity then closes
 * without acting on the result.
 */
package com.zaltatro.job.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	public IWXAPI api;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "app_id");
		api.handleIntent(getIntent(), this);
    }

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent returning the newest intent rather than the launching one.
		setIntent(intent);
		api.handleIntent(intent, this);
	}
	@Override
	public final void onReq(BaseReq req) {
	}

	@Override
	public final void onResp(BaseResp resp) {
		resp.getType();

		finish();
	}

}
