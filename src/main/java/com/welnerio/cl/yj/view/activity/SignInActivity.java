/*
 * Runs the sign-in screen, which logs a user in with either a password or a six-digit SMS
 * verification code. binddata pre-fills the account field from the last signed-in number or from
 * the device's own number. Every text change runs validate, which enables the buttons, swaps the
 * avatar and may start login by itself. sendvcode asks for a code, starts a countdown, and
 * registers an SMS receiver and a content observer. Either listener can paste an incoming code and
 * sign in. After a successful login, useravatar records the number and user id that later pre-fill
 * this screen.
 */
package com.welnerio.cl.yj.view.activity;

import android.Manifest;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnerio.cl.yj.App;
import com.welnerio.cl.yj.Constants;
import com.welnerio.cl.yj.Global;
import com.welnerio.cl.yj.R;
import com.welnerio.cl.yj.comm.network.NetworkUtil;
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
import com.welnerio.cl.yj.util.ImageGetter;
import com.welnerio.cl.yj.util.SettingHelper;
import com.welnerio.cl.yj.util.StringUtil;
import com.welnerio.cl.yj.util.ToastUtil;
import com.welnerio.cl.yj.view.widget.ImageViewEx;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so the clicks of every control are routed through the single
 * onClick switch.
 */
public class SignInActivity extends BaseActivity implements View.OnClickListener {
	private TextView txt_title;
	private ImageView img_back;
	private TextView tv_right;
	private Button btn_login;
	private ImageViewEx iv_avatar;
	private Button btn_send;
	private TextView tv_switch_signintype;
	private EditText et_usertel;
	private EditText et_password;

	/**
	 * Each of these is non-null only while registered. Every teardown sets it back to null, and
	 * the register methods check for null, so nothing is registered or unregistered twice.
	 */
	SMSIntercepterReceiver smsreceiver = null;
	SMSContentObserver smsContentObserver = null;

	/**
	 * These request codes are matched in onRequestPermissionsResult so a later grant can still
	 * register the SMS listener that sendvcode could not.
	 */
	public static final int PERMISSIONS_REQUEST_READ_SMS = 101;
	public static final int PERMISSIONS_REQUEST_RECEIVE_SMS = 104;
	
	/**
	 * Non-null only while the resend countdown is running. validate checks for null before it
	 * re-enables the send button, and onFinish resets it.
	 */
	private MyCount mc = null;

