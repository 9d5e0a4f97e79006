/*
 * Uses Robolectric to check that each app flavour's WeChat callback activities react to responses
 * delivered the way the WeChat SDK delivers them. sendFromWeChat packs a response with
 * MMessageActV2 and catches the intent it starts. finishes then creates the target activity with
 * that intent, drains the main looper and reports whether the activity is finishing. The login
 * test watches LiveEventBus and expects each WXEntryActivity to post the code of a successful
 * SendAuth response, to leave the last posted code unchanged for a pay result or a cancelled
 * login, and to finish every time. The pay test expects WXPayEntryActivity to finish on a result,
 * whether it arrives at creation or through onNewIntent.
 */
package com.zendetor.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zaltatro.job.wxapi.WXPayEntryActivity;
import com.zendetor.job.bean.event.WechatRespEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackTest {

    /** Does the WeChat app's part: sends the response with the SDK and returns the started intent. */
    private static Intent sendFromWeChat(Class<?> target, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = target.getName();
        args.bundle = new Bundle();
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        resp.toBundle(args.bundle);
        // send reports false when it cannot hand the intent over; under Robolectric the start is
        // only recorded, so getNextStartedActivity returns it.
        assertTrue(MMessageActV2.send(app, args));
        return shadowOf(app).getNextStartedActivity();
    }

    private static boolean finishes(Class<? extends Activity> target, BaseResp resp) {
        Activity activity = Robolectric.buildActivity(target, sendFromWeChat(target, resp)).setup().get();
        // Runs work the activity queued on the main thread, such as bus deliveries, before
        // isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.isFinishing();
    }

    @Test
    public void loginCodeIsPostedByEveryFlavour() {
        List<String> codes = new ArrayList<>();
        LiveEventBus.get(WechatRespEvent.class).observeForever(e -> codes.add(e.getCode()));
        for (Class<? extends Activity> flavour : List.of(com.briberia.www.wxapi.WXEntryActivity.class,
                com.dallavex.rc.wxapi.WXEntryActivity.class, com.lanriza.wxapi.WXEntryActivity.class,
                com.obnelio.rc.wxapi.WXEntryActivity.class)) {
            SendAuth.Resp resp = new SendAuth.Resp();
            // Using the class name as the code makes each flavour's code distinct, so the last
            // entry shows which activity posted.
            resp.code = flavour.getName();
            assertTrue(finishes(flavour, resp));
            assertEquals(resp.code, codes.get(codes.size() - 1));
            SendAuth.Resp denied = new SendAuth.Resp();
            denied.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            for (BaseResp other : List.of(new PayResp(), denied)) {
                assertTrue(finishes(flavour, other));
                assertEquals(resp.code, codes.get(codes.size() - 1));
            }
        }
    }

    @Test
    public void payResultClosesTheActivityOnCreateAndOnNewIntent() {
        assertTrue(finishes(WXPayEntryActivity.class, new PayResp()));
        // An empty intent carries no response, so the activity must stay open until newIntent
        // delivers one.
        ActivityController<WXPayEntryActivity> controller =
                Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup();
        assertFalse(controller.get().isFinishing());
        controller.newIntent(sendFromWeChat(WXPayEntryActivity.class, new PayResp()));
        assertTrue(controller.get().isFinishing());
    }
}
