/*
 * Runs the student login screen: it fills the account and password boxes from the private "mifan"
 * preferences, then on button click sends the trimmed login name and an MD5 hash of the trimmed
 * password to the StudentLogin endpoint. Both that request and the RTM token request go to
 * MyStringCallback, which tells them apart by request id. A parsed login stores the account name
 * and the user data in static Constants fields. When Constants.ClassMode is 2 it then fetches an
 * RTM token and logs the shared RtmClient in. RoomTokenStringCallback handles a separate room key
 * request and stores the key in Constants.RoomToken.
 */
package com.mivevo.mifanmusic.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mivevo.mifanmusic.R;
import com.mivevo.mifanmusic.entity.JsonResult;
import com.mivevo.mifanmusic.entity.User;
import com.mivevo.mifanmusic.entity.UserHomePageInfo;
import com.mivevo.mifanmusic.Extend.Constants;
import com.mivevo.mifanmusic.Util.Encrypt;
import com.mivevo.mifanmusic.Util.HashmapUtil;
import com.mivevo.mifanmusic.Util.com.mivevo.Dialog.MyDialogHandler;
import com.mivevo.mifanmusic.utils.SharedPreferencesUtils;
import com.mivevo.mifanmusic.Application.AGApplication;
import com.mivevo.mifanmusic.Application.ChatManager;
import com.mivevo.mifanmusic.BaseActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;

import okhttp3.Call;
import okhttp3.Response;

/**
 * <p>
 * 登录Activity
 */

