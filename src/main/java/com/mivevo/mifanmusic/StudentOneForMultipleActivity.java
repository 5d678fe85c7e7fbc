/*
 * Runs a student's screen in a multi-student music class: RTC video, an optional shared
 * whiteboard, and RTM text commands. onCreate reads the intent extras that later steps depend on:
 * the room id names the RTC channel and is also the uid whose video is shown, the course id names
 * the RTM channel, and the whiteboard uuid and token pick the board. RTM messages reach
 * doMessageWork, which can swap to a private board, resize video encoding, mute the teacher or
 * play a warning. Three Timers drive a class clock, a per-minute attendance report and a
 * five-minute status poll that warns and then closes; onDestroy tears everything down.
 */
package com.mivevo.mifanmusic;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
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
import com.mivevo.mifanmusic.entity.StudentCourseInfo;
import com.mivevo.mifanmusic.Extend.Constants;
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
 * Acts as the click listener for the toolbar and whiteboard controls; the ll_* containers forward
 * their clicks to the matching icon, so each action has a single code path in onClick.
 */
public class StudentOneForMultipleActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private static final String LOG_TAG = TeacherOneForOneActivity.class.getSimpleName();
    /**
     * Request code for the three-permission request made by checkSelfPermission;
     * onRequestPermissionsResult starts the RTC engine only for this code.
     */
    private static final int PERMISSION_REQ_ID = 22;
    /**
     * Message codes for handler: COMPLETED ticks the class clock, CLASSOVERWARN shows the
     * end-of-class toast, CLASSOVER logs out of RTM and reports the leave time.
     */
    private static final int CLASSOVERWARN=1;
    private static final int CLASSOVER =2;
    private static final int COMPLETED =0;


    /**
     * Order matters: onCreate and onRequestPermissionsResult check entries 0, 1 and 2 by index,
     * and all three must be granted before the RTC engine starts.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Uid of the remote user whose video view was last set up; -1 until setupRemoteVideo runs.
     */
    private int mRemoteUid = -1;
    /**
     * Last raw touch point per dragged view, written on ACTION_DOWN and advanced on each
     * ACTION_MOVE, so each move applies only the change since the previous event.
     */
    private HashMap<View, int[]> mRemoteTouchPointMap = new HashMap<>();
    /**
     * Holds the room_id extra: it is the RTC channel name, a query value for several backend
     * calls, and, parsed as an int, the uid treated as the teacher, so it must be a numeric
     * string.
     */
    public String mRoomId="";
    /**
     * From the user_id extra; parsed with Integer.parseInt when joining the RTC channel, so it
     * must be numeric.
     */
    private String mUserId="";


    private RtcEngine mRtcEngine;
    private RtmClient mRtmClient;
    private RtmChannel mRtmChannel;
    /**
     * Folder under which uploaded and blank score pages are inserted as whiteboard scenes.
     */
    final String SCENE_DIR = "/ppt";


    /**
     * Whiteboard credentials; they start as the intent's course board and are replaced by
     * doMessageWork when the class switches between list and single mode.
     */
    private String whiteUuid;
    private String roomToken;
    /**
     * Set only asynchronously when a whiteboard join succeeds, so every tool method checks it for
     * null before use.
     */
    Room whiteRoom;
    private WhiteboardView whiteboardView;
    ZoomFrameLayout local_video_view_container;
    public SurfaceView localUserView;
    private SurfaceView remoteUserView;

    /**
     * 0 is list mode (course board, 180x180 video), 1 is single mode (private board, 640x480
     * video); set by doMessageWork and read by changeClassMode.
     */
    private Integer classMode = 0;

    private ChatManager mChatManager;
    private RtmClientListener mClientListener;

    /**
     * penColor: 1 red, 2 yellow, 3 blue, 0 not yet chosen and drawn as red. penStyle: 1 small, 2
     * middle, 3 large, and 0 is treated as 1 when a pen is applied.
     */
    int penColor=0;
    int penStyle=0;

    /**
     * Each Timer runs its tasks on its own background thread, so view updates go through handler;
     * all three are cancelled in onDestroy.
     */
    Timer timerShowClass = new Timer();
    Timer timerUploadStudentInfo = new Timer();
    Timer timerOverClass = new Timer();


    private CourseInfo courseInfo;


    TextView txt_showtime;
    ZoomFrameLayout remote_video_view_container;
    ImageView imv_camera,imv_mutemicro,imv_switch,imv_mirrow;

    ImageView imv_more;
    LinearLayout ll_morepanel;

    ConstraintLayout ll_word,ll_more,ll_stopcamera,ll_mutemicro,ll_switch,ll_mirrow;

    TextView txt_teacherName;
    /**
     * Set by the first poll that reports room status 0; the next poll that still reports 0 closes
     * the screen, giving one five-minute warning interval.
     */
    private Boolean forceClose=false;


    /**
     * Class clock counters shown as mm:ss; classMinute is seeded in initTopPanel from the class
     * start time, while classSecond starts at 0.
     */
    private int classSecond=0;
    private int classMinute=0;

    /**
     * 文件获取
     */
    public static final int TAKE_PHOTO = 1;
    /**
     * Request codes for onActivityResult: CHOOSE_PHOTO for a gallery pick, REQUEST_CODE for the
     * multi-image selector, REQUEST_MEDIA_PROJECTION for a screen capture grant.
     */
    public static final int CHOOSE_PHOTO = 2;
    private static final int REQUEST_CODE = 17;
    public static final int REQUEST_MEDIA_PROJECTION = 10387;
    private Uri imageUri;//拍照使用的uri

    /**
     * Effect manager of the RTC engine, set in initializeAgoraEngine; it is null until then, so
     * playWarning checks it.
     */
    IAudioEffectManager audio_manager;
    /**
     * Sound ids matched in onAudioEffectFinished; ids 1 to 4 clear the matching ismetroid*Used
     * flag when that effect ends.
     */
    int metroid=1;
    int metroid2=2;
    int metroid3=3;
    int metroid4=4;

    int metroid5=5;
    int metroid6=6;
    int metroid7=7;
    int metroid8=8;

    int metroid9=9;
    int metroid10=10;
    int metroid11=11;
    int metroid12=12;

    int lastmetroid=0;

    /**
     * Busy flags for effect ids 1 to 4, cleared when the RTC engine reports that the effect
     * finished.
     */
    boolean ismetroidUsed=false;
    boolean ismetroid2Used=false;
    boolean ismetroid3Used=false;
    boolean ismetroid4Used=false;

    /**
     * Set whenever a CHOOSE_PHOTO result arrives, whatever the result code.
     */
    private boolean is_open_album=false;

    TextView txt_overclass;

    /**
     * Lets the Handler and RTC callbacks reach the activity, where this would mean the anonymous
     * inner object.
     */
    StudentOneForMultipleActivity thisActivity;

    /**
     * Private whiteboard credentials from the id 20 reply; until it arrives, SingleMode keeps the
     * current board.
     */
    private StudentCourseInfo privateWhiteInfo;


    /**
     * Advances the clock by one second and formats it as mm:ss; called once per COMPLETED message.
     * Example: at 03:59 classSecond becomes 60, which rolls over to classMinute 4 and classSecond
     * 0, returned as "04:00". Only values below 10 get a leading zero, so 125 minutes shows as
     * "125:00".
     */
    private String getClassTime(){
        classSecond+=1;
        if(classSecond>59){
            classMinute++;
            classSecond=0;
        }

        String strMinute=classMinute+"";
        String strSecond=classSecond+"";

        if(classSecond<10){
            strSecond="0"+classSecond;
        }

        if(classMinute<10){
            strMinute="0"+classMinute;
        }
        return strMinute+":"+strSecond;

    }

    private Lock messageListLock = new ReentrantLock();
    /**
     * Created on the main thread with no Looper argument, so handleMessage runs on the UI thread;
     * the Timer tasks post here because they run on background threads and cannot touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == COMPLETED) {
                String timestr = getClassTime();
                txt_showtime.setText(timestr);
            }
            else if(msg.what ==CLASSOVERWARN){
                Toast.makeText(thisActivity, "课程结束时间已到，将在5分钟后自动退出课堂", Toast.LENGTH_LONG).show();
            }
            else if(msg.what ==CLASSOVER){
                // Reports the leave time and logs the RTM client out; the RTC channel and the
                // timers stay until onDestroy.
                leaveAndReleaseChannel();
            }


        }
    };

    ImageView imv_whiteboard;
    ConstraintLayout ll_whiteboard,ll_page;
    LinearLayout ll_class_toolbox;
    LinearLayout ll_mask;
    LinearLayout ll_penpanel;


    /**
     * Binds views and listeners; it must run before initialViewLayer and initWhiteFunction, which
     * use the views found here. Most controls route to onClick, while the mask, metronome buttons
     * and seek bar get their own inline listeners.
     */
    @Override
    protected void findViewById() {
        imv_whiteboard = (ImageView) findViewById(R.id.imv_whiteboard);
        imv_whiteboard.setOnClickListener(this);
        ll_whiteboard = (ConstraintLayout) findViewById(R.id.ll_whiteboard);
        ll_class_toolbox = (LinearLayout) findViewById(R.id.ll_class_toolbox);
        ll_mask = (LinearLayout) findViewById(R.id.ll_mask);
        // Tapping the mask hides the pen panel, the more panel and the mask itself, so it works as
        // a tap-outside-to-close layer.
        ll_mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_mask.setVisibility(View.INVISIBLE);
                ll_penpanel.setVisibility(View.INVISIBLE);
                ll_morepanel.setVisibility(View.INVISIBLE);
            }
        });

        ll_whitepanelshape=(ConstraintLayout) findViewById(R.id.ll_whitepanelshape);
        ll_whiteboard_toolbox=(LinearLayout) findViewById(R.id.ll_whiteboard_toolbox);

        whiteboardView = (WhiteboardView) findViewById(R.id.whiteboardview);


        imv_more = (ImageView) findViewById(R.id.imv_more);
        imv_more.setOnClickListener(this);

        ll_morepanel = (LinearLayout) findViewById(R.id.ll_morepanel);


        remote_video_view_container = (ZoomFrameLayout) findViewById(R.id.remote_video_view_container);


        local_video_view_container = (ZoomFrameLayout) findViewById(R.id.local_video_view_container);
        // Raises the local preview above the remote view so the smaller self view stays visible.
        local_video_view_container.bringToFront();

        txt_teacherName = (TextView) findViewById(R.id.txt_teachername);

        txt_overclass=(TextView) findViewById(R.id.txt_overclass);
        txt_overclass.setOnClickListener(this);


        txt_showtime = (TextView) findViewById(R.id.txt_showtime);


        imv_camera=(ImageView) findViewById(R.id.imv_camera);
        imv_camera.setOnClickListener(this);
        imv_mutemicro=(ImageView) findViewById(R.id.imv_mutemicro);
        imv_mutemicro.setOnClickListener(this);
        imv_switch=(ImageView) findViewById(R.id.imv_switch);
        imv_switch.setOnClickListener(this);
        imv_mirrow=(ImageView) findViewById(R.id.imv_mirrow);
        imv_mirrow.setOnClickListener(this);

        ll_stopcamera=(ConstraintLayout) findViewById(R.id.ll_stopcamera);
        ll_stopcamera.setOnClickListener(this);

        ll_mutemicro=(ConstraintLayout) findViewById(R.id.ll_mutemicro);
        ll_mutemicro.setOnClickListener(this);

        ll_switch=(ConstraintLayout) findViewById(R.id.ll_switch);
        ll_switch.setOnClickListener(this);
        ll_mirrow=(ConstraintLayout) findViewById(R.id.ll_mirrow);
        ll_mirrow.setOnClickListener(this);

        ll_pen=(ConstraintLayout) findViewById(R.id.ll_pen);
        ll_pen.setOnClickListener(this);

        ll_round=(ConstraintLayout) findViewById(R.id.ll_round);
        ll_round.setOnClickListener(this);

        ll_rub=(ConstraintLayout) findViewById(R.id.ll_rub);
        ll_rub.setOnClickListener(this);

        ll_word=(ConstraintLayout) findViewById(R.id.ll_word);
        ll_word.setOnClickListener(this);

        ll_more=(ConstraintLayout) findViewById(R.id.ll_more);
        ll_more.setOnClickListener(this);

        ll_penpanel=(LinearLayout) findViewById(R.id.ll_penpanel);
        imv_redpen=(ImageView) findViewById(R.id.imv_redpen);
        imv_redpen.setOnClickListener(this);
        imv_bluepen=(ImageView) findViewById(R.id.imv_bluepen);
        imv_bluepen.setOnClickListener(this);
        imv_yellowpen=(ImageView) findViewById(R.id.imv_yellowpen);
        imv_yellowpen.setOnClickListener(this);
        imv_smallpen=(ImageView) findViewById(R.id.imv_smallpen);
        imv_smallpen.setOnClickListener(this);
        imv_middlepen=(ImageView) findViewById(R.id.imv_middlepen);
        imv_middlepen.setOnClickListener(this);
        imv_largepen=(ImageView) findViewById(R.id.imv_largepen);
        imv_largepen.setOnClickListener(this);


        txt_mmetronome=(MyTextView) findViewById(R.id.txt_mmetronome);
        txt_metronome=txt_mmetronome.getTextView();
        sb_metronome=(SeekBar) findViewById(R.id.sb_metronome);
        // Tempo range is 0 to 240; the label mirrors the progress on every change, whether from
        // the user or from the plus and minus buttons.
        sb_metronome.setMax(240);
        sb_metronome.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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



        imv_plus=(ImageView) findViewById(R.id.imv_plus);
        imv_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SeekBar clamps progress to its max, so at 240 the call to setProgress(241)
                // leaves the value at 240.
                if(sb_metronome.getProgress()<=240){
                    sb_metronome.setProgress(sb_metronome.getProgress()+1);
                    playMetronome();
                }

            }
        });
        imv_minus=(ImageView) findViewById(R.id.imv_minus);
        imv_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at 0 so the tempo cannot go below the seek bar's minimum.
                if(sb_metronome.getProgress()>0){
                    sb_metronome.setProgress(sb_metronome.getProgress()-1);
                    playMetronome();
                }

            }
        });
        imv_play=(ImageView) findViewById(R.id.imv_play);
        imv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playMetronome();
            }
        });
        imv_pause=(ImageView) findViewById(R.id.imv_pause);
        imv_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        ll_page=(ConstraintLayout) findViewById(R.id.ll_page);
        // Keeps the page indicator above the whiteboard layers.
        ll_page.bringToFront();
        txt_pageIndex=(TextView) findViewById(R.id.txt_pageIndex);//页码

        imv_ring=(ImageView) findViewById(R.id.imv_ring);
        imv_ring.setOnClickListener(this);

    }

    private void playMetronome(){
        sb_metronome.getProgress();
        FileUtil.getMetronomeMp3Path(this,"metro1.mp3");
    }

    ImageView imv_redpen,imv_bluepen,imv_yellowpen,imv_smallpen,imv_middlepen,imv_largepen;


    /**
     * Highlights one colour icon and applies the pen at once. Codes: 1 red, 2 yellow, 3 blue;
     * onClick maps the blue icon to 3 and the yellow icon to 2. Any other value clears all three
     * icons but is still stored.
     */
    private void setPenColor(int color){
        imv_redpen.setSelected(false);
        imv_bluepen.setSelected(false);
        imv_yellowpen.setSelected(false);
        switch(color){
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
        penColor=color;
        setPen();
    }

    /**
     * Same pattern for stroke size: 1 small, 2 middle, 3 large; the width itself is derived in
     * setPen.
     */
    private void setPenStyle(int style){
        imv_smallpen.setSelected(false);
        imv_middlepen.setSelected(false);
        imv_largepen.setSelected(false);
        switch(style){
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
        penStyle=style;
        setPen();
    }

    /**
     * The order of the bringToFront calls sets the stacking: the whiteboard ends up above the
     * local video.
     */
    protected void initialViewLayer() {
        local_video_view_container.bringToFront();
        whiteboardView.bringToFront();
    }

    /**
     * Reports an attendance event for the course progress record. All three attendance calls share
     * request id 9, which MyStringCallback ignores, and all need courseInfo from initialBasicInfo.
     */
    private void updateStudentEnterTime(){
        String formatUrl = Constants.BASE_URL
                + "Student/UpdateStudentEnterInTime?courseProgressId=%d";
        String url = String.format(formatUrl, courseInfo.getId());

        OkHttpUtils.get().
                url(url).id(9).build().execute(new MyStringCallback());
    }


    private void updateStudentLeaveTime(){
        String formatUrl = Constants.BASE_URL
                + "Student/UpdateStudentLeaveTime?courseProgressId=%d";
        String url = String.format(formatUrl, courseInfo.getId());

        OkHttpUtils.get().
                url(url).id(9).build().execute(new MyStringCallback());
    }

    /**
     * Called by the per-minute timer on its background thread; OkHttpUtils runs the request
     * asynchronously.
     */
    private void updateStudentClassInTime(){
        String formatUrl = Constants.BASE_URL
                + "Student/UpdateStudentInClassTime?courseProgressId=%d";
        String url = String.format(formatUrl, courseInfo.getId());

        OkHttpUtils.get().
                url(url).id(9).build().execute(new MyStringCallback());
    }

    /**
     * Order matters: views are bound before layering, intent extras are read before initTopPanel,
     * initRtm and getPrivateWhiteInfo use courseInfo and mRoomId, and the RTC engine starts here
     * only if every permission is already held; otherwise it starts from
     * onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_one_for_multiple);
        thisActivity=this;
        findViewById();
        initialViewLayer();

        initialBasicInfo();
        initTopPanel();

        initWhiteFunction();

        //Permission granted?
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {
            // The && chain stops at the first missing permission, and that check has already
            // requested all three.
            initAgoraEngineAndJoinChannel();
        }

        // First tick after one second, then one every second.
        timerShowClass.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = COMPLETED;
                handler.sendMessage(message);
            }
        }, 1000,1000);

        // Attendance heartbeat: first call after one second, then one every 60 seconds.
        timerUploadStudentInfo.schedule(new TimerTask() {
            @Override
            public void run() {
                updateStudentClassInTime();
            }
        }, 1000,60*1000);

        // Status poll: first call after one second, then every five minutes; the id 8 branch in
        // MyStringCallback runs the warn-then-close sequence.
        timerOverClass.schedule(new TimerTask() {
            @Override
            public void run() {
                classOverWarn();
            }
        }, 1000,5*60*1000);

        updateStudentEnterTime();
        initRtm();
        getPrivateWhiteInfo();
    }

    /**
     * Fetches private whiteboard credentials with request id 20, using mRoomId as the
     * courseProgressId value, unlike the attendance calls, which use courseInfo's id.
     */
    private void getPrivateWhiteInfo(){
        String formatUrl = Constants.BASE_URL
                + "Student/GetStudentMultipleClassinfo?courseProgressId=%s";
        String url = String.format(formatUrl, mRoomId);
        OkHttpUtils.get().
                url(url).id(20).build().execute(new MyStringCallback());
    }

    /**
     * Polls the room status with request id 8; a data value of 0 drives the end-of-class handling.
     */
    private void classOverWarn(){
        String formatUrl = Constants.BASE_URL
                + "Teacher/GetClassRoomStatus?roomId=%s";
        String url = String.format(formatUrl, mRoomId);
        OkHttpUtils.get().
                url(url).id(8).build().execute(new MyStringCallback());
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MEDIA_PROJECTION:
                // On a granted screen capture, Shotter takes the shot and a toast confirms it once
                // the listener reports finish.
                if (resultCode == RESULT_OK && data != null) {
                    Shotter shotter = new Shotter(this, data);
                    shotter.startScreenShot(

                    new Shotter.OnShotListener() {
                        @Override
                        public void onFinish() {
                            showFinishScreenShot();
                        }
                    }

                    );

                }

            case REQUEST_CODE:
                // A cancelled selector returns null data, so nothing is uploaded.
                if(data==null) break;
                ArrayList<String> selectResult = data.getStringArrayListExtra(
                        "select_result");
                HashMap<String, File> map = new HashMap<String, File>();
                if(selectResult!=null)
                {
                    for(int i=0;i<selectResult.size();i++)
                    {
                        // Each selected image gets a fresh random name ending in .jpeg; if
                        // compression throws, a toast appears and that image is left out of the
                        // map.
                        String filename = HashmapUtil.getUid() + ".jpeg";
                        File file;
                        try {
                            file = ImageUtils.compressImage(selectResult.get(i),this);
                            Bitmap bitmap = BitmapFactory.decodeFile(selectResult.get(i));
                            map.put(filename, file);
                        } catch (Exception e) {
                            DisplayToast("上传图片失败");
                        }
                    }
                    // Runs even if every compression failed, in which case the form is posted with
                    // no files.
                    postAllImages(map);
                }
                break;

            case TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    try {
                        //将拍照得到的相片解码成bitmap
                        Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case CHOOSE_PHOTO:
                is_open_album=true;
                // From API 19 the picker may return document URIs, which need resolving through
                // DocumentsContract.
                if (resultCode == RESULT_OK) {
                    // 判断手机系统版本号

                    if (Build.VERSION.SDK_INT >= 19) {
                        // 4.4及以上系统使用这个方法处理图片
                        handleImageOnKitKat(data);
                    } else {
                        // 4.4以下系统使用这个方法处理图片
                        handleImageBeforeKitKat(data);
                    }
                }
            default:
                break;
        }


    }

    /**
     * Reads the DATA column of the first matching row; it returns null when the query gives no
     * cursor or no rows, and it closes the cursor in both cases.
     */
    private String getImagePath(Uri uri, String selecting) {
        String path = null;
        // 通过Uri和selecting来获得真实图片地址
        Cursor cursor = getContentResolver().query(uri, null, selecting, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // 取得文件地址
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Resolves a picked image URI to a file path by kind: media document, downloads document,
     * plain content URI or file URI; any other URI leaves the path null.
     */
    private void handleImageOnKitKat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(this, uri)) {
            // 如果是document类型的Uri，则通过document id处理
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                //解析出数字格式的id
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Downloads document ids are parsed as a long and appended to the public downloads
                // content URI.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                imagePath = getImagePath(contentUri, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // 如果是content类型的Uri，则使用普通方式处理
            imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // 如果是file类型的Uri，直接获取图片路径即可
            imagePath = uri.getPath();
        }
        diaplayImage(imagePath);
    }

    /**
     * Before API 19 the URI is a plain content URI, so it is queried directly.
     */
    private void handleImageBeforeKitKat(Intent data) {
        Uri uri = data.getData();
        String imagePath = getImagePath(uri, null);
        diaplayImage(imagePath);

    }

    private void diaplayImage(String imagePath) {


    }


    ImageView imv_pen,imv_round,imv_rub,imv_word;
    TextView imv_upload,imv_moveup,imv_movedown,imv_whitescore,imv_remove_score;
    MyTextView txt_mmetronome;
    TextView txt_metronome;
    SeekBar sb_metronome;
    ImageView imv_plus,imv_minus,imv_play,imv_pause,imv_metronome;

    ImageButton arrow_left,arrow_right;
    TextView txt_pageIndex;

    ConstraintLayout ll_pen,ll_round,ll_rub;

    LinearLayout ll_metronome_panel;
    ConstraintLayout ll_metronome;

    ImageView imv_ring;

    ConstraintLayout ll_whitepanelshape;
    LinearLayout ll_whiteboard_toolbox;

    /**
     * Binds the whiteboard tool buttons and page arrows; the arrows are raised so they stay
     * clickable over the board.
     */
    private void initWhiteFunction(){
        imv_pen = (ImageView)findViewById(R.id.imv_pen);
        imv_pen.setOnClickListener(this);


        imv_round = (ImageView)findViewById(R.id.imv_round);
        imv_round.setOnClickListener(this);

        imv_rub = (ImageView)findViewById(R.id.imv_rub);
        imv_rub.setOnClickListener(this);

        imv_word = (ImageView) findViewById(R.id.imv_word);
        imv_word.setOnClickListener(this);

        imv_upload=(TextView) findViewById(R.id.imv_upload);
        imv_upload.setOnClickListener(this);

        imv_remove_score=(TextView) findViewById(R.id.imv_remove_score);
        imv_remove_score.setOnClickListener(this);

        imv_whitescore=(TextView) findViewById(R.id.imv_whitescore);
        imv_whitescore.setOnClickListener(this);


        arrow_left = (ImageButton)findViewById(R.id.arrow_left);
        arrow_left.setOnClickListener(this);

        arrow_right = (ImageButton)findViewById(R.id.arrow_right);
        arrow_right.setOnClickListener(this);

        arrow_left.bringToFront();
        arrow_right.bringToFront();

    }


    /**
     * Joins the whiteboard room and stores the Room only on success. The room callbacks keep the
     * page label current and rejoin after a drop, but only while the board panel is visible.
     */
    private void joinRoom(WhiteSdk whiteSdk, RoomParams roomParams) {
        whiteSdk.joinRoom( roomParams , new AbstractRoomCallbacks() {
            @Override
            public void onPhaseChanged(RoomPhase phase) {
                // changeWhiteBoard hides the panel before it disconnects, so a disconnect caused
                // by closing the board does not trigger a rejoin here.
                if(phase== RoomPhase.disconnected || phase == RoomPhase.disconnecting){
                    if(ll_whiteboard.getVisibility() == View.VISIBLE){
                        reconnect();
                    }
                }
            }

            @Override
            public void onRoomStateChanged(RoomState modifyState) {
                setPageIndex();
            }


        } , new Promise<Room>() {
            @Override
            public void then(Room room) {
                // Each joined room starts in the selector tool, follows the teacher's view, and
                // blocks pan and zoom.
                whiteRoom = room;
                MemberState memberState = new MemberState();
                memberState.setCurrentApplianceName("selector");
                whiteRoom.setMemberState( memberState );
                whiteRoom.setViewMode(ViewMode.Follower);
                //关闭拖动,放大功能
                whiteRoom.disableCameraTransform(true);

            }

            @Override
            public void catchEx(SDKError t) {
                Log.d(TAG, "whiteSdk: "+t.getMessage());
            }
        } );
    }

    /**
     * Builds a fresh SDK on the same view and rejoins only after the old room has finished
     * disconnecting, using the current whiteUuid and roomToken; whiteRoom must be non-null when
     * this runs.
     */
    public void reconnect(){
        final WhiteSdk whiteSdk = new WhiteSdk( whiteboardView , this , new WhiteSdkConfiguration( DeviceType.touch , 10 , 0.1 ) );

        final RoomParams roomParams = new RoomParams(whiteUuid, roomToken );
        roomParams.setDisableEraseImage(true);


        whiteRoom.disconnect(new Promise<Object>() {
            @Override
            public void then(Object data) {
                joinRoom(whiteSdk, roomParams);
            }

            @Override
            public void catchEx(SDKError error) {

            }
        });
    }

    /**
     * The icon's selected state records whether the board is open. Opening builds a new SDK and
     * joins; closing hides the panel, shows the class toolbox and disconnects the room.
     */
    private void changeWhiteBoard(){

        if(imv_whiteboard.isSelected()){
            imv_whiteboard.setSelected(false);
            ll_whiteboard.setVisibility(View.INVISIBLE);
            ll_class_toolbox.setVisibility(View.VISIBLE);
            if(whiteRoom!=null){
                whiteRoom.disconnect();
            }
        }
        else{
            initWhite();
            imv_whiteboard.setSelected(true);
            ll_whiteboard.setVisibility(View.VISIBLE);
            ll_page.setVisibility(View.VISIBLE);
            ll_page.bringToFront();
            ll_class_toolbox.setVisibility(View.INVISIBLE);
            ll_whiteboard.setAlpha(1.0f);

            ll_whitepanelshape.bringToFront();
        }
    }

    /**
     * Joins with the current credentials; setDisableEraseImage(true) asks the SDK to keep the
     * eraser from removing inserted score images.
     */
    private void initWhite(){
        final WhiteSdk whiteSdk = new WhiteSdk( whiteboardView , this , new WhiteSdkConfiguration( DeviceType.touch , 10 , 0.1 ) );

        final RoomParams roomParams = new RoomParams(whiteUuid, roomToken );
        roomParams.setDisableEraseImage(true);

        joinRoom(whiteSdk, roomParams);
    }

    /**
     * Toggles the more panel; the icon's selected state records whether the panel is open.
     */
    private void showMore(){
        if(imv_more.isSelected()){
            imv_more.setSelected(false);
            ll_morepanel.setVisibility(View.INVISIBLE);
        }
        else{
            imv_more.setSelected(true);
            ll_morepanel.setVisibility(View.VISIBLE);
            ll_morepanel.bringToFront();
        }
    }

    private void setMetronome(){
        if(imv_metronome.isSelected()){
            imv_metronome.setSelected(false);
            ll_metronome_panel.setVisibility(View.INVISIBLE);
        }
        else{
            imv_metronome.setSelected(true);
            ll_metronome_panel.setVisibility(View.VISIBLE);
            ll_metronome_panel.bringToFront();
        }
    }

    /**
     * Clears the selected state of the tool icons other than objView, comparing by view id, so
     * only one tool appears active.
     */
    private void unselectAllWhiteFunction(View objView){

        if(objView.getId()!=imv_pen.getId()){
            imv_pen.setSelected(false);
        }
        if(objView.getId()!=imv_round.getId()){
            imv_round.setSelected(false);
        }
        if(objView.getId()!=imv_rub.getId()){
            imv_rub.setSelected(false);
        }
        if(imv_word.getId()!=objView.getId()){
            imv_word.setSelected(false);
        }
        if(objView.getId()!=imv_upload.getId()){
            imv_upload.setSelected(false);
        }
        if(objView.getId()!=imv_remove_score.getId()){
            imv_remove_score.setSelected(false);
        }
        if(objView.getId()!=imv_whiteboard.getId()){
            imv_whitescore.setSelected(false);
        }
    }

    /**
     * Switching to the selector tool is how each tool toggle returns the board to a non-drawing
     * state.
     */
    private void setSelector(){
        MemberState memberState = new MemberState();
        memberState.setCurrentApplianceName("selector");
        if(whiteRoom!=null)
            whiteRoom.setMemberState( memberState );
    }

    /**
     * Toggle: closing returns to the selector; opening applies the stored pen first, then shows
     * the colour and size panel above a mask that closes it on tap.
     */
    private void showPenPanel(){
        if(imv_pen.isSelected()){
            imv_pen.setSelected(false);
            ll_penpanel.setVisibility(View.INVISIBLE);
            setSelector();
        }
        else{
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
     * Stretches the toolbox to 110 percent height and shifts it up 20 pixels from its current Y,
     * so repeated calls keep moving it up while the scale stays at 1.1.
     */
    private void moveUpWhiteboard(){
        ll_whiteboard_toolbox.setScaleY(1.1f);
        ll_whiteboard_toolbox.setY(ll_whiteboard_toolbox.getY()-20f);
        ll_whiteboard_toolbox.requestLayout();
    }

    /**
     * Builds the pencil state from penColor and penStyle without touching the other icons. Colour
     * 0 or an unknown code falls back to red. Width: style 0 becomes 1 and stays 1.0, style 2
     * gives 1.5*2 = 3.0, and style 3 gives 4.5.
     */
    private void justSetPen(){
        int[] color={255,0,0};

        switch(this.penColor){
            case 1:
                color= new int[]{255, 0, 0};
                break;
            case 2:
                color=new int[]{245, 222, 50};
                break;
            case 3:
                color = new int[]{78, 157, 242};
                break;
        }

        Double width = 1.0;
        if(this.penStyle==0) this.penStyle=1;
        if(this.penStyle>1)
            width=1.5*this.penStyle;

        if(whiteRoom!=null){
            imv_pen.setSelected(true);
            MemberState memberState = new MemberState();
            memberState.setCurrentApplianceName("pencil");
            memberState.setStrokeColor(  color );
            memberState.setStrokeWidth( width );
            whiteRoom.setMemberState( memberState );
        }

    }

    /**
     * Same pencil calculation as justSetPen, but it first clears the other tool icons; called
     * after each colour or size choice so the change applies immediately.
     */
    private void setPen(){
        unselectAllWhiteFunction(imv_pen);

        int[] color={255,0,0};
        switch(this.penColor){
            case 1:
                color= new int[]{255, 0, 0};
                break;
            case 2:
                color=new int[]{245, 222, 50};
                break;
            case 3:
                color = new int[]{78, 157, 242};
                break;
        }

        Double width = 1.0;
        if(this.penStyle==0) this.penStyle=1;
        if(this.penStyle>1)
            width=1.5*this.penStyle;

        if(whiteRoom!=null) {
            imv_pen.setSelected(true);
            MemberState memberState = new MemberState();
            memberState.setCurrentApplianceName("pencil");
            memberState.setStrokeColor(color);
            memberState.setStrokeWidth(width);
            whiteRoom.setMemberState(memberState);
        }
    }

    /**
     * Toggles the ellipse tool with a fixed red 3.0 stroke, whatever colour and size the pen has.
     * With no room joined the click does nothing, not even to the icon.
     */
    private void setPenRound(){
        if(whiteRoom!=null) {
            if(imv_round.isSelected()){
                imv_round.setSelected(false);
                setSelector();
            }
            else{
                unselectAllWhiteFunction(imv_round);
                imv_round.setSelected(true);
                MemberState memberState = new MemberState();
                memberState.setCurrentApplianceName("ellipse");
                memberState.setStrokeColor(  new int[]{ 255, 0, 0 } );
                memberState.setStrokeWidth( 3.0 );
                whiteRoom.setMemberState( memberState );
            }
        }
    }

    /**
     * Eraser toggle; the first unselect call runs even without a room, so the other tool icons
     * clear on any click.
     */
    private void setRub(){
        unselectAllWhiteFunction(imv_rub);

        if(whiteRoom!=null) {
            if(imv_rub.isSelected()){
                imv_rub.setSelected(false);
                setSelector();
            }
            else{
                unselectAllWhiteFunction(imv_rub);
                imv_rub.setSelected(true);
                MemberState memberState = new MemberState();
                memberState.setCurrentApplianceName("eraser");
                whiteRoom.setMemberState( memberState );
            }
        }

    }

    /**
     * Toggles the text tool with red text; with no room joined the click does nothing.
     */
    private void setInputWord(){
        if(whiteRoom!=null) {
            if(imv_word.isSelected()){
                imv_word.setSelected(false);
                setSelector();
            }
            else{
                unselectAllWhiteFunction(imv_word);
                imv_word.setSelected(true);
                MemberState memberState = new MemberState();
                memberState.setCurrentApplianceName("text");
                memberState.setStrokeColor(  new int[]{ 255, 0, 0 } );
                whiteRoom.setMemberState( memberState );
            }

        }
    }

    /**
     * Opens the image selector only when storage write permission is already held; otherwise it
     * asks for it with request code 1.
     */
    private void setUpload(){
        unselectAllWhiteFunction(imv_upload);

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }
        else{
            openAlbum();
        }
    }

    /**
     * The result comes back to onActivityResult under REQUEST_CODE, with the chosen paths in the
     * select_result extra.
     */
    private void openAlbum(){
        ImageSelector.builder()
                .useCamera(true) // 设置是否使用拍照
                .setSingle(false)  //设置是否单选
                .setMaxSelectCount(0) // 图片的最大选择数量
                .start(this, REQUEST_CODE);
    }

    private void showFinishScreenShot(){
        Toast.makeText(this, "已保存当前截图，可在相册查看", Toast.LENGTH_LONG).show();
    }

    /**
     * Posts each file as a multipart part named mFile0, mFile1, and so on, with its map key as the
     * file name. The reply's data is a |-separated list of image URLs, and each one becomes a new
     * scene. insertNewScene puts each scene at index 0, so a reply "a|b" leaves b before a once
     * both images load in order.
     */
    private void postAllImages(HashMap<String, File> map) {
        String url = Constants.BASE_URL + "Student/UploadScoreFile";

        PostFormBuilder builder = OkHttpUtils.post();

        Iterator<String> iter = map.keySet().iterator();
        int i = 0;
        while (iter.hasNext()) {
            String fileName = iter.next();
            File file = map.get(fileName);
            builder = builder.addFile("mFile" + i, fileName, file);
            i++;
        }

        Map<String, String> extendHeaders = new HashMap<>();
        extendHeaders.put("Content-Disposition", "form-data;filename=enctype");
        builder.url(url)
                .headers(extendHeaders)
                .build()
                .execute(new StringCallback() {
            @Override
            public void onResponse(String s, int i) {
                Gson gson = new Gson();

                try{
                    JsonResult<String> result = gson.fromJson(s, new TypeToken<JsonResult<String>>() {}.getType());
                    // A reply without data shows an upload error toast; JSON that fails to parse
                    // is caught and produces no toast.
                    if(result!=null&&result.getData()!=null){
                        String src=result.getData();
                        if(src!=null){
                            // The pipe is escaped because split takes a regular expression.
                            String[] photoUrls=src.split("\\|");
                            for(int j=0;j<photoUrls.length;j++){
                                String photoUrl=photoUrls[j];
                                String scenename= HashmapUtil.getUid();
                                insertNewScene(scenename, photoUrl);
                            }
                        }
                    }
                    else{
                        Toast.makeText(StudentOneForMultipleActivity.this,"上传图片出错",Toast.LENGTH_SHORT).show();
                    }
                }catch (JsonSyntaxException e){

                }
            }

            @Override
            public void onError(Call call, Response response, Exception e, int i) {

            }
        });

    }

    /**
     * Asks for confirmation, then removes a scene by its full path.
     */
    private void setRemoveScore(){
        if(whiteRoom!=null){
            DialogUIUtils.showMdAlert(this,
                    "提示",
                    "确定要删除当前乐谱吗?",
                    new DialogUIListener() {

                        @Override
                        public void onPositive() {
                            // The path is read when the user confirms, so it removes whatever page
                            // is current at that moment.
                            String scenePath=whiteRoom.getSceneState().getScenePath();
                            whiteRoom.removeScenes(scenePath);
                        }

                        @Override
                        public void onNegative() {

                        }
                    })
                    .setBtnColor(R.color.colorBlack,R.color.colorBlack,R.color.colorBlack)
                    .show();
        }
    }


    /**
     * Asks for confirmation, then inserts a blank score image as a new scene.
     */
    private void setWhiteScore(){
        if(whiteRoom!=null){
            DialogUIUtils.showMdAlert(this,
                    "提示",
                    "确定要插入空白乐谱吗?",
                    new DialogUIListener() {

                        @Override
                        public void onPositive() {

                            // A random UUID with its dashes removed gives a 32-character hex name,
                            // so scene names do not collide.
                            String scenename= UUID.randomUUID().toString().replaceAll("-", "");

                            insertNewScene(scenename, "https://www.music-class.example/files/score/score.jpg");
                        }

                        @Override
                        public void onNegative() {

                        }
                    })
                    .setBtnColor(R.color.colorBlack,R.color.colorBlack,R.color.colorBlack)
                    .show();
        }
    }

    /**
     * Loads the image with Glide only to learn its pixel size, which the scene's PptPage needs. It
     * then inserts the scene into /ppt and navigates to it. This runs in Glide's ready callback,
     * so whiteRoom is checked again there; if the room is gone by then, the image is dropped.
     */
    public void insertNewScene(String finalScenename, String finalSrc){
        Glide.with(getApplicationContext())
                .asBitmap()
                .load(finalSrc)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        int imageWidth=resource.getWidth();
                        int imageHeight=resource.getHeight();

                        // Turns the pixel ints into Double through a string; for example, 1240
                        // becomes 1240.0.
                        Double dWidth=Double.parseDouble(imageWidth+"");
                        Double dHeight=Double.parseDouble(imageHeight+"");

                        Log.d(TAG, "onResourceReady: "+dWidth+":"+dHeight);
                        PptPage pptPage = new PptPage(
                                finalSrc,
                                dWidth,
                                dHeight
                        );
                        Scene scene = new Scene();
                        scene.setPpt(pptPage);
                        scene.setName(finalScenename);
                        if(whiteRoom!=null){
                            // Index 0 puts the page first; setScenePath then jumps to it using the
                            // same folder plus the scene name.
                            whiteRoom.putScenes(SCENE_DIR,new Scene[]{scene},0);//最后一个参数是插入位置
                            whiteRoom.setScenePath("/ppt/"+finalScenename);
                        }
                    }
                });
    }


    /**
     * Shows a 1-based "current/total" label. Example: index 2 of 5 scenes gives "3/5". A negative
     * index is shown as the last page, and an empty scene list is shown with a total of 1.
     */
    private void setPageIndex(){
        if(whiteRoom!=null){
            String pageindex = ""+((whiteRoom.getSceneState().getIndex()<0?whiteRoom.getScenes().length-1:whiteRoom.getSceneState().getIndex())+1);
            int pageCount=whiteRoom.getSceneState().getScenes().length;
            if(pageCount==0) pageCount=1;
            txt_pageIndex.setText(pageindex+"/"+pageCount);
        }
    }

    /**
     * Steps back one scene and wraps: from index 0 it goes to the last scene, so index 0 of 4
     * becomes 3. The label updates once the SDK confirms the change.
     */
    public void showLastPage(){
        if(whiteRoom!=null){
            int currentIndex = whiteRoom.getSceneState().getIndex();
            if(currentIndex-1<0){
                currentIndex=whiteRoom.getScenes().length-1;
            }
            else
                currentIndex-=1;
            whiteRoom.setSceneIndex(currentIndex, new Promise<Boolean>() {
                @Override
                public void then(Boolean isPlayerCallback) {
                    setPageIndex();
                }

                @Override
                public void catchEx(SDKError error) {

                }
            });
        }
    }

    /**
     * Steps forward and wraps: the last index goes back to 0, so index 3 of 4 becomes 0.
     */
    public void showNextPage(){
        if(whiteRoom!=null){
            int currentIndex = whiteRoom.getSceneState().getIndex();
            if(currentIndex+1>=whiteRoom.getSceneState().getScenes().length){
                currentIndex=0;
            }
            else
                currentIndex+=1;
            whiteRoom.setSceneIndex(currentIndex, new Promise<Boolean>() {
                @Override
                public void then(Boolean isPlayerCallback) {
                    setPageIndex();
                }

                @Override
                public void catchEx(SDKError error) {

                }
            });
        }
    }


    /**
     * On confirmation finish() runs, and onDestroy then does all the teardown.
     */
    private void leaveRoom(){
        new MaterialDialog.Builder(this)
                .content("确认要离开教室吗？")
                .negativeColorRes(R.color.colorOrange)
                .positiveColorRes(R.color.colorOrange)
                .positiveText("确认")
                .negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        finish();
                    }
                })
                .build()
                .show();
    }

    /**
     * imv_camera selected means the local video is muted. The dialog confirms the opposite action:
     * on confirm, the stream mute state, the icon and the local preview visibility all flip
     * together, and cancel sets the icon back to its current state. Without an engine, confirm
     * changes nothing.
     */
    private void stopCamera(){
        if(imv_camera.isSelected()){
            new MaterialDialog.Builder(this)
                    .content("确认要打开摄像头吗？对方将看到你的画面")
                    .negativeColorRes(R.color.colorOrange)
                    .positiveColorRes(R.color.colorOrange)
                    .positiveText("确认")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            if(mRtcEngine!=null){
                                mRtcEngine.muteLocalVideoStream(false);
                                imv_camera.setSelected(false);
                                if(local_video_view_container!=null){
                                    local_video_view_container.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            imv_camera.setSelected(true);
                        }
                    })
                    .build()
                    .show();
        }
        else{
            new MaterialDialog.Builder(this)
                    .content("确认要禁用摄像头吗？对方将看不到你的画面")
                    .negativeColorRes(R.color.colorOrange)
                    .positiveColorRes(R.color.colorOrange)
                    .positiveText("确认")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            if(mRtcEngine!=null){
                                mRtcEngine.muteLocalVideoStream(true);
                                imv_camera.setSelected(true);
                                if(local_video_view_container!=null){
                                    local_video_view_container.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            imv_camera.setSelected(false);
                        }
                    })
                    .build()
                    .show();
        }
    }

    /**
     * Same confirm pattern for audio: selected means the microphone is muted, and no view is
     * hidden.
     */
    private void stopMicro(){
        if(imv_mutemicro.isSelected()){
            new MaterialDialog.Builder(this)
                    .content("确认要打开麦克风吗？对方将听到你的声音")
                    .negativeColorRes(R.color.colorOrange)
                    .positiveColorRes(R.color.colorOrange)
                    .positiveText("确认")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            if(mRtcEngine!=null){
                                mRtcEngine.muteLocalAudioStream(false);
                                imv_mutemicro.setSelected(false);
                            }
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            imv_mutemicro.setSelected(true);
                        }
                    })
                    .build()
                    .show();
        }
        else{
            new MaterialDialog.Builder(this)
                    .content("确认要禁用麦克风吗？对方将听不到你的声音")
                    .negativeColorRes(R.color.colorOrange)
                    .positiveColorRes(R.color.colorOrange)
                    .positiveText("确认")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            if(mRtcEngine!=null){
                                mRtcEngine.muteLocalAudioStream(true);
                                imv_mutemicro.setSelected(true);
                            }
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            imv_mutemicro.setSelected(false);
                        }
                    })
                    .build()
                    .show();
        }
    }

    /**
     * Switches between the front and rear cameras; does nothing before the engine exists.
     */
    private void changeCamera(){
        if(mRtcEngine!=null)
            mRtcEngine.switchCamera();
    }

    /**
     * The selected state tracks whether remote views are mirrored; the flag is passed to the
     * engine as a JSON parameter.
     */
    private void doMirrow(){
        if(imv_mirrow.isSelected()){
            imv_mirrow.setSelected(false);
            if(mRtcEngine!=null){
                mRtcEngine.setParameters("{\"che.video.enableRemoteViewMirror\":false}");
            }
        }
        else
        {
            imv_mirrow.setSelected(true);
            if(mRtcEngine!=null){
                mRtcEngine.setParameters("{\"che.video.enableRemoteViewMirror\":true}");
            }
        }
    }

    /**
     * Sends "applause|<student id>" on the course RTM channel; for example, student 57 sends
     * applause|57. It needs the channel to exist and a student to be logged in.
     */
    private void sendApplause(){
        if(mRtmChannel==null) return;

        if(Constants.LoginedStudent!=null)
            sendChannelMessage("applause|"+Constants.LoginedStudent.getId());
    }

    /**
     * Sends through mRtmChannel using a message built by mRtmClient; initRtm sets both during
     * onCreate. The callbacks do nothing with the result.
     */
    private void sendChannelMessage(String msg) {
        RtmMessage message = mRtmClient.createMessage();
        message.setText(msg);
        mRtmChannel.sendMessage(message, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
    }

    /**
     * Routes by view id. The ll_* cases call callOnClick on the matching icon, so container and
     * icon clicks share one handler. Colour codes passed here: red 1, yellow 2, blue 3.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.imv_whiteboard:
                changeWhiteBoard();
                break;
            case R.id.txt_overclass:
                leaveRoom();
                break;
            case R.id.imv_more:
                showMore();
                break;
            case R.id.imv_camera:
                stopCamera();
                break;
            case R.id.imv_mutemicro:
                stopMicro();
                break;
            case R.id.imv_switch:
                changeCamera();
                break;
            case R.id.imv_mirrow:
                doMirrow();
                break;
            case R.id.imv_pen:
                showPenPanel();
                break;
            case R.id.imv_round:
                setPenRound();
                break;
            case R.id.imv_rub:
                Log.d(TAG, "onClick: ");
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
            case R.id.ll_stopcamera:
                imv_camera.callOnClick();
                break;
            case R.id.ll_mutemicro:
                imv_mutemicro.callOnClick();
                break;
            case R.id.ll_switch:
                imv_switch.callOnClick();
                break;
            case R.id.ll_mirrow:
                imv_mirrow.callOnClick();
                break;
            case R.id.ll_pen:
                imv_pen.callOnClick();
                break;
            case R.id.ll_round:
                imv_round.callOnClick();
                break;
            case R.id.ll_rub:
                imv_rub.callOnClick();
                break;
            case R.id.ll_word:
                imv_word.callOnClick();
                break;
            case R.id.ll_more:
                imv_more.callOnClick();
                break;
            case R.id.ll_metronome:
                setMetronome();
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

            case R.id.imv_moveup:
                moveUpWhiteboard();
                break;
            case R.id.imv_ring:
                sendApplause();
                break;

            default:
                break;


        }
    }

    /**
     * Drags a view vertically: ACTION_DOWN stores the raw finger position, and ACTION_MOVE moves
     * the view by the change since the last event and stores the new position. Example: a move
     * from rawY 500 to 530 lowers the view by 30 pixels. Returning true consumes every event so
     * the drag keeps receiving moves.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int currentX = (int) event.getRawX();
                int currentY = (int) event.getRawY();
                mRemoteTouchPointMap.put(v, new int[]{currentX, currentY});
                break;

            case MotionEvent.ACTION_MOVE:
                int[] movePoint = mRemoteTouchPointMap.get(v);
                // A MOVE without an earlier DOWN on this view is ignored.
                if (movePoint == null) break;

                int mMovedX = (int) event.getRawX();
                int mMovedY = (int) event.getRawY();

                int mDx = mMovedX - movePoint[0];
                int mDy = mMovedY - movePoint[1];

                int leftBottomX = (int) v.getX();
                int leftBottomY = (int) v.getY();
                leftBottomX += mDx;
                leftBottomY += mDy;

                int rightTopx = leftBottomX + remoteUserView.getWidth();
                int rightTopy = leftBottomY + remoteUserView.getHeight();

                v.setY(leftBottomY);

                movePoint[0] = (int) event.getRawX();
                movePoint[1] = (int) event.getRawY();
                mRemoteTouchPointMap.put(v, movePoint);
                v.getParent().requestLayout();
                break;
        }
        return true;
    }


    /**
     * Returns true if the permission is held. If it is not, it requests the whole
     * REQUESTED_PERMISSIONS set, not just the missing one, and returns false; the answer arrives
     * in onRequestPermissionsResult.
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

    //用户在系统对话框里授予权限后，像onCreate一样初始化引擎并加入频道
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Requires all three permissions to be granted in this one reply; any denial leaves the
        // screen without video.
        if (requestCode == PERMISSION_REQ_ID && grantResults.length == REQUESTED_PERMISSIONS.length
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
            initAgoraEngineAndJoinChannel();
        }
    }

    /**
     * Order matters: the engine must exist before the profiles and the local view are set, and
     * joining comes last. joinChannel only fetches a token; the actual join happens in the id 2
     * response.
     */
    private void initAgoraEngineAndJoinChannel() {
        initializeAgoraEngine();
        setupVideoProfile();
        setupLocalVideo();
        joinChannel();

    }

    /**
     * POSTs the uid and channel name to get a token, with request id 2. String.format gets no
     * arguments here, so the URL is used unchanged.
     */
    private void joinChannel(){
        String formatUrl = Constants.BASE_URL
                + "Teacher/GetClassToken";
        String url = String.format(formatUrl);
        OkHttpUtils.post()
                .url(url)
                .addParam("uid", mUserId)
                .addParam("channelName",mRoomId)
                .id(2)
                .build()
                .execute(new MyStringCallback());

    }


    /**
     * Shared response handler that branches on request id: 2 is the token and RTC join, 8 is the
     * room status, and 20 is the private whiteboard info. Other ids, such as 9, are ignored, and
     * so are errors.
     */
    public class MyStringCallback extends StringCallback {

        @Override
        public void onError(Call call, Response response, Exception e, int id) {

        }

        @Override
        public void onResponse(String s, int id) {
            Gson gson = new Gson();
            switch (id) {

                case 2:
                    JsonResult jsonResult = gson.fromJson(s, new TypeToken<JsonResult<String>>(){}.getType());
                    if (mRtcEngine != null) {
                        // Joins with the token, the room id as the channel name and mUserId as the
                        // numeric uid; skipped if the engine was never created.
                        mRtcEngine.joinChannel((String) jsonResult.getData(), mRoomId, "Extra Optional Data", Integer.parseInt(mUserId));
                    }
                    break;


                case 8:
                    JsonResult statusResult = gson.fromJson(s, new TypeToken<JsonResult<Integer>>(){}.getType());
                    // For status 0, the first poll shows the warning and sets forceClose; the next
                    // poll five minutes later that still sees 0 closes the screen. A nonzero
                    // status in between leaves forceClose set.
                    if (statusResult!=null&&statusResult.getResultCode()==0) {
                        if(((Integer) statusResult.getData())==0){
                            if(forceClose)
                            {
                                finish();
                                forceClose=false;
                            }
                            else
                            {
                                Message message = new Message();
                                message.what = CLASSOVERWARN;
                                handler.sendMessage(message);
                                forceClose=true;
                            }
                        }
                    }
                    break;
                case 20:
                    JsonResult classInfoResult = gson.fromJson(s, new TypeToken<JsonResult<StudentCourseInfo>>(){}.getType());
                    if (classInfoResult!=null&&classInfoResult.getResultCode()==0) {
                        privateWhiteInfo=(StudentCourseInfo) classInfoResult.getData();
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Creates a renderer surface, adds it to the local container and binds it with uid 0 to the
     * local camera. setZOrderMediaOverlay(true) lets this SurfaceView draw above the remote
     * SurfaceView.
     */
    private void setupLocalVideo() {
        // This is used to set a local preview.
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        local_video_view_container.addView(surface);
        localUserView=surface;
        localUserView.setZOrderMediaOverlay(true);
        mRtcEngine.setupLocalVideo(new VideoCanvas(localUserView, VideoCanvas.RENDER_MODE_FIT, 0));
        local_video_view_container.bringToFront();
        surface.bringToFront();

    }

    /**
     * Music-quality audio profile; video starts at 180x180, 15 fps, fixed portrait, the list-mode
     * size that changeClassMode also restores.
     */
    private void setupVideoProfile() {
        mRtcEngine.enableVideo();

        mRtcEngine.setAudioProfile(io.agora.rtc.Constants.AUDIO_PROFILE_MUSIC_HIGH_QUALITY, io.agora.rtc.Constants.AUDIO_SCENARIO_GAME_STREAMING);

        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_180x180,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));

        mRtcEngine.startPreview();
    }

    /**
     * Creates the engine with the app id from resources and the event handler below, then sets the
     * communication channel profile and enables dual stream. It preloads warning.mp3 as effect 20,
     * the id that playWarning plays. Any failure is rethrown as a RuntimeException, which ends the
     * activity.
     */
    private void initializeAgoraEngine() {
        try {
            mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.agora_app_id), mRtcEventHandler);
            mRtcEngine.setChannelProfile(io.agora.rtc.Constants.CHANNEL_PROFILE_COMMUNICATION);
            mRtcEngine.enableDualStreamMode(true);

            audio_manager=mRtcEngine.getAudioEffectManager();
            audio_manager.preloadEffect(20, FileUtil.getMetronomeMp3Path(this,"warning.mp3"));

        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));

            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Resolves content or file URIs to a path; returns null for a null URI, other schemes, no rows
     * or a missing DATA column.
     */
    private String getRealPath(Uri uri) {
        String data = null;
        if (uri != null) {
            if (uri.getScheme().compareTo("content") == 0) {
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        try {
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            data = cursor.getString(column_index);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } finally {
                            cursor.close();
                        }
                    }
                }
            } else if (uri.getScheme().compareTo("file") == 0) {
                data = uri.getPath();
            }
        }
        return data;
    }


    /**
     * Removes the remote video view; because the container is then empty, setupRemoteVideo can add
     * a new one.
     */
    private void onRemoteUserLeft() {

        if(remote_video_view_container!=null)
            remote_video_view_container.removeAllViews();
    }

    /**
     * Hides or shows the remote view only if its tag matches uid, as set in setupRemoteVideo;
     * muting uses GONE rather than INVISIBLE.
     */
    private void onRemoteUserVideoMuted(int uid, boolean muted) {
        SurfaceView surfaceView = (SurfaceView) remote_video_view_container.getChildAt(0);

        Object tag = surfaceView == null ? null : surfaceView.getTag();
        if (tag != null && (Integer) tag == uid) {
            surfaceView.setVisibility(muted ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Keeps at most one remote view: once the container has a child, later calls only update
     * mRemoteUid. The uid tag lets onRemoteUserVideoMuted match the view.
     */
    private void setupRemoteVideo(int uid) {
        mRemoteUid = uid;

        if(remote_video_view_container.getChildCount()>=1)  return;

        remoteUserView = RtcEngine.CreateRendererView(getBaseContext());
        remote_video_view_container.addView(remoteUserView);
        mRtcEngine.setupRemoteVideo(new VideoCanvas(remoteUserView, VideoCanvas.RENDER_MODE_FIT, uid));
        remoteUserView.setTag(uid);
    }

    /**
     * Each callback here that touches views posts its work through runOnUiThread;
     * onAudioEffectFinished only sets flags.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {

        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Tap to expose: the touch point inside the preview becomes the camera
                    // exposure point when the device supports it, and returning false leaves the
                    // event to other handlers.
                    localUserView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            boolean ifSupport = mRtcEngine.isCameraExposurePositionSupported();
                            if (ifSupport) {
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
            super.onAudioEffectFinished(soundId);
            if(soundId==metroid) ismetroidUsed=false;

            if(soundId==metroid2) ismetroid2Used=false;

            if(soundId==metroid3) ismetroid3Used=false;

            if(soundId==metroid4) ismetroid4Used=false;

        }

        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the user whose uid equals the room id gets a view; every other remote
                    // user's video and audio are muted locally, so only that one stream plays
                    // here.
                    if((uid+"").equals(thisActivity.mRoomId)){
                        setupRemoteVideo(uid);
                    }
                    else{
                        //不是观察这节课的远端视频
                        if(thisActivity.mRtcEngine!=null) {
                            thisActivity.mRtcEngine.muteRemoteVideoStream(uid,true);
                            thisActivity.mRtcEngine.muteRemoteAudioStream(uid,true);
                        }
                    }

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

        @Override
        public void onUserOffline(final int uid, int reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clears the view only when the departing uid is the room id user; a
                    // non-numeric room id makes parseInt throw.
                    if(mRoomId!=null&&Integer.parseInt(mRoomId)==uid) onRemoteUserLeft();
                }
            });
        }

    };

    /**
     * Keeps the screen on during class and copies the intent extras into fields; it must run
     * before any method that uses courseInfo, mRoomId or the whiteboard credentials.
     */
    private void initialBasicInfo(){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        mRoomId = intent.getStringExtra("room_id");
        mUserId = intent.getStringExtra("user_id");
        whiteUuid=intent.getStringExtra("whiteUuid");
        roomToken=intent.getStringExtra("whiteRoomToken");
        courseInfo = (CourseInfo) intent.getSerializableExtra("courseInfo");
    }

    /**
     * Shows the teacher name, adding the 老师 suffix when it is missing, and seeds the clock with
     * whole minutes since class start. Example: a 10:00:00 start and a 10:12:30 now give 750,000
     * ms, which integer division turns into 12, so the clock shows 12:01 after the first tick.
     */
    private void initTopPanel(){
        if(courseInfo!=null){
            String teacherName=courseInfo.getTeacherName();
            if(!teacherName.contains("老师")){
                teacherName=teacherName+"老师";
            }
            txt_teacherName.setText(teacherName);


            //初始化计时器
            long ts1=fromDateStringToLong(courseInfo.getClassTime());
            // Formatting the current time and parsing it back drops milliseconds, matching the
            // precision of the class time string.
            String strTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            long ts= fromDateStringToLong(strTime);
            classMinute=(int)((ts-ts1)/1000/60);
        }
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss in the device's default time zone into epoch milliseconds. The
     * input must match that pattern; otherwise date stays null and getTime throws
     * NullPointerException.
     */
    public static long fromDateStringToLong(String inVal) { //此方法计算时间毫秒
        Date date = null;   //定义时间类型
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = inputFormat.parse(inVal); //将字符型转换成日期型
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date.getTime();    //返回毫秒数
    }

    @Override
    protected void initView() {

    }

    /**
     * Teardown order: disconnect the whiteboard, leave the RTC channel and destroy the engine,
     * remove the RTM listener and log the client out, then stop the timers. initRtm sets
     * mChatManager during onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(whiteRoom!=null)
            whiteRoom.disconnect();

        leaveChannel();
        RtcEngine.destroy();
        mRtcEngine = null;

        mChatManager.unregisterListener(mClientListener);
        leaveAndReleaseChannel();
        if(timerShowClass!=null) timerShowClass.cancel();
        if(timerUploadStudentInfo!=null) timerUploadStudentInfo.cancel();
        if(timerOverClass!=null) timerOverClass.cancel();
    }

    private void initialTopView(){

    }

    /**
     * Reports the leave time, then logs out the RTM client; the logout result is ignored.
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

    private void leaveChannel() {
        if (mRtcEngine != null) mRtcEngine.leaveChannel();
    }


    /**
     * Uses the application-wide chat manager's client rather than creating one, registers a
     * listener for peer messages, then joins the course channel.
     */
    private void initRtm(){
        mChatManager = AGApplication.the().getChatManager();
        mRtmClient = mChatManager.getRtmClient();
        mClientListener = new MyRtmClientListener();
        mChatManager.registerListener(mClientListener);
        createAndJoinChannel();
    }


    /**
     * The channel name is the course id as a string. Without courseInfo no channel is created and
     * mRtmChannel stays null, which sendApplause checks; a null channel from createChannel closes
     * the screen.
     */
    private void createAndJoinChannel() {
        if(courseInfo==null) return;
        mRtmChannel = mRtmClient.createChannel(courseInfo.getId()+"", new MyChannelListener());
        if (mRtmChannel == null) {
            Toast.makeText(StudentOneForMultipleActivity.this, "初始化消息通道失败", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mRtmChannel.join(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                Log.i(TAG, "join channel success");

            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(TAG, "join channel failed");
                // Join results arrive off the UI thread, so the toast is posted to it.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "初始化消息通道失败", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }


    /**
     * Plays effect 20 from warning.mp3 with loop count 0, pitch 1.0, pan 0.0, gain 200 and publish
     * true; skipped before the engine is created.
     */
    private void playWarning(){
        if(audio_manager!=null){
            String path=FileUtil.getMetronomeMp3Path(this,"warning.mp3");
            audio_manager.playEffect(20,path,0,1.0,0.0,200,true);
        }

    }

    /**
     * Rejoins the whiteboard with the credentials doMessageWork just set, but only if a room is
     * already joined; a closed board picks them up the next time it opens. Then sets the encoder
     * size: 640x480 in single mode, 180x180 otherwise.
     */
    private void changeClassMode(){
        if (whiteRoom != null) {
            whiteRoom.disconnect();
            initWhite();
        }

        if(classMode==1){
            //设置视频格式
            if(mRtcEngine!=null)
                mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                        VideoEncoderConfiguration.VD_640x480,
                        VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                        VideoEncoderConfiguration.STANDARD_BITRATE,
                        VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));

        }
        else{
            //设置视频格式
            if(mRtcEngine!=null)
                mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                        VideoEncoderConfiguration.VD_180x180,
                        VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                        VideoEncoderConfiguration.STANDARD_BITRATE,
                        VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));

        }
    }

    /**
     * Parses "action|data" commands. "ToStudent|SingleMode" switches to the private board and
     * "ToStudent|ListMode" back to the course board; any ToStudent with data ends in
     * changeClassMode. Other actions are muteTeacherSound|<student id>, restoreTeacherSound and
     * warning; unknown actions do nothing, and a message without | has empty data.
     */
    public void doMessageWork(String text){
        String[] splitCmd = text.split("\\|");
        String action = splitCmd[0];

        String strData = "";
        // For "clear" the data part is never read, even if present.
        if(!action.equals("clear") && splitCmd.length>1)
            strData = splitCmd[1];

        if(splitCmd.length>1&&action.equals("ToStudent")){
            switch(strData){
                case "SingleMode":
                    classMode=1;
                    // If the private info has not arrived yet, single mode still changes the video
                    // size but keeps the current board.
                    if(privateWhiteInfo!=null){
                        roomToken=privateWhiteInfo.getWhiteToken();
                        whiteUuid = privateWhiteInfo.getWhiteUuid();
                    }
                    break;
                case "ListMode":
                    classMode=0;
                    if(courseInfo!=null){
                        whiteUuid = courseInfo.getWhiteRoomUuId();
                        roomToken=courseInfo.getWhiteRoomToken();
                    }
                    break;
            }
            changeClassMode();
            return;
        }


        switch (action) {
            case "muteTeacherSound":
                muteTeacherSound(strData);
                break;
            case "restoreTeacherSound":
                restoreTeacherSound();
                break;
            case "warning":
                playWarning();
                break;

            default:
                break;
        }
    }


    /**
     * Unmutes the room id user's audio; does nothing without an engine or with an empty room id.
     */
    private void restoreTeacherSound(){
        if(mRtcEngine==null)
            return;

        if(mRoomId==null||mRoomId.equals("")) return;

        Integer teacherUserId=Integer.parseInt(mRoomId);
        mRtcEngine.muteRemoteAudioStream(teacherUserId,false);
    }

    /**
     * Mutes the room id user's audio unless the target id is 0, not numeric, or the logged-in
     * student's own id. Example: student 57 receiving muteTeacherSound|61 mutes the teacher, while
     * muteTeacherSound|57 is ignored.
     */
    private void muteTeacherSound(String params){
        if(mRtcEngine==null)
            return;

        if(Constants.LoginedStudent==null)
            return;

        Integer userId;
        try {
            userId=Integer.parseInt(params);
        } catch (NumberFormatException e) {
            return;
        }
        if(userId==0) return;//这里是老师自己的，先不变了
        if(Constants.LoginedStudent.getId()==userId.intValue()) return;//命令本人关对方的声音

        if(mRoomId!=null){
            Integer teacherUserId=Integer.parseInt(mRoomId);
            mRtcEngine.muteRemoteAudioStream(teacherUserId,true);
        }
    }


    /**
     * Peer-to-peer RTM events; only direct messages are handled, passed to doMessageWork on the UI
     * thread, the same way as channel messages.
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
        public void onMessageReceived(final RtmMessage rtmMessage, final String peerId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = rtmMessage.getText();
                    doMessageWork(text);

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

    /**
     * Events for the course channel; only messages are acted on, through doMessageWork on the UI
     * thread.
     */
    class MyChannelListener implements RtmChannelListener {
        @Override
        public void onMemberCountUpdated(int i) {
        }

        @Override
        public void onAttributesUpdated(List<RtmChannelAttribute> list) {
        }

        @Override
        public void onMessageReceived(RtmMessage rtmMessage, RtmChannelMember fromMember) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text=rtmMessage.getText();
                    doMessageWork(text);
                }
            });
        }

        @Override
        public void onMemberJoined(RtmChannelMember rtmChannelMember) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onMemberLeft(RtmChannelMember rtmChannelMember) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
}
