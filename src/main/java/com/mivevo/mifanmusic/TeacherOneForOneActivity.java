package com.mivevo.mifanmusic;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.mivevo.mifanmusic.Application.AGApplication;
import com.mivevo.mifanmusic.Application.ChatManager;
import com.mivevo.mifanmusic.entity.CourseInfo;
import com.mivevo.mifanmusic.entity.JsonResult;
import com.mivevo.mifanmusic.Extend.MyTextView;
import com.mivevo.mifanmusic.Extend.Shotter;
import com.mivevo.mifanmusic.Extend.ZoomFrameLayout;
import com.mivevo.mifanmusic.Util.DeviceInfo;
import com.mivevo.mifanmusic.Util.FileUtil;
import com.mivevo.mifanmusic.Util.HashmapUtil;
import com.mivevo.mifanmusic.Util.ImageUtils;
import com.donkingliang.imageselector.utils.ImageSelector;
import com.dou361.dialogui.DialogUIUtils;
import com.dou361.dialogui.listener.DialogUIListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.herewhite.sdk.AbstractRoomCallbacks;
import com.herewhite.sdk.Room;
import com.herewhite.sdk.RoomParams;
import com.herewhite.sdk.WhiteSdk;
import com.herewhite.sdk.WhiteSdkConfiguration;
import com.herewhite.sdk.WhiteboardView;
import com.herewhite.sdk.domain.DeviceType;
import com.herewhite.sdk.domain.MemberState;
import com.herewhite.sdk.domain.PptPage;
import com.herewhite.sdk.domain.Promise;
import com.herewhite.sdk.domain.RoomPhase;
import com.herewhite.sdk.domain.RoomState;
import com.herewhite.sdk.domain.SDKError;
import com.herewhite.sdk.domain.Scene;
import com.herewhite.sdk.domain.ViewMode;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import io.agora.rtc.Constants;
import io.agora.rtc.IAudioEffectManager;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.SendMessageOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Response;

public class TeacherOneForOneActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener{

    private static final String LOG_TAG = TeacherOneForOneActivity.class.getSimpleName();

    /**
     * Request code used by all three permission checks in onCreate and matched in
     * onRequestPermissionsResult; setUpload asks with code 1 instead, so granting storage there
     * does not start the engine.
     */
    private static final int PERMISSION_REQ_ID = 22;

    /**
     * The order matters: onCreate checks indices 0, 1 and 2, and checkSelfPermission requests this
     * whole array whenever one entry is missing.
     */
    private static final String[] REQUESTED_PERMISSIONS = {

        Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE

    };

    /**
     * Rebuilt on every board state change from the ppt sources of all scenes, joined with
     * semicolons; two scenes with sources a and b give "a;b". onDestroy stores it per student
     * name.
     */
    private String thisPageScore = "";//白板中所有乐谱图片的路径
    /**
     * Set in the join promise so that loadLastScore runs once per activity instance, not again on
     * each reconnect or each time the whiteboard panel is reopened.
     */
    private boolean isInitRoom = false;//已经初始化了白板，就不用再查询数据了

    private RtmClient mRtmClient;
    private RtmClientListener mClientListener;
    private ChatManager mChatManager;
    /**
     * Stays null until the GetRtmId reply (request id 3) arrives; sendChannelMessage uses it as
     * the peer id, so a message sent before that reply has no valid target.
     */
    private String rtmUserId;//远端的RTM Id

    private WhiteboardView whiteboardView;
    /**
     * Null until the first whiteboard join resolves; disconnecting does not clear it, so later
     * null checks pass even after the board panel was closed.
     */
    Room whiteRoom;
    private String whiteUuid;
    private String roomToken;

    private RtcEngine mRtcEngine;
    /**
     * -1 until the first remote video frame is decoded, not when the student merely joins; the
     * minute timer's absent counter and doMirrow both read it, and onRemoteUserLeft leaves it
     * unchanged.
     */
    private int mRemoteUid = -1;//远端用户的Id
    private Boolean forceClose = false;
    /**
     * Last raw screen point per dragged view, written on ACTION_DOWN and ACTION_MOVE in onTouch so
     * each move applies only the delta since the previous event.
     */
    private HashMap<View, int[]> mRemoteTouchPointMap = new HashMap<>();
    private SurfaceView remoteUserView;
    public SurfaceView localUserView;

    public String mRoomId = "";
    private String mUserId = "";
    private CourseInfo courseInfo;

    /**
     * Any non-null extra value puts the activity in whiteboard-only mode: onCreate returns before
     * timers, the RTC engine and RTM are started.
     */
    private String iswhite;
    /**
     * Starts at -1 and the minute timer adds one per tick while no remote video has been decoded
     * and no end countdown runs. With ticks at 1 s, 61 s, 121 s and so on it reads 0, 1, 2, and
     * reaches 9 on the tenth tick, about nine minutes after entry, which calls finish.
     */
    private int  iscloseRoom = -1;//学生未进入教室时每分钟加1，达到9时关闭教室
    /**
     * The room-status reply sets it to 0 only from -1; each later minute tick adds one and the
     * tick that makes it exactly 4 calls finish, so the room closes on the fourth tick after it
     * was set. replayActivity refuses to reset once it is not -1.
     */
    private int iscloseRoom2 = -1;//-1表示课程未到结束时间，到时后置0并每分钟加1，达到4时关闭教室
    /**
     * The only message code the handler acts on; the one-second timer posts it so the clock label
     * is updated on the main thread.
     */
    private static final int COMPLETED = 0;
    private static final int CLASSOVERWARN = 1;
    private static final int CLASSOVER = 2;
    /**
     * Directory under which every inserted score scene is placed; the scene path of a page is this
     * directory plus "/" plus the scene name.
     */
    final String SCENE_DIR = "/ppt";

    TextView imv_upload;
    ImageView imv_mutemicro;
    ImageView imv_mirrow;
    ImageView imv_camera;
    ImageView imv_metronome;//调节节拍器
    ImageView imv_switch;//切换摄像头
    ImageView imv_pen;
    ImageView imv_round;
    ImageView imv_rub;
    ImageView imv_word;
    ImageView imv_redpen;
    ImageView imv_bluepen;
    ImageView imv_yellowpen;
    ImageView imv_pause;//暂停播放
    ImageView imv_play;//开始播放
    ImageView imv_plus;//增加
    ImageView imv_minus;//减少
    ImageView imv_repaly;//重置教室

