/*
 * Robolectric tests of app start and login. The guide pager reveals its start button on its last
 * page. With a session, app start stores a device token on the server and registers a push alias,
 * retrying after a refusal. SMS login enforces a cooldown and checks its input. The launcher
 * activity routes by the stored token and by the user's confirmed, available, department and
 * institution fields.
 */
package com.ralsara.doctoreach;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralsara.doctoreach.activities.AmbassadorValidateActivity;
import com.ralsara.doctoreach.activities.DoctorbaseMainActivity;
import com.ralsara.doctoreach.activities.HelpActivity;
import com.ralsara.doctoreach.activities.LoginActivity;
import com.ralsara.doctoreach.activities.QualificationValidateActivity;
import com.ralsara.doctoreach.activities.UserDetailActivty;
import com.ralsara.doctoreach.activities.ViewPagerGuideActivity;
import com.ralsara.doctoreach.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartAndLoginTest extends AppTestCase {

    @Test
    public void firstRunGuideThenAppStartSendsPushAliasAndRoutesBySession() {
        ViewPagerGuideActivity guide = open(ViewPagerGuideActivity.class, null);
        View start = guide.findViewById(R.id.btn_start);
        // The start button stays hidden until the pager reaches its third page.
        assertEquals(View.GONE, start.getVisibility());
        ((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(2);
        assertEquals(View.VISIBLE, start.getVisibility());
        click(guide, R.id.btn_start);
        // Pressing start clears the guide flag in the session, so later launches skip the pager.
        assertFalse(session.isGuide());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        String mobile = newMobile();
        User user = login(mobile);
        // The server holds no device token for the user before app start.
        assertNull(server.userByMobile(mobile).get("deviceToken"));
        // Calling onCreate again, now with a logged-in session, starts the push registration.
        app.onCreate();
        waitFor("device token on the server", () -> server.userByMobile(mobile).has("deviceToken"));
        // The device token the server stores is the user's own _id.
        assertEquals(user._id, server.userByMobile(mobile).get("deviceToken").getAsString());
        waitFor("push registered", () -> session.isPushServer());
        assertTrue(session.isSetPushAlias());

        // With the guide flag cleared, a new launcher shows no start button and forwards this
        // fresh, unconfirmed user with no institution to the ambassador form, as route expects for
        // that case.
        ViewPagerGuideActivity again = Robolectric.buildActivity(ViewPagerGuideActivity.class).create().get();
        assertNull(again.findViewById(R.id.btn_start));
        assertEquals(AmbassadorValidateActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A refused push registration retries in 10 s; a logout before then leaves the retry nothing to send. */
    @Test
    public void pushRegistrationRetryAfterLogoutEndsQuietly() {
        login(newMobile());
        // The server refuses this token, so the registration fails and schedules its retry.
        session.setToken("expired");
        app.onCreate();
        // The wait ends once the main looper has a scheduled task, which is the retry.
        waitFor("the retry", () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        session.logout();
        // Ten seconds of looper time run the retry after the logout.
        idleFor(10);
        assertFalse(session.isPushServer());
    }

    @Test
    public void loginBySmsCodeWithCooldownAndAgreement() {
        LoginActivity login = open(LoginActivity.class, null);
        View codeButton = login.findViewById(R.id.btn_get_verify_code);
        String mobile = newMobile();
        // Ten digits is one short of a full mobile number, so the code button stays unclickable.
        type(login, R.id.field_login_mobile, mobile.substring(0, 10));
        assertFalse(codeButton.isClickable());
        type(login, R.id.field_login_mobile, mobile);
        assertTrue(codeButton.isClickable());

        click(login, R.id.btn_get_verify_code);
        waitFor("code sent", () -> "验证码已发送，请注意查收".equals(toast()));
        assertNotNull(server.lastSmsCode(mobile));
        // After 30 seconds the label carries a remaining count of 29 or 30, depending on where the
        // tick falls.
        idleFor(30);
        assertTrue(text(login, R.id.btn_get_verify_code).matches("获取验证码\\((29|30)\\)"));
        // A different valid number during the countdown still leaves the button unclickable.
        type(login, R.id.field_login_mobile, newMobile());
        assertFalse(codeButton.isClickable());
        // Thirty-one more seconds, 61 in all, end the countdown and restore the plain label and
        // the button.
        idleFor(31);
        assertEquals("获取验证码", text(login, R.id.btn_get_verify_code));
        assertTrue(codeButton.isClickable());

        click(login, R.id.tv_relief);
        Intent help = nextStarted();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The captured intent is turned into a real HelpActivity to check the title and the
        // address its WebView loaded.
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertEquals("帮助", text(page, R.id.tv_title));
        assertEquals("http://app.example/agreement", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // The number is typed again because the field still holds the other number typed during
        // the cooldown.
        type(login, R.id.field_login_mobile, mobile);
        // The code is read from the server's record of the last SMS sent to this number.
        type(login, R.id.field_login_verify_code, server.lastSmsCode(mobile));
        click(login, R.id.btn_login);
        waitFor("login", login::isFinishing);
        assertEquals(AmbassadorValidateActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(mobile, session.getUser().mobile);
        assertEquals(server.userByMobile(mobile).get("_id").getAsString(), session.getUser()._id);
    }

    @Test
    public void loginRejectsBadMobileShortCodeAndWrongCode() {
        LoginActivity login = open(LoginActivity.class, null);
        String mobile = newMobile();
        // Dropping the first digit leaves ten digits, and "123" is three digits. One click raises
        // both errors: a toast for the number and a field error for the code.
        type(login, R.id.field_login_mobile, mobile.substring(1));
        type(login, R.id.field_login_verify_code, "123");
        click(login, R.id.btn_login);
        assertEquals("请输入正确的手机号码", toast());
        assertEquals("请输入6位验证码", ((EditText) login.findViewById(R.id.field_login_verify_code)).getError().toString());

        // A code is requested straight from the server so that a real one exists. The wrong code
        // is whichever of "000000" and "111111" differs from it.
        post("/v1/authCode", "mobile=" + mobile, null);
        String wrong = server.lastSmsCode(mobile).equals("000000") ? "111111" : "000000";
        type(login, R.id.field_login_mobile, mobile);
        type(login, R.id.field_login_verify_code, wrong);
        click(login, R.id.btn_login);
        waitFor("wrong code answer", () -> "验证码不正确".equals(toast()));
        assertFalse(login.isFinishing());
        assertNull(nextStarted());
        // A failed login creates no server user and leaves the token as an empty string.
        assertNull(server.userByMobile(mobile));
        assertEquals("", session.getToken());
    }

    @Test
    public void launcherRoutesBySession() {
        // With the guide flag off, the launcher routes at once instead of showing its pages.
        session.setKeyIsGuide(false);
        assertEquals(LoginActivity.class.getName(), route(null).getComponent().getClassName());

        session.setToken("some-token");
        // A token alone, with no stored user, still routes to login.
        assertEquals(LoginActivity.class.getName(), route(null).getComponent().getClassName());
        // A department of only spaces routes like an unset one, to the profile screen.
        assertEquals(DoctorbaseMainActivity.class.getName(), route(user(true, true, "内科", null)).getComponent().getClassName());
        assertEquals(UserDetailActivty.class.getName(), route(user(true, true, "  ", null)).getComponent().getClassName());

        // A confirmed but unavailable user goes back to login, with CLEAR_TOP set and a waiting
        // toast.
        Intent waiting = route(user(true, false, null, null));
        assertEquals(LoginActivity.class.getName(), waiting.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, waiting.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertEquals("你的账户正在审核，请耐心等待!", toast());

        // For an unconfirmed user, a named institution leads to the qualification form, and a
        // blank one leads to the ambassador form.
        assertEquals(QualificationValidateActivity.class.getName(), route(user(false, false, null, "北京协和医院")).getComponent().getClassName());
        assertEquals(AmbassadorValidateActivity.class.getName(), route(user(false, false, null, " ")).getComponent().getClassName());
    }

    private static User user(boolean confirmed, boolean available, String department, String institutions) {
        User u = new User();
        u._id = "5a00000000000000000000ff";
        u.confirmed = confirmed;
        u.available = available;
        u.department = department;
        u.institutions = institutions;
        return u;
    }

    /** Stores the user (none: keeps the session as it is) and opens the launcher, past its guide. */
    private Intent route(User u) {
        // Each call replaces the stored user, so a null argument reuses whatever an earlier call
        // or test step left.
        if (u != null) session.updateUser(u);
        ViewPagerGuideActivity launcher = Robolectric.buildActivity(ViewPagerGuideActivity.class).create().get();
        // The launcher finishes itself once it has started the next screen, which nextStarted
        // returns.
        assertTrue(launcher.isFinishing());
        return nextStarted();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
