/*
 * Posted on LiveEventBus by the WXEntryActivity callbacks when WeChat returns a login
 * authorization; carries the code for the screen that observes the bus.
 */
package com.zendetor.job.bean.event;

import com.jeremyliao.liveeventbus.core.LiveEvent;

public class WechatRespEvent implements LiveEvent {
    private String code;

    public void setLoginSuccess(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
