/*
 * Home screen for a logged-in student. Each time it resumes, it fills the school name, user name
 * and class counts from the shared Constants state. It then asks the server for the current course
 * to show its start time, and loads the school logo as a circular image, caching it in static
 * fields. When the student is logged in, pressing the start button runs a chain of requests: it
 * fetches the current course, asks whether the class has started, registers the RTM id for that
 * room, and only then starts ClassRoomWithWhiteActivity. The toRoomPressed flag blocks repeated
 * presses while this chain runs, and the failure paths in the callbacks clear it.
 */
package com.mivevo.mifanmusic.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevo.mifanmusic.R;
import com.mivevo.mifanmusic.entity.CourseInfo;
import com.mivevo.mifanmusic.entity.JsonResult;
import com.mivevo.mifanmusic.Extend.Constants;
import com.mivevo.mifanmusic.Util.DeviceInfo;
import com.mivevo.mifanmusic.Util.com.mivevo.Dialog.MyDialogHandler;
import com.mivevo.mifanmusic.Application.AGApplication;
import com.mivevo.mifanmusic.Application.ChatManager;
import com.mivevo.mifanmusic.BaseActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import io.agora.rtm.RtmClient;

import java.io.File;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class MifanAgoraHomeActivity extends BaseActivity implements
        View.OnClickListener{
    private Button btn_Start;
    private TextView txt_login_name;
    private TextView txt_schoolname;
    private TextView txt_studied_times;
    private TextView txt_left_times;
    private TextView txt_class_inall;
    private TextView txt_next_class_time;
    private ImageView imv_logo;
    /**
     * Self reference used as the Context for toasts raised inside the anonymous network callbacks,
     * where this would mean the callback.
     */
    private MifanAgoraHomeActivity mifanAgoraHomeActivity;
    /**
     * Created in findViewById with a loading message, then driven by message codes 258 and 259
     * sent from the course and room requests.
     */
    protected MyDialogHandler uiFlusHandler;
    /**
     * Guards the start button. It is set on a press while logged in and cleared by onResume or by
     * a failed step, so a second press cannot start a second request chain.
     */
    private Boolean toRoomPressed=false;

    /**
     * Static, so the decoded logo and the URL it came from outlive this activity instance;
     * updateSchoolLogo reuses the bitmap only while the URL still matches logoUrl.
     */
    private static Bitmap bitmapLogo;
    private static String logoUrl;

    /**
     * Both come from the application's chat manager in onCreate; the RTM id sent in
     * updateRtmIdToServer is read from Constants, not from this client.
     */
    private RtmClient mRtmClient;
    private ChatManager mChatManager;

    /**
     * Binds the view fields from activity_mifan_home and creates the dialog handler. onCreate
     * calls it right after setContentView, because the lookups need the inflated layout and
     * initView needs btn_Start.
     */
    @Override
    protected void findViewById() {
        btn_Start = $(R.id.btn_login_course);
        txt_schoolname = $(R.id.txt_schoolname);
        txt_login_name = $(R.id.txt_login_name);
        txt_studied_times = $(R.id.txtStudiedCourses);
        txt_left_times = $(R.id.txtLeftCourses);
        txt_class_inall = $(R.id.txtClassInAll);
        txt_next_class_time = $(R.id.txtNextClassTime);
        imv_logo = $(R.id.imageViewLogo);
        mifanAgoraHomeActivity = MifanAgoraHomeActivity.this;
        uiFlusHandler =new MyDialogHandler(this,"正在获取教室信息～");
    }

    @Override
    protected void initView() {
        btn_Start.setOnClickListener(this);
    }

    private void doLogout() {
        mRtmClient.logout(null);
    }

    /**
     * Runs on every return to this screen, so counts, the next-class text and the logo refresh
     * after login or after leaving the class room. Clearing toRoomPressed here re-enables the
     * button. Nothing is filled unless LoginState is 1; for example, a UsedClassCount of 3 shows
     * as "3次".
     */
    @Override
    protected void onResume(){
        super.onResume();
        toRoomPressed = false;
        if (Constants.LoginState == 1) {
            btn_Start.setText("准备上课");
            txt_schoolname.setText(Constants.UserHomePageInfo.getSchoolName());
            txt_login_name.setText(Constants.USER.getReal_Name());
            txt_studied_times.setText(Constants.UserHomePageInfo.getUsedClassCount() + "次");
            txt_class_inall.setText("总课时:" + Constants.UserHomePageInfo.getAllClassCount() + "次");
            txt_left_times.setText(Constants.UserHomePageInfo.getLeftClassCount() + "次");
            showCurrentClassInfo();
            updateSchoolLogo();
        }

    }

    /**
     * Shows the bundled default image as a circle inside a square a quarter of the width that
     * DeviceInfo reports, e.g. 1080 gives 270 by 270. onCreate calls it so a logo is visible
     * before any download completes.
     */
    public void setSchoolLogo(){
        RelativeLayout.LayoutParams linearParams =  (RelativeLayout.LayoutParams) imv_logo.getLayoutParams();
        linearParams.height =  linearParams.width = DeviceInfo.getDeviceWidth(getResources())/4;
        imv_logo.setLayoutParams(linearParams);
        RoundedBitmapDrawable circularBitmapDrawable =
                RoundedBitmapDrawableFactory.create(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.new_mifan_rectangle));
        imv_logo.setImageDrawable(circularBitmapDrawable);
        circularBitmapDrawable.setCircular(true);
    }

    /**
     * Same sizing as setSchoolLogo, but draws the cached static bitmap, so callers must set
     * bitmapLogo first.
     */
    private void setLogoImg(){
        RelativeLayout.LayoutParams linearParams =  (RelativeLayout.LayoutParams) imv_logo.getLayoutParams();
        linearParams.height =  linearParams.width = DeviceInfo.getDeviceWidth(getResources())/4;
        imv_logo.setLayoutParams(linearParams);

        RoundedBitmapDrawable circularBitmapDrawable =  RoundedBitmapDrawableFactory.create(getResources(), bitmapLogo);
        imv_logo.setImageDrawable(circularBitmapDrawable);
        circularBitmapDrawable.setCircular(true);
    }
    /**
     * Appends the relative image path from UserHomePageInfo to the portal host, and returns at
     * once when that path is null or empty. A cached bitmap from the same URL is shown without a
     * request. Otherwise the file is downloaded to headImage.jpg in the external storage root,
     * decoded, cached together with its URL, and shown.
     */
    public void updateSchoolLogo() {
        String logo = Constants.UserHomePageInfo.getImageUrl();
        if (logo==null||logo.equals("")){return;}
        String url = "http://portal.example" + logo;
        if (bitmapLogo != null && url.equals(logoUrl)) {
            setLogoImg();
            return;
        }
        try {
            OkHttpUtils.get()
                    .url(url)
                    .build()
                    .execute(new FileCallBack(Environment.getExternalStorageDirectory().getAbsolutePath(), "headImage.jpg") {
                        @Override
                        public void onError(Call call, Response response, Exception e, int id) {
                            Log.e(TAG, "onError :" + e.getMessage());
                        }

                        @Override
                        public void inProgress(float progress, long total, int id) {
                            Log.e(TAG, "inProgress" + (int) (100 * progress));
                        }

                        @Override
                        public void onResponse(File response, int id) {
                            try {
                                // The URL is stored alongside the bitmap. If decoding yields null,
                                // the cache check above fails on the next call, so the download is
                                // repeated rather than showing a stale pair.
                                bitmapLogo = BitmapFactory.decodeFile(response.getAbsolutePath());
                                logoUrl = url;
                                setLogoImg();
                            } catch (Exception e) {
                            }
                        }

                    });
        } catch (Exception e) {
        }
    }

    /**
     * Order matters here: layout, view binding, listeners, the RTM client, then the default logo.
     * onResume runs afterwards and fills in the user data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mifan_home);

        findViewById();
        initView();
        mChatManager = AGApplication.the().getChatManager();
        mRtmClient = mChatManager.getRtmClient();
        setSchoolLogo();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    /**
     * Only the start button is handled. While logged in, the first press sets toRoomPressed and
     * starts clickToRoom, and later presses return early until the flag is cleared. When logged
     * out, the press opens the login screen instead.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login_course) {
            if (Constants.LoginState==1){
                if (toRoomPressed)return;
                toRoomPressed =true;
                clickToRoom();
            }
            else{goLogin();}
        }
    }

    /**
     * Asks for the user's current course under request id 1, the only id that ClassRoomCallback
     * parses.
     */
    public void clickToRoom(){
        String url = Constants.BASE_URL+"student/GetStudentCurrentCourseInfo?";
        OkHttpUtils.get().url(url).addParam("studentId",""+Constants.USER.getId())
                .id(1).build().execute(new ClassRoomCallback());
    }

    /**
     * Builds the class-room intent from the course, then asks the server whether this class has
     * started. Only a result code of 0 with non-null data continues to updateRtmIdToServer, which
     * launches the intent. Any other code shows the not-yet-time toast, and an empty result shows
     * an error; both clear toRoomPressed.
     */
    private void goToClassRoom(final CourseInfo courseInfo) {
        // Sent before the requests begin; each outcome of the chain below later sends 259.
        uiFlusHandler.sendEmptyMessage(258);
        final Intent i = new Intent(this, ClassRoomWithWhiteActivity.class);
        i.putExtra("room_id", String.valueOf(courseInfo.getId()));
        i.putExtra("video_type", 4);
        i.putExtra("whiteUuid", courseInfo.getWhiteRoomUuId());
        i.putExtra("whiteRoomToken", courseInfo.getWhiteRoomToken());
        i.putExtra("courseInfo",courseInfo);
        long userId = Constants.USER.getId();
        // The user id is used as is unless it equals the course id, in which case the two are
        // added: user 42 in course 7 gives "42", but user 42 in course 42 gives "84".
        i.putExtra("user_id", String.valueOf(userId == courseInfo.getId() ? courseInfo.getId() + userId : userId));
        // %s formats both long ids as plain decimal strings in the query.
        String url = String.format(Constants.BASE_URL + "student/GetStudentClassStartRoomNumber?studentId=%s&courseProgressId=%s",
                Constants.USER.getId(), courseInfo.getId());
        OkHttpUtils.get().url(url).addParam("studentId", "" + Constants.USER.getId()).id(1)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int id) {
                DisplayToast("网络链接出错！");
                uiFlusHandler.sendEmptyMessage(259);
                toRoomPressed = false;
            }
            @Override
            public void onResponse(String response, int id) {
                Type dataType = new TypeToken<JsonResult<Integer>>() {}.getType();
                Gson gson = new Gson();
                // Parsed as a raw JsonResult, so only the non-null data and the result code are
                // checked; the integer payload itself is not read.
                JsonResult result = gson.fromJson(response, dataType);
                if (null != result && result.getData() != null) {
                    if (result.getResultCode() == 0) {
                        updateRtmIdToServer(String.valueOf(courseInfo.getId()), i);
                    } else {
                        uiFlusHandler.sendEmptyMessage(259);
                        Toast.makeText(mifanAgoraHomeActivity, "未到上课时间", Toast.LENGTH_LONG).show();
                        toRoomPressed = false;
                    }
                } else {
                    uiFlusHandler.sendEmptyMessage(259);
                    DisplayToast("获取课堂信息出错");
                    toRoomPressed = false;
                }
            }
        });
    }
    private void goToClassRoom(final long roomId,String whiteUuid,String whiteRoomToken) {
        final Intent i = new Intent(this, ClassRoomWithWhiteActivity.class);
        i.putExtra("room_id", String.valueOf(roomId));
        i.putExtra("video_type", 4);
        i.putExtra("whiteUuid", whiteUuid);
        i.putExtra("whiteRoomToken", whiteRoomToken);
        long userId = Constants.USER.getId();
        i.putExtra("user_id", String.valueOf(userId == roomId ? roomId + userId : userId));
        String url = String.format(Constants.BASE_URL + "student/GetStudentClassStartRoomNumber?studentId=%s&courseProgressId=%s",
                Constants.USER.getId(), roomId);
        OkHttpUtils.get().url(url).addParam("studentId", "" + Constants.USER.getId()).id(1)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int id) {
                DisplayToast("网络链接出错！");
                uiFlusHandler.sendEmptyMessage(259);
                toRoomPressed = false;
            }
            @Override
            public void onResponse(String response, int id) {
                Type dataType = new TypeToken<JsonResult<Integer>>() {}.getType();
                Gson gson = new Gson();
                JsonResult result = gson.fromJson(response, dataType);
                if (null != result && result.getData() != null) {
                    if (result.getResultCode() == 0) {
                        updateRtmIdToServer(String.valueOf(roomId), i);
                    } else {
                        Toast.makeText(mifanAgoraHomeActivity, "未到上课时间", Toast.LENGTH_LONG).show();
                        toRoomPressed = false;
                        uiFlusHandler.sendEmptyMessage(259);

                    }
                } else {
                    uiFlusHandler.sendEmptyMessage(259);
                    DisplayToast("获取课堂信息出错");
                    toRoomPressed = false;
                }
            }
        });
    }

    public void goLogin(){
        Intent intent = new Intent(MifanAgoraHomeActivity.this, MifanLoginActivity.class);
        startActivity(intent);
    }


    /**
     * Fetches the current course under request id 1, and GetCourseInfoCallback writes its start
     * time into txt_next_class_time. This request does not touch toRoomPressed or the dialog
     * handler.
     */
    public void showCurrentClassInfo() {
        int id= Constants.USER.getId();
        String url = "http://portal.example/api/Student/GetStudentCurrentCourseInfo";
        OkHttpUtils.get().url(url).addParam("studentId", "" + id)
                .id(1).build().execute(new GetCourseInfoCallback());
    }

    /**
     * Posts Constants.Rtmuid for the given room with typeId 0. The class room activity starts only
     * from onResume of this callback, after 259 is sent. Because parseNetworkResponse returns
     * null, the body is never inspected.
     */
    private void updateRtmIdToServer(final String classRoomId, final Intent myIntent) {
        String url = "http://portal.example/api/Teacher/UpdateRtmId";
        String rtmId = Constants.Rtmuid;
        OkHttpUtils.post()
                .url(url)
                .addParam("typeId", "0")
                .id(7)
                .addParam("roomId", classRoomId)
                .addParam("rtmId", rtmId)
                .build()
                .execute(new Callback() {
                    @Override
                    public void onError(Call call, Response response, Exception e, int id) {
                        uiFlusHandler.sendEmptyMessage(259);
                        DisplayToast("网络链接出错！");
                        toRoomPressed = false;
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        uiFlusHandler.sendEmptyMessage(259);
                        startActivity(myIntent);
                    }

                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                        return null;
                    }
                });

    }

    /**
     * Parses the reply for request id 1 into JsonResult<CourseInfo>. A course id of 0 means no
     * upcoming class and leaves the text as it was.
     */
    @SuppressWarnings("unchecked")
    public class GetCourseInfoCallback extends StringCallback {
        @Override
        public void onError(Call arg0, Response arg1, Exception arg2, int id) {
            DisplayToast("网络链接出错！");
        }

        @SuppressWarnings("rawtypes")
        @Override
        public void onResponse(String response, int id) {
            Gson gson = new Gson();
            switch (id){
                case 1:
                    try {
                        Type dataType = new TypeToken<JsonResult<CourseInfo>>() {
                        }.getType();
                        JsonResult result = gson.fromJson(response, dataType);
                        if (null != result && result.getData() != null) {
                            CourseInfo class_info = (CourseInfo) result.getData();
                            if (class_info.getId() == 0) {
                                return;
                            }
                            // Pads the hour and minute to two digits: 9 and 5 become "09" and
                            // "05", while 14 stays "14".
                            String hour, min;
                            if (class_info.getStartHour() < 10) {
                                hour = String.format("0%d", class_info.getStartHour());
                            } else {
                                hour = String.format("%d", class_info.getStartHour());
                            }
                            if (class_info.getStartMinute() < 10) {
                                min = String.format("0%d", class_info.getStartMinute());
                            } else {
                                min = String.format("%d", class_info.getStartMinute());
                            }
                            // Keeps the first 11 characters of ClassDate, so the date string must
                            // be at least that long.
                            String nextClassText = String.format("  下次上课时间\r\n%s %s:%s",
                                    class_info.getClassDate().substring(0, 11), hour, min);
                            txt_next_class_time.setText(nextClassText);

                        } else {
                            // A missing payload is treated as fatal for this screen: after the
                            // toast and 259, finish() closes the home activity.
                            Toast.makeText(getApplicationContext(), "获取课堂信息出错", Toast.LENGTH_SHORT).show();
                            uiFlusHandler.sendEmptyMessage(259);
                            finish();
                            return;
                        }
                    }
                    catch (JsonSyntaxException ex) {
                    }
                    break;
            }
        }
    }

    /**
     * Handles the reply to clickToRoom. A course id of 0 is reported as no current class, while a
     * real course is passed to goToClassRoom with toRoomPressed still set, so the button stays
     * locked through the next requests.
     */
    public class ClassRoomCallback extends StringCallback {
        @Override
        public void onBefore(Request request, int id) {
            super.onBefore(request, id);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onResponse(String response, int id) {
            Gson gson = new Gson();
            switch (id) {
                case 1:
                    try {
                        Type dataType = new TypeToken<JsonResult<CourseInfo>>() {}.getType();
                        JsonResult result = gson.fromJson(response, dataType);
                        // An empty reply only clears the flag, so the button can be pressed again
                        // without any message shown.
                        if (null == result || result.getData() == null) {
                            toRoomPressed = false;
                            return;
                        }
                        CourseInfo courseInfo = (CourseInfo) result.getData();
                        if (0 == courseInfo.getId()) {
                            DisplayToast("当前无课时~~");
                            toRoomPressed = false;
                            uiFlusHandler.sendEmptyMessage(259);
                            return;
                        } else {
                            goToClassRoom(courseInfo);
                        }
                    } catch (JsonSyntaxException ex) {
                        uiFlusHandler.sendEmptyMessage(259);
                        toRoomPressed = false;
                    }
                    break;
                default:
                    DisplayToast("what?");
                    break;
            }
        }

        /**
         * A network failure on the course request shows a toast, sends 259 and unlocks the button.
         */
        @Override
        public void onError(Call arg0, Response arg1, Exception arg2, int arg3) {
            DisplayToast("网络链接出错！");
            uiFlusHandler.sendEmptyMessage(259);
            toRoomPressed = false;
        }
    }
}
