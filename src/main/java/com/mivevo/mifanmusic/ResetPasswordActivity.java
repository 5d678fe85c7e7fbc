/*
 * Lets the logged-in user change their password. Three fields must be non-empty, and the new and
 * confirmed entries must match. Then the MD5Utils digests of the new and old passwords are posted
 * as Key "password", Value and OldValue. They go to the teacher or student update endpoint chosen
 * by Constants.LoginRole. The reply is parsed as JsonResult<String>, and a toast reports success
 * only when its result code is 0. The back button simply finishes the screen.
 */
package com.mivevo.mifanmusic;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mivevo.mifanmusic.entity.JsonResult;
import com.mivevo.mifanmusic.Extend.Constants;
import com.mivevo.mifanmusic.Extend.LineEditText;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.xuexiang.xaop.util.MD5Utils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

public class ResetPasswordActivity extends BaseActivity  implements View.OnClickListener{

    Button btn_confirm;
    Button btn_back;
    LineEditText txt_confirmpassword;
    LineEditText txt_newpassword;
    LineEditText txt_oldpassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        // This is the no-argument override that looks up the views and sets the listeners;
        // initView is empty and not called here.
        findViewById();
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void findViewById() {
        btn_back=(Button)findViewById(R.id.btn_back);
        btn_confirm=(Button)findViewById(R.id.btn_confirm);
        txt_confirmpassword=(LineEditText)findViewById(R.id.txt_confirmpassword);
        txt_newpassword=(LineEditText)findViewById(R.id.txt_newpassword);
        txt_oldpassword=(LineEditText)findViewById(R.id.txt_oldpassword);
        btn_confirm.setOnClickListener(this);
        btn_back.setOnClickListener(this);
    }

    /**
     * Each check shows a toast and returns, so only the first problem is reported. The old
     * password is not checked locally; its digest is sent for the server to compare.
     */
    private void updatePassword(){
        String oldPwd= txt_oldpassword.getText().toString();
        String newPwd= txt_newpassword.getText().toString();
        String confirmPwd= txt_confirmpassword.getText().toString();
        if (oldPwd.equals("")){
            this.DisplayToast("请输入旧密码");
            return;
        }
        if (newPwd.equals("")){
            this.DisplayToast("请输入新密码");
            return;
        }
        if (confirmPwd.equals("")){
            this.DisplayToast("请确认新密码");
            return;
        }
        if (!newPwd.equals(confirmPwd)) {
            this.DisplayToast("请密码与旧密码不一致");
            return;
        }
        // confirmPwd now holds the digest; since it equalled newPwd at this point, this is the new
        // password's digest.
        confirmPwd= MD5Utils.encode(confirmPwd);
        String url="";
        // Only role 1 uses the teacher endpoint; any other value, including the 0 set by student
        // login, uses the student one.
        if (Constants.LoginRole==1){
             url="https://www.music-school.example/api/Teacher/UpdateSchoolTeacherInfo";
        }else{
             url="https://www.music-school.example/api/Student/UpdateSchoolStudentInfo";
        }

        // The request id set below is 2, which must match the id check in onResponse.
        OkHttpUtils.post().url(url)
                // 传递参数
                .addParam("Key", "password")
                // 传递修改后的数据
                .addParam("Value", confirmPwd)
                // 传递旧密码（MD5），由服务器核对
                .addParam("OldValue", MD5Utils.encode(oldPwd))
                .id(2)
                .build()
                .execute(new ResetPasswordActivity.MyStringCallback());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_confirm:
                // 修改密码
                updatePassword();
                break;
            default:
                break;
        }
    }

    public class MyStringCallback extends StringCallback {

        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            DisplayToast("更新密码失败");
        }

        @Override
        public void onResponse(String response, int id) {
            Gson gson=new Gson();
            // Only replies tagged with id 2 are handled; any other id is ignored silently.
            if(id==2){
                JsonResult<String> jsonResult=null;
                try {
                    jsonResult=gson.fromJson(response, new TypeToken<JsonResult<String>>() {}.getType());
                } catch (JsonSyntaxException e) {

                }
                // A parse failure leaves jsonResult null and shows the fixed failure text. A
                // parsed reply with a non-zero result code shows the server's message instead.
                if (jsonResult!=null && jsonResult.getResultCode()==0){
                    DisplayToast("更新密码成功");
                }else{
                    DisplayToast(jsonResult==null ? "更新密码失败" : jsonResult.getMessage());
                }
            }
        }

    }
}
