/*
 * Shows the logged-in student's profile and lets the student change it. The fields are filled from
 * the static login state in Constants on create and again on every resume, and taps on the rows
 * and buttons all go through one click handler. A new head image takes three steps: a
 * storage-permission check, an image picker started with request code 6, and onActivityResult,
 * which compresses each picked file and hands the set to a multipart upload whose reply updates
 * the cached student. Logout asks for confirmation, then clears both the static login fields and
 * the saved login preferences before opening the login screen.
 */
package com.mivevo.mifanmusic;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mivevo.mifanmusic.entity.JsonResult;
import com.mivevo.mifanmusic.entity.User;
import com.mivevo.mifanmusic.Extend.Constants;
import com.mivevo.mifanmusic.Util.HashmapUtil;
import com.mivevo.mifanmusic.Util.ImageUtils;
import com.donkingliang.imageselector.utils.ImageSelector;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

public class StudentInfoActivity extends BaseActivity implements View.OnClickListener {

    Button btn_back, btn_logout;
    TextView txt_realname, txt_head, txt_password,txt_role;
    TextView txt_schoolname, txt_phonenumber;
    /**
     * Lets anonymous callbacks, where this means the callback object, reach the activity; it is
     * set in onCreate before any click can arrive.
     */
    StudentInfoActivity thisActivity;
    /**
     * Must run after setContentView, or every lookup returns null; the phone, school and role
     * views only display text and get no listener.
     */
    @Override
    protected void findViewById() {

        txt_password = (TextView) findViewById(R.id.txt_password);
        txt_password.setOnClickListener(this);
        txt_phonenumber = (TextView) findViewById(R.id.txt_phonenumber);
        txt_realname = (TextView) findViewById(R.id.txt_realname);
        txt_head= (TextView) findViewById(R.id.txt_head);
        txt_realname.setOnClickListener(this);
        txt_head.setOnClickListener(this);
        txt_role=(TextView) findViewById(R.id.txt_role);
        txt_schoolname = (TextView) findViewById(R.id.txt_schoolname);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_logout = (Button) findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(this);
    }

    /**
     * With no logged-in student it returns at once and the views keep what they showed before;
     * otherwise the school name comes from its own static field and the role label is fixed, and
     * the head-image row is never given text here.
     */
    private void setTextview() {
        if (Constants.LoginedStudent == null)
            return;
        User student = Constants.LoginedStudent;
        txt_phonenumber.setText(student.getPhone_Number());
        txt_schoolname.setText(Constants.StudentSchoolName);
        txt_role.setText("学生");
        txt_realname.setText(student.getReal_Name());
    }

    /**
     * Nothing changes until the user confirms; the cancel button has no callback of its own.
     */
    public void logout(){
        new MaterialDialog.Builder(this)
                .content("确认要退出当前帐户吗？")
                .negativeColorRes(R.color.colorOrange)
                .positiveColorRes(R.color.colorOrange)
                .positiveText("确认")
                .negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // In-memory state is reset first, so code that reads LoginState or
                        // LoginedStudent sees a logged-out user before the preferences are even
                        // touched.
                        Constants.LoginState=0;
                        Constants.LoginedStudent=null;
                        Constants.LoginRole=-1;
                        SharedPreferences mifanmusic= thisActivity.getSharedPreferences("mifanmusic",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor=mifanmusic.edit();
                        editor.remove("account");
                        editor.remove("pwd");
                        editor.remove("loginState");
                        editor.remove("role");
                        // commit writes synchronously, so the removed account, password, state and
                        // role keys are already stored when the login screen is started.
                        editor.commit();
                        // The login screen starts a new task, and the screens under it (this
                        // profile and the home) are closed, so back cannot return to them.
                        Intent intent= new Intent(thisActivity,com.mivevo.mifanmusic.LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                })
                .build()
                .show();


    }
    @Override
    protected void initView() {
    }