public class MifanLoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_loginname;

    private EditText et_password;

    private Button btn_login;

    private Context mContext;

    /**
     * Holds the uid made after a successful login, because the id 2 response carries only the
     * token and still needs this uid for the RTM login.
     */
    private String rtm_uuid;

    // AgoraRTM
    private ChatManager mChatManager;
    /**
     * Taken from the application's ChatManager when the token arrives, not at creation, so it is
     * null until the id 2 response is handled.
     */
    private RtmClient   mRtmClient;

    @Override
    public void onClick(View v) {
        // Only the login button is handled; clicks from any other view fall through the switch and
        // do nothing.
        switch (v.getId()) {
            case R.id.btn_login:
                login();
                break;
        }

    }

    @Override
    protected void findViewById() {
        et_loginname = (EditText) $(R.id.edt_account);
        et_password = (EditText) $(R.id.edt_password);
        btn_login = (Button) $(R.id.btn_login);
        mContext = this;
    }

    @Override
    protected void initView() {
        btn_login.setOnClickListener(this);
        // Messages 258 and 259, sent elsewhere in this class, go to this handler to show and hide
        // the progress dialog.
        uiFlusHandler = new MyDialogHandler(mContext, "更新中...");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mifan_login);

        findViewById();
        initView();
        // A missing key returns "", so a first launch shows empty fields. A successful login
        // removes "pwd", so the password box is filled only while a "pwd" value is still stored.
        SharedPreferences preferences = this.getSharedPreferences("mifan",
                Context.MODE_PRIVATE);
        String account = preferences.getString("account", "");
        String pwd = preferences.getString("pwd", "");
        et_loginname.setText(account);
        et_password.setText(pwd);
        et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());

    }

    /**
     * Uses POST with request id 2, so MyStringCallback handles the reply in its case 2 branch.
     */
    private void GetRtmToken(String rtmUid) {
        OkHttpUtils
                .post()
                .url("https://manage.school.example/Api/Teacher/GetRTMToken")
                .addParam("uid", rtmUid)
                .id(2)
                .build()
                .execute(new MyStringCallback());
    }

    /**
     * Uses id 1 with its own callback class, so the id only picks a branch inside
     * RoomTokenStringCallback. This endpoint reads "login_name", while login sends "loginname".
     */
    private void getRoomToken() {
        String loginname = et_loginname.getText().toString().trim();
        String password = et_password.getText().toString().trim();
        String pwd = Encrypt.MD5(password);
        String url = Constants.BASE_URL + "Student/GetStudentRoomKey";
        OkHttpUtils
                .get()
                .url(url)
                .addParam("login_name", loginname)
                .addParam("password", pwd)
                .id(1)
                .build()
                .execute(new RoomTokenStringCallback());
    }

    // 登录
    private void login() {
        // 258: show the progress dialog
        uiFlusHandler.sendEmptyMessage(258);
        // Trimming happens before hashing, so " abc " and "abc" produce the same MD5 and count as
        // one password.
        String loginname = et_loginname.getText().toString().trim();
        String password = et_password.getText().toString().trim();
        String pwd = Encrypt.MD5(password);
        String url = Constants.BASE_URL + "Student/StudentLogin?";
        OkHttpUtils
                .get()
                .url(url)
                .addParam("loginname", loginname)
                .addParam("password", pwd)
                .id(1)
                .build()
                .execute(new MyStringCallback());
    }

    /**
     * Shared by the login request (id 1) and the RTM token request (id 2). The id passed to
     * onResponse selects which JSON shape to parse.
     */
    public class MyStringCallback extends StringCallback {
        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            // Hides the progress dialog on any network failure so the screen is not left blocked.
            uiFlusHandler.sendEmptyMessage(259);
            DisplayToast("网络链接出错！");
        }

        @Override
        public void onResponse(String response, final int id) {
            Gson gson = new Gson();
            switch (id) {
                case 1:
                    // 259: hide the progress dialog
                    uiFlusHandler.sendEmptyMessage(259);
                    User user;
                    try {
                        JsonResult<UserHomePageInfo> result = gson.fromJson(
                                response,
                                new TypeToken<JsonResult<UserHomePageInfo>>() {
                                }.getType());

                        // Any missing level (result, data or student info) counts as a failed
                        // login, and the branch returns before anything is stored.
                        if (result != null && result.getData() != null && result.getData().getStudentInfo() != null) {

                            user = result.getData().getStudentInfo();

                            String account = et_loginname.getText().toString().trim();
                            SharedPreferences preferences = MifanLoginActivity.this
                                    .getSharedPreferences("mifan", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("account", account);
                            // Only the account name is saved; any stored password is removed.
                            editor.remove("pwd");
                            editor.commit();

                            Constants.LoginState = 1;//已登录

                            Constants.USER = user;
                            Constants.UserHomePageInfo = result.getData();

                            // Class mode 2 needs the RTM sign-in, so closing the screen waits for
                            // the RTM login callback in case 2. Every other mode closes here.
                            if (Constants.ClassMode == 2) {
                                String rtmUid = HashmapUtil.getUid();
                                rtm_uuid = rtmUid;
                                GetRtmToken(rtmUid);
                            } else {
                                finish();
                            }

                        } else {
                            Toast.makeText(mContext, "用户登陆失败，请检查用户名和密码", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (JsonSyntaxException e) {
                        // Malformed JSON leaves user null, so the check below shows the raw server
                        // response as a toast.
                        user = null;
                    }

                    if (user == null) {
                        DisplayToast(response);
                        return;
                    }

                    // Reached after the success branch above; this copies the profile fields and
                    // then saves the user through SharedPreferencesUtils.
                    Constants.USER.setHead_Image_Url(user.getHead_Image_Url());
                    Constants.USER.setId(user.getId());
                    Constants.USER.setLogin_Name(user.getLogin_Name());
                    Constants.USER.setNick_Name(user.getNick_Name());
                    Constants.USER.setPhone_Number(user.getPhone_Number());
                    Constants.USER.setReal_Name(user.getReal_Name());
                    Constants.USER = user;
                    user.setId(Constants.USER.getId());
                    boolean res = SharedPreferencesUtils.saveUserInfo(mContext, user);
                    // The toast reports whether saveUserInfo managed to persist the user; the
                    // activity closes either way.
                    if (res) {
                        Toast.makeText(mContext, "登陆成功！", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "用户信息存储失败", Toast.LENGTH_SHORT).show();
                    }

                    finish();

                    break;

                case 2:

                    try {
                        JsonResult<String> result = gson.fromJson(response,
                                new TypeToken<JsonResult<String>>() {
                                }.getType());

                        // If the result or its data is null, no RTM login is attempted and this
                        // branch does nothing more.
                        if (result != null) {
                            if (result.getData() != null) {
                                String rtm_token = result.getData();

                                mChatManager = AGApplication.the().getChatManager();
                                mRtmClient = mChatManager.getRtmClient();
                                // The uid is published globally before login so other screens can
                                // use it for RTM.
                                Constants.Rtmuid = rtm_uuid;
                                // Both onSuccess and onFailure finish the activity, so the screen
                                // closes whatever the RTM outcome; a failure is only logged with
                                // its error code.
                                mRtmClient.login(rtm_token, rtm_uuid, new ResultCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void responseInfo) {
                                        Log.i(TAG, "login success");
                                        finish();
                                    }

                                    @Override
                                    public void onFailure(ErrorInfo errorInfo) {
                                        Log.i(TAG, "login failed: " + errorInfo.getErrorCode());
                                        finish();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        // Any exception here, including a failure while calling into the RTM
                        // client, shows the raw response text.
                        DisplayToast(response);
                        return;
                    }

                    break;
            }

        }
    }


    /**
     * Parses a JsonResult whose data is the room key string and publishes it through
     * Constants.RoomToken.
     */
    public class RoomTokenStringCallback extends StringCallback {
        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            DisplayToast("网络链接出错！");
        }

        @Override
        public void onResponse(String response, final int id) {
            Gson gson = new Gson();
            switch (id) {
                case 1:
                    uiFlusHandler.sendEmptyMessage(259);
                    String roomToken = null;
                    try {
                        JsonResult<String> result = gson.fromJson(
                                response,
                                new TypeToken<JsonResult<String>>() {
                                }.getType());

                        if (result != null && result.getData() != null) {

                            roomToken = result.getData();

                        } else {
                            // roomToken stays null after this branch, so the check below also
                            // shows the raw response as a toast.
                            Toast.makeText(mContext, "获取课堂信息出错", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (JsonSyntaxException e) {
                        roomToken = null;
                    }

                    if (roomToken == null) {
                        DisplayToast(response);
                        return;
                    }

                    // Only a non-null key reaches this point, so Constants.RoomToken is never
                    // overwritten with null by this callback.
                    Constants.RoomToken = roomToken;

                    finish();

                    break;
            }
        }
    }
}
