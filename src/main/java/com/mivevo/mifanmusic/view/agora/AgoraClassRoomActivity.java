/*
 * Runs a two-party video lesson with a shared whiteboard of score pages. After the three runtime
 * permissions are granted it starts the RTC engine, shows the local camera, fetches a join token
 * over HTTP and joins the room's video channel. Page uploads, page turns, drawing points, clears
 * and scroll offsets travel to one peer as pipe-delimited RTM text built by the sender methods and
 * replayed by doMessageWork. Page bitmaps live in an indexed list that upload, download, restore
 * and paging code all read and write, along with a page count, a current index and a
 * "name,index|…" record the server keeps. Sends that fail are queued under a lock and retried
 * every two seconds by a Timer, while two more Timers drive the elapsed-time label and a
 * five-minute class-status poll, with UI work from background threads routed through the Handler
 * or runOnUiThread.
 */
package com.mivevo.mifanmusic.view.agora;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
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
import android.util.DisplayMetrics;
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
import com.mivevo.mifanmusic.entity.JsonResult;
import com.mivevo.mifanmusic.entity.ScoreAndIndex;
import com.mivevo.mifanmusic.Util.ImageUtils;
import com.mivevo.mifanmusic.Util.DeviceInfo;
import com.mivevo.mifanmusic.Util.HashmapUtil;
import com.mivevo.mifanmusic.Application.AGApplication;
import com.mivevo.mifanmusic.Application.ChatManager;
import com.mivevo.mifanmusic.BaseActivity;
import com.mivevo.mifanmusic.Extend.Shotter;
import com.mivevo.mifanmusic.view.whiteboard.PaletteView;
import com.mivevo.mifanmusic.view.whiteboard.WhiteboardScrollView;
import com.donkingliang.imageselector.utils.ImageSelector;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import io.agora.rtc.Constants;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Acts as the click listener for every toolbar, settings and whiteboard control, and as the drag
 * listener for the remote video view. Receives the whiteboard palette's undo/redo callback and the
 * SurfaceHolder callbacks, whose bodies are empty here.
 */
public class AgoraClassRoomActivity extends BaseActivity implements View.OnTouchListener,View.OnClickListener,PaletteView.Callback,SurfaceHolder.Callback {

    public SurfaceHolder mHolder;

    /**
     * Request codes checked by onActivityResult, next to REQUEST_CODE and
     * REQUEST_MEDIA_PROJECTION. They share numbers with the Handler codes below, but the two sets
     * are matched in different places.
     */
    public static final int TAKE_PHOTO = 1;
    public static final int CHOOSE_PHOTO = 2;
    /**
     * Set in onCreate and used as the Context for toasts shown from the Handler and from the
     * screenshot callback.
     */
    private static AgoraClassRoomActivity currentActivity;
    /**
     * Handler message codes: COMPLETED advances the elapsed-time label, CLASSOVERWARN shows the
     * end-of-class warning, and CLASSOVER leaves the RTM channel and cancels the timers.
     */
    private static final int COMPLETED = 0;
    private static final int CLASSOVERWARN = 1;
    private static final int CLASSOVER = 2;

    private static final String LOG_TAG = AgoraClassRoomActivity.class.getSimpleName();

    /**
     * Request code for the three permissions below; onRequestPermissionsResult starts the engine
     * under this code.
     */
    private static final int PERMISSION_REQ_ID = 22;

    /**
     * The order matters: onRequestPermissionsResult checks grantResults[0..2] by position against
     * this array, and onCreate checks entries 0, 1 and 2 in turn.
     */
    private static final String[] REQUESTED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private RtcEngine mRtcEngine;
    /**
     * Read by setScreenSwitch before onClick flips it. When false, the next switch makes the local
     * frame full screen and the remote frame a quarter size, and the flag becomes true.
     */
    private boolean _isMyBigScreen = false;

    private boolean mIsPeerToPeerMode = true;

    /**
     * mRoomId and mUserId come from the starting Intent. mChannelName copies the room id for the
     * RTM channel, and mUserId must parse as an int when the token response joins the video
     * channel.
     */
    private String mUserId = "";
    private String mRoomId = "";
    private String mPeerId = "";
    private String mChannelName = "";
    /**
     * Starts at 1 and is changed on the UI thread by MyChannelListener as members join or leave.
     */
    private int mChannelMemberCount = 1;
    private ChatManager mChatManager;
    private RtmClient mRtmClient;
    private RtmClientListener mClientListener;
    private RtmChannel mRtmChannel;

    /**
     * The last uid passed to setupRemoteVideo, recorded even when no new view is built, so mirror
     * toggling can rebuild the remote view. Stays -1 until a remote video frame is decoded.
     */
    private int mRemoteUid = -1;

    private HashMap<View,int[]> mTouchPointMap = new HashMap<View,int[]>();
    /**
     * Maps each dragged view to the raw screen point of its last touch event, so onTouch can move
     * the view by the difference between events.
     */
    private HashMap<View,int[]> mRemoteTouchPointMap = new HashMap<View,int[]>();

    /**
     * Request code for the multi-image picker started by openAlbum; its result is handled under
     * this code in onActivityResult.
     */
    private static final int REQUEST_CODE = 17;

    SwitchButton swb_orientation;
    SwitchButton swb_mirrow;
    SwitchButton swb_whiteBoard;
    SwitchButton swb_myView;
    SwitchButton swb_switchView;
    Button btnExit;

    private FrameLayout frameMeUser;
    private FrameLayout frameRemoteUser;
    private AgoraTextureView mRemoteView;
    private SurfaceView mMyView;
    private SurfaceView mUserView;

    private ImageView tool_box_controller;
    private LinearLayout tool_box_layout;

    private ImageView imv_turn_camera;
    private ImageView imv_black_board;
    private ImageView imv_stop_camera;
    private ImageView imv_zoom;

    private WhiteboardScrollView scrollview;
    private LinearLayout white_board_toolbox;
    private LinearLayout ll_arrow_left;
    private LinearLayout ll_arrow_right;
    private ImageView imv_white_close;
    private ImageView imv_white_upload;
    private ImageView imv_white_rub;
    private ImageView imv_screenshot;

    private Button btn_setting;
    private ImageView imv_arrow_left;
    private ImageView imv_arrow_right;

    TextView txt_classTime;
    private TextView txt_page_index;

    private ImageView imv_signalStudent;
    private ImageView imv_signalTeacher;
    private ImageView imv_black_turn_lens;
    private ImageView imv_black_right_arrow;

    private FrameLayout layout_head;
    private LinearLayout layout_settingPanel;

    private PaletteView mPaletteView;
    private IVideoSource mSource;
    /**
     * Request code for the screen-capture consent intent started by requestScreenShot.
     */
    public static final int REQUEST_MEDIA_PROJECTION = 10387;

    /**
     * Handler "what" codes that pick which signal icon to update: the local user's or the remote
     * user's.
     */
    private static final int SIGNALSTUDENT = 11;
    private static final int SIGNALTEACHER = 12;

    /**
     * Handler arg1 values for signal strength. SIGNAL4 is the best level and maps to drawable
     * signal3; SIGNAL1 is the worst and maps to signal0.
     */
    private static final int SIGNAL1 = 24;
    private static final int SIGNAL2 = 23;
    private static final int SIGNAL3 = 22;
    private static final int SIGNAL4 = 21;


    /**
     * RTM peer id returned by the GetRtmId request (callback id 3). Every sendChannelMessage
     * targets it, and it is null until that response arrives.
     */
    private String rtmUserId;

    /**
     * Raised by 90 on each lens-turn click and reset to 0 once it reaches 360.
     */
    public int rotationCount = 0;

