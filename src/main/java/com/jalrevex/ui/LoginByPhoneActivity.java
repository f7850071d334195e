/*
 * Provides a login screen where the user signs in with a phone number and a one-time code sent by
 * SMS, and it also offers a WeChat sign-in button. Tapping the get-code button calls
 * send-verify-code. Tapping login calls check-verify-code, and a data value of 1 leads to goLogin,
 * which calls login-by-code, stores the returned token and opens MainActivity. Each request builds
 * a signature map from GetSignBaseMap plus its own fields, and sends those fields with the
 * signature as query parameters. onClick routes every tap by view id.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.utils.CountSecend;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMap;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.jalrevex.utils.SaveUserMsg;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginByPhoneActivity extends AppCompatActivity implements
		View.OnClickListener {
	/**
	 * The get-code control is a TextView used as a button, and it is handed to
	 * CountSecend.showCount once the server accepts a code request.
	 */
	private TextView mBtnGetId;
	private TextView mRight, mTitle;
	private TextView mPassLogin;
	private EditText mEdtPhone;
	private EditText mEdtCheckid;
	private Button mBtnSure;

	private ImageView mImgBack;
	private ImageView mWechat;
	private ImageView mQQ;
	private ImageView mAlipay;

	/**
	 * This stays null until the first WeChat tap, because initWeChat creates it lazily.
	 */
	private IWXAPI api = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login_by_phone);

		initView();
	}

	/**
	 * The null check means the WeChat API is created and registered at most once per activity
	 * instance, even if the user taps WeChat repeatedly.
	 */
	private void initWeChat() {
		// 注册微信app
		if (api == null) {
			api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",false);
			api.registerApp("YOUR_WECHAT_APP_ID");
		}
	}

	/**
	 * Every clickable view is registered with this activity as its listener, so taps only work if
	 * their ids also appear in the onClick switch.
	 */
	private void initView() {

		mImgBack = (ImageView) this.findViewById(R.id.bar_img_back);
		mImgBack.setOnClickListener(this);

		mWechat = (ImageView) this.findViewById(R.id.login_by_wechat);
		mWechat.setOnClickListener(this);

		mAlipay = (ImageView) this.findViewById(R.id.login_by_alipay);
		mAlipay.setOnClickListener(this);

		mQQ = (ImageView) this.findViewById(R.id.login_by_qq);
		mQQ.setOnClickListener(this);

		mTitle = (TextView) this.findViewById(R.id.bar_title);
		mTitle.setText("欢迎您");

		mRight = (TextView) this.findViewById(R.id.bar_right);
		mRight.setText("注册");
		mRight.setOnClickListener(this);

		mPassLogin = (TextView) this
				.findViewById(R.id.login_by_phone_tv_login_by_pass);
		mPassLogin.setOnClickListener(this);

		mEdtPhone = (EditText) this
				.findViewById(R.id.login_by_phone_edt_username);
		mEdtCheckid = (EditText) this
				.findViewById(R.id.login_by_phone_edt_checkid);
		mBtnSure = (Button) this.findViewById(R.id.login_by_phone_btn_login);
		mBtnSure.setOnClickListener(this);

		mBtnGetId = (TextView) this
				.findViewById(R.id.login_by_phone_btn_getcheckid);
		mBtnGetId.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int clickId = v.getId();
		switch (clickId) {
		case R.id.bar_img_back:// 返回键
			this.onBackPressed();
			break;
		// Finishing after starting RegisterActivity removes this screen from the back stack, so
		// pressing back from registration does not come back here.
		case R.id.bar_right:
			Intent startRegister = new Intent(this, RegisterActivity.class);
			this.startActivity(startRegister);
			this.finish();
			break;
		case R.id.login_by_wechat:
			 sendWeChatLogin();
			break;
		case R.id.login_by_alipay:
			Toast.makeText(this, "暂不支持支付宝登录", Toast.LENGTH_SHORT).show();
			break;
		case R.id.login_by_qq:
			Toast.makeText(this, "暂不支持QQ登录", Toast.LENGTH_SHORT).show();
			break;

		case R.id.login_by_phone_btn_getcheckid:// 获取验证码
			Log.i("==get_check_code==", "code");
			final String mPhoneNumber = mEdtPhone.getText().toString().trim();
			// The check counts characters after trimming. For example, "13800138000" has 11
			// characters and passes, while a 10-character entry gets the 11-digit prompt and sends
			// no request.
			if (!TextUtils.isEmpty(mPhoneNumber) && mPhoneNumber.length() == 11) {
				boolean isNet = NetWorkUtils.isNetworkConnected(this);
				if (isNet) {
					// The same timestamp string goes into the signed map and into the query, so
					// the server receives the exact value that was signed.
					String timestamp = System.currentTimeMillis() + "";
					Map<String, String> signMap = new HashMap<String, String>();
					// The base entries are copied in first, so any request field with the same
					// key, put afterwards, replaces the base value.
					signMap.putAll(GetSignBaseMap.getSignBaseMap(this));
					signMap.put("phone", mPhoneNumber);
					signMap.put("timestamp", timestamp);
					signMap.put("type", "2");
					// The signature covers only the map entries, and the sign parameter itself is
					// added to the query afterwards.
					String signStr = GetSign.getSign(signMap);
					OkHttpUtils
							.get()
							.url("https://api.rebateservice.example/v2/send-verify-code")
							.addParams("clientId", "1002")
							.addParams("version",
									GetVersion.getVersion(this))
							.addParams("timestamp", timestamp)
							.addParams("phone", mPhoneNumber)
							.addParams("type", "2").addParams("sign", signStr)
							.build().execute(new StringCallback() {
								
								
								@Override
								public void onError(Call call, Exception e) {
									Log.i("==check_code_error==", "error");
									Toast.makeText(LoginByPhoneActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
								}
								
								@Override
								public void onResponse(String response) {
									Log.i("==register==", response);

									if (!TextUtils.isEmpty(response)) {
										try {
											JSONObject object = new JSONObject(
													response);
											// Success is judged by the statusCode field in the
											// JSON body, not by the HTTP status. A non-200 code
											// shows the server's message instead. If the body is
											// not JSON or lacks the expected keys, the
											// JSONException is only printed and the user sees
											// nothing.
											if (object.getInt("statusCode") == 200) {
												CountSecend.showCount(
														mBtnGetId,
														LoginByPhoneActivity.this);
												Log.i("==获取验证码==", "获取验证码成功");
											} else {
												Toast.makeText(
														LoginByPhoneActivity.this,
														object.getString("message"),
														Toast.LENGTH_SHORT)
														.show();
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
				} else {
					Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "请输入11位手机号", Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.login_by_phone_btn_login:// 登陆
			// The code is checked before the phone, so when both fields are empty only the
			// empty-code message appears.
			String checkId = mEdtCheckid.getText().toString().trim();
			String mPhone = mEdtPhone.getText().toString().trim();
			if (TextUtils.isEmpty(checkId)) {
				Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(mPhone)) {
				Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show();
			} else {
				boolean isNet = NetWorkUtils.isNetworkConnected(this);
				if (isNet) {
					String timestamp = System.currentTimeMillis() + "";
					Map<String, String> map = new HashMap<String, String>();
					map.putAll(GetSignBaseMap.getSignBaseMap(this));
					map.put("timestamp", timestamp);
					map.put("phone", mPhone);
					map.put("verifyCode", checkId);
					String sign = GetSign.getSign(map);
					OkHttpUtils
							.get()
							.url("https://api.rebateservice.example/v2/check-verify-code")
							.addParams("clientId", "1002")
							.addParams("version",
									GetVersion.getVersion(this))
							.addParams("timestamp", timestamp)
							.addParams("phone", mPhone)
							.addParams("verifyCode", checkId)
							.addParams("sign", sign).build()
							.execute(new StringCallback() {

								@Override
								public void onError(Call call, Exception e) {
									Toast.makeText(LoginByPhoneActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onResponse(String response) {
									if (!TextUtils.isEmpty(response)) {
										try {
											JSONObject object = new JSONObject(
													response);
											// A statusCode of 200 here means the code was checked,
											// and its validity is reported separately in the
											// integer data field.
											if (object.getInt("statusCode") == 200) {
												int isVaild = object
														.getInt("data");
												// Only 1 continues to the actual login, and 0
												// reports an expired code. Any other value falls
												// through silently.
												if (isVaild == 1) {
													goLogin();
												} else if (isVaild == 0) {
													Toast.makeText(
															LoginByPhoneActivity.this,
															"验证码已失效",
															Toast.LENGTH_SHORT)
															.show();
												}
											} else {
												Toast.makeText(
														LoginByPhoneActivity.this,
														object.getString("message"),
														Toast.LENGTH_SHORT)
														.show();
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
				} else {
					Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.login_by_phone_tv_login_by_pass:// 账号密码登陆
			this.onBackPressed();
			break;
		}
	}

	/**
	 * This runs only after check-verify-code reports data 1. It reads the phone and code again
	 * from the text fields at call time, so it sends whatever they hold at that moment.
	 */
	private void goLogin() {
		boolean isNet = NetWorkUtils.isNetworkConnected(this);
		if (isNet) {
			String timestamp = System.currentTimeMillis() + "";
			Map<String, String> map = new HashMap<String, String>();
			map.putAll(GetSignBaseMap.getSignBaseMap(this));
			map.put("timestamp", timestamp);
			map.put("phone", mEdtPhone.getText().toString().trim());
			map.put("verifyCode", mEdtCheckid.getText().toString().trim());
			String sign = GetSign.getSign(map);
			OkHttpUtils
					.get()
					.url("https://api.rebateservice.example/v2/login-by-code")
					.addParams("clientId", "1002")
					.addParams("version",
							GetVersion.getVersion(this))
					.addParams("timestamp", timestamp)
					.addParams("phone", mEdtPhone.getText().toString().trim())
					.addParams("verifyCode",
							mEdtCheckid.getText().toString().trim())
					.addParams("sign", sign).build()
					.execute(new StringCallback() {

						@Override
						public void onResponse(String response) {
							Log.i("==login_by_phone==", "complete");
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject object = new JSONObject(response);
									// On statusCode 200 the data field is read as the session
									// token. It is saved before MainActivity starts, and finish
									// keeps the login screen off the back stack.
									if (object.getInt("statusCode") == 200) {
										String token = object
												.getString("data");
										SaveUserMsg.saveToken(
												LoginByPhoneActivity.this,
												token);
										Toast.makeText(
												LoginByPhoneActivity.this,
												"登陆成功", Toast.LENGTH_SHORT)
												.show();
										Intent startMain = new Intent(
												LoginByPhoneActivity.this,
												MainActivity.class);
										LoginByPhoneActivity.this
												.startActivity(startMain);
										LoginByPhoneActivity.this.finish();
									} else {
										Toast.makeText(
												LoginByPhoneActivity.this,
												object.getString("message"),
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onError(Call call, Exception e) {
							// Transport failures only log and show the network message. The fields
							// keep their contents, so the user can tap login again.
							Log.i("==login_by_phone==", "error");
							Toast.makeText(LoginByPhoneActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
						}
					});

		} else {
			Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * initWeChat has to run first because api is null until that point. The installed-app check
	 * runs before any request is built.
	 */
	private void sendWeChatLogin() {
		 initWeChat();
		 if (!api.isWXAppInstalled()) {
			 Toast.makeText(this, "没有安装微信,请先安装微信!", Toast.LENGTH_SHORT).show();
		 } else {
			 Toast.makeText(this, "微信登录", Toast.LENGTH_SHORT).show();
			 SendAuth.Req req = new SendAuth.Req();
			 // The scope asks WeChat for user-info authorization. The request is only handed to
			 // the WeChat app, and this class does not handle the reply.
			 req.scope = "snsapi_userinfo";
			 req.state = "wechat_sdk_demo_test";
			 api.sendReq(req);
		 }

	}
	/**
	 * The Umeng analytics calls are paired in onResume and onPause so that the SDK sees when this
	 * screen starts and stops being visible.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
