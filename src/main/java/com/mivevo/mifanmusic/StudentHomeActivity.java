/*
 * Runs the student's home screen. On resume it fills in the student and school names, loads the
 * school logo and head image, and asks the server for the current course and the lesson counts.
 * Pressing the start-class button starts a chain of requests, where each reply triggers the next:
 * the current course, the classroom room number, registering a new RTM id, then an RTM token,
 * after which the RTM client logs in and the classroom activity starts. The request id passed to
 * OkHttpUtils picks which branch of ClassRoomCallback handles a reply. The classroom Intent waits
 * in startIntent and the generated id waits in rtmUid until the token arrives; uiFlusHandler gets
 * 258 when the chain starts, and the branches that end the chain send it 259.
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
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.mivevo.mifanmusic.Application.AGApplication;
import com.mivevo.mifanmusic.Application.ChatManager;
import com.mivevo.mifanmusic.entity.CourseInfo;
import com.mivevo.mifanmusic.entity.JsonResult;
import com.mivevo.mifanmusic.entity.User;
import com.mivevo.mifanmusic.entity.UserHomePageInfo;
import com.mivevo.mifanmusic.entity.StudentHomePageInfo;
import com.mivevo.mifanmusic.Extend.CircleImageView;
import com.mivevo.mifanmusic.Extend.Constants;
import com.mivevo.mifanmusic.Extend.MyTextView;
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

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class StudentHomeActivity extends BaseActivity implements View.OnClickListener {


    TextView txt_coursedate;
    TextView txt_coursetime;
    TextView txt_teachername;
    TextView txt_studentname;

    TextView txt_schoolName;
    CircleImageView  imv_schoollogo;
    /**
     * Static, so a decoded school logo outlives this activity instance; updateSchoolLogo shows it
     * directly and skips the download while it is non-null.
     */
    static private Bitmap bitmapLogo;
    /**
     * Holds the last head image decoded by updateUserHeadLogo; being static, it is shared by every
     * instance of this activity.
     */
    static private Bitmap userheadLogo;
    Button btn_startclass;
    TextView txt_setting;

    /**
     * The three lesson counters are MyTextView wrappers. findViewById pulls out each inner
     * TextView once, and only those inner views are written, by the reply with id 3.
     */
    MyTextView mtxt_usedClassThisMonth;
    TextView txt_usedClassThisMonth;

    MyTextView txt_musedClassAll;
    TextView txt_usedClassAll;


    MyTextView txt_mleftClasses;
    TextView txt_leftClasses;

    /**
     * Set to this in onCreate and used as the Toast context inside the network and RTM callbacks,
     * where a bare this would be the callback object.
     */
    StudentHomeActivity thisActivity;
    private RtmClient mRtmClient;

    private ChatManager mChatManager;

    /**
     * RTM id made by updateRtmIdToMultiClass or updateRtmIdToServer, then read when the token
     * reply (id 2) arrives, so the client logs in under the same id the server was sent.
     */
    private String rtmUid;
    /**
     * Classroom Intent built by goToClassRoom; the token and login callbacks start it, so it must
     * be set before GetRtmToken is called.
     */
    Intent startIntent;
    CircleImageView imv_userhead;


    /**
     * onCreate and goToClassRoom index these as 0 to 2, so the order matters; when any one is
     * missing, all three are requested together.
     */
    private static final String[] REQUESTED_PERMISSIONS = {

            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };//权限

    private static final int PERMISSION_REQ_ID = 22; //权限请求码，用于在requestPermissions的结果中识别该请求

    /**
     * Must run after setContentView, as onCreate does, or every lookup returns null. Each
     * counter's inner TextView is fetched once here and kept in a field.
     */
    @Override
    protected void findViewById() {

        // 课堂信息
        txt_coursedate=findViewById(R.id.txt_coursedate);
        txt_coursetime=findViewById(R.id.txt_coursetime);
        txt_teachername=findViewById(R.id.txt_teachername);
        txt_studentname=findViewById(R.id.txt_studentname);
        imv_schoollogo=findViewById(R.id.imv_schoollogo);
        txt_schoolName=findViewById(R.id.txt_schoolName);
        btn_startclass=findViewById(R.id.btn_startclass);
        txt_setting=findViewById(R.id.txt_setting);

        // 设置按钮
        txt_setting.setOnClickListener(this);
        btn_startclass.setOnClickListener(this);


        mtxt_usedClassThisMonth=findViewById(R.id.mtxt_usedClassThisMonth);
        txt_usedClassThisMonth=mtxt_usedClassThisMonth.getTextView();


        txt_musedClassAll=findViewById(R.id.txt_musedClassAll);
        txt_usedClassAll=txt_musedClassAll.getTextView();


        txt_mleftClasses=findViewById(R.id.txt_mleftClasses);
        txt_leftClasses=txt_mleftClasses.getTextView();

        imv_userhead=findViewById(R.id.imv_userhead);


    }

    @Override
    protected void initView() {

    }

    /**
     * Runs each time the screen comes back, so the course card and counters refresh after the
     * classroom or settings page closes. Nothing loads unless LoginState is 1 and LoginedStudent
     * is non-null. The four requests are independent, and their replies may arrive in any order.
     */
    @Override
    protected void onResume() {
        super.onResume();


        if(Constants.LoginState==1
                &&Constants.LoginedStudent!=null)
        {
            User loginedStudent = Constants.LoginedStudent;

            txt_studentname.setText(loginedStudent.getReal_Name());
            txt_schoolName.setText(Constants.StudentSchoolName);

            updateSchoolLogo();
            getUserHeadLogo();
            showCurrentClassInfo();
            updateHomeInfo();

        }


    }


    /**
     * Handles the course reply for the home card only; it acts on id 1, and unlike
     * ClassRoomCallback it never opens the classroom.
     */
    public class GetCourseInfoCallback extends StringCallback {
        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            DisplayToast("网络链接出错！");
        }

        @Override
        public void onResponse(String response, int id) {

            Gson gson = new Gson();
            Type type;

            switch (id){
                case 1:


                        // A malformed reply lands in the empty catch below and leaves the card
                        // unchanged.
                        try {
                            type = new TypeToken<JsonResult<CourseInfo>>() {
                            }.getType();
                            JsonResult<CourseInfo> courseResult = gson.fromJson(response, type);
                            if (courseResult != null && courseResult.getData() != null) {
                                CourseInfo courseInfo = courseResult.getData();

                               // An id of 0 is the no-course case (ClassRoomCallback shows a
                               // no-lesson toast for it); here the card keeps whatever it showed
                               // before.
                               if(courseInfo.getId()==0) {
                                   return;
                               }



                                int startHour=courseInfo.getStartHour();
                                String StartHour;
                                // Pads to two digits: a start hour of 9 becomes "09", while 14
                                // stays "14"; minutes are handled the same way below.
                                if(startHour<10)
                                {
                                    StartHour = String.format("0%d", courseInfo.getStartHour());
                                }
                                else
                                {
                                    StartHour = String.format("%d", courseInfo.getStartHour());
                                }

                                int startMinute=courseInfo.getStartMinute();
                                String StartMinute;


                                if(startMinute<10)
                                {
                                    StartMinute = String.format("0%d", courseInfo.getStartMinute());
                                }
                                else
                                {
                                    StartMinute = String.format("%d", courseInfo.getStartMinute());
                                }


                                // All three strings are needed, and each must be at least 16
                                // characters long, because substring(11,16) reads positions 11
                                // through 15 and a shorter string throws
                                // StringIndexOutOfBoundsException, which the catch here does not
                                // handle.
                                if(courseInfo.getClassDate()!=null&&courseInfo.getClassTime()!=null&&courseInfo.getClassEndTime()!=null)
                                {
                                    // 日期部分
                                    String courseDate = courseInfo.getClassDate().substring(0,11);

                                    // 开始时间-结束时间 (HH:mm-HH:mm)
                                    String courseTime = courseInfo.getClassTime().substring(11,16)+"-"
                                            +courseInfo.getClassEndTime().substring(11,16);

                                    String courseTeacher = courseInfo.getTeacherName();

                                    txt_coursedate.setText(courseDate);
                                    txt_coursetime.setText(courseTime);
                                    txt_teachername.setText(courseTeacher);

                                }




                            } else {
                                // A reply without data shows a toast, sends 259 and closes the
                                // home screen with finish().
                                Toast.makeText(getApplicationContext(), "获取课堂信息出错", Toast.LENGTH_SHORT).show();
                                uiFlusHandler.sendEmptyMessage(259);
                                finish();
                            }
                        } catch (JsonSyntaxException e) {

                        }



                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Shared reply handler for the start-class chain and the home counters. The request id picks
     * the branch: 1 is the current course, 2 the RTM token, 3 the lesson counts. Any other id
     * falls to default and does nothing.
     */
    public class ClassRoomCallback extends StringCallback {
        @Override
        public void onBefore(Request request, int id) {

            super.onBefore(request, id);
        }

        /**
         * Any failed request sends 259. A failed token request (id 2) still opens the classroom
         * from startIntent and sends 259 a second time.
         */
        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            DisplayToast("网络链接出错！");

            uiFlusHandler.sendEmptyMessage(259);
            // 如果token请求不到，仍然进入房间
            if(id==2)
            {

                Toast.makeText(StudentHomeActivity.this.thisActivity,"初始化消息通道失败，铃声功能会受影响",Toast.LENGTH_SHORT).show();
                uiFlusHandler.sendEmptyMessage(259);
                startActivity(startIntent);

            }
        }

        @Override
        public void onResponse(String response, int id) {
            System.out.println("response id:" + id);

            Gson gson = new Gson();
            Type type;

            switch (id){
                case 1:

                    // Reached after the button press via getClassroomInfo. A course with a
                    // non-zero id moves the chain on to goToClassRoom; every other outcome,
                    // including a parse failure, sends 259 and stops.
                    try {
                        type = new TypeToken<JsonResult<CourseInfo>>() {
                        }.getType();
                        JsonResult<CourseInfo> courseResult = gson.fromJson(response, type);
                        if (courseResult != null && courseResult.getData() != null) {
                            CourseInfo courseInfo = courseResult.getData();

                            if(courseInfo.getId()==0) {
                                DisplayToast("当前无课时~~");
                                uiFlusHandler.sendEmptyMessage(259);

                                return;
                            }

                            goToClassRoom(courseInfo);
                        } else {
                            DisplayToast("获取课堂信息出错");
                            uiFlusHandler.sendEmptyMessage(259);
                        }
                    } catch (JsonSyntaxException e) {
                        uiFlusHandler.sendEmptyMessage(259);

                    }

                    break;
                case 2:

                    // A malformed reply or one without a token is handled as a failed token
                    // request: the classroom still opens, without the message channel.
                    JsonResult<String> tokenResult = null;
                    try {
                        tokenResult = gson.fromJson(response,
                                new TypeToken<JsonResult<String>>() {
                                }.getType());
                    } catch (JsonSyntaxException e) {

                    }
                    if (tokenResult == null || tokenResult.getData() == null) {
                        Toast.makeText(StudentHomeActivity.this.thisActivity,"初始化消息通道失败，铃声功能会受影响",Toast.LENGTH_SHORT).show();
                        uiFlusHandler.sendEmptyMessage(259);
                        startActivity(startIntent);
                    } else {

                        String rtmToken = tokenResult.getData();


                        // The token was requested for rtmUid, so the login must use that same
                        // field, set by the updateRtmId call that came before.
                        mChatManager = AGApplication.the().getChatManager();
                        mRtmClient=mChatManager.getRtmClient();

                        // Both login outcomes send 259 and start the classroom; a failed login
                        // only loses the message channel, as the toast says.
                        mRtmClient.login(rtmToken, rtmUid, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void responseInfo) {
                                Log.i(TAG, "login success");
                                // 登录完成后再隐藏对话框
                                uiFlusHandler.sendEmptyMessage(259);
                                startActivity(startIntent);
                            }

                            @Override
                            public void onFailure(ErrorInfo errorInfo) {
                                Log.i(TAG, "login failed: " + errorInfo.getErrorCode());
                                Toast.makeText(StudentHomeActivity.this.thisActivity,"初始化消息通道失败，铃声功能会受影响",Toast.LENGTH_SHORT).show();
                                uiFlusHandler.sendEmptyMessage(259);

                                startActivity(startIntent);

                            }
                        });


                    }
                    break;

                // Fills the three counters from updateHomeInfo's reply. A reply without data
                // leaves them unchanged, and a parse failure sends 259.
                case 3:

                        try {
                            type = new TypeToken<JsonResult<StudentHomePageInfo>>() {
                            }.getType();
                            JsonResult<StudentHomePageInfo> homePageResult = gson.fromJson(response, type);
                            if (homePageResult != null && homePageResult.getData() != null) {
                             StudentHomePageInfo studenthomepageInfo = homePageResult.getData();
                             if(studenthomepageInfo!=null){
                                 // Appending "" hands setText a String; passing an int instead
                                 // would select the overload that treats it as a string resource
                                 // id.
                                 txt_usedClassThisMonth.setText(studenthomepageInfo.getThisMonthUsedCount()+"");
                                 txt_usedClassAll.setText(studenthomepageInfo.getAllUsedCount()+"");
                                 txt_leftClasses.setText(studenthomepageInfo.getLeftClassCount()+"");

                             }

                            }
                        } catch (JsonSyntaxException e) {
                            uiFlusHandler.sendEmptyMessage(259);

                        }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Sent with id 3 so ClassRoomCallback routes the reply to its counter branch; no student id is
     * added to this request.
     */
    private void updateHomeInfo()
    {
        String url = Constants.BASE_URL + "student/GetHomePageData?";
        OkHttpUtils.get()
                .url(url)
                .id(3)
                .build()
                .execute(new ClassRoomCallback());

    }



    /**
     * Starts the classroom chain. Each press makes a new dialog handler and sends it 258, then
     * asks for the current course with id 1, which ClassRoomCallback's first branch handles.
     */
    public void getClassroomInfo() {

        uiFlusHandler = new MyDialogHandler(this, "正在获取教室信息～");
        uiFlusHandler.sendEmptyMessage(258);
        String url = Constants.BASE_URL + "student/GetStudentCurrentCourseInfo?";

        OkHttpUtils.get().
                url(url).
                addParam("studentId", "" + Constants.LoginedStudent.getId()).
                id(1).
                build().
                execute(new ClassRoomCallback());
    }



    /**
     * 进入设置页面
     */
    private void goToSetting() {
        startActivity(new Intent(this, StudentInfoActivity.class));
    }


    /**
     * Same course query as getClassroomInfo, but GetCourseInfoCallback handles the reply, so it
     * only updates the home card and shows no dialog.
     */
    public void showCurrentClassInfo() {

        String url = Constants.BASE_URL + "Student/GetStudentCurrentCourseInfo";

        OkHttpUtils.get().
                url(url).
                addParam("studentId", "" + Constants.LoginedStudent.getId()).
                id(1).
                build().
                execute(new StudentHomeActivity.GetCourseInfoCallback());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.btn_startclass:

                getClassroomInfo();


                break;
            case R.id.txt_setting:

                goToSetting();

                break;

            default:
                break;



        }


    }

    /**
     * Builds the classroom Intent and asks the server for the room number; only a reply with data
     * and result code 0 goes on to register an RTM id. The permission checks request all three
     * permissions at the first missing one, but the Intent is built either way.
     */
    private void goToClassRoom(final CourseInfo courseInfo)
    {

        //强制弹出相机权限获取

        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {

        }

        // CourseType 1 switches the target to the multi-student classroom; any other value keeps
        // the one-to-one classroom.
        Intent intent = new Intent(this, StudentOneForOneActivity.class);

        //一对多课堂切换

        if(courseInfo.getCourseType()==1)
        {
            intent=new Intent(this,StudentOneForMultipleActivity.class);
        }


        // room_id is the course id as text. The classroom also gets the whiteboard uuid, the
        // whiteboard token and the whole CourseInfo, which putExtra accepts only as a Serializable
        // or Parcelable.
        intent.putExtra("room_id", String.valueOf(courseInfo.getId()));
        intent.putExtra("whiteUuid",courseInfo.getWhiteRoomUuId());
        intent.putExtra("whiteRoomToken",courseInfo.getWhiteRoomToken());
        intent.putExtra("courseInfo", courseInfo);

        // If the student id equals the course id, it is doubled so that user_id differs from
        // room_id: student 42 in course 42 gives user_id 84, while student 42 in course 7 keeps
        // 42.
        long userid=Constants.LoginedStudent.getId();
        if (userid == courseInfo.getId()){
            userid += courseInfo.getId();
        }

        intent.putExtra("user_id", String.valueOf(userid));
        // Stored so the token callbacks can start it; the updateRtmId methods store it again after
        // adding rtmId.
        startIntent=intent;

        // The course id fills courseProgressId. The reply's data is an Integer, and only whether
        // it is present and the result code are checked.
        String url = String.format(Constants.BASE_URL +"student/GetStudentClassStartRoomNumber"+"?studentId=%s&courseProgressId=%s",Constants.LoginedStudent.getId(),courseInfo.getId());

        final Intent finalIntent = intent;
        OkHttpUtils
                .get()
                .url(url)
                .addParam("studentId", "" + Constants.LoginedStudent.getId())
                .id(1)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Response response, Exception e, int id) {
                        DisplayToast("网络链接出错！");
                        uiFlusHandler.sendEmptyMessage(259);
                    }

                    @Override
                    public void onResponse(String response, int id) {

                        Type type = new TypeToken<JsonResult<Integer>>() {
                        }.getType();

                        JsonResult<Integer> roomNumberResult = null;
                        try {
                            roomNumberResult = new Gson().fromJson(response, type);
                        } catch (JsonSyntaxException ex) {

                        }

                        if(roomNumberResult!=null && roomNumberResult.getData()!=null)
                        {
                            // Result code 0 continues the chain; any other code shows the
                            // not-yet-class-time toast and stops with 259.
                            if(roomNumberResult.getResultCode()==0)
                            {
                                // The course type picks the registration endpoint, matching the
                                // classroom chosen above.
                                if(courseInfo.getCourseType()==1)
                                {
                                    updateRtmIdToMultiClass(String.valueOf(courseInfo.getId()),finalIntent);

                                }else{
                                    updateRtmIdToServer(String.valueOf(courseInfo.getId()), finalIntent);

                                }

                            }
                            else {

                                Toast.makeText(StudentHomeActivity.this.thisActivity,"未到上课时间",Toast.LENGTH_SHORT).show();
                                uiFlusHandler.sendEmptyMessage(259);
                            }
                        } else {
                            DisplayToast("获取教室信息出错");
                            uiFlusHandler.sendEmptyMessage(259);
                        }

                    }
                });

    }

    /**
     * Registers a new RTM id for a multi-student course, then moves to the token step. The id goes
     * on the Intent as rtmId so the classroom receives it. parseNetworkResponse returns null, so
     * the reply body is never read; a failed request sends 259 and the classroom does not open.
     */
    private void updateRtmIdToMultiClass(String courseId, final Intent startIntent) {

        String url = Constants.BASE_URL + "Student/UpdateMultiClassStudentRtmInfo";

        final String rtmId = HashmapUtil.getUid();
        rtmUid = rtmId;
        startIntent.putExtra("rtmId", rtmId);
        this.startIntent=startIntent;

        OkHttpUtils.post().url(url).addParam("rtmStudentId", rtmId).id(30).
                addParam("courseId",courseId).
                build().execute(new Callback() {
            @Override
            public void onError(Call call, Response response, Exception e, int id) {
                uiFlusHandler.sendEmptyMessage(259);

            }

            @Override
            public void onResponse(Object response,int id) {

                rtmLogin(rtmId);

            }

            @Override
            public Object parseNetworkResponse(Response response,int id) throws Exception {
                return null;
            }
        });


    }


    /**
     * One-to-one counterpart of updateRtmIdToMultiClass: it posts typeId 0, the course id as
     * roomId and the new rtmId, and on completion continues with rtmLogin.
     */
    private void updateRtmIdToServer(String roomId, final Intent startIntent) {

        String url = Constants.BASE_URL + "Teacher/UpdateRtmId";

        final String rtmId = HashmapUtil.getUid();
        rtmUid = rtmId;
        startIntent.putExtra("rtmId", rtmId);
        this.startIntent=startIntent;

        OkHttpUtils.post().url(url).addParam("typeId", "0").id(7).
                addParam("roomId", roomId).addParam("rtmId", rtmId).build().execute(new Callback() {
                    @Override
                    public void onError(Call call, Response response, Exception e, int id) {
                        uiFlusHandler.sendEmptyMessage(259);

                    }

                    @Override
                    public void onResponse(Object response,int id) {

                       rtmLogin(rtmId);

                    }

                    @Override
                    public Object parseNetworkResponse(Response response,int id) throws Exception {
                        return null;
                    }
                });
    }
    /**
     * Only asks for the token; the login itself happens in ClassRoomCallback's id 2 branch once
     * the token arrives.
     */
    private void rtmLogin(String rtmId) {
        GetRtmToken(rtmId);
    }

    /**
     * Posted with id 2 so ClassRoomCallback routes the reply to its token branch.
     */
    private void GetRtmToken(String rtmId) {
        String url = Constants.BASE_URL + "Teacher/GetRTMToken";
        OkHttpUtils
                .post()
                .url(url)
                .addParam("uid", rtmId)
                .id(2)
                .build()
                .execute(new ClassRoomCallback());
    }

    /**
     * A null or empty image path leaves the view alone. A cached bitmapLogo is shown at once;
     * otherwise the image is saved as schoolImagesLogo.jpg in external storage, decoded, shown and
     * cached. Download and decode errors are ignored, so the view keeps its current image.
     */
    public void updateSchoolLogo(){

        String imageUrl = Constants.StudentSchoolImageUrl;

        if (null == imageUrl || imageUrl.equals("")) {

        } else {

            final String WWW = "https://www.music-school.example";
            // The stored school image path is appended to a fixed host prefix, unlike the head
            // image URL, which is used as given.
            String headlUrl = WWW + imageUrl;

            if(bitmapLogo!=null)
            {

                imv_schoollogo.setImageBitmap(bitmapLogo);
            }
            else {
                try {
                    OkHttpUtils
                            .get()
                            .url(headlUrl)
                            .build()
                            .execute(new FileCallBack(Environment
                                    .getExternalStorageDirectory()
                                    .getAbsolutePath(), "schoolImagesLogo.jpg") {
                                @Override
                                public void onError(Call call, Response response, Exception e, int id) {
                                }

                                @Override
                                public void inProgress(float progress, long total, int id) {

                                }

                                @Override
                                public void onResponse(File response, int id) {
                                    try {
                                        Bitmap bm = BitmapFactory.decodeFile(response
                                                .getAbsolutePath());
                                        imv_schoollogo.setImageBitmap(bm);
                                        bitmapLogo=bm;

                                    } catch (Exception e) {

                                    }
                                }
                            });
                } catch (Exception e) {
                }
            }

        }


    }


    /**
     * Copies the head image URL from the server's student info onto LoginedStudent, then downloads
     * the image. It runs from onCreate and again from onResume, so on first start the image can
     * load twice.
     */
    public void getUserHeadLogo(){

        String url = Constants.BASE_URL + "student/GetStudentHomePage?";


        OkHttpUtils
                .get()
                .url(url)

                .id(6)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Response response, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {

                        System.out.println("response"+response);

                        Type type = new TypeToken<JsonResult<UserHomePageInfo>>() {
                        }.getType();

                        JsonResult<UserHomePageInfo> homePageResult = null;
                        try {
                            homePageResult = new Gson().fromJson(response, type);
                        } catch (JsonSyntaxException ex) {

                        }

                        // Skipped while no student is logged in here, or when the reply has no
                        // student info.
                        if(homePageResult!=null && homePageResult.getData()!=null
                                && homePageResult.getData().getStudentInfo()!=null && Constants.LoginedStudent!=null)
                        {

                            System.out.println("LoginedStudentImageUrl"+homePageResult.getData().getStudentInfo().getHead_Image_Url());
                            Constants.LoginedStudent.setHead_Image_Url(homePageResult.getData().getStudentInfo().getHead_Image_Url());
                            updateUserHeadLogo();
                        }

                    }
                });


    }

    /**
     * Reads the URL that getUserHeadLogo stored; a missing student or an empty URL skips the
     * download. The image is downloaded on every call, with no cache check, and saved as
     * userImagesHead.jpg before decoding.
     */
    private void updateUserHeadLogo(){

        String imageUrl ;

        if(Constants.LoginedStudent!=null)
        {
            User loginedstudent = Constants.LoginedStudent;

            imageUrl = loginedstudent.getHead_Image_Url();
        }
        else {
            imageUrl="";
        }

        if (null == imageUrl || imageUrl.equals("")) {

        } else {


            String headlUrl = imageUrl;

            System.out.println("headlUrl"+headlUrl);


            try {
                OkHttpUtils
                        .get()
                        .url(headlUrl)
                        .build()
                        .execute(new FileCallBack(Environment
                                .getExternalStorageDirectory()
                                .getAbsolutePath(), "userImagesHead.jpg") {
                            @Override
                            public void onError(Call call, Response response, Exception e, int id) {
                            }

                            @Override
                            public void inProgress(float progress, long total, int id) {

                            }

                            @Override
                            public void onResponse(File response, int id) {
                                try {
                                    Bitmap bm = BitmapFactory.decodeFile(response
                                            .getAbsolutePath());
                                    imv_userhead.setImageBitmap(bm);
                                    userheadLogo=bm;

                                } catch (Exception e) {

                                }
                            }
                        });
            } catch (Exception e) {
            }

        }


    }

    /**
     * Returns true when the permission is already granted. Otherwise it requests every entry of
     * REQUESTED_PERMISSIONS under the given code and returns false. In the && chains, the first
     * missing permission triggers one request and the later checks are skipped.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        Log.i("LOG_TAG","checkSelfPermission " + permission + " " + requestCode);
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
     * The layout is set before findViewById so the views exist, and thisActivity is set before any
     * callback can use it. Permissions are requested at start-up, but the screen loads whether or
     * not they are granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_home);
        thisActivity=this;

        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {

        }

        findViewById();
        getUserHeadLogo();


    }
}
