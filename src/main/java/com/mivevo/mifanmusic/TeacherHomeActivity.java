/*
 * Teacher home screen: every resume sends the user to login unless LoginState is 1, then fetches
 * today's course list, re-enables the start button and fills in the greeting and school logo. All
 * string requests share MyStringCallback, which branches on the request id: 1 for the course list,
 * 2 for the current classroom, 3 for the messaging token. Starting a class is a chain: fetch the
 * current course, build the classroom Intent, post a newly generated RTM id, fetch a token for it,
 * log the RTM client in, then open the classroom. uiFlusHandler, startIntent and rtmUid are set by
 * earlier links and read by later callbacks, so the links must run in that order.
 */
package com.mivevo.mifanmusic;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.mivevo.mifanmusic.Application.AGApplication;
import com.mivevo.mifanmusic.Application.ChatManager;
import com.mivevo.mifanmusic.entity.CourseInfo;
import com.mivevo.mifanmusic.entity.JsonResult;
import com.mivevo.mifanmusic.Extend.CircleImageView;
import com.mivevo.mifanmusic.Extend.Constants;
import com.mivevo.mifanmusic.Extend.CourseInfoAdapter;
import com.mivevo.mifanmusic.Util.HashmapUtil;
import com.mivevo.mifanmusic.Util.com.mivevo.Dialog.MyDialogHandler;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class TeacherHomeActivity extends BaseActivity implements View.OnClickListener {

    ListView list_view;
    Button btn_startclass;
    TextView txt_schoolName, txt_teachername;
    TextView txt_nodata;
    String iswhite;

    CircleImageView imv_schoollogo;
    TextView txt_showcourselist;
    ImageView txt_teachersetting;
    private TeacherHomeActivity thisActivity;
    /**
     * Static, so a downloaded logo outlives this activity and every later instance in the same
     * process reuses it instead of downloading again.
     */
    private static Bitmap bitmapLogo;
    private static final int PERMISSION_REQ_ID = 22;
    /**
     * Each permission check below requests this whole array, not only the permission that was
     * missing.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Replaced on every start-class tap; the classroom, RTM-id and token callbacks all send to the
     * handler created last.
     */
    protected MyDialogHandler uiFlusHandler;
    /**
     * A new instance is made for each request, and the id given to the builder picks the branch;
     * errors on request 1 are ignored, so a failed course-list fetch leaves the list as it was.
     */
    public class MyStringCallback extends StringCallback{
        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            if (id == 2) {
                // 取不到教室信息：关闭对话框并提示，可再次点击上课
                DisplayToast("网络链接出错！");
                btn_startclass.setEnabled(true);
                uiFlusHandler.sendEmptyMessage(259);
            } else if (id == 3) {
                // 取不到token：与登录消息通道失败一样，仍然进入教室
                Toast.makeText(thisActivity, "初始化消息通道失败，铃声功能会受影响", Toast.LENGTH_SHORT).show();
                uiFlusHandler.sendEmptyMessage(259);
                startActivity(startIntent);
            }
        }

        @Override
        public void onResponse(String response,int id) {
            Gson gson = new Gson();
            switch(id){
                case 1:
                    showTodayCourseList(response);
                    break;
                case 2:
                    toCurrentClassRoom(response);
                    break;
                case 3:
                    // A body that fails to parse leaves tokenResult null and is then handled like
                    // a missing token.
                    Type jsonType = new TypeToken<JsonResult<String>>() {
                    }.getType();
                    JsonResult<String> tokenResult = null;
                    try {
                        tokenResult = gson.fromJson(response, jsonType);
                    } catch (JsonSyntaxException ex) {

                    }
                    if (tokenResult == null || tokenResult.getData() == null) {
                        // 没有token：按token请求失败处理
                        onError(null, null, null, id);
                        break;
                    }
                    if (tokenResult != null) {
                        if(tokenResult.getData() != null){
                            String rtmToken = tokenResult.getData();
                            // rtmUid was set by updateRtmIdToServer before this token was
                            // requested, so the login uses the same id the server was sent.
                            mChatManager = AGApplication.the().getChatManager();
                            mRtmClient = mChatManager.getRtmClient();
                            // Both outcomes close the dialog and open startIntent; a failed login
                            // only loses the messaging channel, as the toast says.
                            mRtmClient.login(rtmToken, rtmUid, new ResultCallback<Void>() {

                                @Override
                                public void onSuccess(Void responseInfo) {
                                    Log.i(TAG, "login success");
                                    uiFlusHandler.sendEmptyMessage(259);
                                    startActivity(startIntent);


                                }

                                @Override
                                public void onFailure(ErrorInfo errorInfo) {
                                    Log.i(TAG, "login failed: " + errorInfo.getErrorCode());
                                    Toast.makeText(thisActivity, "初始化消息通道失败，铃声功能会受影响", Toast.LENGTH_SHORT).show();
                                    uiFlusHandler.sendEmptyMessage(259);
                                    startActivity(startIntent);
                                }
                            });
                        }

                    }
                    break;

            }


        }
    }
    @Override
    protected void findViewById() {
        list_view = (ListView) findViewById(R.id.list_view);
        btn_startclass = (Button) findViewById(R.id.btn_startclass);
        btn_startclass.setOnClickListener(this);
        txt_schoolName = (TextView) findViewById(R.id.txt_schoolName);
        txt_teachername = (TextView) findViewById(R.id.txt_teachername);
        imv_schoollogo = (CircleImageView) findViewById(R.id.imv_schoollogo);
        txt_showcourselist = (TextView) findViewById(R.id.txt_showcourselist);
        txt_showcourselist.setOnClickListener(this);
        txt_teachersetting = (ImageView) findViewById(R.id.txt_teachersetting);
        txt_teachersetting.setOnClickListener(this);
        txt_nodata=(TextView) findViewById(R.id.txt_nodata);

    }
    /**
     * Does nothing without a logged-in teacher, which also keeps updateSchoolLogo from reading a
     * null teacher.
     */
    private void initialHomePageText(){
        if(Constants.LoginedTeacher!=null){
            txt_teachername.setText( Constants.LoginedTeacher.getReal_Name()+" 您好");
            txt_schoolName.setText(Constants.LoginedTeacher.getSchool_Name());
            this.updateSchoolLogo();
        }
    }



    /**
     * The teacher's image path is appended straight to the site root, so the path needs its own
     * leading slash; a null or empty path returns before the cache check and leaves the view
     * unchanged.
     */
    public void updateSchoolLogo(){
        String headImageUrl= Constants.LoginedTeacher.getImageUrl();
        if(headImageUrl==null||headImageUrl.equals("")){
            return;

        }
        String cmsUrl = "https://www.music-lessons.example";
        String remoteUrl = cmsUrl+headImageUrl;
        // Once any instance has loaded the logo, the static copy is shown and no download runs,
        // even if the image path has changed since.
        if(bitmapLogo!=null){
            imv_schoollogo.setImageBitmap(bitmapLogo);
            return;
        }
        try {

            // The file is written as headImage.jpg in the root of external storage, replacing any
            // earlier copy; failures are only logged and the logo stays as it was.
            OkHttpUtils.get().url(remoteUrl).build().execute(new FileCallBack(Environment.getExternalStorageDirectory().getAbsolutePath(), "headImage.jpg") {

                @Override
                public void onError(Call call, Response response, Exception e, int id) {

                    Log.e(TAG, "onError :" + e.getMessage());
                }

                @Override
                public void inProgress(float progress, long total, int id) {

                    Log.e(TAG, "inProgress" + (int) (100 * progress));
                }

                @Override
                public void onResponse(File file, int id) {

                    try {
                        // If decoding yields null, bitmapLogo is set to null, so the next resume
                        // downloads the logo again.
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        imv_schoollogo.setImageBitmap(bitmap);
                        bitmapLogo=bitmap;
                    } catch (Exception ex) {
                    }
                }

            });



        }catch(Exception ex){

        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Any state other than 1 sends the user to login and finishes this screen before any
        // request is made.
        if (Constants.LoginState != 1) {
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        initTodayCourseList();
        // onClick disables start class and the success path never enables it again, so this is
        // what makes the button usable after returning from a classroom.
        if(btn_startclass!=null){
            btn_startclass.setEnabled(true);
        }

        initialHomePageText();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_home);
        thisActivity = this;
        // The && chain stops at the first permission not yet granted; that call requests all
        // three, and the result is not used here.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {
        }
        findViewById();


    }

    /**
     * A null or empty list shows the no-data label on top of the list; a reply that fails to parse
     * or has null data changes nothing on screen.
     */
    private void showTodayCourseList(String response) {
        Gson gson = new Gson();
        try {
            JsonResult<List<CourseInfo>> jsonResponse = gson.fromJson(response,new TypeToken<JsonResult<List<CourseInfo>>>(){}.getType());
            if (jsonResponse != null) {
                if (jsonResponse.getData() != null) {
                    List<CourseInfo> courseinfoList = jsonResponse.getData();
                    if(courseinfoList!=null&&courseinfoList.size()>0){
                        CourseInfoAdapter adapter = new CourseInfoAdapter(this, R.layout.courseinfo, courseinfoList);
                        list_view.setAdapter(adapter);
                        txt_nodata.setVisibility(View.INVISIBLE);
                    }else{
                        txt_nodata.setVisibility(View.VISIBLE);
                        txt_nodata.bringToFront();
                    }

                }

                return;
            }
        }catch(JsonSyntaxException ex){

        }

    }

    /**
     * Asks for the courses on the device's current date, written year-month-day in the default
     * time zone, under request id 1.
     */
    private void initTodayCourseList() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        String datestr = formatter.format(curDate);
        String url = Constants.BASE_URL + "Teacher/GetDateCourseList?";
        OkHttpUtils.get().url(url).addParam("date", datestr)
                .id(1).build().execute(new MyStringCallback());
    }

    /**
     * Creates a new handler with the fetching text, sends it message 258, then asks for the
     * current course under id 2.
     */
    private void getCurrentClassRoom() {
        uiFlusHandler =new MyDialogHandler(this, "正在获取教室信息～");
        uiFlusHandler.sendEmptyMessage(258);
        String url = Constants.BASE_URL + "Teacher/GetCurrentCourseInfo";
        OkHttpUtils.get().url(url)
                .id(2).build().execute(new MyStringCallback());


    }
    /**
     * Returns true only when the permission is already granted; otherwise it requests every entry
     * in REQUESTED_PERMISSIONS under the given code and returns false at once, before the user
     * answers.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        Log.i("LOG_TAG", "checkSelfPermission " + permission + " " + requestCode);
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    REQUESTED_PERMISSIONS,
                    requestCode);
            return false;
        }

        return true;
    }
    /**
     * Handles the id 2 reply. A course id of 0 means there is no class now, and the user gets a
     * toast, the button back and the dialog closed. A real course goes on to the RTM steps, and
     * every other outcome falls through to the error lines at the end.
     */
    private void toCurrentClassRoom(String response) {
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {
        }

        Gson gson = new Gson();
        Intent intent;

        Log.d(TAG, "toCurrentClassRoom: " );
        try {
            JsonResult<CourseInfo> jsonResponse = gson.fromJson(response, new TypeToken<JsonResult<CourseInfo>>() {
            }.getType());
            if (jsonResponse != null) {
                if (jsonResponse.getData() != null) {
                    CourseInfo currentCourse=jsonResponse.getData();
                    if(currentCourse.getId()==0){
                        this.DisplayToast("当前无课时~~");
                        btn_startclass.setEnabled(true);
                        uiFlusHandler.sendEmptyMessage(259);
                        return;
                    }else{
                        // Type 1 opens the one-to-many classroom; any other value, 0 or 2 alike,
                        // opens the one-to-one classroom.
                        int courseType=currentCourse.getCourseType()==1?1:0;

                        intent=new Intent(this, TeacherOneForOneActivity.class);
                        if(courseType==1){
                            intent = new Intent(this, TeacherOneForMultipleActivity.class);
                        }
                        // room_id and user_id both carry the course id as a string, so a course
                        // with id 57 sends "57" in each.
                        String curUserId = String.valueOf(currentCourse.getId());
                        intent.putExtra("room_id", String.valueOf(currentCourse.getId()));
                        intent.putExtra("whiteUuid", currentCourse.getWhiteRoomUuId());
                        intent.putExtra("whiteRoomToken", currentCourse.getWhiteRoomToken());
                        // putExtra with an object needs CourseInfo to be Serializable or
                        // Parcelable.
                        intent.putExtra("courseInfo", currentCourse);
                        uiFlusHandler.sendEmptyMessage(259);
                        intent.putExtra("user_id", curUserId);
                        // Saved for the id 3 branches and the RTM login callbacks, which open it
                        // later; the local intent also goes to updateRtmIdToServer for its error
                        // path.
                        startIntent=intent;
                        updateRtmIdToServer(String.valueOf(currentCourse.getId()),intent);
                        return;

                    }

                }
            }
        }catch(JsonSyntaxException ex){
            Log.d(TAG, "onResponse: "+ex.getMessage());
        }
        // 回复无法解析或没有教室信息：关闭对话框并提示，可再次点击上课
        this.DisplayToast("获取教室信息出错");
        btn_startclass.setEnabled(true);
        uiFlusHandler.sendEmptyMessage(259);
    }

    /**
     * Generates a new rtmUid, posts it with type 1 and the room id, and on any reply asks for a
     * token for that id; if the post fails, the classroom opens at once without the messaging
     * channel.
     */
    private void updateRtmIdToServer(String uid,final Intent intent){
        String url = Constants.BASE_URL + "Teacher/UpdateRtmId";
        rtmUid=HashmapUtil.getUid();
        OkHttpUtils.post().url(url)
                       .addParam("typeId", "1").id(7)
                       .addParam("roomId", uid)
                       .addParam("rtmId", rtmUid)
                       .build().execute(new Callback() {
            @Override
            public void onError(Call call, Response response, Exception e, int id) {
                uiFlusHandler.sendEmptyMessage(259);
                startActivity(intent);

            }

            @Override
            public void onResponse(Object response, int id) {
                GetRtmToken(rtmUid);
            }

            // Sends 259 for every reply and returns null, so onResponse gets no body and moves on
            // to the token request whatever the server answered.
            @Override
            public Object parseNetworkResponse(Response response, int id) throws Exception {
                uiFlusHandler.sendEmptyMessage(259);
                return null;
            }
        });
    }

    /**
     * Must be set by toCurrentClassRoom before the token request is sent, because the id 3
     * branches start it.
     */
    Intent startIntent;
    /**
     * Request id 3 routes the reply to the token branch of MyStringCallback.
     */
    private void GetRtmToken(String rtmid) {
        String url = Constants.BASE_URL + "Teacher/GetRTMToken";
        OkHttpUtils.post().url(url)
                .id(3).addParam("uid", rtmid)
                .build().execute(new MyStringCallback());
    }

    private ChatManager mChatManager;
    /**
     * Written by updateRtmIdToServer and read by the token branch, which logs the client in under
     * it.
     */
    private String rtmUid;
    private RtmClient mRtmClient;
    private void toTimeTable() {
        startActivity(new Intent(this, com.mivevo.mifanmusic.TeacherTimeTableActivity.class));
    }
    private void toTeacherSetting(){

        startActivity(new Intent(this, com.mivevo.mifanmusic.TeacherInfoActivity.class));
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_startclass:
                // Disabled before the request so repeated taps cannot start parallel fetches; the
                // failure paths and onResume enable it again.
                btn_startclass.setEnabled(false);
                getCurrentClassRoom();
                break;
            case R.id.txt_showcourselist:
                toTimeTable();
                break;
            case R.id.txt_teachersetting:
                toTeacherSetting();
                break;
            default:
                break;
        }
    }
    private void RtmLogin(String rtmToken){

    }

    @Override
    protected void initView() {

    }
}
