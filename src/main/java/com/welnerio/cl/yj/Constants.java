/*
 * Builds an avatar address by appending the user id to a fixed base.
 */
package com.welnerio.cl.yj;

/** 常量 */
public class Constants {

    /** 头像地址 */
    public static String getAvatarUrl(String userId) {
        return "https://app.example/avatar/" + userId;
    }
}
