/*
 * Robolectric tests for the cover, login, home and privacy screens, run against TestServer's
 * canned replies. setUp calls TestServer.use, forgets recorded requests and resets the login
 * statics in Constants, so each test starts logged out. A test either builds CoverActivity with a
 * login saved in the "mifanmusic" preferences, or fills LoginActivity's fields and clicks a role,
 * then waits for the next screen to start and checks Constants and the saved preferences.
 * TestServer.answer swaps the reply for one path to cover refused logins, a failing request given
 * as null, and HTML replies that are not JSON.
 */
package com.mivevo.mifanmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.mivevo.mifanmusic.Extend.Constants;
import com.mivevo.mifanmusic.Util.Encrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Accounts the test server accepts with password 123456: a student whose id is 1001 and the
     * teacher checked in assertTeacherT1.
     */
    private static final String STUDENT_A = "13800000001";
    private static final String TEACHER_T1 = "13900000001";

    @Before
    public void setUp() {
        TestServer.use();
        TestServer.server().requests.clear();
        // Statics set by the login code; clearing them keeps one test's login from leaking into
        // the next.
        Constants.LoginState = 0;
        Constants.LoginRole = -1;
        Constants.LoginedStudent = null;
        Constants.LoginedTeacher = null;
        Constants.StudentSchoolName = null;
        Constants.StudentSchoolImageUrl = null;
    }

    /**
     * The file the login screen writes the saved login to, apart from the user_info file.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mifanmusic", Context.MODE_PRIVATE);
    }

    /** Saves a login as the login screen leaves it: the password as its Encrypt.MD5 digest. */
    private static void saveLogin(String account, String pwd, String role) {
        // commit writes synchronously, so the values are in place before CoverActivity is built.
        prefs().edit().putString("account", account).putString("pwd", Encrypt.MD5(pwd))
                .putString("loginState", "1").putString("role", role).commit();
    }

    private static String nextStarted() {
        // A one-element array lets the lambda hand the found intent back out.
        final Intent[] next = new Intent[1];
        // Polls because replies may arrive asynchronously; getNextStartedActivity removes the
        // intent it returns, so each started screen is seen once.
        TestServer.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                "a screen to open");
        return next[0].getComponent().getClassName();
    }

    private static String coverOpens() {
        // setup runs create, start and resume, which starts the saved-login check.
        Robolectric.buildActivity(CoverActivity.class).setup();
        return nextStarted();
    }

    private static LoginActivity loginWith(String phone, String pwd) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_phonenumber)).setText(phone);
        ((EditText) login.findViewById(R.id.txt_password)).setText(pwd);
        // This click only checks the fields and shows the role chooser; the request goes out when
        // imv_student or imv_teacher is clicked.
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    private static void assertSaved(String account, String role) {
        assertEquals(account, prefs().getString("account", null));
        // Only the digest of 123456 is expected, since refused logins must save nothing.
        assertEquals(Encrypt.MD5("123456"), prefs().getString("pwd", null));
        assertEquals("1", prefs().getString("loginState", null));
        assertEquals(role, prefs().getString("role", null));
    }

    private static void assertStudentA() {
        // LoginState 1 means logged in; LoginRole is 0 for a student and 1 for a teacher, as in
        // saveLogin's role string.
        assertEquals(1, Constants.LoginState);
        assertEquals(0, Constants.LoginRole);
        assertEquals(1001, Constants.LoginedStudent.getId());
        assertEquals("晨星音乐学校", Constants.StudentSchoolName);
        assertEquals("/Files/school/logo1.png", Constants.StudentSchoolImageUrl);
    }

    private static void assertTeacherT1() {
        assertEquals(1, Constants.LoginState);
        assertEquals(1, Constants.LoginRole);
        assertEquals("张明", Constants.LoginedTeacher.getReal_Name());
        assertEquals("晨星音乐学校", Constants.LoginedTeacher.getSchool_Name());
    }

    /** The server got this login with the password as Encrypt.MD5. */
    private static boolean sent(String pathAndLogin, String pwd) {
        // Locked because requests may be added from another thread while this reads.
        synchronized (TestServer.server().requests) {
            return TestServer.server().requests.stream()
                    .anyMatch(r -> r.contains(pathAndLogin) && r.contains("password=" + Encrypt.MD5(pwd)));
        }
    }

    @Test
    public void coverWithoutSavedLoginOpensLogin() {
        assertEquals(LoginActivity.class.getName(), coverOpens());
    }

    @Test
    public void coverLogsSavedStudentInAgainAndOpensStudentHome() {
        saveLogin(STUDENT_A, "123456", "0");
        assertEquals(StudentHomeActivity.class.getName(), coverOpens());
        assertStudentA();
    }

    @Test
    public void coverLogsSavedTeacherInAgainAndOpensTeacherHome() {
        saveLogin(TEACHER_T1, "123456", "1");
        assertEquals(TeacherHomeActivity.class.getName(), coverOpens());
        assertTeacherT1();
    }

    @Test
    public void coverWithRefusedSavedLoginOpensLogin() {
        // The saved pwd is already the digest of "wrong", and sent requires that same digest, so
        // the cover sends the stored digest as it is.
        saveLogin(STUDENT_A, "wrong", "0");
        assertEquals(LoginActivity.class.getName(), coverOpens());
        assertTrue(sent("StudentLogin?loginname=" + STUDENT_A, "wrong"));
        saveLogin(TEACHER_T1, "wrong", "1");
        assertEquals(LoginActivity.class.getName(), coverOpens());
        assertTrue(sent("TeacherLogin?login_name=" + TEACHER_T1, "wrong"));
        // Both refusals leave LoginState at 0.
        assertEquals(0, Constants.LoginState);
    }

    @Test
    public void coverOpensLoginWhenAutoLoginFailsOrAnswersNonJson() {
        saveLogin(STUDENT_A, "123456", "0");
        // null makes the login request fail; the next answer replaces it with an HTML page that is
        // not JSON.
        TestServer.answer("StudentLogin", null);
        assertEquals(LoginActivity.class.getName(), coverOpens());
        TestServer.answer("StudentLogin", "<html>502 Bad Gateway</html>");
        assertEquals(LoginActivity.class.getName(), coverOpens());
        saveLogin(TEACHER_T1, "123456", "1");
        TestServer.answer("TeacherLogin", "<html>502 Bad Gateway</html>");
        assertEquals(LoginActivity.class.getName(), coverOpens());
        assertEquals(0, Constants.LoginState);
    }

    @Test
    public void homeOpensLogin() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }

    @Test
    public void loginChecksFieldsThenShowsRoleChooserThatMaskTapHides() {
        // An empty phone is caught before the chooser shows, so the mask stays hidden.
        LoginActivity login = loginWith("", "123456");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.ll_mask).getVisibility());
        loginWith(STUDENT_A, "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        login = loginWith(STUDENT_A, "123456");
        View mask = login.findViewById(R.id.ll_mask);
        View chooser = login.findViewById(R.id.ll_selectRole);
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals(View.VISIBLE, chooser.getVisibility());
        // While the chooser is up, the fields and button are disabled; tapping the mask enables
        // them again and starts no screen.
        assertFalse(login.findViewById(R.id.txt_phonenumber).isEnabled());
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());

        mask.performClick();
        assertEquals(View.INVISIBLE, mask.getVisibility());
        assertEquals(View.INVISIBLE, chooser.getVisibility());
        assertTrue(login.findViewById(R.id.txt_password).isEnabled());
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void studentLoginSavesLoginAndOpensStudentHome() {
        loginWith(STUDENT_A, "123456").findViewById(R.id.imv_student).performClick();
        assertEquals(StudentHomeActivity.class.getName(), nextStarted());
        assertStudentA();
        assertSaved(STUDENT_A, "0");
    }

    @Test
    public void teacherLoginShowsProgressSavesLoginAndOpensTeacherHome() {
        loginWith(TEACHER_T1, "123456").findViewById(R.id.imv_teacher).performClick();
        assertEquals(TeacherHomeActivity.class.getName(), nextStarted());
        // Only the teacher path shows a progress dialog here, and it must be dismissed once the
        // home screen opens.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在登录", shadowOf(progress).getMessage());
        assertTrue(shadowOf(progress).hasBeenDismissed());
        assertTeacherT1();
        assertSaved(TEACHER_T1, "1");
    }

    @Test
    public void wrongPasswordShowsRefusalAndSavesNothing() {
        LoginActivity login = loginWith(STUDENT_A, "654321");
        login.findViewById(R.id.imv_student).performClick();
        // Student and teacher refusals show different messages.
        TestServer.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()), "the student refusal");

        login = loginWith(TEACHER_T1, "654321");
        login.findViewById(R.id.imv_teacher).performClick();
        TestServer.waitFor(() -> "用户登录失败，请检查用户名和密码".equals(ShadowToast.getTextOfLatestToast()), "the teacher refusal");
        // A refusal closes the teacher's progress dialog, and neither refusal starts a screen,
        // sets LoginState or saves the login.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(0, Constants.LoginState);
        assertFalse(prefs().contains("loginState"));
    }

    @Test
    public void loginReportsNetworkErrorAndNonJsonReply() {
        TestServer.answer("TeacherLogin", null);
        loginWith(TEACHER_T1, "123456").findViewById(R.id.imv_teacher).performClick();
        TestServer.waitFor(() -> "网络链接出错！".equals(ShadowToast.getTextOfLatestToast()), "the network error");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        TestServer.answer("StudentLogin", "<html>502 Bad Gateway</html>");
        loginWith(STUDENT_A, "123456").findViewById(R.id.imv_student).performClick();
        // A reply that is not JSON is shown as the toast text word for word.
        TestServer.waitFor(() -> "<html>502 Bad Gateway</html>".equals(ShadowToast.getTextOfLatestToast()), "the reply shown");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(prefs().contains("loginState"));
    }

    @Test
    public void privacyLinkOpensPolicyPageInWebView() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txt_privacy).performClick();
        Intent open = shadowOf(login).getNextStartedActivity();
        assertEquals(UserPrivacyActivity.class.getName(), open.getComponent().getClassName());
        UserPrivacyActivity privacy = Robolectric.buildActivity(UserPrivacyActivity.class, open).setup().get();
        WebView web = privacy.findViewById(R.id.wv_userprivacy);
        // The exact address is checked, so changing the policy page's address means changing this
        // test too.
        assertEquals("https://www.practice-site.example/newprivacy.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }
}