    /**
     * Refills the fields each time the screen returns to the front, so changes made to the shared
     * login state while another screen was on top appear here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setTextview();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_info);

        thisActivity = this;
        findViewById();
        setTextview();
    }

    private void toResetPassword() {
        startActivity(new Intent(thisActivity, ResetPasswordActivity.class));
    }

    private void toUpdateRealName() {
        startActivity(new Intent(thisActivity, UpdateRealNameActivity.class));
    }

    /**
     * While storage access is not granted, this tap only raises the permission prompt under
     * request code 1 and the album does not open; once granted, the album opens at once.
     */
    private void toUpdateHeadImage() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }else{
            openAlbum();
        }

    }

    /**
     * Request code 6 must match the case handled in onActivityResult, or the picked image is never
     * uploaded.
     */
    private void openAlbum(){
       ImageSelector.builder()
                .useCamera(false) // 设置是否使用拍照
                .setSingle(true)  //设置是否单选
                .setMaxSelectCount(0) // image选择的最多数量
                .start(this, 6); // 打开相册

    }
    /**
     * Map keys are upload file names and values the compressed files; each pair becomes a form
     * part named mFile plus a running index, so one picked image is sent as part mFile0 under its
     * generated .jpeg name, in HashMap order rather than pick order.
     */
    private void postAllImages(HashMap<String,File> listfiles){
        PostFormBuilder postFormBuilder= OkHttpUtils.post();
        int cnt=0;
        for(String filename:listfiles.keySet()){
            File file=listfiles.get(filename);
            postFormBuilder.addFile("mFile" + cnt++, filename, file);
        }
        Map<String,String> headers=new HashMap<String,String>();
        headers.put("Content-Disposition","form-data;filename=enctype");
        postFormBuilder.url( "https://www.music-lessons.example/api/Student/UploadHeadImage");
        postFormBuilder.headers(headers)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Response response, Exception e, int id) {
                        Toast.makeText(StudentInfoActivity.this, "上传头像出错", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Gson gson = new Gson();

                        try {
                            JsonResult<String> jsonResponse = gson.fromJson(response, new TypeToken<JsonResult<String>>() {
                            }.getType());
                            System.out.println("jsonResponse"+(jsonResponse != null ? jsonResponse.getData() : null));
                            // A null result, which Gson returns for an empty body, ends the
                            // handler with no toast; only a parsed result reaches the success or
                            // error branches.
                            if (jsonResponse != null) {
                                if(jsonResponse.getData()!=null){
                                    Toast.makeText(StudentInfoActivity.this, "上传头像成功", Toast.LENGTH_SHORT).show();
                                    // Only the cached student record takes the returned URL; no
                                    // view on this screen shows the image.
                                    Constants.LoginedStudent.setHead_Image_Url(jsonResponse.getData());
                                    System.out.println("jsonResponseheadimgurl"+jsonResponse.getData());
                                }else{
                                    Toast.makeText(StudentInfoActivity.this, "上传头像出错", Toast.LENGTH_SHORT).show();
                                }

                                return;
                            }
                        } catch (JsonSyntaxException ex) {
                            // A body that does not parse as this shape shows the same error toast
                            // as a reply without a URL.
                            Toast.makeText(StudentInfoActivity.this, "上传头像出错", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    /**
     * Only request code 6 from openAlbum is handled; a null Intent, as when the picker closes with
     * no choice, or a missing select_result list ends the method without uploading.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 6:
                if (data == null){
                    return;
                }
                HashMap<String,File> listFile=new HashMap<String,File>();
                ArrayList<String> paths = data.getStringArrayListExtra(
                        "select_result");
                if(paths==null){
                    return;
                }
                for(int i=0;i<paths.size();i++) {

                    // The generated uid, not the source file name, becomes the upload name and the
                    // map key.
                    String uid= HashmapUtil.getUid()+".jpeg";
                    try {

                        // If compression throws, that path is skipped with a toast and the loop
                        // goes on with the next one.
                        File f=ImageUtils.compressImage(paths.get(i),this);
                        BitmapFactory.decodeFile(paths.get(i));
                        listFile.put(uid, f);
                    }catch(Exception ex){
                        DisplayToast("上传头像失败");

                    }
                }
                // Runs even when every compression failed; the form then carries no file parts.
                postAllImages(listFile);

        }
    }

    /**
     * Views not registered in findViewById never reach here, and unknown ids fall to the default
     * and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.txt_password:
                toResetPassword();
                break;
            case R.id.txt_realname:
                toUpdateRealName();
                break;
            case R.id.txt_head:
                toUpdateHeadImage();
                break;

            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_logout:
                logout();
                break;

            default:
                break;
        }

    }

}