	/**
	 * Sent as the "t" parameter of the login request and also decides how validate judges the
	 * second field.
	 */
	private int signin_type = TYPE_SIGNIN_PASSWORD;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_login);

		super.onCreate(savedInstanceState);
	}

	protected void findviews() {
		txt_title = this.findViewById(R.id.tv_title);
		txt_title.setText(R.string.login);
		img_back = this.findViewById(R.id.iv_titlebar_left);
		img_back.setVisibility(View.VISIBLE);
		img_back.setImageResource(R.drawable.logo);
		tv_right = this.findViewById(R.id.tv_titlebar_right);
		tv_right.setText(getString(R.string.register));
		tv_right.setVisibility(View.VISIBLE);

		btn_login = findViewById(R.id.btn_login);

		et_usertel = this.findViewById(R.id.et_usertel);
		et_password = this.findViewById(R.id.et_password);
		tv_switch_signintype = this
				.findViewById(R.id.tv_switch_signintype);
		btn_send = this.findViewById(R.id.btn_send);
		
		iv_avatar = this.findViewById(R.id.iv_avatar);
	}

	/**
	 * Prefers the "last_user" value that useravatar saved. Only when that is empty does it fall
	 * back to the device number, requesting READ_PHONE_STATE with request code 10 if needed; the
	 * grant is then handled in onRequestPermissionsResult.
	 */
	protected void binddata() {
		
		String last_user_name = SettingHelper.get(App.getContext(), "last_user", "");
		String phoneNum = last_user_name;
		if (StringUtil.isNullOrEmpty(last_user_name)) {
			if(ContextCompat.checkSelfPermission(this,  Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 10);
			}
			else {
				
				phoneNum = "";
				// Any exception from reading the number is swallowed, leaving phoneNum empty so
				// nothing is pre-filled.
				try{
					phoneNum = Hardware.getPhoneNumber(this);
				}
				catch(Exception e){}
			}
		}

		if(StringUtil.isNotNullOrEmpty(phoneNum)) {
			
			// Strips the country prefix, so "+86" followed by eleven digits leaves just those
			// eleven digits for isMobileNO to check.
			if(phoneNum.startsWith("+86"))
				phoneNum = phoneNum.substring(3);
			
			if(StringUtil.isMobileNO(phoneNum)) {
				et_usertel.setText(phoneNum);
				btn_send.setEnabled(true);
				
				// The "ua-" plus number key holds the user id that useravatar stores after a
				// login. The tag "1" marks the avatar as loaded so validate does not fetch it
				// again.
				String SPk = "ua-" + phoneNum;
				String userId = SettingHelper.get(App.getContext(), SPk, "");

				if (StringUtil.isNotNullOrEmpty(userId)) {
					ImageGetter.getAvatarBitmap(iv_avatar, Constants.getAvatarUrl(userId));
					iv_avatar.setTag("1");
				}	
			}
		}
		
	}

	protected void setlisteners() {
		btn_login.setOnClickListener(this);
		tv_right.setOnClickListener(this);
		btn_send.setOnClickListener(this);

		findViewById(R.id.tv_issues).setOnClickListener(this);
		et_usertel.addTextChangedListener(new TextChange());
		et_password.addTextChangedListener(new TextChange());
		tv_switch_signintype.setOnClickListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// signin
		case R.id.btn_login: {
			login();
		}
			break;

		case R.id.tv_titlebar_right:
		{
			ActivityUtil.start(this, SignUpActivity.class);
			// The sign-up screen replaces this one rather than stacking on top of it.
			finish();
		}
			;
			break;

		case R.id.tv_switch_signintype:
			// Toggles the mode. Password mode hides the send button and masks the input; code mode
			// uses a numeric keyboard and shows the send button.
			if (this.signin_type == TYPE_SIGNIN_VCODE) {
				Drawable drawable = this.getResources().getDrawable(
						R.drawable.ic_password);
				// setCompoundDrawables draws using the drawable's bounds, so the bounds are set to
				// its minimum size first.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				et_password.setCompoundDrawables(drawable, null, null, null);

				btn_send.setVisibility(View.GONE);
				et_password.setText("");
				et_password.setHint(getString(R.string.enter_password));
				et_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
						| InputType.TYPE_CLASS_TEXT);

				tv_switch_signintype.setText(getString(R.string.signin_by_vcode));
				this.signin_type = TYPE_SIGNIN_PASSWORD;
			} else {
				tv_switch_signintype.setText(getString(R.string.use_password));
				Drawable drawable = this.getResources().getDrawable(
						R.drawable.ic_vcode);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				et_password.setCompoundDrawables(drawable, null, null, null);

				et_password.setText("");
				et_password.setHint(getString(R.string.input_code));
				et_password.setInputType(InputType.TYPE_CLASS_NUMBER);

				btn_send.setVisibility(View.VISIBLE);
				this.signin_type = TYPE_SIGNIN_VCODE;
				// The setText("") above already ran validate through the TextWatcher, but while
				// signin_type was still the old mode. This call re-checks under code mode so the
				// send button can become enabled.
				validate();
			}
			break;

		case R.id.btn_send:
			sendvcode();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onPause(){
		// Both SMS listeners stop when the screen leaves the foreground. Only sendvcode or a later
		// permission grant registers them again.
		if(smsreceiver != null){
			this.unregisterReceiver(smsreceiver);
			smsreceiver = null;
		}

		if(smsContentObserver != null){
			smsContentObserver.unregister();
			smsContentObserver =  null;
		}
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancels the countdown so onTick and onFinish no longer touch the buttons after the
		// activity is gone.
		if (mc != null)
			mc.cancel();
		super.onDestroy();
	}

	private void registerSmsReceiver() {
		if (smsreceiver == null) {
			// Incoming messages reach the handler field below as what == 0 messages.
			smsreceiver = new SMSIntercepterReceiver(handler);
			IntentFilter filter = new IntentFilter(
					"android.provider.Telephony.SMS_RECEIVED");
			// This evaluates to 2070 and is set as the broadcast priority of the filter.
			filter.setPriority(1000 * 2 + 70);

			registerReceiver(smsreceiver, filter);
		}
	}

	private void registerSmsObserver() {
		if (smsContentObserver == null) {
			smsContentObserver = new SMSContentObserver(this);
			smsContentObserver.register(new SMSContentObserver.MessageListener() {

				@Override
				public void OnReceived(SMS sms) {
					// Only messages whose text contains the "VTEAM" marker are used.
					if (sms == null
							|| StringUtil.isNullOrEmpty(sms.getContent())
							|| !sms.getContent().contains("VTEAM"))
						return;

					// Here both listeners are torn down as soon as the marker matches, before the
					// code itself is checked. The handler path checks the code first.
					if (smsreceiver != null) {
						unregisterReceiver(smsreceiver);
						smsreceiver = null;
					}

					if (smsContentObserver != null) {
						smsContentObserver.unregister();
						smsContentObserver = null;
					}

					String content = sms.getVCode();
					if (StringUtil.isNullOrEmpty(content)
							|| !StringUtil.isNumber(content))
						return;

					if (content.length() != 6)
						return;

					// Setting the text fires validate. In code mode with a valid account, validate
					// itself calls login, which disables btn_login, so the isEnabled check below
					// does not log in a second time. When the text already matched, the call below
					// is the one that logs in.
					if (!content.equals(et_password.getText().toString()))
						et_password.setText(content);

					if (btn_login.isEnabled())
						login();
				}
			});
		}
	}
	
	@Override
	public  void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// grantResults is empty when the request is cancelled, hence the length check before index
		// 0.
		if (requestCode == PERMISSIONS_REQUEST_READ_SMS) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				registerSmsObserver();
			}
		}
		else if(requestCode ==  PERMISSIONS_REQUEST_RECEIVE_SMS){
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				registerSmsReceiver();
			}
		}
		else if (requestCode == 10) {
			// Repeats the number handling of binddata for the grant of request code 10. Unlike
			// binddata, it also accepts a value that passes isEmail.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				String phoneNum = Hardware.getPhoneNumber(this);
				
				if(StringUtil.isNotNullOrEmpty(phoneNum)) {
					
					if(phoneNum.startsWith("+86"))
						phoneNum = phoneNum.substring(3);
					
					if(StringUtil.isMobileNO(phoneNum)) {
						et_usertel.setText(phoneNum);
						btn_send.setEnabled(true);
						
						String SPk = "ua-" + phoneNum;
						String userId = SettingHelper.get(App.getContext(), SPk, "");

						if (StringUtil.isNotNullOrEmpty(userId)) {
							ImageGetter.getAvatarBitmap(iv_avatar, Constants.getAvatarUrl(userId));
							iv_avatar.setTag("1");
						}	
					}
					else if(StringUtil.isEmail(phoneNum)) {
						et_usertel.setText(phoneNum);
						btn_send.setEnabled(true);
						
						String SPk = "ua-" + phoneNum;
						String userId = SettingHelper.get(App.getContext(), SPk, "");

						if (StringUtil.isNotNullOrEmpty(userId)) {
							ImageGetter.getAvatarBitmap(iv_avatar, Constants.getAvatarUrl(userId));
							iv_avatar.setTag("1");
						}	
					}
				}
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Disables the send button first so repeated taps cannot send again. The SMS listeners are
	 * registered now when permissions are held, or later from the permission callback; the code
	 * request goes out either way.
	 */
	private void sendvcode() {
		btn_send.setEnabled(false);
		
		String mamo = et_usertel.getText().toString();
		RequestParams params = new RequestParams();
		params.put("mamo", mamo);
		
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
			
			registerSmsReceiver();
		}
		else {
			
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, PERMISSIONS_REQUEST_RECEIVE_SMS);
		}

		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
			registerSmsObserver();
		}
		else{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, PERMISSIONS_REQUEST_READ_SMS);
		}

		HttpClientFactory.create().get("https://api.example/signin/vcode.json", params,
                new MessageJsonHttpResponseHandler() {
            @Override
            public void  succeed(JSONObject jObject){

                // The timer is created once and reused. 60 * 3 * 1000 = 180000 ms with 1000 ms
                // ticks gives a 180-second wait before another code can be requested.
                if(mc == null){
                    mc = new MyCount(60 * 3 * 1000, 1000);
                }
                mc.start();
            }

            @Override
            public  void  fail(String msg){

                // On failure the listeners are dropped and sending is allowed again at once,
                // without a countdown.
                if (smsreceiver != null) {
                    unregisterReceiver(smsreceiver);
                    smsreceiver = null;
                }

                if (smsContentObserver != null) {
                    smsContentObserver.unregister();
                    smsContentObserver = null;
                }

                btn_send.setEnabled(true);

                ToastUtil.showLongToast(msg);
            }
        });
		
	}

	private void login() {
		
		// Both fields are trimmed, so a value of only spaces counts as empty and shows the
		// please_account toast.
		final String mamo = et_usertel.getText().toString().trim();
		final String credential = et_password.getText().toString().trim();

		if(!NetworkUtil.isConnected(this)){
			ToastUtil.showLongToast(R.string.network_isnot_available);
			return;
		}

		if(!TextUtils.isEmpty(mamo) && !TextUtils.isEmpty(credential)){

			RequestParams params = new RequestParams();
			params.put("t", String.valueOf(this.signin_type));
			params.put("mamo", mamo);
			if (signin_type == TYPE_SIGNIN_PASSWORD) {
				// A password is sent through DES.md5 rather than as typed; a verification code is
				// sent unchanged.
				params.put("password", DES.md5(credential));
			} else {
				params.put("vcode", credential);
			}

			// Disabling the button blocks repeat taps. It also stops the SMS paths from calling
			// login again while this request is pending.
			btn_login.setText(R.string.login_loading);
			btn_login.setEnabled(false);

            HttpClientFactory.create().post("https://api.example/uaaa/login/password", params, new MessageJsonHttpResponseHandler() {
                @Override
                public void succeed(JSONObject object) {
                    try {
						// The response must hold a "user" object. Without one, a JSONException is
						// thrown and UserState is set to -1.
						JSONObject jo = object.getJSONObject("user");
                        Global.setUser(new User().from(jo.toString()));

                        JsonAreaManager.getInstance().load();

                        // Stores the number-to-id mapping and the last number, which binddata and
                        // validate later use to pre-fill the field and the avatar.
                        useravatar();

                        Global.UserState = 1;
                        ActivityUtil.start(SignInActivity.this, WebActivity.class);
                        finish();
                    }
                    catch (JSONException e) {
                        AppLogger.e(e.getMessage());
                        Global.UserState = -1;
                    }
                }

                @Override
                public void  fail(String msg){
                    ToastUtil.showLongToast(msg);
                    Global.UserState = -1;
                    btn_login.setText(R.string.login);
                    btn_login.setEnabled(true);
                    return;
                }
            });
		}
		else {
			ToastUtil.showLongToast(this, getString(R.string.please_account));
		}
	}

	/**
	 * Runs on every text change in either field. An account counts as valid only when it is
	 * non-empty and passes isMobileNO.
	 */
	private void validate() {
		boolean acc_valid = et_usertel.getText().length() > 0
				&& StringUtil.isMobileNO(et_usertel.getText().toString());

		// Sending is allowed only in code mode while no countdown is running (mc is null).
		if (acc_valid && signin_type == TYPE_SIGNIN_VCODE && mc == null)
			btn_send.setEnabled(true);
		else
			btn_send.setEnabled(false);

		// The avatar tag acts as a two-state flag. "0" plus a valid number with a stored id loads
		// the avatar and sets "1"; an invalid number while "1" restores the default image and sets
		// "0".
		if(acc_valid && "0".equals(iv_avatar.getTag().toString())) {
			String SPk = "ua-" + et_usertel.getText().toString();
			String ID = SettingHelper.get(App.getContext(), SPk, "");

			if(StringUtil.isNotNullOrEmpty(ID)) {
				ImageGetter.getAvatarBitmap(iv_avatar, Constants.getAvatarUrl(ID));
				iv_avatar.setTag("1");
			}
		}
		else if(!acc_valid && "1".equals(iv_avatar.getTag().toString())) {
			iv_avatar.setTag("0");
			iv_avatar.setImageResource(R.drawable.ic_avatar);
		}

		// Example: "abc12" (5 characters) fails both checks; "123456" passes both; "1234567"
		// passes only the password check.
		boolean pwd_valid = et_password.getText().length() >= 6;
		boolean vcode_valid = et_password.getText().length() == 6;

		if ((signin_type == TYPE_SIGNIN_PASSWORD && acc_valid && pwd_valid)
				|| (signin_type == TYPE_SIGNIN_VCODE && acc_valid && vcode_valid)) {
			btn_login.setEnabled(true);
			// In code mode, typing the sixth digit signs in immediately, without a tap on the
			// button.
			if (signin_type == TYPE_SIGNIN_VCODE)
				login();
		} else
			btn_login.setEnabled(false);
	}

	/**
	 * One TextChange instance is attached to each field, and only onTextChanged does any work.
	 */
	class TextChange implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
			validate();

		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}
	
	/**
	 * Writes two entries: "ua-" plus the mobile maps to the user id, and "last_user" holds the
	 * mobile for the next visit.
	 */
	public void useravatar() {
		String SPk = "ua-" + Global.CurrentUser.getMobile();
		SettingHelper.set(App.getContext(), SPk, Global.CurrentUser.getId());
		SettingHelper.set(App.getContext(), "last_user", Global.CurrentUser.getMobile());
	}
	
	/**
	 * Handles the what == 0 messages that carry an SMS under the key "sms". Unlike the observer
	 * path, it checks the marker and a six-digit numeric code before tearing down the listeners.
	 * Returning false lets the Handler's own handleMessage run as well.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {

			if(msg.what == 0){
				SMS sms = (SMS)msg.getData().getSerializable("sms");
				if(sms == null || StringUtil.isNullOrEmpty(sms.getContent()) || !sms.getContent().contains("VTEAM"))
					return false;
				
				String content = sms.getVCode();
				if(StringUtil.isNullOrEmpty(content) || !StringUtil.isNumber(content))
					return false;
				
				if(content.length() != 6)
					return false;
				
				if(smsreceiver != null){
					unregisterReceiver(smsreceiver);
					smsreceiver = null;
				}
				
				if(smsContentObserver != null){
					smsContentObserver.unregister();
					smsContentObserver =  null;
				}
				
				if(!content.equals(et_password.getText().toString()))
					et_password.setText(content);
				
				if(btn_login.isEnabled())
				   login();
			}
			
			return false;
		}
	});

	/**
	 * These two values are what signin_type holds and what the login request sends as "t".
	 */
	public static final int TYPE_SIGNIN_PASSWORD = 1;

	public static final int TYPE_SIGNIN_VCODE = 2;

	/**
	 * Drives the resend countdown on btn_send, showing the seconds left on every tick.
	 */
	private class MyCount extends CountDownTimer {

		/**
		 * @param millisInFuture
		 *            The number of millis in the future from the call to
		 *            {@link #start()} until the countdown is done and
		 *            {@link #onFinish()} is called.
		 * @param countDownInterval
		 *            The interval along the way to receive {@link #onTick(long)}
		 *            callbacks.
		 */
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Clearing mc lets validate enable the send button again and makes the next successful
			// send create a fresh timer.
			mc = null;
			btn_send.setEnabled(true);
			btn_send.setText(R.string.send_verification_code);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			btn_send.setEnabled(false);

			// Integer division truncates, so 179400 ms left shows "(179)" followed by the fixed
			// suffix.
			btn_send.setText("(" + millisUntilFinished / 1000 + ")\u79d2");
		}
	}
}
