/*
 * Checks that the main screen depends on the user type. A base doctor gets the QR consult-creation
 * fragment and menu entries that open other screens; an upper doctor gets an incoming-consult list
 * that reloads on an action_newhealth broadcast. doctor turns a fresh login into the given type
 * through the profile API and stores the returned user in the session before the screen opens.
 * commitVisitTo uses another base doctor's session to take a visit through confirm, process and
 * commit to the upper doctor.
 */
package com.ralsara.doctoreach;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.ralsara.doctoreach.activities.DoctorbaseMainActivity;
import com.ralsara.doctoreach.activities.FriendListActivity;
import com.ralsara.doctoreach.activities.MyConsultActivity;
import com.ralsara.doctoreach.activities.SettingActivity;
import com.ralsara.doctoreach.activities.UserDetailActivty;
import com.ralsara.doctoreach.config.ActivityConst;
import com.ralsara.doctoreach.fragments.FragmentMyConsultUpper;
import com.ralsara.doctoreach.fragments.FragmentQRCreateConsult;
import com.ralsara.doctoreach.models.User;
import com.ralsara.doctoreach.net.response.UserResponse;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestCase {

    @Test
    public void baseDoctorCreatesConsultsAndOpensEntries() {
        // The user type must be set on the server and in the session before the screen opens,
        // because the content fragment is chosen by it.
        doctor("基层医生");
        DoctorbaseMainActivity a = open(DoctorbaseMainActivity.class, null);
        assertTrue(content(a) instanceof FragmentQRCreateConsult);

        click(a, R.id.tv_myconsult);
        assertEquals(MyConsultActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(a, R.id.tv_friend);
        assertEquals(FriendListActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(a, R.id.tv_setting);
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(a, R.id.tv_account);
        Intent account = nextStarted();
        assertEquals(UserDetailActivty.class.getName(), account.getComponent().getClassName());
        // The account entry passes detail as its extra, which selects the user screen's detail
        // view.
        assertEquals("detail", account.getStringExtra(ActivityConst.EXTRA_PARAM));
    }

    @Test
    public void upperDoctorsIncomingConsultsReloadOnNewHealthBroadcast() {
        User upper = doctor("上级医生");
        DoctorbaseMainActivity a = open(DoctorbaseMainActivity.class, null);
        Fragment fragment = content(a);
        assertTrue(fragment instanceof FragmentMyConsultUpper);
        SwipyRefreshLayout swipe = fragment.getView().findViewById(R.id.layout_swipe);
        // Waits for the first load to end, so the later count of zero is not read mid-load.
        waitFor("the first load", () -> !swipe.isRefreshing());
        ExpandableListView list = fragment.getView().findViewById(R.id.list_visit);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(0, adapter.getChildrenCount(0));

        commitVisitTo(upper);
        // The consult is committed first; the broadcast alone triggers the reload, which must then
        // find one pending child.
        a.sendBroadcast(new Intent("action_newhealth"));
        waitFor("the new consult", () -> adapter.getChildrenCount(0) == 1);
        // The group header counts the pending consults, here 1.
        assertEquals("待处理(1条)", ((TextView) adapter.getGroupView(0, true, null, list)).getText().toString());
        TextView patient = adapter.getChildView(0, 0, true, null, list).findViewById(R.id.textView3);
        // The diagnosis committed as I10 is shown by name at the end of the patient line.
        assertTrue(patient.getText().toString(), patient.getText().toString().endsWith("高血压"));
    }

    /** Issue 16: the upper doctor leaves while a new-consult reload meets his expired session. */
    @Test
    public void expiredSessionAfterLeavingTheMainScreen() {
        doctor("上级医生");
        ActivityController<DoctorbaseMainActivity> screen = start(DoctorbaseMainActivity.class, null);
        SwipyRefreshLayout swipe = content(screen.get()).getView().findViewById(R.id.layout_swipe);
        waitFor("the first load", () -> !swipe.isRefreshing());
        // Replacing the token makes the reload's request fail for an expired session.
        session.setToken("expired");
        screen.get().sendBroadcast(new Intent("action_newhealth"));
        // Runs only the broadcast's delivery, so the reload is started but unanswered when the
        // screen is left.
        shadowOf(Looper.getMainLooper()).runOneTask();
        leave(screen, "the reload", () -> true);
        // The failed reload arriving after leaving must start no screen.
        assertNull(nextStarted());
    }

    private static Fragment content(DoctorbaseMainActivity a) {
        // The fragment in content_main is what the user type selected.
        return a.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** A new user whose profile (set up on the server) makes him a doctor of the given type. */
    private User doctor(String type) {
        login(newMobile());
        // Type and department are URL-encoded; the returned user replaces the session's copy, so
        // the app reads the new type.
        String json = request("PUT", "/v1/user/infoWithAvatar",
                "userType=" + enc(type) + "&department=" + enc("内科"), session.getToken());
        session.updateUser(new Gson().fromJson(json, UserResponse.class).data.user);
        return session.getUser();
    }

    /** Another base doctor's phone builds a visit for a new patient and commits it to the upper doctor. */
    private static void commitVisitTo(User upper) {
        // A separate base doctor and a new patient, each logged in or verified by SMS code on the
        // test server.
        String base = newMobile(), patient = newMobile();
        post("/v1/authCode", "mobile=" + base, null);
        String login = post("/v1/loginAuthCode", "mobile=" + base + "&code=" + server.lastSmsCode(base), null);
        String token = new Gson().fromJson(login, UserResponse.class).data.token;
        post("/v1/authCode", "mobile=" + patient, null);
        String created = post("/v1/visit/mobile", "mobile=" + patient + "&code=" + server.lastSmsCode(patient), token);
        String id = "id=" + new Gson().fromJson(created, JsonObject.class)
                .getAsJsonObject("data").getAsJsonObject("visit").get("_id").getAsString();
        // The steps run in the order the server requires: confirm the patient's details, start
        // processing, then commit with a diagnosis to the upper doctor.
        request("PUT", "/v1/visit/confirm", id + "&firstName=" + enc("陈静") + "&sex=" + enc("女") + "&birthday=1970-05-01", token);
        request("PUT", "/v1/visit/processe", id, token);
        String committed = request("PUT", "/v1/visit/commit", id + "&diacrisis=I10&upperDoctor=" + upper._id, token);
        // A reply code of 0 means the commit was accepted; the full reply is shown if it fails.
        assertTrue(committed, committed.contains("\"code\":0"));
    }
}
