/*
 * Turns the async HTTP library's JSON callbacks into two outcomes, succeed and fail, chosen by the
 * code field in the response body. A successful reply first copies its first Set-Cookie header
 * into HttpClientFactory's static Cookie field. Codes from 100200 to 100399 then call succeed, and
 * all other codes call fail. Transport failures and JSON parse errors go through error, which logs
 * them and reports a generic string resource.
 */
package com.welnerio.cl.yj.comm.network.http;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.log.AppLogger;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageJsonHttpResponseHandler extends JsonHttpResponseHandler {
    public abstract void succeed(JSONObject data);
    public abstract void fail(String message);

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
            for (Header header : headers) {
                if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                    HttpClientFactory.Cookie = header.getValue();
                    break;
                }
            }
            AppLogger.i(">>>>"+response.toString());
            int code = response.getInt("code");
            // succeed receives the whole response object, or null when the response has no "data"
            // key. For example, code 100200 with a "data" key passes the full JSON.
            if (code >= 100200 && code < 100400) {
                if (response.has("data")) {
                    succeed(response);
                } else {
                    succeed(null);
                }
            } else if (code == 404) {
                fail(App.string(R.string.not_have));
            } else {
                // A missing "message" key throws JSONException, which leads to error.
                fail(response.getString("message"));
            }
        } catch (JSONException e) {
            error(e);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        error(throwable);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        error(throwable);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        error(throwable);
    }

    public void error(Throwable e) {
        AppLogger.e(e);
        fail(App.string(R.string.error));
    }
}