    ImageView imv_ring;//铃铛
    ZoomFrameLayout remote_video_view_container;//大的视频
    ZoomFrameLayout local_video_view_container;//小的视频
    ImageButton arrow_left;//上一页
    ImageButton arrow_right;//下一页
    TextView txt_pageIndex;//页脚
    TextView imv_remove_score;//删除乐谱
    TextView imv_whitescore;//空白乐谱
    ImageView imv_signalTeacher;//教师信号
    ImageView imv_signalStudent;//学生信号
    TextView txt_studentname;//上课名字
    TextView txt_overclass;//下课
    TextView txt_showtime;//上课时间
    SeekBar sb_metronome;//节拍器滑动条
    TextView txt_metronome;//节拍器节拍,数字
    MyTextView txt_mmetronome;//节拍器节拍
    LinearLayout ll_metronome_panel;//节拍器面板
    LinearLayout ll_morepanel;//功能面板
    ConstraintLayout ll_morepanelConstraintLayout;
    LinearLayout ll_penpanel;//画笔面板
    ConstraintLayout ll_round,ll_rub,ll_pen,ll_word,ll_whitepanelshape,ll_whitepanelshapering,ll_repaly,//底部画笔、形状、挥手
            ll_more,ll_switch,ll_mirrow,ll_mutemicro,ll_stopcamera,ll_page,ll_metronome;//底部功能面板:更多、摄像头、镜像
    ConstraintLayout ll_whiteboard;
    LinearLayout ll_class_toolbox;//非白板状态下的工具栏
    LinearLayout ll_mask;
    ImageView imv_largepen;//画笔大
    ImageView imv_middlepen;//画笔中
    ImageView imv_smallpen;//画笔小
    View ll_line;
    ImageView imv_more;
    ImageView imv_whiteboard;//白板按钮
    /**
     * Kept as a Context for toasts shown from inner callbacks, where plain this would refer to the
     * callback object.
     */
    TeacherOneForOneActivity thisActivity;
    /**
     * 0 on entry and treated like 1 (red, 255,0,0); setPenColor stores 1 for red, 2 for yellow
     * (245,222,50) and 3 for blue (78,157,242), which justSetPen and setPen turn into RGB values.
     */
    int penColor = 0;
    /**
     * 0 on entry and promoted to 1 on first pen use; 1 keeps stroke width 1.0, while 2 and 3 give
     * penStyle times 3, i.e. 6.0 and 9.0.
     */
    int penStyle = 0;
    /**
     * Handlers for RTC engine events; the remote-video ones post their view work through
     * runOnUiThread so the views are touched on the main thread.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        // Once the camera delivers its first frame, taps on the local preview set the exposure
        // point where supported; the listener returns false so the touch is not consumed.
        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
            //点击本地视频设置曝光点
           localUserView.setOnTouchListener(new View.OnTouchListener() {
               @Override
               public boolean onTouch(View v, MotionEvent event) {
                   if(mRtcEngine.isCameraExposurePositionSupported()){
                       mRtcEngine.setCameraExposurePosition(event.getX(),event.getY());
                   }
                   return false;
               }
           });
        }

        // Runs setupRemoteVideo, which records the uid and binds a renderer only if the remote
        // container is still empty.
        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupRemoteVideo(uid);
                }
            });
        }

        // The student registers a fresh RTM id on each entry, so it is looked up again when they join.
        @Override
        public void onUserJoined(int uid, int elapsed) {
            getRtmPeerId();
        }

        // Hides or shows the remote surface when the student turns their camera off or on; see
        // onRemoteUserVideoMuted for the uid match.
        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserVideoMuted(uid,muted);
                }
            });
        }

        // Clearing the remote container matters beyond the UI: setupRemoteVideo returns early
        // while a child exists, so without this a rejoining student would get no new surface.
        @Override
        public void onUserOffline(int uid, int reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserLeft();
                }
            });
        }
    };
    /**
     * Fires every second on its own thread; it only posts a message, because the clock TextView
     * must be changed on the main thread where the handler runs.
     */
    Timer timerShowClass = new Timer();//显示上课时长
    private int classSecond = 0;
    private int classMinute = 0;
    /**
     * Advances the lesson clock by one second and formats it as two-digit minutes and seconds.
     * Example: minute 4, second 59 becomes minute 5, second 0, returned as "05:00". Minutes of 100
     * or more print three digits. initTopPanel seeds classMinute; only the handler calls this, on
     * the main thread.
     */
    private String getClassTime(){
        classSecond++;
        if(classSecond > 59){
            classMinute++;
            classSecond = 0;
        }

        String ssecond = classSecond + "";
        String sminute = classMinute + "";
        if(classSecond < 10) ssecond = "0" + classSecond;
        if(classMinute < 10) sminute = "0" + classMinute;

        return sminute +":"+ ssecond;

    }
    /**
     * Replaced by a new Timer on every playMetronome call, because a cancelled Timer cannot
     * schedule again; the pause button cancels it.
     */
    Timer timerMetronome = new Timer();//播放节拍器
    /**
     * Effect ids 1 to 12; initializeAgoraEngine preloads metroN.mp3 under id N and playMetronome
     * plays them in this order as a rotation.
     */
    int metroid = 1;
    int metroid2 = 2;
    int metroid3 = 3;
    int metroid4 = 4;
    int metroid5 = 5;
    int metroid6 = 6;
    int metroid7 = 7;
    int metroid8 = 8;
    int metroid9 = 9;
    int metroid10 = 10;
    int metroid11 = 11;
    int metroid12 = 12;
    /**
     * Next index (0 to 11) into the effect rotation; it is not reset by playMetronome, so a
     * restarted metronome continues with the sound after the last one played.
     */
    int lastmetroid = 0;
    boolean ismetroidUsed = false;
    boolean ismetroid2Used = false;
    boolean ismetroid3Used = false;
    boolean ismetroid4Used = false;
    /**
     * Null until the engine is created; the metronome task checks it, so ticks before engine
     * creation play nothing.
     */
    IAudioEffectManager audio_manager;  //获得音频管理对象
    /**
     * Minute timer that reports the teacher's time in class and drives both close counters.
     */
    Timer timerUploadTeacherInfo = new Timer();//上传教师信息
    /**
     * Polls room status every five minutes; the minute timer also polls while no end countdown
     * runs, and both use request id 10.
     */
    Timer timerOverClass = new Timer();//查询教室状态
    /**
     * Also rerun in place by replayActivity with a null bundle, which reinflates the layout and
     * starts everything anew. findViewById must come first because the later steps touch the bound
     * views, and initialBasicInfo must precede initTopPanel, which reads courseInfo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_one_for_one);
        thisActivity = this;
        findViewById();
        initialViewLayer();

        initialBasicInfo();
        initTopPanel();
        initWhiteFunction();

        // Whiteboard-only entry: the button reads as exit and no timers, permissions, RTC engine
        // or RTM are started, so the close counters never run.
        if(iswhite != null){
            txt_overclass.setText("退出");
            return;
        }

        // First poll five minutes after entry, then every five minutes; replies go to
        // MyStringCallback case 10.
        timerOverClass.schedule(new TimerTask() {
            @Override
            public void run() {
                classOverWarn();
            }
        },300*1000,300*1000 );

        // The && short-circuits, so only the first missing permission triggers a request. That
        // request asks for all three at once. The engine is started here only when all three are
        // already granted, else by onRequestPermissionsResult once they are.
        if(checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)){

            initAgoraEngineAndJoinChannel();

        }
        //启动计时器
        timerShowClass.schedule(new TimerTask() {
            @Override
            public void run() {

                Message message = new Message();
                message.what = COMPLETED;
                handler.sendMessage(message);

            }
        },1000,1000);
       // First run one second after entry, then every minute, on the timer's own thread.
       timerUploadTeacherInfo.schedule(new TimerTask() {
           @Override
           public void run() {
               updateTeacherClassInTime();

               // Before the countdown starts each tick asks for room status; once it has started
               // each tick counts one minute toward closing.
               if(iscloseRoom2 >= 0){
                   iscloseRoom2 = iscloseRoom2 + 1;
               }else{
                   classOverWarn();
               }
               // The absent-student count grows only while no remote video has been seen and no
               // end countdown runs.
               if(mRemoteUid == -1 && iscloseRoom2 == -1) iscloseRoom++;
               System.out.println("iscloseRoom,mRemoteUid,iscloseRoom2:" + iscloseRoom + "," + mRemoteUid + "," + iscloseRoom2);
               // && binds tighter than ||, so this closes when the student has been absent for
               // nine ticks or the end countdown reaches exactly 4. finish is called from the
               // timer thread.
               if(iscloseRoom >= 9 && mRemoteUid == -1|| (iscloseRoom2 == 4) ) {
                   finish();
               }
           }
       }, 1000, 1000 * 60);


        // Reports entry time with request id 12, whose reply MyStringCallback has no case for.
        updateTeacherEnterTime();

        // The RTM listener is registered before the student's RTM id is fetched, so incoming
        // messages are handled from the start.
        initRtm();
        getRtmPeerId();

        imv_signalTeacher.bringToFront();
    }

    /**
     * Compares the current course id with the one stored under lastCourseId and stores the current
     * one when they differ or none is stored; the method does not touch the whiteboard.
     */
    private void loadLastScore() {
        //记录本节课程编号
        SharedPreferences shared = getSharedPreferences("mifanmusic_class", MODE_PRIVATE);
        if (shared == null || shared.equals("")) {
            return;
        }


        // courseInfo comes from the intent extras; the id is compared as a string with the stored
        // value.
        long studentScheduleId = courseInfo.getId();
        String lastCourseId = shared.getString("lastCourseId", "");
        if( lastCourseId == null || lastCourseId.equals("")){
            SharedPreferences.Editor editor = shared.edit();
            editor.putString("lastCourseId", studentScheduleId + "");
            editor.commit();
        }else{
            //查看是否是本节课程内容
            if((studentScheduleId+"").equals(lastCourseId)){//就是本节课程的内容直接返回
                return;
            }else{//不是本节课程的内容,替换课程编号
                SharedPreferences.Editor editor = shared.edit();
                editor.putString("lastCourseId", studentScheduleId + "");
                editor.commit();
            }
        }


    }
    /**
     * Asks the lesson server for this room's status; the reply is handled in MyStringCallback case
     * 10. Called from two timer threads; the request itself runs asynchronously.
     */
    private void classOverWarn(){
        String url = "https://www.lesson-server.example/api/Teacher/GetClassRoomStatus?roomId=" + mRoomId;
        OkHttpUtils.get().url(url).id(10).build().execute(new MyStringCallback());
    }

    /**
     * The RTM client is owned by the application-wide ChatManager; the listener is registered
     * there, and replayActivity unregisters it before onCreate registers a new one, so messages
     * are not handled twice.
     */
    private void initRtm(){
        mChatManager = AGApplication.the().getChatManager();
        mRtmClient = mChatManager.getRtmClient();

        mClientListener = new MyRtmClientListener();
        mChatManager.registerListener(mClientListener);
    }
    private void leaveChannel() {
        if (mRtcEngine != null)
            mRtcEngine.leaveChannel();
    }
    /**
     * Seeds the clock with whole minutes since the scheduled class time, so it shows elapsed
     * lesson time rather than time since entry. Example: a start 7 min 30 s ago gives 450000 ms,
     * /1000/60 = 7. Seconds are not seeded.
     */
    private void initTopPanel(){
        if(courseInfo == null) return;

        txt_studentname.setText(courseInfo.getStudentName());

        long start = fromDateStringToLong(courseInfo.getClassTime());//开始时间
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        String currentTime = df.format(new Date());
        long end =  fromDateStringToLong(currentTime);//结束时间
        classMinute = (int)((end-start)/1000/60);

    }

