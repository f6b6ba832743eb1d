package com.ralsara.doctoreach;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralsara.doctoreach.helpers.SessionManager;
import com.ralsara.doctoreach.models.User;
import com.ralsara.doctoreach.net.response.UserResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the replacement server, started once and shared by all tests.
 * Test helpers play the user's phone (SMS codes) and the device; everything else goes through the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final StubServer server = StubServer.start(0);
    private static final AtomicInteger mobiles = new AtomicInteger((int) (System.nanoTime() % 100000));

    protected AppController app;
    protected SessionManager session;

    @Before
    public void setUpApp() {
        System.setProperty("doctoreach.api.host", server.url());
        app = (AppController) RuntimeEnvironment.getApplication();
        session = SessionManager.getInstance(app);
    }

    /** The app keeps its session in statics; a new test is a new install. */
    @After
    public void resetStatics() throws Exception {
        Field f = SessionManager.class.getDeclaredField("sessionManager");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A mobile number no test has used yet. */
    protected static String newMobile() {
        return String.format("137%08d", mobiles.incrementAndGet());
    }

    /** Logs the mobile in on the server as the phone's owner would and stores the session as LoginActivity does. */
    protected User login(String mobile) {
        post("/v1/authCode", "mobile=" + mobile, null);
        String json = post("/v1/loginAuthCode", "mobile=" + mobile + "&code=" + server.lastSmsCode(mobile), null);
        UserResponse res = new Gson().fromJson(json, UserResponse.class);
        session.setToken(res.data.token);
        session.updateUser(res.data.user);
        return session.getUser();
    }

    /** A form request to the server, as another phone of the same app would send it. */
    protected static String post(String path, String form, String token) {
        return request("POST", path, form, token);
    }

    protected static String request(String method, String path, String form, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("Authorization", token);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                return buf.toString("UTF-8");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds: network callbacks arrive there from Retrofit's threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T open(Class<T> cls, Bundle extras) {
        T activity = start(cls, extras).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The screen as open() shows it, before its first replies, with the controller that leaves, resumes or turns it. */
    protected static <T extends Activity> ActivityController<T> start(Class<T> cls, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (extras != null) intent.putExtras(extras);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * The user leaves the screen (Back) while its request is pending; once the server has done its part, the
     * reply is given half a second on the main looper to arrive, as it takes on loopback.
     */
    protected static void leave(ActivityController<?> screen, String what, BooleanSupplier serverDone) {
        screen.get().finish();
        screen.pause().stop().destroy();
        waitFor(what, serverDone);
        long end = System.currentTimeMillis() + 500;
        waitFor("the reply", () -> System.currentTimeMillis() > end);
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
