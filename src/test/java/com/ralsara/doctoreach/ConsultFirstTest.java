/*
 * Drives step 1 of the consult screen end to end against the stub server. Items are entered
 * through the real views, and each bubble is polled with waitFor until its upload settles. The
 * server's stored copy of the visit is then checked item by item. Helpers play the outside actors
 * (a camera app, the barcode scanner and the recorder's output file), and confirmedVisit gives
 * each test a fresh visit created with the logged-in user's token.
 */
package com.ralsara.doctoreach;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralsara.doctoreach.activities.ConsultCreateActivity;
import com.ralsara.doctoreach.fragments.FragmentConsultFirst;
import com.ralsara.doctoreach.fragments.FragmentConsultSecond;
import com.ralsara.doctoreach.models.User;
import com.ralsara.doctoreach.models.Visit;
import com.ralsara.doctoreach.net.response.VisitSingleResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;

import javax.imageio.ImageIO;

import static com.ralsara.doctoreach.ConsultFlowTest.extras;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13: consult step 1, each item shown in its bubble and uploaded, then on to step 2. */
public class ConsultFirstTest extends AppTestCase {

    @Test
    public void textPhotoVoiceAndBarcodeAreUploadedThenNext() throws Exception {
        // The doctor's _id is compared later with each stored item's sender.
        User doctor = login(newMobile());
        Visit visit = confirmedVisit();
        ConsultCreateActivity a = open(ConsultCreateActivity.class, extras(visit));
        // Whole years from the 1980-05-20 birthday that confirmedVisit sends, so the expected
        // header holds on any run date.
        int age = Period.between(LocalDate.of(1980, 5, 20), LocalDate.now()).getYears();
        assertEquals("陈静 女 " + age + "岁", text(a, R.id.name));
        LinearLayout bubbles = (LinearLayout) a.findViewById(R.id.content_main);
        // The system tells the window it is visible, as Robolectric never does; the recorder's Chronometer ticks only then.
        a.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);

        // Shows the text input. The voice part clicks it again before using R.id.press.
        click(a, R.id.keyboard);
        type(a, R.id.editText, "头痛三天");
        click(a, R.id.send);
        // Bubbles are added to content_main in send order, so indexes 0 to 3 are the text, photo,
        // voice and box bubbles.
        TextView text = (TextView) bubbles.getChildAt(0).findViewById(R.id.text);
        // The text appears once the upload callback has run; waitFor idles the main looper, where
        // Retrofit delivers it.
        waitFor("text sent", () -> "头痛三天".equals(text.getText().toString()));