    /**
     * On Lollipop and later, asks the user for screen-capture consent; the grant comes back to
     * onActivityResult under REQUEST_MEDIA_PROJECTION, where Shotter takes the capture. On older
     * releases the activity finishes instead.
     */
    @SuppressLint("NewApi")
    public void requestScreenShot(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
            Intent intent = mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(intent, REQUEST_MEDIA_PROJECTION);
        }else{
            finish();
        }
    }


    /**
     * Writes the bitmap to a folder on external storage, named by the current milliseconds. A file
     * with the same name is deleted first; I/O failures are only printed, so the caller gets no
     * signal that saving failed.
     */
    public void saveBitmap(Bitmap bitmap) {

        String fileParent = Environment.getExternalStorageDirectory() + "/com.mivevo.mifanmusic/";
        File createFile = new File(fileParent);
        // mkdir creates only the last directory and its result is not checked; if it fails, the
        // FileOutputStream below throws and the catch prints the error.
        createFile.mkdir();
        long currentTime = System.currentTimeMillis();
        String SAVE_PIC_PATH = Environment.getExternalStorageDirectory() + "/com.mivevo.mifanmusic/";//保存到SD卡
        String path = SAVE_PIC_PATH + currentTime + ".jpg";
        File file;
        Log.e(TAG,"保存图片");
        file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            // The file is PNG-encoded despite the .jpg name; PNG is lossless, so the quality value
            // 90 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            Log.i(TAG,"已经保存");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Measures the view with unbounded specs and returns its drawing cache. The returned bitmap
     * belongs to the view's cache, so it can change when the cache is rebuilt or destroyed.
     */
    public Bitmap saveViewPage(View view){

        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }

    /**
     * Lets engine callbacks on worker threads, such as onNetworkQuality, change icons by posting
     * to the Handler, which runs on the main thread.
     */
    private void sendHandleMessage(int whatType,int typeId){
        Message msg = new Message();
        msg.what = whatType;
        msg.arg1 = typeId;
        handler.sendMessage(msg);
    }

    /**
     * Built with no Looper argument, so it binds to the thread that constructs the activity (the
     * main thread) and can touch views that Timer and engine threads cannot.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
            if(msg.what == COMPLETED){
                // getClassTime increments the counter on each call, so every COMPLETED message
                // from the one-second timer adds one second to the label.
                String classTime = getClassTime();
                txt_classTime.setText(classTime);
            }
            else if(msg.what == CLASSOVERWARN){
                Toast.makeText(currentActivity,"课程结束时间已到，将在5分钟后自动退出课堂", Toast.LENGTH_LONG).show();
            }else if(msg.what == CLASSOVER){
                leaveAndReleaseChannel();
            }else if(msg.what == SIGNALSTUDENT){
                // Maps the signal code to one of four drawables; an arg1 outside SIGNAL1..SIGNAL4
                // leaves the icon unchanged.
                if(msg.arg1 == SIGNAL1){
                    imv_signalStudent.setImageDrawable(getResources().getDrawable(R.drawable.signal0));
                }else if(msg.arg1 == SIGNAL2){
                    imv_signalStudent.setImageDrawable(getResources().getDrawable(R.drawable.signal1));
                }else if(msg.arg1 == SIGNAL3){
                    imv_signalStudent.setImageDrawable(getResources().getDrawable(R.drawable.signal2));
                }
                else if(msg.arg1 == SIGNAL4){
                    imv_signalStudent.setImageDrawable(getResources().getDrawable(R.drawable.signal3));
                }
            }else if(msg.what == SIGNALTEACHER){
                if(msg.arg1 == SIGNAL1){
                    imv_signalTeacher.setImageDrawable(getResources().getDrawable(R.drawable.signal0));
                }else if(msg.arg1 == SIGNAL2){
                    imv_signalTeacher.setImageDrawable(getResources().getDrawable(R.drawable.signal1));
                }else if(msg.arg1 == SIGNAL3){
                    imv_signalTeacher.setImageDrawable(getResources().getDrawable(R.drawable.signal2));
                }
                else if(msg.arg1 == SIGNAL4){
                    imv_signalTeacher.setImageDrawable(getResources().getDrawable(R.drawable.signal3));
                }

            }


        };


    };

    /**
     * Makes closing take two steps: the first "class over" status shows the warning and sets this;
     * the next poll that also reports "class over" finishes the activity.
     */
    private Boolean forceClose = false;

    /**
     * timer retries failed messages, timerShowClass ticks the clock, and timerOverClass polls
     * class status. leaveAndReleaseChannel cancels all three, and a cancelled Timer cannot be
     * scheduled again.
     */
    Timer timer = new Timer();
    Timer timerShowClass = new Timer();
    Timer timerOverClass = new Timer();
    private int classSecond = 0;
    private int classMinute = 0;

    /**
     * Produces the "mm:ss" part of the label from the two counters. Example: at 00:59 the call
     * makes classSecond 60, which rolls over to minute 1, second 0, giving "01:00". Minutes wrap
     * to 00 after 59, so the label counts modulo one hour.
     */
    private String getClassTime(){
        classSecond ++;
        if(classSecond > 59){
            classMinute ++;
            classSecond = 0;
        }
        if(classMinute > 59){
            classMinute = 0;
        }
        String SECONDTimeString = "" + classSecond;
        String MINUTETimeString = "" + classMinute;
        if(classSecond < 10){
            SECONDTimeString = "0" + classSecond;
        }
        if(classMinute < 10){
            MINUTETimeString = "0" + classMinute;
        }
        String TotalTimeString = MINUTETimeString + ":" + SECONDTimeString;
        String classTimeString = "课程已进行: " + TotalTimeString;
        return classTimeString;
    }

    /**
     * Takes the shared ChatManager and its RTM client from the application object and registers a
     * listener, which is how peer messages reach doMessageWork. onDestroy unregisters this same
     * listener instance.
     */
    private void initChat(){
        mChatManager = AGApplication.the().getChatManager();
        mRtmClient = mChatManager.getRtmClient();
        mClientListener = new MyRtmClientListener();
        mChatManager.registerListener(mClientListener);
    }

    /**
     * Drags a view vertically by the finger's movement; setupRemoteVideo attaches it to the remote
     * video surface. Example: a press at rawY 500 then a move to rawY 530 shifts the view's Y by
     * +30, and the stored point becomes 530 so the next move is measured from there. Returning
     * true for every action keeps the MOVE events coming.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch(motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                int dowmX = (int)motionEvent.getRawX();
                int dowmY = (int)motionEvent.getRawY();
                mRemoteTouchPointMap.put(view,new int[]{dowmX,dowmY});
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int)motionEvent.getRawX();
                int y = (int)motionEvent.getRawY();
                // Null when no DOWN was recorded for this view, for example when a gesture began
                // elsewhere; the move is then ignored.
                int []point = mRemoteTouchPointMap.get(view);
                if(point != null){
                    int changePointX = x - point[0];
                    int changePointY = y - point[1];
                    int viewListy = (int)view.getY();
                    // 只做纵向拖动
                    view.setY(viewListy + changePointY);
                    point[0] = (int)motionEvent.getRawX();
                    point[1] = (int)motionEvent.getRawY();
                    mRemoteTouchPointMap.put(view,point);
                    view.getParent().requestLayout();
                }

                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // The event is consumed even for UP and other actions, so views underneath never receive
        // these touches.
        return true;
    }

    /**
     * The score page bitmaps by page index; onCreate fills 20 null slots so set(index) works for
     * indexes 0..19. _scorePageCount is the number of pages, and _currentScoreArrayIndex is -1
     * until a page is shown.
     */
    List<Bitmap> _scorePicArray;
    int _scorePageCount;
    int _currentScoreArrayIndex;

    /**
     * 当前显示的 图片在数组中的位置
     */
    public int get_currentScoreArrayIndex(){
        return _currentScoreArrayIndex;
    }

    /**
     * Setup order matters: the layout and view lookups must come before any view is used,
     * permissions must be settled before the engine starts, and the chat listener must be
     * registered before peer messages can be handled. The timers start last, once the views they
     * update exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agora_class_room);

        // The static handle lets Handler toasts and the screenshot callback find this activity as
        // their Context.
        currentActivity = this;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mRoomId = getIntent().getStringExtra("room_id");
        mUserId = getIntent().getStringExtra("user_id");

        mChannelName = mRoomId;

        // The || checks stop at the first missing permission. That check requests all three at
        // once and returns false, so the engine then starts from onRequestPermissionsResult
        // instead of here.
        if (!checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID)
                || !checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID)
                || !checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {
        } else {
            initAgoraEngineAndJoinChannel();
        }

        // Binds every view field; tool_box_layout and the other views used below are null until
        // this returns.
        findViewById();

        tool_box_layout.bringToFront();

        _scorePicArray = new ArrayList<>();
        // Pre-sizes the page list to 20 null entries, so pages that arrive out of order can be
        // placed at their index with set().
        for(int i = 0;i < 20;i++){
            _scorePicArray.add(i,null);
        }
        _scorePageCount = 0;
        _currentScoreArrayIndex = -1;


        // findViewById marks the pen selected; this clears it again, so the palette starts in the
        // scroll state.
        mPenView.setSelected(false);


        // 注册聊天消息监听
        initChat();

        //重新获取所有的图片
        reGetScore();

        //重新显示画线
        try
        {
            mPaletteView.restoreDrawingInfoList();
        }catch (Exception ex){
            showLongToast("加载画线失败");
        }

        // Every 2 s after a 2 s delay, resends messages whose earlier send failed. This runs on
        // the Timer thread, so sendChannelMessage is called off the main thread here.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                resendMessage();
            }
        }, 2000, 2000);

        // Posts COMPLETED once a second; the Timer thread cannot touch views, so the Handler
        // updates the label.
        timerShowClass.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = COMPLETED;
                handler.sendMessage(msg);
            }
        }, 1000, 1000);

        // Every 300000 ms (five minutes), asks the server for the class status. Two consecutive
        // "over" replies close the activity, as MyStringCallback handles GET_CLASS_STATUS.
        timerOverClass.schedule(new TimerTask() {
            @Override
            public void run() {
                classOverWarn();
            }
        }, 300000, 300000);

        layout_head.bringToFront();

        // Starting state: the whiteboard, its toolbox, the page arrows and the toolbox are hidden
        // until a control shows them.
        imv_arrow_right.setVisibility(View.INVISIBLE);
        imv_arrow_left.setVisibility(View.INVISIBLE);
        white_board_toolbox.setVisibility(View.INVISIBLE);
        scrollview.setVisibility(View.INVISIBLE);
        tool_box_layout.setVisibility(View.GONE);
    }

    /**
     * Request id that routes the class-status reply in MyStringCallback. Id 2 carries the join
     * token, id 3 the RTM peer id, and id 4 (score-string upload) falls to the default branch.
     */
    private static final int GET_CLASS_STATUS = 8;

    /**
     * Issues the status request; the reply is handled asynchronously in MyStringCallback under
     * GET_CLASS_STATUS.
     */
    private void classOverWarn(){
        String getClassUrl = "http://manage.example/api/Teacher/GetClassRoomStatus?roomId=" + mRoomId;
        OkHttpUtils.get().url(getClassUrl).id(GET_CLASS_STATUS).build().execute(new MyStringCallback());
    }

    /**
     * The record of known pages as "name,index|name,index", appended as pages are uploaded or
     * downloaded. uploadScoreString stores it on the server, and reGetScore parses it back on the
     * next start.
     */
    String _reuploadString = "";
    /**
     * uids reported by onUserOffline, appended on the UI thread.
     */
    List<Long> leaveUserArray = new ArrayList<>();

    /**
     * 重新补发消息
     */
    public void resendMessage(){

        // Copies and clears the queue while holding the lock, then sends after releasing it. A
        // send that fails again is re-queued by the failure callback on the UI thread without
        // waiting on this thread, and waits for the next tick.
        List<String> tempMsgList = new ArrayList<>();
        lock.lock();
        for(int i = 0;i < messageList.size();i++){
            tempMsgList.add(messageList.get(i));
        }
        messageList.clear();
        lock.unlock();

        for(int j = 0;j < tempMsgList.size();j++){
            sendChannelMessage(tempMsgList.get(j));
        }
    }

    /**
     * Logs in to the RTM service as mUserId with a null token; success shows a toast, and failure
     * shows the login-failed string on the UI thread.
     */
    private void doLogin() {
        mRtmClient.login(null, mUserId, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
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
     * Creates an RTM channel named after the room, with MyChannelListener, and joins it. A null
     * channel or a failed join shows a toast and finishes the activity; the failure path hops to
     * the UI thread first.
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
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "join channel success");
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(TAG, "join channel failed");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLongToast(getString(R.string.join_channel_failed));
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Binds every view field and attaches this activity as the click listener. Also wires the
     * palette callback, the pen toggle and the whiteboard scroll broadcaster, and leaves the
     * settings panel hidden.
     */
    @Override
    protected void findViewById(){

        frameMeUser = $(R.id.local_video_view_container);
        layout_head = $(R.id.layout_head);
        layout_settingPanel = $(R.id.layout_settingPanel);

        frameRemoteUser = $(R.id.remote_video_view_container);

        tool_box_layout = $(R.id.tool_box_layout);
        imv_turn_camera = $(R.id.imv_turn_camera);
        imv_black_board = $(R.id.imv_black_board);
        imv_stop_camera = $(R.id.imv_stop_camera);
        imv_mirrow = $(R.id.imv_mirrow);
        imv_white_close = $(R.id.imv_white_close);

        scrollview = $(R.id.scrollview);
        mPaletteView = (PaletteView) $(R.id.palette);

        imv_zoom = $(R.id.imv_zoom);

        swb_orientation = $(R.id.swb_orientation);
        swb_mirrow = $(R.id.swb_mirrow);
        swb_whiteBoard = $(R.id.swb_whiteBoard);
        swb_myView = $(R.id.swb_myView);
        swb_switchView = $(R.id.swb_switchView);
        btnExit = $(R.id.buttonExit);
        txt_classTime = $(R.id.txt_classTime);
        imv_signalStudent = $(R.id.imv_signalStudent);
        imv_signalTeacher = $(R.id.imv_signalTeacher);
        ll_arrow_left = $(R.id.ll_arrow_left);
        ll_arrow_right = $(R.id.ll_arrow_right);

        white_board_toolbox = $(R.id.white_board_toolbox);
        imv_white_upload = $(R.id.white_upload);

        imv_arrow_left = $(R.id.arrow_left);
        imv_arrow_right = $(R.id.arrow_right);
        imv_white_rub = $(R.id.white_rub);

        imv_screenshot = $(R.id.screen_shot);

        txt_page_index = $(R.id.txt_page_index);

        btn_setting = (Button)$(R.id.btn_setting);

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

        // The upload button needs storage access first. Without it, the request uses code 1, and
        // onRequestPermissionsResult opens the album once it is granted.
        imv_white_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ContextCompat.checkSelfPermission(AgoraClassRoomActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(AgoraClassRoomActivity.this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    openAlbum();
                }
            }
        });

        // Looks the palette up again and registers this activity for its undo/redo callback.
        mPaletteView = (PaletteView) findViewById(R.id.palette);
        mPaletteView.setCallback(this);
        mPenView = $(R.id.pen);
        mPenView.setSelected(true);
        mPenView.setOnClickListener(this);

        setScrollviewChangeListener();


        layout_head.bringToFront();
        txt_page_index.bringToFront();
        layout_settingPanel.setVisibility(View.INVISIBLE);

    }

    /**
     * Broadcasts each whiteboard scroll as "offSet|ratio", with ratio = scrollY / screen width.
     * Example: y = 540 on a 1080-pixel-wide screen sends "offSet|0.500000"; the receiver
     * multiplies by its own width, so screens of different widths land on the same relative
     * position.
     */
    private void setScrollviewChangeListener(){

        //设置滚动监听
        scrollview.setScrollViewListener(new WhiteboardScrollView.ScrollViewListener() {

            int index = 0;

            @Override
            public void onScrollChanged(WhiteboardScrollView scrollView, int x, int y, int oldx, int oldy) {

                String scrollYString = String.format("%s|%s", "offSet", String.format("%f", y / (float) getResources().getDisplayMetrics().widthPixels));
                sendChannelMessage(scrollYString);
            }
        });

    }

    private ImageView imv_mirrow;

    private View mPenView;

    /**
     * Opens the multi-select picker with camera capture enabled. The chosen paths return to
     * onActivityResult under REQUEST_CODE, which compresses, uploads and pages them.
     */
    private void openAlbum(){

        ImageSelector.builder()
                .useCamera(true) // 设置是否使用拍照
                .setSingle(false)  //设置是否单选
                .setMaxSelectCount(0) // 图片的最大选择数量，小于等于0时，不限数量。
                .start(this, REQUEST_CODE); // 打开相册
    }

    /**
     * The order is required: the engine must exist before the profile and local view are set. The
     * join here only starts the token request; the real joinChannel runs when MyStringCallback
     * receives id 2.
     */
    private void initAgoraEngineAndJoinChannel() {
        initializeAgoraEngine();     // Tutorial Step 1
        setupVideoProfile();         // Tutorial Step 2
        setupLocalVideo();           // Tutorial Step 3
        joinChannel();               // Tutorial Step 4
    }

    /**
     * Returns true when the one permission is already granted. Otherwise it requests the whole
     * REQUESTED_PERMISSIONS set with the given code and returns false, leaving the follow-up to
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
     * Code 1 comes from the upload button and opens the album once storage access is granted.
     * PERMISSION_REQ_ID starts the engine only if all three permissions are granted, in array
     * order; otherwise the activity shows which permissions it needs and finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        Log.i(LOG_TAG, "onRequestPermissionsResult " + grantResults.length + " " + requestCode);

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openAlbum();
                } else {
                    Toast.makeText(this, "You denied the permission", Toast.LENGTH_SHORT).show();
                }
                break;
            case PERMISSION_REQ_ID: {

                // The length check ensures indexes 0..2 exist before they are read.
                if (grantResults.length == REQUESTED_PERMISSIONS.length
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    initAgoraEngineAndJoinChannel();
                } else {
                    showLongToast("Need permissions " + Manifest.permission.RECORD_AUDIO +
                            "/" + Manifest.permission.CAMERA + "/" + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Posts the toast to the UI thread, so network, RTM and Timer callbacks can call it from any
     * thread.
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
     * The video channel is left before the engine is destroyed, and the field is nulled so later
     * null checks skip the engine. The RTM channel and timers are released next, and finally the
     * client listener is removed so no more peer messages arrive.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        leaveChannel();
        RtcEngine.destroy();
        mRtcEngine = null;

        // 释放聊天资源
        leaveAndReleaseChannel();
        mChatManager.unregisterListener(mClientListener);
    }

    /**
     * Besides teardown, this is the CLASSOVER action. A cancelled Timer cannot be scheduled again,
     * so the timers do not restart without a new activity.
     */
    private void leaveAndReleaseChannel() {
        if (mRtmChannel != null) {
            mRtmChannel.leave(null);
            mRtmChannel.release();
            mRtmChannel = null;
        }

        if(timer != null){
            timer.cancel();
        }

        if(timerShowClass != null){
            timerShowClass.cancel();
        }

        if(timerOverClass != null){
            timerOverClass.cancel();
        }
    }

    /**
     * The icon's selected state means "muted": selecting it tints the icon, stops the local video
     * stream and hides the local surface, which also drops it from the media overlay layer.
     * Assumes child 0 of the local container is the surface added by setupLocalVideo.
     */
    public void onLocalVideoMuteClicked(View view) {
        ImageView iv = (ImageView) view;
        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        }

        mRtcEngine.muteLocalVideoStream(iv.isSelected());

        FrameLayout container = (FrameLayout) findViewById(R.id.local_video_view_container);
        SurfaceView surfaceView = (SurfaceView) container.getChildAt(0);
        surfaceView.setZOrderMediaOverlay(!iv.isSelected());
        surfaceView.setVisibility(iv.isSelected() ? View.GONE : View.VISIBLE);
    }

    /**
     * Same selected-means-muted toggle as the video button, applied to the local audio stream.
     */
    public void onLocalAudioMuteClicked(View view) {
        ImageView iv = (ImageView) view;
        if (iv.isSelected()) {
            iv.setSelected(false);
            iv.clearColorFilter();
        } else {
            iv.setSelected(true);
            iv.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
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
     * Creates the engine with the app id from resources and mRtcEventHandler. Any failure is
     * rethrown as a RuntimeException, so the activity stops instead of running with a null engine.
     */
    private void initializeAgoraEngine() {
        try {
            mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.agora_app_id), mRtcEventHandler);
        } catch (Exception e) {
            Log.e(LOG_TAG, Log.getStackTraceString(e));

            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Turns on video, sets high-quality music audio, and fixes encoding at 960x720, 15 fps,
     * standard bitrate, locked to portrait.
     */
    private void setupVideoProfile() {
        mRtcEngine.enableVideo();

        mRtcEngine.setAudioProfile(Constants.AUDIO_PROFILE_MUSIC_HIGH_QUALITY, Constants.AUDIO_SCENARIO_GAME_STREAMING);

        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_960x720,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
    }

    /**
     * Adds a renderer surface to the local container and binds it to uid 0, which the engine
     * treats as the local user. The media-overlay flag keeps it drawn above the remote video
     * surface.
     */
    private void setupLocalVideo() {
        FrameLayout container = (FrameLayout) findViewById(R.id.local_video_view_container);
        SurfaceView surface = RtcEngine.CreateRendererView(getBaseContext());

        surface.setZOrderMediaOverlay(true);
        container.addView(surface);

        mMyView = surface;
        mRtcEngine.setupLocalVideo(new VideoCanvas(mMyView, VideoCanvas.RENDER_MODE_FIT, 0));
    }

    /**
     * Posts the user id and room id to get a join token; the reply comes to MyStringCallback as id
     * 2, which calls mRtcEngine.joinChannel.
     */
    private void joinChannel() {
        String getTokenUrl = "http://manage.example/Api/Teacher/GetClassToken";
        OkHttpUtils.post().url(getTokenUrl)
                .addParam("uid", mUserId)
                .addParam("channelName", mRoomId)
                .id(2)
                .build()
                .execute(new MyStringCallback());
    }

    /**
     * Builds a single remote renderer: if the container already has a child, only the uid is
     * updated. The new surface gets the drag listener and is tagged with the uid after the engine
     * binds it.
     */
    private void setupRemoteVideo(int uid) {
        mRemoteUid = uid;

        if(frameRemoteUser.getChildCount() >= 1){
            return;
        }

        mUserView = RtcEngine.CreateRendererView(getBaseContext());
        frameRemoteUser.addView(mUserView);

        mUserView.setTag("1");
        mUserView.setOnTouchListener(this);

        mRtcEngine.setupRemoteVideo(new VideoCanvas(mUserView, VideoCanvas.RENDER_MODE_FIT, uid));
        mUserView.setTag(uid);
    }

    /**
     * Removes the current remote surface so setupRemoteVideo passes its child-count check and
     * builds a new one; mirror mode relies on this rebuild.
     */
    private void resetRemoteVideo(int uid){
        onRemoteUserLeft();       // Tutorial Step 7
        setupRemoteVideo(uid);
    }

    private void leaveChannel() {
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }
    }

    /**
     * Clearing the container is what lets the next setupRemoteVideo call build a new renderer.
     */
    private void onRemoteUserLeft() {
        FrameLayout container = (FrameLayout) findViewById(R.id.remote_video_view_container);
        container.removeAllViews();
    }

    @Override
    public void onUndoRedoStatusChanged() {

    }

    /**
     * Steps back one page, wrapping from the first page to the last. Example: index 0 with 3 pages
     * becomes 2. Shows that bitmap, updates the label, sends "toPageIndex|2" to the peer and
     * switches the palette to that page's strokes. Does nothing when no pages exist.
     */
    public void showLastPage(){
        if(_scorePageCount <= 0){
            return;
        }

        _currentScoreArrayIndex--;
        if(_currentScoreArrayIndex < 0){
            _currentScoreArrayIndex = _scorePageCount - 1;
        }
        Bitmap bitmap = _scorePicArray.get(_currentScoreArrayIndex);
        mPaletteView.setImageBitmap(bitmap);
        resetPageIndexString();

        // Tells the peer which page to show; the receiver applies it with toScoreIndex, which does
        // not send anything back.
        String toPageIndexString = String.format("%s|%s", TO_PAGE_INDEX_STRING, ""+_currentScoreArrayIndex);
        sendChannelMessage(toPageIndexString);
        mPaletteView.changePath(_currentScoreArrayIndex);
    }

    /**
     * Shows a 1-based position over the total. Example: index 1 of 3 pages shows "2/3"; with no
     * pages (index -1) it shows "0/0".
     */
    private void resetPageIndexString(){
        String pageIndex = String.format("%d/%d",(_currentScoreArrayIndex + 1),_scorePageCount);
        txt_page_index.setText(pageIndex);
    }

    /**
     * Steps forward one page, wrapping from the last page to the first. Example: index 2 of 3
     * becomes 0. Shows the bitmap, updates the label, sends "toPageIndex|0" to the peer and
     * switches the palette strokes.
     */
    public void showNextPage(){
        if(_scorePageCount <= 0){
            return;
        }
        _currentScoreArrayIndex++;
        if(_currentScoreArrayIndex >= _scorePageCount){
            _currentScoreArrayIndex = 0;
        }
        Bitmap bitmap = _scorePicArray.get(_currentScoreArrayIndex);
        mPaletteView.setImageBitmap(bitmap);
        resetPageIndexString();
        String toPageIndexString = String.format("%s|%s", TO_PAGE_INDEX_STRING, ""+_currentScoreArrayIndex);
        sendChannelMessage(toPageIndexString);
        mPaletteView.changePath(_currentScoreArrayIndex);
    }

    /**
     * Sends the bare "clear" type; doMessageWork skips reading a value for this type because it
     * has none.
     */
    public void sendClearMessage(){
        sendChannelMessage(CLEAR_STRING);
    }

    /**
     * Message type tokens. Each message is "type|value", except "clear", which has no value, and
     * "reupload", which carries several "name,index" items.
     */
    private static final String CLEAR_STRING = "clear";
    private static final String TO_PAGE_INDEX_STRING = "toPageIndex";
    private static final String UPLOAD_MULTI_PIC_STRING = "uploadMultiPic";
    /**
     * Dispatches on the clicked view's id. Paths that reach the end bring the header back to the
     * front; the early returns for missing views or empty page lists skip that.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonExit: {
                finish();
            }
            break;
            case R.id.imv_turn_camera: {
                mRtcEngine.switchCamera();
            }
            break;
            case R.id.imv_white_close: {
                finish();
            }
            break;
            case R.id.imv_zoom: {
                // Swapping sizes needs both the local and the remote surface; before a remote user
                // appears, the click does nothing.
                if (mMyView == null || mUserView == null) {
                    return;
                }
                setScreenSwitch();
                _isMyBigScreen = !_isMyBigScreen;
            }
            break;
            case R.id.tool_box_controller: {

                if (tool_box_layout.getVisibility() != View.VISIBLE) {
                    tool_box_layout.setVisibility(View.VISIBLE);
                } else {
                    tool_box_layout.setVisibility(View.INVISIBLE);
                }
            }
            break;
            //显示黑板
            case R.id.imv_black_board: {
                // SurfaceViews placed on top of the window ignore normal view order, so they are
                // taken off the top layer before the whiteboard is raised above them.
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
            }
            break;
            case R.id.myView: {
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
            }
            break;
            case R.id.btn_setting: {
                showSettingPannel();
            }
            break;
            case R.id.imv_mirrow: {
                DoMirrow();
                //通过重新设置一次画面，来达到画面镜像
                resetRemoteVideo(mRemoteUid);
            }
            break;
            case R.id.imv_stop_camera: {
                if (mMyView != null) {
                    if (mMyView.getVisibility() == View.VISIBLE) {
                        mMyView.setVisibility(View.INVISIBLE);
                        frameMeUser.setVisibility(View.INVISIBLE);
                    } else {
                        mMyView.setVisibility(View.VISIBLE);
                        frameMeUser.setVisibility(View.VISIBLE);
                    }
                }
            }
            break;
            case R.id.screen_shot: {
                requestScreenShot();
            }
            break;
            case R.id.arrow_right: {
                showNextPage();
            }
            break;
            case R.id.arrow_left: {
               showLastPage();
            }
            break;
            case R.id.white_rub: {
                // Erasing is allowed only once a page exists; the local palette is cleared and
                // then the peer is told to clear too.
                if(_scorePageCount <= 0){
                    return;
                }
                mPaletteView.clear();
                sendClearMessage();
            }
            break;
            case R.id.pen:{
                // The pen toggles between scrolling and drawing; the button is selected when
                // scrolling is off, that is, when drawing is active.
                if(_scorePageCount <= 0){
                    return;
                }
                mPaletteView.setMode(PaletteView.Mode.DRAW);
                scrollview.setIsScroll(!scrollview.getIsScroll());
                view.setSelected(!scrollview.getIsScroll());
            }break;
            case R.id.swb_whiteBoard: {
                showBlackBoard();

                showPageArrow();
            }
            break;
            case R.id.swb_myView: {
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
            }
            break;
            case R.id.swb_orientation: {
                setOrientation();
            }
            break;
            case R.id.swb_mirrow: {
                if (mUserView == null) {
                    return;
                }
                DoMirrow();
                //通过重新设置一次画面，来达到画面镜像
                resetRemoteVideo(mRemoteUid);

                showPageArrow();
            }
            break;
            case R.id.swb_switchView: {
                if (mMyView == null || mUserView == null) {
                    return;
                }
                setScreenSwitch();
                _isMyBigScreen = !_isMyBigScreen;

                layout_settingPanel.bringToFront();
                showPageArrow();
            }
            break;
            case R.id.imv_black_turn_lens:{
                // The counter is raised before the null check, so it also advances when there is
                // no remote view.
                rotationCount += 90;

                if (mUserView == null) {
                    break;
                }

                if(rotationCount >= 360){
                    rotationCount = 0;
                }

                mUserView.setRotation(90);

            }break;
        }

        // Keeps the header above any view that a case brought to the front.
        layout_head.bringToFront();
    }

    /**
     * Raises the page arrows, the page label and the header above the video frames and whiteboard
     * after another control has reordered them.
     */
    private void showPageArrow(){
        ll_arrow_left.bringToFront();
        ll_arrow_right.bringToFront();
        txt_page_index.bringToFront();
        imv_arrow_left.bringToFront();
        imv_arrow_right.bringToFront();
        layout_head.bringToFront();
    }

    /**
     * Toggles the whiteboard based on the scroll view's visibility. Showing it also shows the page
     * arrows and label, takes both video surfaces off the top layer and raises the whiteboard
     * controls; hiding it hides the same views. The settings panel is raised last so it stays
     * reachable.
     */
    private void showBlackBoard(){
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
     * Switches the camera on each toggle, whatever the switch state; does nothing before the
     * engine exists.
     */
    private void setOrientation() {
        if (mRtcEngine == null) {
            return;
        }

        if(swb_orientation.isChecked()){
            mRtcEngine.switchCamera();
        }else{
            mRtcEngine.switchCamera();
        }
    }

    /**
     * The button's selected state tracks whether the settings panel is showing.
     */
    private void showSettingPannel() {
        if (btn_setting.isSelected()) {
            btn_setting.setSelected(false);
            layout_settingPanel.setVisibility(View.INVISIBLE);
        } else {
            btn_setting.setSelected(true);
            layout_settingPanel.setVisibility(View.VISIBLE);
            layout_settingPanel.bringToFront();
        }
    }

    private void showFinishScreenShot() {
        Toast.makeText(currentActivity,"已保存当前截图，可在相册查看", Toast.LENGTH_LONG).show();
    }

    /**
     * is_open_album is set when a CHOOSE_PHOTO result arrives; imageUri is the source the
     * TAKE_PHOTO result reads.
     */
    private boolean is_open_album = false;
    private long templeLeaveUserId = 0;
    private Uri imageUri;

    /**
     * Routes results: screen-capture consent, single-image choice, multi-image picker and camera
     * photo. Each is matched on the request code that started it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MEDIA_PROJECTION: {
                // The consent Intent must be passed to Shotter; without it no capture is possible,
                // so a cancelled dialog does nothing.
                if(resultCode == RESULT_OK && data != null){
                    new Shotter(this, data).startScreenShot(new Shotter.OnShotListener() {
                        @Override
                        public void onFinish() {
                            showFinishScreenShot();
                        }
                    });
                }
            }break;
            case CHOOSE_PHOTO: {
                is_open_album = true;
                if (resultCode == RESULT_OK) {
                    // API 19 added document URIs, which need the document-id lookup in
                    // handleImageOnKitKat.
                    if (Build.VERSION.SDK_INT >= 19) {
                        handleImageOnKitKat(data);
                    } else {
                        handleImageBeforeKitKat(data);
                    }
                }
            }
            break;
            // For each picked path, compresses a copy for upload and decodes the original for
            // display. A path that fails is skipped with a toast and the rest continue; the
            // surviving files are then sent in one request.
            case REQUEST_CODE: {
                ArrayList<String> images = null;
                if (data == null) {
                    break;
                }
                images = data.getStringArrayListExtra(ImageSelector.SELECT_RESULT);

                HashMap<String, File> fileMap = new HashMap<String, File>();
                if(images != null) {

                    for(int i = 0;i < images.size();i++){

                        // Each upload part gets a generated unique name, so two picks of the same
                        // file do not collide in the map.
                        String key = HashmapUtil.getUid() + ".jpeg";

                        try {
                            File file = ImageUtils.compressImage(images.get(i), this);
                            Bitmap bitmap = BitmapFactory.decodeFile(images.get(i));
                            // The decoded bitmap is appended to the end of the list, after the
                            // preset slots; postAllImages later fills the slot at each page index
                            // with the downloaded copy.
                            this._scorePicArray.add(bitmap);
                            fileMap.put(key, file);
                        } catch (Exception e) {
                            showLongToast("上传图片失败");
                            continue;
                        }
                    }

                    postAllImages(fileMap);
                } else {
                    break;
                }
            }
            break;
            case TAKE_PHOTO: {
                if (resultCode == RESULT_OK) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(
                                getContentResolver().openInputStream(imageUri));

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }break;
        }
    }

    /**
     * Restores pages after a restart. It fetches the room's stored "name,index|…" string and saved
     * page index, then downloads each page into its slot. _restoreLeft is set to the number of
     * entries so that downloadScorePicWithIndex jumps to the saved page when the last download
     * completes.
     */
    private void reGetScore() {
        try {
            String getUploadScoreStringUrl = "http://manage.example/Api/Teacher/GetClassScoreString";
            OkHttpUtils.post().url(getUploadScoreStringUrl).addParam("courseId", mRoomId).build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Response response, Exception e, int id) {
                    showLongToast("加载曲谱出错");
                }

                @Override
                public void onResponse(String response, int id) {
                    Gson gson = new Gson();

                    try {
                        JsonResult<ScoreAndIndex> jsonResult = gson.fromJson(response, new TypeToken<JsonResult<ScoreAndIndex>>() {
                        }.getType());
                        if (jsonResult != null && jsonResult.getData() != null) {
                            ScoreAndIndex scoreAndIndex = jsonResult.getData();
                            int scoreIndex = scoreAndIndex.getScoreIndex();

                            String uploadScoreString = scoreAndIndex.getUploadString();
                            if (uploadScoreString == null || uploadScoreString.equals("")) {
                                return;
                            }

                            // Example: "a.jpg,0|b.jpg,1" with scoreIndex 1 gives two downloads,
                            // _restoreLeft = 2, and a jump to page 1 after both finish.
                            String[] scoreStringArray = uploadScoreString.split("\\|");

                            if(scoreStringArray.length > 0){
                                for(int i = 0;i < scoreStringArray.length;i++){
                                    String[] imageNameStringArray = scoreStringArray[i].split(",");
                                    String imageName = imageNameStringArray[0];
                                    // An entry without ",index" or with a non-numeric index throws
                                    // and ends the loop, which shows the reload-error toast.
                                    int imageIndex = Integer.parseInt(imageNameStringArray[1]);

                                    downloadScorePicWithIndex(imageName,imageIndex);

                                    if(i == scoreStringArray.length - 1){
                                      _restoreIndex = scoreIndex;
                                      _restoreLeft = scoreStringArray.length;
                                    }

                                }
                            }

                        }
                    } catch (Exception ex) {
                        showLongToast("重新加载曲谱出错");
                    }
                }
            });
        } catch (Exception ex) {

        }
    }

    /**
     * Uploads all files in one form: parts are named mFile0, mFile1 … in the HashMap's iteration
     * order, not the pick order. The server returns the stored names joined by "|". Each name
     * becomes the next page, is recorded and announced to the peer, and is downloaded into its
     * slot; the full record is then saved on the server.
     */
    private void postAllImages(HashMap<String, File> files) {
        PostFormBuilder postFormBuilder = OkHttpUtils.post();
        int count = 0;

        for(String fileIndex: files.keySet()){
            File tempFile = files.get(fileIndex);
            // The map key (the generated name) is sent as the part's file name.
            postFormBuilder.addFile(("mFile" + count), fileIndex, tempFile);
            count ++;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Disposition", "form-data;filename=enctype");

        postFormBuilder.url("http://manage.example/api/Teacher/UploadFile").headers(headers).build().execute(new
                                                                                                                    StringCallback() {
                                                                                                                        @Override
                                                                                                                        public void onError(Call call, Response response, Exception e, int id) {
                                                                                                                            Toast.makeText(AgoraClassRoomActivity.this, "上传图片出错", Toast.LENGTH_SHORT).show();
                                                                                                                        }
                                                                                                                        @Override
                                                                                                                        public void onResponse(String response, int id) {
                                                                                                                            Gson gson = new Gson();


                                                                                                                            try {


                                                                                                                                JsonResult<String>jsonResult = gson.fromJson(response,new TypeToken<JsonResult<String>>(){

                                                                                                                                }.getType());

                                                                                                                                if(jsonResult != null && jsonResult.getData() != null){

                                                                                                                                    String imageNameAll = jsonResult.getData();

                                                                                                                                    if(imageNameAll != null){

                                                                                                                                        String[] array = imageNameAll.split("\\|");

                                                                                                                                        for(int i = 0;i < array.length;i++){

                                                                                                                                            String imageName = array[i];
                                                                                                                                            // Each returned name takes the next index. Example:
                                                                                                                                            // with 2 pages already, "x|y" gives x index 2 and y
                                                                                                                                            // index 3, each sent as "uploadMultiPic|x,2" and
                                                                                                                                            // "uploadMultiPic|y,3".
                                                                                                                                            _scorePageCount ++;
                                                                                                                                            _currentScoreArrayIndex = _scorePageCount - 1;
                                                                                                                                            String uploadPicString = String.format("%s,%d",imageName,_currentScoreArrayIndex);

                                                                                                                                            if(_reuploadString.equals("")){
                                                                                                                                                _reuploadString = uploadPicString;
                                                                                                                                            }else{
                                                                                                                                                _reuploadString = String.format("%s|%s",_reuploadString,uploadPicString);
                                                                                                                                            }

                                                                                                                                            String sendChannelString = String.format("%s|%s", UPLOAD_MULTI_PIC_STRING, uploadPicString);
                                                                                                                                            sendChannelMessage(sendChannelString);

                                                                                                                                            // Downloads this side's own copy into the slot;
                                                                                                                                            // unlike downloadScorePicWithIndex it does not add
                                                                                                                                            // to the page count, which was already raised above.
                                                                                                                                            localDownloadScorePic(imageName,_currentScoreArrayIndex);

                                                                                                                                        }

                                                                                                                                        // Runs once after the loop, so the server gets the
                                                                                                                                        // whole updated record and the last index in one
                                                                                                                                        // request.
                                                                                                                                        uploadScoreString();

                                                                                                                                    }

                                                                                                                                }else{
                                                                                                                                    Toast.makeText(AgoraClassRoomActivity.this, "上传图片出错", Toast.LENGTH_SHORT).show();
                                                                                                                                }

                                                                                                                            }
                                                                                                                            catch (JsonSyntaxException ex){
                                                                                                                                Toast.makeText(AgoraClassRoomActivity.this, "上传图片出错", Toast.LENGTH_SHORT).show();
                                                                                                                            }

                                                                                                                        }
                                                                                                                    }

        );

    }

    /**
     * Stores the page record, the current page and the room id on the server, which reGetScore
     * reads back. The reply id 4 falls to MyStringCallback's default branch, so only network
     * errors are reported.
     */
    private void uploadScoreString(){

        try {

            String uploadScoreUrl = "http://manage.example/Api/Teacher/UploadScoreString";

            OkHttpUtils.post().url(uploadScoreUrl)
                    .addParam("uploadScoreStr",_reuploadString)
                    .addParam("scoreIndex",_currentScoreArrayIndex + "")
                    .addParam("courseId",mRoomId)
                    .id(4)
                    .build().execute(new MyStringCallback());
        }catch (Exception ex){
            showLongToast("上传曲谱出错");
        }

    }

    /**
     * A static monitor shared by every instance, which serializes the download callbacks that
     * write the page list and palette.
     */
    private static Integer lock_integer = 1;

    /**
     * Downloads a page this side uploaded into the external-storage root and shows it at
     * showIndex. It does not change the page count or the record string; postAllImages has already
     * done both.
     */
    public void  localDownloadScorePic(String partPicName,final int showIndex){
        try {
            String downLoadScorePicUrl = "http://manage.example/api/Teacher/GetClassScorePicture";
            String downLoadPicUrl = String.format("%s?filename=%s",downLoadScorePicUrl, partPicName);
            // The name comes from the server, so it must resolve inside the storage root before
            // the file is written there under that name.
            if (!isInsideFolder(Environment.getExternalStorageDirectory().getAbsolutePath(), partPicName)) {
                Log.e(TAG, "invalid file name: " + partPicName);
                return;
            }

            OkHttpUtils.get().url(downLoadPicUrl).build().execute(new FileCallBack(Environment.getExternalStorageDirectory()
                    .getAbsolutePath(), partPicName) {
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

                    synchronized (lock_integer) {

                        try{
                            Log.e(TAG, "onResponse :" + response.getAbsolutePath());

                            String bitmapPath = response.getAbsolutePath();
                            Bitmap bitmap = getImages(bitmapPath);
                            mPaletteView.setImageBitmap(bitmap);

                            // set() throws when showIndex is beyond the list size; the empty catch
                            // drops the page in that case.
                            _scorePicArray.set(showIndex,bitmap);
                            resetPageIndexString();
                        }catch (Exception ex){
                        }
                    }
                }
            });
        }catch (Exception ex){
        }
    }

    /**
     * Turns a picked image URI into a file path. Media documents are looked up by the number after
     * ":" in their document id; download documents are resolved to a public-downloads content URI;
     * other content URIs are queried directly; file URIs give their path. Any other case leaves
     * the path null, and diaplayImage then reports failure.
     */
    @TargetApi(19)
    private void handleImageOnKitKat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(this, uri)) {//如果是document类型的uri，则通过document id 识别
            String docId = DocumentsContract.getDocumentId(uri);

            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Example: a document id "image:42" gives the selection "_id=42" on the external
                // images table.
                String id = docId.split(":")[1];//解析出数字格式的id
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // The document id must be numeric here; Long.valueOf throws otherwise.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                imagePath = getImagePath(contentUri, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            imagePath = uri.getPath();
        }
        diaplayImage(imagePath);
    }

    private void handleImageBeforeKitKat(Intent data) {
        Uri uri = data.getData();
        String imgPath = getImagePath(uri, null);
        diaplayImage(imgPath);
    }

    /**
     * Returns the DATA column of the first row, or null when the query yields no cursor or no
     * rows.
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
     * Shows one picked image as a new last page, stores it in its slot, then compresses and
     * uploads it. The returned server name is appended to the record and announced as
     * "uploadMultiPic|name,index". A null path or a failed compression stops before the upload.
     */
    private void diaplayImage(String imagePath) {
        if (imagePath != null) {

            Bitmap bitmap = getImages(imagePath);

            mPaletteView.setImageBitmap(bitmap);

            // The page is counted and shown before the upload succeeds, so a failed upload leaves
            // it local only.
            _scorePageCount ++;
            _currentScoreArrayIndex = _scorePageCount - 1;

            _scorePicArray.set(_currentScoreArrayIndex,bitmap);

            File file;
            Map<String,String> headers = new HashMap<>();
            headers.put("Content-Disposition","form-data;filename=enctype");
            try {
                // On a compression failure the method returns before resetPageIndexString at the
                // end, so the label is not updated for this page.
                file = ImageUtils.compressImage(imagePath,this);
            }catch (Exception ex){
                showLongToast("上传图片失败");
                return;
            }

            Calendar calendar = Calendar.getInstance();
            // The name is the date and time fields joined without separators or padding, plus
            // ".jpeg".
            String fileName = "" + calendar.get(Calendar.YEAR) + (calendar.get(Calendar.MONTH) + 1) + calendar.get(Calendar.DAY_OF_MONTH) + calendar.get(Calendar.HOUR_OF_DAY)
                    + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND) +  ".jpeg";

            PostFormBuilder postFormBuilder = OkHttpUtils.post()
                    .url("http://manage.example/api/Teacher/UploadFile");

                postFormBuilder.headers(headers).addFile("mFile",fileName,file).build().execute(new
                StringCallback() {
                @Override
                public void onError(Call call, Response response, Exception e, int id) {

                }
                @Override
                public void onResponse(String response, int id) {
                    Gson gson = new Gson();
                        try {


                            JsonResult<String>jsonResult = gson.fromJson(response,new TypeToken<JsonResult<String>>(){

                            }.getType());

                            if(jsonResult != null && jsonResult.getData() != null){
                                String imageName = jsonResult.getData();
                                // The index is read when the response arrives, so it records
                                // whatever page is current at that moment.
                                String uploadPicString = String.format("%s,%d",imageName,_currentScoreArrayIndex);

                                if(_reuploadString.equals("")){
                                    _reuploadString = uploadPicString;
                                }else{
                                    _reuploadString = String.format("%s|%s",_reuploadString,uploadPicString);
                                }

                                String sendChannelString = String.format("%s|%s",UPLOAD_MULTI_PIC_STRING,uploadPicString);
                                sendChannelMessage(sendChannelString);

                            }else{
                                Toast.makeText(AgoraClassRoomActivity.this, "上传图片出错", Toast.LENGTH_SHORT).show();
                            }

                        }
                        catch (JsonSyntaxException ex){

                        }

                    }
                });

        }else {
            Toast.makeText(this,"failed to get iamge",Toast.LENGTH_SHORT).show();
        }

        resetPageIndexString();
    }


    /**
     * Swaps which video fills the screen. When _isMyBigScreen is false, the local frame gets the
     * full device size and the remote frame a quarter of each side, on top; otherwise the reverse.
     * Example: on a 1080x1920 device the small frame becomes 270x480. The whiteboard and toolboxes
     * are raised again afterwards.
     */
    private void setScreenSwitch() {
        //重新排列视频
        int DevheightPixels = DeviceInfo.getDeviceHeight(getResources());
        int DevwidthPixels = DeviceInfo.getDeviceWidth(getResources());

        if (_isMyBigScreen == false) {

            if (mUserView == null || mMyView == null) {
                return;
            }

            // Null layout params are passed back unchanged, so the frame keeps its size.
            ViewGroup.LayoutParams layoutParams = frameMeUser.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = DevwidthPixels;
                layoutParams.height = DevheightPixels;
            }
            frameMeUser.setLayoutParams(layoutParams);

            mMyView.setZOrderOnTop(false);

            layoutParams = frameRemoteUser.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = DevwidthPixels / 4;
                layoutParams.height = DevheightPixels / 4;
            }
            frameRemoteUser.setLayoutParams(layoutParams);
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
                layoutParams.width = DevwidthPixels / 4;
                layoutParams.height = DevheightPixels / 4;
            }
            frameMeUser.setLayoutParams(layoutParams);
            frameMeUser.bringToFront();

            mMyView.setZOrderOnTop(true);

            layoutParams = frameRemoteUser.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = DevwidthPixels;
                layoutParams.height = DevheightPixels;
            }
            frameRemoteUser.setLayoutParams(layoutParams);

            mUserView.setZOrderOnTop(false);

            mMyView.bringToFront();
            scrollview.bringToFront();
            tool_box_layout.bringToFront();
            white_board_toolbox.bringToFront();
        }

    }

    /**
     * Jumps to a page received from the peer or restored at startup, and switches the palette
     * strokes. It sends nothing, so applying a received toPageIndex does not produce a message
     * back. Indexes at or beyond the page count are ignored.
     */
    private void toScoreIndex(int scoreIndex){

        if(scoreIndex >= _scorePageCount){
            return;
        }

        Bitmap bitmap = _scorePicArray.get(scoreIndex);
        _currentScoreArrayIndex = scoreIndex;
        mPaletteView.setImageBitmap(bitmap);
        mPaletteView.changePath(_currentScoreArrayIndex);
        resetPageIndexString();
    }

    /**
     * Type token for remote drawing points, "XY|…,x,y,down"; doMessageWork reads fields 1..3 of
     * the value and does not use field 0.
     */
    private static final String SENDXY = "XY";

    /**
     * Plays the warning sound once; the completion listener releases the player so each call frees
     * its own instance.
     */
    private void playWarningSound(){

       MediaPlayer mediaPlayer =  MediaPlayer.create(this,R.raw.warning);
       mediaPlayer.setOnCompletionListener(MediaPlayer::release);

       mediaPlayer.start();

    }

    /**
     * Applies one peer message of the form "type|value". Examples: "toPageIndex|3" shows page 3;
     * "offSet|0.5" on a 720-pixel-wide screen scrolls to y = 360; "uploadMultiPic|a.jpg,2"
     * downloads a.jpg into slot 2; "clear" clears the palette. Types not listed are ignored, and
     * malformed numbers throw to the caller.
     */
    public void doMessageWork(String msg) {

        String[] msgArray = msg.split("\\|");

        String msgType = msgArray[0];
        String msgValue = "";

        // Only "clear" carries no value; any other message without a "|" part throws here.
        if (!msgType.equals(CLEAR_STRING)) {
            msgValue = msgArray[1];
        }

        switch (msgType) {
            case SENDXY: {
                // valueArray[3] is the down flag passed to the palette with the point, so the
                // palette can tell where a stroke starts.
                String[] valueArray = msgValue.split(",");
                float x = Float.parseFloat(valueArray[1]);
                float y = Float.parseFloat(valueArray[2]);
                int isDown = Integer.parseInt(valueArray[3]);
                mPaletteView.doMessageDraw(isDown, x, y);
            }
            break;
            case UPLOAD_MULTI_PIC_STRING: {

                String[] reuploadStringArray = msgValue.split(",");
                String fileName = reuploadStringArray[0];
                int showIndex = Integer.parseInt(reuploadStringArray[1]);
                downloadScorePicWithIndex(fileName,showIndex);
            }
            break;
            case TO_PAGE_INDEX_STRING: {
                int index = Integer.parseInt(msgValue);
                toScoreIndex(index);
            }
            break;
            case CLEAR_STRING: {
                mPaletteView.clear();
            }
            break;
            case "offSet": {

                // The ratio is relative to the sender's screen width; multiplying by this device's
                // width restores the same relative position.
                float scaleY = Float.parseFloat(msgValue);

                DisplayMetrics dm = getResources().getDisplayMetrics();
                int screenWidth = dm.widthPixels;

                scrollview.setNeedScroll(false);
                scrollview.setScrollY((int) (scaleY * screenWidth));
                scrollview.setNeedScroll(true);
            }
            break;
            case "reupload": {
                // A "reupload" list is applied once per activity; later ones are ignored so pages
                // are not downloaded twice.
                if(_isReloadScore){
                    return;
                }
                _isReloadScore = true;
                int numberCount = msgArray.length;

                // Item 0 is the type token; each later item is "name,index".
                for(int i = 1; i < numberCount;i++){
                    String reuploadStringMsg = msgArray[i];
                    String[] reuploadStringArray = reuploadStringMsg.split(",");
                    String fileName = reuploadStringArray[0];

                    downloadScorePicWithIndex(fileName,Integer.valueOf(reuploadStringArray[1]));
                }
            }
            break;
            case "warning":{
              playWarningSound();
            }
        }
    }

    /**
     * _isReloadScore marks that a "reupload" list was applied. _restoreIndex is the page to show
     * after startup restore, and _restoreLeft counts the restore downloads still pending; 0 means
     * no restore is in progress.
     */
    private boolean _isReloadScore = false;
    private int _restoreIndex, _restoreLeft;


    /**
     * Guards messageList between the Timer thread in resendMessage and the UI-thread failure
     * callback in sendChannelMessage.
     */
    private Lock lock = new ReentrantLock();
    private List<String> messageList = new ArrayList<>();


    private void onRemoteUserVideoMuted(final int uid, final boolean muted) {
    }

    private void playScreenShot(){
    }

    /**
     * Downloads a page by server name into the external-storage root and stores it at showIndex.
     * Used for peer uploads, "reupload" lists and startup restore. The synchronized block covers
     * only building the request; the reply is handled later under lock_integer.
     */
    public void downloadScorePicWithIndex(String fileName,final int showIndex){

        synchronized (this) {

            try {
                String downLoadScorePicUrl = "http://manage.example/api/Teacher/GetClassScorePicture";
                String downLoadPicUrl = String.format("%s?filename=%s", downLoadScorePicUrl, fileName);
                if (!isInsideFolder(Environment.getExternalStorageDirectory().getAbsolutePath(), fileName)) {
                    Log.e(TAG, "invalid file name: " + fileName);
                    return;
                }

                OkHttpUtils.get().url(downLoadPicUrl).build().execute(new FileCallBack(Environment.getExternalStorageDirectory()
                        .getAbsolutePath(), fileName) {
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

                        synchronized (lock_integer) {

                            try {
                                Log.e(TAG, "onResponse :" + response.getAbsolutePath());

                                String bitmapPath = response.getAbsolutePath();
                                Bitmap bitmap = getImages(bitmapPath);
                                mPaletteView.setImageBitmap(bitmap);

                                // Each completed download counts as one page and becomes current,
                                // and its "name,index" is appended to the record, so a re-sent
                                // name is added twice.
                                _scorePageCount++;
                                _currentScoreArrayIndex = showIndex;
                                _scorePicArray.set(showIndex, bitmap);
                                resetPageIndexString();

                                String uploadPicString = String.format("%s,%d", fileName, showIndex);

                                if (_reuploadString.equals("")) {
                                    _reuploadString = uploadPicString;
                                } else {
                                    _reuploadString = String.format("%s|%s", _reuploadString, uploadPicString);
                                }

                                mPaletteView.changePath(_currentScoreArrayIndex);
                                // Counts down only during a startup restore. Example: with
                                // _restoreLeft 3, the third completed download reaches 0 and jumps
                                // to _restoreIndex; ordinary incoming pages find 0 and skip this.
                                if (_restoreLeft > 0 && --_restoreLeft == 0) {
                                    toScoreIndex(_restoreIndex);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                });
            } catch (Exception ex) {
            }
        }
    }

    /*
     *   回调的执行不在主线程，所以没有修改UI的权限
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        // These engine callbacks do not run on the main thread, so view changes go through
        // runOnUiThread or the Handler. When the first local frame arrives, the local view's touch
        // listener sets the camera exposure point at the touch position if supported; when it is
        // not supported, returning false lets the event pass on.
        @Override
        public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
            // 本地画面出现后，使能点击设置曝光点

            mMyView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mRtcEngine.isCameraExposurePositionSupported()) {
                        mRtcEngine.setCameraExposurePosition((float) event.getX(), (float) event.getY());
                        return true;
                    }
                    return false;
                }
            });
        }

        // uid 0 is the local user, whose downlink quality sets the student icon; any other uid
        // sets the teacher icon. Downlink quality 1 or 2 maps to SIGNAL4, 3 to SIGNAL3, 4 to
        // SIGNAL2, and anything else, including 0, to SIGNAL1. Example: rxQuality 3 gives SIGNAL3
        // and drawable signal2.
        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            super.onNetworkQuality(uid, txQuality, rxQuality);

            // 下行质量：1 极好，2 好，3 一般，4 差
            if(uid == 0){

                int signalType = SIGNAL4;

                if (rxQuality == 1 || rxQuality == 2) {
                    signalType = SIGNAL4;
                } else if (rxQuality == 3) {
                    signalType = SIGNAL3;
                } else if (rxQuality == 4) {
                    signalType = SIGNAL2;
                } else {
                    signalType = SIGNAL1;
                }

                sendHandleMessage(SIGNALSTUDENT,signalType);
            }
            else{

                int signalType = SIGNAL4;

                //根据评分更新图标
                if (rxQuality == 1 || rxQuality == 2) {
                    signalType = SIGNAL4;
                } else if (rxQuality == 3) {
                    signalType = SIGNAL3;
                } else if (rxQuality == 4) {
                    signalType = SIGNAL2;
                } else {
                    signalType = SIGNAL1;
                }

                sendHandleMessage(SIGNALTEACHER,signalType);
            }

        }

        // Builds the remote view only once a remote frame has decoded, and on the UI thread
        // because it adds views.
        @Override
        public void onFirstRemoteVideoDecoded(final int uid, final int width, final int height, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupRemoteVideo(uid); // Tutorial Step 6
                }
            });
        }

        // A joining user triggers the RTM peer-id request, so sendChannelMessage has a target.
        @Override
        public void onUserJoined(final int uid, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getRtmPeerId();
                }
            });
        }

        // Records the departed uid and removes the remote surface, so the next decoded frame
        // builds a fresh one.
        @Override
        public void onUserOffline(int uid, int reason) {
            final long vuid = Long.parseLong("" + uid);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    leaveUserArray.add(vuid);
                    onRemoteUserLeft();        // Tutorial Step 7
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
    };

    /**
     * is_mirrow starts true, so the first call turns remote mirroring on and later calls
     * alternate. The parameter takes effect on the remote view that resetRemoteVideo rebuilds
     * afterwards. Does nothing before the engine exists.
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

    /**
     *
     * @param content 消息内容
     */
    public void sendChannelMessage(final String content) {

        // Sends the text as a peer message to rtmUserId, not to the RTM channel. On failure the
        // text is queued under the lock and retried by the two-second timer; success needs no
        // action.
        RtmMessage message = mRtmClient.createMessage();
        message.setText(content);

        mRtmClient.sendMessageToPeer(rtmUserId, message, new ResultCallback<Void>() {

            @Override
            public void onSuccess(final Void aVoid) {
            }

            @Override
            public void onFailure(final ErrorInfo errorInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 发送失败的消息留待定时补发
                        lock.lock();

                        messageList.add(content);

                        lock.unlock();

                    }
                });
            }
        });
    }

    private boolean is_mirrow = true;

    /**
     * True only when name, resolved against folder, lands strictly inside it. Example: folder
     * "/sdcard" and "a.png" give "/sdcard/a.png", which starts with "/sdcard/" → true; "../x"
     * resolves to "/x" → false. Null, empty and unresolvable names give false.
     */
    private static boolean isInsideFolder(String folder, String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder, name).getCanonicalPath();
            // The trailing separator stops a sibling such as "/sdcard2/f" from matching the base
            // "/sdcard".
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Decodes the file, rotates it by the degree that ImageUtils reads from the file, and scales
     * it to the device's pixel size, so every page fills the whiteboard at the same size.
     */
    private Bitmap getImages(String path){
        Bitmap b = BitmapFactory.decodeFile(path);

        int degree = ImageUtils.getBitmapDegree(path);

        int viewHeight = DeviceInfo.getDeviceHeight(getResources());
        int viewWidth = DeviceInfo.getDeviceWidth(getResources());

        Bitmap bmp = ImageUtils.rotateBitmapByDegree(b, degree, viewWidth,
                viewHeight);

        Rect rect = new Rect(0, 0, viewWidth, viewHeight);
        Bitmap sc = ImageUtils.scaleCanvas(bmp, rect);
        return sc;
    }

    /**
     * Returns the room id last stored by saveRoomId, or "" when none was saved.
     */
    public String readOldRoomId(){
        String roomid = getSharedPreferences("drawpath", Context.MODE_PRIVATE).getString("roomId","");
        return roomid;
    }

    public String getRoomId(){
        String roomid = getIntent().getStringExtra("room_id");
        return roomid;
    }

    /**
     * Stores the current Intent's room id under the same key that readOldRoomId reads.
     */
    public void saveRoomId(){
        SharedPreferences.Editor editor = getSharedPreferences("drawpath", Context.MODE_PRIVATE).edit();
        editor.putString("roomId",getRoomId());
        // commit writes synchronously, so the value is on disk when the call returns.
        editor.commit();
    }

    /**
     * Asks the server for the peer's RTM id in this room; the reply comes to MyStringCallback as
     * id 3 and sets rtmUserId.
     */
    private void getRtmPeerId(){

        String getRtmIdUrl = "http://manage.example/api/Teacher/GetRtmId";
        OkHttpUtils.post().url(getRtmIdUrl)
                .addParam("typeId", "1")
                .id(3)
                .addParam("roomId",getRoomId())
                .build().execute(new MyStringCallback());
    }

    @Override
    protected void initView() {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Handles replies for the requests that set an id on their builder (class status, join token,
     * peer id, score-string upload); every error shows the same network-error toast.
     */
    public class MyStringCallback extends StringCallback {
        @Override
        public void onError(Call call, Response response, Exception e, int id) {
            DisplayToast("网络链接出错！");
        }

        /**
         * Branches on the request id so one callback class serves several endpoints; each branch
         * parses the JSON into the type its endpoint returns.
         */
        @Override
        public void onResponse(String response, int id) {
            Gson gson = new Gson();

            switch (id){

                case GET_CLASS_STATUS:{
                    JsonResult<Integer>jsonResult = gson.fromJson(response,new TypeToken<JsonResult<Integer>>(){

                    }.getType());

                    // resultCode 0 marks a valid reply, and data 0 means the class is over.
                    // Example: a poll at minute 10 returns 0 and shows the five-minute warning; a
                    // poll at minute 15 that also returns 0 finishes the activity.
                    if(jsonResult != null && jsonResult.getResultCode() == 0){
                        if(jsonResult.getData() == 0){ //已经下课

                            if(forceClose){
                                finish();
                                forceClose = false;
                            }else{
                                Message msg = new Message();
                                msg.what = CLASSOVERWARN;
                                handler.sendMessage(msg);
                                forceClose = true;
                            }
                        }

                    }
                }break;

                case 2:{
                    JsonResult<String>jsonResult = gson.fromJson(response,new TypeToken<JsonResult<String>>(){

                    }.getType());

                if(mRtcEngine != null){
                    // The token from the reply joins the video channel named by the room id, with
                    // the numeric user id as this client's uid.
                    mRtcEngine.joinChannel(jsonResult.getData(), mRoomId, "Extra Optional Data", Integer.parseInt(mUserId));
                }
            }break;

            case 3:{
                JsonResult<String>jsonResult = gson.fromJson(response,new TypeToken<JsonResult<String>>(){

                }.getType());

                // A null parse result leaves rtmUserId unchanged.
                if(jsonResult == null){
                    return;
                }

                rtmUserId = jsonResult.getData();
            }break;

                    default:
                        break;
        }
    }
}

    /**
     * Tracks RTM channel membership on the UI thread. Its message handler posts an empty task, so
     * peer content reaches doMessageWork only through MyRtmClientListener.
     */
    class MyChannelListener implements RtmChannelListener {

        @Override
        public void onMessageReceived(final RtmMessage message, final RtmChannelMember fromMember) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        public void onMemberJoined(final RtmChannelMember member) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChannelMemberCount++;
                }
            });
        }

        @Override
        public void onMemberLeft(final RtmChannelMember member) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mChannelMemberCount--;
                }
            });
        }
    }

    /**
     * Receives client-level RTM events for the registration made in initChat.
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
         * Every peer message (page, draw, scroll, clear, reupload, warning) enters here and is
         * applied on the UI thread by doMessageWork.
         */
        @Override
        public void onMessageReceived(final RtmMessage message, String peerId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    message.getText();
                    doMessageWork(message.getText());
                }
            });
        }

        @Override
        public void onTokenExpired() {

        }
    }


}
