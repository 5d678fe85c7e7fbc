/*
 * Lets the logged-in teacher or student edit the real name and save it to the server.
 * Constants.LoginRole picks the account: 1 means teacher, and any other value means student. That
 * choice sets the prefilled name, the endpoint and the Key parameter. onCreate binds the views and
 * then prefills the field. Confirm posts a Key/Value pair, and a reply with result code 0 writes
 * the name into the cached teacher or student and closes the screen, which is how
 * TeacherInfoActivity shows the new name in onResume.
 */
package com.mivevo.mifanmusic;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivevo.mifanmusic.entity.JsonResult;
import com.mivevo.mifanmusic.Extend.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.Response;

public class UpdateRealNameActivity extends BaseActivity implements View.OnClickListener {
    EditText et_realname;
    Button btn_back;
    Button btn_confirm;
    @Override
    protected void findViewById() {
        et_realname = (EditText)findViewById(R.id.et_realname);
        btn_back = (Button)findViewById(R.id.btn_back);
        btn_confirm = (Button)findViewById(R.id.btn_confirm);


        btn_back.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
    }

    /**
     * Without a cached object for the chosen role, the field stays empty.
     */
    @Override
    protected void initView(){
        if(Constants.LoginRole==1){ //老师
            if(Constants.LoginedTeacher!=null){
                et_realname.setText(Constants.LoginedTeacher.getReal_Name());
            }
        }
        else { //  学生
            if(Constants.LoginedStudent!=null){
                et_realname.setText(Constants.LoginedStudent.getReal_Name());
            }
        }
    }

    private void updateUserName() {
        String realName = et_realname.getText().toString();
        // Only an exactly empty field is refused; spaces alone pass and are sent as they are.
        if(realName.equals("")){
            DisplayToast("请输入姓名");
            return;
        }
        String url ;
        String key ;
        // Both endpoints take the same pair of parameters: Key names the field to change and Value
        // carries the new text.
        if(Constants.LoginRole==1){
            url = "https://www.practice-site.example/api/Teacher/UpdateSchoolTeacherInfo";
            key = "teacherName";
        }
        else {
            url = "https://www.practice-site.example/api/Student/UpdateSchoolStudentInfo";
            key = "studentName";
        }
        // Sent as a POST with form parameters; id 2 is the only id the callback acts on.
        OkHttpUtils
                .post()
                .url(url)
                .addParam("Key",key)
                .addParam("Value",realName)
                .id(2)
                .build()
                .execute(new MyStringCallback());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_real_name);
        findViewById();
        initView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_confirm:
                updateUserName();
                break;
        }
    }

    public class MyStringCallback extends StringCallback{
        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            // Network failure only shows a toast; the cached name and the screen stay as they
            // were.
            DisplayToast("更新姓名失败");
        }

        @Override
        public void onResponse(String response, int id) {
            Gson g = new Gson();
            JsonResult<String> jsonResult;
            switch (id){
                case 2:
                    jsonResult=null;
                    try {
                        // Malformed JSON leaves jsonResult null, which leads to the generic
                        // failure toast below.
                        jsonResult=g.fromJson(response, new TypeToken<JsonResult<String>>(){}.getType());
                    } catch (JsonSyntaxException e) {

                    }
                    // Result code 0 counts as success, and only then is the cached name changed.
                    // Any other code leaves the screen open and shows the server's message.
                    if(jsonResult!=null && jsonResult.getResultCode()==0)
                    {
                        if(Constants.LoginRole==1){
                            // The name is read from the field again when the reply arrives, not
                            // taken from the value that was sent.
                            Constants.LoginedTeacher.setReal_Name(et_realname.getText().toString());
                        }
                        else {
                            Constants.LoginedStudent.setReal_Name(et_realname.getText().toString());
                        }
                        DisplayToast("更新姓名成功");
                        finish();
                        return;
                    }
                    DisplayToast(jsonResult==null ? "更新姓名失败" : jsonResult.getMessage());
                    break;
            }
        }
    }
}