    /**
     * 字符串转换成毫秒时间
     * @param str
     * @return 毫秒时间
     */
    public static long  fromDateStringToLong(String str){
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date=null;
        try {
            date=sdf.parse(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date.getTime();
    }

    /**
     * Teardown order: board disconnect, leave the channel and destroy the engine, save the page
     * list, report leave time and log out of RTM, then cancel the timers so their threads stop
     * touching this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        //断开白板服务器
        if(whiteRoom != null){
            whiteRoom.disconnect();
        }
        //离开频道和销毁rtc服务
        leaveChannel();
        // The engine is a process-wide instance; nulling the field makes the later null checks
        // skip engine calls.
        RtcEngine.destroy();
        mRtcEngine = null;

        //保存本次的乐谱
        SharedPreferences shared = getSharedPreferences("mifanmusic_class", MODE_PRIVATE);
        if (shared == null || shared.equals("")) {
            return;
        }else{
            SharedPreferences.Editor editor = shared.edit();
            // Keyed by student name, so each student keeps a separate saved page list; nothing is
            // saved without courseInfo.
            if (courseInfo != null) editor.putString("score_student_"+courseInfo.getStudentName(), thisPageScore);
            editor.commit();
        }

        // Sends the leave-time report (id 17), whose reply calls finish on an already finishing
        // activity, then logs out of RTM.
        leaveAndReleaseChannel();

        if(timerMetronome != null)timerMetronome.cancel();
        if(timerShowClass != null) timerShowClass.cancel();
        if(timerUploadTeacherInfo != null)timerUploadTeacherInfo.cancel();
        if(timerOverClass != null) timerOverClass.cancel();
    }
    private void leaveAndReleaseChannel() {
        updateTeacherLeaveTime();

        //退聊天
        if (mRtmClient != null) {
            // Logout results are ignored; the activity is going away either way.
            mRtmClient.logout(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void responseInfo) {
                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                }
            });
        }
    }
    /**
     * Overload taking a request code: returns true when the permission is granted; otherwise it
     * asks for all REQUESTED_PERMISSIONS at once and returns false, leaving the engine start to
     * onRequestPermissionsResult.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        Log.i(LOG_TAG, "checkSelfPermission " + permission + " " + requestCode);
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
     * Order is required: the engine must exist before profiles and local video are set. The last
     * step only asks for a token; the channel is joined when that reply arrives.
     */
    private void initAgoraEngineAndJoinChannel() {
        initializeAgoraEngine();     // Tutorial Step 1
        setupVideoProfile();         // Tutorial Step 2
        setupLocalVideo();           // Tutorial Step 3
        joinChannel();               // Tutorial Step 4
    }
    /**
     * Posts the numeric user id and the room id as channel name; the token reply (id 2) calls
     * joinChannel on the engine.
     */
    private void joinChannel() {

        String url = "https://www.lesson-server.example/Api/Teacher/GetClassToken";
        OkHttpUtils.post().url(url).addParam("uid", mUserId).addParam("channelName",mRoomId)
                .id(2).build().execute(new MyStringCallback());
    }
    /**
     * uid 0 in the canvas means the local user. setZOrderMediaOverlay draws this surface above the
     * remote one, and both bringToFront calls keep the small preview on top of the large view.
     */
    private void setupLocalVideo() {
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        local_video_view_container.addView(surface);

        localUserView = surface;
        localUserView.setZOrderMediaOverlay(true);
        mRtcEngine.setupLocalVideo(new VideoCanvas(localUserView, VideoCanvas.RENDER_MODE_HIDDEN, 0));
        //提至顶层覆盖
        local_video_view_container.bringToFront();
        surface.bringToFront();
    }
    /**
     * Video is 960x720 at 15 fps, fixed portrait, with the music high-quality audio profile;
     * startPreview shows the camera before the channel is joined.
     */
    private void setupVideoProfile() {
        mRtcEngine.enableVideo();

        mRtcEngine.setAudioProfile(Constants.AUDIO_PROFILE_MUSIC_HIGH_QUALITY,Constants.AUDIO_SCENARIO_GAME_STREAMING);
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_960x720,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
        mRtcEngine.startPreview();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once the user grants all that onCreate asked for, the engine starts as onCreate starts it
        // when they were granted already.
        if (requestCode != PERMISSION_REQ_ID || grantResults.length == 0) return;
        // A single denied permission ends here: the engine is not started and nothing asks again.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        initAgoraEngineAndJoinChannel();
    }
    /**
     * Creates the engine with the app id, sets a communication channel with dual streams, and
     * preloads the twelve metronome sounds. Any exception is logged and rethrown as
     * RuntimeException, which ends the activity.
     */
    private void initializeAgoraEngine() {
        try {
            mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.agora_app_id), mRtcEventHandler);

            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
            mRtcEngine.enableDualStreamMode(true);

            audio_manager = mRtcEngine.getAudioEffectManager();
            String url = FileUtil.getMetronomeMp3Path(this,"metro1.mp3");
            String url2 = FileUtil.getMetronomeMp3Path(this,"metro2.mp3");
            String url3 = FileUtil.getMetronomeMp3Path(this,"metro3.mp3");
            String url4 = FileUtil.getMetronomeMp3Path(this,"metro4.mp3");
            String url5 = FileUtil.getMetronomeMp3Path(this,"metro5.mp3");
            String url6 = FileUtil.getMetronomeMp3Path(this,"metro6.mp3");
            String url7 = FileUtil.getMetronomeMp3Path(this,"metro7.mp3");
            String url8 = FileUtil.getMetronomeMp3Path(this,"metro8.mp3");
            String url9 = FileUtil.getMetronomeMp3Path(this,"metro9.mp3");
            String url10 = FileUtil.getMetronomeMp3Path(this,"metro10.mp3");
            String url11 = FileUtil.getMetronomeMp3Path(this,"metro11.mp3");
            String url12 = FileUtil.getMetronomeMp3Path(this,"metro12.mp3");
            // Each id is preloaded with its matching file; playMetronome pairs them in the same
            // order.
            audio_manager.preloadEffect(metroid, url);
            audio_manager.preloadEffect(metroid2, url2);
            audio_manager.preloadEffect(metroid3, url3);
            audio_manager.preloadEffect(metroid4, url4);
            audio_manager.preloadEffect(metroid5, url5);
            audio_manager.preloadEffect(metroid6, url6);
            audio_manager.preloadEffect(metroid7, url7);
            audio_manager.preloadEffect(metroid8, url8);
            audio_manager.preloadEffect(metroid9, url9);
            audio_manager.preloadEffect(metroid10, url10);
            audio_manager.preloadEffect(metroid11, url11);
            audio_manager.preloadEffect(metroid12, url12);
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }
    private void onRemoteUserLeft() {
        if(remote_video_view_container != null) remote_video_view_container.removeAllViews();
    }
    /**
     * The surface's tag holds the uid set in setupRemoteVideo; only a surface showing the muted
     * user's uid changes visibility.
     */
    private void onRemoteUserVideoMuted(int uid, boolean muted) {
        // UI refresh
        ZoomFrameLayout container = remote_video_view_container;
        SurfaceView surface = (SurfaceView) container.getChildAt(0);
        // Before the first remote frame (or after the user left) there is no surface.
        if (surface == null) return;
        Object tag = surface.getTag();
        if (tag != null && (Integer) tag == uid) {
            surface.setVisibility(muted ? View.GONE : View.VISIBLE);
        }
    }
    /**
     * Always records the uid, but creates and binds a renderer only when the container is empty; a
     * uid decoded while a surface exists is recorded without being bound.
     */
    private void setupRemoteVideo(int uid) {
        mRemoteUid = uid;
        if (remote_video_view_container.getChildCount() >= 1) {
            return;
        }

        remoteUserView = RtcEngine.CreateRendererView(getBaseContext());
        remote_video_view_container.addView(remoteUserView);
        mRtcEngine.setupRemoteVideo(new VideoCanvas(remoteUserView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        // The tag is what onRemoteUserVideoMuted matches against.
        remoteUserView.setTag(uid);
    }
    /**
     * Binds the views and wires click targets. Many outer ll_ layouts only forward to the matching
     * image button through onClick and callOnClick, so each action has one handler.
     */
    @Override
    protected void findViewById() {

        imv_whiteboard = (ImageView) findViewById(R.id.imv_whiteboard);
        imv_whiteboard.setOnClickListener(this);
        ll_whiteboard = (ConstraintLayout) findViewById(R.id.ll_whiteboard);
        ll_class_toolbox = (LinearLayout) findViewById(R.id.ll_class_toolbox);
        ll_whitepanelshape = (ConstraintLayout) findViewById(R.id.ll_whitepanelshape);
        ll_whitepanelshape.setOnClickListener(this);
        ll_line = (View) findViewById(R.id.ll_line);
        ll_whitepanelshapering = (ConstraintLayout) findViewById(R.id.ll_whitepanelshapering);
        ll_whitepanelshapering.setOnClickListener(this);
        ll_repaly = (ConstraintLayout) findViewById(R.id.ll_repaly);
        ll_repaly.setOnClickListener(this);
        imv_ring = (ImageView) findViewById(R.id.imv_ring);
        imv_ring.setOnClickListener(this);
        imv_repaly = (ImageView) findViewById(R.id.imv_repaly);
        imv_repaly.setOnClickListener(this);
        ll_mask = (LinearLayout) findViewById(R.id.ll_mask);
        // A tap on the mask closes the pen panel; the pen tool itself stays active.
        ll_mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_mask.setVisibility(View.INVISIBLE);
                ll_penpanel.setVisibility(View.INVISIBLE);
            }
        });
        whiteboardView = findViewById(R.id.whiteboardview);
        imv_more = (ImageView) findViewById(R.id.imv_more);
        imv_more.setOnClickListener(this);
        ll_morepanel = (LinearLayout) findViewById(R.id.ll_morepanel);
        ll_morepanelConstraintLayout = (ConstraintLayout) findViewById(R.id.ll_morepanelConstraintLayoutTeacher);
        ll_morepanelConstraintLayout.setOnClickListener(this);
        ll_morepanelConstraintLayout.setVisibility(View.INVISIBLE);
        imv_signalTeacher = (ImageView) findViewById(R.id.imv_signalTeacher);
        imv_signalStudent = (ImageView) findViewById(R.id.imv_signalStudent);
        remote_video_view_container = (ZoomFrameLayout) findViewById(R.id.remote_video_view_container);
        local_video_view_container = (ZoomFrameLayout) findViewById(R.id.local_video_view_container);
        local_video_view_container.bringToFront();
        imv_signalTeacher.bringToFront();

        // Moves the teacher signal icon to the container's screen position on each touch;
        // returning false leaves the touch to the container itself.
        local_video_view_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int[] location = new int[2];
                local_video_view_container.getLocationOnScreen(location);
                imv_signalTeacher.setX(location[0]);
                imv_signalTeacher.setY(location[1]);
                imv_signalTeacher.bringToFront();
                return false;
            }
        });
        // Same as above for the student signal icon on the remote container.
        remote_video_view_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int[] location = new int[2];
                remote_video_view_container.getLocationOnScreen(location);
                imv_signalStudent.setX(location[0]);
                imv_signalStudent.setY(location[1]);
                imv_signalStudent.bringToFront();
                return false;
            }
        });
        txt_studentname = (TextView) findViewById(R.id.txt_studentname);
        txt_overclass = (TextView) findViewById(R.id.txt_overclass);
        txt_overclass.setOnClickListener(this);
        txt_showtime = (TextView) findViewById(R.id.txt_showtime);

        imv_camera = (ImageView) findViewById(R.id.imv_camera);
        imv_camera.setOnClickListener(this);
        imv_mutemicro = (ImageView) findViewById(R.id.imv_mutemicro);
        imv_mutemicro.setOnClickListener(this);
        imv_switch = (ImageView) findViewById(R.id.imv_switch);
        imv_switch.setOnClickListener(this);
        imv_mirrow = (ImageView) findViewById(R.id.imv_mirrow);
        imv_mirrow.setOnClickListener(this);
        ll_stopcamera = (ConstraintLayout) findViewById(R.id.ll_stopcamera);
        ll_stopcamera.setOnClickListener(this);
        ll_mutemicro = (ConstraintLayout) findViewById(R.id.ll_mutemicro);
        ll_mutemicro.setOnClickListener(this);
        ll_metronome = (ConstraintLayout) findViewById(R.id.ll_metronome);
        ll_metronome.setOnClickListener(this);
        ll_switch = (ConstraintLayout) findViewById(R.id.ll_switch);
        ll_switch.setOnClickListener(this);
        ll_mirrow = (ConstraintLayout) findViewById(R.id.ll_mirrow);
        ll_mirrow.setOnClickListener(this);
        ll_pen = (ConstraintLayout) findViewById(R.id.ll_pen);
        ll_pen.setOnClickListener(this);
        ll_round = (ConstraintLayout) findViewById(R.id.ll_round);
        ll_round.setOnClickListener(this);
        ll_rub = (ConstraintLayout) findViewById(R.id.ll_rub);
        ll_rub.setOnClickListener(this);
        ll_word = (ConstraintLayout) findViewById(R.id.ll_word);
        ll_word.setOnClickListener(this);
        ll_more = (ConstraintLayout) findViewById(R.id.ll_more);
        ll_more.setOnClickListener(this);
        ll_penpanel = (LinearLayout)findViewById(R.id.ll_penpanel);
        imv_redpen = (ImageView) findViewById(R.id.imv_redpen);
        imv_redpen.setOnClickListener(this);
        imv_bluepen = (ImageView) findViewById(R.id.imv_bluepen);
        imv_bluepen.setOnClickListener(this);
        imv_yellowpen = (ImageView) findViewById(R.id.imv_yellowpen);
        imv_yellowpen.setOnClickListener(this);

        imv_smallpen = (ImageView) findViewById(R.id.imv_smallpen);
        imv_smallpen.setOnClickListener(this);
        imv_middlepen = (ImageView) findViewById(R.id.imv_middlepen);
        imv_middlepen.setOnClickListener(this);
        imv_largepen = (ImageView) findViewById(R.id.imv_largepen);
        imv_largepen.setOnClickListener(this);


        ll_page = (ConstraintLayout) findViewById(R.id.ll_page);
        ll_page.bringToFront();
        txt_pageIndex = (TextView) findViewById(R.id.txt_pageIndex);
        //节拍器处理
        txt_mmetronome = (MyTextView) findViewById(R.id.txt_mmetronome);
        // The metronome number is the inner TextView of the custom MyTextView.
        txt_metronome = txt_mmetronome.getTextView();
        imv_metronome = (ImageView) findViewById(R.id.imv_metronome);
        imv_metronome.setOnClickListener(this);
        ll_metronome_panel = (LinearLayout) findViewById(R.id.ll_metronome_panel);
        sb_metronome = (SeekBar) findViewById(R.id.sb_metronome);
        sb_metronome = (SeekBar) findViewById(R.id.sb_metronome);
        // Progress is beats per minute, 0 to 240, as playMetronome reads it.
        sb_metronome.setMax(240);
        sb_metronome.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Every progress change, by drag or setProgress, restarts the metronome at the new
                // tempo.
                txt_metronome.setText(""+seekBar.getProgress());
                playMetronome();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        imv_plus = (ImageView) findViewById(R.id.imv_plus);
        imv_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At 240 setProgress clamps to the maximum, so the value stays and only the direct
                // playMetronome call restarts. Below that, the change listener and the direct call
                // each restart the timer; the last restart wins.
                if (sb_metronome.getProgress() <= 240) {
                    sb_metronome.setProgress(sb_metronome.getProgress()+1);
                    playMetronome();
                }
            }
        });
        imv_minus = (ImageView) findViewById(R.id.imv_minus);
        imv_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at 0; going below is not allowed.
                if (sb_metronome.getProgress()> 0) {
                    sb_metronome.setProgress(sb_metronome.getProgress()-1);
                    playMetronome();
                }
            }
        });
        imv_play = (ImageView) findViewById(R.id.imv_play);
        imv_play.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                playMetronome();
            }
        });
        imv_pause = (ImageView) findViewById(R.id.imv_pause);
        imv_pause.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Cancelling stops the ticks; the next playMetronome creates a new timer.
                if(timerMetronome != null){
                    timerMetronome.cancel();
                }
            }
        });
    }
    /**
     * Restarts the metronome: the period is 60000 / bpm ms, so 120 gives 500 ms and 90 gives 666
     * ms (truncated). At 0 the division yields Infinity, cast to Long.MAX_VALUE, so one sound
     * plays and no more. Without an engine the new timer stays empty.
     */
    private void playMetronome(){


        if(timerMetronome!= null)timerMetronome.cancel();
        //启动计时器
        timerMetronome = new Timer();
        float currentSpeed = (float) sb_metronome.getProgress();
        long milliseconds = (long)(60. / currentSpeed * 1000.);
        if(mRtcEngine!= null) {
            String url = FileUtil.getMetronomeMp3Path(this,"metro1.mp3");
            String url2 = FileUtil.getMetronomeMp3Path(this,"metro2.mp3");
            String url3 = FileUtil.getMetronomeMp3Path(this,"metro3.mp3");
            String url4 = FileUtil.getMetronomeMp3Path(this,"metro4.mp3");
            String url5 = FileUtil.getMetronomeMp3Path(this,"metro5.mp3");
            String url6 = FileUtil.getMetronomeMp3Path(this,"metro6.mp3");
            String url7 = FileUtil.getMetronomeMp3Path(this,"metro7.mp3");
            String url8 = FileUtil.getMetronomeMp3Path(this,"metro8.mp3");
            String url9 = FileUtil.getMetronomeMp3Path(this,"metro9.mp3");
            String url10 = FileUtil.getMetronomeMp3Path(this,"metro10.mp3");
            String url11 = FileUtil.getMetronomeMp3Path(this,"metro11.mp3");
            String url12 = FileUtil.getMetronomeMp3Path(this,"metro12.mp3");

            // Parallel arrays in preload order; index i plays file metro(i+1) under effect id i+1.
            final String[] urlList = {url, url2, url3, url4, url5, url6, url7, url8, url9, url10, url11, url12};
            final int[] idList = {metroid, metroid2, metroid3, metroid4, metroid5, metroid6, metroid7, metroid8, metroid9, metroid10, metroid11, metroid12};

            timerMetronome.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the timer thread and advances the shared index; at 11 it
                    // plays the twelfth sound and wraps to 0.
                    String tempurl = urlList[lastmetroid];
                    int tempid = idList[lastmetroid];
                    lastmetroid++;
                    if(lastmetroid > 11) lastmetroid = 0;
                    if (audio_manager != null) {
                        // Loop count 0 plays the sound once, pitch 1.0, pan 0.0 centre, gain 200,
                        // and publish true mixes it into the outgoing stream so the student hears
                        // the click too.
                        audio_manager.playEffect(tempid, tempurl, 0, 1.0, 0.0, 200, true);
                    }
                }
            }, 0, milliseconds);
        }
    }
    /**
     * Puts the local preview and the whiteboard above the other views on entry.
     */
    protected void initialViewLayer(){
        //把视频和白板放到最顶层
        local_video_view_container.bringToFront();
        whiteboardView.bringToFront();
    }
    /**
     * Reply id 12 has no case in MyStringCallback, so the answer is ignored.
     */
    private void updateTeacherEnterTime(){
        if(courseInfo == null) return;
        String url = String.format( "https://www.lesson-server.example/api/Teacher/UpdateTeacherEnterInTime?courseProgressId=%d",courseInfo.getId());
        OkHttpUtils.get().url(url).id(12).build().execute(new MyStringCallback());
    }
    /**
     * Its reply (id 17) calls finish.
     */
    private void updateTeacherLeaveTime(){
        if(courseInfo == null) return;
        String url = String.format( "https://www.lesson-server.example/api/Teacher/UpdateTeacherLeaveTime?courseProgressId=%d",courseInfo.getId());
        OkHttpUtils.get().url(url).id(17).build().execute(new MyStringCallback());
    }
    /**
     * Called from the minute timer thread; same ignored reply id as the entry report.
     */
    private  void    updateTeacherClassInTime(){
        if(courseInfo == null) return;
        //每分钟调用一次，上报教师的上课时间
        String url = String.format( "https://www.lesson-server.example/api/Teacher/UpdateTeacherInClassTime?courseProgressId=%d",courseInfo.getId());
        OkHttpUtils.get().url(url).id(12).build().execute(new MyStringCallback());
    }

    @Override
    protected void initView() {

    }

    private void initialTopView() {

    }

    /**
     * Keeps the screen on for the lesson. user_id must be a numeric string, because the token
     * reply parses it with Integer.parseInt for the channel join.
     */
    private void initialBasicInfo() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mRoomId = getIntent().getStringExtra("room_id");
        mUserId =  getIntent().getStringExtra("user_id");
        whiteUuid = getIntent().getStringExtra("whiteUuid");
        roomToken = getIntent().getStringExtra("whiteRoomToken");
        courseInfo = (CourseInfo) getIntent().getSerializableExtra("courseInfo");
        iswhite = getIntent().getStringExtra("iswhite");
    }
    /**
     * Called each time the whiteboard panel opens, so every open creates a new SDK and joins again
     * with the room uuid and token from the intent. Disabling image erase keeps the eraser from
     * removing score images.
     */
    private void initWhite(){
        WhiteSdk whiteSdk = new WhiteSdk(whiteboardView, this, new WhiteSdkConfiguration(DeviceType.touch, 10, 0.1));

        String uuid = whiteUuid;//房间唯一标识
        String roomToken = this.roomToken;//房间加入凭证
        RoomParams roomParams = new RoomParams(uuid, roomToken);
        roomParams.setDisableEraseImage(true);
        joinRoom(whiteSdk, roomParams);
    }
    private void initWhiteFunction(){
        imv_pen = (ImageView) findViewById(R.id.imv_pen);
        imv_pen.setOnClickListener(this);
        imv_round = (ImageView) findViewById(R.id.imv_round);
        imv_round.setOnClickListener(this);
        imv_rub = (ImageView) findViewById(R.id.imv_rub);
        imv_rub.setOnClickListener(this);
        imv_word = (ImageView) findViewById(R.id.imv_word);
        imv_word.setOnClickListener(this);
        imv_upload = (TextView) findViewById(R.id.imv_upload);
        imv_upload.setOnClickListener(this);
        imv_remove_score = (TextView) findViewById(R.id.imv_remove_score);
        imv_remove_score.setOnClickListener(this);
        imv_whitescore = (TextView) findViewById(R.id.imv_whitescore);
        imv_whitescore.setOnClickListener(this);
        arrow_left = (ImageButton) findViewById(R.id.arrow_left);
        arrow_left.setOnClickListener(this);
        arrow_right = (ImageButton) findViewById(R.id.arrow_right);
        arrow_right.setOnClickListener(this);

        arrow_left.bringToFront();
        arrow_right.bringToFront();
    }
    /**
     * Room callbacks keep the page label and page list current; the promise stores the room and
     * sets its starting tool.
     */
    private void joinRoom(WhiteSdk whiteSdk,RoomParams roomParams){
        whiteSdk.joinRoom(roomParams, new AbstractRoomCallbacks() {
            @Override
            public void onPhaseChanged(RoomPhase phase) {
                // Reconnects only while the board panel is visible; changeWhiteBoard hides the
                // panel before disconnecting, so a deliberate close does not trigger a reconnect.
                if(phase == RoomPhase.disconnected || phase == RoomPhase.disconnecting){
                    if(ll_whiteboard.getVisibility() == View.VISIBLE){
                        DisplayToast("当前网络状态差，白板正在尝试重新连接");
                        reconnect();
                    }

                }
            }
            @Override
            public void onRoomStateChanged(RoomState modifyState){
                setPageIndex();

                //重新收集所有场景的乐谱图片路径
                if(whiteRoom != null){
                    // The list is rebuilt from scratch on each state change.
                    thisPageScore = "";
                    Scene[] scenes = whiteRoom.getSceneState().getScenes();
                    if(scenes != null) {
                        for (int i = 0; i < scenes.length; i++) {
                            PptPage pptPage = scenes[i].getPpt();
                            //判断是否是空主页，空主页不用加
                            if (pptPage != null) {
                                String src = pptPage.getSrc();
                                if(src == null || src.equals("")) {

                                    return;
                                }
                                // The first source is added without a separator, each later one
                                // after a semicolon.
                                if(thisPageScore.equals("")||src.equals("")) thisPageScore += src;
                                else thisPageScore += ";" + src;//用分号分开每个乐谱
                            }

                        }
                    }

                }

            }
        }, new Promise<Room>() {
            @Override
            public void then(final Room room) {
                // Sets the selector as the starting tool and broadcaster view mode, so the
                // student's board follows the teacher's view.
                whiteRoom = room;
                //默认使用选择工具
                MemberState memberState = new MemberState();
                memberState.setCurrentApplianceName("selector");

                whiteRoom.setMemberState(memberState);

                whiteRoom.setViewMode(ViewMode.Broadcaster);
                // Runs loadLastScore on the first successful join only.
                if(!isInitRoom){
                    isInitRoom = true;
                    loadLastScore();
                }
            }

            @Override
            public void catchEx(SDKError t) {
                Log.d(TAG, "whiteSdk: " + t.getMessage());
            }
        });


    }
    //重新加入白板
    public void reconnect() {
        WhiteSdk whiteSdk = new WhiteSdk(whiteboardView, this, new WhiteSdkConfiguration(DeviceType.touch, 10, 0.1));

        String uuid = whiteUuid;//房间唯一标识
        String roomToken = this.roomToken;//房间加入凭证
        RoomParams roomParams = new RoomParams(uuid, roomToken);
        roomParams.setDisableEraseImage(true);
        whiteRoom.disconnect(new Promise<Object>() {
            @Override
            public void then(Object o) {
                joinRoom(whiteSdk, roomParams);

            }

            @Override
            public void catchEx(SDKError e) {

            }
        });

    }
    /**
     * The whiteboard button's selected state tells whether the board is open: opening joins the
     * room and brings the board controls to the front, closing hides the panel first and then
     * disconnects.
     */
    private void changeWhiteBoard(){
        if(imv_whiteboard.isSelected()) {
            imv_whiteboard.setSelected(false);
            ll_whiteboard.setVisibility(View.INVISIBLE);
            ll_class_toolbox.setVisibility(View.VISIBLE);
            if(whiteRoom != null) whiteRoom.disconnect();
        }else{
            initWhite();
            imv_whiteboard.setSelected(true);
            ll_whiteboard.setVisibility(View.VISIBLE);
            ll_page.setVisibility(View.VISIBLE);
            ll_page.bringToFront();
            ll_class_toolbox.setVisibility(View.INVISIBLE);
            ll_whiteboard.setAlpha(1);
            ll_whitepanelshape.bringToFront();
            ll_whitepanelshapering.bringToFront();
            ll_repaly.bringToFront();
            ll_line.bringToFront();
        }
    }
    /**
     * Toggles the more-functions panel with the button's selected state.
     */
    private void showMore(){
        if(imv_more.isSelected()){
            imv_more.setSelected(false);
            ll_morepanelConstraintLayout.setVisibility(View.GONE);
        }else{
            imv_more.setSelected(true);
            ll_morepanelConstraintLayout.setVisibility(View.VISIBLE);
            ll_morepanelConstraintLayout.bringToFront();
        }
    }
    /**
     * Toggles the metronome panel; playback is unaffected.
     */
    private void setMetronome(){
        if(imv_metronome.isSelected()){
            imv_metronome.setSelected(false);
            ll_metronome_panel.setVisibility(View.INVISIBLE);
        }else{
            imv_metronome.setSelected(true);
            ll_metronome_panel.setVisibility(View.VISIBLE);
            ll_metronome_panel.bringToFront();
        }
    }
    /**
     * Clears the selected state of each board tool other than the one passed, so the caller's own
     * isSelected test still sees its previous state and can toggle it.
     */
    private void unselectAllWhiteFunction(View thisView){

        if(thisView.getId()!=imv_pen.getId()) imv_pen.setSelected(false);

        if(thisView.getId()!=imv_round.getId()) imv_round.setSelected(false);

        if(thisView.getId()!=imv_rub.getId()) imv_rub.setSelected(false);

        if(imv_word.getId()!=thisView.getId()) imv_word.setSelected(false);

        if(thisView.getId()!=imv_upload.getId()) imv_upload.setSelected(false);

        if(thisView.getId()!=imv_remove_score.getId()) imv_remove_score.setSelected(false);

        if(thisView.getId()!=imv_whiteboard.getId()) imv_whitescore.setSelected(false);
    }
    /**
     * The selector is the tool used when no drawing tool is active.
     */
    private void setSelector(){
        MemberState memberState = new MemberState();
        memberState.setCurrentApplianceName("selector");
        if(whiteRoom != null) whiteRoom.setMemberState(memberState);
    }
    /**
     * Applies the pen with the stored color and width without clearing other tools; showPenPanel
     * calls it before unselectAllWhiteFunction.
     */
    private void justSetPen(){
        int[] colors = new int[3];
        colors[0] = 255; colors[1] = 0; colors[2] = 0;
        Double uThickness = 1.0;
        switch (penColor){
            case 1:
                colors[0] = 255; colors[1] = 0; colors[2] = 0;
                break;
            case 2:
                colors[0] = 245; colors[1] = 222; colors[2] = 50;
                break;
            case 3:
                colors[0] = 78; colors[1] = 157; colors[2] = 242;
                break;

        }
        // An unset style becomes 1 and is stored, so later reads see 1.
        if(penStyle == 0) penStyle = 1;
        // Example: style 3 gives 3 * 3.0 = 9.0; style 1 keeps 1.0.
        if(penStyle > 1) uThickness = penStyle*3.0;
        if(whiteRoom != null) {
            imv_pen.setSelected(true);
            MemberState memberState = new MemberState();
            memberState.setCurrentApplianceName("pencil");
            memberState.setStrokeColor(colors);

            memberState.setStrokeWidth(uThickness);
            whiteRoom.setMemberState(memberState);
        }
    }
    /**
     * Same result as justSetPen, but first clears the other tools' selection; setPenColor and
     * setPenStyle call it so a change is applied at once.
     */
    private void setPen(){
        unselectAllWhiteFunction(imv_pen);
        int[] colors = new int[3];
        colors[0] = 255; colors[1] = 0; colors[2] = 0;
        Double uThickness = 1.0;
        switch (penColor){
            case 1:
                colors[0] = 255; colors[1] = 0; colors[2] = 0;
                break;
            case 2:
                colors[0] = 245; colors[1] = 222; colors[2] = 50;
                break;
            case 3:
                colors[0] = 78; colors[1] = 157; colors[2] = 242;
                break;

        }
        if(penStyle == 0) penStyle = 1;
        if(penStyle > 1) uThickness = penStyle*3.0;
        if(whiteRoom != null) {
            imv_pen.setSelected(true);
            MemberState memberState = new MemberState();
            memberState.setCurrentApplianceName("pencil");
            memberState.setStrokeColor(colors);

            memberState.setStrokeWidth(uThickness);
            whiteRoom.setMemberState(memberState);
        }
    }
    /**
     * Toggles a red ellipse tool of width 3; turning it off returns to the selector. Without a
     * joined room the button does not change.
     */
    private void setPenRound(){
        unselectAllWhiteFunction(imv_round);
        //形状
        if(whiteRoom != null) {
            if(imv_round.isSelected()){
                imv_round.setSelected(false);
                setSelector();
            }else{
                imv_round.setSelected(true);
                MemberState memberState = new MemberState();
                memberState.setCurrentApplianceName("ellipse");
                int[] colors = new int[3];
                colors[0] = 255; colors[1] = 0; colors[2] = 0;
                memberState.setStrokeColor(colors);
                memberState.setStrokeWidth(3.);
                whiteRoom.setMemberState(memberState);
            }

        }
    }
    /**
     * Toggles the eraser; because erasing images is disabled in the room params, score images
     * stay.
     */
    private void setRub(){
        unselectAllWhiteFunction(imv_rub);
        //橡皮
        if(whiteRoom != null) {
            if(imv_rub.isSelected()){
                imv_rub.setSelected(false);
                setSelector();
            }else{
                imv_rub.setSelected(true);
                MemberState memberState = new MemberState();
                memberState.setCurrentApplianceName("eraser");
                whiteRoom.setMemberState(memberState);
            }

        }
    }
    /**
     * Toggles a red text tool with text size 40.
     */
    private void setInputWord(){
        unselectAllWhiteFunction(imv_word);
        //文字
        if(whiteRoom != null) {
            if(imv_word.isSelected()){
                imv_word.setSelected(false);
                setSelector();
            }else{

                imv_word.setSelected(true);
                MemberState memberState = new MemberState();
                memberState.setCurrentApplianceName("text");

                int[] colors = new int[3];
                colors[0] = 255;
                colors[1] = 0;
                colors[2] = 0;
               memberState.setStrokeColor(colors);
               memberState.setTextSize(40.);
               whiteRoom.setMemberState(memberState);
            }

        }

    }
    /**
     * Request code 1 is not handled by onRequestPermissionsResult, so after granting the user taps
     * upload again to open the album.
     */
    private void setUpload(){
        if(ContextCompat.checkSelfPermission(TeacherOneForOneActivity.this, Manifest.permission.
                WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            //申请WRITE_EXTERNAL_STORAGE权限

            ActivityCompat.requestPermissions(TeacherOneForOneActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        }else{
            openAlbum();
        }
    }
    private static final int REQUEST_CODE = 17;
    /**
     * Allows the camera and multiple images with no count limit; the chosen paths come back to
     * onActivityResult under REQUEST_CODE.
     */
    private void openAlbum() {
        ImageSelector.builder()
                .useCamera(true) // 设置是否使用拍照
                .setSingle(false)  //设置是否单选
                .setMaxSelectCount(0) // 图片的最大选择数量，小于等于0时，不限数量。
                .start(this, REQUEST_CODE); // 打开相册
    }
    private void showFinishScreenShot(){
        Toast.makeText(this, "已保存当前截图，可在相册查看" , Toast.LENGTH_LONG).show();
    }
    //上传入多张图片
    private void postAllImages(HashMap<String,File> allImages){
        PostFormBuilder postFormBuilder = OkHttpUtils.post();
        int index = 0;
        for(String key:allImages.keySet()){
            File thisFile = allImages.get(key);
            postFormBuilder.addFile("mFile"+index,key, thisFile);
            index++;
        }
        Map<String,String> maps = new HashMap<>();
        maps.put("Content-Disposition","form-data;filename=enctype");
        postFormBuilder.url("https://www.lesson-server.example/api/Teacher/UploadScoreFile").headers(maps).build().
            execute(new StringCallback() {
                @Override
                public void onError(Call call, Response response, Exception e, int id) {

                }

                @Override
                public void onResponse(String response, int id) {
                    Gson gson = new Gson();
                    try {
                        // Malformed JSON is caught and ignored, so no scene is added and no
                        // message appears.
                        JsonResult result = gson.fromJson(response, new TypeToken<JsonResult<String>>() {}.getType());
                        if (result == null || result.getData() == null) {
                            Toast.makeText(TeacherOneForOneActivity.this, "上传图片出错", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String urls = (String) result.getData();
                        if (urls == null) return;
                        // split takes a regex, hence the escaped bar; "a.jpg|b.jpg" yields two
                        // names, each becoming a new scene.
                        String[] eachUrl = urls.split("\\|");
                        for (int i = 0; i < eachUrl.length; i++) {
                            String url = eachUrl[i];
                            // The server returns names relative to its files folder; the full
                            // address is built here.
                            String scoreUrl = "https://www.lesson-server.example/Files/" + url;
                            // A fresh name per scene keeps the scene paths distinct.
                            String scenename = HashmapUtil.getUid();
                            insertNewScene(scenename, scoreUrl);
                        }
                    }catch (JsonSyntaxException e){}
                }
            });
    }
    /**
     * Downloads the image with Glide only to read its pixel size, so the page matches the image's
     * shape, then puts the scene first in SCENE_DIR and switches to it. Several uploads insert in
     * the order their downloads finish, and a failed download inserts nothing.
     */
    public void insertNewScene(String scenename,String src){
        Context context = getApplicationContext();
        Glide.with(context).asBitmap()
                .load(src)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        Double dWidth = Double.parseDouble("" + resource.getWidth());
                        Double dHeight = Double.parseDouble("" + resource.getHeight());
                        Log.d(TAG, "onResourceReady: " + dWidth+":"+dHeight);
                        PptPage pptPage = new PptPage(src, dWidth, dHeight);
                        Scene scene = new Scene();
                        scene.setPpt(pptPage);
                        scene.setName(scenename);
                        if(whiteRoom != null) {
                            whiteRoom.putScenes(SCENE_DIR, new Scene[]{scene}, 0);
                            whiteRoom.setScenePath(SCENE_DIR + "/" + scenename);
                        }
                    }
                });
    }
    //插入一份乐谱
    public void initInsertNewScene(String scenename,String src){
        double deviceWidth_d = DeviceInfo.getDeviceWidth(getResources());
        Double dWidth = Double.parseDouble("" + deviceWidth_d);
        double deviceHeight_d = DeviceInfo.getDeviceHeight(getResources());
        Double dHeight = Double.parseDouble("" + deviceHeight_d);
        PptPage pptPage = new PptPage(src, dWidth, dHeight);//加入乐谱，图片需要联网
        Scene scene = new Scene();
        scene.setPpt(pptPage);
        scene.setName(scenename);
        if(whiteRoom != null) {
            whiteRoom.putScenes(SCENE_DIR, new Scene[]{scene}, 0);
            whiteRoom.setScenePath(SCENE_DIR + "/" + scenename);
        }
    }

    /**
     * Dispatches on the request code; REQUEST_CODE carries the album selection and
     * REQUEST_MEDIA_PROJECTION carries screen-capture permission data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode){
            case TAKE_PHOTO:
                if(resultCode == RESULT_OK) {
                    try {
                        BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case CHOOSE_PHOTO:
                is_open_album = true;
                if(resultCode == RESULT_OK) {
                    //判断手机系统版本号
                    if (Build.VERSION.SDK_INT >= 19) {
                        //4.4及以上系统使用这个方法处理图片
                        handleImageOnKitKat(data);
                    } else {
                        //4.4以下系统使用这个方法处理图片
                        handleImageBeforeKitKat(data);
                    }
                }break;
            case REQUEST_CODE://选择图片后上传
                // data is null when the user leaves the selector without choosing.
                if(data == null) return;
                ArrayList<String> images =
                        data.getStringArrayListExtra("select_result");//获得返回的结果
                HashMap<String,File> allImages = new HashMap<>();
                if(images != null){
                    for(int i = 0;i<images.size();i++) {
                        // A random name per image; it becomes the file name in the upload.
                        String imgName = HashmapUtil.getUid() + ".jpeg";
                        try {
                            // A failure on one image shows a toast and skips it, the others are
                            // still uploaded.
                            File thisImage = ImageUtils.compressImage(images.get(i), this);
                            BitmapFactory.decodeFile(images.get(i));

                            allImages.put(imgName, thisImage);
                        }catch (Exception e){
                            DisplayToast("上传图片失败");
                        }
                    }
                    postAllImages(allImages);

                }

                break;
            case REQUEST_MEDIA_PROJECTION:
                // The projection data starts a single screenshot; the toast appears when it
                // finishes.
                if(resultCode == RESULT_OK && data != null){
                    Shotter shotter = new Shotter(this, data);
                    shotter.startScreenShot(new Shotter.OnShotListener() {
                        @Override
                        public void onFinish() {
                            showFinishScreenShot();
                        }
                    });
                }
                break;
        }


    }
    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor or no rows.
     */
    private String getImagePath(Uri externalContentUri, String selection) {
        String path = null;
        Cursor cursor = getContentResolver().query(externalContentUri, null, selection, null, null);
        if( cursor != null){
            if(cursor.moveToFirst()){
                path = cursor.getString(cursor.getColumnIndex((MediaStore.Images.Media.DATA)));
            }
            cursor.close();
        }
        return path;
    }
    /**
     * Resolves three URI shapes to a file path: media documents by row id, download documents by
     * numeric id, and plain content or file URIs.
     */
    private void handleImageOnKitKat(Intent data){
        String imagePath = null;
        Uri uri = data.getData();
        if(DocumentsContract.isDocumentUri(this, uri)){
            //如果是document类型就通过document id处理
            String docId = DocumentsContract.getDocumentId(uri);
            if("com.android.providers.media.documents".equals(uri.getAuthority())){
                // Example: a document id "image:42" gives the id "42" and the selection "_id=42".
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            }else if("com.android.providers.downloads.documents".equals(uri.getAuthority())){
                // The document id is parsed as a long; a non-numeric id throws
                // NumberFormatException.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                imagePath = getImagePath(contentUri, null);
            }
        }else if("content".equalsIgnoreCase(uri.getScheme())){
            //普通方式处理
            imagePath = getImagePath(uri,null);
        }else if("file".equalsIgnoreCase(uri.getScheme())){
            //普通文件无需处理
            imagePath = uri.getPath();
        }
        diaplayImage(imagePath);
    }

    private void handleImageBeforeKitKat(Intent data){
        Uri uri = data.getData();
        String imagePath = getImagePath(uri,null);
        diaplayImage(imagePath);
    }
    /**
     * After confirmation removes the scene the board currently shows; the room state change then
     * rebuilds the page list and label.
     */
    private void setRemoveScore(){
        if(whiteRoom == null) return;
        DialogUIUtils.showMdAlert(this, "提示", "确定要删除当前乐谱吗?", new DialogUIListener() {
            @Override
            public void onPositive() {
                String thisSceneDir = whiteRoom.getSceneState().getScenePath();
                whiteRoom.removeScenes(thisSceneDir);
            }

            @Override
            public void onNegative() {

            }
        }).setBtnColor(R.color.colorBlack,R.color.colorBlack,R.color.colorBlack).show();
    }
    /**
     * After confirmation inserts the blank score template under a random 32-character name (a UUID
     * without its four dashes).
     */
    private void setWhiteScore(){
        if(whiteRoom == null) return;
        DialogUIUtils.showMdAlert(this, "提示", "确定要插入空白乐谱吗?", new DialogUIListener() {
            @Override
            public void onPositive() {
                UUID uuid = UUID.randomUUID();
                String scenename = uuid.toString().replaceAll("-", "");//随机生成场景名
                insertNewScene(scenename,"https://www.lesson-server.example/files/score/score.jpg");

            }

            @Override
            public void onNegative() {

            }
        }).setBtnColor(R.color.colorBlack,R.color.colorBlack,R.color.colorBlack).show();
    }
    /**
     * Steps back one page and wraps from the first to the last. Example: 3 scenes at index 0 gives
     * -1, then 2.
     */
    public void showLastPage(){
        if(whiteRoom != null){
            int index =   whiteRoom.getSceneState().getIndex() - 1;
            if(index < 0) index = whiteRoom.getScenes().length - 1;
            whiteRoom.setSceneIndex(index, new Promise<Boolean>() {
                @Override
                public void then(Boolean aBoolean) {

                }

                @Override
                public void catchEx(SDKError e) {

                }
            });

        }
    }
    /**
     * Shows the page as 1-based "current/total". Example: index 1 of 3 scenes shows "2/3"; with no
     * scenes the total is shown as 1.
     */
    private void setPageIndex(){
        if(whiteRoom != null){
            int index = whiteRoom.getSceneState().getIndex();
            if(index < 0) index = whiteRoom.getScenes().length - 1;
            index++;
            int length = whiteRoom.getSceneState().getScenes().length;
            if(length == 0) length = 1;
            txt_pageIndex.setText(index + "/" + length);
        }
    }
    /**
     * Steps forward and wraps from the last page to the first. Example: index 2 of 3 gives 3, then
     * 0.
     */
    public void showNextPage(){
        if(whiteRoom != null){
            int index =   whiteRoom.getSceneState().getIndex() + 1;
            if(index >= whiteRoom.getSceneState().getScenes().length) index = 0;
            whiteRoom.setSceneIndex(index, new Promise<Boolean>() {
                @Override
                public void then(Boolean aBoolean) {

                }

                @Override
                public void catchEx(SDKError e) {

                }
            });
        }
    }
    /**
     * Confirmed leaving calls finish, and onDestroy does the teardown.
     */
    private void leaveRoom(){
        new MaterialDialog.Builder(this)
                .content("确认要离开教室吗？")
                .negativeColorRes(R.color.colorOrange)
                .positiveColorRes(R.color.colorOrange)
                .positiveText("确认").negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .build()
                .show();
    }
    /**
     * A selected camera button means the local video is muted. Confirming flips the stream and the
     * local preview's visibility; cancelling restores the state the button had. Without an engine
     * confirming changes nothing.
     */
    private void stopCamera(){
        if(imv_camera.isSelected()){
            new MaterialDialog.Builder(this)
                    .content("确认要打开摄像头吗？对方将看到你的画面")
                    .negativeColorRes(R.color.colorOrange)
                    .positiveColorRes(R.color.colorOrange)
                    .positiveText("确认").negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if(mRtcEngine != null){
                                mRtcEngine.muteLocalVideoStream(false);
                                local_video_view_container.setVisibility(View.VISIBLE);
                                imv_camera.setSelected(false);
                            }
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            imv_camera.setSelected(true);
                        }
                    })
                    .build()
                    .show();
        }else {
            new MaterialDialog.Builder(this)
                    .content("确认要禁用摄像头吗？对方将看不到你的画面")
                    .negativeColorRes(R.color.colorOrange)
                    .positiveColorRes(R.color.colorOrange)
                    .positiveText("确认").negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if(mRtcEngine != null){
                                mRtcEngine.muteLocalVideoStream(true);
                                local_video_view_container.setVisibility(View.INVISIBLE);
                                imv_camera.setSelected(true);
                            }
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            imv_camera.setSelected(false);
                        }
                    })
                    .build()
                    .show();
        }
    }
    /**
     * Same pattern for the microphone: a selected button means local audio is muted.
     */
    private void stopMicro(){
        if(imv_mutemicro.isSelected()){
            new MaterialDialog.Builder(this)
                    .content("确认要打开麦克风吗？对方将听到你的声音")
                    .negativeColorRes(R.color.colorOrange)
                    .positiveColorRes(R.color.colorOrange)
                    .positiveText("确认").negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if(mRtcEngine != null){
                                mRtcEngine.muteLocalAudioStream(false);
                                imv_mutemicro.setSelected(false);
                            }
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            imv_mutemicro.setSelected(true);
                        }
                    })
                    .build()
                    .show();
        }else {
            new MaterialDialog.Builder(this)
                    .content("确认要禁用麦克风吗？对方将听不到你的声音")
                    .negativeColorRes(R.color.colorOrange)
                    .positiveColorRes(R.color.colorOrange)
                    .positiveText("确认")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if(mRtcEngine != null){
                                mRtcEngine.muteLocalAudioStream(true);
                                imv_mutemicro.setSelected(true);
                            }
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            imv_mutemicro.setSelected(false);
                        }
                    })
                    .build()
                    .show();
        }
    }
    private void changeCamera(){
        if(mRtcEngine != null) {
            mRtcEngine.switchCamera();
        }
    }
    /**
     * Toggles mirroring of the student's video, drawn in fit mode; the call uses mRemoteUid, which
     * stays -1 until remote video has been decoded.
     */
    private void doMirrow(){
        if(imv_mirrow.isSelected()){
            imv_mirrow.setSelected(false);
            if(mRtcEngine != null) mRtcEngine.setRemoteRenderMode(mRemoteUid, VideoCanvas.RENDER_MODE_FIT, Constants.VIDEO_MIRROR_MODE_DISABLED);
        }else{
            imv_mirrow.setSelected(true);
            if(mRtcEngine != null) mRtcEngine.setRemoteRenderMode(mRemoteUid, VideoCanvas.RENDER_MODE_FIT, Constants.VIDEO_MIRROR_MODE_ENABLED);
        }


    }
    /**
     * Maps 1 to red, 2 to yellow and 3 to blue, stores the choice and applies the pen at once.
     */
    private void setPenColor(int colorStyle){
        imv_redpen.setSelected(false);
        imv_bluepen.setSelected(false);
        imv_yellowpen.setSelected(false);

        switch (colorStyle){
            case 1:
                imv_redpen.setSelected(true);
                break;
            case 2:
                imv_yellowpen.setSelected(true);
                break;
            case 3:
                imv_bluepen.setSelected(true);
                break;
        }
        this.penColor = colorStyle;
        setPen();
    }
    /**
     * Marks the chosen width button, stores the style and applies the pen at once.
     */
    private void setPenStyle(int penStyle){
        imv_smallpen.setSelected(false);
        imv_middlepen.setSelected(false);
        imv_largepen.setSelected(false);

        switch (penStyle){
            case 1:
                imv_smallpen.setSelected(true);
                break;
            case 2:
                imv_middlepen.setSelected(true);
                break;
            case 3:
                imv_largepen.setSelected(true);
                break;
        }
        this.penStyle = penStyle;
        setPen();
    }
    /**
     * When the pen is on, turns it off, hides its panel and returns to the selector. Otherwise
     * applies the pen with the stored color and width, then shows the panel over a mask that
     * closes it on tap.
     */
    private void showPenPanel(){
        if(imv_pen.isSelected()){
            imv_pen.setSelected(false);
            ll_penpanel.setVisibility(View.INVISIBLE);

            setSelector();

        }else{
            justSetPen();
            unselectAllWhiteFunction(imv_pen);
            imv_pen.setSelected(true);
            ll_penpanel.setVisibility(View.VISIBLE);
            ll_mask.setVisibility(View.VISIBLE);
            ll_mask.bringToFront();
            ll_penpanel.bringToFront();
        }
    }
    /**
     * Sends the text "warning|warning" to the student's RTM id; the button's selected state is set
     * and cleared at once.
     */
    private void sendWaring(){
        imv_ring.setSelected(true);
        //恢复特效
        imv_ring.setSelected(false);
        sendChannelMessage("warning|warning");
    }
    public void sendChannelMessage(final String message) {
        // In whiteboard-only mode RTM is not set up, so there is no one to send to.
        if (mRtmClient == null) return;
        RtmMessage rtmMessage = mRtmClient.createMessage();
        rtmMessage.setText(message);
        SendMessageOptions sendMessageOptions = new SendMessageOptions();
        // With offline messaging off, a message to a student who is not online is not kept for
        // later.
        sendMessageOptions.enableOfflineMessaging = false;
        // rtmUserId is filled by the GetRtmId reply (id 3), asked on entry and on the student's join.
        mRtmClient.sendMessageToPeer(rtmUserId, rtmMessage,sendMessageOptions, new ResultCallback<Void>() {

            @Override
            public void onSuccess(Void responseInfo) {
                Log.d("发送消息成功", "onSuccess: " + String.valueOf(rtmMessage));
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {

                final int errorCode = errorInfo.getErrorCode();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (errorCode) {

                        }

                    }
                });
            }
        });
    }
    /**
     * Refused once the end countdown has started. Cancelled timers cannot schedule again, so each
     * is replaced before onCreate schedules new tasks; the engine is destroyed because onCreate
     * creates a new one.
     */
    private void replayActivity(){
        if(iscloseRoom2 != -1){
            Toast.makeText(thisActivity, "教学已结束不可重置" , Toast.LENGTH_SHORT).show();
            return;
        }

        iscloseRoom = -1;
        iscloseRoom2 = -1;
        // The reset reruns onCreate on this same instance after resetting both close counters. It
        // rebuilds views, timers and the RTC engine in place, so the running ones are ended first.
        timerShowClass.cancel();
        timerShowClass = new Timer();
        timerUploadTeacherInfo.cancel();
        timerUploadTeacherInfo = new Timer();
        timerOverClass.cancel();
        timerOverClass = new Timer();
        leaveChannel();
        RtcEngine.destroy();
        mRtcEngine = null;
        if (mChatManager != null) mChatManager.unregisterListener(mClientListener);
        if(whiteRoom != null) whiteRoom.disconnect();
        onCreate(null);
    }
    /**
     * Dispatches taps by view id; each outer ll_ layout forwards to its image button with
     * callOnClick so both targets share one handler. Blue maps to 3 and yellow to 2, matching the
     * RGB cases in setPen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.imv_whiteboard:
                changeWhiteBoard();
                break;
            case R.id.imv_switch:
                changeCamera();
                break;
            case R.id.imv_mirrow:
                doMirrow();
                break;
            case R.id.imv_mutemicro:
                stopMicro();
                break;
            case R.id.imv_camera:
                stopCamera();
                break;
            case R.id.txt_overclass:
                leaveRoom();
                break;
            case R.id.imv_more:
                showMore();
                break;
            case R.id.imv_metronome:
                setMetronome();
                break;
           case R.id.imv_pen:
                showPenPanel();
                break;
            case R.id.imv_round:
                setPenRound();
                break;
            case R.id.imv_rub:
                setRub();
                break;
            case R.id.imv_word:
                setInputWord();
                break;
           case R.id.imv_upload:
                setUpload();
                break;
            case R.id.imv_remove_score:
                setRemoveScore();
                break;
            case R.id.imv_whitescore:
                setWhiteScore();
                break;
            case R.id.arrow_left:
                showLastPage();
                break;
            case R.id.arrow_right:
                showNextPage();
                break;
            case R.id.imv_redpen:
                setPenColor(1);
                break;
            case R.id.imv_bluepen:
                setPenColor(3);
                break;
            case R.id.imv_yellowpen:
                setPenColor(2);
                break;
            case R.id.imv_smallpen:
                setPenStyle(1);
                break;
            case R.id.imv_middlepen:
                setPenStyle(2);
                break;
            case R.id.imv_largepen:
                setPenStyle(3);
                break;
            case R.id.imv_repaly:
                replayActivity();
                break;
            case R.id.imv_ring:
                sendWaring();
                break;
            case R.id.ll_stopcamera:
                imv_camera.callOnClick();
                break;
            case R.id.ll_switch:
                imv_switch.callOnClick();
                break;
            case R.id.ll_mirrow:
                imv_mirrow.callOnClick();
                break;
            case R.id.ll_mutemicro:
                imv_mutemicro.callOnClick();
                break;
            case R.id.ll_round:
                imv_round.callOnClick();
                break;
            case R.id.ll_pen:
                imv_pen.callOnClick();
                break;
            case R.id.ll_rub:
                setRub();
                break;
            case R.id.ll_word:
                imv_word.callOnClick();
                break;
            case R.id.ll_more:
                imv_more.callOnClick();
                break;
            case R.id.ll_whitepanelshape:
                imv_whiteboard.callOnClick();
                break;
            case R.id.ll_metronome:
                setMetronome();
                break;
            case R.id.ll_repaly:
                imv_repaly.callOnClick();
                break;
            case R.id.ll_whitepanelshapering:
                imv_ring.callOnClick();
                break;
            case R.id.ll_morepanelConstraintLayoutTeacher:
                ll_morepanelConstraintLayout.setVisibility(View.GONE);
                imv_more.setSelected(false);
                break;
        }
    }
    /**
     * Drags a view vertically: ACTION_DOWN records the raw touch point, and each ACTION_MOVE
     * shifts the view's Y by the raw delta. Example: down at rawY 300, move to 340 moves the view
     * down 40. Returns true, so the whole gesture is consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                //获得手指在屏幕上的位置
                int fingerRawX = (int)motionEvent.getRawX();
                int fingerRawY = (int)motionEvent.getRawY();
                mRemoteTouchPointMap.put(view,new int[] {fingerRawX, fingerRawY});
                break;
            /* 当手指在屏幕上移动时 */
            case MotionEvent.ACTION_MOVE:{
                /*得到与手指关联的View在点击之前的开始位置 */
                int[] startPT = mRemoteTouchPointMap.get(view);
                /*只更新View的纵向位置 */
                if(startPT != null){
                    int y = (int)motionEvent.getRawY();
                    int dy = y - startPT[1];

                    // New top is the current Y plus the vertical delta; X is not changed.
                    int top=(int)view.getY()+dy;

                    int siblingWidth = remoteUserView.getWidth();
                    int siblingHeight = remoteUserView.getHeight();
                    view.setY(top);
                    /*记录当前手指位置 */
                    startPT[0]= (int)motionEvent.getRawX();
                    startPT[1]= (int)motionEvent.getRawY();
                    mRemoteTouchPointMap.put(view,startPT);
                    view.getParent().requestLayout();
                }
            }
            /* 当手指离开屏幕时 */
            case MotionEvent.ACTION_UP:
                break;
        }
        return true;
    }

    /**
     * Source URI read when a TAKE_PHOTO result comes back.
     */
    private Uri imageUri;
    //拍照
    public static final int TAKE_PHOTO = 1;
    //相册
    public static final int CHOOSE_PHOTO = 2;
    //屏幕截图
    public static final int REQUEST_MEDIA_PROJECTION = 10387;
    /**
     * Set when an album result arrives under CHOOSE_PHOTO.
     */
    private boolean is_open_album = false;
    private Lock messageListLock = new ReentrantLock();
    private void diaplayImage(String imagePath){
    }
    /**
     * Looks up the student's current RTM id for this room; the reply (id 3) stores it in
     * rtmUserId. Called on entry and each time a user joins the channel.
     */
    private void getRtmPeerId(){

        String url = "https://www.lesson-server.example/api/Teacher/GetRtmId";
        OkHttpUtils.post().url(url).addParam("typeId","0")
                .id(3).addParam("roomId", mRoomId).build().execute(new MyStringCallback());
    }

    /**
     * Incoming peer messages are moved to the main thread and passed to doMessageWork; the other
     * events are ignored.
     */
    class MyRtmClientListener implements RtmClientListener {

        @Override
        public void onConnectionStateChanged(int state, int reason) {
        }

        @Override
        public void onMessageReceived(final RtmMessage rtmMessage, final String peerId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String msg = rtmMessage.getText();
                    doMessageWork(msg);
                }
            });
        }

        @Override
        public void onTokenExpired() {
        }

        @Override
        public void onPeersOnlineStatusChanged(Map<String, Integer> map) {

        }
    }
    private void doMessageWork(String msg){
    }
    /**
     * Shared callback for the lesson-server requests, routed by the id set on each request: 2
     * token, 3 student RTM id, 10 room status, 17 leave report; 12 has no case. Failures are
     * ignored, so a failed token request leaves the channel unjoined.
     */
    public class MyStringCallback extends StringCallback {
        @Override
        public void onError(Call call, Response response, Exception e, int id) {



        }

        @Override
        public void onResponse(String response, int id) {
            Gson gson = new Gson();

            switch (id){
                //得到频道令牌
                case    2:
                    JsonResult result_2 = gson.fromJson(response, new TypeToken<JsonResult<String>>() {}.getType());
                    // The token comes from the reply's data; mUserId must parse as an int, and if
                    // the engine was destroyed meanwhile the join is skipped.
                    if(mRtcEngine != null) mRtcEngine.joinChannel((String)result_2.getData(), mRoomId, "Extra Optional Data", Integer.parseInt(mUserId));
                    break;
                //得到学生的RTM Id
                case    3:
                    JsonResult result_3 = gson.fromJson(response, new TypeToken<JsonResult<String>>() {}.getType());
                    if(result_3 == null) return;
                    rtmUserId = (String)result_3.getData();
                    break;
                //查询教室状态
                case    10:
                    JsonResult result_10 = gson.fromJson(response, new TypeToken<JsonResult<Integer>>() {}.getType());
                    // Starts the countdown only for a result code 0 with data 0 while no countdown
                    // runs, so the toast appears once; any other status leaves the counters as
                    // they were.
                    if(result_10 == null || result_10.getResultCode() != 0 || (int)result_10.getData() != 0 || iscloseRoom2 != -1) return;
                    iscloseRoom2 = 0;//开始课程结束倒计时
                    Toast.makeText(thisActivity, "课程结束时间已到，将在5分钟后自动退出课堂" , Toast.LENGTH_LONG).show();
                    break;
                // This is the reply to the leave-time report sent from onDestroy.
                case    17:
                    finish();
                    break;
            }
        }
    }
    /**
     * Created on the main thread, so handleMessage runs there and may update the clock TextView.
     */
    private Handler handler=new Handler(){
        public void handleMessage(Message msg){
            //执行主线程任务
            if(msg.what==COMPLETED){
                String time = getClassTime();
                txt_showtime.setText(time);
            }
        }
    };
}
