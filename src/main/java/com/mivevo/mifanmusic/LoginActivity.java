/*
 * Collects a phone number and password and checks that both are non-empty. It then shows a dimmed
 * mask with a role picker. Tapping the student or teacher image sends the phone number and the MD5
 * of the password to that role's login endpoint. Replies come back through MyStringCallback, where
 * the request id (1 student, 2 teacher) selects the parsing method. A successful parse fills the
 * static login fields in Constants. It also writes the account, password digest, loginState "1"
 * and role to the "mifanmusic" preferences that CoverActivity reads at startup, then opens the
 * role's home screen. Tapping the mask hides it and re-enables the inputs.
 */
package com.mivevo.mifanmusic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.constraint.ConstraintLayout;

import com.mivevo.mifanmusic.entity.JsonResult;
import com.mivevo.mifanmusic.entity.MifanTeacher;
import com.mivevo.mifanmusic.entity.UserHomePageInfo;
import com.mivevo.mifanmusic.Extend.Constants;
import com.mivevo.mifanmusic.Util.Encrypt;
import com.mivevo.mifanmusic.Util.com.mivevo.Dialog.MyDialogHandler;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Overlay laid over the form while the role picker is visible; its own click handler closes
     * the picker.
     */
    LinearLayout llMask;
    EditText txt_phonenumber;
    EditText txt_password;
    ConstraintLayout ll_login;
    /**
     * Panel holding the student and teacher images; it is shown only after validateText passes.
     */
    ConstraintLayout ll_selectRole;

    ImageView select_student;
    ImageView select_teacher;
    Button btn_login;
    TextView txt_privacy;
    /**
     * Lets the anonymous privacy listener use the activity as the Intent context, since inside
     * that class this refers to the listener.
     */
    Activity thisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.thisActivity=this;
        // 页面初始化
        initView();
        // uiFlusHandler is not declared here, so it is inherited. It must exist before any role
        // tap, because teacherLogin and the callbacks send messages to it.
        uiFlusHandler=new MyDialogHandler(this,"正在登录");
    }

    /**
     * The login button, mask, role panel and both role images share this activity's onClick. The
     * privacy text has its own listener.
     */
    @Override
    protected void initView() {
        llMask=(LinearLayout)findViewById(R.id.ll_mask);
        ll_login=(ConstraintLayout)findViewById(R.id.ll_login);
        ll_selectRole=(ConstraintLayout)findViewById(R.id.ll_selectRole);
        btn_login=(Button)findViewById(R.id.btn_login);
        txt_privacy=(TextView)findViewById(R.id.txt_privacy);
        txt_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(thisActivity,UserPrivacyActivity.class);
                startActivity(intent);
            }
        });
        btn_login.setOnClickListener(this);
        txt_phonenumber=(EditText)findViewById(R.id.txt_phonenumber);
        txt_password=(EditText)findViewById(R.id.txt_password);
        llMask.setOnClickListener(this);
        // The panel's id has no case in onClick, so its clicks hit default and do nothing. Being
        // clickable, it absorbs taps on its background so they do not reach the mask and close the
        // picker.
        ll_selectRole.setOnClickListener(this);
        select_teacher=(ImageView) findViewById(R.id.imv_teacher);
        select_student=(ImageView) findViewById(R.id.imv_student);
        select_student.setOnClickListener(this);
        select_teacher.setOnClickListener(this);
    }

    /**
     * Left empty because the view lookups happen in initView.
     */
    @Override
    protected void findViewById() {

    }

    /**
     * Locks the login button and both inputs while the mask is up; enableAllButton reverses
     * exactly these three.
     */
    private void disableAllButton(){
        btn_login.setEnabled(false);
        txt_password.setEnabled(false);
        txt_phonenumber.setEnabled(false);
    }

    private void enableAllButton(){
        btn_login.setEnabled(true);
        txt_phonenumber.setEnabled(true);
        txt_password.setEnabled(true);
    }

    /**
     * 显示遮罩层（登录验证前）；
     * 保持背景不被点击
     * */
    public void showMask(){
        // 显示遮罩层
        llMask.setVisibility(View.VISIBLE);
        // 遮罩层置于最上层
        llMask.bringToFront();
        // 设置透明度
        llMask.getBackground().setAlpha(180);
        // 不可编辑状态
        disableAllButton();

        // The panel is brought forward after the mask so it sits above the overlay and can receive
        // the role taps.
        ll_selectRole.setVisibility(View.VISIBLE);
        ll_selectRole.bringToFront();
    }

    /**
     * 隐藏遮罩层（登录验证后）；
     * 恢复背景可被点击
     * */
    public void hideMask(){
        // 遮罩层隐藏
        llMask.setVisibility(View.INVISIBLE);
        // The role panel is hidden along with the mask, so the picker must be reopened through the
        // login button.
        ll_selectRole.setVisibility(View.INVISIBLE);
        ll_login.setEnabled(true);
        // 可编辑状态
        enableAllButton();
    }


    /**
     * 点击事件
     * */
    @Override
    public void onClick(View view) {
        // Role images send the request, the mask closes the picker, and the login button only
        // validates and opens the picker.
        switch (view.getId()) {

            case R.id.imv_student: {
                //学生登录
                studentLogin();
                break;
            }
            case R.id.imv_teacher:
                //老师登录
                teacherLogin();
                break;
            case R.id.ll_mask:
                hideMask();
                break;
            case R.id.btn_login: {
                // The mask and picker appear only when both fields have text; no request is sent
                // until a role image is tapped.
                if(this.validateText()){
                    // 显示窗口
                    this.showMask();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stops at the first empty field and shows a long toast for it. Only "" counts as empty, so a
     * field holding spaces passes.
     */
    private boolean validateText(){
        String phoneNumber=txt_phonenumber.getText().toString();
        String password=txt_password.getText().toString();
        if (phoneNumber.equals("")){
            // 提示
            Toast.makeText(this,"请输入手机号",Toast.LENGTH_LONG).show();
            return false;
        }
        if (password.equals("")){
            // 提示
            Toast.makeText(this,"请输入密码",Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * 学生登录接口
     * */
    private void studentLogin(){

        // The fields are read again at tap time; the server receives the Encrypt.MD5 digest, never
        // the typed text.
        String phoneNumber=txt_phonenumber.getText().toString();
        String password= txt_password.getText().toString();
        // 对密码进行MD5加密操作
        String newMDPwd = Encrypt.MD5(password);
        String url = Constants.BASE_URL+"Student/StudentLogin";
        OkHttpUtils.get().url(url)
                // 传递登录账号
                .addParam("loginname", phoneNumber)
                // 传递加密密码
                .addParam("password", newMDPwd)
                .id(1)
                .build()
                .execute(new MyStringCallback());
    }
    /**
     * 老师登录接口
     * */
    private void teacherLogin(){
        // Message 258 goes to the dialog handler before the request. Message 259 is sent from
        // onError and at the start of finishTeacherLogin.
        uiFlusHandler.sendEmptyMessage(258);
        // 获取登录名
        String phoneNumber=txt_phonenumber.getText().toString();
        String password= txt_password.getText().toString();
        // 对密码进行MD5加密操作
        String newMDPwd = Encrypt.MD5(password);
        String url = Constants.BASE_URL+"Teacher/TeacherLogin";
        OkHttpUtils.get().url(url)
                // 传递登录账号
                .addParam("login_name", phoneNumber)
                // 传递加密密码
                .addParam("password", newMDPwd)
                .id(2)
                .build()
                .execute(new MyStringCallback());
    }


    public class MyStringCallback extends StringCallback{

        @Override
        public String parseNetworkResponse(Response response, int id) throws IOException {
            return super.parseNetworkResponse(response, id);
        }

        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            // After a network error the mask and picker stay visible, so the user can tap a role
            // again.
            uiFlusHandler.sendEmptyMessage(259);
            DisplayToast("网络链接出错！");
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
     * A parse failure leaves jsonResult null and the raw response is toasted. A parsed reply
     * without data toasts the server's message instead. On success the account and password digest
     * are read again from the fields as the reply arrives and saved with role "0".
     * StudentHomeActivity is started without finishing this screen, so Back returns to login.
     */
    private void finishStudentLogin(String response){
        System.out.println("response"+response);
        Gson gson = new Gson();
        // json解析
        JsonResult<UserHomePageInfo> jsonResult = null;
        try{
            jsonResult = gson.fromJson(response, new TypeToken<JsonResult<UserHomePageInfo>>() {}.getType());
        }catch (JsonSyntaxException e){

        }
        if(jsonResult==null || jsonResult.getData()==null){
            // For example, if the body is not valid JSON, the body itself is shown; if it parses
            // with null data, getMessage() is shown.
            DisplayToast(jsonResult==null ? response : jsonResult.getMessage());
        }else{
            UserHomePageInfo stuHomePageEntity =  jsonResult.getData();
            Constants.LoginedStudent= stuHomePageEntity.getStudentInfo();
            Constants.LoginRole=0;
            Constants.LoginState=1;
            Constants.StudentSchoolImageUrl=stuHomePageEntity.getImageUrl();
            Constants.StudentSchoolName=stuHomePageEntity.getSchoolName();
            System.out.println("user"+stuHomePageEntity.getStudentInfo());
            SharedPreferences sharedPreferences = getSharedPreferences("mifanmusic", MODE_PRIVATE); //私有数据
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("account",txt_phonenumber.getText().toString());
            // 只保存MD5摘要（服务器接收的值），不保存明文密码
            editor.putString("pwd",Encrypt.MD5(txt_password.getText().toString()));
            editor.putString("loginState","1");
            // 保存角色信息：学生0，老师1
            editor.putString("role","0");
            // commit writes synchronously, so the saved login is already stored when the home
            // screen starts.
            editor.commit();
            Intent intent=new Intent(this, StudentHomeActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Sends 259 before parsing, so it is sent for every teacher reply. A parsed reply without data
     * gets a fixed toast and returns. A JSON syntax error skips the try body, leaving mifanTeacher
     * null, and is reported at the check below. Success saves role "1" and opens
     * TeacherHomeActivity without finishing this screen.
     */
    private void finishTeacherLogin(String response){
        Gson gson=new Gson();
        uiFlusHandler.sendEmptyMessage(259);
        // json解析
        MifanTeacher mifanTeacher=null;
        try{
        JsonResult<MifanTeacher> mifanTeacherJsonResult=gson.fromJson(response, new TypeToken<JsonResult<MifanTeacher>>() {}.getType());
            if (mifanTeacherJsonResult==null || mifanTeacherJsonResult.getData()==null){
                Toast.makeText(this,"用户登录失败，请检查用户名和密码", Toast.LENGTH_SHORT).show();
                return;
            }else{
                mifanTeacher=mifanTeacherJsonResult.getData();
                // 全局变量
                Constants.LoginedTeacher= mifanTeacher;
                Constants.LoginRole=1;
                Constants.LoginState=1;
                SharedPreferences sharedPreferences = getSharedPreferences("mifanmusic", MODE_PRIVATE); //私有数据
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("account",txt_phonenumber.getText().toString());
                // 只保存MD5摘要（服务器接收的值），不保存明文密码
                editor.putString("pwd",Encrypt.MD5(txt_password.getText().toString()));
                editor.putString("loginState","1");
                // 保存角色信息：学生0，老师1
                editor.putString("role","1");
                editor.commit();
            }
        }catch (JsonSyntaxException e){

        }
        // Reached with a null teacher only when parsing threw, so the raw response text is what
        // the user sees.
        if (mifanTeacher==null){
            // 登录失败
            DisplayToast(response);
        }else {
            Intent intent = new Intent(this, TeacherHomeActivity.class);
            startActivity(intent);
        }
    }
}
