/*
 * Exercises HttpInvoker's blocking get, post, upload and download calls, and
 * MessageJsonHttpResponseHandler's rules for reply codes, against a local backend started by
 * TestSupport.startBackend. signUp drives the sign-up flow through one invoker, so the session
 * cookie its form post receives stays on that invoker for later calls. The first test runs its
 * calls in order and reuses the signed-up user id for the push binding, the upload owner and the
 * avatar download. The second test sends requests through HttpClientFactory clients and idles the
 * main looper until each Reply has recorded an outcome.
 */
package com.welnerio.cl.yj.comm.network.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.RequestParams;
import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.Constants;
import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.TestSupport;
import com.welnerio.cl.yj.util.DES;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** The blocking client and the loopj reply handler against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpInvokerTest {

    /** Signs a new number up with the code the stand-in "sent" (its outbox); the invoker keeps the session. */
    private static JSONObject signUp(HttpInvoker http, String mobile, String password) throws Exception {
        // Asks the backend to issue a verification code for the number; the code is then read from
        // the outbox file the backend writes, not from this reply.
        http.get("https://app.example/signup/vcode.json?mamo=" + mobile);
        String code = null;
        for (String line : Files.readAllLines(Paths.get("target/backend/outbox.txt"), UTF_8)) {
            if (line.contains(mobile)) {
                // Takes the last six characters of a matching line, so a line ending in 482913
                // gives "482913". The loop keeps scanning, so if the number appears on several
                // lines the last one wins.
                code = line.substring(line.length() - 6);
            }
        }
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("mamo", mobile);
        // The password is sent as DES.md5 of the plain text, the same form the password login in
        // the second test sends.
        form.put("password", DES.md5(password));
        form.put("vcode", code);
        return new JSONObject(http.post("https://app.example/signup.json", form));
    }

    private static String newMobile() {
        // "139" followed by the random int padded with zeros to eight digits, so nextInt returning
        // 42 gives "13900000042"; every result has eleven digits, and each call gives each test
        // its own account.
        return String.format("139%08d", new Random().nextInt(100_000_000));
    }

    @Test
    public void sessionUploadDownloadAndErrors() throws Exception {
        TestSupport.startBackend();
        HttpInvoker http = new HttpInvoker();
        // A form post that sets the session cookie, then a call that sends it back.
        String userId = signUp(http, newMobile(), "secret1").getJSONObject("user").getString("id");
        String push = "https://portal.example/uaaa/push?deviceToken=tok-" + userId;
        // Sent through the invoker that signed up, so it carries the session cookie. The assertion
        // after the next one repeats the call on a fresh HttpInvoker without that cookie and gets
        // 100401 instead of 100200.
        JSONObject bound = new JSONObject(http.get(push));
        assertEquals(100200, bound.getInt("code"));
        assertEquals("tok-" + userId, bound.getJSONObject("data").getString("deviceToken"));
        assertEquals(100401, new JSONObject(new HttpInvoker().get(push)).getInt("code"));
        // A form value with a space and an ampersand arrives whole.
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("deviceToken", "phone & pad");
        // post form-encodes the map, so the space and the ampersand have to be escaped for the
        // value to come back unchanged.
        String bind = http.post("https://portal.example/uaaa/push", token);
        assertEquals("phone & pad", new JSONObject(bind).getJSONObject("data").getString("deviceToken"));

        // Multipart upload: the file and the ownerId field; progress reaches the listener.
        File file = new File(App.getAppCacheDir(), "avatar.png");
        // 3000 random bytes from the fixed seed 7, so every run uploads the same content. The last
        // two are then set to CR LF, and the byte comparison after the download fails if the
        // transfer drops them.
        byte[] bytes = new byte[3000];
        new Random(7).nextBytes(bytes);
        bytes[2998] = '\r'; // a file that ends with a line break keeps it
        bytes[2999] = '\n';
        Files.write(file.toPath(), bytes);
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("ownerId", userId);
        final List<Long> sent = new ArrayList<>();
        final boolean[] waited = {false};
        String reply = http.upload("https://app.example/attachment/upload", fields, file.getPath(), "upfile",
                new HttpInvoker.UploadListener() {
                    public void completed() {
                    }

                    public void transferred(long totalLen) {
                        sent.add(totalLen);
                    }

                    public void waitServerResponse() {
                        waited[0] = true;
                    }
                });
        assertEquals(100200, new JSONObject(reply).getInt("code"));
        // The last transferred call reports the running total, which must equal the whole file
        // length of 3000. waitServerResponse must also have been called at least once.
        assertEquals(Long.valueOf(bytes.length), sent.get(sent.size() - 1));
        assertTrue(waited[0]);

        // Download to a file (missing folders made): the uploaded bytes come back, with progress.
        File saved = new File(App.getDownLoadDir(), "got/avatar.png");
        final int[] progress = {0, 0, 0};
        // download creates the missing "got" folder under the download directory and returns true
        // on success. The listener keeps the last bytesRead and fileSize, both expected to be
        // 3000, and counts completed calls, which must be exactly one.
        assertTrue(http.download(Constants.getAvatarUrl(userId), saved.getPath(), new HttpInvoker.DownloadListener() {
            public void cancel() {
            }

            public void progress(int bytesRead, int fileSize) {
                progress[0] = bytesRead;
                progress[1] = fileSize;
            }

            public void completed() {
                progress[2]++;
            }
        }));
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
        assertEquals(bytes.length, progress[0]);
        assertEquals(bytes.length, progress[1]);
        assertEquals(1, progress[2]);
        // For an owner with no avatar, download returns false rather than throwing, and it accepts
        // a null listener.
        assertFalse(http.download(Constants.getAvatarUrl("none-" + userId), saved.getPath() + ".2", null));
        assertNull(http.getBitmap("not a url"));

        // An interrupted upload fails and leaves the file in place.
        Thread.currentThread().interrupt();
        // With the interrupt flag set before the call, upload fails with IOException.
        // Thread.interrupted() in the catch also clears the flag, so later code on this thread
        // does not see it.
        try {
            http.upload("https://app.example/attachment/upload", fields, file.getPath(), "upfile", null);
            org.junit.Assert.fail("no IOException");
        } catch (IOException e) {
            assertTrue(Thread.interrupted() && file.exists());
        }

        try {
            // An unknown path throws HttpException, and getCode returns the HTTP status, 404 here.
            http.get("https://app.example/no/such/page");
            org.junit.Assert.fail("no HttpException");
        } catch (HttpException e) {
            assertEquals(404, e.getCode());
        }
    }

    /** Records what MessageJsonHttpResponseHandler hands on. */
    static class Reply extends MessageJsonHttpResponseHandler {
        /**
         * Reply records one outcome per request: succeed stores the JSON body, fail stores the
         * message, and both set done, which the test polls while idling the main looper.
         */
        JSONObject body;
        String message;
        boolean done;

        @Override
        public void succeed(JSONObject data) {
            body = data;
            done = true;
        }

        @Override
        public void fail(String message) {
            this.message = message;
            done = true;
        }
    }

    @Test
    public void messageHandlerCodeRules() throws Exception {
        TestSupport.startBackend();
        String mobile = newMobile();
        signUp(new HttpInvoker(), mobile, "secret2");
        // Clears the static cookie left by signUp, so the startsWith check below can only pass if
        // the login reply sets it again.
        HttpClientFactory.Cookie = null;

        RequestParams login = new RequestParams();
        login.put("t", "1");
        login.put("mamo", mobile);
        login.put("password", DES.md5("secret2"));
        final Reply ok = new Reply(), refused = new Reply(), missing = new Reply();
        // The password login. A success hands the whole body, including the user object, to
        // succeed.
        HttpClientFactory.create().post("https://api.example/uaaa/login/password", login, ok);
        // 100400, just past the success range, with the server's message.
        HttpClientFactory.create().get("https://app.example/signup/vcode.json?mamo=123", refused);
        // HTTP 404 with a text body: onFailure.
        HttpClientFactory.create().get("https://app.example/no/such/page", missing);
        // Callbacks run on the main looper, so the test keeps idling it until all three replies
        // have finished, in whatever order they arrive.
        TestSupport.idleMainUntil(() -> ok.done && refused.done && missing.done);

        assertEquals(100200, ok.body.getInt("code"));
        assertEquals(mobile, ok.body.getJSONObject("user").getString("mobile"));
        assertTrue(HttpClientFactory.Cookie.startsWith("SESSION="));
        assertEquals("手机号码格式不正确", refused.message);
        assertEquals(App.string(R.string.error), missing.message);

        // A body code of 404 (the stand-in answers unknown paths with HTTP 404 instead).
        Reply notHave = new Reply();
        // Calls onSuccess directly with HTTP 200 and a body whose code is 404. The handler reports
        // the not_have string rather than the body's "x".
        notHave.onSuccess(200, new Header[0], new JSONObject().put("code", 404).put("message", "x"));
        assertEquals(App.string(R.string.not_have), notHave.message);
    }
}
