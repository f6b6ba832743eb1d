/*
 * Robolectric tests drive the consult screens of a base doctor and an upper doctor, while the
 * other doctor's actions go straight to the test server as HTTP requests. Each test builds users
 * and visits with the static helpers, advancing a visit with moveTo to the status the screen
 * needs. It then opens the activity with the visit as fetch returns it and acts on the views.
 * Finally it checks toasts, started intents and the fields the server stored. The `session` and
 * `server` objects come from AppTestCase and are shared by every helper here.
 */
package com.ralsara.doctoreach;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralsara.doctoreach.activities.BigImageActivity;
import com.ralsara.doctoreach.activities.ConsultCreateActivity;
import com.ralsara.doctoreach.activities.ConsultFeedbackActivity;
import com.ralsara.doctoreach.activities.DoctorbaseMainActivity;
import com.ralsara.doctoreach.activities.ResponseConsultActivity;
import com.ralsara.doctoreach.models.Diacrisis;
import com.ralsara.doctoreach.models.Visit;
import com.ralsara.doctoreach.net.response.UserResponse;
import com.ralsara.doctoreach.net.response.VisitResponse;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J14, J16, J17, J18: a consult between the seeded base doctor 李华 and a fresh upper doctor. The other doctor's
 * part is played over HTTP, as his phone would; the static helpers here also serve MyConsultTest and MediaTest.
 */
public class ConsultFlowTest extends AppTestCase {
    /**
     * Mobile number of the seeded base doctor, used by login and tokenOf; the dialog and diagnosis
     * assertions expect that seeded account's name, hospital and data.
     */
    static final String BASE = "13900000002";
    /**
     * Statuses in the order moveTo advances a visit; moveTo needs the visit's stored status to be
     * one of these, except for upperRetreated, which it handles on its own.
     */
    private static final List<String> ORDER = Arrays.asList("visitCreated", "visitConfirmed", "visitProcessed",
            "visitCommitted", "upperAccepted", "upperProcessed", "upperFeedbacked", "baseProcessed", "baseFeedbacked");
    /**
     * STEP[i] is the endpoint suffix that moves a visit from ORDER[i-1] to ORDER[i], so both
     * arrays must keep the same length and order. Entry 0 is null because newVisit already leaves
     * a visit at visitCreated. Suffixes starting with "upper" are sent with the upper doctor's
     * token, and all others with the base doctor's.
     */
    private static final String[] STEP = {null, "confirm", "processe", "commit", "upper/accept", "upper/processe",
            "upper/feedback", "base/processe", "base/feedback"};

    @Test
    public void returnedVisitIsResubmittedWithDiagnosisAndUpper() {
        // This fresh upper doctor only carries the visit through commit and retreat; the step is
        // expected to default to the seeded upper doctor, whose id is checked at the end.
        String[] upper = freshUser("上级医生");
        login(BASE);
        String id = newVisit(session.getToken());
        moveTo(id, "upperRetreated", session.getToken(), upper);
        ConsultCreateActivity a = open(ConsultCreateActivity.class, extras(fetch(session.getToken(), id)));
        assertEquals("重建健康咨询", text(a, R.id.tv_title));
        // Both loads are awaited, because the suggestion row read below needs diagnoses stored
        // locally and the submit needs an upper doctor picked.
        waitFor("upper doctors and diagnoses", () -> text(a, R.id.upper).equals("张明")
                && Diacrisis.count(Diacrisis.class, null, null) > 0);
        type(a, R.id.tentativeDiagnosis, "糖尿");
        ListView list = a.findViewById(R.id.listView);
        // The row is built from the adapter rather than taken from laid-out children, so no layout
        // pass is needed; performItemClick with position 0 then picks that suggestion.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2型糖尿病", ((TextView) row).getText().toString());
        list.performItemClick(row, 0, 0);
        click(a, R.id.submit);
        waitFor("commit", a::isFinishing);
        assertEquals("咨询提交成功！", toast());
        assertEquals("visitCommitted", stored(id, "status"));
        // The code stored on the server comes from the picked suggestion, not from the text typed.
        assertEquals("E11", stored(id, "baseSiacrisisCode"));
        assertEquals(server.userByMobile("13900000001").get("_id").getAsString(), stored(id, "upperdoctorId"));
    }

