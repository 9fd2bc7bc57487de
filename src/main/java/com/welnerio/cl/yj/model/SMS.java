/*
 * Holds one text message's sender and body. It is Serializable because SMSIntercepterReceiver
 * passes it through a Bundle with putSerializable.
 */
package com.welnerio.cl.yj.model;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 短信：发送方与内容 */
public class SMS implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The lookarounds reject six digits inside a longer number. In "1234567 then 482913", the
     * seven-digit run is skipped and 482913 is found.
     */
    private static final Pattern VCODE = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");

    private String address;
    private String content;

    public SMS(String address, String content) {
        this.address = address;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    /** 内容中第一个 6 位数字验证码，没有时为 null */
    public String getVCode() {
        if (content == null) {
            return null;
        }
        Matcher matcher = VCODE.matcher(content);
        return matcher.find() ? matcher.group() : null;
    }
}
