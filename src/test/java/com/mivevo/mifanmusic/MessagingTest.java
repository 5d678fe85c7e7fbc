/*
 * Robolectric tests for peer messaging between two clients: the student's is the app's shared
 * ChatManager client and the teacher's is a second RtmClient, and setUp logs both in before any
 * test sends. The teacher sends plain text straight to the student's id. One test checks that
 * ChatManager hands each message, in send order, to every registered listener; the other that an
 * open student classroom plays effect 20 with warning.mp3 on "warning|warning" while an
 * unregistered listener hears nothing. The classroom test wraps the screen's audio_manager to
 * record which effects are played.
 */
package com.mivevo.mifanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.google.gson.Gson;
import com.mivevo.mifanmusic.Application.AGApplication;
import com.mivevo.mifanmusic.Application.ChatManager;
import com.mivevo.mifanmusic.entity.CourseInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import io.agora.rtc.IAudioEffectManager;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.SendMessageOptions;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * The teacher sends to the student's id, and the student's listeners see the teacher's id as
     * peerId.
     */
    private static final String STUDENT_RTM_ID = "rtm-student-a";
    private static final String TEACHER_RTM_ID = "rtm-teacher-t1";

    private Application app;
    private ChatManager chatManager;
    private RtmClient teacher;

    /** Records the messages that a listener receives, as "peerId:text". */
    private static class Recorder implements RtmClientListener {
        final List<String> got = new ArrayList<>();

        @Override
        public void onConnectionStateChanged(int state, int reason) {
        }

        @Override
        public void onMessageReceived(RtmMessage message, String peerId) {
            // Joined as peerId:text so one string checks sender and content together.
            got.add(peerId + ":" + message.getText());
        }

        @Override
        public void onTokenExpired() {
        }

        @Override
        public void onPeersOnlineStatusChanged(Map<String, Integer> status) {
        }
    }

    @Before
    public void setUp() {
        TestServer.use();
        app = RuntimeEnvironment.getApplication();
        // The same ChatManager the screens use, so listeners registered here sit beside theirs.
        chatManager = AGApplication.the().getChatManager();
        // The student's shared client logs in as the home screen does before it opens the class.
        final boolean[] in = new boolean[2];
        chatManager.getRtmClient().login("token-s", STUDENT_RTM_ID, ok(in, 0));
        // The teacher's device has its own client.
        teacher = RtmClient.createInstance(app, app.getString(R.string.agora_app_id), new Recorder());
        teacher.login("token-t", TEACHER_RTM_ID, ok(in, 1));
        // Tests start sending only after both logins have succeeded.
        TestServer.waitFor(() -> in[0] && in[1], "both messaging logins");
    }

    private static ResultCallback<Void> ok(final boolean[] done, final int i) {
        return new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                done[i] = true;
            }

            @Override
            public void onFailure(ErrorInfo e) {
                // A failed login throws instead of setting its flag, so the wait above never sees
                // both true.
                throw new AssertionError("login failed: " + e);
            }
        };
    }

    /** Sends as TeacherOneForOneActivity.sendChannelMessage does. */
    private void teacherSends(String text) {
        RtmMessage message = teacher.createMessage();
        message.setText(text);
        SendMessageOptions options = new SendMessageOptions();
        // With offline messaging off, a message to a peer that is not logged in is not kept for
        // later.
        options.enableOfflineMessaging = false;
        // No send callback: arrival is checked on the receiving side instead.
        teacher.sendMessageToPeer(STUDENT_RTM_ID, message, options, null);
    }

    @Test
    public void studentClassroomRingsTheTeachersWarningBell() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The class time is the current moment in yyyy-MM-dd HH:mm:ss form.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Gson fills fields by their capitalised names; fields left out of the JSON stay 0 or
        // null.
        CourseInfo course = new Gson().fromJson("{\"Id\":1,\"TeacherName\":\"T1\",\"ClassTime\":\"" + now + "\"}",
                CourseInfo.class);
        Intent intent = new Intent(app, StudentOneForOneActivity.class)
                .putExtra("room_id", "1").putExtra("user_id", "1001").putExtra("courseInfo", course);
        ActivityController<StudentOneForOneActivity> screen =
                Robolectric.buildActivity(StudentOneForOneActivity.class, intent).setup();
        StudentOneForOneActivity student = screen.get();
        // Watch the screen's own effect manager (the call engine's) for the bell.
        final IAudioEffectManager engineEffects = student.audio_manager;
        final List<String> played = new ArrayList<>();
        // Swapped in after setup, so effects played while the screen starts are not recorded; both
        // calls are forwarded, so the effect still plays.
        student.audio_manager = new IAudioEffectManager() {
            @Override
            public int preloadEffect(int soundId, String filePath) {
                return engineEffects.preloadEffect(soundId, filePath);
            }

            @Override
            public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain,
                                  boolean publish) {
                // Keeps the id and the file name only, e.g. id 20 with a path ending in
                // /warning.mp3 is recorded as 20:warning.mp3.
                played.add(soundId + ":" + filePath.substring(filePath.lastIndexOf('/') + 1));
                return engineEffects.playEffect(soundId, filePath, loopCount, pitch, pan, gain, publish);
            }
        };
        // A listener that has unregistered hears nothing.
        Recorder gone = new Recorder();
        chatManager.registerListener(gone);
        chatManager.unregisterListener(gone);

        // Sent after the unregister, so the removed Recorder would catch it if it were still
        // registered.
        teacherSends("warning|warning");

        TestServer.waitFor(() -> !played.isEmpty(), "the student's warning bell");
        // Exactly one effect is played: id 20 with warning.mp3.
        assertEquals("[20:warning.mp3]", played.toString());
        assertTrue(gone.got.isEmpty());
        // Takes the screen through pause, stop and destroy so it does not outlive the test.
        screen.pause().stop().destroy();
    }

    @Test
    public void chatManagerPassesEveryMessageToEachRegisteredListener() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        chatManager.registerListener(first);
        chatManager.registerListener(second);

        teacherSends("warning|warning");
        teacherSends("clear");
        // Waits for both counts; the joined strings then check that each listener got both
        // messages in send order.
        TestServer.waitFor(() -> first.got.size() == 2 && second.got.size() == 2, "both listeners");

        // Each entry carries the teacher's id as the sender.
        String expected = "[" + TEACHER_RTM_ID + ":warning|warning, " + TEACHER_RTM_ID + ":clear]";
        assertEquals(expected, first.got.toString());
        assertEquals(expected, second.got.toString());
    }
}
