/*
 * Runs SignInActivity and SignUpActivity against the HTTP backend that TestSupport.startBackend
 * starts, and reads the SMS codes that backend sends from its outbox file. setUp clears the stored
 * users and resets Global.CurrentUser and Global.UserState, which are static and would otherwise
 * survive between tests. Each flow test uses a fresh random mobile from newMobile, so accounts
 * made by other tests or runs don't clash. registerDirect makes an account by calling the backend
 * itself, and sendCode puts sign-in into code mode and asks for a code. Replies arrive off the
 * main thread, so awaitStarted, awaitSms and TestSupport.idleMainUntil poll instead of asserting
 * at once. The other tests check input rules and the StringUtil, SMS and DES helpers without any
 * network.
 */
package com.welnerio.cl.yj.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welnerio.cl.yj.Global;
import com.welnerio.cl.yj.MainActivity;
import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.TestSupport;
import com.welnerio.cl.yj.model.SMS;
import com.welnerio.cl.yj.util.DES;
import com.welnerio.cl.yj.util.SettingHelper;
import com.welnerio.cl.yj.util.StringUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Sign in and sign up against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInUpTest {
    /**
     * The backend appends one "SMS <mobile> <text>" line here for each message it sends; sent()
     * reads them back.
     */
    private static final Path OUTBOX = Paths.get("target/backend/outbox.txt");
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        // SettingHelper keeps the first context's preferences for the whole JVM: clear what we read.
        SettingHelper.remove(app, "last_user");
        SettingHelper.remove(app, "current_user");
        Global.CurrentUser = null;
        // The tests later expect 1 after a successful login and -1 after a failed one.
        Global.UserState = 0;
    }

    /** The job: sign up with the code the stand-in sent, then sign in with that password. */
    @Test
    public void signUpThenSignInWithThatPassword() throws Exception {
        String mobile = newMobile();
        SignUpActivity up = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(up, R.id.et_usertel, mobile);
        up.findViewById(R.id.btn_send).performClick();
        // before = 0: the first SMS to this new mobile carries the sign-up code.
        String code = vcode(awaitSms(mobile, 0));
        type(up, R.id.et_code, code);
        type(up, R.id.et_password, "secret1");
        Button register = up.findViewById(R.id.btn_register);
        // Register is enabled only once the mobile, code and password are all filled.
        assertTrue(register.isEnabled());
        register.performClick();

        // A successful sign-up opens MainActivity and stores the user as JSON under current_user.
        assertEquals(MainActivity.class.getName(), awaitStarted(up).getComponent().getClassName());
        assertEquals(app.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        JSONObject user = new JSONObject(SettingHelper.get(app, "current_user", ""));
        assertEquals(mobile, user.getString("mobile"));

        SignInActivity in = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Sign-up stored the mobile as last_user, which sign-in reads to prefill its field.
        assertEquals(mobile, text(in, R.id.et_usertel)); // prefilled from last_user
        type(in, R.id.et_password, "secret1");
        in.findViewById(R.id.btn_login).performClick();

        assertEquals(WebActivity.class.getName(), awaitStarted(in).getComponent().getClassName());
        assertEquals(mobile, SettingHelper.get(app, "last_user", ""));
        // Sign-in writes "ua-" + mobile, mapping the mobile to the user's id.
        assertEquals(user.getString("id"), SettingHelper.get(app, "ua-" + mobile, ""));
        assertEquals(1, Global.UserState);
        assertEquals(mobile, Global.CurrentUser.getMobile());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndRestoresButton() throws Exception {
        String mobile = newMobile();
        registerDirect(mobile, "secret1");
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(a, R.id.et_usertel, mobile);
        type(a, R.id.et_password, "secret2");
        Button login = a.findViewById(R.id.btn_login);
        login.performClick();
        // While the request runs, the button shows login_loading; this is checked right after the
        // click, before any reply.
        assertEquals(app.getString(R.string.login_loading), login.getText().toString());

        // The failed reply re-enables the button; the toast carries the server's own message text.
        TestSupport.idleMainUntil(login::isEnabled);
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.login), login.getText().toString());
        assertEquals(-1, Global.UserState);
        // nextScreen skips permission requests, so null means no screen was opened.
        assertNull(nextScreen(a));
    }

    /** A known user, prefilled, switches to code mode and taps send with the given SMS permission. */
    private SignInActivity sendCode(String mobile, String permission) throws Exception {
        // The account exists and last_user is set, so sign-in prefills a valid mobile, which
        // enables send.
        registerDirect(mobile, "secret1");
        SettingHelper.set(app, "last_user", mobile);
        // The granted permission decides how the code comes back: RECEIVE_SMS through a broadcast,
        // READ_SMS through the inbox.
        shadowOf(app).grantPermissions(permission);
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        a.findViewById(R.id.tv_switch_signintype).performClick();
        Button send = a.findViewById(R.id.btn_send);
        assertTrue(send.isEnabled());
        send.performClick();
        return a;
    }

    /** Code mode: send, then the SMS the stand-in "sent" arrives as SMS_RECEIVED and logs in. */
    @Test
    public void codeSignInCompletedByDeliveredSms() throws Exception {
        String mobile = newMobile();
        SignInActivity a = sendCode(mobile, Manifest.permission.RECEIVE_SMS);
        // before = 1: the first SMS was registerDirect's sign-up code, so the second is the login
        // code.
        String sms = awaitSms(mobile, 1);

        // A GSM SMS-DELIVER TPDU of the text, behind an empty SMSC address (length byte 0).
        byte[] tpdu = SmsMessage.getSmsPdu(SmsManager.getDefaultSmsSubscriptionId(),
                SmsManager.STATUS_ON_ICC_UNREAD, null, "1069000088", sms, System.currentTimeMillis()).encodedMessage;
        // A new byte array is zero-filled, so pdu[0] already holds that length byte, and the TPDU
        // is copied in after it.
        byte[] pdu = new byte[tpdu.length + 1];
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // "pdus" and "format" are the extras that readers of an SMS_RECEIVED intent parse the
        // message from.
        intent.putExtra("pdus", new Object[] {pdu});
        intent.putExtra("format", SmsMessage.FORMAT_3GPP);
        app.sendBroadcast(intent);

        assertEquals(WebActivity.class.getName(), awaitStarted(a).getComponent().getClassName());
        // The code from the SMS was put into the password field before the login was sent.
        assertEquals(vcode(sms), text(a, R.id.et_password));
        // The one code is used once: no second login may fail after this one succeeded.
        long end = System.currentTimeMillis() + 1500;
        // idle() runs only what is already queued, and replies come from other threads, so the
        // looper is idled repeatedly for about 1.5 s of wall time.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A successful login leaves no toast, so any toast here would be from a failure.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(1, Global.UserState);
    }

    /** The SMS inbox as a phone's provider gives it: the newest message first. */
    public static class Inbox extends ContentProvider {
        /**
         * Static, so the test can set it after the provider has been created; every query reads
         * it.
         */
        static String body;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"address", "body"});
            cursor.addRow(new Object[] {"1069000088", body});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** With READ_SMS only, the code is read from the inbox when it changes, and logs in. */
    @Test
    public void codeSignInCompletedBySmsInTheInbox() throws Exception {
        String mobile = newMobile();
        Robolectric.setupContentProvider(Inbox.class, "sms");
        SignInActivity a = sendCode(mobile, Manifest.permission.READ_SMS);
        // The body is set before notifyChange, so the query that the change triggers already sees
        // the code.
        Inbox.body = awaitSms(mobile, 1);
        app.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);

        assertEquals(WebActivity.class.getName(), awaitStarted(a).getComponent().getClassName());
        assertEquals(vcode(Inbox.body), text(a, R.id.et_password));
    }

    /** Login enabled for a valid mobile + 6+ char password, or a 6-digit code in code mode. */
    @Test
    public void loginButtonFollowsInputAndMode() {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Button login = a.findViewById(R.id.btn_login);
        EditText pwd = a.findViewById(R.id.et_password);
        // "12345678901" fails isMobileNO (a 12 prefix is rejected, see mobileNumberRule), so login
        // stays off even with a 6-char password.
        type(a, R.id.et_usertel, "12345678901");
        type(a, R.id.et_password, "secret");
        assertFalse(login.isEnabled());
        type(a, R.id.et_usertel, "13912345678");
        assertTrue(login.isEnabled());
        // Five characters is below the 6-character password minimum.
        type(a, R.id.et_password, "12345");
        assertFalse(login.isEnabled());

        TextView sw = a.findViewById(R.id.tv_switch_signintype);
        sw.performClick();
        // Code mode changes the hint to input_code, makes the field numeric, shows send and clears
        // what was typed.
        assertEquals(app.getString(R.string.input_code), pwd.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, pwd.getInputType());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_send).getVisibility());
        assertEquals("", pwd.getText().toString());
        // Seven digits is not exactly six, so login stays off.
        type(a, R.id.et_password, "1234567");
        assertFalse(login.isEnabled());
        type(a, R.id.et_password, "12345");
        assertFalse(login.isEnabled());

        sw.performClick();
        assertEquals(app.getString(R.string.enter_password), pwd.getHint().toString());
        assertEquals(View.GONE, a.findViewById(R.id.btn_send).getVisibility());
        // Back in password mode, six characters are enough.
        type(a, R.id.et_password, "123456");
        assertTrue(login.isEnabled());
    }

    /** Empty fields toast please_account; without a network nothing is posted. */
    @Test
    public void loginNeedsFieldsAndNetwork() {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        Button login = a.findViewById(R.id.btn_login);
        // With both fields empty, please_account is shown before the network is checked.
        login.performClick();
        assertEquals(app.getString(R.string.please_account), ShadowToast.getTextOfLatestToast());

        type(a, R.id.et_usertel, "13912345678");
        type(a, R.id.et_password, "secret1");
        // A null active network means no connection; nothing is posted, so the button keeps its
        // normal label and stays enabled.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.performClick();
        assertEquals(app.getString(R.string.network_isnot_available), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.login), login.getText().toString());
        assertTrue(login.isEnabled());
    }

    /** Without last_user the phone's own number is used, +86 stripped, with its known avatar. */
    @Test
    public void prefillFromPhoneNumber() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A line number with the +86 prefix; the activity strips it to the 11-digit mobile.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+8613812345678");
        // With a ua- entry present for this number, the avatar view gets tag "1".
        SettingHelper.set(app, "ua-13812345678", "42");
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertEquals("13812345678", text(a, R.id.et_usertel));
        // A valid prefilled mobile enables send straight away.
        assertTrue(a.findViewById(R.id.btn_send).isEnabled());
        assertEquals("1", a.findViewById(R.id.iv_avatar).getTag());
    }

    /** Sign-up refuses a bad mobile, a missing code, a missing password, in that order. */
    @Test
    public void signUpChecksBeforePosting() {
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        Button register = a.findViewById(R.id.btn_register);
        // Ten digits fails the mobile check, which comes first even though the code and password
        // are filled.
        type(a, R.id.et_usertel, "1391234567");
        type(a, R.id.et_code, "123456");
        type(a, R.id.et_password, "secret1");
        register.performClick();
        assertEquals(app.getString(R.string.please_register), ShadowToast.getTextOfLatestToast());

        type(a, R.id.et_usertel, "13912345678");
        type(a, R.id.et_code, "");
        register.performClick();
        assertEquals(app.getString(R.string.get_verification_code), ShadowToast.getTextOfLatestToast());

        type(a, R.id.et_code, "123456");
        type(a, R.id.et_password, "");
        register.performClick();
        assertEquals(app.getString(R.string.core_information), ShadowToast.getTextOfLatestToast());
        // The label never changed to a loading text, because nothing was posted.
        assertEquals(app.getString(R.string.register), register.getText().toString());
        assertNull(nextScreen(a));
    }

    @Test
    public void mobileNumberRule() {
        // 11 digits starting with 13 or 19 pass; a 12 prefix, 10 or 12 digits, a +86 prefix and
        // null all fail.
        assertTrue(StringUtil.isMobileNO("13912345678"));
        assertTrue(StringUtil.isMobileNO("19912345678"));
        assertFalse(StringUtil.isMobileNO("12912345678"));
        assertFalse(StringUtil.isMobileNO("1391234567"));
        assertFalse(StringUtil.isMobileNO("139123456789"));
        assertFalse(StringUtil.isMobileNO("+8613912345678"));
        assertFalse(StringUtil.isMobileNO(null));
    }

    @Test
    public void vcodeIsFirstRunOfExactlySixDigits() {
        // The code is kept as a string, so its leading zero survives.
        assertEquals("012345", new SMS("1069", "【VTEAM】您的验证码是012345").getVCode());
        // 1234567 has seven digits and is skipped; 654321 is the first run of exactly six, and the
        // later 123456 is ignored.
        assertEquals("654321", new SMS("1069", "订单1234567，验证码654321，5分钟内123456有效").getVCode());
        // A five-digit run is no code, so null.
        assertNull(new SMS("1069", "【VTEAM】验证码12345").getVCode());
    }

    @Test
    public void md5IsLowerHexWithLeadingZeros() {
        // The digest is 32 lower-case hex characters.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", DES.md5("123456"));
    }

    // ---- helpers ----

    private static String newMobile() {
        // %08d zero-pads to 8 digits, so the result always has 11 digits starting with 139 and
        // passes isMobileNO.
        return "139" + String.format("%08d", new Random().nextInt(100_000_000));
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static String vcode(String sms) {
        // The sender plays no part in finding the code, so it is left empty.
        return new SMS("", sms).getVCode();
    }

    /** The next screen a started, skipping the permission requests; null when none. */
    private static Intent nextScreen(Activity a) {
        // Each call removes an intent from the shadow's queue; intents with no component, such as
        // permission requests, are skipped.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) {
                return i;
            }
        }
        return null;
    }

    private static Intent awaitStarted(Activity a) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent, since nextScreen has already removed
        // it from the queue.
        TestSupport.idleMainUntil(() -> (next[0] = nextScreen(a)) != null);
        return next[0];
    }

    /** The SMS texts the stand-in "sent" to mobile (its outbox lines "SMS <mobile> <text>"). */
    private static List<String> sent(String mobile) {
        List<String> texts = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(OUTBOX, StandardCharsets.UTF_8)) {
                if (line.startsWith("SMS " + mobile + " ")) {
                    // "SMS " is 4 characters, plus 1 for the space after the mobile; for an
                    // 11-digit mobile the text starts at index 16.
                    texts.add(line.substring(mobile.length() + 5));
                }
            }
        } catch (Exception ignored) {
            // not written yet
        }
        // A missing outbox, before the first SMS, gives an empty list, so waiters keep polling.
        return texts;
    }

    /** Waits for the (before+1)-th SMS sent to mobile and returns its text. */
    private static String awaitSms(String mobile, int before) throws InterruptedException {
        TestSupport.idleMainUntil(() -> sent(mobile).size() > before);
        // get(before) is zero-based, so it returns the (before+1)-th message.
        return sent(mobile).get(before);
    }

    /** A user made on the stand-in directly (its code from the outbox), for the sign-in tests. */
    private static void registerDirect(String mobile, String password) throws Exception {
        call("GET", "https://app.example/signup/vcode.json?mamo=" + mobile, null);
        // The mobile is new, so the first SMS sent to it is this sign-up code.
        String code = vcode(sent(mobile).get(0));
        // The password is sent as its DES.md5 digest, and the code is URL-encoded into the form
        // body.
        String body = call("POST", "https://app.example/signup.json", "mamo=" + mobile + "&password="
                + DES.md5(password) + "&vcode=" + URLEncoder.encode(code, "UTF-8"));
        // 100200 is the reply code this test treats as a successful sign-up.
        assertEquals(100200, new JSONObject(body).getInt("code"));
    }

    private static String call(String method, String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // A form turns the request into one with a url-encoded body; GET passes null and sends
        // none.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection throws on an HTTP error status here, so a failed call ends the test
        // with an exception.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Once the code countdown has ended, editing the mobile leaves send enabled, in sign-in and sign-up. */
    @Test
    public void codeCanBeSentAgainAfterTheCountdown() throws Exception {
        SignInActivity in = sendCode(newMobile(), Manifest.permission.RECEIVE_SMS);
        SignUpActivity up = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        type(up, R.id.et_usertel, newMobile());
        up.findViewById(R.id.btn_send).performClick();
        for (Activity a : new Activity[] {in, up}) {
            Button send = a.findViewById(R.id.btn_send);
            // The send label starts with "(" while the countdown runs; waiting for it makes sure
            // both countdowns have started.
            TestSupport.idleMainUntil(() -> send.getText().toString().startsWith("("));
        }
        // Moves the main looper's clock 4 minutes ahead, past the end of both countdowns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        for (Activity a : new Activity[] {in, up}) {
            // Setting the same text again fires the text watchers, which decide again whether send
            // is enabled.
            type(a, R.id.et_usertel, text(a, R.id.et_usertel));
            assertTrue(a.findViewById(R.id.btn_send).isEnabled());
        }
    }
}
