/*
 * Runs the student side of a one-to-one online music lesson: a two-way video call through the RTC
 * engine, a shared whiteboard the student can draw on and load score images into, and server calls
 * that report attendance and decide when the room closes itself. onCreate reads the room, user,
 * whiteboard and course data from the launching intent and wires the views. Once camera,
 * microphone and storage are granted, it creates the engine and fetches a channel token, and the
 * reply to that request joins the call. Three timers drive the session: a one-second clock, a
 * one-minute heartbeat that also runs the automatic-exit countdowns, and a five-minute
 * class-status query. Server replies reach MyStringCallback and are told apart by request id, peer
 * messages arrive through MyRtmClientListener, and onDestroy tears down the whiteboard, the call,
 * the chat login and the timers.
 */
package com.mivevo.mifanmusic;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.mivevo.mifanmusic.entity.CourseInfo;
import com.mivevo.mifanmusic.entity.JsonResult;
import com.mivevo.mifanmusic.Extend.MyTextView;
import com.mivevo.mifanmusic.Extend.Shotter;
import com.mivevo.mifanmusic.Extend.ZoomFrameLayout;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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

public class StudentOneForOneActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Whiteboard room id and token from the launching intent; every join, the first one or a
     * reconnect, builds its RoomParams from these two values.
     */
    private String whiteUuid;
    private String roomToken;

    /**
     * Requested as one batch by checkSelfPermission; onRequestPermissionsResult checks the array
     * length and indexes 0 to 2, so the order and count here must match those checks.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private CourseInfo courseInfo;
    /**
     * Request code shared by the three startup checks; only a result carrying this code can start
     * the engine.
     */
    private static final int PERMISSION_REQ_ID = 22;

    private RtcEngine mRtcEngine;
    /**
     * Uid of the teacher's decoded video, or -1 until the first remote frame; it is only assigned
     * in setupRemoteVideo, so once the teacher has appeared the idle-teacher countdown in the
     * heartbeat stops counting.
     */
    private int mRemoteUid = -1;

    /**
     * Request codes told apart in onActivityResult; REQUEST_CODE below belongs to the image
     * selector opened by openAlbum.
     */
    public static final int TAKE_PHOTO = 1;
    public static final int CHOOSE_PHOTO = 2;
    public static final int REQUEST_MEDIA_PROJECTION = 10387;
    private Uri imageUri;
    private static final int REQUEST_CODE = 17;
    /**
     * Built in the constructor, so it handles messages on the main thread; the timer thread posts
     * to it instead of touching views directly.
     */
    private Handler handler;
    /**
     * Message code for one clock tick; CLASSOVERWARN and CLASSOVER below are the other what values
     * the handler checks.
     */
    private static final int COMPLETED = 0;

    /**
     * Channel name for the call and room id for the status query; it stays empty until
     * initialBasicInfo copies it from the intent.
     */
    public String mRoomId = "";
    /**
     * Parsed as an int when the call is joined, so it has to hold a numeric uid.
     */
    private String mUserId = "";

    SeekBar sb_metronome;
    TextView txt_metronome;
    MyTextView txt_mmetronome;
    LinearLayout ll_metronome_panel;
    /**
     * replayActivity replaces these timers with new ones, because a cancelled java.util.Timer
     * cannot accept new tasks.
     */
    Timer timerShowClass = new Timer();
    Timer timerUploadStudentInfo = new Timer();
    Timer timerOverClass = new Timer();

    private RtmClientListener mClientListener;
    private ChatManager mChatManager;
    private RtmClient mRtmClient;
    /**
     * Minutes without the teacher's video: it starts at -1, the heartbeat adds one per tick while
     * mRemoteUid is -1 and no end countdown runs, and the activity finishes once it reaches 9.
     */
    private int iscloseRoom=-1;
    /**
     * End-of-class countdown: -1 until a status reply reports the class over, then 0, then one
     * more per heartbeat; at 4 the activity finishes, and while it is 0 or more replayActivity
     * refuses to restart.
     */
    private int iscloseRoom2=-1;
    private static final int CLASSOVERWARN=1;
    private static final int CLASSOVER=2;

    private Boolean forceClose = false;
    /**
     * Last raw touch point per dragged view, so onTouch can turn each move event into a step from
     * the previous point.
     */
    private HashMap<View, int[]> mRemoteTouchPointMap = new HashMap<>();

    /**
     * Used as the Context for toasts shown from callbacks and anonymous listeners, where this
     * would refer to the inner object.
     */
    StudentOneForOneActivity thisActivity;
    private WhiteboardView whiteboardView;
    /**
     * Scene directory that new score pages go into; insertNewScene appends the scene name to it to
     * switch to the new page.
     */
    final String SCENE_DIR = "/ppt";
    Room whiteRoom;
    private SurfaceView remoteUserView;
    public SurfaceView localUserView;
    /**
     * Effect manager of the current RTC engine; it stays null until the engine exists, which
     * playWarning checks.
     */
    IAudioEffectManager audio_manager;
    int penColor = 0;//1:red,2:yellow,3:blue
    int penStyle = 0;//1:small,2:middle,3:large,
    private static final String LOG_TAG = TeacherOneForOneActivity.class.getSimpleName();

    /**
     * Elapsed class clock; initTopPanel seeds the minutes from the scheduled class time and
     * getClassTime advances it once per tick.
     */
    private int classSecond = 0;
    private int classMinute = 0;

    /**
     * Advances the clock one second and formats it as zero-padded minutes and seconds: from 05:59
     * the seconds roll to 60, which carries into the minutes and gives 06:00. Minutes are padded
     * but not capped, so a clock past 99 minutes shows three digits.
     */
    private String getClassTime() {
        classSecond++;
        if (classSecond>59) {
            classMinute++;
            classSecond=0;
        }

        String secondStr = classSecond + "";
        String minuteStr = classMinute + "";
        if (classSecond < 10) {
            secondStr = "0" + classSecond;
        }
        if (classMinute < 10) {
            minuteStr = "0" + classMinute;
        }
        return minuteStr + ":" + secondStr;
    }

    /*——————————————————节拍器用的ring变量_start——————————————————*/
    int metroid = 1;
    /**
     * Sound ids for the metronome effects, numbered on from metroid above; only the first four
     * have in-use flags, which onAudioEffectFinished clears.
     */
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

    int lastmetroid = 0; //定义最后一个音频id

    boolean ismetroidUsed=false;//音频1正在使用，还没播完
    boolean ismetroid2Used=false;//音频2正在使用，还没播完
    boolean ismetroid3Used=false;//音频3正在使用，还没播完
    boolean ismetroid4Used=false;//音频4正在使用，还没播完
    /*——————————————————节拍器用的ring变量_end——————————————————*/

    /*——————————————————白板选择文件用的ring变量_start——————————————————*/
    //判断是否打开了文件管理
    private boolean is_open_album = false;
    /*——————————————————白板选择文件用的ring变量_end——————————————————*/

    private Lock messageListLock = new ReentrantLock();


    /**
     * The Handler is created without an explicit Looper, so it binds to the thread that
     * instantiates the activity, the main thread, and the timer's messages end up running there.
     */
    public StudentOneForOneActivity() {
        handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                if (msg.what == COMPLETED) {
                    // The clock advances one second per COMPLETED message, and the one-second
                    // timer in onCreate posts exactly one each tick.
                    String timestr= getClassTime();
                    txt_showtime.setText(timestr);
                } else if (msg.what == CLASSOVERWARN) {

                } else if (msg.what == CLASSOVER) {

                }
            }
        };
    }

    /**
     * Binds every view and listener; it has to run right after setContentView, because
     * initialViewLayer, initTopPanel and the timer-driven clock all use the fields set here.
     */
    protected void findViewById() {
        imv_whiteboard = findViewById(R.id.imv_whiteboard);
        imv_whiteboard.setOnClickListener(this);

        imv_ring = findViewById(R.id.imv_ring);
        imv_ring.setOnClickListener(this);

        imv_replay = findViewById(R.id.imv_replay);
        imv_replay.setOnClickListener(this);

        ll_whiteboard = findViewById(R.id.ll_whiteboard);
        ll_class_toolbox = findViewById(R.id.ll_class_toolbox);
        ll_mask = findViewById(R.id.ll_mask);
        ll_mask.setOnClickListener(new View.OnClickListener() {//白板的遮罩层
            @Override
            public void onClick(View view) {
                // Tapping the mask dismisses the pen panel together with the mask and leaves the
                // current pen in force.
                ll_mask.setVisibility(View.INVISIBLE);
                ll_penpanel.setVisibility(View.INVISIBLE);
            }
        });
        ll_whitepanelshape = findViewById(R.id.ll_whitepanelshape);
        ll_whiteboard_toolbox = findViewById(R.id.ll_whiteboard_toolbox);
        //白板相关定义
        whiteboardView = findViewById(R.id.whiteboardview);

        imv_more = findViewById(R.id.imv_more);
        imv_more.setOnClickListener(this);

        ll_morepanel = findViewById(R.id.ll_morepanel);
        ll_morepanelConstraintLayout = findViewById(R.id.ll_morepanelConstraintLayoutStudent);
        ll_morepanelConstraintLayout.setOnClickListener(this);
        // The more panel starts hidden; showMore and a tap on the panel itself toggle it.
        ll_morepanelConstraintLayout.setVisibility(View.INVISIBLE);

        remote_video_view_container = findViewById(R.id.remote_video_view_container);
        local_video_view_container = findViewById(R.id.local_video_view_container);
        // Keeps the student's own preview above the remote video that it overlaps.
        local_video_view_container.bringToFront();

        txt_teacherName = findViewById(R.id.txt_teachername);
        txt_overclass = findViewById(R.id.txt_overclass);
        txt_overclass.setOnClickListener(this);
        txt_showtime = findViewById(R.id.txt_showtime);

        imv_camera = findViewById(R.id.imv_camera);
        imv_camera.setOnClickListener(this);
        imv_mutemicro = findViewById(R.id.imv_mutemicro);
        imv_mutemicro.setOnClickListener(this);
        imv_switch = findViewById(R.id.imv_switch);
        imv_switch.setOnClickListener(this);
        imv_mirrow = findViewById(R.id.imv_mirrow);
        imv_mirrow.setOnClickListener(this);

        imv_metronome = findViewById(R.id.imv_metronome);
        imv_metronome.setOnClickListener(this);

        ll_stopcamera = findViewById(R.id.ll_stopcamera);
        ll_stopcamera.setOnClickListener(this);
        ll_mutemicro = findViewById(R.id.ll_mutemicro);
        ll_mutemicro.setOnClickListener(this);
        ll_metronome = findViewById(R.id.ll_metronome);
        ll_metronome.setOnClickListener(this);
        ll_switch = findViewById(R.id.ll_switch);
        ll_switch.setOnClickListener(this);
        ll_mirrow = findViewById(R.id.ll_mirrow);
        ll_mirrow.setOnClickListener(this);

        ll_pen = findViewById(R.id.ll_pen);
        ll_pen.setOnClickListener(this);
        ll_round = findViewById(R.id.ll_round);
        ll_round.setOnClickListener(this);
        ll_rub = findViewById(R.id.ll_rub);
        ll_rub.setOnClickListener(this);
        ll_word = findViewById(R.id.ll_word);
        ll_word.setOnClickListener(this);
        ll_more = findViewById(R.id.ll_more);
        ll_more.setOnClickListener(this);

        ll_penpanel = findViewById(R.id.ll_penpanel);
        imv_redpen = findViewById(R.id.imv_redpen);
        imv_redpen.setOnClickListener(this);
        imv_bluepen = findViewById(R.id.imv_bluepen);
        imv_bluepen.setOnClickListener(this);
        imv_yellowpen = findViewById(R.id.imv_yellowpen);
        imv_yellowpen.setOnClickListener(this);
        imv_smallpen = findViewById(R.id.imv_smallpen);
        imv_smallpen.setOnClickListener(this);
        imv_middlepen = findViewById(R.id.imv_middlepen);
        imv_middlepen.setOnClickListener(this);
        imv_largepen = findViewById(R.id.imv_largepen);
        imv_largepen.setOnClickListener(this);
        imv_moveup=findViewById(R.id.imv_moveup);
        imv_moveup.setOnClickListener(this);
        imv_movedown=findViewById(R.id.imv_movedown);
        imv_movedown.setOnClickListener(this);

        txt_mmetronome=(MyTextView) findViewById(R.id.txt_mmetronome);
        txt_metronome=txt_mmetronome.getTextView();
        ll_metronome_panel=findViewById(R.id.ll_metronome_panel);
        sb_metronome=findViewById(R.id.sb_metronome);
        // Tempo range is 0 to 240; each change shows the new value and calls playMetronome.
        sb_metronome.setMax(240);
        sb_metronome.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                txt_metronome.setText(seekBar.getProgress()+"");
                playMetronome();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        imv_plus=findViewById(R.id.imv_plus);
        imv_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SeekBar.setProgress clamps to the max of 240, so a tap at 240 leaves the value
                // where it is.
                if (sb_metronome.getProgress()<=240) {
                    sb_metronome.setProgress(sb_metronome.getProgress()+1);
                    playMetronome();
                }
            }
        });
        imv_minus=findViewById(R.id.imv_minus);
        imv_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at 0, so the tempo never goes negative.
                if (sb_metronome.getProgress()>0) {
                    sb_metronome.setProgress(sb_metronome.getProgress()-1);
                    playMetronome();
                }
            }
        });
        imv_play=findViewById(R.id.imv_play);
        imv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playMetronome();
            }
        });
        imv_pause=findViewById(R.id.imv_pause);
        imv_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        ll_page = findViewById(R.id.ll_page);
        // The page counter floats above the whiteboard layers.
        ll_page.bringToFront();
        txt_pageIndex = findViewById(R.id.txt_pageIndex);

    }
    private void playMetronome() {
        int seekval = sb_metronome.getProgress();
        String path = FileUtil.getMetronomeMp3Path(StudentOneForOneActivity.this,"metro1.mp3");
    }

    /**
     * Highlights one of the three colour buttons (1 red, 2 yellow, 3 blue), stores the code in
     * penColor and applies it at once via setPen; any other code clears all three highlights, and
     * setPen then falls back to red.
     */
    private void setPenColor(int colorid) {
        imv_redpen.setSelected(false);
        imv_bluepen.setSelected(false);
        imv_yellowpen.setSelected(false);
        switch (colorid) {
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
        penColor=colorid;
        setPen();
    }
    /**
     * Same pattern for width, with 1 small, 2 middle and 3 large; the code is kept in penStyle and
     * setPen turns it into a stroke width.
     */
    private void setPenStyle(int styleid) {
        imv_smallpen.setSelected(false);
        imv_middlepen.setSelected(false);
        imv_largepen.setSelected(false);
        switch (styleid) {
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
        penStyle=styleid;
        setPen();
    }

    //调整视频和白板的层级
    protected void initialViewLayer() {
        // Order matters: each bringToFront call puts its view on top, so the whiteboard ends up
        // above the local preview.
        local_video_view_container.bringToFront();
        whiteboardView.bringToFront();
    }

    /**
     * Reports entry for the course progress record; MyStringCallback has no branch for id 9, so
     * the reply is ignored. courseInfo must already be set, which initialBasicInfo does from the
     * intent.
     */
    private void updateStudentEnterTime() {
        String urlUpdateStudentEnterTime=String.format("https://www.music-class.example/api/Student/UpdateStudentEnterInTime?courseProgressId=%d",courseInfo.getId());
        OkHttpUtils.get()//
                .url(urlUpdateStudentEnterTime)
                .id(9)
                .build()//
                .execute(new MyStringCallback());
    }
    /**
     * Sent from onDestroy; its reply comes back as id 10, whose branch calls finish().
     */
    private void updateStudentLeaveTime() {
        String urlUpdateStudentLeaveTime=String.format("https://www.music-class.example/api/Student/UpdateStudentLeaveTime?courseProgressId=%d",courseInfo.getId());
        OkHttpUtils.get()//
                .url(urlUpdateStudentLeaveTime)
                .id(10)
                .build()//
                .execute(new MyStringCallback());
    }
    /**
     * Heartbeat report sent by the one-minute timer; it reuses id 9, so its reply is ignored as
     * well.
     */
    private void updateStudentClassInTime() {
        String urlUpdateStudentClassInTime=String.format("https://www.music-class.example/api/Student/UpdateStudentInClassTime?courseProgressId=%d",courseInfo.getId());
        OkHttpUtils.get()//
                .url(urlUpdateStudentClassInTime)
                .id(9)
                .build()//
                .execute(new MyStringCallback());
    }

    /**
     * replayActivity also reruns this with a null bundle, so everything scheduled or registered
     * here has to be undone there first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_one_for_one);
        this.thisActivity=this;
        // The views must exist before the layering, the course panel and the whiteboard button
        // setup below use them.
        findViewById();
        initialViewLayer();
        // Reads the intent extras; initTopPanel and every server request below depend on the
        // course and room data stored here.
        initialBasicInfo();

        initTopPanel();

        initWhiteFunction();

        // The && chain stops at the first permission that is missing, and checkSelfPermission then
        // asks for all three together. If any one is missing when this runs, the RTC engine is not
        // created in this pass but in onRequestPermissionsResult, once the user grants them.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {
            initAgoraEngineAndJoinChannel();
        }

        // Clock tick: first after one second, then every second, routed through the handler so the
        // text view is changed on the main thread.
        timerShowClass.schedule(new TimerTask() {
            public void run() {
                android.os.Message message = new android.os.Message();
                message.what = COMPLETED;
                handler.sendMessage(message);
            }
        },1000,1000);

        //启用定时器，同步学生心跳的状态，也同步老师是否在课堂的状态
        timerUploadStudentInfo.schedule(new TimerTask() {
            public void run() {
                //每隔1分钟,上传一次在课信息
                updateStudentClassInTime();

                // While the end countdown runs, each tick adds one to it; until then each tick
                // also asks the server whether the class is over, in addition to the five-minute
                // query below.
                if (iscloseRoom2>=0) {
                    ++iscloseRoom2;
                } else {
                    classOverWarn();
                }

                //用于监听老师在课堂中是否掉线,如果老师没有连接10分钟,则直接关闭课堂
                if (mRemoteUid == -1&&iscloseRoom2==-1) {
                    ++iscloseRoom;
                }
                System.out.println("iscloseRoom,mRemoteUid,iscloseRoom2:"+iscloseRoom+","+mRemoteUid+","+iscloseRoom2);
                // Worked timing: iscloseRoom goes from -1 to 0 on the first tick at one second and
                // reaches 9 on the tenth tick, about nine minutes after start, if no teacher video
                // was ever decoded. iscloseRoom2 goes 1, 2, 3, 4 over the ticks after a status
                // reply sets it to 0, so the exit comes three to four minutes after that reply.
                if ((iscloseRoom>=9 &&mRemoteUid==-1)|| iscloseRoom2==4) {
                    finish();
                }
            }
        },1000,60000);

        //每5分钟查询一次课堂状态
        timerOverClass.schedule(new TimerTask() {
            public void run() {
                classOverWarn();
            }
        },1000,5*60*1000);

        //更新学生进教室时间
        updateStudentEnterTime();

        // Registers for peer messages; onDestroy and replayActivity unregister this same listener
        // object.
        initRtm();//消息处理

    }

    //查询课堂状态
    private void classOverWarn() {
        // The reply, id 8, starts the end countdown when the server reports status 0.
        String urlClassOverWarn="https://www.music-class.example/api/Teacher/GetClassRoomStatus?roomId="+mRoomId;
        OkHttpUtils.get()
                .url(urlClassOverWarn)
                .id(8)
                .build()
                .execute(new MyStringCallback());
    }

    //*######## 以下为RTM，用于控制课堂及消息传递 ########*//
    private void initRtm() {
        // The chat manager is held by the application, so the RTM client outlives this screen;
        // only the listener is tied to this activity.
        mChatManager = AGApplication.the().getChatManager();
        mRtmClient = mChatManager.getRtmClient();

        mClientListener = new MyRtmClientListener();
        mChatManager.registerListener(mClientListener);
    }
    /**
     * Plays effect 20, which initializeAgoraEngine preloads, with a loop count of 0 so it sounds
     * once; the last argument publishes it into the call so the teacher hears it too. Nothing
     * plays before the engine exists.
     */
    private void playWarning() {
        if (audio_manager!=null) {
            String path = FileUtil.getMetronomeMp3Path(StudentOneForOneActivity.this,"warning.mp3");
            audio_manager.playEffect(20, path, 0, 1, 0.0, 200, true);
        }
    }

    //*******************    消息处理 *******************************
    public void doMessageWork(String text) {
        // Messages have the form command|data; split takes a regular expression, so the pipe has
        // to be escaped, and a text without a pipe yields a one-element array.
        String[] splitCmd = text.split("\\|");
        String msgCmd = splitCmd[0];
        String msgData;
        if (!msgCmd.equals("clear") && splitCmd.length > 1) {
            msgData = splitCmd[1];
        }
        // Only the warning command has an effect; any other command is dropped.
        switch (msgCmd) {
            case "warning":
                playWarning();
                break;
        }
    }

    /**
     * Guarded because the engine only exists after the permissions were granted.
     */
    private void leaveChannel() {
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }
    }

    /**
     * Shows the teacher's name with the teacher suffix added at most once, then seeds the clock
     * with whole minutes elapsed since the scheduled class time. Example: 12 min 40 s after the
     * start gives 760000 ms, and 760000/1000/60 = 12, so the clock starts at 12:00 and counts on
     * from there. Nothing is set when the intent carried no course.
     */
    private void initTopPanel() {
        if (courseInfo!=null) {
            String teacherName=courseInfo.getTeacherName();
            if (!teacherName.contains("老师")) {
                teacherName=teacherName+"老师";
            }
            txt_teacherName.setText(teacherName);
            String classTime=courseInfo.getClassTime();
            long mills1 = fromDateStringToLong(classTime);

            ///////////////////////////////////////////////////////
            Date now = new Date();

            // Now is formatted and parsed back, so both times go through fromDateStringToLong with
            // the same pattern and zone, and both lose sub-second precision.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String newtime = dateFormat.format(now);
            long mills2 = fromDateStringToLong(newtime);
            long delmills = mills2-mills1;
            classMinute = (int) (delmills/1000/60);
        }
    }

    /**
     * Returns epoch milliseconds for a "yyyy-MM-dd HH:mm:ss" string, read in the default time
     * zone. If parsing fails, date stays null, so getTime() throws a NullPointerException instead
     * of returning a value.
     */
    public static long fromDateStringToLong(String inVal) { //此方法计算时间毫秒
        Date date = null; //定义时间类型
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = inputFormat.parse(inVal); //将字符型转换成日期型
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date.getTime(); //返回毫秒数
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //退出白板
        if (whiteRoom != null) {
            whiteRoom.disconnect();
        }
        //退出摄像头
        leaveChannel();
        // destroy is static and releases the single engine instance; the field is cleared so later
        // guarded calls skip it.
        RtcEngine.destroy();
        mRtcEngine = null;
        //退出RTM
        mChatManager.unregisterListener(mClientListener);
        leaveAndReleaseChannel();
        if (timerShowClass!=null) {
            timerShowClass.cancel();
        }
        if (timerUploadStudentInfo!=null) {
            timerUploadStudentInfo.cancel();
        }
        if (timerOverClass!=null) {
            timerOverClass.cancel();
        }
    }
    /**
     * Reports the leave time, then logs the RTM client out; neither result is acted on.
     */
    private void leaveAndReleaseChannel() {
        updateStudentLeaveTime();

        if (mRtmClient != null) {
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
     * Returns true only when the given permission is already granted. Otherwise it requests all
     * three REQUESTED_PERMISSIONS under requestCode and returns false, and the answer arrives
     * later in onRequestPermissionsResult.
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
     * The answer to the request that checkSelfPermission made: once all three are granted, the
     * engine is created and the channel joined, as onCreate does when they were granted before.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Needs code 22 and all three grants; a grant for the storage request from setUpload comes
        // back with code 1 and does not pass, so the album opens only on the next tap of the
        // upload button.
        if (requestCode == PERMISSION_REQ_ID && grantResults.length == REQUESTED_PERMISSIONS.length
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
            initAgoraEngineAndJoinChannel();
        }
    }

    /**
     * The engine has to exist before the profile and preview steps, which dereference mRtcEngine;
     * joining happens asynchronously because a token is fetched first.
     */
    private void initAgoraEngineAndJoinChannel() {
        initializeAgoraEngine();
        setupVideoProfile();
        setupLocalVideo();
        joinChannel();
    }

    private void joinChannel() {
        // Asks the server for a channel token for this uid and room; the reply, id 2, makes the
        // actual joinChannel call.
        OkHttpUtils.post()//
                .url("https://www.music-class.example/Api/Teacher/GetClassToken")
                .addParam("uid",mUserId)
                .addParam("channelName",mRoomId)
                .id(2)
                .build()//
                .execute(new MyStringCallback());
    }

    private void setupLocalVideo() {
        // Renderer surface for the camera preview; uid 0 in the canvas below means the local user.
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        local_video_view_container.addView(surface);
        localUserView=surface;
        // Media-overlay z-order lets this surface draw above the remote video surface that it
        // overlaps.
        localUserView.setZOrderMediaOverlay(true);
        // Hidden render mode fills the view and crops whatever does not fit its aspect ratio.
        mRtcEngine.setupLocalVideo(new VideoCanvas(localUserView, VideoCanvas.RENDER_MODE_HIDDEN, 0));
        local_video_view_container.bringToFront();//置于顶层
        surface.bringToFront();
    }

    private void setupVideoProfile() {
        // Video is enabled and the music audio profile chosen before the preview starts; 960x720
        // at 15 fps in fixed portrait is what the student sends.
        mRtcEngine.enableVideo();
        mRtcEngine.setAudioProfile(Constants.AUDIO_PROFILE_MUSIC_HIGH_QUALITY, Constants.AUDIO_SCENARIO_GAME_STREAMING);
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_960x720,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
        ));
        // Starts the local preview before the channel is joined, so the student sees their own
        // picture while the token request is running.
        mRtcEngine.startPreview();
    }

    private void initializeAgoraEngine() {
        try {
            // mRtcEventHandler is a field initialiser, so it is already built when this runs. Any
            // failure here is rethrown as a RuntimeException, which stops the app.
            mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.agora_app_id), mRtcEventHandler);
            mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
            // Dual-stream mode also sends a low-quality stream that the receiving side can choose
            // instead.
            mRtcEngine.enableDualStreamMode(true);

            audio_manager=mRtcEngine.getAudioEffectManager();

            String path = FileUtil.getMetronomeMp3Path(StudentOneForOneActivity.this,"warning.mp3");
            // Loading the warning sound under id 20 now lets playWarning start it without reading
            // the file again.
            audio_manager.preloadEffect(20, path);

        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Resolves a Uri to a file path: a content Uri is queried for the media DATA column, a file
     * Uri gives its own path, and any other scheme, an empty result or a missing column gives
     * null.
     */
    private String getRealPath(Uri uri) {
        String path = null;
        if (null != uri) {
            String scheme = uri.getScheme();
            if (scheme.compareTo("content") == 0) {
                Cursor cursor = null;
                try {
                    cursor = this.getContentResolver().query(uri, null, null,
                            null, null);
                    if (null != cursor) {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            if (columnIndex > -1) {
                                path = cursor.getString(columnIndex);
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when the provider has
                    // no DATA column; the path then stays null and the cursor is still closed.
                    e.printStackTrace();
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
            } else if (scheme.compareTo("file") == 0) {
                path = uri.getPath();
            }
        }
        return path;
    }

    /**
     * Engine callbacks arrive on the engine's own thread, so each one that changes views hands its
     * work to the UI thread.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first decoded frame is what records the teacher's uid and so stops the
                    // idle-teacher countdown.
                    setupRemoteVideo(uid);
                }
            });
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the video view is removed; mRemoteUid keeps its last value.
                    onRemoteUserLeft();
                }
            });
        }

        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserVideoMuted(uid, muted);
                }
            });
        }

        // The engine calls this on its own thread, so the views are touched on the UI thread.
        // The touch listener maps each tap on the local preview to the camera's exposure point,
        // when the device supports that.
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    localUserView.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (mRtcEngine.isCameraExposurePositionSupported()) {
                                mRtcEngine.setCameraExposurePosition(event.getX(), event.getY());
                            }
                            return false;
                        }
                    });
                    local_video_view_container.bringToFront();
                }
            });
        }

        @Override
        public void onAudioEffectFinished(int soundId) {
            // Clears the in-use flag of whichever of the first four metronome sounds ended; the
            // warning effect, id 20, matches none of them.
            super.onAudioEffectFinished(soundId);
            // 取得完成通知后可以再播放音频
            if (soundId ==metroid) {
                ismetroidUsed=false;
            }

            if (soundId ==metroid2) {
                ismetroid2Used=false;
            }

            if (soundId ==metroid3) {
                ismetroid3Used=false;
            }

            if (soundId ==metroid4) {
                ismetroid4Used=false;
            }
        }
    };


    /**
     * Emptying the container lets setupRemoteVideo add a fresh view when the teacher's video is
     * decoded again.
     */
    private void onRemoteUserLeft() {
        if (remote_video_view_container!=null) {
            remote_video_view_container.removeAllViews();
        }
    }

    /**
     * Assumes the first child of the remote container is the tagged SurfaceView. Mute events for
     * any other uid are ignored, and so are those that come before the remote view is added.
     */
    private void onRemoteUserVideoMuted(int uid, boolean muted) {
        SurfaceView surfaceView = (SurfaceView) remote_video_view_container.getChildAt(0);
        Object tag = surfaceView == null ? null : surfaceView.getTag();
        if (tag != null && (Integer) tag == uid) {
            surfaceView.setVisibility(muted ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The uid is stored before the early return, so a repeat call still updates it. Only one
     * remote view is ever in the container, and its uid tag is what onRemoteUserVideoMuted matches
     * against.
     */
    private void setupRemoteVideo(int uid) {
        this.mRemoteUid=uid;
        ViewGroup container = remote_video_view_container;
        if (container.getChildCount() >= 1) {
            return;
        }
        remoteUserView = RtcEngine.CreateRendererView(getBaseContext());
        container.addView(remoteUserView);
        mRtcEngine.setupRemoteVideo(new VideoCanvas(remoteUserView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        remoteUserView.setTag(uid);
    }

    /**
     * Keeps the screen on for the whole lesson and copies the intent extras; a missing extra
     * leaves its field null.
     */
    private void initialBasicInfo() {
        //这个是防锁屏的
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent i = getIntent();
        String roomId = i.getStringExtra("room_id");
        String userId = i.getStringExtra("user_id");

        mRoomId = roomId;
        mUserId = userId;

        whiteUuid = i.getStringExtra("whiteUuid");
        roomToken = i.getStringExtra("whiteRoomToken");

        courseInfo=(CourseInfo) i.getSerializableExtra("courseInfo");

    }
    /**
     * Each call builds a new SDK instance on the same whiteboard view. Disabling image erase keeps
     * the eraser from removing inserted score images.
     */
    private void initWhite() {
        //配置信息
        WhiteSdkConfiguration configuration = new WhiteSdkConfiguration(
                DeviceType.touch,
                10,
                0.1
        );

        //初始化SDK
        final WhiteSdk whiteSdk = new WhiteSdk(whiteboardView, this, configuration);
        RoomParams roomParams = new RoomParams(whiteUuid,roomToken);
        roomParams.setDisableEraseImage(true);

        joinRoom(whiteSdk,roomParams);
    }

    /**
     * Binds the whiteboard tool buttons; the page arrows are raised so they stay tappable above
     * the board.
     */
    private void initWhiteFunction() {
        imv_pen = findViewById(R.id.imv_pen);
        imv_pen.setOnClickListener(this);
        imv_round = findViewById(R.id.imv_round);
        imv_round.setOnClickListener(this);
        imv_rub = findViewById(R.id.imv_rub);
        imv_rub.setOnClickListener(this);
        imv_word = findViewById(R.id.imv_word);
        imv_word.setOnClickListener(this);
        imv_upload = findViewById(R.id.imv_upload);
        imv_upload.setOnClickListener(this);
        imv_remove_score = findViewById(R.id.imv_remove_score);
        imv_remove_score.setOnClickListener(this);
        imv_whitescore = findViewById(R.id.imv_whitescore);
        imv_whitescore.setOnClickListener(this);
        arrow_left = findViewById(R.id.arrow_left);
        arrow_left.setOnClickListener(this);
        arrow_right = findViewById(R.id.arrow_right);
        arrow_right.setOnClickListener(this);
        arrow_left.bringToFront();
        arrow_right.bringToFront();
    }

    /**
     * Joins the room and, on success, stores it in whiteRoom; every tool method checks that field,
     * so until the promise resolves, or when the join fails, those methods do nothing.
     */
    private void joinRoom(WhiteSdk whiteSdk, RoomParams roomParams) {
        whiteSdk.joinRoom(roomParams, new AbstractRoomCallbacks() {

            @Override
            public void onPhaseChanged(RoomPhase phase) {
                //房间条件发生改变
                if (phase == RoomPhase.disconnected || phase == RoomPhase.disconnecting) {
                    if (ll_whiteboard.getVisibility() == View.VISIBLE) {
                        DisplayToast("当前网络状态差，白板正在尝试重新连接");
                        reconnect();
                    }
                }
            }

            @Override
            public void onRoomStateChanged(RoomState modifyState) {
                //房间状态改变
                setPageIndex();
            }
        }, new Promise<Room>() {
            @Override
            public void then(Room room) {
                whiteRoom=room;
                //设置默认画笔
                MemberState state = new MemberState();
                // Starts with the selector tool, so nothing is drawn until the student picks a
                // pen.
                state.setCurrentApplianceName("selector");
                whiteRoom.setMemberState(state);
                // Follower mode makes this view follow the host's view, and disabling camera
                // transform stops local pan and zoom.
                whiteRoom.setViewMode(ViewMode.Follower);
                whiteRoom.disableCameraTransform(true);
            }
            @Override
            public void catchEx(SDKError t) {
                //加入房间失败
                Log.d(TAG, "whiteSdk: " + t.getMessage());
            }
        });
    }
    //重新连接白板
    public void reconnect(){
        // Builds the new SDK and params before disconnecting, then rejoins only once the old room
        // reports it has disconnected; if the disconnect fails, no rejoin happens.
        WhiteSdkConfiguration configuration = new WhiteSdkConfiguration(
                DeviceType.touch,
                10,
                0.1
        );
        final WhiteSdk whiteSdk = new WhiteSdk(whiteboardView, this, configuration);
        RoomParams roomParams = new RoomParams(whiteUuid,roomToken);
        roomParams.setDisableEraseImage(true);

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

    /*##################### 响应控件事件 #############################*/
    private void changeWhiteBoard() {
        // The button's selected state is the open/closed flag. Closing disconnects the room;
        // opening builds a new SDK and joins again through initWhite.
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
            ll_whitepanelshape.bringToFront();//工具栏浮在白板上层
        }
    }

    /**
     * Toggles the more panel, using the button's selected state as the flag.
     */
    private void showMore() {
        if (imv_more.isSelected()) {
            imv_more.setSelected(false);
            ll_morepanelConstraintLayout.setVisibility(View.GONE);
        } else {
            imv_more.setSelected(true);
            ll_morepanelConstraintLayout.setVisibility(View.VISIBLE);
            ll_morepanelConstraintLayout.bringToFront();
        }
    }

    /**
     * Same toggle for the metronome panel.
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
     * Clears the highlight of the whiteboard tool buttons before a tool is switched on; the button
     * passed as view keeps its state, and the caller then selects it.
     */
    private void unselectAllWhiteFunction(View view) {
        if (view.getId()!=imv_pen.getId()) {
            imv_pen.setSelected(false);
        }
        if (view.getId()!=imv_round.getId()) {
            imv_round.setSelected(false);
        }
        if (view.getId()!=imv_rub.getId()) {
            imv_rub.setSelected(false);
        }
        if (imv_word.getId()!=view.getId()) {
            imv_word.setSelected(false);
        }
        if (view.getId()!=imv_upload.getId()) {
            imv_upload.setSelected(false);
        }
        if (view.getId()!=imv_remove_score.getId()) {
            imv_remove_score.setSelected(false);
        }
        if (view.getId()!=imv_whiteboard.getId()) {
            imv_whitescore.setSelected(false);
        }
    }
    /**
     * The selector appliance draws nothing; it is what each tool falls back to when toggled off.
     */
    private void setSelector() {
        MemberState state = new MemberState();
        state.setCurrentApplianceName("selector");
        if (whiteRoom!=null) {
            whiteRoom.setMemberState(state);
        }
    }

    /**
     * Closing the pen hides the panel and returns to the selector; opening applies the stored pen
     * first, then shows the panel above the mask so that a tap outside dismisses it.
     */
    private void showPenPanel() {
        if (imv_pen.isSelected()) {
            imv_pen.setSelected(false);
            ll_penpanel.setVisibility(View.INVISIBLE);
            setSelector();
        } else {
            justSetPen();
            unselectAllWhiteFunction(imv_pen);//design右侧的功能都不选
            imv_pen.setSelected(true);
            ll_penpanel.setVisibility(View.VISIBLE);
            ll_mask.setVisibility(View.VISIBLE);
            ll_mask.bringToFront();
            ll_penpanel.bringToFront();
        }
    }
    /**
     * Maps penColor to RGB (1 red, 2 yellow, 3 blue, anything else red) and penStyle to a width: 0
     * is stored back as 1, 1 gives 1.0, 2 gives 1.5*2 = 3.0 and 3 gives 4.5.
     */
    private void justSetPen() {
        int[] color = new int[] {255, 0, 0};  //78, 157, 242 blue  //245, 222, 50 yellow //255, 0, 0 red
        switch (penColor) {
            case 1:
                color = new int[] {255, 0, 0};
                break;
            case 2:
                color = new int[] {245, 222, 50};
                break;
            case 3:
                color = new int[] {78, 157, 242};
                break;
        }

        // The fallback is written back to the field, and setPenStyle only stores 1 to 3, so after
        // the first pen use penStyle is never 0 again.
        if (penStyle==0) penStyle =1;
        Double rate = 1d;
        if (penStyle>1) rate=1.5 * penStyle;
        if (whiteRoom != null) {
            imv_pen.setSelected(true);
            MemberState state = new MemberState();
            state.setCurrentApplianceName("pencil");
            state.setStrokeColor(color);
            state.setStrokeWidth(rate);
            whiteRoom.setMemberState(state);
        }
    }
    /**
     * Same mapping as justSetPen, but it first clears the other tool highlights; it runs whenever
     * a colour or width button is tapped.
     */
    private void setPen() {
        unselectAllWhiteFunction(imv_pen);//design右侧的功能都不选

        int[] color = new int[] {255, 0, 0};  //78, 157, 242 blue  //245, 222, 50 yellow //255, 0, 0 red
        switch (penColor) {
            case 1:
                color = new int[] {255, 0, 0};
                break;
            case 2:
                color = new int[] {245, 222, 50};
                break;
            case 3:
                color = new int[] {78, 157, 242};
                break;
        }

        if (penStyle==0) penStyle =1;
        Double rate = 1d;
        if (penStyle>1) rate=1.5 * penStyle;
        if (whiteRoom != null) {
            imv_pen.setSelected(true);
            MemberState state = new MemberState();
            state.setCurrentApplianceName("pencil");
            state.setStrokeColor(color);
            state.setStrokeWidth(rate);
            whiteRoom.setMemberState(state);
        }
    }
    /**
     * Toggles the ellipse tool, drawn in red with width 3; without a joined room the tap is
     * ignored and the button does not change.
     */
    private void setPenRound() {
        if (whiteRoom != null) {
            if (imv_round.isSelected()) {
                imv_round.setSelected(false);
                setSelector();
            } else {
                unselectAllWhiteFunction(imv_round);//design右侧的功能都不选
                imv_round.setSelected(true);
                MemberState state = new MemberState();
                state.setCurrentApplianceName("ellipse");
                int[] color = new int[]{255, 0, 0};  //red
                state.setStrokeColor(color);
                state.setStrokeWidth(3d);
                whiteRoom.setMemberState(state);
            }
        }
    }
    /**
     * Toggles the eraser; with a room joined, switching it off returns to the selector.
     */
    private void setRub() {
        unselectAllWhiteFunction(imv_rub);//design右侧的功能都不选
        if (whiteRoom != null) {
            if (imv_rub.isSelected()) {
                imv_rub.setSelected(false);
                setSelector();
            } else {
                unselectAllWhiteFunction(imv_rub);//design右侧的功能都不选
                imv_rub.setSelected(true);
                MemberState state = new MemberState();
                state.setCurrentApplianceName("eraser");
                whiteRoom.setMemberState(state);
            }
        }
    }
    /**
     * Toggles the text tool with red text of size 40.
     */
    private void setInputWord() {
        if (whiteRoom != null) {
            if (imv_word.isSelected()) {
                imv_word.setSelected(false);
                setSelector();
            } else {
                unselectAllWhiteFunction(imv_word);//design右侧的功能都不选
                imv_word.setSelected(true);
                MemberState state = new MemberState();
                state.setCurrentApplianceName("text");
                int[] color = new int[]{255, 0, 0};  //red
                state.setStrokeColor(color);
                state.setTextSize(40d);
                whiteRoom.setMemberState(state);
            }
        }
    }
    /**
     * Without storage permission it asks under request code 1 and stops there; the album opens on
     * a later tap once the permission is granted.
     */
    private void setUpload() {
        //弹出导航栏目，并选择选择文件方式
        unselectAllWhiteFunction(imv_upload);//design右侧的功能都不选
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //如果没有写sd卡权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }else{
            openAlbum();
        }
    }

    /**
     * Opens the multi-select image picker with a camera entry; the chosen paths come back to
     * onActivityResult under REQUEST_CODE.
     */
    private void openAlbum() {
        //使用第三方图库
        ImageSelector.builder()
                .useCamera(true) // 设置是否使用拍照
                .setSingle(false)  //设置是否单选
                .setMaxSelectCount(0) // 图片的最大选择数量
                .start(this, REQUEST_CODE); // 打开相册

    }

    private void showFinishScreenShot() {
        Toast.makeText(this, "已保存当前截图，可在相册查看", Toast.LENGTH_LONG).show();
    }

    /**
     * Sends each file as its own multipart part, named mFile0, mFile1 and so on, with the map key
     * as the file name. HashMap order is unspecified, so part numbers need not follow selection
     * order. The reply's data is a pipe-separated list of uploaded image addresses, and each one
     * becomes a new whiteboard page.
     */
    private void postAllImages(HashMap<String, File> fileMap) {

        PostFormBuilder form = OkHttpUtils.post();
        int k = 0;
        for (String key:fileMap.keySet()) {
            File f=fileMap.get(key);
            form.addFile("mFile"+k, key, f);
            k++;
        }

        Map<String, String> headers=new HashMap<>();
        headers.put("Content-Disposition","form-data;filename=enctype");
        form.url("https://www.music-class.example/api/Student/UploadScoreFile")
                .headers(headers)
                .build()//
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Response response, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Gson gson=new Gson();
                        try {
                            // A malformed reply is caught below and dropped, so only a reply that
                            // parses but has no data shows the error toast.
                            JsonResult<String> result=gson.fromJson(response,new TypeToken<JsonResult<String>>(){}.getType());
                            if (result!=null&&result.getData()!=null){
                                String files=result.getData();
                                if(files!=null) {
                                    String[] fileList=files.split("\\|");
                                    for (int i=0;i<fileList.length;i++){
                                        String src=fileList[i];
                                        String uid =HashmapUtil.getUid();
                                        insertNewScene(uid,src);
                                    }
                                }
                            } else {
                                Toast.makeText(StudentOneForOneActivity.this, "上传图片出错", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JsonSyntaxException e) {

                        }
                    }
                });
    }

    /**
     * Loads the image as a bitmap only to learn its pixel size, which the page needs. The scene
     * goes in at index 0 of the page directory and the board switches to it, so new pages sit in
     * front. If no room is joined when the image arrives, the page is dropped.
     */
    public void insertNewScene(final String finalScenename, final String finalSrc) {

        // The application context keeps the load from being tied to this activity's lifecycle.
        Glide.with(this.getApplicationContext()).asBitmap().load(finalSrc).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                Double pptWidth = Double.parseDouble(""+resource.getWidth());
                Double pptheight = Double.parseDouble(""+resource.getHeight());
                Log.d(TAG, "onResourceReady: "+pptWidth+":"+pptheight);

                PptPage ppt=new PptPage(finalSrc,pptWidth,pptheight);
                Scene scene =new Scene();
                scene.setPpt(ppt);
                scene.setName(finalScenename);
                if (whiteRoom!=null) {
                    whiteRoom.putScenes("/ppt", new Scene[]{scene}, 0);
                    whiteRoom.setScenePath(SCENE_DIR+"/"+finalScenename);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches by request code: camera photo, system picker, multi-image selector and screen
        // capture.
        switch (requestCode){
            case TAKE_PHOTO:
                if(resultCode==RESULT_OK){
                    try{
                        //取出imageUri存着的专属图片
                        Bitmap bitmap=BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
                    }catch (FileNotFoundException e){
                        e.printStackTrace();
                    }
                }
                break;
            case CHOOSE_PHOTO:
                is_open_album=true;
                if(resultCode==RESULT_OK){
                    //判断手机系统版本号
                    if (Build.VERSION.SDK_INT >= 19){
                        //4.4以上系统使用这个方法处理图片
                        handleImageOnKitKat(data);
                    }else {
                        //4.4以下系统使用这个方法处理图片
                        handleImageBeforeKitKat(data);
                    }
                }
                break;
            case REQUEST_CODE://这个是选择图集的request

                // A cancelled selector returns no data, and nothing is uploaded.
                if (data==null) {
                    return;
                }
                ArrayList<String> images = data.getStringArrayListExtra("select_result");
                //判断图片信息
                HashMap<String, File> filedata = new HashMap<>();
                if (images != null) {
                    for (int i=0; i<images.size(); i++) {
                        // Each entry is keyed by HashmapUtil.getUid() plus .jpeg, and
                        // postAllImages uses that key as the upload file name.
                        String imgid =HashmapUtil.getUid();
                        imgid+=".jpeg";
                        try {
                            File tagpic =ImageUtils.compressImage(images.get(i),this);
                            Bitmap curbitmap=BitmapFactory.decodeFile(images.get(i));
                            filedata.put(imgid,tagpic);
                        } catch (Exception e) {
                            // A failed compression only skips that image; the others are still
                            // uploaded, and the post is sent even if the map ends up empty.
                            DisplayToast("上传图片失败");
                        }
                    }
                    postAllImages(filedata);
                }
                break;
            case REQUEST_MEDIA_PROJECTION:
                if (resultCode==RESULT_OK) {
                    if (data!=null) {
                        // Shotter takes the screen-capture grant carried in data, and the toast
                        // appears once its capture finishes.
                        Shotter shotter = new Shotter(this, data);
                        shotter.startScreenShot(new Shotter.OnShotListener() {
                            @Override
                            public void onFinish() {
                                showFinishScreenShot();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    private void diaplayImage(String imagePath){

    }

    @Override
    protected void initView() {
    }

    private void initialTopView() {
    }

    /**
     * Returns the DATA column of the first row that matches selection, or null when the query
     * gives no cursor or no rows.
     */
    private String getImagePath(Uri uri,String selection){
        String path = null;
        Cursor cursor = getContentResolver().query(uri,null,selection,null,null);
        if(cursor != null){
            if(cursor.moveToFirst()){
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Turns a picker Uri into a file path: media document ids have the form type:id, and the part
     * after the colon selects the image row; download document ids are numeric and are appended to
     * the public downloads Uri; plain content and file Uris are resolved directly.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleImageOnKitKat(Intent data){
        String imagePath = null;
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(this,uri)){
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())){
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID+"="+id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,selection);
            }else if("com.android.providers.downloads.documents".equals(uri.getAuthority())){
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),Long.valueOf(docId));
                imagePath = getImagePath(contentUri,null);
            }
        }else if("content".equalsIgnoreCase(uri.getScheme())){
            imagePath = getImagePath(uri,null);
        }else if("file".equalsIgnoreCase(uri.getScheme())){
            imagePath = uri.getPath();
        }
        diaplayImage(imagePath);
    }

    private void handleImageBeforeKitKat(Intent data){
        Uri uri = data.getData();
        // Before API 19 the picker returns a plain content Uri that can be queried directly.
        String imagePath = getImagePath(uri,null);
        diaplayImage(imagePath);
    }

    /**
     * Asks first, then removes the scene at the current path; without a joined room the tap does
     * nothing.
     */
    private void setRemoveScore() {
        if (whiteRoom != null) {
            DialogUIUtils.showMdAlert(this, "提示", "确定要删除当前乐谱吗?", new DialogUIListener() {
                @Override
                public void onPositive() {
                    String scenePath = whiteRoom.getSceneState().getScenePath();
                    whiteRoom.removeScenes(scenePath);
                }
                @Override
                public void onNegative() {
                }
            }).setBtnColor(R.color.colorBlack,R.color.colorBlack,R.color.colorBlack).show();
        }
    }

    private void setWhiteScore() {
        if (whiteRoom!=null) {
            DialogUIUtils.showMdAlert(this, "提示","确定要插入空白乐谱吗?", new DialogUIListener() {
                @Override
                public void onPositive() {
                    // A random UUID with the dashes removed, 32 hex characters, gives each blank
                    // page its own scene name.
                    String uid = UUID.randomUUID().toString().replaceAll("-", "");
                    insertNewScene(uid,"https://www.music-class.example/files/score/score.jpg");
                }

                @Override
                public void onNegative() {
                }
            }).setBtnColor(R.color.colorBlack,R.color.colorBlack,R.color.colorBlack).show();
        }
    }

    /**
     * Shows a 1-based position and a count. Example: index 2 of 5 scenes shows 3/5; an index of -1
     * falls back to the last scene, so with 4 scenes it shows 4/4; a count of 0 is shown as 1.
     */
    private void setPageIndex() {
        if (whiteRoom!=null) {
            String pageIndexStr="";
            int pageIndex = whiteRoom.getSceneState().getIndex();
            int pageCount = whiteRoom.getSceneState().getScenes().length;
            if (pageIndex < 0) {
                pageIndex = whiteRoom.getScenes().length - 1;
            }
            pageIndex = pageIndex + 1;
            if (pageCount == 0) {
                pageCount = 1;
            }
            pageIndexStr=pageIndex+"/"+pageCount;
            txt_pageIndex.setText(pageIndexStr);
        }
    }

    /**
     * Steps back one page and wraps: from index 0 with 3 scenes it goes to index 2. The counter
     * updates once the SDK confirms the change.
     */
    public void showLastPage() {
        if (whiteRoom!=null) {
            int curIndex = whiteRoom.getSceneState().getIndex() - 1;
            if (curIndex < 0) {
                curIndex = whiteRoom.getScenes().length - 1;
            }
            whiteRoom.setSceneIndex(curIndex, new Promise<Boolean>() {
                @Override
                public void then(Boolean aBoolean) {
                    setPageIndex();
                }
                @Override
                public void catchEx(SDKError t) {
                }
            });
        }
    }

    /**
     * Steps forward and wraps: from index 2 of 3 scenes it goes back to 0.
     */
    public void showNextPage() {
        if (whiteRoom!=null) {
            int curIndex = whiteRoom.getSceneState().getIndex() + 1;
            if (curIndex >= whiteRoom.getSceneState().getScenes().length) {
                curIndex = 0;
            }
            whiteRoom.setSceneIndex(curIndex, new Promise<Boolean>() {
                @Override
                public void then(Boolean aBoolean) {
                    setPageIndex();
                }
                @Override
                public void catchEx(SDKError t) {
                }
            });
        }
    }

    /**
     * Finishing after confirmation leaves the teardown and the leave-time report to onDestroy.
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
                })
                .build()
                .show();
    }

    /**
     * The selected state means the camera is off. Each branch asks first: confirming flips the
     * stream, the button and the preview's visibility, but only when the engine exists, while
     * cancelling sets the button back to the state it already had.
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
                                local_video_view_container.setVisibility(View.VISIBLE);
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
                            if (mRtcEngine!=null) {
                                mRtcEngine.muteLocalVideoStream(true);
                                imv_camera.setSelected(true);
                                local_video_view_container.setVisibility(View.INVISIBLE);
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
     * Same confirm-then-toggle pattern for the microphone; only the audio stream and the button
     * change.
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
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            imv_mutemicro.setSelected(true);
                        }
                    })
                    .build()
                    .show();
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
                            if (mRtcEngine!=null) {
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
    private void changeCamera() {
        // Switches between the front and back cameras; nothing happens before the engine exists.
        if (mRtcEngine!=null) {mRtcEngine.switchCamera();}
    }
    /**
     * Flips the remote mirror parameter together with the remote render mode. Without an engine
     * only the button changes.
     */
    private void doMirrow() {
        if (imv_mirrow.isSelected()) {
            imv_mirrow.setSelected(false);
            if (mRtcEngine != null) {
                mRtcEngine.setParameters("{\"che.video.enableRemoteViewMirror\":false}");
                // mRemoteUid is still -1 if no teacher video has been decoded yet.
                mRtcEngine.setRemoteRenderMode(mRemoteUid,VideoCanvas.RENDER_MODE_FIT,Constants.VIDEO_MIRROR_MODE_DISABLED);
            }
        } else{
            imv_mirrow.setSelected(true);
            if (mRtcEngine != null) {
                mRtcEngine.setParameters("{\"che.video.enableRemoteViewMirror\":true}");
                mRtcEngine.setRemoteRenderMode(mRemoteUid,VideoCanvas.RENDER_MODE_FIT,Constants.VIDEO_MIRROR_MODE_ENABLED);
            }
        }
    }

    /**
     * Captures the window's decor view and writes it to one fixed file in external storage,
     * replacing any earlier screenshot. A write failure is shown in a toast.
     */
    private void screenshots() {
        //获取当前屏幕内容，UI元素，状态栏的截图
        View viewObj = getWindow().getDecorView();
        viewObj.setDrawingCacheEnabled(true);//允许缓存
        viewObj.buildDrawingCache();//刷新缓存
        Bitmap bitmap = Bitmap.createBitmap(viewObj.getDrawingCache());//获取bitmap
        if(null !=bitmap){
            try {
                String path = Environment.getExternalStorageDirectory().getPath()+File.separator+"screenshot.png";
                File f = new File(path);
                try (FileOutputStream fileOutputStream = new FileOutputStream(f)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);//存入文件
                    fileOutputStream.flush();
                }
                Toast.makeText(thisActivity, "截图已保存", Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                Toast.makeText(thisActivity, "截图保存失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    /***
     * 重现
     */
    private void replayActivity(){
        // Refuses once the end countdown has started; otherwise it resets both counters, so the
        // idle and end countdowns start over as on a fresh entry.
        if (iscloseRoom2!=-1) {
            Toast.makeText(thisActivity,"教学已结束不可重置", Toast.LENGTH_SHORT).show();
            return;
        }
        iscloseRoom=-1;
        iscloseRoom2=-1;
        // Rerunning onCreate schedules the timer tasks, registers the message listener and joins
        // the channel again, so the previous ones are ended first.
        timerShowClass.cancel();
        timerUploadStudentInfo.cancel();
        timerOverClass.cancel();
        timerShowClass = new Timer();
        timerUploadStudentInfo = new Timer();
        timerOverClass = new Timer();
        mChatManager.unregisterListener(mClientListener);
        leaveChannel();
        RtcEngine.destroy();
        mRtcEngine = null;
        onCreate(null);
    }

    @Override
    public void onClick(View view) {
        // Container rows forward to their icon through callOnClick, so a tap on either one runs
        // the same branch. The colour buttons map red to 1, yellow to 2 and blue to 3.
        switch (view.getId()) {
            case R.id.imv_ring:
                screenshots();
                break;
            case R.id.imv_whiteboard:
                changeWhiteBoard();
                break;
            case R.id.imv_more:
                showMore();
                break;
            case R.id.txt_overclass:
                leaveRoom();
                break;

            case R.id.ll_stopcamera:imv_camera.callOnClick();break;
            case R.id.imv_camera:
                stopCamera();
                break;
            case R.id.ll_mutemicro:imv_mutemicro.callOnClick();break;
            case R.id.imv_mutemicro:
                stopMicro();
                break;

            case R.id.ll_mirrow:imv_mirrow.callOnClick();break;
            case R.id.imv_mirrow:
                doMirrow();
                break;
            case R.id.imv_switch://切换摄像头
                changeCamera();
                break;

            case R.id.ll_metronome:
                setMetronome();
                break;

            case R.id.ll_pen:imv_pen.callOnClick();break;
            case R.id.imv_pen:
                showPenPanel();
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

            case R.id.ll_round:imv_round.callOnClick();break;
            case R.id.imv_round:
                setPenRound();
                break;
            case R.id.ll_rub:imv_rub.callOnClick();break;
            case R.id.imv_rub:
                Log.d(TAG, "onClick: ");
                setRub();
                break;
            case R.id.ll_word:imv_word.callOnClick();break;
            case R.id.imv_word:
                setInputWord();
                break;

            case R.id.imv_remove_score:
                setRemoveScore();
                break;
            case R.id.imv_upload:
                setUpload();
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
            case R.id.ll_morepanelConstraintLayoutStudent:
                ll_morepanelConstraintLayout.setVisibility(View.GONE);
                imv_more.setSelected(false);
                break;
            case R.id.imv_replay:
                replayActivity();
                break;
            case R.id.ll_more:imv_more.callOnClick();break;
            case R.id.ll_switch:imv_switch.callOnClick();break;
            case R.id.imv_moveup:moveUpWhiteboard();break;
        }
    }
    ImageView imv_pen,imv_round,imv_rub,imv_word,imv_whiteboard,imv_ring;
    TextView imv_upload,imv_remove_score,imv_whitescore;
    ImageView imv_camera,imv_mutemicro,imv_mirrow,imv_switch,imv_more;
    ImageView imv_redpen,imv_bluepen,imv_yellowpen,imv_smallpen,imv_middlepen,imv_largepen,imv_minus,imv_plus,imv_play,imv_pause;
    TextView imv_moveup,imv_movedown;
    ImageView imv_metronome;
    ImageButton arrow_left,arrow_right;
    LinearLayout ll_penpanel,ll_whiteboard_toolbox,ll_morepanel;
    ConstraintLayout ll_morepanelConstraintLayout;
    LinearLayout ll_mask;//选择笔，画笔的遮罩层
    ConstraintLayout ll_whiteboard;
    ConstraintLayout ll_whitepanelshape;//控制画笔/撤销/页的主功能操作
    ConstraintLayout ll_pen,ll_rub,ll_word,ll_round,ll_more,ll_switch;
    ConstraintLayout ll_stopcamera,ll_mutemicro,ll_metronome,ll_page,ll_mirrow;
    LinearLayout ll_class_toolbox;
    TextView txt_teacherName,txt_showtime,txt_overclass,txt_pageIndex;
    /**
     * Video containers; the local one is brought to the front again at several points so the
     * preview stays above the remote video.
     */
    ZoomFrameLayout remote_video_view_container,local_video_view_container;
    ImageView imv_replay;

    /**
     * Each tap raises the whiteboard toolbox by 20 pixels, e.g. from y 300 to 280 and then 260;
     * the 1.1 vertical scale is set rather than multiplied, so it does not grow with repeated
     * taps.
     */
    private void moveUpWhiteboard() {
        ll_whiteboard_toolbox.setScaleY(1.1f);
        ll_whiteboard_toolbox.setY(ll_whiteboard_toolbox.getY()-20f);
        ll_whiteboard_toolbox.requestLayout();
    }

    //按下时记录触点，移动时让视图随手指纵向移动
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true for every event keeps the gesture with this view, which is what lets the
        // move events arrive after the down.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mRemoteTouchPointMap.put(view, new int[]{
                        (int) motionEvent.getRawX(),
                        (int) motionEvent.getRawY()
                });
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the vertical step is applied, and a move with no recorded down is ignored.
                // Example: a down at raw y 500, then moves to 520 and 530, shift the view by 20
                // and then by 10, because the stored point is replaced after each step.
                int[] movePoint = mRemoteTouchPointMap.get(view);
                if (movePoint != null) {
                    int deltaX = (int) motionEvent.getRawX() - movePoint[0];
                    int deltaY = (int) motionEvent.getRawY() - movePoint[1];

                    int getPointY = (int) view.getY();
                    int w = remoteUserView.getWidth();
                    int h = remoteUserView.getHeight();
                    view.setY(getPointY + deltaY);
                    view.getParent().requestLayout();

                    movePoint[0] = (int) motionEvent.getRawX();
                    movePoint[1] = (int) motionEvent.getRawY();
                    mRemoteTouchPointMap.put(view, movePoint);
                }
                break;
        }
        return true;
    }

    /**
     * Handles replies to the plain requests by their id: 2 joins the call with the returned token,
     * 8 may start the end countdown and 10 closes the screen; 9 and any other id are ignored, and
     * errors are only printed.
     */
    public class MyStringCallback extends StringCallback {
        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            System.out.println("response");
        }
        @Override
        public void onResponse(String response, int id) {
            Gson gson=new Gson();
            System.out.println("responseid"+id);
            switch (id){
                case 2:
                    JsonResult<String> result=gson.fromJson(response,new TypeToken<JsonResult<String>>(){}.getType());
                    if (mRtcEngine!=null) {
                        // The token is the reply's data; the uid must parse as an int, or this
                        // throws NumberFormatException.
                        mRtcEngine.joinChannel(result.getData(), mRoomId, "Extra Optional Data", Integer.parseInt(mUserId));
                    }
                    break;
                case 8:
                    JsonResult<Integer> resultStatus=gson.fromJson(response,new TypeToken<JsonResult<Integer>>(){}.getType());
                    if (resultStatus!=null) {
                        System.out.println("classStatus"+resultStatus.getData().toString());
                        // Only the first reply with result code 0 and status 0 starts the
                        // countdown; later ones see iscloseRoom2 at 0 or more and change nothing.
                        if (resultStatus.getResultCode()==0&&resultStatus.getData()==0&&iscloseRoom2==-1) {
                            iscloseRoom2 = 0;
                            Toast.makeText(thisActivity,"课程结束时间已到，将在5分钟后自动退出课堂", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 10://离开教室上传事件
                    finish();
                    break;
            }
        }
    }

    /**
     * 接收消息事件.
     *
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

        /**
         * Peer messages arrive on the RTM thread and go to doMessageWork on the UI thread, where
         * the warning sound is started.
         */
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
        public void onPeersOnlineStatusChanged(Map<String, Integer> map) {

        }

        @Override
        public void onTokenExpired() {

        }
    }
}
