/*
 * Shows a full-screen splash layout, waits three seconds on a background thread, then chooses the
 * next screen from the saved login data. With no saved login state it opens LoginActivity.
 * Otherwise it sends the stored account and stored password digest again, to the student or
 * teacher login endpoint picked by the saved role. The request id (1 student, 2 teacher) routes
 * the reply to the matching finish method. That method fills the static login fields in Constants
 * and opens the role's home screen, or falls back to LoginActivity. Each branch of the login check
 * and of the reply handling ends with finish(), so the splash does not stay on the back stack.
 */
package com.mivevo.mifanmusic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.mivevo.mifanmusic.entity.JsonResult;
import com.mivevo.mifanmusic.entity.MifanTeacher;
import com.mivevo.mifanmusic.entity.UserHomePageInfo;
import com.mivevo.mifanmusic.Extend.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class CoverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature only works before any content is set, so both window calls have to
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//去掉信息栏（如通知栏）
        setContentView(R.layout.activity_cover);


        // The wait runs on its own thread so the UI thread stays free to draw the splash; because
        // of this, GetLoginState is also called off the main thread.
        new Thread(){
            @Override
            public void run() {
                try{
                    // Inside this Thread subclass, sleep is Thread.sleep; 3000 ms gives the splash
                    // three seconds on screen.
                    sleep(3000);
                    // 获取登录信息
                    GetLoginState();

                }catch (Exception e){
                    // An interruption or any exception from GetLoginState is only printed, and no
                    // screen change follows in that case.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Reads the keys that LoginActivity writes after a successful login, each defaulting to ""
     * when absent. Only loginState decides whether to log in automatically. Any role other than
     * "1", including "", is handled as a student.
     */
    private  void  GetLoginState(){
        SharedPreferences sharedPreferences = getSharedPreferences("mifanmusic", MODE_PRIVATE); //私有数据
        String account =sharedPreferences.getString("account", "");
        String password =sharedPreferences.getString("pwd", "");
        String loginState=sharedPreferences.getString("loginState","");
        String loginRole=sharedPreferences.getString("role","");
        if(loginState==null || loginState.equals("")) {
            // 显示登录界面
            Intent intent=new Intent(getApplicationContext(),LoginActivity.class);
            startActivity(intent);
            finish();
        }else{
            // 获取到登录信息
            if (loginRole.equals("1")){
                // 老师登录信息实时更新
                teacherLogin(account,password);
            }else{
                // 学生登录信息实时更新
                studentLogin(account,password);
            }
        }
    }

    /**
     * 学生登录接口
     * */
    private void studentLogin(String account,String pwd){
        // Uses the same endpoint and parameter names as the student login in LoginActivity; id 1
        // tells the shared callback to parse a student reply.
        String url = Constants.BASE_URL+"Student/StudentLogin";
        OkHttpUtils.get().url(url)
                // 传递登录账号
                .addParam("loginname", account)
                // 传递加密密码（保存的已是登录界面算出的MD5摘要，原样发送）
                .addParam("password", pwd)
                .id(1)
                .build()
                .execute(new MyStringCallback());
    }
    /**
     * 老师登录接口
     * */
    private void teacherLogin(String account,String pwd){
        // The teacher endpoint expects "login_name" rather than the student's "loginname"; id 2
        // routes the reply to finishTeacherLogin.
        String url = Constants.BASE_URL+"Teacher/TeacherLogin";
        OkHttpUtils.get().url(url)
                // 传递登录账号
                .addParam("login_name", account)
                // 传递加密密码（保存的已是登录界面算出的MD5摘要，原样发送）
                .addParam("password", pwd)
                .id(2)
                .build()
                .execute(new MyStringCallback());
    }


    /**
     * One callback instance type serves both requests; the id given to the request builder comes
     * back in onResponse and selects the parser.
     */
    public class MyStringCallback extends StringCallback{

        @Override
        public String parseNetworkResponse(Response response, int id) throws IOException {
            // Returns the response body string unchanged for onResponse.
            return super.parseNetworkResponse(response, id);
        }

        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            // 自动登录失败：显示登录界面
            startActivity(new Intent(CoverActivity.this, LoginActivity.class));
            // A failed request is not retried; the user goes to manual login, and the splash
            // closes.
            finish();
        }

        @Override
        public void onResponse(String response, int id) {
            if (id==1){
                finishStudentLogin(response);
            } else if (id==2) {
                finishTeacherLogin(response);
            }
        }

    }

    /**
     * A parse failure leaves jsonResult null, so malformed JSON, a null result and a null data
     * field all lead to manual login. On success it stores the student, role 0, state 1, and the
     * school image URL and name in Constants for later screens.
     */
    private void finishStudentLogin(String response){

        Gson gson = new Gson();
        // json解析
        JsonResult<UserHomePageInfo> jsonResult = null;
        try{
            jsonResult = gson.fromJson(response, new TypeToken<JsonResult<UserHomePageInfo>>() {}.getType());
        }catch (JsonSyntaxException e){

        }
        if(jsonResult==null || jsonResult.getData()==null){
            // 显示登录界面
            Intent intent=new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }else{
            UserHomePageInfo stuHomePageEntity =  jsonResult.getData();
            Constants.LoginedStudent= stuHomePageEntity.getStudentInfo();
            Constants.LoginRole=0;
            Constants.LoginState=1;
            Constants.StudentSchoolImageUrl=stuHomePageEntity.getImageUrl();
            Constants.StudentSchoolName=stuHomePageEntity.getSchoolName();
            Intent intent=new Intent(this, StudentHomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Both failure paths return early, so the TeacherHomeActivity start after the try is reached
     * only once a teacher object has been stored.
     */
    private void finishTeacherLogin(String response){
        Gson gson=new Gson();
        // json解析
        MifanTeacher mifanTeacher=null;
        try{
            JsonResult<MifanTeacher> mifanTeacherJsonResult=gson.fromJson(response, new TypeToken<JsonResult<MifanTeacher>>() {}.getType());
            if (mifanTeacherJsonResult==null || mifanTeacherJsonResult.getData()==null){
                // 显示登录界面
                Intent intent=new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                // Without this return, control would continue past the try and also open
                // TeacherHomeActivity.
                return;
            }else{
                mifanTeacher=mifanTeacherJsonResult.getData();
                // 全局变量
                Constants.LoginedTeacher= mifanTeacher;
                Constants.LoginRole=1;
                Constants.LoginState=1;
            }
        }catch (JsonSyntaxException e){
            // 显示登录界面
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            // Stops here so the home screen is not started after a JSON syntax error.
            return;
        }
        Intent intent=new Intent(this, TeacherHomeActivity.class);
        startActivity(intent);
        finish();
    }
}
