/*
 * Shows the cached user's login name, nickname, phone number and real name from Constants.USER in
 * editable fields and posts edits to the server. onCreate sets the layout, then calls findViewById
 * before initView, which fills the fields through echo. The update button runs checkInfo, which
 * rejects blank fields, then update, which posts them with request id 1. MyStringCallback parses
 * the reply as JsonResult<User>, copies it into the shared Constants.USER, saves it through
 * SharedPreferencesUtils and finishes. uiFlusHandler gets message 258 before the request and 259
 * when it ends.
 */
package com.mivevo.mifanmusic.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevo.mifanmusic.R;
import com.mivevo.mifanmusic.entity.JsonResult;
import com.mivevo.mifanmusic.entity.User;
import com.mivevo.mifanmusic.Extend.Constants;
import com.mivevo.mifanmusic.Util.com.mivevo.Dialog.MyDialogHandler;
import com.mivevo.mifanmusic.utils.SharedPreferencesUtils;
import com.mivevo.mifanmusic.BaseActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

public class HomepageActivity extends BaseActivity implements View.OnClickListener{
    private TextView username, titleText;//title bar text
    private View title_back;//title bar back view
    private Button update;
    private EditText et_loginname,et_nickname,et_phonenumber,et_realname;//input

    private Context mContext;
    private MyDialogHandler uiFlusHandler;
    private String loginnameStr,nicknameStr,phonenumberStr,realnameStr;
    private String TITLE_NAME="关于我";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        // Order matters: initView uses titleText, title_back, update and the inputs, which are
        // null until findViewById assigns them.
        findViewById();
        initView();
    }

    @Override
    protected void findViewById() {

        title_back = (View)$(R.id.title_back);
        titleText = (TextView)$(R.id.titleText);

        update = (Button)$(R.id.homepage_btn_update);

        et_loginname = (EditText)$(R.id.homepage_et_login_name);
        et_nickname = (EditText)$(R.id.homepage_et_nick_name);
        et_phonenumber = (EditText)$(R.id.homepage_et_phone_number);
        et_realname = (EditText)$(R.id.homepage_et_real_name);
    }

    @Override
    protected void initView() {

        // mContext is set here, so uiFlusHandler and the callback's toasts depend on initView
        // having run first.
        mContext=this;
        titleText.setText(TITLE_NAME);
        title_back.setOnClickListener(this);
        update.setOnClickListener(this);
        uiFlusHandler=new MyDialogHandler(mContext,"更新中...");

        // echo reads Constants.USER directly, so a user must already be cached when this screen
        // opens.
        echo();
    }

    @Override
    public void onClick(View v) {
        // Any click id other than back and update falls through to default and is ignored.
        switch(v.getId()){
            case R.id.title_back:
                finish();
                break;
            case R.id.homepage_btn_update:
                checkInfo();
                break;
            default:break;
        }
    }

    private void echo(){

        et_loginname.setText(Constants.USER.getLogin_Name());
        et_realname.setText(Constants.USER.getReal_Name());
        et_phonenumber.setText(Constants.USER.getPhone_Number());
        et_nickname.setText(Constants.USER.getNick_Name());
    }

    private void checkInfo(){

        // Trimming makes whitespace-only input count as empty: "  " becomes "", and the check
        // below stops it with a toast before any request.
        loginnameStr = et_loginname.getText().toString().trim();
        nicknameStr = et_nickname.getText().toString().trim();
        phonenumberStr = et_phonenumber.getText().toString().trim();
        realnameStr = et_realname.getText().toString().trim();

        if(TextUtils.isEmpty(loginnameStr) || TextUtils.isEmpty(nicknameStr) ||
        TextUtils.isEmpty(phonenumberStr) || TextUtils.isEmpty(realnameStr)){
            DisplayToast("不可留空！");
            return;
        }
        // The trimmed values stay in fields because update reads them from there, not from
        // parameters.
        update();
    }
    /**
     * Sends the edited student information to the server.
     */
    private void update(){
        // Message 258 goes out before the request, and MyStringCallback sends 259 on both the
        // error path and the response path.
        uiFlusHandler.sendEmptyMessage(258);

        String apiUrl= Constants.BASE_URL+"UpdateStudentInfo?method=update";
        OkHttpUtils.post()
                .url(apiUrl)
                .addParam("Id",Constants.USER.getId()+"")
                .addParam("Login_Name",loginnameStr)
                .addParam("Nick_Name",nicknameStr)
                .addParam("Phone_Number",phonenumberStr)
                .addParam("Real_Name",realnameStr)
                .id(1)
                .build().execute(new MyStringCallback());
    }

    /**
     * Inner class so it can reach uiFlusHandler, mContext and finish of the enclosing activity.
     */
    public class MyStringCallback extends StringCallback{

        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            // The error path keeps the activity open, so the edited fields remain for another try.
            uiFlusHandler.sendEmptyMessage(259);
            DisplayToast("网络链接出错！");
        }

        @Override
        public void onResponse(String response, int id) {
            Gson gson = new Gson();
            switch(id){
                case 1:
                    uiFlusHandler.sendEmptyMessage(259);
                    User entity=null;
                    try{
                        JsonResult<User> result= gson.fromJson(response, new TypeToken<JsonResult<User>>(){}.getType());
                        // A null result or null data toasts and finishes here; only a response that
                        // cannot be parsed is toasted raw below.
                        if(result!=null&&result.getData()!=null){
                            entity=result.getData();
                        }else{
                            Toast.makeText(mContext,"用户信息存储失败",Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                    }catch(JsonSyntaxException ejse){}
                    if(entity==null){
                        DisplayToast(response);//response could not be parsed
                    }else{
                        // Overwriting the shared Constants.USER with the server's copy makes later
                        // readers of it see the updated values.
                        Constants.USER.setHead_Image_Url(entity.getHead_Image_Url());
                        Constants.USER.setId(entity.getId());
                        Constants.USER.setLogin_Name(entity.getLogin_Name());
                        Constants.USER.setNick_Name(entity.getNick_Name());
                        Constants.USER.setPhone_Number(entity.getPhone_Number());
                        Constants.USER.setReal_Name(entity.getReal_Name());

                        // Constants.USER's id was just set from entity.getId(), so this leaves the
                        // stored id equal to the returned one.
                        entity.setId(Constants.USER.getId());
                        // The save result only picks the toast; the activity finishes either way.
                        if(SharedPreferencesUtils.saveUserInfo(mContext,entity)){
                            Toast.makeText(mContext,"更新成功！",Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(mContext,"用户信息存储失败",Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }
                    break;
            }
        }
    }

}
