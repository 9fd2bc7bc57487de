/*
 * Wraps one string payload. data is set in the constructor and never reassigned inside this class.
 */
package com.welnerio.cl.yj.evenbus;

/** 推送消息事件，经 EventBus 送到打开的页面 */
public class UmengCenter {

    private String data;

    public UmengCenter(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
