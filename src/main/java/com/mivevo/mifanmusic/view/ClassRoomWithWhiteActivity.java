/*
 * Runs a live lesson screen that ties together an RTC video call, a shared whiteboard room and a
 * one-to-one text messaging link to the other participant. onCreate reads the room, user,
 * whiteboard and course data from the Intent, starts the video engine once permissions are
 * granted, joins the whiteboard room, and starts four timers: one resends queued messages, one
 * ticks the on-screen class clock, one reports presence to the server and one polls whether the
 * class has ended. Incoming peer texts are parsed by doMessageWork to draw, load score pictures
 * into numbered page slots, switch pages or play a warning. Outgoing texts that fail are queued in
 * messageList under a lock for the resend timer. Server replies share MyStringCallback, which
 * branches on the request id.
 */
package com.mivevo.mifanmusic.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevo.mifanmusic.R;
import com.mivevo.mifanmusic.custom.SwitchButton;
import com.mivevo.mifanmusic.entity.CourseInfo;
import com.mivevo.mifanmusic.entity.JsonResult;
import com.mivevo.mifanmusic.entity.ScoreAndIndex;
import com.mivevo.mifanmusic.Util.ImageUtils;
import com.mivevo.mifanmusic.Util.DeviceInfo;
import com.mivevo.mifanmusic.Util.HashmapUtil;
import com.mivevo.mifanmusic.view.agora.AgoraClassRoomActivity;
import com.mivevo.mifanmusic.Application.AGApplication;
import com.mivevo.mifanmusic.Application.ChatManager;
import com.mivevo.mifanmusic.BaseActivity;
import com.mivevo.mifanmusic.Extend.Shotter;
import com.mivevo.mifanmusic.view.whiteboard.PaletteView;
import com.donkingliang.imageselector.utils.ImageSelector;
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
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.mediaio.AgoraTextureView;
import io.agora.rtc.mediaio.IVideoSource;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Serves as the touch listener that drags the remote video up and down, the click listener for the
 * toolbar and settings switches, and the callback target for the palette and surface holder.
 */
public class ClassRoomWithWhiteActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener, PaletteView.Callback, SurfaceHolder.Callback {
    /**
     * Static handle to the most recently created instance, set in onCreate; the handler uses it as
     * the Context for its toasts.
     */
    private static ClassRoomWithWhiteActivity currentActivity;
    /**
     * Log tag for the permission logging; it is the simple name of AgoraClassRoomActivity rather
     * than of this class.
     */
    private final static String LOG_TAG = AgoraClassRoomActivity.class.getSimpleName();
    /**
     * Request code for the three-permission request; onRequestPermissionsResult matches it before
     * starting the video engine.
     */
    private static final int PERMISSION_REQ_ID = 22;
    /**
     * Order matters: onRequestPermissionsResult checks grantResults at indexes 0, 1 and 2 and
     * requires the array length to equal this array's length.
     */
    private final static String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Request code for the multi-image picker started by openAlbum; onActivityResult reads the
     * selected paths under it.
     */
    private static final int REQUEST_CODE = 17;
    /**
     * The next three values are handler message codes: CLASSOVERWARN shows the end-of-class toast,
     * CLASSOVER leaves the channel, and COMPLETED advances the class clock.
     */
    private final static int CLASSOVERWARN = 1;
    private final static int CLASSOVER = 2;
    private final static int COMPLETED = 0;
    /**
     * Static monitor shared by both download callbacks, so their updates to the page list and
     * counters run one at a time.
     */
    private static Integer lock_integer = 1;
    /**
     * Page index of the score picture on display; onCreate sets it to -1 so the page label reads
     * "0/0" before any picture arrives.
     */
    int _currentScoreArrayIndex;
    /**
     * Number of score pictures received so far; each upload or download adds one, and toScoreIndex
     * rejects any index at or above it.
     */
    int _scorePageCount;
    /**
     * Score bitmaps by page index; onCreate fills it with twenty nulls first so set(index) works
     * for indexes 0 to 19, since List.set cannot extend a list.
     */
    List<Bitmap> _scorePicArray;
    /**
     * Two-step end-of-class flag: the first "ended" status reply shows the warning and sets it,
     * and the next such reply closes the activity.
     */
    private Boolean forceClose = false;
    Button btnExit;
    /**
     * Eraser and pen states; onClick turns the other one off when either is switched on, so at
     * most one tool is active.
     */
    private boolean enableRub = false;
    private boolean enablePen = false;
    /**
     * Value DoMirrow sends on its next call; it flips after every call, so successive clicks
     * alternate mirroring on and off.
     */
    private boolean is_mirrow = true;
    private boolean is_open_album = false;
    private long templeLeaveUserId = 0;
    /**
     * Created on the main thread with no explicit Looper, so it runs on the main looper; the timer
     * threads and RTC callbacks post here so every view update happens on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Sent once a second by timerShowClass; getClassTime advances the clock by one second,
            // and a known teacher name is put in front, giving for example "X老师 课程已进行: 05:09".
            if (msg.what == COMPLETED) {
                String _classTime = getClassTime();
                if (courseInfo != null && courseInfo.getTeacherName() != null) {
                    String teacherName = courseInfo.getTeacherName();
                    teacherName = String.format("%s老师", teacherName);
                    _classTime = teacherName + " " + _classTime;
                }
                txt_classTime.setText(_classTime);
            } else if (msg.what == CLASSOVERWARN) {
                Toast.makeText(currentActivity, "课程结束时间已到，将在5分钟后自动退出课堂", Toast.LENGTH_LONG).show();
            } else if (msg.what == CLASSOVER) {
                // Leaves the messaging channel, reports the leave time and cancels all four
                // timers.
                leaveAndReleaseChannel();
            } else if (msg.what == SIGNALSTUDENT) {
                if (msg.arg1 == SIGNAL1) {
                    imv_signalStudent.setImageDrawable(getResources().getDrawable(R.drawable.signal0));
                } else if (msg.arg1 == SIGNAL2) {
                    imv_signalStudent.setImageDrawable(getResources().getDrawable(R.drawable.signal1));
                } else if (msg.arg1 == SIGNAL3) {
                    imv_signalStudent.setImageDrawable(getResources().getDrawable(R.drawable.signal2));
                } else if (msg.arg1 == SIGNAL4) {
                    imv_signalStudent.setImageDrawable(getResources().getDrawable(R.drawable.signal3));
                }
            } else if (msg.what == SIGNALTEACHER) {
                if (msg.arg1 == SIGNAL1) {
                    imv_signalTeacher.setImageDrawable(getResources().getDrawable(R.drawable.signal0));
                } else if (msg.arg1 == SIGNAL2) {
                    imv_signalTeacher.setImageDrawable(getResources().getDrawable(R.drawable.signal1));
                } else if (msg.arg1 == SIGNAL3) {
                    imv_signalTeacher.setImageDrawable(getResources().getDrawable(R.drawable.signal2));
                } else if (msg.arg1 == SIGNAL4) {
                    imv_signalTeacher.setImageDrawable(getResources().getDrawable(R.drawable.signal3));
                }
            }
        }
    };


    /**
     * Saved list of score pictures as "fileName,index" entries joined with "|", for example
     * "a.jpeg,0|b.jpeg,1"; uploadScoreString sends it to the server.
     */
    String _reuploadString = "";
    /**
     * Uids of remote users that went offline, appended on the UI thread by onUserOffline.
     */
    List<Long> leaveUserArray = new ArrayList<>();
    /**
     * Set by the first "reupload" peer message so later ones are ignored and pages are not
     * downloaded twice.
     */
    private boolean _isReloadScore = false;
    /**
     * Guards messageList, which the UI thread fills from send failures and the resend timer thread
     * drains.
     */
    private Lock lock = new ReentrantLock();

    private RtcEngine mRtcEngine;
    /**
     * False while the remote video fills the screen; setScreenSwitch reads it to decide which view
     * to enlarge, and onClick flips it right after.
     */
    private boolean _isMyBigScreen = false;

    private boolean mIsPeerToPeerMode = true;
    private String mUserId = "";
    private String mRoomId = "";
    private String mPeerId = "";
    /**
     * Set from the room id in onCreate and used as the messaging channel name.
     */
    private String mChannelName = "";
    /**
     * Starts at 1 and is adjusted on the UI thread as members join or leave the messaging channel.
     */
    private int mChannelMemberCount = 1;
    public int rotationCount = 0;
    /**
     * Uid of the remote video stream, -1 until the first remote frame is decoded; resetRemoteVideo
     * rebinds to it.
     */
    private int mRemoteUid = -1;

    private RtmClient mRtmClient;
    private ChatManager mChatManager;
    private RtmClientListener mClientListener;
    private RtmChannel mRtmChannel;
    private HashMap<View, int[]> mTouchPointMap = new HashMap<>();
    /**
     * Last raw touch point per dragged view; onTouch subtracts it from the next move to get the
     * vertical offset.
     */
    private HashMap<View, int[]> mRemoteTouchPointMap = new HashMap<>();

    /**
     * Outgoing texts whose send failed, waiting for the two-second resend timer.
     */
    private List<String> messageList = new ArrayList<>();
    /**
     * All four timers are started in onCreate and cancelled in leaveAndReleaseChannel; a cancelled
     * Timer cannot take new tasks, so they are not restarted in this activity.
     */
    Timer timer = new Timer();
    Timer timerShowClass = new Timer();
    Timer timerOverClass = new Timer();
    Timer timerUpload = new Timer();

    private TextView imv_white_rub;

    private FrameLayout frameMeUser;
    private FrameLayout frameRemoteUser;
    private FrameLayout layout_head;
    private LinearLayout layout_settingPanel;
    private ImageView tool_box_controller;
    private LinearLayout tool_box_layout;