        // A fake camera activity with an IMAGE_CAPTURE filter lets the capture intent resolve.
        // Robolectric only records the start, and no camera runs.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        click(a, R.id.camera);
        ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The app picks the output file. The test writes a real 64x48 JPEG there, as a camera
        // would, before it answers.
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.getPath()));
        // The result intent is empty: the photo has to be read from the EXTRA_OUTPUT file, not
        // from the result data.
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        ImageView photoView = (ImageView) bubbles.getChildAt(1).findViewById(R.id.imageView);
        waitFor("photo sent and shown", () -> photoView.getVisibility() == View.VISIBLE && photoView.getDrawable() != null);

        click(a, R.id.keyboard);
        View press = a.findViewById(R.id.press);
        // ACTION_DOWN starts recording. Robolectric's recorder writes nothing, so the test fills
        // the output file itself.
        press.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        byte[] sound = "fake aac frames".getBytes("UTF-8");
        Files.write(new File(shadowOf(recorder(a)).getOutputPath()).toPath(), sound);
        // 1.5 s of main-looper time lets the Chronometer reach 00:01, which the bubble shows as
        // 1". It ticks only because of the visibility dispatch above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        press.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        View voiceLoading = bubbles.getChildAt(2).findViewById(R.id.gifView);
        waitFor("voice sent", () -> voiceLoading.getVisibility() == View.GONE);
        assertEquals("1\"", ((TextView) bubbles.getChildAt(2).findViewById(R.id.time)).getText().toString());

        // 23 characters, all letters and digits: the form the barcode test below requires.
        String box = "LB2024A0000000000012345";
        scan(a, box);
        View report = bubbles.getChildAt(3).findViewById(R.id.loading);
        waitFor("box sent", () -> report.getVisibility() == View.VISIBLE);
        assertEquals("ID:" + box, ((TextView) bubbles.getChildAt(3).findViewById(R.id.tid)).getText().toString());

        // The server keeps items in send order, so the indexes line up with the bubbles.
        JsonArray items = items(visit);
        assertEquals(4, items.size());
        String[] types = {"text", "image", "audio", "box"};
        for (int i = 0; i < 4; i++) {
            assertEquals(types[i], items.get(i).getAsJsonObject().get("type").getAsString());
            assertEquals(doctor._id, items.get(i).getAsJsonObject().get("sender").getAsString());
        }
        assertEquals("头痛三天", items.get(0).getAsJsonObject().get("content").getAsString());
        // The photo is checked only for content. The audio must come back byte for byte as it was
        // written to the recorder's file.
        assertTrue(server.file(items.get(1).getAsJsonObject().get("url").getAsString()).length > 0);
        assertArrayEquals(sound, server.file(items.get(2).getAsJsonObject().get("url").getAsString()));
        assertEquals(box, items.get(3).getAsJsonObject().get("content").getAsString());

        click(a, R.id.next);
        // Both the server's status change and the swap to the step-2 fragment are awaited.
        waitFor("visit processed", () -> "visitProcessed".equals(stored(visit).get("status").getAsString()));
        waitFor("step 2", () -> a.getSupportFragmentManager().findFragmentById(R.id.layout_content) instanceof FragmentConsultSecond);
    }

    /**
     * Each bad scan gives its own toast, and none of them adds a bubble or stores an item.
     */
    @Test
    public void labBoxBarcodeMustBe23LettersOrDigits() throws Exception {
        login(newMobile());
        Visit visit = confirmedVisit();
        ConsultCreateActivity a = open(ConsultCreateActivity.class, extras(visit));
        // 22 characters, one short of the required 23.
        scan(a, "LB2024A000000000001234");
        assertEquals("条形码不符合要求，请扫描检验盒上的条形码", toast());
        // 23 characters, but with a hyphen.
        scan(a, "LB2024A-000000000012345");
        assertEquals("扫描失败", toast());
        // A result without SCAN_RESULT, as when the scanner read nothing.
        scan(a, null);
        assertEquals("未扫描到条形码", toast());
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.content_main)).getChildCount());
        assertEquals(0, items(visit).size());
    }

    @Test
    public void nextNeedsAnItemAndARefusedUploadIsRetriedOnTap() throws Exception {
        login(newMobile());
        String token = session.getToken();
        Visit visit = confirmedVisit();
        ConsultCreateActivity a = open(ConsultCreateActivity.class, extras(visit));
        // With no items, Next only shows a toast.
        click(a, R.id.next);
        assertEquals("请输入至少一条数据!", toast());

        // The server refuses uploads of an expired session; once logged in again, a tap on each bubble resends it.
        session.setToken("expired");
        click(a, R.id.keyboard);
        type(a, R.id.editText, "血压偏高");
        click(a, R.id.send);
        String box = "LB2024A0000000000054321";
        scan(a, box);
        LinearLayout bubbles = (LinearLayout) a.findViewById(R.id.content_main);
        TextView text = (TextView) bubbles.getChildAt(0).findViewById(R.id.text);
        View boxHint = bubbles.getChildAt(1).findViewById(R.id.uploadhint);
        View report = bubbles.getChildAt(1).findViewById(R.id.loading);
        // Both refusals must show: the text bubble shows the retry text and the box bubble shows
        // its upload hint.
        waitFor("refusals", () -> "上传失败，点击重新上传".equals(text.getText().toString()) && boxHint.getVisibility() == View.VISIBLE);
        // Refused items do not count, so Next still refuses.
        click(a, R.id.next);
        assertEquals("请输入至少一条数据!", toast());

        // The valid token is restored before the retry taps, so the resends go through.
        session.setToken(token);
        bubbles.getChildAt(0).performClick();
        bubbles.getChildAt(1).performClick();
        waitFor("both sent", () -> "血压偏高".equals(text.getText().toString()) && report.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, boxHint.getVisibility());
        // Only the two resent items are stored; the refused attempts left nothing on the server.
        assertEquals(2, items(visit).size());
        click(a, R.id.next);
        waitFor("visit processed", () -> "visitProcessed".equals(stored(visit).get("status").getAsString()));
        waitFor("step 2", () -> a.getSupportFragmentManager().findFragmentById(R.id.layout_content) instanceof FragmentConsultSecond);
    }

    /** Visits that come without an item list (a server may leave an empty one out); a tap on sent text opens nothing. */
    @Test
    public void firstTextOrBoxOfAVisitWithoutItemList() throws Exception {
        login(newMobile());
        Visit visit = confirmedVisit();
        // Clears only the client's copy of the visit; the server still has its item list.
        visit.data = null;
        ConsultCreateActivity a = open(ConsultCreateActivity.class, extras(visit));
        click(a, R.id.keyboard);
        type(a, R.id.editText, "胸闷");
        click(a, R.id.send);
        View bubble = ((LinearLayout) a.findViewById(R.id.content_main)).getChildAt(0);
        TextView text = (TextView) bubble.findViewById(R.id.text);
        waitFor("text sent", () -> "胸闷".equals(text.getText().toString()));
        // Cleared so that nextStarted below sees only what the tap on the bubble starts.
        shadowOf(app).clearNextStartedActivities();
        bubble.performClick();
        assertNull(nextStarted());
        click(a, R.id.next);
        waitFor("step 2", () -> a.getSupportFragmentManager().findFragmentById(R.id.layout_content) instanceof FragmentConsultSecond);

        // A second fresh visit checks the same case for a box scan as the first item.
        Visit other = confirmedVisit();
        other.data = null;
        ConsultCreateActivity b = open(ConsultCreateActivity.class, extras(other));
        scan(b, "LB2024A0000000000067890");
        View report = ((LinearLayout) b.findViewById(R.id.content_main)).getChildAt(0).findViewById(R.id.loading);
        waitFor("box sent", () -> report.getVisibility() == View.VISIBLE);
        click(b, R.id.next);
        waitFor("step 2", () -> b.getSupportFragmentManager().findFragmentById(R.id.layout_content) instanceof FragmentConsultSecond);
    }

    /** A visit made and confirmed as the create and confirm screens leave it. */
    private Visit confirmedVisit() {
        String patient = newMobile();
        post("/v1/authCode", "mobile=" + patient, null);
        // Creating a visit needs the patient's SMS code, so the patient first requests one.
        String created = post("/v1/visit/mobile", "mobile=" + patient + "&code=" + server.lastSmsCode(patient), session.getToken());
        String id = new Gson().fromJson(created, VisitSingleResponse.class).data.visit._id;
        // Name and sex are URL-encoded for the form. The returned visit has the confirmed patient
        // details that the step-1 header shows.
        String confirmed = request("PUT", "/v1/visit/confirm",
                "id=" + id + "&firstName=" + enc("陈静") + "&sex=" + enc("女") + "&birthday=1980-05-20", session.getToken());
        return new Gson().fromJson(confirmed, VisitSingleResponse.class).data.visit;
    }

    /** Plays the barcode scanner app: its result for the scan the fragment asked for (null contents: nothing read). */
    private static void scan(ConsultCreateActivity a, String barcode) {
        click(a, R.id.barcode);
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        Intent result = new Intent();
        // Extras in the form a ZXing-style scanner returns. Without them the result has no
        // contents.
        if (barcode != null) result.putExtra("SCAN_RESULT", barcode).putExtra("SCAN_RESULT_FORMAT", "CODE_128");
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, result);
        // Runs the fragment's handling, including any toast, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MediaRecorder recorder(ConsultCreateActivity a) throws Exception {
        // The private recorder field is read so the test can get, from its shadow, the path passed
        // to setOutputFile.
        Field f = FragmentConsultFirst.class.getDeclaredField("mRecorder");
        f.setAccessible(true);
        return (MediaRecorder) f.get(a.getSupportFragmentManager().findFragmentById(R.id.layout_content));
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    /**
     * Linear search of the server's visits by _id. The test fails if the visit is not there.
     */
    private static JsonObject stored(Visit visit) {
        for (JsonObject v : server.visits()) {
            if (visit._id.equals(v.get("_id").getAsString())) return v;
        }
        throw new AssertionError("no visit " + visit._id);
    }

    private static JsonArray items(Visit visit) {
        // The visit's stored items, as the server keeps them.
        return stored(visit).getAsJsonArray("data");
    }
}
