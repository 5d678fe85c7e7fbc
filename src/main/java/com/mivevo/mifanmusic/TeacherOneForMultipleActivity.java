/*
 * Runs the teacher's side of a live lesson with several students. An Agora RTC engine carries
 * audio and video, an Agora RTM channel carries text commands, and a herewhite room provides the
 * shared whiteboard that holds the score pages. onCreate binds the views and reads the intent
 * extras, then starts the engine, the timers and the RTM channel; MyStringCallback routes every
 * HTTP reply by its request id. Up to six student video frames are taken from a free pool as
 * students' video appears and are returned when they leave. Single mode moves one student's
 * surface into the large window, switches the whiteboard to that student's room and aims peer
 * messages at them; list mode reverses this.
 */
package com.mivevo.mifanmusic;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import android.support.annotation.NonNull;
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
import com.mivevo.mifanmusic.entity.ClassWhiteBoardToken;
import com.mivevo.mifanmusic.entity.CourseInfo;
import com.mivevo.mifanmusic.entity.JsonResult;
import com.mivevo.mifanmusic.entity.StudentCourseInfo;
import com.mivevo.mifanmusic.Extend.Constants;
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

import io.agora.rtc.IAudioEffectManager;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmChannelAttribute;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Response;

/**
 * onClick is one switch over every toolbar view registered with this activity, and onTouch drags a
 * view vertically.
 */