    /** Issue 10: when the upper doctor sent the friend request, step 2 names him, not the base doctor himself. */
    @Test
    public void upperWhoSentTheFriendRequestIsTheDefault() {
        String[] upper = namedUser("陈刚", "上级医生"), base = namedUser("孙丽", "基层医生");
        // The upper doctor sends the request to the base doctor's id; the base doctor accepts it
        // below with the friend record's id, which is found by its "to" field.
        post("/v1/friends", "to=" + base[2], upper[1]);
        String friend = server.friends().stream().filter(f -> base[2].equals(f.get("to").getAsString()))
                .findFirst().get().get("_id").getAsString();
        put("/v1/friends", "id=" + friend + "&status=accepted", base[1]);
        login(base[0]);
        String id = newVisit(session.getToken());
        // moveTo sends the commit naming this upper doctor and the retreat with his token, so he
        // is the upper doctor the step should default to.
        moveTo(id, "upperRetreated", session.getToken(), upper);
        ConsultCreateActivity a = open(ConsultCreateActivity.class, extras(fetch(session.getToken(), id)));
        waitFor("the upper doctor", () -> !text(a, R.id.upper).isEmpty());
        assertEquals("陈刚", text(a, R.id.upper));
    }

    /** Issue 16: back on step 2 each upper doctor is listed once; turned, the step closes (its visit is gone) and does not crash. */
    @Test
    public void resumedStepTwoListsEachUpperOnceAndTurnedItCloses() {
        String[] upper = freshUser("上级医生");
        login(BASE);
        String id = newVisit(session.getToken());
        moveTo(id, "upperRetreated", session.getToken(), upper);
        // start returns the controller so the test can drive the lifecycle itself.
        ActivityController<ConsultCreateActivity> screen = start(ConsultCreateActivity.class, extras(fetch(session.getToken(), id)));
        ConsultCreateActivity a = screen.get();
        waitFor("upper doctors and diagnoses", () -> text(a, R.id.upper).equals("张明")
                && Diacrisis.count(Diacrisis.class, null, null) > 0);
        // A full stop and restart makes the screen load its upper doctors again; the loading
        // dialog is captured and awaited until hidden, so the picker below reflects the second
        // load.
        screen.pause().stop().restart().start().resume();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("upper doctors again", () -> !loading.isShowing());
        click(a, R.id.upper);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker's content view holds the ListView as its first child; a count of 1 shows the
        // reload did not add a duplicate entry.
        assertEquals(1, ((ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getCount());
        picker.dismiss();

        // recreate builds a new instance of the activity, which is expected to report a data error
        // and finish instead of crashing.
        screen.recreate();
        assertEquals("数据错误", toast());
        assertTrue(screen.get().isFinishing());
    }

    /** Issue 16: a base doctor with no upper doctor to pick is told so on submit. */
    @Test
    public void submitWithoutUpperDoctorsIsRefused() {
        // The fresh base doctor has no friends, so there is no upper doctor to offer; his visit is
        // created with his token before he logs in.
        String[] upper = freshUser("上级医生"), base = freshUser("基层医生");
        String id = newVisit(base[1]);
        moveTo(id, "upperRetreated", base[1], upper);
        login(base[0]);
        ConsultCreateActivity a = open(ConsultCreateActivity.class, extras(fetch(base[1], id)));
        // The empty upper list is signalled only by this toast, so the test waits for it before
        // submitting.
        waitFor("the empty upper list", () -> "数据错误".equals(toast()));
        click(a, R.id.submit);
        assertEquals("数据加载错误！", toast());
        // The refused submit must leave the visit where it was.
        assertEquals("upperRetreated", stored(id, "status"));
    }

    @Test
    public void upperDoctorRejectsOneConsultAndAcceptsAnother() {
        String[] upper = freshUser("上级医生");
        String base = tokenOf(BASE);
        // Two visits from the same base doctor are both committed to this upper doctor.
        for (int i = 0; i < 2; i++) moveTo(newVisit(base), "visitCommitted", base, upper);
        login(upper[0]);
        DoctorbaseMainActivity a = open(DoctorbaseMainActivity.class, null);
        ExpandableListView list = a.findViewById(R.id.list_visit);
        // The group header carries the pending count, and the adapter must hold both children
        // before any row is tapped.
        waitFor("incoming consults", () -> header(list, 0).equals("待处理(2条)")
                && list.getExpandableListAdapter().getChildrenCount(0) == 2);
        // Child -1 taps the group header, which expands group 0 so its rows get flat positions.
        tap(list, 0, -1);
        Visit rejected = (Visit) list.getExpandableListAdapter().getChild(0, 0);
        // The phone is in a zone where the visit's UTC time falls on another day; the dialog shows the phone's day.
        Instant created = Instant.parse(rejected.createdAt);
        // The zone is picked so the local day differs from the UTC day. Etc/GMT+12 is UTC−12, so a
        // visit at 03:00 UTC shows as 15:00 on the previous day. Pacific/Kiritimati is UTC+14, so
        // 20:00 UTC shows as 10:00 on the next day.
        ZoneId zone = ZoneId.of(created.atZone(ZoneOffset.UTC).getHour() < 12 ? "Etc/GMT+12" : "Pacific/Kiritimati");
        TimeZone before = TimeZone.getDefault();
        // The default zone is changed only around the tap that builds the dialog, and it is
        // restored in finally so later tests run in the usual zone.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        try {
            tap(list, 0, 0);
        } finally {
            TimeZone.setDefault(before);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("免费 " + created.atZone(zone).format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")),
                ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
        assertEquals("北京大学第一医院 李华", ((TextView) dialog.findViewById(R.id.textView2)).getText().toString());
        // The right button rejects the consult; the visit must then be retreated on the server and
        // leave the pending group.
        dialog.findViewById(R.id.right).performClick();
        waitFor("reject", () -> !dialog.isShowing());
        assertEquals("已拒绝李华咨询", toast());
        assertEquals("upperRetreated", stored(rejected._id, "status"));
        assertEquals("待处理(1条)", header(list, 0));

        // After the rejected visit is removed, the remaining one is child 0.
        Visit accepted = (Visit) list.getExpandableListAdapter().getChild(0, 0);
        tap(list, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.left).performClick();
        // The one-slot array lets the lambda keep the intent it found; nextStarted returns null
        // until an activity start is recorded.
        Intent[] next = new Intent[1];
        waitFor("accept", () -> (next[0] = nextStarted()) != null);
        assertEquals("upperAccepted", stored(accepted._id, "status"));
        assertEquals(ResponseConsultActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("upperAccepted", ((Visit) next[0].getSerializableExtra("extra_params")).status);
    }

    @Test
    public void upperDoctorRepliesThenRefers() {
        String[] upper = freshUser("上级医生");
        String base = tokenOf(BASE);
        String id = newVisit(base);
        moveTo(id, "upperAccepted", base, upper);
        login(upper[0]);
        // The visit is fetched with the upper doctor's token, so the screen gets it as his list
        // would show it.
        ResponseConsultActivity a = open(ResponseConsultActivity.class, extras(fetch(upper[1], id)));
        assertEquals("回复健康咨询", text(a, R.id.tv_title));
        say(a, "建议加做心电图");
        // The stored data field is a JSON array as text; the message must carry the upper doctor's
        // id as sender.
        assertTrue(stored(id, "data").contains("\"content\":\"建议加做心电图\",\"sender\":\"" + upper[2] + "\""));
        click(a, R.id.next);
        waitFor("second step", () -> a.findViewById(R.id.radioGroup) != null);
        // The second choice is the referral answer, stored below as the upperFeedback text.
        click(a, R.id.radio2);
        click(a, R.id.submit);
        waitFor("feedback", a::isFinishing);
        assertEquals("回复提交成功！", toast());
        assertEquals("upperFeedbacked", stored(id, "status"));
        assertEquals("转诊", stored(id, "upperFeedback"));
    }

    @Test
    public void rejectNeedsAReasonOfTheUpperDoctorsOwn() {
        String[] upper = freshUser("上级医生");
        String base = tokenOf(BASE);
        String id = newVisit(base);
        // The base doctor adds a message first, so the visit has text, but none of it is the upper
        // doctor's own.
        put("/v1/visit/data/text", "id=" + id + "&text=" + enc("头晕三天"), base);
        moveTo(id, "upperProcessed", base, upper);
        login(upper[0]);
        ResponseConsultActivity a = open(ResponseConsultActivity.class, extras(fetch(upper[1], id)));
        // Choosing reject on the first step with no message of his own is refused; the screen
        // stays on step one and the status is unchanged.
        click(a, R.id.radio4);
        click(a, R.id.submit);
        assertEquals("请提供至少一条拒绝理由！", toast());
        assertNotNull(a.findViewById(R.id.next));
        assertEquals("upperProcessed", stored(id, "status"));

        say(a, "资料不足，无法判断");
        click(a, R.id.next);
        // No radio button is clicked again on this second step before submitting.
        waitFor("second step again", () -> a.findViewById(R.id.radioGroup) != null);
        click(a, R.id.submit);
        waitFor("reject", a::isFinishing);
        assertEquals("upperFeedbacked", stored(id, "status"));
        assertEquals("拒绝", stored(id, "upperFeedback"));
    }

    @Test
    public void baseDoctorReadsReplyAndKeepsOnlyTheReport() throws Exception {
        String[] upper = freshUser("上级医生");
        login(BASE);
        String base = session.getToken();
        String id = newVisit(base);
        // The base doctor adds an image item and a box item before the visit reaches the upper
        // doctor.
        upload("image", id, base, "ecg.jpg", jpeg());
        put("/v1/visit/data/box", "id=" + id + "&text=12345678901234567890123", base);
        moveTo(id, "upperProcessed", base, upper);
        // The reply is added with the upper doctor's token between his processing step and his
        // feedback step.
        put("/v1/visit/data/text", "id=" + id + "&text=" + enc("血压控制尚可"), upper[1]);
        moveTo(id, "upperFeedbacked", base, upper);
        ConsultFeedbackActivity a = open(ConsultFeedbackActivity.class, extras(fetch(base, id)));
        // shows counts only visible text, so the reply must actually be on screen.
        assertTrue(shows(a.findViewById(R.id.content_main), "血压控制尚可"));
        click(a, R.id.next);
        waitFor("second step", () -> a.findViewById(R.id.radioGroup) != null);
        ViewGroup tiles = fragmentView(a).findViewById(R.id.layout_content);
        ViewGroup row = (ViewGroup) tiles.getChildAt(0);
        // The first tile row is expected to hold two tiles; clicking the first one picks it as the
        // item to keep.
        assertEquals(2, row.getChildCount());
        row.getChildAt(0).performClick();
        click(a, R.id.radio1);
        click(a, R.id.submit);
        waitFor("feedback", a::isFinishing);
        assertEquals("反馈提交成功！", toast());
        assertEquals("baseFeedbacked", stored(id, "status"));
        assertEquals("维持原治疗", stored(id, "baseFeedback"));
        // The picked items are stored as a JSON array and are read back as its text.
        assertEquals("[1]", stored(id, "baseFeedbackData"));
    }

    /** Issue 16: each doctor leaves his second step before the server's reply to his submit arrives. */
    @Test
    public void repliesAfterLeavingTheSecondStepsAreDropped() {
        String[] upper = freshUser("上级医生");
        String base = tokenOf(BASE);
        String id = newVisit(base);
        moveTo(id, "upperProcessed", base, upper);
        login(upper[0]);
        ActivityController<ResponseConsultActivity> reply = start(ResponseConsultActivity.class, extras(fetch(upper[1], id)));
        reply.get().findViewById(R.id.submit).performClick();
        // Submit is clicked and the screen is left before the reply arrives; the condition
        // confirms the server still stored the new status.
        leave(reply, "the reply", () -> "upperFeedbacked".equals(stored(id, "status")));

        moveTo(id, "baseProcessed", base, upper);
        login(BASE);
        ActivityController<ConsultFeedbackActivity> feedback = start(ConsultFeedbackActivity.class, extras(fetch(base, id)));
        feedback.get().findViewById(R.id.submit).performClick();
        // The same check is made on the base doctor's feedback step.
        leave(feedback, "the feedback", () -> "baseFeedbacked".equals(stored(id, "status")));
    }

    /** Issue 16: a long press on an image tile opens the image and leaves the tile picked. */
    @Test
    public void longPressOnATileOpensItAndKeepsItPicked() throws Exception {
        String[] upper = freshUser("上级医生");
        login(BASE);
        String base = session.getToken();
        String id = newVisit(base);
        upload("image", id, base, "ecg.jpg", jpeg());
        moveTo(id, "baseProcessed", base, upper);
        ConsultFeedbackActivity a = open(ConsultFeedbackActivity.class, extras(fetch(base, id)));
        ViewGroup row = (ViewGroup) ((ViewGroup) fragmentView(a).findViewById(R.id.layout_content)).getChildAt(0);
        View tile = row.getChildAt(0);
        // A long press is simulated: ACTION_DOWN, then the main looper clock is advanced 100 ms
        // past the long-press timeout, then ACTION_UP at the same point.
        long t = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        tile.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // Idling runs the work posted by the touch handling, so the started activity is recorded
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BigImageActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(View.VISIBLE, tile.findViewById(R.id.imageView).getVisibility());
    }

    // ------------------------------------------------------------ the other phone and the screen

    static String tokenOf(String mobile) {
        // The auth-code request makes the server record an SMS code, which is read back to log in;
        // the token is taken from the login JSON.
        post("/v1/authCode", "mobile=" + mobile, null);
        String json = post("/v1/loginAuthCode", "mobile=" + mobile + "&code=" + server.lastSmsCode(mobile), null);
        return new Gson().fromJson(json, UserResponse.class).data.token;
    }

    /** A new user made base or upper doctor by the profile endpoint: {mobile, token, id}. */
    static String[] freshUser(String userType) {
        // Each call gets a new mobile number, so the user is new and has no friends or visits.
        String mobile = newMobile(), token = tokenOf(mobile);
        request("PUT", "/v1/user/infoWithAvatar", "userType=" + enc(userType), token);
        return new String[]{mobile, token, server.userByMobile(mobile).get("_id").getAsString()};
    }

    /** A new user who proved a doctor's qualification under name, then made userType: {mobile, token, id}. */
    static String[] namedUser(String name, String userType) {
        String mobile = newMobile(), token = tokenOf(mobile);
        // The captcha request must come first, so that server.lastCaptcha(token) holds the code
        // the doctor search checks.
        request("GET", "/v1/nhfpc/doctorsearchVerifyCode", null, token);
        post("/v1/nhfpc/doctorsearch", "firstName=" + enc(name) + "&province=" + enc("北京市") + "&city=" + enc("北京市")
                + "&institutions=" + enc("北京协和医院") + "&qualification=110000000000088&verificationCode="
                + server.lastCaptcha(token), token);
        request("PUT", "/v1/user/infoWithAvatar", "userType=" + enc(userType), token);
        return new String[]{mobile, token, server.userByMobile(mobile).get("_id").getAsString()};
    }

    static String put(String path, String form, String token) {
        return request("PUT", path, form, token);
    }

    /** A visit of the seeded patient 王芳, created by her card number. */
    static String newVisit(String base) {
        // The new visit's id is read from data.visit._id in the response.
        JsonObject res = new JsonParser().parse(post("/v1/visit/clinicCardNo", "clinicCardNo=100000000001", base)).getAsJsonObject();
        return res.getAsJsonObject("data").getAsJsonObject("visit").get("_id").getAsString();
    }

    /** Moves the visit on to status, each doctor doing his own steps; upper is {mobile, token, id}. */
    static void moveTo(String id, String status, String base, String[] upper) {
        // upperRetreated is not in ORDER; it is reached by committing the visit and then having
        // the upper doctor retreat it.
        if (status.equals("upperRetreated")) {
            moveTo(id, "visitCommitted", base, upper);
            put("/v1/visit/upper/retreat", "id=" + id, upper[1]);
            return;
        }
        // The loop runs each step after the current status up to the target. Example: from
        // visitCommitted (3) to upperProcessed (5), it sends upper/accept and upper/processe, both
        // with the upper token. If the target is not after the current status, nothing is sent,
        // and the assertion below fails unless the two are equal.
        for (int i = ORDER.indexOf(stored(id, "status")) + 1; i <= ORDER.indexOf(status); i++) {
            // The commit step (index 3) carries a diagnosis code and the upper doctor's id, which
            // is what makes him the upper doctor of the visit.
            String form = "id=" + id + (i == 3 ? "&diacrisis=I10&upperDoctor=" + upper[2] : "");
            put("/v1/visit/" + STEP[i], form, STEP[i].startsWith("upper") ? upper[1] : base);
        }
        // This confirms the server accepted every step sent.
        assertEquals(status, stored(id, "status"));
    }

    /** Uploads a file item as the app's multipart request does; returns its key. */
    static String upload(String type, String id, String token, String fileName, byte[] bytes) throws Exception {
        // The request is written by hand because it is multipart. It has an id part, a text part
        // holding the file name, and a file part named after the file, all separated by the fixed
        // boundary b0.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/v1/visit/data/" + type).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--b0\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n" + id + "\r\n--b0\r\n"
                    + "Content-Disposition: form-data; name=\"text\"\r\n\r\n" + fileName + "\r\n--b0\r\n"
                    + "Content-Disposition: form-data; name=\"" + fileName + "\"; filename=\"" + fileName + "\"\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws from getInputStream on an error status, so a failed upload
        // fails the test; the key is read from data.key.
        try (InputStream in = c.getInputStream()) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JsonParser().parse(json).getAsJsonObject().getAsJsonObject("data").get("key").getAsString();
        }
    }

    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 40×30 image with no pixels set, encoded as JPEG, so uploads carry real image bytes.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The visit as the app's list request returns it to the doctor of token. */
    static Visit fetch(String token, String id) {
        // Each handleStatus group is queried in turn, up to 100 visits each; if the visit is in
        // none of them, an AssertionError is thrown.
        for (String group : new String[]{"creating", "waitting", "handling", "handled", "retreated"}) {
            String json = request("GET", "/v1/visits?limit=100&handleStatus=" + group, null, token);
            for (Visit v : new Gson().fromJson(json, VisitResponse.class).data.visits) {
                if (v._id.equals(id)) return v;
            }
        }
        throw new AssertionError("no visit " + id);
    }

    /** A field of the visit as the server holds it (arrays as JSON). */
    static String stored(String id, String field) {
        // The server's visits are scanned by _id. Primitives come back as strings and arrays or
        // objects as JSON text. A JSON null comes back as the text "null", while a missing field
        // or visit gives null.
        for (JsonObject v : server.visits()) {
            if (id.equals(v.get("_id").getAsString())) {
                JsonElement e = v.get(field);
                return e == null ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
        }
        return null;
    }

    static Bundle extras(Visit visit) {
        Bundle bundle = new Bundle();
        // The screens and the accept test read the visit under this key.
        bundle.putSerializable("extra_params", visit);
        return bundle;
    }

    static View fragmentView(FragmentActivity a) {
        // The step's fragment lives in the layout_content container; its view is what holds the
        // tiles.
        return a.getSupportFragmentManager().findFragmentById(R.id.layout_content).getView();
    }

    /** Whether a shown TextView under root reads text. */
    static boolean shows(View root, String text) {
        // A hidden or gone view ends the search of its whole subtree, so text under it never
        // counts.
        if (root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Types text in a consult step's input and sends it, until its bubble shows it sent. */
    static void say(FragmentActivity a, String text) {
        click(a, R.id.keyboard);
        type(a, R.id.editText, text);
        click(a, R.id.send);
        // The wait ends only when the sent text shows under content_main.
        waitFor("sent " + text, () -> shows(a.findViewById(R.id.content_main), text));
    }

    static String header(ExpandableListView list, int group) {
        // The group view is built fresh from the adapter, and the header is expected to be a
        // TextView.
        return ((TextView) list.getExpandableListAdapter().getGroupView(group, false, null, list)).getText().toString();
    }

    /** Taps a group header (child -1) or a row of an expanded group. */
    static void tap(ExpandableListView list, int group, int child) {
        // The group or child is packed into a position, which getFlatListPosition then maps to the
        // list row to click.
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        int flat = list.getFlatListPosition(packed);
        list.performItemClick(list.getAdapter().getView(flat, null, list), flat, list.getAdapter().getItemId(flat));
        // Idling runs work posted by the click, such as showing a dialog, before the caller reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
