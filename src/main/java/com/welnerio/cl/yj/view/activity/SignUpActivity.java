/*
 * Drives phone-number sign-up. It prefills the number from the device when READ_PHONE_STATE is
 * granted, then requests a verification code. It then posts the number, the DES.md5 of the
 * password and the code to the sign-up endpoint. While a code is pending, an SMS broadcast
 * receiver and an SMS content observer both watch for a message containing "VTEAM"; whichever
 * reports a six-digit code first unregisters both, fills the code field and submits if the
 * register button ends up enabled. Text watchers and validate() keep btn_send and btn_register
 * enabled only for well-formed input, and the MyCount timer blocks resending for 180 seconds.
 */
package com.welnerio.cl.yj.view.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.Global;
import com.welnerio.cl.yj.MainActivity;
import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.comm.network.http.HttpClientFactory;
import com.welnerio.cl.yj.comm.network.http.MessageJsonHttpResponseHandler;
import com.welnerio.cl.yj.log.AppLogger;
import com.welnerio.cl.yj.model.SMS;
import com.welnerio.cl.yj.model.User;
import com.welnerio.cl.yj.model.areas.JsonAreaManager;
import com.welnerio.cl.yj.observer.SMSContentObserver;
import com.welnerio.cl.yj.receiver.SMSIntercepterReceiver;
import com.welnerio.cl.yj.util.ActivityUtil;
import com.welnerio.cl.yj.util.DES;
import com.welnerio.cl.yj.util.Hardware;
import com.welnerio.cl.yj.util.SettingHelper;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class SignUpActivity extends BaseActivity implements View.OnClickListener  {

    private ImageView img_back;
    private Button btn_send;
    private Button btn_register;
    private EditText et_usertel;
    private EditText et_password;
    private EditText et_code;
    /**
     * Resend cooldown timer, non-null from the first successful code request until its onFinish
     * runs; validate() and the register fail() callback read it to keep btn_send disabled during
     * the countdown.
     */
    private MyCount myCount;
    private TextView txt_title;
    private TextView tv_right;

    /**
     * Matched in onRequestPermissionsResult to start the SMS listeners; the phone-state request in
     * binddata uses the literal code 10 instead.
     */
    public static final int PERMISSIONS_REQUEST_READ_SMS = 101;//读短信请求码
    
    /** 短信广播监听*/
    SMSIntercepterReceiver smsreceiver = null;
    /**
     * Null means not registered; registerSmsObserver checks both fields for null, so repeated send
     * taps never register a second receiver or observer.
     */
    SMSContentObserver smsContentObserver = null;

    /**
     * This is the handler given to SMSIntercepterReceiver; a message with what 0 carries an SMS
     * object under the key "sms" in its data bundle, and any other message is ignored.
     */
    private Handler handler = new Handler(new Handler.Callback() {
            @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == 0) {
                SMS sms = (SMS) msg.getData().getSerializable("sms");
                
                // Only messages containing "VTEAM" are considered, and the extracted code must be
                // exactly six digits: "123456" passes, while "12345" or "12a456" are ignored and
                // both listeners stay registered.
                if (sms != null && StringUtil.isNotNullOrEmpty(sms.getContent()) && sms.getContent().contains("VTEAM") ) {
                    String vcode = sms.getVCode();
                    
                    if(StringUtil.isNotNullOrEmpty(vcode) && StringUtil.isNumber(vcode) && vcode.length() == 6){
                        // Both sources are torn down before the field is filled, so the same
                        // message arriving through the other source cannot fill the field and
                        // submit a second time.
                        if (smsreceiver != null) {
                            //注销监听短信receiver
                            unregisterReceiver(smsreceiver);
                            smsreceiver = null;
                        }
                        
                        if(smsContentObserver!=null){
                            smsContentObserver.unregister();
                            smsContentObserver = null;
                        }

                        // setText fires TextChange on et_code, which recomputes btn_register;
                        // validate() additionally refreshes btn_send and covers the phone check.
                        et_code.setText(vcode);
                        validate();
                        
                        // Submits automatically only when the number is valid, the code has six
                        // characters and the password at least six; otherwise the user finishes by
                        // tapping register.
                        if(btn_register.isEnabled()){
                            register();
                        }
                    }
                }
            }
            
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for a plain Handler.
            return false;
        }
    });
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register);
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void findviews() {
        txt_title = findViewById(R.id.tv_title);
        txt_title.setText(R.string.register);
        img_back = findViewById(R.id.iv_titlebar_left);
        img_back.setVisibility(View.VISIBLE);
        img_back.setImageResource(R.drawable.logo);

        tv_right = findViewById(R.id.tv_titlebar_right);
        tv_right.setText(getString(R.string.login));
        tv_right.setVisibility(View.VISIBLE);
        btn_send = findViewById(R.id.btn_send);
        btn_register = findViewById(R.id.btn_register);
        et_usertel = findViewById(R.id.et_usertel);
        et_password = findViewById(R.id.et_password);
        et_code = findViewById(R.id.et_code);
    }

    @Override
    protected void binddata() {
        
        // Stays empty when the permission is missing or the lookup throws, in which case nothing
        // is prefilled.
        String mobile = "";
        
        String permission = "android.permission.READ_PHONE_STATE";
        
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            
            // The result arrives in onRequestPermissionsResult with code 10, which repeats the
            // prefill logic below once the permission is granted.
            ActivityCompat.requestPermissions(this, new String[] { permission }, 10);
        }
        else{
            try{
                mobile = Hardware.getPhoneNumber(this);
            }
            catch(Exception ex){
                
            }
        }
        if(StringUtil.isNotNullOrEmpty(mobile)){
            // A "+86" prefix followed by 11 digits leaves just the 11 digits, which is the length
            // validate() requires.
            if(mobile.startsWith("+86")){
                mobile = mobile.substring(3);
            }
            
            if(StringUtil.isMobileNO(mobile)){
                et_usertel.setText(mobile);
                btn_send.setEnabled(true);
            }
        }
        
        // Register always starts disabled; only the text watchers and validate() can enable it.
        btn_register.setEnabled(false);
    }
    @Override
    protected void setlisteners() {
        btn_send.setOnClickListener(this);
        btn_register.setOnClickListener(this);
        tv_right.setOnClickListener(this);
        findViewById(R.id.tv_issues).setOnClickListener(this);
        
        // Phone edits use TelTextChange, which runs the full validate() including btn_send, while
        // password and code edits use TextChange, which only touches btn_register.
        et_usertel.addTextChangedListener(new TelTextChange());
        et_password.addTextChangedListener(new TextChange());
        et_code.addTextChangedListener(new TextChange());
    }
    @Override
    public void onClick(View view) {
        
        switch (view.getId()) {
        
        case R.id.btn_send: {
            sendvcode();
        }
            break;

        case R.id.btn_register: {
            register();
        }
            break;
            
        case R.id.tv_titlebar_right: {
            startActivity(new Intent(this, SignInActivity.class));
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            // Finishing means Back from the sign-in screen does not return here.
            finish();
        }
            break;

        default:
            break;
        }

    }
    @Override
    public void onPause() {
        // Listeners are removed whenever the activity leaves the foreground and, being registered
        // only from sendvcode or a READ_SMS grant, are not restored on resume; the code must then
        // be typed or requested again.
        super.onPause();
        
        if (smsreceiver != null) {
            //注销监听短信receiver
            unregisterReceiver(smsreceiver);
            smsreceiver = null;
        }
        
        if(smsContentObserver!=null){
            smsContentObserver.unregister();
            smsContentObserver = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps onTick and onFinish from touching the button after the activity is
        // gone.
        if (myCount != null) {
            myCount.cancel();
        }
        super.onDestroy();
    }
    /**
     * Checks run in order: number format, then empty code, then any empty field, so an empty
     * password is only caught by the third check.
     */
    private void register() {
        String mobile = et_usertel.getText().toString();
        String password = et_password.getText().toString();
        String vcode = et_code.getText().toString();
        
        if (!StringUtil.isMobileNO(mobile)) {
            ToastUtil.showLongToast(this, getString(R.string.please_register));
            return;
        }
        
        if (TextUtils.isEmpty(vcode)) {
            ToastUtil.showLongToast(this, getString(R.string.get_verification_code));
            return;
        }
        
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(password) || TextUtils.isEmpty(vcode)) {
            ToastUtil.showLongToast(this, getString(R.string.core_information));
            return;
        }

        // Both buttons stay disabled while the request is in flight to block double submission;
        // fail() restores them.
        btn_register.setText(R.string.registering);
        btn_register.setEnabled(false);
        btn_send.setEnabled(false);

        RequestParams param = new RequestParams();
        param.put("mamo", mobile);
        // Only the result of DES.md5 on the password is put in the params, never the typed text.
        param.put("password", DES.md5(password));
        param.put("vcode", vcode);
        HttpClientFactory.create().post("https://app.example/signup.json", param, new MessageJsonHttpResponseHandler() {

            @Override
            public void succeed(JSONObject jObject) {

                try {

                    // A missing or malformed "user" object throws JSONException, which is only
                    // logged, and the activity stays open.
                    JSONObject jUser = jObject.getJSONObject("user");
                    // The raw JSON is saved under "current_user" before parsing;
                    // Global.CurrentUser must be set before useravatar(), which reads its mobile
                    // and id.
                    SettingHelper.set(App.getContext(), "current_user", jUser.toString());
                    User user = new User();
                    user.parse(jUser);
                    Global.CurrentUser = user;
                    
                    // 登录默认地址加载
                    JsonAreaManager.getInstance().load();

                    Global.UserState = 1;
                    useravatar();
                    ActivityUtil.start(SignUpActivity.this, MainActivity.class);
                    ToastUtil.showLongToast(getString(R.string.register_success));
                    SignUpActivity.this.finish();

                }
                catch (JSONException e) {
                    AppLogger.e(e.getMessage());
                }
                finally {
                    // Runs after both a successful parse and a JSONException, and touches only the
                    // broadcast receiver.
                    if (smsreceiver != null) {
                        //注销监听短信receiver
                        unregisterReceiver(smsreceiver);
                        smsreceiver = null;
                    }
                }

            }

            @Override
            public void fail(String message) {
                ToastUtil.showLongToast(message);
                btn_register.setText(R.string.register);
                btn_register.setEnabled(true);
                // Send is re-enabled only when no countdown is running, so a failed registration
                // does not cut the resend cooldown short.
                btn_send.setEnabled(myCount == null); 
                
                if (smsreceiver != null) {
                    //注销监听短信receiver
                    unregisterReceiver(smsreceiver);
                    smsreceiver = null;
                }
            }
        });

    }

    /**
     * Called only once READ_SMS is granted, either directly from sendvcode or from the permission
     * callback; each listener is created only if its field is null.
     */
    private void registerSmsObserver(){
        
        if(smsreceiver==null){
            smsreceiver = new SMSIntercepterReceiver(handler);

            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");

            registerReceiver(smsreceiver, filter);
        }
        
        
        if(smsContentObserver==null){
            smsContentObserver = new SMSContentObserver(this);
            
            // Applies the same "VTEAM" and six-digit test as the handler, tears down both sources,
            // fills the code and submits when btn_register is enabled.
            smsContentObserver.register(new SMSContentObserver.MessageListener() {
                
                @Override
                public void OnReceived(SMS sms) {
                    if (sms != null && StringUtil.isNotNullOrEmpty(sms.getContent()) && sms.getContent().contains("VTEAM") ) {
                        String vcode = sms.getVCode();
                        
                        if(StringUtil.isNotNullOrEmpty(vcode) && StringUtil.isNumber(vcode) && vcode.length() == 6){
                            if (smsreceiver != null) {
                                //注销监听短信receiver
                                unregisterReceiver(smsreceiver);
                                smsreceiver = null;
                            }
                            
                            if(smsContentObserver!=null){
                                smsContentObserver.unregister();
                                smsContentObserver = null;
                            }

                            et_code.setText(vcode);
                            validate();
                            
                            if(btn_register.isEnabled()){
                                register();
                            }
                        }
                    }
                }
            });
        }
    }

    
    /**
     * 重写执行回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {


        // A denied READ_SMS request leaves no listeners, so the code must be typed by hand; a
        // denied phone-state request leaves the field empty.
        if(requestCode == PERMISSIONS_REQUEST_READ_SMS){

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                registerSmsObserver();
            }
        }else if (requestCode == 10) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Repeats the binddata prefill now that READ_PHONE_STATE has been granted.
                String mobile = Hardware.getPhoneNumber(this);
                if(StringUtil.isNotNullOrEmpty(mobile)){
                    if(mobile.startsWith("+86")){
                        mobile = mobile.substring(3);
                    }

                    if(StringUtil.isMobileNO(mobile)){
                        et_usertel.setText(mobile);
                        btn_send.setEnabled(true);
                    }
                }

                btn_register.setEnabled(false);
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /*
    * 发送验证码
    * */
    private void sendvcode() {
        // Disabled at once to block repeated taps; fail() re-enables it, or MyCount.onFinish after
        // a successful request.
        btn_send.setEnabled(false);
        
        String mobile = et_usertel.getText().toString();

        String permission = "android.permission.READ_SMS";

        // When the permission is already held, the listeners are registered before the request
        // goes out; otherwise they start only when the grant callback arrives.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            registerSmsObserver();
        }
        else{
            ActivityCompat.requestPermissions(this, new String[] { permission }, PERMISSIONS_REQUEST_READ_SMS);
        }

        RequestParams param = new RequestParams();
        param.put("mamo", mobile);

        HttpClientFactory.create().get("https://app.example/signup/vcode.json", param, new MessageJsonHttpResponseHandler() {

            @Override
            public void succeed(JSONObject jObject) {

                // The timer is created once and reused; because onFinish nulls myCount, a later
                // success builds a new one. 180000 ms with 1000 ms ticks gives a countdown of
                // about 180 seconds in whole-second steps.
                if (myCount == null) {
                    myCount = new MyCount(180000, 1000);
                }

                myCount.start();

            }

            @Override
            public void fail(String message) {
                
                // No code is expected after a failed request, so both listeners are removed and
                // send is re-enabled for a retry.
                if (smsreceiver != null) {
                    //注销监听短信receiver
                    unregisterReceiver(smsreceiver);
                    smsreceiver = null;
                }
                
                if(smsContentObserver!=null){
                    smsContentObserver.unregister();
                    smsContentObserver = null;
                }
                
                ToastUtil.showLongToast(message);
                btn_send.setEnabled(true);
            }
        });

    }
    
    /*
   * 验证按钮状态
   * */
    private void validate() {
        // The number must be 11 characters and pass isMobileNO, the code exactly 6 characters, and
        // the password at least 6. For example, a 10-digit number disables both buttons.
        boolean mobile = et_usertel.getText().length() == 11 && StringUtil.isMobileNO(et_usertel.getText().toString());
        
        boolean vcode = et_code.getText().length() == 6;
        
        boolean password = et_password.getText().length() >= 6;
        
        // Send needs a valid number and no running countdown; in every other case focus moves back
        // to the phone field.
        if(mobile && myCount == null){ 
            btn_send.setEnabled(true);
        } 
        else{ 
            et_usertel.requestFocus();  
            btn_send.setEnabled(false); 
        }
        
        if(password && vcode && mobile){ 
            btn_register.setEnabled(true);
        } 
        else{ 
            btn_register.setEnabled(false); 
        }
    }

    /**
     * onTick keeps send disabled and shows the remaining seconds; onFinish nulls myCount so
     * validate() and fail() see no cooldown, then restores the label.
     */
    private class MyCount extends CountDownTimer{ 
        
        public MyCount(long millisInFuture, long countDownInterval) { 
            super(millisInFuture, countDownInterval); 
        } 
         
        @Override 
        public void onFinish() { 
            myCount = null;
            btn_send.setEnabled(true); 
            btn_send.setText(R.string.send_verification_code); 
        } 
         
        @Override 
        public void onTick(long millisUntilFinished) { 
            btn_send.setEnabled(false); 
            // For example, millisUntilFinished 95400 shows "(95)秒".
            btn_send.setText("("+millisUntilFinished / 1000+")秒"); //设置倒计时时间 
        } 
     } 
    /**
     * 实现文本框改变的响应方法
     * 
     */
    class TextChange implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Same three tests as validate(), but only btn_register is updated, so editing the
            // password or code never changes btn_send; the non-short-circuit & gives the same
            // result here.
            boolean mobile = et_usertel.getText().length() == 11 && StringUtil.isMobileNO(et_usertel.getText().toString());
            
            boolean vcode = et_code.getText().length() == 6;
            
            boolean password = et_password.getText().length() >= 6;
            
            if(mobile & vcode & password){ 
                btn_register.setEnabled(true);
            } 
            else{ 
                btn_register.setEnabled(false); 
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }
    }

    class TelTextChange implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Phone edits need the full validate() because the number decides whether send is
            // available.
            validate();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
    }

    /**
     * Stores the user id under the key "ua-" plus the mobile (mobile X gives "ua-X") and saves the
     * mobile as "last_user".
     */
    public void useravatar(){
        SettingHelper.set(App.getContext(), "ua-"+Global.CurrentUser.getMobile(), Global.CurrentUser.getId());
        SettingHelper.set(App.getContext(), "last_user", Global.CurrentUser.getMobile());
    }
}