    private ImageView imv_turn_camera;
    private ImageView imv_black_board;
    private ImageView imv_stop_camera;
    private ImageView imv_mirrow;
    private ImageView imv_white_close;
    private TextView imv_white_upload;
    private ImageView imv_black_turn_lens;
    private ImageView imv_black_right_arrow;
    private ImageView imv_signalStudent;
    private ImageView imv_signalTeacher;
    private ImageView imv_zoom;
    private TextView imv_screenshot;
    private ImageView imv_arrow_left;
    /**
     * The whiteboard view that the whiteboard SDK renders into.
     */
    private WhiteboardView scrollview;
    SwitchButton swb_orientation;
    SwitchButton swb_mirrow;
    SwitchButton swb_whiteBoard;
    SwitchButton swb_myView;
    SwitchButton swb_switchView;

    private SurfaceView mMyView;
    /**
     * The next two fields are kept alongside the SurfaceView-based remote video set up in
     * setupRemoteVideo.
     */
    private AgoraTextureView mRemoteView;
    private IVideoSource mSource;

    /**
     * Surface showing the remote video, created in setupRemoteVideo; it also receives the vertical
     * drag handling in onTouch.
     */
    private SurfaceView mUserView;
    private TextView mPenView;
    private Button btn_setting;
    private ImageView imv_arrow_right;
    private LinearLayout ll_arrow_left;
    private LinearLayout ll_arrow_right;
    private LinearLayout white_board_toolbox;
    private TextView imv_remove_score;
    private TextView txt_page_index;
    /**
     * Drawing view that shows the current score picture and keeps one drawing path per page via
     * changePath.
     */
    private PaletteView mPaletteView;


    /**
     * Whiteboard room id and token from the Intent; initWhite and reconnect build the room
     * parameters from them.
     */
    private String whiteUuid;
    private String roomToken;
    /**
     * Null until the whiteboard join succeeds; most whiteboard actions check it and return early
     * while it is null.
     */
    Room room;
    /**
     * Class clock counters; onCreate seeds the minutes from the time elapsed since the scheduled
     * start, and the seconds start at 0.
     */
    private int classSecond = 0;
    private int classMinute = 0;
    TextView txt_classTime;
    private CourseInfo courseInfo;

    public SurfaceHolder mHolder;


    @Override
    protected void initView() {

    }

