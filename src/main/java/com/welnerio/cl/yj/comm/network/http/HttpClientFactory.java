/*
 * Every client comes from create, which applies the User-Agent and, if one is set, the Cookie
 * value current at the moment of the call. Clients built before Cookie changes keep the old
 * header. uploader starts from create and only lengthens the time-outs.
 */
package com.welnerio.cl.yj.comm.network.http;

import com.loopj.android.http.AsyncHttpClient;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.UAGenerator;

/**
 * Builds loopj clients that send the shared session cookie and the app's User-Agent.
 */
public class HttpClientFactory {
    /** The session cookie shared by native calls, downloads and WebViews; null or empty when signed out. */
    public static String Cookie;
    public static String USER_AGENT = UAGenerator.generate("Welnerio Android", "1.0");

    /** Upload time-outs in milliseconds: 15 s to connect, 5 minutes for the reply. */
    private static final int UPLOAD_CONNECT_TIMEOUT = 15000;
    private static final int UPLOAD_RESPONSE_TIMEOUT = 300000;

    public static AsyncHttpClient create() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(USER_AGENT);
        // A null or empty cookie adds no header, so requests made while signed out carry no
        // Cookie.
        if (StringUtil.isNotNullOrEmpty(Cookie)) {
            client.addHeader("Cookie", Cookie);
        }
        return client;
    }

    public static AsyncHttpClient uploader() {
        AsyncHttpClient client = create();
        client.setConnectTimeout(UPLOAD_CONNECT_TIMEOUT);
        client.setResponseTimeout(UPLOAD_RESPONSE_TIMEOUT);
        return client;
    }
}
