/*
 * Shows the logged-in teacher's profile from Constants.LoginedTeacher and sends taps to the
 * password screen, the name screen or logout. onCreate binds the views and then fills them, and
 * onResume fills them again, so a name saved by UpdateRealNameActivity (which edits that same
 * cached teacher object) appears on return. Logout asks for confirmation first. It then clears the
 * static login fields and the saved "mifanmusic" preference keys, and only after that starts
 * LoginActivity.
 */
package com.mivevo.mifanmusic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mivevo.mifanmusic.entity.MifanTeacher;
import com.mivevo.mifanmusic.Extend.Constants;

public class TeacherInfoActivity extends BaseActivity implements View.OnClickListener {
    TextView txt_phonenumber;
    TextView txt_password;
    TextView txt_schoolname;
    TextView txt_role;
    TextView txt_realname;
    Button btn_back;
    Button btn_logout;
    /**
     * Holds this activity for the anonymous dialog callback, which uses it as the Context for
     * preferences and the Intent; it is set in onCreate before any click can reach logout.
     */
    TeacherInfoActivity thisActivity;
    @Override
    protected void findViewById() {
        txt_password = (TextView)findViewById(R.id.txt_password);
        // The password and real-name labels get this listener so they act as links; phone, role
        // and school labels stay inert.
        txt_password.setOnClickListener(this);
        txt_phonenumber = (TextView)findViewById(R.id.txt_phonenumber);
        txt_realname = (TextView)findViewById(R.id.txt_realname);
        txt_realname.setOnClickListener(this);
        txt_role = (TextView)findViewById(R.id.txt_role);
        txt_schoolname = (TextView)findViewById(R.id.txt_schoolname);
        btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_logout = (Button)findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(this);
    }

    /**
     * With no cached teacher, the labels keep whatever the layout gives them; the role label is a
     * fixed text, not read from the teacher object.
     */
    private void setTextview(){
        if(Constants.LoginedTeacher !=null){
            MifanTeacher teacher = Constants.LoginedTeacher;
            txt_phonenumber.setText(teacher.getPhone_Number());
            txt_schoolname.setText(teacher.getSchool_Name());
            txt_role.setText("老师");
            txt_realname.setText(teacher.getReal_Name());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and again on every return from the edit screens, which is how an
        // updated name reaches the labels.
        setTextview();
    }

    public void logout(){
        // Only the positive button has a callback, so choosing cancel just dismisses the dialog
        // and changes nothing.
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .content("确认要退出当前帐户吗？")
                .negativeColorRes(R.color.colorOrange)
                .positiveColorRes(R.color.colorOrange)
                .positiveText("确认")
                .negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        //修改登录信息
                        Constants.LoginState = 0;
                        // The cached teacher is dropped here, so setTextview on this screen would
                        // leave the labels unchanged from now on.
                        Constants.LoginedTeacher = null;
                        Constants.LoginRole = -1;
                        //重新跳登录界面

                        SharedPreferences sp = thisActivity.getSharedPreferences("mifanmusic", thisActivity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // These four keys are the saved account, password, login state and role;
                        // removing them leaves no stored credentials in the "mifanmusic" file.
                        editor.remove("account");
                        editor.remove("pwd");
                        editor.remove("loginState");
                        editor.remove("role");
                        // commit writes synchronously, so the keys are gone before the login
                        // screen starts; its boolean result is ignored.
                        editor.commit();
                        // The login screen starts a new task, and the screens under it (this
                        // profile and the home) are closed, so back cannot return to them.
                        Intent intent = new Intent(thisActivity, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }).build();
        dialog.show();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_info);

        thisActivity = this;
        findViewById();

        setTextview();
    }

    private void toResetPassword() {
        Intent intent = new Intent(thisActivity, ResetPasswordActivity.class);
        startActivity(intent);
    }

    private void toUpdateRealName() {
        Intent intent = new Intent(thisActivity, UpdateRealNameActivity.class);
        startActivity(intent);
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onClick(View view) {
        // Clicks from any view not listed here fall through and do nothing.
        switch (view.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_logout:
                logout();
                break;
            case R.id.txt_password:
                toResetPassword();
                break;
            case R.id.txt_realname:
                toUpdateRealName();
                break;
        }
    }
}