    /**
     * On API 21 and above asks the user for screen-capture consent; the result returns under
     * REQUEST_MEDIA_PROJECTION, where a Shotter takes the picture. On older devices the activity
     * is closed.
     */
    @SuppressLint("NewApi")
    public void requestScreenShot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) this.getSystemService(MEDIA_PROJECTION_SERVICE);
            Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);
        } else {
            finish();
        }
    }


    /**
     * Request code that links the screen-capture consent result back to onActivityResult.
     */
    public static final int REQUEST_MEDIA_PROJECTION = 10387;


    /**
     * Writes the bitmap to a folder under external storage, named by the current time in
     * milliseconds, so each call creates a new file.
     */
    public void saveBitmap(Bitmap b) {
        String path = Environment.getExternalStorageDirectory() + "/com.mivevo.mifanmusic/";
        File folder = new File(path);
        // mkdir just returns false when the folder already exists, so the call can be repeated.
        folder.mkdir();
        long dataTake = System.currentTimeMillis();
        String jpegName = Environment.getExternalStorageDirectory() + "/com.mivevo.mifanmusic/" + dataTake + ".jpg";
        Log.e(TAG, "保存图片");
        File f = new File(jpegName);
        if (f.exists()) {
            f.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(f);
            // PNG is lossless, so the quality value 90 does not change the output.
            b.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
            Log.i(TAG, "已经保存");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Measures the view with UNSPECIFIED specs so it reports its preferred size, then builds and
     * returns its drawing cache; the returned bitmap is the view's own cache rather than a copy.
     */
    public Bitmap saveViewPage(View view) {

        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bmp = view.getDrawingCache();

        return bmp;

    }

    private Uri imageUri;
    /**
     * Request codes for the camera and gallery results handled in onActivityResult; they do not
     * collide with REQUEST_CODE or REQUEST_MEDIA_PROJECTION.
     */
    public static final int TAKE_PHOTO = 1;
    public static final int CHOOSE_PHOTO = 2;

    /**
     * Lets background callbacks change views by posting a message with the given code and argument
     * to the main-thread handler.
     */
    private void sendHandleMessage(int t, int arg) {
        Message message = new Message();
        message.what = t;
        message.arg1 = arg;
        handler.sendMessage(message);
    }

    /**
     * Handler codes for the local and remote signal icons, distinct from the class-time codes 0 to
     * 2.
     */
    private static final int SIGNALSTUDENT = 11;
    private static final int SIGNALTEACHER = 12;

    /**
     * Signal levels sent in arg1; they are only compared with each other, and SIGNAL4 stands for
     * the best reception.
     */
    private static final int SIGNAL1 = 24;
    private static final int SIGNAL2 = 23;
    private static final int SIGNAL3 = 22;
    private static final int SIGNAL4 = 21;


    /**
     * Peer id every text message is sent to; it stays null until a remote user joins the video
     * call and the GetRtmId reply (request id 3) arrives.
     */
    private String rtmUserId;

    /**
     * Each call adds one second and rolls 60 seconds into a minute, then pads both parts to two
     * digits: minute 4 and second 59 become minute 5, second 0, giving "05:00". It counts timer
     * ticks, not wall time.
     */
    private String getClassTime() {
        classSecond = classSecond + 1;
        if (classSecond > 59) {
            classMinute = classMinute + 1;
            classSecond = 0;
        }
        String second = classSecond + "";
        String minute = classMinute + "";
        if (classSecond < 10) {
            second = "0" + classSecond;
        }
        if (classMinute < 10) {
            minute = "0" + classMinute;
        }
        String classTime = minute + ":" + second;

        return "课程已进行: " + classTime;
    }

    /**
     * Takes the messaging client shared through the application object and registers this
     * activity's listener so peer messages reach doMessageWork; onDestroy unregisters the same
     * listener instance.
     */
    private void initChat() {
        mChatManager = AGApplication.the().getChatManager();
        mRtmClient = mChatManager.getRtmClient();
        mClientListener = new MyRtmClientListener();
        mChatManager.registerListener(mClientListener);
    }

    /**
     * Presence reports use request id 12, which MyStringCallback parses as a string result and
     * otherwise ignores; courseInfo must be set, as it supplies the course progress id.
     */
    private void updateStudentEnterTime() {
        String url = String.format("http://manage.classroom.example/api/Student/UpdateStudentEnterInTime?courseProgressId=%d", courseInfo.getId());
        OkHttpUtils.get().url(url).id(12).build().execute(new MyStringCallback());
    }

    /**
     * Sent from leaveAndReleaseChannel, so it runs once for each call of that method.
     */
    private void updateStudentLeaveTime() {
        String url = String.format("http://manage.classroom.example/api/Student/UpdateStudentLeaveTime?courseProgressId=%d", courseInfo.getId());
        OkHttpUtils.get().url(url).id(12).build().execute(new MyStringCallback());
    }

    /**
     * Called every minute by timerUpload, first one second after onCreate.
     */
    private void updateStudentClassInTime() {
        String url = String.format("http://manage.classroom.example/api/Student/UpdateStudentInClassTime?courseProgressId=%d", courseInfo.getId());
        OkHttpUtils.get().url(url).id(12).build().execute(new MyStringCallback());
    }

    @Override
    public void onUndoRedoStatusChanged() {

    }

    /**
     * Drags the view it is attached to along the vertical axis only. Raw screen coordinates are
     * used because the view moves under the finger, which would distort coordinates relative to
     * the view. Example: down at raw Y 300, move to 340, so the view's Y grows by 40 and 340
     * becomes the new reference.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int x = 0, y = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://手指按下屏幕
                x = (int) event.getRawX();
                y = (int) event.getRawY();
                mRemoteTouchPointMap.put(view, new int[]{x, y});
                break;
            case MotionEvent.ACTION_UP: //手指离开屏幕

                break;
            case MotionEvent.ACTION_MOVE:
                int distantY = 0;
                int[] pointArray = mRemoteTouchPointMap.get(view);
                if (pointArray != null) {
                    distantY = (int) event.getRawY() - pointArray[1];

                    // the view is only dragged vertically
                    //View的Y起始坐标
                    int top = (int) view.getY() + distantY;

                    view.setY(top);
                    int[] newArray = new int[]{(int) event.getRawX(), (int) event.getRawY()};
                    mRemoteTouchPointMap.put(view, newArray);
                    view.getParent().requestLayout();

                }

                break;
        }
        // Returning true consumes the down event, which is needed for the following move events to
        // reach this listener.
        return true;
    }

    /**
     * Current score page index, or -1 before any page is shown.
     */
    public int get_currentScoreArrayIndex() {
        return _currentScoreArrayIndex;
    }

    /**
     * Order matters here: Intent extras are read before the permission check because starting the
     * engine needs the room and user ids, and the views are bound before initWhite because the
     * whiteboard SDK renders into scrollview.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_room_with_white);
        currentActivity = this;
        // Keeps the screen awake for the whole lesson.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mRoomId = getIntent().getStringExtra("room_id");
        mUserId = getIntent().getStringExtra("user_id");
        whiteUuid = getIntent().getStringExtra("whiteUuid");
        roomToken = getIntent().getStringExtra("whiteRoomToken");
        courseInfo = (CourseInfo) getIntent().getSerializableExtra("courseInfo");

        mChannelName = mRoomId;
        // Each check requests all three permissions when its own is missing and && stops at the
        // first false, so at most one request is made; when any is missing the engine starts later
        // from onRequestPermissionsResult.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {
            initAgoraEngineAndJoinChannel();
        }
        findViewById();
        initWhite();
        updateStudentEnterTime();
        tool_box_layout.bringToFront();

        // Pre-fills twenty empty page slots so later set(index) calls have a slot to replace.
        _scorePicArray = new ArrayList<>();
        for (int i = 0; i < 20; i = i + 1) {
            _scorePicArray.add(i, null);
        }

        _scorePageCount = 0;
        _currentScoreArrayIndex = -1;
        mPenView.setSelected(false);
        initChat();

        // Resends queued texts every two seconds after a two-second delay; it runs on the Timer
        // thread, which is why resendMessage takes the lock.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                resendMessage();
            }
        }, 2000, 2000);

        // The Timer thread cannot touch views, so the one-second tick only posts COMPLETED to the
        // handler.
        timerShowClass.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = COMPLETED;
                handler.sendMessage(message);
            }
        }, 1000, 1000);

        // Reports class presence to the server every 60 seconds, first after one second.
        timerUpload.schedule(new TimerTask() {
            @Override
            public void run() {
                updateStudentClassInTime();
            }
        }, 1000, 60 * 1000);

        // Polls the classroom status every five minutes, first after five minutes; together with
        // forceClose this makes the activity close one poll after the warning.
        timerOverClass.schedule(new TimerTask() {
            @Override
            public void run() {
                classOverWarn();
            }
        }, 5 * 60 * 1000, 5 * 60 * 1000);

        layout_head.bringToFront();
        // Both times use the same pattern, so the difference is in milliseconds: a class that
        // started 7 minutes 30 seconds ago gives 450000 ms and classMinute 7, while the seconds
        // restart from 0.
        long long_classTime = fromDateStringToLong(courseInfo.getClassTime());
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDate = df.format(new Date());// new Date()为获取当前系统时间
        long long_NowDate = fromDateStringToLong(currentDate);
        long _deltaTime = long_NowDate - long_classTime;
        classMinute = (int) (_deltaTime / 1000 / 60);

        // The whiteboard, its toolbox and the page arrows start hidden; showBlackBoard reveals
        // them.
        imv_arrow_right.setVisibility(View.INVISIBLE);
        imv_arrow_left.setVisibility(View.INVISIBLE);
        white_board_toolbox.setVisibility(View.INVISIBLE);
        scrollview.setVisibility(View.INVISIBLE);
        tool_box_layout.setVisibility(View.GONE);

    }

    /**
     * Request id 8 routes the reply to the end-of-class logic in MyStringCallback.
     */
    private void classOverWarn() {
        String url = "http://manage.classroom.example/api/Teacher/GetClassRoomStatus?roomId=" + mRoomId;
        OkHttpUtils.get().url(url).id(8).build().execute(new MyStringCallback());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Copies and clears the queue while holding the lock, then sends outside it, so the lock is
     * held only briefly and texts that fail again are re-queued for the next tick rather than this
     * one.
     */
    public void resendMessage() {

        List<String> _array = new ArrayList<>();
        lock.lock();
        for (int i = 0; i < messageList.size(); i++) {
            _array.add(messageList.get(i));
        }
        messageList.clear();
        lock.unlock();
        for (int i = 0; i < _array.size(); i++) {
            sendChannelMessage(_array.get(i));
        }
    }


    /**
     * Logs into the messaging service under mUserId with a null token; showLongToast already posts
     * to the UI thread, and the failure toast is also wrapped in runOnUiThread.
     */
    private void doLogin() {
        mRtmClient.login(null, mUserId, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                Log.i(TAG, "login success");
                showLongToast("登陆成功");
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.i(TAG, "login failed: " + errorInfo.getErrorCode());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLongToast(getString(R.string.login_failed));
                    }
                });
            }
        });
    }

    /**
     * Creates the messaging channel object for mChannelName and joins it; if creation returns null
     * or the join fails, the user is told and the activity closes.
     */
    private void createAndJoinChannel() {
        // step 1: create a channel instance
        mRtmChannel = mRtmClient.createChannel(mChannelName, new MyChannelListener());
        if (mRtmChannel == null) {
            showLongToast(getString(R.string.join_channel_failed));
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

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLongToast(getString(R.string.join_channel_failed));
                        // Joining fails asynchronously, so the toast and finish are posted to the
                        // UI thread.
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Binds the layout views and sends most clicks to onClick; the upload button has its own
     * listener because it must first obtain storage permission.
     */
    @Override
    protected void findViewById() {
        frameMeUser = (FrameLayout) $(R.id.local_video_view_container);
        layout_head = (FrameLayout) $(R.id.layout_head);
        layout_settingPanel = (LinearLayout)$(R.id.layout_settingPanel);
        frameRemoteUser = (FrameLayout) $(R.id.remote_video_view_container);
        tool_box_layout = (LinearLayout) $(R.id.tool_box_layout);
        imv_turn_camera = (ImageView)$(R.id.imv_turn_camera);
        imv_black_board = (ImageView) $(R.id.imv_black_board);
        imv_stop_camera = (ImageView) $(R.id.imv_stop_camera);
        imv_mirrow = (ImageView) $(R.id.imv_mirrow);
        imv_white_close = (ImageView) $(R.id.imv_white_close);
        scrollview = (WhiteboardView) $(R.id.scrollview);
        mPaletteView = (PaletteView) $(R.id.palette);

        imv_zoom = (ImageView) $(R.id.imv_zoom);
        swb_orientation = (SwitchButton) $(R.id.swb_orientation);
        swb_mirrow = (SwitchButton) $(R.id.swb_mirrow);
        swb_whiteBoard = (SwitchButton) $(R.id.swb_whiteBoard);
        swb_myView = (SwitchButton) $(R.id.swb_myView);
        swb_switchView = (SwitchButton) $(R.id.swb_switchView);
        btnExit = (Button) $(R.id.buttonExit);
        txt_classTime = (TextView) $(R.id.txt_classTime);
        imv_signalStudent = (ImageView) $(R.id.imv_signalStudent);
        imv_signalTeacher = (ImageView) $(R.id.imv_signalTeacher);
        ll_arrow_left = (LinearLayout) $(R.id.ll_arrow_left);
        ll_arrow_right = (LinearLayout) $(R.id.ll_arrow_right);
        // Arrow containers and the whiteboard toolbox are half transparent so the content beneath
        // stays visible.
        ll_arrow_left.setAlpha(0.5f);
        ll_arrow_right.setAlpha(0.5f);
        white_board_toolbox = (LinearLayout) $(R.id.white_board_toolbox);
        white_board_toolbox.setAlpha(0.5f);

        imv_white_upload = (TextView) $(R.id.white_upload);
        imv_arrow_left = (ImageView) $(R.id.arrow_left);
        imv_arrow_right = (ImageView) $(R.id.arrow_right);
        imv_white_rub = (TextView) $(R.id.white_rub);
        imv_screenshot = (TextView) $(R.id.screen_shot);

        imv_remove_score = (TextView) $(R.id.remove_score);
        txt_page_index = (TextView) $(R.id.txt_page_index);
        btn_setting = (Button)$(R.id.btn_setting);

        imv_remove_score.setOnClickListener(this);
        swb_orientation.setOnClickListener(this);
        btnExit.setOnClickListener(this);
        swb_mirrow.setOnClickListener(this);
        swb_myView.setOnClickListener(this);
        swb_switchView.setOnClickListener(this);
        swb_whiteBoard.setOnClickListener(this);
        btn_setting.setOnClickListener(this);
        imv_stop_camera.setOnClickListener(this);
        imv_turn_camera.setOnClickListener(this);
        imv_white_close.setOnClickListener(this);
        imv_mirrow.setOnClickListener(this);
        imv_black_board.setOnClickListener(this);
        imv_zoom.setOnClickListener(this);
        imv_screenshot.setOnClickListener(this);
        imv_arrow_right.setOnClickListener(this);
        imv_arrow_left.setOnClickListener(this);
        imv_white_rub.setOnClickListener(this);
        // Uses request code 1, which onRequestPermissionsResult handles by opening the album once
        // permission is granted.
        imv_white_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(ClassRoomWithWhiteActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ClassRoomWithWhiteActivity.this, new String[]{Manifest.permission
                            .WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    openAlbum();
                }
            }
        });
        mPenView = (TextView) $(R.id.pen);
        mPenView.setSelected(true);
        mPenView.setOnClickListener(this);

        setScrollviewChangeListener();

        layout_head.bringToFront();
        txt_page_index.bringToFront();
        layout_settingPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the multi-image picker with a camera option; selected paths come back in
     * onActivityResult under REQUEST_CODE.
     */
    private void openAlbum() {
        ImageSelector.builder()
                .useCamera(true)
                .setSingle(false)
                .setMaxSelectCount(0)
                .start(this, REQUEST_CODE);
    }

    /**
     * Each step uses the engine made in the first one; joinChannel only requests a token, and the
     * actual join happens when the token reply arrives.
     */
    private void initAgoraEngineAndJoinChannel() {
        initializeAgoraEngine();
        setupVideoProfile();
        setupLocalVideo();
        joinChannel();
    }



    /**
     * Returns true when the permission is granted; otherwise requests all three permissions
     * together under the given code and returns false.
     */
    public boolean checkSelfPermission(String permission, int requestCode) {
        Log.i(LOG_TAG, "checkSelfPermission " + permission + " " + requestCode);
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, REQUESTED_PERMISSIONS, requestCode);
            return false;
        }

        return true;
    }

    /**
     * PERMISSION_REQ_ID needs all three permissions granted or the activity closes; code 1 is the
     * storage request from the upload button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(LOG_TAG, "onRequestPermissionsResult " + grantResults.length + " " + requestCode);
        switch (requestCode) {
            case PERMISSION_REQ_ID: {
                // Granting only some of the three counts as refusal, so the activity closes.
                if (grantResults.length == REQUESTED_PERMISSIONS.length && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    initAgoraEngineAndJoinChannel();
                } else {
                    showLongToast("Need permissions " + Manifest.permission.RECORD_AUDIO +
                            "/" + Manifest.permission.CAMERA + "/" + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    finish();
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openAlbum();
                } else {
                    Toast.makeText(this, "You denied the permission", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Can be called from any thread, because the toast is posted to the UI thread.
     */
    public final void showLongToast(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Leaves the video channel before the engine is destroyed, then clears the reference;
     * leaveAndReleaseChannel stops the timers and unregistering stops the shared chat manager from
     * calling into this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        leaveChannel();
        RtcEngine.destroy();
        mRtcEngine = null;
        leaveAndReleaseChannel();
        mChatManager.unregisterListener(mClientListener);
    }

    /**
     * May run twice, from CLASSOVER and from onDestroy; nulling the channel skips the second
     * leave, and a repeated Timer.cancel has no effect, but the leave time is reported on every
     * call.
     */
    private void leaveAndReleaseChannel() {
        updateStudentLeaveTime();
        if (mRtmChannel != null) {
            mRtmChannel.leave(null);
            mRtmChannel.release();
            mRtmChannel = null;
        }
        if (timer != null) {
            timer.cancel();
        }
        if (timerUpload != null) {
            timerUpload.cancel();
        }
        if (timerShowClass != null) {
            timerShowClass.cancel();
        }
        if (timerOverClass != null) {
            timerOverClass.cancel();
        }
    }


    /**
     * Toggles the selected state and tint, mutes or unmutes the local video stream, and hides the
     * local surface, which setupLocalVideo added as the container's first child.
     */
    public void onLocalVideoMuteClicked(View view) {
        ImageView iv = (ImageView) view;
        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);
        }

        mRtcEngine.muteLocalVideoStream(iv.isSelected());

        FrameLayout container = (FrameLayout) findViewById(R.id.local_video_view_container);
        SurfaceView surfaceView = (SurfaceView) container.getChildAt(0);
        surfaceView.setZOrderMediaOverlay(!iv.isSelected());
        surfaceView.setVisibility(iv.isSelected() ? View.GONE : View.VISIBLE);
    }

    /**
     * Same toggle as the video button but only mutes or unmutes the local audio stream.
     */
    public void onLocalAudioMuteClicked(View view) {
        ImageView iv = (ImageView) view;
        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);
        }

        mRtcEngine.muteLocalAudioStream(iv.isSelected());
    }

    public void onSwitchCameraClicked(View view) {
        mRtcEngine.switchCamera();
    }

    public void onEncCallClicked(View view) {
        finish();
    }

    /**
     * Creates the engine with the app id resource and this activity's event handler; any creation
     * failure is rethrown as a RuntimeException, so the activity never continues with a null
     * engine.
     */
    private void initializeAgoraEngine() {
        try {
            mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.agora_app_id), mRtcEventHandler);
            // live broadcasting channel profile
            mRtcEngine.setChannelProfile(1);
            // Dual-stream mode lets the engine also send a lower-quality stream besides the main
            // one.
            mRtcEngine.enableDualStreamMode(true);
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));

            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Sets 960x720 video at 15 fps locked to portrait and high-quality music audio, takes the
     * broadcaster role so local media is published, and starts the preview before joining so the
     * local video shows at once.
     */
    private void setupVideoProfile() {
        mRtcEngine.enableVideo();
        mRtcEngine.setAudioProfile(io.agora.rtc.Constants.AUDIO_PROFILE_MUSIC_HIGH_QUALITY, io.agora.rtc.Constants.AUDIO_SCENARIO_GAME_STREAMING);
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_960x720,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
        mRtcEngine.setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER);
        mRtcEngine.startPreview();

    }

    /**
     * Local uid 0 binds this surface to the local camera; media-overlay Z order lets it draw over
     * the remote SurfaceView.
     */
    private void setupLocalVideo() {
        FrameLayout container = (FrameLayout) $(R.id.local_video_view_container);
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        surface.setZOrderMediaOverlay(true);
        container.addView(surface);
        mMyView = surface;
        mRtcEngine.setupLocalVideo(new VideoCanvas(mMyView, VideoCanvas.RENDER_MODE_FIT, 0));

    }

    /**
     * Requests an RTC token for this user and room; the reply with id 2 joins the channel, passing
     * mUserId parsed as an int uid, so it must be numeric.
     */
    private void joinChannel() {
        String url = "http://manage.classroom.example/Api/Teacher/GetClassToken";

        OkHttpUtils.post().url(url)
                .addParam("uid", mUserId)
                .addParam("channelName", mRoomId)
                .id(2).build().execute(new MyStringCallback());
    }

    /**
     * Records the uid even when it returns early; only one remote view is created, so the
     * container must be emptied first, as resetRemoteVideo does.
     */
    private void setupRemoteVideo(int uid) {
        mRemoteUid = uid;
        int count = frameRemoteUser.getChildCount();
        if (count >= 1) {
            return;
        }
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());
        frameRemoteUser.addView(surface);
        surface.setTag("1");
        mUserView = surface;
        mUserView.setOnTouchListener(ClassRoomWithWhiteActivity.this);
        mRtcEngine.setupRemoteVideo(new VideoCanvas(mUserView, VideoCanvas.RENDER_MODE_FIT, uid));
        // The tag ends up holding the remote uid, replacing the earlier string tag.
        surface.setTag(uid);
    }

    /**
     * Clears the remote container and binds a new surface to the same uid, so a changed mirroring
     * setting is applied to the remote video.
     */
    private void resetRemoteVideo(int uid) {
        onRemoteUserLeft();
        setupRemoteVideo(uid);
    }

    private void leaveChannel() {
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }
    }

    /**
     * Empties the remote container so the next setupRemoteVideo call can add a fresh surface.
     */
    private void onRemoteUserLeft() {
        FrameLayout container = (FrameLayout) findViewById(R.id.remote_video_view_container);
        container.removeAllViews();
    }


    /**
     * Branches that end with break raise the header last; branches that return early skip that
     * step.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imv_turn_camera:
                mRtcEngine.switchCamera();
                break;
            case R.id.arrow_left:
                showLastPage();
                break;
            case R.id.arrow_right:
                showNextPage();
                break;
            // Deletes the whiteboard scene currently shown, found through its scene path.
            case R.id.remove_score:
                if (room != null) {
                    String scenePath = room.getSceneState().getScenePath();
                    room.removeScenes(scenePath);
                }

                break;
            case R.id.btn_setting:
                showSettingPannel();
                break;
            case R.id.swb_orientation:
                setOrientation();
                break;
            case R.id.buttonExit:
                finish();
                break;
            // DoMirrow changes the engine parameter, and rebuilding the remote view applies it.
            case R.id.swb_mirrow:
                if (mUserView == null) {
                    return;
                }
                DoMirrow();
                resetRemoteVideo(mRemoteUid);
                showPageArrow();
                break;
            case R.id.imv_mirrow:
                DoMirrow();
                resetRemoteVideo(mRemoteUid);
                break;
            case R.id.swb_myView:
                if (mMyView != null) {
                    if (mMyView.getVisibility() == View.VISIBLE) {
                        mMyView.setVisibility(View.INVISIBLE);
                        frameMeUser.setVisibility(View.INVISIBLE);
                    } else {
                        mMyView.setVisibility(View.VISIBLE);
                        frameMeUser.setVisibility(View.VISIBLE);
                    }
                }
                showPageArrow();
                break;
            case R.id.myView:
                if (mMyView != null) {
                    if (mMyView.getVisibility() == View.VISIBLE) {
                        mMyView.setVisibility(View.INVISIBLE);
                        frameMeUser.setVisibility(View.INVISIBLE);
                    } else {
                        mMyView.setVisibility(View.VISIBLE);
                        frameMeUser.setVisibility(View.VISIBLE);
                    }
                }
                showPageArrow();
                break;
            // setScreenSwitch must read _isMyBigScreen before it is flipped, so these two steps
            // cannot be swapped.
            case R.id.swb_switchView:
                if (mMyView == null || mUserView == null) {
                    return;
                }
                setScreenSwitch();
                _isMyBigScreen = !_isMyBigScreen;
                layout_settingPanel.bringToFront();
                showPageArrow();
                break;
            case R.id.swb_whiteBoard:
                showBlackBoard();
                showPageArrow();
                break;
            case R.id.tool_box_controller:
                if (tool_box_layout.getVisibility() != View.VISIBLE) {
                    tool_box_layout.setVisibility(View.VISIBLE);
                } else {
                    tool_box_layout.setVisibility(View.INVISIBLE);
                }
                break;
            // Turning the eraser on also clears the pen flag and selection, so only one tool is
            // marked at a time.
            case R.id.white_rub:
                if (enableRub) {
                    enableRub = false;
                    imv_white_rub.setSelected(false);
                    diableRub();
                } else {
                    enableRub = true;
                    enablePen = false;
                    imv_white_rub.setSelected(true);
                    mPenView.setSelected(false);
                    enableRub();
                }
                break;
            // Mirror of the eraser branch: turning the pen on clears the eraser state.
            case R.id.pen:
                if (enablePen) {
                    enablePen = false;
                    mPenView.setSelected(false);
                    disablePen();
                } else {
                    enablePen = true;
                    enableRub = false;
                    mPenView.setSelected(true);
                    imv_white_rub.setSelected(false);
                    enablePen();
                }

                break;

            case R.id.imv_zoom:
                if (mMyView == null || mUserView == null) {
                    return;
                }
                setScreenSwitch();
                _isMyBigScreen = !_isMyBigScreen;
                break;

            case R.id.screen_shot:
                requestScreenShot();
                break;
            // rotationCount steps 0, 90, 180, 270 and wraps: at 270 the next click gives 360,
            // which is reset to 0.
            case R.id.imv_black_turn_lens:
                rotationCount = rotationCount + 90;
                if (mUserView == null) {
                    break;
                }
                if (rotationCount >= 360) {
                    rotationCount = 0;
                }
                mUserView.setRotation(90);
                break;
            case R.id.imv_white_close:
                finish();
                break;
            // Surfaces drawn with setZOrderOnTop(true) would cover the whiteboard, so that is
            // turned off before it is shown and raised.
            case R.id.imv_black_board:
                if (scrollview.getVisibility() == View.INVISIBLE) {
                    mMyView.setZOrderOnTop(false);
                    if (mUserView != null) {
                        mUserView.setZOrderOnTop(false);
                    }
                    scrollview.setVisibility(View.VISIBLE);
                    white_board_toolbox.setVisibility(View.VISIBLE);
                    scrollview.bringToFront();
                    tool_box_layout.bringToFront();
                    white_board_toolbox.bringToFront();
                } else {
                    scrollview.setVisibility(View.INVISIBLE);
                    white_board_toolbox.setVisibility(View.INVISIBLE);
                    ll_arrow_right.setVisibility(View.INVISIBLE);
                    ll_arrow_left.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.imv_stop_camera:
                if (mMyView != null) {
                    if (mMyView.getVisibility() == View.VISIBLE) {
                        mMyView.setVisibility(View.INVISIBLE);
                        frameMeUser.setVisibility(View.INVISIBLE);
                    } else {
                        mMyView.setVisibility(View.VISIBLE);
                        frameMeUser.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;
        }
        layout_head.bringToFront();
    }

    /**
     * Raises the page arrows, the page label and finally the header, so the header ends topmost.
     */
    private void showPageArrow() {
        ll_arrow_left.bringToFront();
        ll_arrow_right.bringToFront();
        txt_page_index.bringToFront();
        imv_arrow_left.bringToFront();
        imv_arrow_right.bringToFront();
        layout_head.bringToFront();
    }

    /**
     * Toggles the whiteboard with its toolbox, arrows and page label; surfaces set to draw on top
     * are lowered first so they do not hide it, and the settings panel is raised last so it stays
     * usable.
     */
    private void showBlackBoard() {
        if (scrollview.getVisibility() == View.INVISIBLE) {
            if (mMyView != null) {
                mMyView.setZOrderOnTop(false);
            }
            if (mUserView != null) {
                mUserView.setZOrderOnTop(false);
            }
            scrollview.setVisibility(View.VISIBLE);
            white_board_toolbox.setVisibility(View.VISIBLE);
            imv_arrow_right.setVisibility(View.VISIBLE);
            imv_arrow_left.setVisibility(View.VISIBLE);
            txt_page_index.setVisibility(View.VISIBLE);

            scrollview.bringToFront();
            tool_box_layout.bringToFront();

            white_board_toolbox.bringToFront();
            imv_arrow_left.bringToFront();
            imv_arrow_right.bringToFront();
            ll_arrow_right.bringToFront();
            ll_arrow_left.bringToFront();
        } else {
            scrollview.setVisibility(View.INVISIBLE);
            white_board_toolbox.setVisibility(View.INVISIBLE);
            imv_arrow_right.setVisibility(View.INVISIBLE);
            imv_arrow_left.setVisibility(View.INVISIBLE);
            txt_page_index.setVisibility(View.INVISIBLE);
        }
        layout_settingPanel.bringToFront();
    }

    /**
     * Does nothing until the engine exists; in either switch state it switches the camera.
     */
    private void setOrientation() {
        if (mRtcEngine == null) {
            return;
        }

        if (swb_orientation.isChecked()) {
            mRtcEngine.switchCamera();
        } else {
            mRtcEngine.switchCamera();
        }
    }

    /**
     * The button's selected state tracks whether the settings panel is visible.
     */
    private void showSettingPannel() {
        if(btn_setting.isSelected()) {
            btn_setting.setSelected(false);
            layout_settingPanel.setVisibility(View.INVISIBLE);
        }else {
            btn_setting.setSelected(true);
            layout_settingPanel.setVisibility(View.VISIBLE);
            layout_settingPanel.bringToFront();
        }
    }

    private void showFinishScreenShot() {
        Toast.makeText(currentActivity, "已保存当前截图，可在相册查看", Toast.LENGTH_LONG).show();
    }

    /**
     * CHOOSE_PHOTO resolves a single gallery Uri into a path, REQUEST_CODE uploads every picked
     * image in one request, and REQUEST_MEDIA_PROJECTION uses the consent data to take a
     * screenshot.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case CHOOSE_PHOTO:
                is_open_album = true;
                if (resultCode == RESULT_OK) {
                    // API 19 added document Uris, which need the DocumentsContract handling.
                    if (Build.VERSION.SDK_INT >= 19) {
                        handleImageOnKitKat(data);
                    } else {
                        handleImageBeforeKitKat(data);
                    }
                }
                break;
            case REQUEST_CODE:
                // The picker returns null data when cancelled, so nothing is uploaded.
                if (data == null) {
                    return;
                }
                ArrayList<String> images = data.getStringArrayListExtra(
                        ImageSelector.SELECT_RESULT);
                HashMap<String, File> files = new HashMap<String, File>();
                if (images != null) {

                    for (int i = 0; i < images.size(); i++) {
                        String mFileName;
                        File compressedImage;
                        // Each compressed file gets a generated unique name, used as the map key
                        // and later as the upload file name.
                        mFileName = HashmapUtil.getUid() + ".jpeg";
                        try {
                            compressedImage = ImageUtils.compressImage(images.get(i), this);
                            Bitmap bitmap = BitmapFactory.decodeFile(images.get(i));
                            _scorePicArray.add(bitmap);
                            files.put(mFileName, compressedImage);
                        } catch (Exception e) {
                            showLongToast("上传图片失败");
                        }
                    }
                    postAllImages(files);
                }
                break;
            case REQUEST_MEDIA_PROJECTION:
                if (resultCode == RESULT_OK && null != data) {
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
                break;

        }
    }


    /**
     * Fetches the saved page list, in the same "file,index|file,index" form as _reuploadString,
     * plus the saved page index, and downloads each picture. toScoreIndex is called right after
     * the last download is started, so it moves only if enough pages are already counted.
     */
    private void reGetScore() {
        try {
            OkHttpUtils.post().url("http://manage.classroom.example/Api/Teacher/GetClassScoreString")
                    .addParam("courseId", mRoomId)
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Response response, Exception e, int id) {
                    showLongToast("加载曲谱出错");
                }

                @Override
                public void onResponse(String response, int id) {
                    Gson g = new Gson();

                    try {
                        JsonResult<ScoreAndIndex> jsonResult = g.fromJson(response, new TypeToken<JsonResult<ScoreAndIndex>>() {
                        }.getType());
                        if (jsonResult != null && jsonResult.getData() != null) {
                            ScoreAndIndex temple = jsonResult.getData();
                            int _showIndex = temple.getScoreIndex();
                            String uploadString = temple.getUploadString();
                            if (uploadString != null && (!uploadString.equals(""))) {
                                String[] uploadStrings = uploadString.split("\\|");
                                if (uploadStrings.length > 0) {
                                    for (int i = 0; i < uploadStrings.length; i++) {
                                        String[] eachString = uploadStrings[i].split(",");
                                        String fileName = eachString[0];
                                        int showIndex = Integer.parseInt(eachString[1]);
                                        downloadScorePicWithIndex(fileName, showIndex);
                                        if (i == uploadStrings.length - 1) {
                                            toScoreIndex(_showIndex);
                                        }
                                    }
                                }

                            }
                        }
                    } catch (Exception e) {
                        // Malformed entries, such as one without a comma, throw here and end up in
                        // this toast.
                        showLongToast("重新加载曲谱出错");
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Shows the whiteboard scene position as one-based index over total: index 2 of 5 scenes shows
     * "3/5". Called on each room state change.
     */
    private void setPageIndex() {
        int pageCount = room.getSceneState().getScenes().length;
        int pageIndex = room.getSceneState().getIndex() + 1;
        txt_page_index.setText(pageIndex + "/" + pageCount);
    }

    /**
     * Shows the score page position from the local counters: index -1 with count 0 shows "0/0",
     * index 2 with count 4 shows "3/4".
     */
    private void resetPageIndexString() {
        String _showString = String.format("%d/%d", _currentScoreArrayIndex + 1, _scorePageCount);
        txt_page_index.setText(_showString);
    }

    /**
     * Creates the SDK bound to the whiteboard view for a touch device and builds room parameters
     * that stop the eraser from removing images.
     */
    private void initWhite() {
        WhiteSdk whiteSdk = new WhiteSdk(scrollview, this, new WhiteSdkConfiguration(DeviceType.touch, 10, 0.1));
        RoomParams roomParams = new RoomParams(whiteUuid, roomToken);
        roomParams.setDisableEraseImage(true);
        joinRoom(whiteSdk, roomParams);
    }

    /**
     * Wraps around: on the last of 5 scenes, index 4 becomes 5, which is reset to 0.
     */
    public void showNextPage() {
        if (room == null) {
            return;
        }
        int nextIndex = room.getSceneState().getIndex() + 1;
        if (nextIndex >= room.getSceneState().getScenes().length) {
            nextIndex = 0;
        }
        room.setSceneIndex(nextIndex, new Promise<Boolean>() {
            @Override
            public void then(Boolean aBoolean) {
            }

            @Override
            public void catchEx(SDKError t) {
            }
        });
    }

    /**
     * Wraps around the other way: from the first scene it goes to the last one.
     */
    public void showLastPage() {
        if (room == null) {
            return;
        }
        int lastIndex = room.getSceneState().getIndex() - 1;
        if (lastIndex < 0) {
            lastIndex = room.getScenes().length - 1;
        }
        room.setSceneIndex(lastIndex, new Promise<Boolean>() {
            @Override
            public void then(Boolean aBoolean) {
            }

            @Override
            public void catchEx(SDKError t) {
            }
        });
    }

    /**
     * Switching to the selector tool stops erasing without choosing another drawing tool.
     */
    public void diableRub() {
        if (room != null) {
            MemberState memberState = new MemberState();
            memberState.setCurrentApplianceName("selector");
            room.setMemberState(memberState);
        }
        imv_white_rub.setTextColor(getResources().getColor(R.color.fuxk_base_color_black));
    }

    /**
     * The red text marks the eraser as the active tool and the pen text returns to black.
     */
    public void enableRub() {
        if (room != null) {
            MemberState memberState = new MemberState();
            memberState.setCurrentApplianceName("eraser");
            room.setMemberState(memberState);
            mPenView.setSelected(false);
        }
        imv_white_rub.setTextColor(getResources().getColor(R.color.red));
        mPenView.setTextColor(getResources().getColor(R.color.fuxk_base_color_black));
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone and returns milliseconds since the
     * epoch; it builds its own formatter on each call, so callers share no formatter state.
     */
    public static long fromDateStringToLong(String inVal) { //此方法计算时间毫秒
        Date date = null;   //定义时间类型
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date = inputFormat.parse(inVal); //将字符型转换成日期型
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date.getTime();   //返回毫秒数
    }

    /**
     * Returns the whiteboard to the selector tool and marks the pen text inactive.
     */
    public void disablePen() {
        if (room != null) {
            MemberState memberState = new MemberState();
            memberState.setCurrentApplianceName("selector");
            room.setMemberState(memberState);
        }

        mPenView.setTextColor(getResources().getColor(R.color.fuxk_base_color_black));
    }

    /**
     * Sets the pencil tool with a red RGB stroke, then sets the member state a second time after
     * adding a stroke width of 1.0.
     */
    public void enablePen() {
        if (room != null) {
            MemberState memberState = new MemberState();
            memberState.setCurrentApplianceName("pencil");
            memberState.setStrokeColor(new int[]{255, 0, 0});
            room.setMemberState(memberState);
            memberState.setStrokeWidth(1.0);
            room.setMemberState(memberState);
            imv_white_rub.setSelected(false);
            imv_white_rub.setTextColor(getResources().getColor(R.color.fuxk_base_color_black));
        }
        imv_white_rub.setTextColor(getResources().getColor(R.color.fuxk_base_color_black));
        mPenView.setTextColor(getResources().getColor(R.color.red));
    }

    /**
     * Disconnect phases show a toast and start reconnect; every room state change refreshes the
     * page label; on success the room is stored, set to the selector tool and follower view mode,
     * and camera moves are disabled, while a failure is only logged and room stays null.
     */
    private void joinRoom(WhiteSdk whiteSdk, RoomParams roomParams) {
        whiteSdk.joinRoom(roomParams, new AbstractRoomCallbacks() {

            @Override
            public void onPhaseChanged(RoomPhase phase) {
                if (phase == RoomPhase.disconnected || phase == RoomPhase.disconnecting) {
                    showLongToast("当前网络状态差，白板正在尝试重新连接");
                    reconnect();
                }
            }

            @Override
            public void onRoomStateChanged(RoomState modifyState) {
                setPageIndex();
            }



        }, new Promise<Room>() {


            @Override
            public void then(Room room) {
                ClassRoomWithWhiteActivity.this.room = room;
                MemberState memberState = new MemberState();
                memberState.setCurrentApplianceName("selector");
                ClassRoomWithWhiteActivity.this.room.setMemberState(memberState);
                ClassRoomWithWhiteActivity.this.room.setViewMode(ViewMode.Follower);
                ClassRoomWithWhiteActivity.this.room.disableCameraTransform(true);
            }

            @Override
            public void catchEx(SDKError t) {
                Log.d(TAG, "whiteSdk: " + t.getMessage());
            }
        });
    }

    /**
     * Builds a new SDK instance on the same view and rejoins only after the current room finishes
     * disconnecting; if the disconnect fails, no rejoin happens.
     */
    public void reconnect() {
        WhiteSdk whiteSdk = new WhiteSdk(scrollview, this, new WhiteSdkConfiguration(DeviceType.touch, 10, 0.1));
        RoomParams roomParams = new RoomParams(whiteUuid, roomToken);
        roomParams.setDisableEraseImage(true);
        room.disconnect(new Promise<Object>() {
            @Override
            public void then(Object o) {
                joinRoom(whiteSdk, roomParams);
            }

            @Override
            public void catchEx(SDKError t) {
            }
        });
    }

    /**
     * "clear" is the only command doMessageWork accepts without a "|" payload.
     */
    public void sendClearMessage() {
        sendChannelMessage("clear");
    }

    private void setScrollviewChangeListener() {
    }


    /**
     * Turns a picked Uri into a file path: a media document id such as "image:42" gives the row id
     * after the colon, a downloads id is appended to the public downloads Uri, other content Uris
     * are queried directly and file Uris give their path. Any other case leaves the path null and
     * diaplayImage shows a failure toast.
     */
    @TargetApi(19)
    private void handleImageOnKitKat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(this, uri)) {            //如果是document类型的Uri,则通过documentId处理
            String documentId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {      //解析出数字格式的id
                String id = documentId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(documentId));
                imagePath = getImagePath(contentUri, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            imagePath = uri.getPath();
        }
        diaplayImage(imagePath);
    }

    /**
     * Before API 19 the gallery returns plain content Uris, which can be queried directly.
     */
    private void handleImageBeforeKitKat(Intent data) {
        Uri uri = data.getData();
        String imagePath = getImagePath(uri, null);
        diaplayImage(imagePath);
    }

    /**
     * Returns the DATA column of the first matching row, or null when the query gives no cursor or
     * no rows; the cursor is closed in both cases.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Shows the picture and appends it as a new page: count 2 becomes 3 and the index becomes 2.
     * It then compresses and uploads the file, and on success records "name,index" in
     * _reuploadString and sends "uploadMultiPic|name,index" to the peer.
     */
    private void diaplayImage(String imagePath) {
        if (imagePath != null) {
            Bitmap bitmap = getImages(imagePath);
            mPaletteView.setImageBitmap(bitmap);

            _scorePageCount = _scorePageCount + 1;
            _currentScoreArrayIndex = _scorePageCount - 1;
            _scorePicArray.set(_currentScoreArrayIndex, bitmap);
            String url = "http://manage.classroom.example/api/Teacher/UploadFile";
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Disposition", "form-data;filename=enctype");
            String mFileName;
            File compressedImage;
            try {
                compressedImage = ImageUtils.compressImage(imagePath,this);
            } catch (Exception e) {
                showLongToast("上传图片失败");
                return;
            }

            Calendar calendar = Calendar.getInstance();
            // The file name joins the current year, month, day, hour, minute and second without
            // padding, followed by ".jpeg".
            mFileName = "" + calendar.get(Calendar.YEAR) + (calendar.get(Calendar.MONTH) + 1) + calendar.get(Calendar.DATE) + calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND) + ".jpeg";
            OkHttpUtils.post()
                    .url(url)
                    .headers(headers)
                    .addFile("mFile", mFileName, compressedImage).build()
                    .execute(new StringCallback() {

                        @Override
                        public void onError(Call call, Response response, Exception e, int id) {
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            Gson g = new Gson();
                            try {
                                JsonResult<String> jsonResult = g.fromJson(response, new TypeToken<JsonResult<String>>() {
                                }.getType());
                                if (jsonResult != null && jsonResult.getData() != null) {
                                    String _filName = jsonResult.getData();
                                    // The page index is read when the reply arrives, so it is the
                                    // page current at that moment.
                                    String _addString = String.format("%s,%d", _filName, _currentScoreArrayIndex);
                                    if (_reuploadString.equals("")) {
                                        _reuploadString = _addString;
                                    } else {
                                        _reuploadString = String.format("%s|%s", _reuploadString, _addString);
                                    }
                                    _addString = String.format("%s|%s", "uploadMultiPic", _addString);
                                    sendChannelMessage(_addString);
                                } else {
                                    Toast.makeText(ClassRoomWithWhiteActivity.this, "上传图片出错", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JsonSyntaxException e) {
                            }
                        }

                    });
        } else {
            Toast.makeText(this, "failed to get iamge", Toast.LENGTH_SHORT).show();
        }
        // The page label is refreshed in both branches, including when the path could not be
        // resolved.
        resetPageIndexString();
    }



    /**
     * When the remote video is large, the local frame is enlarged to the full screen and the
     * remote frame shrunk to a quarter in each dimension and put on top; otherwise the reverse.
     * Example: on 1920x1080 the small frame becomes 480x270. The whiteboard and toolboxes are
     * raised again afterwards.
     */
    private void setScreenSwitch() {
        int screenHeight = DeviceInfo.getDeviceHeight(this.getResources());
        int screenWidth = DeviceInfo.getDeviceWidth(this.getResources());

        if (!_isMyBigScreen) {
            if (mUserView == null || mMyView == null) {
                return;
            }


            ViewGroup.LayoutParams layoutParams = frameMeUser.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = screenWidth;
                layoutParams.height = screenHeight;
            }

            frameMeUser.setLayoutParams(layoutParams);
            mMyView.setZOrderOnTop(false);

            ViewGroup.LayoutParams layoutParams2 = frameRemoteUser.getLayoutParams();
            if (layoutParams2 != null) {
                layoutParams2.width = screenWidth / 4;
                layoutParams2.height = screenHeight / 4;
            }


            frameRemoteUser.setLayoutParams(layoutParams2);
            frameRemoteUser.bringToFront();
            mUserView.setZOrderOnTop(true);
            mUserView.bringToFront();

            scrollview.bringToFront();
            tool_box_layout.bringToFront();
            white_board_toolbox.bringToFront();
        } else {
            if (mMyView == null || mUserView == null) {
                return;
            }

            ViewGroup.LayoutParams layoutParams = frameMeUser.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = screenWidth / 4;
                layoutParams.height = screenHeight / 4;
            }

            frameMeUser.setLayoutParams(layoutParams);
            frameMeUser.bringToFront();
            mMyView.setZOrderOnTop(true);

            ViewGroup.LayoutParams layoutParams2 = frameRemoteUser.getLayoutParams();
            if (layoutParams2 != null) {
                layoutParams2.width = screenWidth;
                layoutParams2.height = screenHeight;
            }

            frameRemoteUser.setLayoutParams(layoutParams2);

            mUserView.setZOrderOnTop(false);
            mMyView.bringToFront();

            scrollview.bringToFront();
            tool_box_layout.bringToFront();
            white_board_toolbox.bringToFront();
        }
    }

    /**
     * Ignores an index at or above the page count; otherwise shows that page's bitmap and switches
     * the palette to that page's drawing path, so strokes stay with their page.
     */
    private void toScoreIndex(int index) {
        if (index >= _scorePageCount) {
            return;
        }
        Bitmap b = _scorePicArray.get(index);
        _currentScoreArrayIndex = index;
        mPaletteView.setImageBitmap(b);
        mPaletteView.changePath(_currentScoreArrayIndex);
        resetPageIndexString();
    }

    /**
     * The player releases itself when playback completes, so no reference needs to be kept.
     */
    private void playWarningSound() {
        MediaPlayer player = MediaPlayer.create(this, R.raw.warning);
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }

    /**
     * Peer texts use "command|payload". XY sends comma fields where fields 1 and 2 are x and y and
     * field 3 the event type; uploadMultiPic sends "file,index"; toPageIndex sends an index, so
     * "toPageIndex|2" calls toScoreIndex(2); reupload carries several "file,index" entries; clear
     * and warning act directly. Other commands do nothing.
     */
    public void doMessageWork(String content) {
        String[] _array = content.split("\\|");
        String _message = _array[0];
        String infor = "";
        // Every command except "clear" needs a "|" and a payload, or reading the second part
        // throws.
        if (!_message.equals("clear")) {
            infor = _array[1];
        }

        if (_message.equals("XY")) {
            String[] temple = infor.split(",");
            float x = Float.parseFloat(temple[1]);
            float y = Float.parseFloat(temple[2]);
            int eventtype = Integer.parseInt(temple[3]);
            mPaletteView.doMessageDraw(eventtype, x, y);
        } else if (_message.equals("uploadMultiPic")) {
            String[] temple = infor.split(",");
            downloadScorePicWithIndex(temple[0], Integer.parseInt(temple[1]));
        } else if (_message.equals("toPageIndex")) {
            toScoreIndex(Integer.parseInt(infor));
        } else if (_message.equals("clear")) {
            mPaletteView.clear();
        } else if (_message.equals("reupload")) {
            if (_isReloadScore) {
                return;
            }
            _isReloadScore = true;
            int count = _array.length;
            // Starts at 1 because element 0 is the command word itself.
            for (int i = 1; i < count; i = i + 1) {
                String[] _child = _array[i].split(",");
                downloadScorePicWithIndex(_child[0], Integer.parseInt(_child[1]));
            }

        } else if (_message.equals("warning")) {
            playWarningSound();
        }
    }

    /**
     * Checks that the name stays inside the external storage root, downloads the picture there,
     * then shows it, counts one more page, stores it at showIndex, appends "fileName,showIndex" to
     * _reuploadString and switches the palette path. The synchronized block only covers issuing
     * the request; the reply runs later under lock_integer.
     */
    public void downloadScorePicWithIndex(final String fileName, final int showIndex) {

        synchronized (this) {
            try {
                String destDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                if (!isInsideFolder(destDir, fileName)) {
                    Log.e(TAG, "invalid score file name: " + fileName);
                    return;
                }
                String url = String.format("%s?filename=%s", "http://manage.classroom.example/api/Teacher/GetClassScorePicture", fileName);
                OkHttpUtils.get().url(url).build()
                        .execute(new FileCallBack(destDir, fileName) {
                            @Override
                            public void onError(Call call, Response response, Exception e, int id) {
                                Log.e(TAG, "onError :" + e.getMessage());
                            }

                            @Override
                            public void inProgress(float progress, long total, int id) {
                                int process = (int) (progress * 100);
                                Log.e(TAG, "inProgress" + process);
                            }

                            @Override
                            public void onResponse(File response, int id) {
                                synchronized (lock_integer) {
                                    try {
                                        Log.e(TAG, "onResponse :" + response.getAbsolutePath());
                                        String _filePath = response.getAbsolutePath();
                                        Bitmap b = getImages(_filePath);
                                        mPaletteView.setImageBitmap(b);

                                        _scorePageCount = _scorePageCount + 1;
                                        _currentScoreArrayIndex = showIndex;
                                        _scorePicArray.set(showIndex, b);

                                        resetPageIndexString();

                                        String _addString = String.format("%s,%d", fileName, showIndex);
                                        if (_reuploadString.equals("")) {
                                            _reuploadString = _addString;
                                        } else {
                                            _reuploadString = String.format("%s|%s", _reuploadString, _addString);
                                        }
                                        mPaletteView.changePath(_currentScoreArrayIndex);
                                    } catch (Exception ee) {

                                    }
                                }
                            }
                        });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Canonical paths resolve "." and "..", and the target must lie strictly below the base:
     * "a.jpeg" passes, "../a.jpeg" resolves above the base and fails, and "." resolves to the base
     * itself, which lacks the trailing separator and fails. Null, empty names and path errors
     * return false.
     */
    private static boolean isInsideFolder(String folder, String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        try {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Decodes the file, reads its stored rotation, rotates it to fit the screen size, then scales
     * it into a screen-sized rectangle.
     */
    private Bitmap getImages(String filePath) {

        Bitmap bitmap = BitmapFactory.decodeFile(filePath);

        int orientation = ImageUtils.getBitmapDegree(filePath);
        int deviceHeigth = DeviceInfo.getDeviceHeight(this.getResources());
        int screenWidth = DeviceInfo.getDeviceWidth(this.getResources());

        Rect clipBounds = new Rect(0, 0, screenWidth, deviceHeigth);
        bitmap = ImageUtils.rotateBitmapByDegree(bitmap, orientation, screenWidth, deviceHeigth);
        bitmap = ImageUtils.scaleCanvas(bitmap, clipBounds);
        return bitmap;

    }

    /**
     * Sends all files in one multipart request as parts mFile0, mFile1 and so on, in HashMap
     * iteration order, which is not the pick order; an empty map still posts a request with no
     * files. Each returned "name.ext" entry becomes a whiteboard scene.
     */
    private void postAllImages(HashMap<String, File> fileMaps) {
        String url = "http://manage.classroom.example/api/Teacher/UploadFile";

        PostFormBuilder builder = OkHttpUtils.post();
        int i = 0;
        Iterator<String> iter = fileMaps.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            File _file = fileMaps.get(key);
            builder.addFile("mFile" + i, key, _file);
            i = i + 1;
        }


        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Disposition", "form-data;filename=enctype");
        builder
                .url(url)
                .headers(headers)

                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onResponse(String response, int id) {
                        Gson g = new Gson();
                        try {
                            JsonResult<String> jsonResult = g.fromJson(response, new TypeToken<JsonResult<String>>() {
                            }.getType());
                            if (jsonResult != null && jsonResult.getData() != null) {
                                String jsonString = jsonResult.getData();
                                if (jsonString != null) {
                                    String[] filArray = jsonString.split("\\|");
                                    for (int i = 0; i < filArray.length; i = i + 1) {
                                        String _filName = filArray[i];
                                        // The scene name is the text before the first dot, so
                                        // "abc.jpeg" becomes the scene "abc".
                                        insertNewScene(_filName.split("\\.")[0], _filName);
                                    }
                                }
                            } else {
                                Toast.makeText(ClassRoomWithWhiteActivity.this, "上传图片出错", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JsonSyntaxException e) {
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e, int id) {
                    }
                });

    }

    /**
     * Whiteboard scene folder that every uploaded picture is placed under.
     */
    final String SCENE_DIR = "/ppt";

    /**
     * Wraps the uploaded file's server address in a PPT page sized to the screen in pixels,
     * inserts it at index 0 of SCENE_DIR and jumps to it, so scene "abc" is shown at "/ppt/abc".
     */
    public void insertNewScene(String sceneName, String filName) {
        int _windowWidth = DeviceInfo.getDeviceWidth(this.getResources());
        int _windowHeight = DeviceInfo.getDeviceHeight(this.getResources());
        Double scaledWidth = Double.parseDouble("" + _windowWidth);
        Double scaledHeight = Double.parseDouble("" + _windowHeight);

        String webLink = "http://manage.classroom.example/Files/" + filName;

        PptPage ppt = new PptPage(webLink, scaledWidth, scaledHeight);
        Scene scene = new Scene();
        scene.setPpt(ppt);
        scene.setName(sceneName);
        room.putScenes(SCENE_DIR, new Scene[]{scene}, 0);
        room.setScenePath(SCENE_DIR + "/" + sceneName);
    }

    /**
     * Saves the page list, the current page index and the course id on the server; the reply with
     * id 4 is ignored.
     */
    private void uploadScoreString() {
        try {
            OkHttpUtils.post().
                    url("http://manage.classroom.example/Api/Teacher/UploadScoreString")
                    .addParam("uploadScoreStr", _reuploadString)
                    .addParam("scoreIndex", _currentScoreArrayIndex + "")
                    .addParam("courseId", mRoomId)
                    .id(4).build().execute(new MyStringCallback());
        } catch (Exception e) {
            showLongToast("上传曲谱出错");
        }
    }

    /**
     * Same checked download as downloadScorePicWithIndex, but it only replaces the bitmap in an
     * existing slot and shows it, leaving the page count, index and _reuploadString unchanged.
     */
    public void localDownloadScorePic(final String fileName, final int showIndex) {
        try {
            String destDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (!isInsideFolder(destDir, fileName)) {
                Log.e(TAG, "invalid score file name: " + fileName);
                return;
            }
            String url = String.format("%s?filename=%s", "http://manage.classroom.example/api/Teacher/GetClassScorePicture", fileName);
            OkHttpUtils.get().url(url).build()
                    .execute(new FileCallBack(destDir, fileName) {
                        @Override
                        public void onError(Call call, Response response, Exception e, int id) {
                            Log.e(TAG, "onError :" + e.getMessage());
                        }

                        @Override
                        public void inProgress(float progress, long total, int id) {
                            int process = (int) (progress * 100);
                            Log.e(TAG, "inProgress" + process);
                        }

                        @Override
                        public void onResponse(File response, int id) {
                            synchronized (lock_integer) {
                                try {
                                    Log.e(TAG, "onResponse :" + response.getAbsolutePath());
                                    String _filePath = response.getAbsolutePath();
                                    Bitmap b = getImages(_filePath);
                                    mPaletteView.setImageBitmap(b);
                                    _scorePicArray.set(showIndex, b);

                                    resetPageIndexString();
                                } catch (Exception ee) {

                                }
                            }
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * Sends the text as a peer message to rtmUserId. On failure it is queued in messageList on the
     * UI thread, and the two-second timer retries it, so it keeps being retried until a send
     * succeeds or the timers are cancelled.
     */
    public void sendChannelMessage(final String content) {
        // step 1: create a message
        RtmMessage message = mRtmClient.createMessage();
        message.setText(content);

        mRtmClient.sendMessageToPeer(rtmUserId, message, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {

            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                final int errorCode = errorInfo.getErrorCode();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // queue the message again so the timer resends it
                        switch (errorCode) {
                            default:
                                lock.lock();
                                messageList.add(content);
                                lock.unlock();
                                break;
                        }
                    }
                });
            }


        });
    }

//////========================================IM部分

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
         * Peer texts are passed to doMessageWork on the UI thread because it changes views.
         */
        @Override
        public void onMessageReceived(final RtmMessage rtmMessage, final String peerId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doMessageWork(rtmMessage.getText());
                }
            });
        }

        @Override
        public void onTokenExpired() {

        }

    }


    class MyChannelListener implements RtmChannelListener {

        /**
         * Member counts change only on the UI thread, so the counter has a single writer thread.
         */
        @Override
        public void onMemberJoined(RtmChannelMember member) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChannelMemberCount++;
                }
            });
        }

        @Override
        public void onMemberLeft(RtmChannelMember member) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChannelMemberCount--;
                }
            });
        }

        /**
         * Channel messages are posted to the UI thread with an empty body, so they have no effect.
         */
        @Override
        public void onMessageReceived(RtmMessage rtmMessage, RtmChannelMember fromMember) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {


                }
            });
        }


    }



    /**
     * Shared reply handler whose request id chooses the parsing: 2 joins the video channel with
     * the returned token, 12 is parsed and ignored, 3 stores the peer messaging id, 4 is ignored
     * and 8 drives the end-of-class check. Any failed request shows the same network error toast.
     */
    public class MyStringCallback extends StringCallback {
        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            DisplayToast("网络链接出错！");
        }

        @Override
        public void onResponse(String response, int id) {
            Gson g = new Gson();

            switch (id) {
                case 2:
                case 12:
                    JsonResult<String> jsonResultToken = g.fromJson(response, new TypeToken<JsonResult<String>>() {
                    }.getType());
                    // Only id 2 carries a token; the shared parsing also runs for id 12, whose
                    // result is ignored.
                    if (id == 2 && mRtcEngine != null) {
                        mRtcEngine.joinChannel(jsonResultToken.getData(), mRoomId, "Extra Optional Data", Integer.parseInt(mUserId));
                    }
                    break;
                case 3://获取RtmUid

                    JsonResult<String> jsonResult = g.fromJson(response, new TypeToken<JsonResult<String>>() {
                    }.getType());
                    if (jsonResult != null) {
                        rtmUserId = jsonResult.getData();
                    }
                    break;
                case 4://上传曲谱到服务器
                    break;
                case 8:
                    JsonResult<Integer> overTime = g.fromJson(response, new TypeToken<JsonResult<Integer>>() {
                    }.getType());
                    // A reply with result code 0 and data 0 first posts the warning and sets
                    // forceClose; the next such poll, five minutes later, closes the activity.
                    if (overTime != null && overTime.getResultCode() == 0 && overTime.getData() == 0) {

                        if (forceClose) {
                            finish();
                            forceClose = false;
                            return;
                        }
                        Message message = new Message();
                        message.what = CLASSOVERWARN;
                        handler.sendMessage(message);
                        forceClose = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    ///=====================================IM部分结束

    public String readOldRoomId() {
        // Reads the room id saved by saveRoomId, or "" when none was saved.
        SharedPreferences readerPreference = getSharedPreferences("drawpath", MODE_PRIVATE);
        String strTemp = "";
        strTemp = readerPreference.getString("roomId", "");

        return strTemp;
    }

    public void saveRoomId() {
        // commit writes synchronously; its boolean result is not checked.
        SharedPreferences.Editor saveEditor = getSharedPreferences("drawpath", MODE_PRIVATE).edit();
        saveEditor.putString("roomId", getRoomId());
        saveEditor.commit();
    }

    public String getRoomId() {
        // Reads the room id again from the Intent, so it equals the value onCreate stored in
        // mRoomId.
        String roomId = getIntent().getStringExtra("room_id");

        return roomId;
    }

    //获取RTMUerId
    private void getRtmPeerId() {
        String url = "http://manage.classroom.example/api/Teacher/GetRtmId";
        // Request id 3 makes MyStringCallback store the returned id in rtmUserId.
        OkHttpUtils.post().url(url)
                .addParam("typeId", "1")
                .id(3)
                .addParam("roomId", getRoomId())
                .build().execute(new MyStringCallback());
    }


    /**
     * Most callbacks hand view work to the UI thread through runOnUiThread or the handler.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        // Once local video starts, a touch on the preview sets the camera exposure point in view
        // coordinates; where the camera cannot do this, false is returned and the touch is not
        // consumed.
        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
            mMyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mRtcEngine.isCameraExposurePositionSupported()) {
                        mRtcEngine.setCameraExposurePosition(event.getX(), event.getY());
                        return true;
                    }
                    return false;
                }
            });
        }

        // uid 0 reports the local user and updates the student icon; other uids update the teacher
        // icon. Only rxQuality is used: 1 or 2 gives SIGNAL4, 3 gives SIGNAL3, 4 gives SIGNAL2 and
        // any other value SIGNAL1, so rx 3 shows the signal2 icon.
        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            super.onNetworkQuality(uid, txQuality, rxQuality);
            int intQuality = 0;
            if (uid == 0) {
                if (rxQuality == 1 || rxQuality == 2) {
                    intQuality = SIGNAL4;
                } else if (rxQuality == 3) {
                    intQuality = SIGNAL3;
                } else if (rxQuality == 4) {
                    intQuality = SIGNAL2;
                } else {
                    intQuality = SIGNAL1;
                }
                sendHandleMessage(SIGNALSTUDENT, intQuality);
            } else {
                if (rxQuality == 1 || rxQuality == 2) {
                    intQuality = SIGNAL4;
                } else if (rxQuality == 3) {
                    intQuality = SIGNAL3;
                } else if (rxQuality == 4) {
                    intQuality = SIGNAL2;
                } else {
                    intQuality = SIGNAL1;
                }
                sendHandleMessage(SIGNALTEACHER, intQuality);
            }

        }

        // The remote view is created only when the first remote frame is decoded, so it is not
        // bound before video arrives.
        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            ClassRoomWithWhiteActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setupRemoteVideo(uid);
                }
            });
        }

        // A remote user joining the call triggers the lookup of the peer messaging id that
        // sendChannelMessage needs.
        @Override
        public void onUserJoined(int uid, int elapsed) {
            ClassRoomWithWhiteActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getRtmPeerId();
                }
            });
        }

        // Records the departed uid and clears the remote view so the next frame can create a fresh
        // one.
        @Override
        public void onUserOffline(final int uid, int reason) {
            ClassRoomWithWhiteActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    leaveUserArray.add(Long.parseLong(uid + ""));
                    onRemoteUserLeft();
                }
            });
        }



        // Forwards video mute changes to onRemoteUserVideoMuted on the UI thread.
        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
            ClassRoomWithWhiteActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onRemoteUserVideoMuted(uid, muted);
                }
            });
        }
    };

    /**
     * Sends the current is_mirrow value as a JSON engine parameter and then flips it, so the first
     * call turns remote mirroring on and the second off; with no engine nothing is sent or
     * flipped.
     */
    public void DoMirrow(){

        if(mRtcEngine != null) {
            if(is_mirrow){
                mRtcEngine.setParameters("{\"che.video.enableRemoteViewMirror\":true}");
            }
            else{
                mRtcEngine.setParameters("{\"che.video.enableRemoteViewMirror\":false}");
            }
            is_mirrow = !is_mirrow;
        }
    }

    private void onRemoteUserVideoMuted(int uid, final boolean muted) {
    }

    private void playScreenShot() {
    }

}