public class TeacherOneForMultipleActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private static final String LOG_TAG = TeacherOneForOneActivity.class.getSimpleName();

    /**
     * Request code used when onCreate asks for the permission array below.
     */
    private static final int PERMISSION_REQ_ID = 22;
    /**
     * Identifies the image picker's result in onActivityResult, which turns the picked images into
     * uploaded score pages.
     */
    private static final int REQUEST_CODE = 17;
    /**
     * onCreate checks these in order; the first one found missing makes checkSelfPermission
     * request the whole array at once.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Semicolon-joined image sources of the whiteboard's score scenes, rebuilt on every room state
     * change and saved per student name in onDestroy; it stays empty until a joined room reports
     * state.
     */
    private String thisPageScore = "";
    /**
     * Set by the first successful join, so loadLastScore runs once even though switching between
     * private and course rooms and reconnecting all join again.
     */
    private boolean isInitRoom = false;//是否已初始化过房间，只让初始化一次
    //声网实现方法---------------------Start------------------
    private RtcEngine mRtcEngine;
    /**
     * Serves as the RTC channel name, the roomId of the status and RTM queries and the courseId of
     * the student list query.
     */
    public String mRoomId = "";
    /**
     * Must hold a decimal integer, because the token reply joins the RTC channel with
     * Integer.parseInt of this value as the uid.
     */
    private String mUserId = "";
    public SurfaceView localUserView;
    private SurfaceView remoteUserView;
    ZoomFrameLayout local_video_view_container;
    ZoomFrameLayout remote_video_view_container;
    /**
     * onClick flips this value before it calls changeVideoMode, which then acts on the new value.
     */
    private int currentVideoMode = 0;//视频模式（0：列表模式，1：一对一模式）
    /**
     * Uid of the student whose surface was set up or moved into the large window most recently,
     * and -1 before any; onRemoteUserVideoMuted also hides the large window when this uid turns
     * its camera off.
     */
    private int mRemoteUid = -1;
    TeacherOneForMultipleActivity thisActivity;
    /**
     * A two-step close: the first closed-class status reply sets it and shows a warning, and the
     * next such reply, five minutes later, finishes the activity.
     */
    private Boolean forceClose = false;//是否强制关闭
    /**
     * Works as a free pool: setupRemoteVideo always takes index 0, and onRemoteUserLeft puts a
     * released frame back at index 0, so a freed frame is reused first.
     */
    ArrayList<ZoomFrameLayout> studentFrameList = new ArrayList<>();//用于存储课程中的学生视频容器，先获取空的View容器存入
    /**
     * Between them, this map and studentFrameList hold the six frames: a frame moves from the list
     * into this map when a student's first video frame decodes and back into the list when that
     * student goes offline.
     */
    HashMap<Integer, ZoomFrameLayout> studentFrameMap = new HashMap<>();//用于：存储RtcId和得到后的学生视频容器绑定，便于后面取出播放
    /**
     * Filled from the student list reply, keyed by student id; changeWhiteBoardToPrivate only
     * switches rooms for a student that has an entry here.
     */
    HashMap<Integer, ClassWhiteBoardToken> whiteBoardTokenMap = new HashMap<>();//用于存储学生ID和其白纸信息
    ArrayList<Button> studentButtonList = new ArrayList<>();//学生按钮列表
    /**
     * Student id to the button assigned to that student; its key set is also the list of uids that
     * the mode switches mute and unmute.
     */
    HashMap<Integer, Button> studentListButtonMap = new HashMap<>();
    /**
     * Student id to display name, read by showHands when a raised-hand message arrives.
     */
    HashMap<Integer, String> studentNameMap = new HashMap<>();
    /**
     * Refreshed from the id 30 reply every time a student's video starts, so students who arrive
     * late are added.
     */
    HashMap<Integer, String> studentRtmListMap = new HashMap<>();//学生ID和学生RTM ID的对照表
    /**
     * Peer that sendPeerMessage sends to; changeRtmToPrivate sets it when a student is selected,
     * and the id 3 reply can also set it.
     */
    private String rtmUserId;
    //声网实现方法-------------------------End--------------------------------

    //声网变量
    IAudioEffectManager audio_manager;

    //白板实现-------------------------Start-----------------------------
    ConstraintLayout ll_whiteboard;
    LinearLayout ll_class_toolbox;
    ConstraintLayout ll_whitepanelshape;
    ConstraintLayout ll_whitepanelshapering;
    ConstraintLayout ll_listmode;
    View ll_line;//分割线
    LinearLayout ll_mask;
    LinearLayout ll_morepanel;

    ConstraintLayout ll_stopcamera;
    ConstraintLayout ll_mutemicro;
    ConstraintLayout ll_switch;
    ConstraintLayout ll_mirrow;
    ConstraintLayout ll_pen;
    ConstraintLayout ll_round;
    ConstraintLayout ll_rub;
    ConstraintLayout ll_word;
    ConstraintLayout ll_more;
    ConstraintLayout ll_metronome;
    ConstraintLayout ll_showhands;
    TextView txt_handstudentname;
    ZoomFrameLayout student_frame1;
    ZoomFrameLayout student_frame2;
    ZoomFrameLayout student_frame3;
    ZoomFrameLayout student_frame4;
    ZoomFrameLayout student_frame5;
    ZoomFrameLayout student_frame6;

    LinearLayout ll_penpanel;
    LinearLayout ll_metronome_panel;

    ConstraintLayout ll_page;//书写区域
    ImageButton arrow_left;
    ImageButton arrow_right;
    TextView txt_pageIndex;
    SeekBar sb_metronome;
    TextView txt_metronome;
    MyTextView txt_mmetronome;
    ImageView imv_plus;
    ImageView imv_minus;
    ImageView imv_signalStudent;
    ImageView imv_signalTeacher;
    ImageView imv_play;
    ImageView imv_pause;
    ImageView imv_round;
    ImageView imv_rub;
    ImageView imv_word;
    ImageView imv_redpen;
    ImageView imv_bluepen;
    ImageView imv_yellowpen;
    ImageView imv_smallpen;
    ImageView imv_middlepen;
    ImageView imv_largepen;
    ImageView imv_listmode;
    ImageView imv_ring;

    TextView imv_upload;
    TextView imv_remove_score;

    ImageView imv_camera;
    ImageView imv_mutemicro;
    ImageView imv_switch;
    ImageView imv_mirrow;
    ImageView imv_whiteboard;
    ImageView imv_pen;
    ImageView imv_more;
    ImageView imv_metronome;

    TextView imv_whitescore;//插入新曲谱

    private WhiteboardView whiteboardView;
    Room whiteRoom;
    /**
     * Same scene directory that insertNewScene and initInsertNewScene write to as a literal.
     */
    final String SCENE_DIR = "/ppt";

    private Lock messageListLock = new ReentrantLock();

    //***************IM*******************//
    private void getRtmPeerId() {
        // The request is tagged id 3, so MyStringCallback stores the returned data in rtmUserId,
        // the peer target of sendPeerMessage.
        String URL = "https://www.music-school.example/api/Teacher/GetRtmId";
        OkHttpUtils.post().url(URL)
                .addParam("typeId","0")
                .id(3)
                .addParam("roomId", mRoomId)
                .build().execute(new MyStringCallback());
    }

    /**
     * Last raw touch point of each view being dragged in onTouch: created on ACTION_DOWN and moved
     * forward on each ACTION_MOVE.
     */
    private HashMap<View, int[]> mRemoteTouchPointMap = new HashMap<>();

    /**
     * Moves the lesson clock on by one second and formats it as mm:ss, carrying 60 seconds into
     * the next minute; for example 5 minutes 59 seconds becomes 06:00. Minutes have no cap, so 125
     * minutes reads 125:00. It is called once per tick from the handler, so the counters change on
     * the UI thread.
     */
    private String getClassTime() {
        classSecond = classSecond + 1;

        if (classSecond > 59) {
            classMinute = classMinute + 1;
            classSecond = 0;
        }

        String showminute = classMinute + "";
        String showsecond = classSecond + "";

        if (classSecond < 10) {
            showsecond = "0" + classSecond;
        }

        if (classMinute < 10) {
            showminute = "0" + classMinute;
        }

        return showminute + ":" + showsecond;
    }

    /**
     * The engine calls these handlers on its own threads, so the ones that change views move their
     * work to the UI thread with runOnUiThread.
     */
    private final IRtcEngineEventHandler mRtcEventHandler=new IRtcEngineEventHandler() {
        // Once the camera delivers frames, a tap on the local preview sets the camera exposure
        // point where the device supports it; returning false passes the touch on. The preview
        // container and the teacher's signal icon are then raised above the other layers.
        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    localUserView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (mRtcEngine.isCameraExposurePositionSupported()) {
                                mRtcEngine.setCameraExposurePosition(motionEvent.getX(), motionEvent.getY());
                            }
                            return false;
                        }
                    });
                    local_video_view_container.bringToFront();
                    imv_signalTeacher.bringToFront();
                }
            });
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(thisActivity, "hehe", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // A student's first decoded frame, not their joining, is what claims a grid frame, enables
        // their button and refreshes the RTM id table, so a student who sends no video gets none
        // of these.
        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupRemoteVideo(uid);
                    enableStudentButton(uid);
                    updateRtmStudentList();//当有新用户加入时更新Rtm学生列表
                }
            });
        }

        // Camera on or off for a student only hides or shows their frame; the surface stays in
        // place for when video resumes.
        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserVideoMuted(uid, muted);
                }
            });
        }

        // A student who goes offline gets their frame put back in the pool and their button
        // returned to the offline label.
        @Override
        public void onUserOffline(final int uid, int reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserLeft(uid);
                    disableStudentButton(uid);
                }
            });
        }
    };

    //声网实现方法-----------------Start-----------------------
    private void initAgoraEngineAndJoinChannel() {
        // The four steps must run in this order: the engine has to exist before the profile and
        // the local canvas are set, and joinChannel only asks for a token whose reply performs the
        // real join.
        initializeAgoraEngine();     // Tutorial Step 1
        setupVideoProfile();         // Tutorial Step 2
        setupLocalVideo();           // Tutorial Step 3
        joinChannel();               // Tutorial Step 4
    }

    /**
     * Returns true when the permission is already granted. Otherwise it requests all three
     * permissions with the given code and returns false, so the && chain in onCreate stops at the
     * first missing one.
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
     * The answer to the request made in onCreate: once all three permissions are granted, the
     * engine starts as onCreate starts it when they were granted already.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQ_ID || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        initAgoraEngineAndJoinChannel();
    }

    private void initializeAgoraEngine() {
        try {
            // Creates the engine with the app id resource and the handler above, then sets the
            // communication profile and dual-stream mode before anything else uses it.
            mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.agora_app_id), mRtcEventHandler);
            mRtcEngine.setChannelProfile(io.agora.rtc.Constants.CHANNEL_PROFILE_COMMUNICATION);
            mRtcEngine.enableDualStreamMode(true);

            //初始化声网音频功能
            audio_manager=mRtcEngine.getAudioEffectManager();
            // The twelve metronome clips are preloaded under sound ids metroid to metroid12, which
            // hold 1 to 12, so playMetronome can play them by the same ids; those fields are set
            // when the instance is built, before onCreate.
            String metroString1 ="metro1.mp3";
            String metroString2 ="metro2.mp3";
            String metroString3 ="metro3.mp3";
            String metroString4 ="metro4.mp3";
            String metroString5 ="metro5.mp3";
            String metroString6 ="metro6.mp3";
            String metroString7 ="metro7.mp3";
            String metroString8 ="metro8.mp3";
            String metroString9 ="metro9.mp3";
            String metroString10 ="metro10.mp3";
            String metroString11 ="metro11.mp3";
            String metroString12 ="metro12.mp3";

            String path1=FileUtil.getMetronomeMp3Path(this, metroString1);
            String path2=FileUtil.getMetronomeMp3Path(this, metroString2);
            String path3=FileUtil.getMetronomeMp3Path(this, metroString3);
            String path4=FileUtil.getMetronomeMp3Path(this, metroString4);
            String path5=FileUtil.getMetronomeMp3Path(this, metroString5);
            String path6=FileUtil.getMetronomeMp3Path(this, metroString6);
            String path7=FileUtil.getMetronomeMp3Path(this, metroString7);
            String path8=FileUtil.getMetronomeMp3Path(this, metroString8);
            String path9=FileUtil.getMetronomeMp3Path(this, metroString9);
            String path10=FileUtil.getMetronomeMp3Path(this, metroString10);
            String path11=FileUtil.getMetronomeMp3Path(this, metroString11);
            String path12=FileUtil.getMetronomeMp3Path(this, metroString12);

            //预加载节拍器音效
            audio_manager.preloadEffect(metroid,path1);
            audio_manager.preloadEffect(metroid2,path2);
            audio_manager.preloadEffect(metroid3,path3);
            audio_manager.preloadEffect(metroid4,path4);
            audio_manager.preloadEffect(metroid5,path5);
            audio_manager.preloadEffect(metroid6,path6);
            audio_manager.preloadEffect(metroid7,path7);
            audio_manager.preloadEffect(metroid8,path8);
            audio_manager.preloadEffect(metroid9,path9);
            audio_manager.preloadEffect(metroid10,path10);
            audio_manager.preloadEffect(metroid11,path11);
            audio_manager.preloadEffect(metroid12,path12);

        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));

            // Any failure here is thrown again as an unchecked exception, so the activity ends
            // instead of going on with mRtcEngine unset.
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Enables video, sets the audio profile and a 640x480, 15 fps, fixed-portrait encoder
     * configuration, then starts the local preview so the teacher sees their own camera before the
     * join completes.
     */
    private void setupVideoProfile() {
        mRtcEngine.enableVideo();
        mRtcEngine.setAudioProfile(io.agora.rtc.Constants.AUDIO_PROFILE_MUSIC_HIGH_QUALITY,
                io.agora.rtc.Constants.AUDIO_SCENARIO_GAME_STREAMING);
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_640x480,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
        mRtcEngine.startPreview();
    }

    private void setupLocalVideo() {
        // setZOrderMediaOverlay puts this surface above the other SurfaceViews in the window, so
        // the teacher's preview stays visible over the student surfaces; uid 0 in the canvas
        // stands for the local user.
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        local_video_view_container.addView(surface);
        localUserView = surface;
        this.localUserView.setZOrderMediaOverlay(true);
        mRtcEngine.setupLocalVideo(new VideoCanvas(localUserView, VideoCanvas.RENDER_MODE_FIT, 0));
        local_video_view_container.bringToFront();
        surface.bringToFront();
    }

    /**
     * Only requests an RTC token. The reply, tagged id 2, calls joinChannel on the engine with
     * that token, mRoomId and mUserId, so the join happens some time after this method returns.
     */
    private void joinChannel() {
        String url = Constants.BASE_URL + "Teacher/GetClassToken";
        OkHttpUtils.post().url(url)
                .addParam("uid", mUserId)
                .addParam("channelName", mRoomId)
                .id(2).build().execute(new MyStringCallback());
    }

    /**
     * Does nothing when no engine exists, for example when permissions were missing or the iswhite
     * extra skipped the engine start.
     */
    private void leaveChannel() {
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }
    }

    /*远端用户离开，清除远端用户列表*/
    private void onRemoteUserLeft(final int uid) {
        // Putting the frame back at the front makes it the next one setupRemoteVideo hands out;
        // for example, with frames 3 to 6 free and the student in frame 1 leaving, the pool
        // becomes 1, 3, 4, 5, 6.
        if (studentFrameMap != null) {
            if (studentFrameMap.containsKey(uid)) {
                ZoomFrameLayout student_view_container = studentFrameMap.get(uid);//更新视图
                if (student_view_container != null) {
                    student_view_container.removeAllViews();
                }
                studentFrameList.add(0, student_view_container);//更新现有列表
                studentFrameMap.remove(uid);//删除map中ID和 控件的绑定
            }
        }

        // In single mode the large window is also emptied when the departing uid is the selected
        // student.
        if (currentVideoMode == 1) {
            if (remoteUserId != 0 && remoteUserId == uid) {
                if (remote_video_view_container != null) {
                    remote_video_view_container.removeAllViews();
                }
            }
        }
    }

    /*远端用户切换视频状态,关闭摄像头时清除远端用户视频,打开摄像头时显示*/
    private void onRemoteUserVideoMuted(final int uid, final boolean muted) {
        // The frame is hidden rather than emptied, so its bound surface reappears as soon as the
        // student turns the camera back on.
        if (studentFrameMap.containsKey(uid)) {
            ZoomFrameLayout container = studentFrameMap.get(uid);
            if (muted) {
                container.setVisibility(View.INVISIBLE);
            } else {
                container.setVisibility(View.VISIBLE);
            }
        }

        // The large window follows the same rule for the student shown in it.
        if (mRemoteUid == uid) {
            if (muted) {
                remote_video_view_container.setVisibility(View.INVISIBLE);
            } else {
                remote_video_view_container.setVisibility(View.VISIBLE);
            }
        }
    }

    /*把选中学生的视频移到一对一大窗口*/
    private void setupOneForOneVideo(int uid) {
        // Before the new student's surface is moved, the previous one goes back to its grid frame;
        // otherwise the large window would hold two surfaces, and recoverOneForMoreVideo, which
        // reads child 0, would take the wrong one.
        mRemoteUid = uid;

        if (one_for_one_current_view_container != null) {
            if (remote_video_view_container.getChildCount() >= 1) {
                recoverOneForMoreVideo();
            }
        }

        // A student who has no claimed frame yet, because no video has decoded, leaves the large
        // window empty after the previous surface was returned.
        if (!studentFrameMap.containsKey(uid)) {
            return;
        }

        ZoomFrameLayout container = studentFrameMap.get(uid);
        one_for_one_current_view_container = container;

        // The existing SurfaceView is moved rather than replaced: it is detached from the grid
        // frame, attached to the large window and bound to the uid again so rendering continues
        // there. The tag keeps the uid for the move back.
        SurfaceView currentSurfaceview = (SurfaceView) container.getChildAt(0);

        container.removeAllViews();
        remote_video_view_container.addView(currentSurfaceview);
        mRtcEngine.setupRemoteVideo(new VideoCanvas(currentSurfaceview, VideoCanvas.RENDER_MODE_FIT, uid));
        currentSurfaceview.setTag(uid);
    }

    /*恢复多人视频播放*/
    private void recoverOneForMoreVideo() {
        // Returns early when the remembered grid frame already has a child, which means the
        // surface is already back. Otherwise it takes child 0 of the large window, returns it to
        // that frame and binds it again with the uid stored in its tag.
        if (one_for_one_current_view_container == null) { return; }

        if (one_for_one_current_view_container.getChildCount() >= 1) {
            return;
        }

        // The large window is empty when the selected student left in single mode.
        if (remote_video_view_container == null || remote_video_view_container.getChildCount() == 0) { return; }

        SurfaceView currentSurfaceView = (SurfaceView) remote_video_view_container.getChildAt(0);
        remote_video_view_container.removeAllViews();
        one_for_one_current_view_container.addView(currentSurfaceView);

        // setupRemoteVideo or setupOneForOneVideo set this tag when they last bound the surface.
        Integer remote_uid = (Integer) currentSurfaceView.getTag();

        mRtcEngine.setupRemoteVideo(new VideoCanvas(currentSurfaceView, VideoCanvas.RENDER_MODE_FIT, remote_uid));
    }

    /*设置远端视频 从空容器里拿出放到Dictionary里*/
    private void setupRemoteVideo(int uid) {
        // When all six frames are claimed, a seventh student gets no frame and no video here.
        if (studentFrameList.size() <= 0) { return; }

        //从空容器中拿出 并和ID绑定
        ZoomFrameLayout container = studentFrameList.get(0);
        // The frame is tied to the uid and removed from the pool before the child check, so even a
        // frame that still holds a surface is given to the new student.
        container.bringToFront();
        //建立对应关系
        studentFrameMap.put(uid, studentFrameList.get(0));
        //将对应容器移出
        studentFrameList.remove(0);

        mRemoteUid = uid;
        // A frame that already holds a surface keeps it; a new renderer surface is created only
        // for an empty frame, and its tag stores the uid for the later moves between windows.
        if (container.getChildCount() >= 1) {
            return;
        }

        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        container.addView(surface);
        mRtcEngine.setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_FIT, uid));
        surface.setTag(uid);
    }
    //----------------------------End------------------------------------

    //Lifecycle Method---------------Start---------------------------------
    private int classSecond = 0;
    /**
     * initTopPanel seeds this with the whole minutes since the scheduled start, and getClassTime
     * moves it on from there.
     */
    private int classMinute = 0;
    private CourseInfo courseInfo;

    /**
     * When the intent carries this extra, onCreate stops after setting up the views: no RTC, RTM
     * or timers start, and the end button reads as exit.
     */
    private String iswhite;
    /**
     * whiteUuid and roomToken name the room that initWhite joins; they are overwritten when
     * switching between a student's private room and the course room.
     */
    private String whiteUuid;
    private String roomToken;

    /**
     * Fires every second and posts COMPLETED to the handler, because a TimerTask runs on a
     * background thread while the clock text has to be set on the UI thread.
     */
    Timer timerShowClass = new Timer();

    /**
     * Handles the timer and status messages on the UI thread: COMPLETED moves the clock on,
     * CLASSOVERWARN shows the five-minute warning and CLASSOVER reports the leave time and logs
     * out of RTM.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == COMPLETED) {
                String showtime = getClassTime();
                txt_showtime.setText(showtime);
            } else if (msg.what == CLASSOVERWARN) {
                Toast.makeText(thisActivity, "课程结束时间已到，将在5分钟后自动退出课堂", Toast.LENGTH_LONG).show();
            } else if (msg.what == CLASSOVER) {
                leaveAndReleaseChannel();
            }
        }
    };

    TextView txt_studentname;
    TextView txt_overclass;
    TextView txt_showtime;
    /**
     * Seeds the clock from the scheduled start. For example, a class time of 10:00:00 and a
     * current time of 10:07:30 give 450000 ms, which integer division turns into 7 minutes;
     * seconds start at 0, so the first tick shows 07:01.
     */
    private void initTopPanel() {
        if (courseInfo != null) {
            txt_studentname.setText(courseInfo.getStudentName());
            long timeStart = fromDateStringToLong(courseInfo.getClassTime());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTimeStr = sdf.format(new Date());
            long timeEnd = fromDateStringToLong(currentTimeStr);
            long diff = (timeEnd - timeStart) / 1000 / 60;
            classMinute = (int)diff;
        }
    }

    /**
     * Parses the yyyy-MM-dd HH:mm:ss pattern in the device's default time zone and returns
     * milliseconds since the epoch.
     */
    public static long fromDateStringToLong(String inVal) { //此方法计算时间毫秒
        Date date = null;   //定义时间类型
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = inputFormat.parse(inVal); //将字符型转换成日期型
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date.getTime();  //返回毫秒数
    }

    /**
     * Sets up the screen, then, unless iswhite is present, starts the RTC engine, the timers, the
     * RTM channel and the student list request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_one_for_multiple);
        thisActivity = this;

        // The views must be bound first because every later step reads them; initialBasicInfo has
        // to run before initTopPanel, the RTM setup and the HTTP requests, which read courseInfo
        // and mRoomId.
        findViewById();
        initialStudentZoomList();
        initialViewLayer();
        initialBasicInfo();
        initTopPanel();
        initWhiteFunction();

        if (iswhite != null) {
            txt_overclass.setText("退出");
            return;
        }

        // Polls the class room status every five minutes, the first time after five minutes; the
        // id 10 branch of MyStringCallback turns two closed replies in a row into a warning and
        // then a close.
        timerOverClass.schedule(new TimerTask() {
            @Override
            public void run() {
                classOverWarn();
            }
        }, 5 * 60 * 1000, 5 * 60 * 1000);

        // The engine starts only if all three permissions are already granted at this point; the
        // first missing one triggers a request for all three, and onRequestPermissionsResult
        // starts the engine once they are granted.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {
            initAgoraEngineAndJoinChannel();
        }

        // Starts one second in and repeats every second, driving the mm:ss clock through the
        // handler.
        timerShowClass.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = COMPLETED;
                handler.sendMessage(message);
            }
        }, 1000, 1000);

        //每隔1分钟更新一次老师的在线情况
        timerUploadTeacherInfo.schedule(new TimerTask() {
            @Override
            public void run() {
                updateTeacherClassInTime();
            }
        }, 1000, 60 * 1000);
        // The enter time is reported once here, the in-class time every minute from the timer
        // above, and the leave time from leaveAndReleaseChannel.
        updateTeacherEnterTime();

        //初始化RTM
        initRtm();
        imv_signalTeacher.bringToFront();
        //初始化学生按钮列表用于单点连麦
        initialStudentButtonList();

        // The student buttons must already be in studentButtonList when this request's id 20 reply
        // assigns them, which is why initialStudentButtonList runs first.
        getClassStudentinfoList();
    }

    private void getClassStudentinfoList() {
        // Sends mRoomId as the courseId; nothing is requested when the intent carried no
        // courseInfo.
        String url = Constants.BASE_URL + "Teacher/GetMultipleClassStudentInfoList";
        if (courseInfo != null) {
            OkHttpUtils.get().url(url)
                    .addParam("courseId", mRoomId)
                    .id(20)
                    .build().execute(new MyStringCallback());
        }
    }


    /**
     * Only the first six students get a button, a whiteboard token entry and a name entry, and
     * every button starts with the offline label. Buttons past the number of students are detached
     * from their parent: for example, 4 students leave buttons 5 and 6 out of the layout, though
     * they stay in studentButtonList.
     */
    private void setStudentInfosButtons(List<StudentCourseInfo> listStudentCourseInfo) {
        if (listStudentCourseInfo == null || listStudentCourseInfo.size() <= 0) { return; }
        for (int i=0; i<listStudentCourseInfo.size(); i++) {
            if (i >= 6) { break; }

            StudentCourseInfo studentCourseInfo = listStudentCourseInfo.get(i);
            ClassWhiteBoardToken whiteBoardToken = new ClassWhiteBoardToken();
            whiteBoardToken.setWhiteToken(studentCourseInfo.getWhiteToken());
            whiteBoardToken.setWhiteUid(studentCourseInfo.getWhiteUuid());
            whiteBoardTokenMap.put(studentCourseInfo.getStudentId(), whiteBoardToken);

            Button stButton = studentButtonList.get(i);
            String studentString = listStudentCourseInfo.get(i).getStudentName() + "  不在线";
            stButton.setText(studentString);
            studentListButtonMap.put(listStudentCourseInfo.get(i).getStudentId(), stButton);
            studentNameMap.put(listStudentCourseInfo.get(i).getStudentId(), listStudentCourseInfo.get(i).getStudentName());
        }

        int start = listStudentCourseInfo.size();
        ArrayList<Button> buttonList = new ArrayList<>();
        for (int i=start; i<studentButtonList.size(); i++) {
            buttonList.add(studentButtonList.get(i));
        }

        for (int i=0; i<buttonList.size(); i++) {
            Button buttonNeedRemoved = buttonList.get(i);
            ViewGroup vg = (ViewGroup) buttonNeedRemoved.getParent();
            vg.removeView(buttonNeedRemoved);
        }
    }

    /*列表模式开启给多点连麦按钮*/
    private void showAllStudentButtons() {
        // Goes through the whole list, including detached buttons, which have no parent and so
        // appear nowhere.
        if (studentButtonList != null) {
            for (int i=0; i<studentButtonList.size(); i++) {
                Button btn = studentButtonList.get(i);
                btn.setVisibility(View.VISIBLE);
            }
        }
    }

    /*一对一点麦隐藏所有点麦按钮*/
    private void hideAllStudentButtons() {
        if (studentButtonList != null) {
            for (int i=0; i<studentButtonList.size(); i++) {
                Button btn = studentButtonList.get(i);
                if (btn != null) {
                    btn.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * bringToFront order decides which sibling draws on top, so the whiteboard, raised second,
     * ends up above the teacher preview.
     */
    protected void initialViewLayer() {
        local_video_view_container.bringToFront();
        whiteboardView.bringToFront();
    }

    /**
     * Removes the negation character to turn the offline label into the online one, enables the
     * button and sets its click handler. A click runs the single-student switch in a fixed order:
     * clear all highlights, mute the other students' video and audio, move this student's surface
     * to the large window, join their whiteboard, aim RTM at them, ask the channel to mute the
     * teacher for them, then highlight the button and record remoteUserId.
     */
    private void enableStudentButton(int studentId) {
        if (studentListButtonMap != null && studentListButtonMap.containsKey(studentId)) {
            Button stButton = studentListButtonMap.get(studentId);
            String buttonText = stButton.getText().toString().replaceAll("不","");
            stButton.setText(buttonText);
            stButton.setEnabled(true);
            stButton.bringToFront();
            stButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    unsetAllButtonColor();
                    setOnlyOneVideoEnable(studentId);
                    setupOneForOneVideo(studentId);
                    changeWhiteBoardToPrivate(studentId);
                    changeRtmToPrivate(studentId);//切换到单独的RTM频道中
                    makeStudentMuteTeacherSound(studentId);//让连麦的学生静音
                    Button selectButton = (Button)view;
                    selectButton.setTextColor(Color.RED);
                    remoteUserId = studentId;
                }
            });
        }
    }

    /**
     * Resets every assigned button to black so only the one selected next is red.
     */
    private void unsetAllButtonColor() {
        if (studentListButtonMap != null) {
            for (Map.Entry<Integer,Button> entry : studentListButtonMap.entrySet()) {
                Button button = entry.getValue();
                button.setTextColor(Color.BLACK);
            }
        }
    }

    /*根据学生ID判断是否需要显示视频*/
    private void setOnlyOneVideoEnable(int studentId) {
        // Mutes the incoming video and audio streams of every student who has a button, then
        // unmutes only the chosen one, so the teacher sees and hears that student alone.
        if (studentListButtonMap != null) {
            for (Integer num : studentListButtonMap.keySet()) {
                if (mRtcEngine != null) {
                    mRtcEngine.muteRemoteVideoStream(num, true);
                    mRtcEngine.muteRemoteAudioStream(num, true);
                }
            }

            if (mRtcEngine != null) {
                mRtcEngine.muteRemoteVideoStream(studentId, false);
                mRtcEngine.muteRemoteAudioStream(studentId, false);
            }
        }

    }
    /*学生退出时，禁用点麦按钮*/
    private void disableStudentButton(int studentId) {
        // The negation is removed first so an already offline label does not get it twice, and the
        // offline form is then written back; for example "Name  在线" becomes "Name  不在线".
        if (studentListButtonMap != null && studentListButtonMap.containsKey(studentId)) {
            Button stButton = studentListButtonMap.get(studentId);
            String buttonText = stButton.getText().toString().replaceAll("不","");
            buttonText = buttonText.replace("在线", "不在线");
            stButton.setText(buttonText);
            stButton.setEnabled(false);
        }
    }

    /**
     * Fills the list in layout order, so index i matches the i-th student in
     * setStudentInfosButtons; all buttons start hidden and are shown when single mode is entered.
     */
    private void initialStudentButtonList() {
        Button btn_student1 = $(R.id.btn_student1);
        Button btn_student2 = $(R.id.btn_student2);
        Button btn_student3 = $(R.id.btn_student3);
        Button btn_student4 = $(R.id.btn_student4);
        Button btn_student5 = $(R.id.btn_student5);
        Button btn_student6 = $(R.id.btn_student6);
        studentButtonList.add(btn_student1);
        studentButtonList.add(btn_student2);
        studentButtonList.add(btn_student3);
        studentButtonList.add(btn_student4);
        studentButtonList.add(btn_student5);
        studentButtonList.add(btn_student6);

        hideAllStudentButtons();
    }

    private void initialBasicInfo() {
        // Keeps the screen on during the lesson, then reads the intent extras; a missing extra
        // leaves its field null.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mRoomId = getIntent().getStringExtra("room_id");
        mUserId = getIntent().getStringExtra("user_id");
        whiteUuid = getIntent().getStringExtra("whiteUuid");
        roomToken = getIntent().getStringExtra("whiteRoomToken");
        courseInfo = (CourseInfo)getIntent().getSerializableExtra("courseInfo");
        iswhite = getIntent().getStringExtra("iswhite");
    }

    private void initialStudentZoomList() {
        // The frames enter the free pool in layout order, so the first student whose video decodes
        // gets frame 1.
        student_frame1 = $(R.id.remote_video_view_container1);
        student_frame2 = $(R.id.remote_video_view_container2);
        student_frame3 = $(R.id.remote_video_view_container3);
        student_frame4 = $(R.id.remote_video_view_container4);
        student_frame5 = $(R.id.remote_video_view_container5);
        student_frame6 = $(R.id.remote_video_view_container6);
        studentFrameList.add(student_frame1);
        studentFrameList.add(student_frame2);
        studentFrameList.add(student_frame3);
        studentFrameList.add(student_frame4);
        studentFrameList.add(student_frame5);
        studentFrameList.add(student_frame6);
    }

    /**
     * Tears down in this order: the whiteboard, then the RTC channel and engine, then saving the
     * score list, the RTM logout and the leave-time report, and finally the timers. Setting
     * mRtcEngine to null makes the engine checks in the dialog and metronome code skip their
     * calls.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (whiteRoom != null) {
            whiteRoom.disconnect();
        }

        leaveChannel();
        RtcEngine.destroy();
        mRtcEngine = null;
        SharedPreferences prefs = getSharedPreferences("mifanmusic_class",MODE_PRIVATE);

        if (prefs != null && !prefs.equals("")) {
            SharedPreferences.Editor editor = prefs.edit();
            // The score list is stored under a key built from the student's name; without
            // courseInfo there is none to store.
            if (courseInfo != null) {
                editor.putString("score_student_" + courseInfo.getStudentName(), thisPageScore);
            }
            editor.commit();

            leaveAndReleaseChannel();

            if (timerMetronome != null) {
                timerMetronome.cancel();
            }
            if (timerShowClass != null) {
                timerShowClass.cancel();
            }
            if (timerUploadTeacherInfo != null) {
                timerUploadTeacherInfo.cancel();
            }
            if (timerOverClass != null) {
                timerOverClass.cancel();
            }
        }
    }
    //---------------------End--------------------------------

    //声网 单点连麦用-----START-------------------------
    private int remoteUserId = 0;
    /**
     * The grid frame the selected student's surface was taken from, so recoverOneForMoreVideo
     * knows where to put it back.
     */
    ZoomFrameLayout one_for_one_current_view_container;
    private RtmClient mRtmClient;
    private ChatManager mChatManager;
    private RtmClientListener mClientListener;
    private RtmChannel mRtmChannel;

    /**
     * Uses the RTM client shared through the application's chat manager instead of creating one,
     * registers a listener for peer messages, then joins the course channel.
     */
    private void initRtm() {
        mChatManager = AGApplication.the().getChatManager();
        mRtmClient = mChatManager.getRtmClient();
        mClientListener = new MyRtmClientListener();
        mChatManager.registerListener(mClientListener);
        createAndJoinChannel();
    }

    private void createAndJoinChannel() {
        // step 1: create a channel instance
        if (courseInfo != null) {
            // The channel is named after the course id, so course 57 gives channel "57"; channel
            // messages reach only members of a channel with the same name.
            mRtmChannel = mRtmClient.createChannel("" + courseInfo.getId(), new MyChannelListener());
            // Without a channel the lesson cannot send or receive commands, so the activity shows
            // a toast and closes.
            if (mRtmChannel == null) {
                Toast.makeText(this, "初始化消息通道失败", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // step 2: join the channel
            mRtmChannel.join(new ResultCallback<Void>() {

                @Override
                public void onSuccess(Void responseInfo) {
                    Log.i(TAG, "join channel success");
                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                    Log.e(TAG, "join channel failed");
                    // A join callback may arrive off the UI thread, so the failure toast is posted
                    // to it; after a failed join the activity stays open without channel
                    // messaging.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "初始化消息通道失败",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Only peer messages are acted on, and they go to doMessageWork on the UI thread so it can
     * change views; connection, presence and token events are ignored.
     */
    class MyRtmClientListener implements RtmClientListener {
        @Override
        public void onConnectionStateChanged(final int state, int reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onMessageReceived(final RtmMessage message, final String peerId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doMessageWork(message.getText());
                }
            });
        }

        @Override
        public void onPeersOnlineStatusChanged(Map<String, Integer> peersStatus) {

        }

        @Override
        public void onTokenExpired() {

        }
    }

    /**
     * Channel messages take the same path as peer messages; member count, attribute and join or
     * leave events do nothing.
     */
    class MyChannelListener implements RtmChannelListener {

        @Override
        public void onMessageReceived(final RtmMessage message,
                                      final RtmChannelMember fromMember) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doMessageWork(message.getText());
                }
            });
        }

        @Override
        public void onMemberCountUpdated(int memberCount) {

        }

        @Override
        public void onAttributesUpdated(List<RtmChannelAttribute> attributeList) {

        }

        @Override
        public void onMemberJoined(RtmChannelMember member) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onMemberLeft(RtmChannelMember member) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    /**
     * Messages have the form command|argument. "clear" may come without an argument, while any
     * other command without a second part is dropped. Only "applause" is acted on: "applause|3"
     * shows the raised-hand panel with student 3's name, and an argument that is not a number is
     * logged and ignored.
     */
    private void doMessageWork(String args) {
        if (args == null) {
            return;
        }
        String[] words = args.split("\\|");
        String main = words[0];
        String params = "";

        if (!main.equals("clear")) {
            if (words.length < 2) {
                return;
            }
            params = words[1];
        }

        switch (main) {
            case "applause":
                params = words[1];
                try {
                    showHands(Integer.valueOf(params));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "invalid applause message: " + args);
                }
                break;
        }
    }

    //老师发消息方法：
    private void sendChannelMessage(final String message) {
        // Without a course channel (whiteboard-only mode or no course) there is no one to tell.
        if (mRtmChannel == null) {
            return;
        }
        // step 1: create a message
        RtmMessage rtmMessage = mRtmClient.createMessage();
        // step 2: send message to channel
        rtmMessage.setText(message);
        // Sends to every member of the course channel, and failures are ignored; used for the mode
        // and mute commands such as ToStudent|SingleMode or muteTeacherSound|12.
        mRtmChannel.sendMessage(rtmMessage, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                final int errorCode = errorInfo.getErrorCode();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    /**
     * Sends only to rtmUserId, the student chosen last. Offline messaging is turned off, so a peer
     * who is not online at that moment never receives the message.
     */
    public void sendPeerMessage(final String message) {
        if (mRtmClient == null) {
            return;
        }
        RtmMessage rtmMessage = mRtmClient.createMessage();
        rtmMessage.setText(message);

        SendMessageOptions options = new SendMessageOptions();
        options.enableOfflineMessaging = false;

        mRtmClient.sendMessageToPeer(rtmUserId, rtmMessage, options, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                //成功
                Log.d("发送消息成功", "onSuccess: "+rtmMessage);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                final int errorCode = errorInfo.getErrorCode();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    /**
     * Reports the leave time, then logs out the RTM client that the application shares; it runs
     * from onDestroy and from the CLASSOVER message, and the logout result is ignored.
     */
    private void leaveAndReleaseChannel()  {
        //更新离开时间
        updateTeacherLeaveTime();

        if (mRtmClient != null) {
            mRtmClient.logout(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {

                }
            });
        }
    }
    //声网 单点连麦用-----END-------------------------



    //The Function For WhiteBorad API-------------Start---------------------------------
    private void initWhiteFunction() {
        // Ties the whiteboard tools and page arrows to the shared onClick; the arrows are raised
        // so they sit above the whiteboard view.
        imv_pen = (ImageView)findViewById(R.id.imv_pen);imv_pen.setOnClickListener(this);
        imv_round = (ImageView)findViewById(R.id.imv_round);imv_round.setOnClickListener(this);
        imv_rub = (ImageView)findViewById(R.id.imv_rub);imv_rub.setOnClickListener(this);
        imv_word = (ImageView)findViewById(R.id.imv_word);imv_word.setOnClickListener(this);
        imv_upload = (TextView) findViewById(R.id.imv_upload);imv_upload.setOnClickListener(this);
        imv_remove_score = (TextView)findViewById(R.id.imv_remove_score);imv_remove_score.setOnClickListener(this);
        imv_whitescore = (TextView)findViewById(R.id.imv_whitescore);imv_whitescore.setOnClickListener(this);
        arrow_left = (ImageButton)findViewById(R.id.arrow_left);arrow_left.setOnClickListener(this);
        arrow_right = (ImageButton)findViewById(R.id.arrow_right);arrow_right.setOnClickListener(this);

        arrow_left.bringToFront();
        arrow_right.bringToFront();
    }

    /**
     * Creates a fresh SDK on the same view and joins whatever room whiteUuid and roomToken name at
     * that moment, so callers switch rooms by overwriting those two fields first.
     */
    private void initWhite() {
        final WhiteSdk whiteSdk = new WhiteSdk(
                whiteboardView,
                this,
                new WhiteSdkConfiguration(DeviceType.touch, 10, 0.1));

        final RoomParams roomParams = new RoomParams(whiteUuid, roomToken);
        roomParams.setDisableEraseImage(true);//设置不加载背景控件
        joinRoom(whiteSdk, roomParams);
    }

    /*切换到私有白纸*/
    private void initPrivateWhite(ClassWhiteBoardToken classWhiteBoardToken) {
        // Joins a student's room like initWhite, but takes the room from the student's token and
        // writes it into whiteUuid and roomToken so the fields match the room now joined.
        final WhiteSdk whiteSdk = new WhiteSdk(
                whiteboardView,
                this,
                new WhiteSdkConfiguration(DeviceType.touch, 10, 0.1));

        final String uuid = classWhiteBoardToken.getWhiteUid();
        final String token = classWhiteBoardToken.getWhiteToken();
        whiteUuid = uuid;
        roomToken = token;

        final RoomParams roomParams = new RoomParams(uuid, token);
        roomParams.setDisableEraseImage(true);//设置不加载背景空间
        joinRoom(whiteSdk, roomParams);
    }

    /**
     * Every join goes through here. The room callbacks join again after a disconnect and keep
     * thisPageScore in line with the room's scenes; the promise stores the room, picks the pointer
     * tool and broadcaster view, and runs loadLastScore only after the first successful join.
     */
    private void joinRoom(WhiteSdk whiteSdk, final RoomParams roomParams) {
        final String joinedUuid = whiteUuid;

        whiteSdk.joinRoom(roomParams, new AbstractRoomCallbacks() {

            @Override
            public void onPhaseChanged(RoomPhase phase) {
                // Reconnects only while the whiteboard panel is visible and this is still the room
                // to be in; changeWhiteBoard hides the panel before it disconnects, and a switch to
                // another room changes whiteUuid, so neither a deliberate close nor a switch rejoins.
                if (phase == RoomPhase.disconnected || phase==RoomPhase.disconnecting) {
                    if (ll_whiteboard.getVisibility() == View.VISIBLE
                            && joinedUuid != null && joinedUuid.equals(whiteUuid)) {
                        reconnect(roomParams);
                    }
                }
            }

            @Override
            public void onRoomStateChanged(RoomState modifyState) {
                // Rebuilds the score list from scratch on every state change: scenes without a PPT
                // page are skipped, a page with an empty source ends the scan, and the rest are
                // joined with semicolons. For example, sources a.jpg and b.jpg give a.jpg;b.jpg.
                setPageIndex();
                if (whiteRoom != null) {
                    thisPageScore = "";
                    Scene[] scenes = whiteRoom.getSceneState().getScenes();
                    if (scenes != null) {
                        for (int i=0; i<scenes.length; i++) {
                            Scene s = scenes[i];
                            PptPage ppt = s.getPpt();
                            if (ppt != null) {
                                String src = ppt.getSrc();
                                if (src == null || src.equals("")) {
                                    break;
                                }
                                if (thisPageScore.equals("") || src.equals("")) {
                                    thisPageScore += src;
                                } else {
                                    thisPageScore += ";" + src;
                                }

                            }
                        }
                    }
                }
            }
        }, new Promise<Room>() {
            @Override
            public void then(Room room) {
                whiteRoom = room;
                MemberState memberState = new MemberState();
                memberState.setCurrentApplianceName("selector");
                whiteRoom.setMemberState(memberState);
                whiteRoom.setViewMode(ViewMode.Broadcaster);

                // Later joins made by mode switches and reconnects skip this block.
                if (!isInitRoom) {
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

    /**
     * Stores the current course id under lastCourseId when none is stored or a different one is;
     * the same id leaves the preferences unchanged, and no other key is read or written here.
     */
    private void loadLastScore() {
        SharedPreferences prefs = getSharedPreferences("mifanmusic_class",MODE_PRIVATE);

        if (prefs == null || prefs.equals("")) { return; }

        long thisCourseId = courseInfo.getId();
        String lastCourseIdKey = "lastCourseId";
        String lastCourseId = prefs.getString(lastCourseIdKey, "");

        if (lastCourseId == null || lastCourseId.equals("")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lastCourseId", "" + thisCourseId);
            editor.commit();
            return;
        }

        if (("" + thisCourseId).equals(lastCourseId)) { return; }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastCourseId", "" + thisCourseId);
        editor.commit();
    }

    //重连
    public void reconnect(final RoomParams roomParams) {
        // Disconnects the current room and only after that succeeds joins again with the same
        // parameters on a fresh SDK; if the disconnect fails, the room is left as it was.
        final WhiteSdk whiteSdk = new WhiteSdk(
                whiteboardView,
                this,
                new WhiteSdkConfiguration(DeviceType.touch, 10, 0.1));

        roomParams.setDisableEraseImage(true);//设置不加载背景控件


        whiteRoom.disconnect(new Promise<Object>() {

            @Override
            public void then(Object o) {
                joinRoom(whiteSdk,roomParams);
            }

            @Override
            public void catchEx(SDKError t) {
            }
        });
    }

    /*改变白板开关状态*/
    private void changeWhiteBoard() {
        // Closing hides the panel, brings back the class toolbox and disconnects the room; opening
        // joins the current room, shows the panel and the page controls, and raises the shape,
        // ring, list-mode and divider views above it.
        if (imv_whiteboard.isSelected()) {
            imv_whiteboard.setSelected(false);
            ll_whiteboard.setVisibility(View.INVISIBLE);
            ll_class_toolbox.setVisibility(View.VISIBLE);
            if (whiteRoom != null) {
                whiteRoom.disconnect();
            }
        } else {
            initWhite();
            imv_whiteboard.setSelected(true);
            ll_whiteboard.setVisibility(View.VISIBLE);
            ll_page.setVisibility(View.VISIBLE);
            ll_page.bringToFront();
            ll_class_toolbox.setVisibility(View.INVISIBLE);
            ll_whiteboard.setAlpha(1);
            ll_whitepanelshape.bringToFront();
            ll_whitepanelshapering.bringToFront();
            ll_listmode.bringToFront();
            ll_line.bringToFront();
        }
    }

    /**
     * The icon's selected state records whether the more panel is open, and each tap flips both.
     */
    private void showMore() {
        if (imv_more.isSelected()) {
            imv_more.setSelected(false);
            ll_morepanel.setVisibility(View.INVISIBLE);
        } else {
            imv_more.setSelected(true);
            ll_morepanel.setVisibility(View.VISIBLE);
            ll_morepanel.bringToFront();
        }
    }

    /**
     * Same toggle for the metronome panel, using the metronome icon's selected state.
     */
    private void setMetronome() {
        if (imv_metronome.isSelected()) {
            imv_metronome.setSelected(false);
            ll_metronome_panel.setVisibility(View.INVISIBLE);
        } else {
            imv_metronome.setSelected(true);
            ll_metronome_panel.setVisibility(View.VISIBLE);
            ll_metronome_panel.bringToFront();
        }
    }

    /**
     * Clears the selected state of the tools other than the one passed, so the caller can then
     * toggle its own tool based on its current state.
     */
    private void unselectAllWhiteFunction(View view) {
        if (view.getId() != imv_pen.getId()) {
            imv_pen.setSelected(false);
        }

        if (view.getId() != imv_round.getId()) {
            imv_round.setSelected(false);
        }

        if (view.getId() != imv_rub.getId()) {
            imv_rub.setSelected(false);
        }

        if (imv_word.getId() != view.getId()) {
            imv_word.setSelected(false);
        }

        if (view.getId() != imv_upload.getId()) {
            imv_upload.setSelected(false);
        }

        if (view.getId() != imv_remove_score.getId()) {
            imv_remove_score.setSelected(false);
        }

        if (view.getId() != imv_whiteboard.getId()) {
            imv_whitescore.setSelected(false);
        }

    }

    /*工具栏，设置鼠标样式*/
    private void setSelector() {
        // Puts the local member back on the pointer tool; every tool uses this when it is turned
        // off.
        MemberState memberState = new MemberState();
        memberState.setCurrentApplianceName("selector");

        if (whiteRoom != null) {
            whiteRoom.setMemberState(memberState);
        }
    }

    /**
     * Builds the pen from penColor and penStyle without touching the other tools' selection. Color
     * 0 or 1 gives red, 2 yellow and 3 blue; style 0 is first raised to 1. Width is 1 for style 1
     * and the style times 3 above that, so 2 gives 6 and 3 gives 9. Nothing is applied until a
     * room exists.
     */
    private void justSetPen() {
        int[] rgbColor = {255, 0, 0};

        switch (penColor) {
            case 1:
                rgbColor = new int[]{255,0,0};
                break;
            case 2:
                rgbColor = new int[]{245,222,50};
                break;
            case 3:
                rgbColor = new int[]{78,157,242};
                break;
        }

        if (penStyle == 0) {
            penStyle = 1;
        }

        Double lineThickness = 1.0;
        if (penStyle > 1) {
            lineThickness = (double)(penStyle) * 3;
        }

        if (whiteRoom != null) {
            imv_pen.setSelected(true);
            MemberState memberState = new MemberState();
            memberState.setCurrentApplianceName("pencil");
            memberState.setStrokeColor(rgbColor);
            memberState.setStrokeWidth(lineThickness);
            whiteRoom.setMemberState(memberState);
        }
    }

    /**
     * Stays 0 until a color is picked, which the pen setters draw as red.
     */
    int penColor = 0;//red-1 yellow=2 blue=3
    /**
     * Stays 0 until a size is picked; the pen setters change it to 1 on first use.
     */
    int penStyle = 0;//s-1 m-2 l-3

    /**
     * Same calculation as justSetPen, but it first clears the other tools' selection; it runs
     * after every color or size choice.
     */
    private void setPen() {
        unselectAllWhiteFunction(imv_pen);

        int[] rgbColor = {255, 0, 0};

        switch (penColor) {
            case 1:
                rgbColor = new int[]{255,0,0};
                break;
            case 2:
                rgbColor = new int[]{245,222,50};
                break;
            case 3:
                rgbColor = new int[]{78,157,242};
                break;
        }

        if (penStyle == 0) {
            penStyle = 1;
        }

        Double lineThickness = 1.0;
        if (penStyle > 1) {
            lineThickness = (double)(penStyle) * 3;
        }

        if (whiteRoom != null) {
            imv_pen.setSelected(true);
            MemberState memberState = new MemberState();
            memberState.setCurrentApplianceName("pencil");
            memberState.setStrokeColor(rgbColor);
            memberState.setStrokeWidth(lineThickness);
            whiteRoom.setMemberState(memberState);
        }
    }

    /**
     * Toggles the ellipse tool in red at width 3, and a second tap goes back to the pointer;
     * without a room nothing changes, not even the icon state.
     */
    private void setPenRound() {
        unselectAllWhiteFunction(imv_round);
        if (whiteRoom != null) {
            if (imv_round.isSelected()) {
                imv_round.setSelected(false);
                setSelector();
            } else {
                imv_round.setSelected(true);
                MemberState memberState = new MemberState();
                memberState.setCurrentApplianceName("ellipse");
                memberState.setStrokeColor(new int[]{255, 0, 0});
                memberState.setStrokeWidth(3);
                whiteRoom.setMemberState(memberState);
            }
        }
    }

    /**
     * Toggles the eraser and goes back to the pointer on the second tap; without a room nothing
     * happens.
     */
    private void setRub() {
        unselectAllWhiteFunction(imv_rub);
        if (whiteRoom != null) {
            if (imv_rub.isSelected()) {
                imv_rub.setSelected(false);
                setSelector();
            } else {
                imv_rub.setSelected(true);
                MemberState memberState = new MemberState();
                memberState.setCurrentApplianceName("eraser");
                whiteRoom.setMemberState(memberState);
            }

        }
    }

    /**
     * Toggles the red text tool and goes back to the pointer on the second tap; without a room
     * nothing happens.
     */
    private void setInputWord() {
        unselectAllWhiteFunction(imv_word);
        if (whiteRoom != null) {
            if (imv_word.isSelected()) {
                imv_word.setSelected(false);
                setSelector();
            } else {
                imv_word.setSelected(true);
                MemberState memberState = new MemberState();
                memberState.setCurrentApplianceName("text");
                memberState.setStrokeColor(new int[]{255, 0, 0});
                whiteRoom.setMemberState(memberState);
            }
        }
    }

    /*打开相册，选择图片*/
    private void openAlbum() {
        // Opens multi-selection with camera capture and no limit on the count; the chosen paths
        // come back to onActivityResult under REQUEST_CODE.
        ImageSelector.builder()
                .useCamera(true) // 设置是否使用拍照
                .setSingle(false)  //设置是否单选
                .setMaxSelectCount(0) // 图片的最大选择数量，小于等于0时，不限数量。
                .start(this, REQUEST_CODE); // 打开相册
    }

    /**
     * Without storage permission this only requests it, with request code 1, and returns; the
     * album opens on a later tap once the permission is granted.
     */
    private void setUpload() {
        if (ContextCompat.checkSelfPermission(TeacherOneForMultipleActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(TeacherOneForMultipleActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        } else {
            openAlbum();
        }
    }

    private boolean is_open_album = false; //是否打开了相册

    private void showFinishScreenShot() {
        Toast.makeText(this, "已保存当前截图，可在相册查看", Toast.LENGTH_LONG).show();
    }

    /**
     * Request codes for camera and gallery results, handled in onActivityResult.
     */
    public static final int TAKE_PHOTO = 1;

    public static final int CHOOSE_PHOTO = 2;

    private Uri imageUri;

    /**
     * Result code of the screen capture consent; a granted result with data starts a Shotter
     * screenshot that shows a toast when it finishes.
     */
    public static final int REQUEST_MEDIA_PROJECTION = 10387;//屏幕截图返回参数

    /*曲谱上传后返回，自动插入新曲谱*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_CODE feeds the whiteboard. Each picked image is compressed and stored under
        // a new random name ending in .jpeg, and all of them go up in one request; an image that
        // fails to compress shows a toast and is left out while the others still upload.
        switch (requestCode) {
            case REQUEST_CODE:
                //return 选择界面后的回应
                if (data != null) {
                    ArrayList<String> selectCacheImageList = data.getStringArrayListExtra(ImageSelector.SELECT_RESULT);
                    HashMap<String, File> fileMap = new HashMap<>();

                    if (selectCacheImageList != null) {
                        for (int i = 0; i < selectCacheImageList.size(); i++) {
                            String uid = HashmapUtil.getUid();
                            String imgName = uid + ".jpeg";

                            try {
                                File compressedImage = ImageUtils.compressImage(selectCacheImageList.get(i), this);
                                BitmapFactory.decodeFile(selectCacheImageList.get(i));
                                fileMap.put(imgName, compressedImage);
                            } catch (Exception e) {
                                DisplayToast("上传图片失败");
                            }
                        }

                        postAllImages(fileMap);
                    }
                }
                break;
            case TAKE_PHOTO:
                //拍照调用
                if (resultCode == RESULT_OK) {
                    try {
                        BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case CHOOSE_PHOTO:
                //打开相册后的返回
                is_open_album = true;
                // From API 19 the picked data may be a document URI, so the KitKat path resolves
                // those; older versions query the URI directly.
                if (resultCode == RESULT_OK) {
                    //判断手机系统版本号
                    if (Build.VERSION.SDK_INT >= 19) {
                        //4.4及以上系统使用这个方法处理图片
                        handleImageOnKitKat(data);
                    }else  {
                        //4.4以下
                        handleImageBeforeKitKat(data);
                    }
                }
                break;
            // Only a granted result that carries data starts the screenshot.
            case REQUEST_MEDIA_PROJECTION:
                if (resultCode == RESULT_OK && data != null) {
                    //录屏成功，可以开始执行截屏
                    Shotter shotter = new Shotter(this, data);
                    shotter.startScreenShot(new Shotter.OnShotListener() {
                        @Override
                        public void onFinish() {
                            showFinishScreenShot();
                        }
                    });
                }
                break;
            default:
        }
    }

    //图片处理有关-----------------------Start---------------------------------------------
    //根据Uri和selection来获取真实的图片路径
    private String getImagePath(Uri uri, String selection) {
        // Reads the DATA column of the first row that matches selection; it returns null when the
        // query gives no cursor or no rows, and the cursor is closed whenever one was returned.
        String path = null;
        //通过Uri 和selection获取真实的图片
        Cursor cursor = getContentResolver().query(uri, null,selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    private void diaplayImage(String imagePath) {
    }

    /**
     * Turns the picked URI into a file path. A media document id such as image:42 is split to 42
     * and looked up by _id among external images; a downloads document id is parsed as a number
     * and appended to the public downloads URI; other content URIs are queried directly and file
     * URIs give their path. Any other URI leaves the path null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleImageOnKitKat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(this, uri)) {
            //如果是document类型的uri，则通过document id来处理
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String id = docId.split(":")[1];//解析出数字格式的id
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                imagePath = getImagePath(contentUri, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            //如果是content类型的Uri
            imagePath = getImagePath(uri,null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            //如果是file类型的uri,直接获取图片路径即可
            imagePath = uri.getPath();
        }
        diaplayImage(imagePath);
    }

    /**
     * Below API 19 the URI is queried directly for its path.
     */
    private void handleImageBeforeKitKat(Intent data) {
        Uri uri = data.getData();
        String imagePath = getImagePath(uri, null);
        diaplayImage(imagePath);
    }

    /**
     * Sends all files in one multipart POST, naming the fields mFile0, mFile1 and so on in map
     * order, with each map key as the file name. The reply's data lists the stored file names
     * separated by |, and each one, under the files address, becomes a new whiteboard scene under
     * a fresh random name; a null result or null data shows an error toast, while bad JSON or a
     * network error is ignored.
     */
    private void postAllImages(final HashMap<String, File> scoreFiles) {
        String url = Constants.BASE_URL + "Teacher/UploadScoreFile";

        PostFormBuilder postFormBuilder = OkHttpUtils.post();

        int i = 0;
        for (Map.Entry<String, File> entry : scoreFiles.entrySet()) {
            File file = entry.getValue();
            postFormBuilder.addFile("mFile" + i, entry.getKey(), file);
            i++;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Disposition", "form-data;filename=enctype");

        postFormBuilder.url(url)
                .headers(headers)
                .build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Response response, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                Gson gson = new Gson();
                try {
                    JsonResult result = gson.fromJson(response,
                            new TypeToken<JsonResult<String>>() {
                            }.getType());

                    if (result != null && result.getData() != null) {
                        String src = (String) result.getData();
                        if (src != null) {
                            String[] srcs = src.split("\\|");
                            for (int i=0; i<srcs.length; i++) {
                                String currentSrc = srcs[i];
                                String showSrc = "https://www.music-school.example/Files/" + currentSrc;
                                String thisId = HashmapUtil.getUid();
                                insertNewScene(thisId, showSrc);
                            }
                        }
                    } else {
                        Toast.makeText(TeacherOneForMultipleActivity.this, "上传图片出错", Toast.LENGTH_SHORT).show();
                    }
                } catch (JsonSyntaxException e) {

                }
            }
        });
    }
    //图片处理有关-----------------------End---------------------------------------------



    public void insertNewScene(String sceneName, String src) {
        // Loads the image with Glide only to learn its pixel size, then builds a PPT scene of that
        // size, inserts it at index 0 of /ppt and moves to it. The scene appears only after the
        // load finishes, and only if a room exists by then.
        Glide.with(getApplicationContext()).asBitmap()
                .load(src).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                Double imageWidth = Double.parseDouble("" + resource.getWidth());
                Double imageHeight = Double.parseDouble("" + resource.getHeight());
                Log.d(TAG, "onResourceReady: " + imageWidth + ":" + imageHeight);
                PptPage pptPage = new PptPage(src, imageWidth, imageHeight);
                Scene scene = new Scene();
                scene.setPpt(pptPage);
                scene.setName(sceneName);

                if (whiteRoom != null) {
                    // Index 0 puts the new page first in the directory, and setScenePath then
                    // shows it at once.
                    whiteRoom.putScenes("/ppt", new Scene[]{scene}, 0);
                    whiteRoom.setScenePath("/ppt/" + sceneName);
                }
            }
        });
    }

    /**
     * Works like insertNewScene but right away, sizing the page to the device screen instead of
     * the image.
     */
    public void initInsertNewScene(final String sceneName, final String src) {
            Double imageWidth =  Double.parseDouble("" + DeviceInfo.getDeviceWidth(getResources()));
            Double imageHeight =  Double.parseDouble("" + DeviceInfo.getDeviceHeight(getResources()));

            PptPage pptPage = new PptPage(src, imageWidth, imageHeight);
            Scene scene = new Scene();
            scene.setPpt(pptPage);
            scene.setName(sceneName);

            if (whiteRoom == null) {
                return;
            }

            whiteRoom.putScenes("/ppt", new Scene[]{scene}, 0);
            whiteRoom.setScenePath("/ppt/" + sceneName);
    }

    /**
     * Asks for confirmation, then removes the scene path that is current at the moment the user
     * confirms.
     */
    private void setRemoveScore() {
        if (whiteRoom == null) { return; }
        DialogUIUtils.showMdAlert(this, "提示", "确定要删除当前乐谱吗?", new DialogUIListener() {
            @Override public void onPositive() {
                String scenePath = whiteRoom.getSceneState().getScenePath();
                whiteRoom.removeScenes(scenePath);//删除当前白纸
            }

            @Override public void onNegative() {

            }
        }).setBtnColor(R.color.colorBlack, R.color.colorBlack, R.color.colorBlack).show();
    }

    /**
     * When confirmed, inserts the blank score image as a new scene named by a random UUID with its
     * dashes removed.
     */
    private void setWhiteScore() {
        if (whiteRoom != null) {
            DialogUIUtils.showMdAlert(this, "提示", "确定要插入空白乐谱吗?", new DialogUIListener() {
                @Override public void onPositive() {
                    String thisId = UUID.randomUUID().toString().replaceAll("-", "");
                    insertNewScene(thisId, "https://www.lesson-server.example/files/score/score.jpg");
                }

                @Override public void onNegative() {
                }
            }).setBtnColor(R.color.colorBlack, R.color.colorBlack, R.color.colorBlack).show();
        }
    }

    /**
     * Steps back one scene and wraps from the first to the last: with 5 scenes at index 0 it goes
     * to index 4. The promise result is ignored, and the page label updates through
     * onRoomStateChanged.
     */
    public void showLastPage() {
        if (whiteRoom != null) {
            int currentIndex = whiteRoom.getSceneState().getIndex() - 1;
            if (currentIndex < 0) {
                currentIndex = whiteRoom.getScenes().length - 1;
            }

            whiteRoom.setSceneIndex(currentIndex, new Promise<Boolean>() {
                @Override
                public void then(Boolean aBoolean) {

                }

                @Override
                public void catchEx(SDKError t) {

                }
            });
        }
    }

    /**
     * Shows a one-based current/total label: index 2 of 5 scenes reads 3/5. A negative index
     * counts as the last scene, and with no scenes the total is shown as 1.
     */
    private void setPageIndex() {
        if (whiteRoom != null) {
            int currentIndex = whiteRoom.getSceneState().getIndex();


            if (currentIndex < 0) {
                currentIndex = whiteRoom.getScenes().length - 1;
            }


            currentIndex += 1;

            String showIndex = currentIndex + "";

            int maxIndex = whiteRoom.getSceneState().getScenes().length;
            if (maxIndex == 0) {maxIndex = 1;}

            showIndex += ("/" + maxIndex);
            txt_pageIndex.setText(showIndex);
        }
    }

    /**
     * Steps forward one scene and wraps from the last to the first: with 5 scenes at index 4 it
     * goes to index 0.
     */
    public void showNextPage() {
        if (whiteRoom != null) {
            int currentIndex = whiteRoom.getSceneState().getIndex() + 1;
            if (currentIndex >= whiteRoom.getSceneState().getScenes().length) {
                currentIndex = 0;
            }
            whiteRoom.setSceneIndex(currentIndex, new Promise<Boolean>() {
                @Override
                public void then(Boolean aBoolean) {
                }

                @Override
                public void catchEx(SDKError t) {
                }
            });
        }
    }

    /**
     * Only asks for confirmation and finishes; the teardown itself happens in onDestroy.
     */
    private void leaveRoom() {
        new MaterialDialog.Builder(this)
                .content("确认要离开教室吗？")
                .negativeColorRes(R.color.colorOrange)
                .positiveColorRes(R.color.colorOrange)
                .positiveText("确认")
                .negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                }).build().show();
    }

    /**
     * A selected icon means the camera is off. The dialog asks to flip that: confirming mutes or
     * unmutes the local video stream and hides or shows the preview, and cancelling restores the
     * icon state. Confirming without an engine changes nothing.
     */
    private void stopCamera() {
        if (imv_camera.isSelected()) {
            new MaterialDialog.Builder(this)
                    .content("确认要打开摄像头吗？对方将看到你的画面")
                    .negativeColorRes(R.color.colorOrange)
                    .positiveColorRes(R.color.colorOrange)
                    .positiveText("确认")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (mRtcEngine != null) {
                                mRtcEngine.muteLocalVideoStream(false);
                                imv_camera.setSelected(false);
                                localUserView.setVisibility(View.VISIBLE);
                            }
                        }}).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    imv_camera.setSelected(true);
                }
            }).build().show();
        } else {
            new MaterialDialog.Builder(this)
                    .content("确认要禁用摄像头吗？对方将看不到你的画面")
                    .negativeColorRes(R.color.colorOrange)
                    .positiveColorRes(R.color.colorOrange)
                    .positiveText("确认")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (mRtcEngine != null) {
                                mRtcEngine.muteLocalVideoStream(true);
                                imv_camera.setSelected(true);
                                localUserView.setVisibility(View.INVISIBLE);
                            }
                        }}).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    imv_camera.setSelected(false);
                }
            }).build().show();
        }
    }

    /**
     * A selected icon means the microphone is muted; confirming flips the local audio stream and
     * the icon, and cancelling restores the icon. Without an engine nothing changes.
     */
    private void stopMicro() {
        if (imv_mutemicro.isSelected()) {
            new MaterialDialog.Builder(this)
                    .content("确认要打开麦克风吗？对方将听到你的声音")
                    .negativeColorRes(R.color.colorOrange)
                    .positiveColorRes(R.color.colorOrange)
                    .positiveText("确认")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (mRtcEngine != null) {
                                mRtcEngine.muteLocalAudioStream(false);
                                imv_mutemicro.setSelected(false);
                            }
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    imv_mutemicro.setSelected(true);
                }
            }).build().show();
        } else {
            new MaterialDialog.Builder(this)
                    .content("确认要禁用麦克风吗？对方将听不到你的声音")
                    .negativeColorRes(R.color.colorOrange)
                    .positiveColorRes(R.color.colorOrange)
                    .positiveText("确认")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            if (mRtcEngine != null) {
                                mRtcEngine.muteLocalAudioStream(true);
                                imv_mutemicro.setSelected(true);
                            }
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    imv_mutemicro.setSelected(false);
                }
            }).build().show();
        }
    }

    /**
     * Switches between the device's cameras when an engine exists.
     */
    private void changeCamera() {
        if (mRtcEngine != null) {
            mRtcEngine.switchCamera();
        }
    }

    /**
     * Toggles the engine's remote-view mirror parameter and keeps the current state in the icon's
     * selected flag.
     */
    private void doMirrow() {
        if (imv_mirrow.isSelected()) {
            imv_mirrow.setSelected(false);
            if (mRtcEngine != null) {
                mRtcEngine.setParameters("{\"che.video.enableRemoteViewMirror\":false}");
            }

            if (mRemoteUid >= 0) {

            }
        } else {
            imv_mirrow.setSelected(true);
            if (mRtcEngine != null) {
                mRtcEngine.setParameters("{\"che.video.enableRemoteViewMirror\":true}");
            }
        }
    }

    /**
     * Highlights exactly one color icon, stores its code (1 red, 2 yellow, 3 blue) and applies the
     * pen again; onClick sends the blue icon as 3 and the yellow one as 2.
     */
    private void setPenColor(int i) {
        imv_redpen.setSelected(false);
        imv_bluepen.setSelected(false);
        imv_yellowpen.setSelected(false);

        switch (i) {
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

        penColor = i;
        setPen();
    }

    /**
     * Highlights one size icon, stores the style (1 small, 2 medium, 3 large) and applies the pen
     * again, so the width becomes 1, 6 or 9.
     */
    private void setPenStyle(int i) {
        imv_smallpen.setSelected(false);
        imv_middlepen.setSelected(false);
        imv_largepen.setSelected(false);

        switch (i) {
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

        penStyle = i;
        setPen();
    }

    /**
     * Opening applies the pen at once, then shows the pen panel above a mask that closes the
     * panels when tapped; closing hides the panel and goes back to the pointer tool.
     */
    private void showPenPanel() {
        if (imv_pen.isSelected()) {
            imv_pen.setSelected(false);
            ll_penpanel.setVisibility(View.INVISIBLE);
            setSelector();
        } else {
            justSetPen();
            unselectAllWhiteFunction(imv_pen);
            imv_pen.setSelected(true);
            ll_penpanel.setVisibility(View.VISIBLE);
            ll_mask.setVisibility(View.VISIBLE);
            ll_mask.bringToFront();
            ll_penpanel.bringToFront();
        }
    }

    /*发送老师警告*/
    private void sendWaring() {
        // Sends warning|warning to the targeted peer only, not to the whole channel; selecting and
        // then deselecting the icon leaves it unselected.
        imv_ring.setSelected(true);
        imv_ring.setSelected(false);
        sendPeerMessage("warning|warning");
    }

    /**
     * Used when entering single mode: mutes the incoming audio of every student who has a button
     * and hides all six grid frames, before changeVideoMode shows the chosen student.
     */
    private void muteAllVideos() {
        if (mRtcEngine != null) {
            if (studentListButtonMap != null) {
                for (Integer num : studentListButtonMap.keySet()) {
                    if (mRtcEngine != null) {
                        mRtcEngine.muteRemoteAudioStream(num, true);
                    }
                }
            }
        }
        student_frame1.setVisibility(View.INVISIBLE);
        student_frame2.setVisibility(View.INVISIBLE);
        student_frame3.setVisibility(View.INVISIBLE);
        student_frame4.setVisibility(View.INVISIBLE);
        student_frame5.setVisibility(View.INVISIBLE);
        student_frame6.setVisibility(View.INVISIBLE);
    }

    /**
     * Used when going back to list mode: unmutes the incoming audio and video of every student who
     * has a button and shows all six grid frames again.
     */
    private void enableAllVideos() {
        if (mRtcEngine != null) {
            if (studentListButtonMap != null) {
                for (Integer num : studentListButtonMap.keySet()) {
                    if (mRtcEngine != null) {
                        mRtcEngine.muteRemoteAudioStream(num, false);
                        mRtcEngine.muteRemoteVideoStream(num, false);
                    }
                }
            }
        }

        student_frame5.setVisibility(View.VISIBLE);
        student_frame1.setVisibility(View.VISIBLE);
        student_frame2.setVisibility(View.VISIBLE);
        student_frame3.setVisibility(View.VISIBLE);
        student_frame4.setVisibility(View.VISIBLE);
        student_frame6.setVisibility(View.VISIBLE);
    }

    /**
     * Acts on the mode onClick has just set. In single mode (1) it takes the first entry of
     * studentFrameMap, which for a HashMap need not be the first student who joined, runs the same
     * switch as a button click and broadcasts SingleMode; with no student on video, only the large
     * window is shown. In list mode (0) it restores audio, video and frames, returns the surface to
     * its frame, hides the large window, rejoins the course whiteboard, broadcasts ListMode and
     * lifts the teacher mute.
     */
    private void changeVideoMode() {
        if (currentVideoMode == 1) {
            muteAllVideos();
            unsetAllButtonColor();

            //选中第一个学生，并让课堂变成单人频道模式。
            if (studentFrameMap != null && studentFrameMap.size() > 0) {
                Iterator it = studentFrameMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    Object obj = pair.getKey();
                    ZoomFrameLayout zoomFrameLayout = (ZoomFrameLayout)pair.getValue();
                    Integer studentId = (Integer) obj;
                    if (obj == null) {
                        continue;
                    }
                    mRtcEngine.muteRemoteVideoStream(studentId, false);
                    mRtcEngine.muteRemoteAudioStream(studentId, false);
                    zoomFrameLayout.setVisibility(View.VISIBLE);
                    remoteUserId = studentId;
                    setupOneForOneVideo(studentId);//打开远端视频
                    changeWhiteBoardToPrivate(studentId);//切换到私有的白板里
                    changeRtmToPrivate(studentId);//切换到单独的RTM频道中
                    //设置学生按钮颜色
                    if (studentListButtonMap != null && studentListButtonMap.containsKey(studentId)) {
                        Button button = studentListButtonMap.get(studentId);
                        if (button != null) {
                            button.setTextColor(Color.RED);
                        }
                    }
                    makeStudentMuteTeacherSound(studentId);//让连麦的学生静音
                    break;
                }

                // Broadcast only when a student was actually selected above.
                sendChannelMessage("ToStudent|" + "SingleMode");//发送消息通知学生进入单人模式
            }

            remote_video_view_container.setVisibility(View.VISIBLE);
            return;
        }

        enableAllVideos();//打开所有摄像头，仅仅是声音
        recoverOneForMoreVideo();//将账号播放在共用窗口播放
        remote_video_view_container.setVisibility(View.INVISIBLE);
        changeWhiteBoardToPublic();//切换到公用的白板内
        sendChannelMessage("ToStudent|" + "ListMode");//发送消息通知学生进入列表模式
        makeStudentRestoreTeacherSound();//让所有学生的声音恢复
    }

    /*让学生静音老师声音*/
    private void makeStudentMuteTeacherSound(Integer userId) {
        // Sent to the whole channel with the selected student's id in the argument, for example
        // muteTeacherSound|12.
        String para = "muteTeacherSound|" + userId;
        sendChannelMessage(para);//发送消息通知学生静音老师声音
    }

    /*让所有连麦学生声音恢复正常*/
    private void makeStudentRestoreTeacherSound() {
        // The argument is always 0 because the command applies to every student.
        sendChannelMessage("restoreTeacherSound|" + 0);
    }

    /*切换到私有的RTM消息通道中*/
    private void changeRtmToPrivate(Integer userId) {
        // When this student's RTM id is not known yet, rtmUserId keeps pointing at the previous
        // target.
        if (studentRtmListMap != null && studentRtmListMap.containsKey(userId)) {
            rtmUserId = studentRtmListMap.get(userId);
        }
    }

    /**
     * Switches only when the student has a token entry and a room is already joined, meaning the
     * whiteboard was opened at least once; the old room is disconnected before initWhite joins the
     * student's room. With no room joined yet, the student's room is only noted for the next
     * opening of the whiteboard.
     */
    private void changeWhiteBoardToPrivate(Integer userId) {
        if (whiteBoardTokenMap == null || !whiteBoardTokenMap.containsKey(userId)) {
            return;
        }

        ClassWhiteBoardToken classWhiteBoardToken = whiteBoardTokenMap.get(userId);

        if (whiteRoom != null && classWhiteBoardToken != null) {
            whiteRoom.disconnect();

            roomToken = classWhiteBoardToken.getWhiteToken();
            whiteUuid = classWhiteBoardToken.getWhiteUid();
            initWhite();
        } else if (classWhiteBoardToken != null) {
            roomToken = classWhiteBoardToken.getWhiteToken();
            whiteUuid = classWhiteBoardToken.getWhiteUid();
        }
    }

    /*切换到主白板内*/
    private void changeWhiteBoardToPublic() {
        // Restores the course's own room from courseInfo; the fields change even when no room is
        // joined, so the next time the whiteboard opens it uses the course room.
        if (courseInfo != null) {
            roomToken = courseInfo.getWhiteRoomToken();
            whiteUuid = courseInfo.getWhiteRoomUuId();
            if (whiteRoom != null) {
                whiteRoom.disconnect();
                initWhite();
            }
        }
    }
    //---------------------End--------------------------------
    @Override
    public void onClick(View view) {
        // The ll_ containers pass the tap to their icon with callOnClick, so tapping either one
        // runs the same branch once. For imv_listmode the mode flips before changeVideoMode runs;
        // the student buttons are shown in single mode and hidden in list mode.
        switch (view.getId()) {
            case R.id.imv_listmode:
            {
                if (currentVideoMode == 0) {
                    currentVideoMode = 1;
                    imv_listmode.setSelected(true);
                    showAllStudentButtons();
                } else {
                    currentVideoMode = 0;
                    imv_listmode.setSelected(false);
                    hideAllStudentButtons();
                }
                changeVideoMode();
                break;
            }
            case R.id.imv_more:
            {
                showMore();
                break;
            }
            case R.id.imv_whiteboard: {
                changeWhiteBoard();
                break;
            }
            case R.id.txt_overclass: {
                leaveRoom();
                break;
            }
            case R.id.imv_round: {
                setPenRound();
                break;
            }
            case R.id.imv_rub: {
                setRub();
                break;
            }
            case R.id.imv_word: {
                setInputWord();
                break;
            }
            case R.id.arrow_left: {
                showLastPage();
                break;
            }
            case R.id.arrow_right: {
                showNextPage();
                break;
            }
            case R.id.imv_pen: {
                showPenPanel();
                break;
            }
            case R.id.imv_upload: {
                setUpload();
                break;
            }
            case R.id.ll_whitepanelshape: {
                imv_whiteboard.callOnClick();
                break;
            }
            case R.id.ll_whitepanelshapering: {
                imv_ring.callOnClick();
                break;
            }
            case R.id.ll_word: {
                imv_word.callOnClick();
                break;
            }
            case R.id.ll_round: {
                imv_round.callOnClick();
                break;
            }
            case R.id.ll_rub: {
                imv_rub.callOnClick();
                break;
            }
            case R.id.ll_pen: {
                imv_pen.callOnClick();
                break;
            }
            case R.id.ll_more: {
                imv_more.callOnClick();
                break;
            }
            case R.id.ll_metronome: {
                setMetronome();
                break;
            }
            case R.id.imv_ring: {
                sendWaring();
                break;
            }
            case R.id.imv_camera: {
                stopCamera();
                break;
            }
            case R.id.imv_mutemicro: {
                stopMicro();
                break;
            }
            case R.id.imv_switch: {
                changeCamera();
                break;
            }
            case R.id.imv_mirrow: {
                doMirrow();
                break;
            }
            case R.id.imv_remove_score: {
                setRemoveScore();
                break;
            }
            case R.id.imv_whitescore: {
                setWhiteScore();
                break;
            }
            case R.id.imv_redpen: {
                setPenColor(1);
                break;
            }
            case R.id.imv_bluepen: {
                setPenColor(3);
                break;
            }
            case R.id.imv_yellowpen: {
                setPenColor(2);
                break;
            }
            case R.id.ll_listmode: {
                imv_listmode.callOnClick();
                break;
            }
            case R.id.imv_smallpen: {
                setPenStyle(1);
                break;
            }
            case R.id.imv_middlepen: {
                setPenStyle(2);
                break;
            }
            case R.id.imv_largepen: {
                setPenStyle(3);
                break;
            }

            case R.id.ll_stopcamera:{
                imv_camera.callOnClick();
                break;
            }

            case R.id.ll_mutemicro:{
                imv_mutemicro.callOnClick();
                break;
            }

            case R.id.ll_mirrow:{
                imv_mirrow.callOnClick();
                break;
            }

            case R.id.ll_switch: {
                imv_switch.callOnClick();
                break;
            }


        }
    }

    /**
     * Drags a view up and down. ACTION_DOWN records the raw touch point for that view; each
     * ACTION_MOVE shifts the view's Y by the raw distance moved since the last event and stores
     * the new point. For example, a view at y=100 dragged from raw y 400 to 430 moves to 130. Only
     * setY is applied, a move with no recorded down is ignored, and returning true takes the whole
     * gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int x = (int)motionEvent.getRawX();
                int y = (int)motionEvent.getRawY();
                mRemoteTouchPointMap.put(view, new int[]{x, y});
                break;
            case MotionEvent.ACTION_MOVE:
                int[] touch_point = mRemoteTouchPointMap.get(view);
                if (touch_point == null) {
                    break;
                }

                int cur_x = (int)motionEvent.getRawX();
                int offset_x = cur_x - touch_point[0];
                int left = (int)view.getX();
                int offset_y = (int)motionEvent.getRawY() - touch_point[1];
                int top = (int)view.getY();
                left += offset_x;
                top += offset_y;
                int width = remoteUserView.getWidth();
                int height = remoteUserView.getHeight();
                int newLeft = left + width;
                int newTop = top + height;

                touch_point[0] = (int)motionEvent.getRawX();
                touch_point[1] = (int)motionEvent.getRawY();
                mRemoteTouchPointMap.put(view, touch_point);

                view.setY(top);
                view.getParent().requestLayout();
                break;
            case MotionEvent.ACTION_UP:
                break;
        }

        return true;
    }

    /**
     * Binds every view and registers this activity as the click listener for the toolbar items;
     * the mask, metronome and raised-hand views get their own inline listeners.
     */
    @Override
    protected void findViewById() {
        imv_whiteboard = (ImageView)findViewById(R.id.imv_whiteboard);
        imv_whiteboard.setOnClickListener(this);
        ll_whiteboard = (ConstraintLayout)findViewById(R.id.ll_whiteboard);
        ll_class_toolbox = (LinearLayout)findViewById(R.id.ll_class_toolbox);
        ll_whitepanelshape = (ConstraintLayout)findViewById(R.id.ll_whitepanelshape);
        ll_whitepanelshape.setOnClickListener(this);
        ll_line = findViewById(R.id.ll_line);
        ll_whitepanelshapering = (ConstraintLayout)findViewById(R.id.ll_whitepanelshapering);
        ll_whitepanelshapering.setOnClickListener(this);
        ll_listmode = (ConstraintLayout) findViewById(R.id.ll_listmode);
        ll_listmode.setOnClickListener(this);
        imv_listmode = (ImageView) findViewById(R.id.imv_listmode);imv_listmode.setOnClickListener(this);
        imv_ring = (ImageView)findViewById(R.id.imv_ring);imv_ring.setOnClickListener(this);
        ll_mask = (LinearLayout)findViewById(R.id.ll_mask);
        // Tapping the mask closes the pen panel and the more panel along with the mask itself.
        ll_mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_mask.setVisibility(View.INVISIBLE);
                ll_penpanel.setVisibility(View.INVISIBLE);
                ll_morepanel.setVisibility(View.INVISIBLE);
            }
        });
        whiteboardView = (WhiteboardView)findViewById(R.id.whiteboardview);
        imv_more = (ImageView)findViewById(R.id.imv_more);imv_more.setOnClickListener(this);
        ll_morepanel = (LinearLayout)findViewById(R.id.ll_morepanel);
        remote_video_view_container = (ZoomFrameLayout)findViewById(R.id.remote_video_view_container);
        local_video_view_container=(ZoomFrameLayout)findViewById(R.id.local_video_view_container);
        local_video_view_container.bringToFront();
        txt_studentname=(TextView)findViewById(R.id.txt_studentname);
        txt_overclass=(TextView)findViewById(R.id.txt_overclass);txt_overclass.setOnClickListener(this);
        txt_showtime = (TextView)findViewById(R.id.txt_showtime);
        imv_camera = (ImageView)findViewById(R.id.imv_camera);imv_camera.setOnClickListener(this);
        imv_mutemicro = (ImageView)findViewById(R.id.imv_mutemicro);imv_mutemicro.setOnClickListener(this);
        imv_switch = (ImageView)findViewById(R.id.imv_switch);imv_switch.setOnClickListener(this);
        imv_mirrow = (ImageView)findViewById(R.id.imv_mirrow);imv_mirrow.setOnClickListener(this);
        ll_stopcamera = (ConstraintLayout)findViewById(R.id.ll_stopcamera);ll_stopcamera.setOnClickListener(this);
        ll_mutemicro = (ConstraintLayout)findViewById(R.id.ll_mutemicro);ll_mutemicro.setOnClickListener(this);
        ll_switch = (ConstraintLayout)findViewById(R.id.ll_switch);ll_switch.setOnClickListener(this);
        ll_mirrow = (ConstraintLayout)findViewById(R.id.ll_mirrow);ll_mirrow.setOnClickListener(this);
        ll_pen = (ConstraintLayout)findViewById(R.id.ll_pen);ll_pen.setOnClickListener(this);
        ll_round = (ConstraintLayout)findViewById(R.id.ll_round);ll_round.setOnClickListener(this);
        ll_rub = (ConstraintLayout)findViewById(R.id.ll_rub);ll_rub.setOnClickListener(this);
        ll_word = (ConstraintLayout)findViewById(R.id.ll_word);ll_word.setOnClickListener(this);
        ll_more = (ConstraintLayout)findViewById(R.id.ll_more);ll_more.setOnClickListener(this);
        ll_penpanel = (LinearLayout) findViewById(R.id.ll_penpanel);
        imv_redpen = (ImageView)findViewById(R.id.imv_redpen);imv_redpen.setOnClickListener(this);
        imv_bluepen = (ImageView)findViewById(R.id.imv_bluepen);imv_bluepen.setOnClickListener(this);
        imv_yellowpen = (ImageView)findViewById(R.id.imv_yellowpen);imv_yellowpen.setOnClickListener(this);
        imv_smallpen = (ImageView)findViewById(R.id.imv_smallpen);imv_smallpen.setOnClickListener(this);
        imv_middlepen = (ImageView)findViewById(R.id.imv_middlepen);imv_middlepen.setOnClickListener(this);
        imv_largepen = (ImageView)findViewById(R.id.imv_largepen);imv_largepen.setOnClickListener(this);

        ll_page = (ConstraintLayout)findViewById(R.id.ll_page);
        ll_page.bringToFront();
        txt_pageIndex = (TextView)findViewById(R.id.txt_pageIndex);

        sb_metronome = (SeekBar)findViewById(R.id.sb_metronome);
        sb_metronome.setMax(240);
        imv_plus = (ImageView)findViewById(R.id.imv_plus);
        imv_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap adds one beat per minute while progress is at most 240, then restarts
                // playback at the new rate.
                if (sb_metronome.getProgress() <= 240) {
                    int org = sb_metronome.getProgress();
                    sb_metronome.setProgress(org + 1);
                    playMetronome();
                }
            }
        });
        imv_minus = (ImageView)findViewById(R.id.imv_minus);
        imv_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap removes one beat per minute while progress is above 0, then restarts
                // playback.
                if (sb_metronome.getProgress() > 0) {
                    int org = sb_metronome.getProgress();
                    sb_metronome.setProgress(org - 1);
                    playMetronome();
                }
            }
        });
        imv_play = (ImageView)findViewById(R.id.imv_play);
        imv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playMetronome();
            }
        });
        imv_pause = (ImageView)findViewById(R.id.imv_pause);
        imv_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling stops the beat; the next play or tempo change creates a new timer.
                if (timerMetronome != null) {
                    timerMetronome.cancel();//停止播放
                }
            }
        });

        //异常状态分析
        imv_signalTeacher = (ImageView)findViewById(R.id.imv_signalTeacher);

        ll_showhands = (ConstraintLayout)findViewById(R.id.ll_showhands);
        // Tapping the raised-hand panel hides it again.
        ll_showhands.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_showhands.setVisibility(View.INVISIBLE);
            }
        });
        txt_handstudentname = (TextView)findViewById(R.id.txt_handstudentname);
    }

    /**
     * Brings the raised-hand panel to the front with the student's name; an id missing from
     * studentNameMap gives a null name, which the TextView shows as empty.
     */
    private void showHands(int studentId) {
        String studentName = "";
        if (studentNameMap != null) {
            studentName = studentNameMap.get(studentId);
            ll_showhands.setVisibility(View.VISIBLE);
            ll_showhands.bringToFront();
            txt_handstudentname.setText(studentName);
        }
    }

    /**
     * Sound ids 1 to 12 of the preloaded metronome clips; lastmetroid is the index of the next
     * clip to play and runs from 0 to 11.
     */
    int metroid = 1; int metroid2 = 2; int metroid3 = 3; int metroid4 = 4; int metroid5 = 5;
    int metroid6 = 6; int metroid7 = 7; int metroid8 = 8; int metroid9 = 9; int metroid10 = 10;
    int metroid11 = 11; int metroid12 = 12; int lastmetroid = 0;

    boolean ismetroidUsed = false;
    boolean ismetroid2Used = false;
    boolean ismetroid3Used = false;
    boolean ismetroid4Used = false;
    Timer timerMetronome = new Timer();
    /**
     * A cancelled Timer cannot take new tasks, so each start cancels the old one and creates a new
     * one. The period is 60000 divided by the tempo in ms: progress 120 gives 500 ms and 90 about
     * 666 ms. At progress 0 the division gives infinity, which the long cast turns into
     * Long.MAX_VALUE, so only the immediate first beat plays.
     */
    private void playMetronome() {
        if (timerMetronome != null) {
            timerMetronome.cancel();//停止播放
        }
        timerMetronome = new Timer();
        float progress = sb_metronome.getProgress();
        double dProgress = Double.parseDouble(progress + "");
        double baseProgress = Double.parseDouble(60 + "");
        double milliseconds = (baseProgress / dProgress) * 1000;
        if (mRtcEngine != null) {

            final String[] pathArray ={
                    FileUtil.getMetronomeMp3Path(this, "metro1.mp3"),
                    FileUtil.getMetronomeMp3Path(this, "metro2.mp3"),
                    FileUtil.getMetronomeMp3Path(this, "metro3.mp3"),
                    FileUtil.getMetronomeMp3Path(this, "metro4.mp3"),
                    FileUtil.getMetronomeMp3Path(this, "metro5.mp3"),
                    FileUtil.getMetronomeMp3Path(this, "metro6.mp3"),
                    FileUtil.getMetronomeMp3Path(this, "metro7.mp3"),
                    FileUtil.getMetronomeMp3Path(this, "metro8.mp3"),
                    FileUtil.getMetronomeMp3Path(this, "metro9.mp3"),
                    FileUtil.getMetronomeMp3Path(this, "metro10.mp3"),
                    FileUtil.getMetronomeMp3Path(this, "metro11.mp3"),
                    FileUtil.getMetronomeMp3Path(this, "metro12.mp3")};
            final int [] soundIdArray = {metroid, metroid2, metroid3, metroid4,metroid5,metroid6,
                    metroid7,metroid8,metroid9,metroid10,metroid11,metroid12};

            // Each tick plays the next clip in order and wraps after the twelfth, for example
            // indexes 10, 11, 0, 1. lastmetroid is a field, so a restart continues where the last
            // run stopped. Ticks run on the timer thread and play nothing while there is no effect
            // manager.
            timerMetronome.schedule(new TimerTask() {
                @Override
                public void run() {
                    //每次播放循环进行
                    String path = pathArray[lastmetroid];
                    int id = soundIdArray[lastmetroid];
                    lastmetroid = lastmetroid + 1;
                    if (lastmetroid > 11) {
                        lastmetroid = 0;//轮询到底端后再从头轮询
                    }

                    if (audio_manager!=null){
                        audio_manager.playEffect(id,
                                path,
                                0,
                                1,
                                0,
                                200,
                                true  );//将节拍加入到声音中
                    }
                }
            }, 0, (long)milliseconds);
        }
    }

    /*初始化定时器*/
    Timer timerUploadTeacherInfo = new Timer();

    /*老师上课时间将上课操作和下课份操作写入数据库中*/
    private void updateTeacherEnterTime() {
        // The course id fills in the %d, so id 57 gives courseProgressId=57. Replies are tagged
        // 12, which MyStringCallback has no branch for, so the result is ignored.
        String url = Constants.BASE_URL + "Teacher/UpdateTeacherEnterInTime?courseProgressId=%d";
        if (courseInfo != null) {
            String lastUrl = String.format(url, courseInfo.getId());
            OkHttpUtils.get()
                    .url(lastUrl)
                    .id(12)
                    .build().execute(new MyStringCallback());
        }
    }

    /*老师下课时间将上课操作和下课份操作写入数据库中*/
    private void updateTeacherLeaveTime() {
        // Same request form for the leave time; it is sent from leaveAndReleaseChannel.
        String url = Constants.BASE_URL + "Teacher/UpdateTeacherLeaveTime?courseProgressId=%d";
        if (courseInfo != null) {
            String lastUrl = String.format(url, courseInfo.getId());
            OkHttpUtils.get()
                    .url(lastUrl)
                    .id(12)
                    .build().execute(new MyStringCallback());
        }
    }

    private void updateTeacherClassInTime() {
        // Same request form for the in-class time; the upload timer in onCreate sends it every
        // minute.
        String url = Constants.BASE_URL + "Teacher/UpdateTeacherInClassTime?courseProgressId=%d";
        if (courseInfo != null) {
            String lastUrl = String.format(url, courseInfo.getId());
            OkHttpUtils.get()
                    .url(lastUrl)
                    .id(12)
                    .build().execute(new MyStringCallback());
        }
    }

    //更新RTM中学生ID列表
    private void updateRtmStudentList() {
        // Uses the same endpoint as getClassStudentinfoList, but the id 30 reply only refreshes
        // the student-to-RTM-id table and leaves the buttons alone.
        String url = Constants.BASE_URL + "Teacher/GetMultipleClassStudentInfoList";
        if (courseInfo != null) {
            OkHttpUtils.get().url(url)
                    .addParam("courseId", mRoomId)
                    .id(30)
                    .build().execute(new MyStringCallback());
        }
    }

    Timer timerOverClass = new Timer();
    /**
     * Asks the server whether the class room is still open; the id 10 reply drives the warning and
     * the close.
     */
    private void classOverWarn() {
        String url = Constants.BASE_URL + "Teacher/GetClassRoomStatus?roomId=" + mRoomId;
        OkHttpUtils.get().url(url)
                .id(10)
                .build().execute(new MyStringCallback());
    }

    /**
     * Routes each reply by the id its request was built with: 2 joins the RTC channel with the
     * returned token, 3 stores the peer RTM id, 10 handles the class status, 20 fills the student
     * buttons and 30 fills the RTM id table. Replies tagged 12 and all HTTP errors are ignored.
     */
    public class MyStringCallback extends  StringCallback {
        @Override
        public void onError(Call call, Response response, Exception e, int id) {

        }

        @Override
        public void onResponse(String response, int id) {
            Gson gson = new Gson();

            if (id == 2) {
                JsonResult result = gson.fromJson(response,
                        new TypeToken<JsonResult<String>>() {
                        }.getType());
                if (mRtcEngine != null) {
                    // mUserId is parsed as the integer uid, the same uid the token was requested
                    // for.
                    mRtcEngine.joinChannel(
                            (String)result.getData(),
                            mRoomId, "Extra Optional Data", Integer.parseInt(mUserId));
                }
            } else if (id == 3) {
                JsonResult result = gson.fromJson(response,
                        new TypeToken<JsonResult<String>>() {
                        }.getType());
                if (result != null) {
                    rtmUserId = (String) result.getData();
                }
            } else if (id == 10) {
                JsonResult result = gson.fromJson(response,
                        new TypeToken<JsonResult<Integer>>() {
                        }.getType());

                // A status of 0 is handled in two steps five minutes apart: the first sets
                // forceClose and posts the warning, and the next one finishes the activity. Any
                // other status leaves forceClose as it is, so a warning already given stays in
                // force.
                if (result != null && result.getResultCode() == 0) {
                    int classStatus = (Integer)result.getData();
                    if (classStatus == 0) {

                        if (forceClose) {
                            finish();
                            forceClose = false;
                        } else {
                            Message message = new Message();
                            message.what = CLASSOVERWARN;
                            handler.sendMessage(message);
                            forceClose = true;
                        }
                    }
                }
            } else if (id == 20) {//加载学生基本信息
                JsonResult result = gson.fromJson(response,
                        new TypeToken<JsonResult<List<StudentCourseInfo>>>() {
                        }.getType());

                if (result != null) {
                    // Same list as the id 30 reply, but here it is turned into buttons, whiteboard
                    // tokens and names.
                    List<StudentCourseInfo> listStudentCourseInfo = (List<StudentCourseInfo>) result.getData();
                    setStudentInfosButtons(listStudentCourseInfo);
                }
            } else if (id == 30) {//初始化RTM用户列表
                JsonResult result = gson.fromJson(response,
                        new TypeToken<JsonResult<List<StudentCourseInfo>>>() {
                        }.getType());
                if (result != null) {
                    List<StudentCourseInfo> listStudentCourseInfo = (List<StudentCourseInfo>) result.getData();
                    setRtmStudentList(listStudentCourseInfo);
                }
            }
        }
    }

    /*存储学生ID和RTM ID的对照表*/
    private void setRtmStudentList(List<StudentCourseInfo> studentCourseInfoList) {
        // Each student's entry ends up holding the RTM id from the latest reply, and students
        // missing from a later reply keep their earlier entries.
        if (studentCourseInfoList != null && studentCourseInfoList.size() > 0) {
            for (int i=0; i<studentCourseInfoList.size(); i++) {
                StudentCourseInfo thisStudent = studentCourseInfoList.get(i);

                if (!studentRtmListMap.containsKey(thisStudent.getStudentId())) {
                    studentRtmListMap.put(thisStudent.getStudentId(), thisStudent.getRtmStudentId());
                } else {
                    studentRtmListMap.remove(thisStudent.getStudentId());
                    studentRtmListMap.put(thisStudent.getStudentId(), thisStudent.getRtmStudentId());
                }
            }
        }
    }

    /**
     * Values of Message.what posted to the handler.
     */
    final static private int COMPLETED = 0;
    final static private int CLASSOVERWARN = 1;
    final static private int CLASSOVER = 2;
    @Override
    protected void initView() {

    }

    private void initialTopView() {
    }
}
