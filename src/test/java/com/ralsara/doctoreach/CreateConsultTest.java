/*
 * Drives the doctor's main screen and the patient-confirm screen against the test server. A
 * decoded QR text, or a patient mobile plus SMS code, should lead to a visit stored on the server
 * and an intent to PatientConfirmActivity that carries the visit under extra_params. The confirm
 * screen then either fills a new patient's empty fields or keeps a stored patient's fields
 * read-only, and moves on to ConsultCreateActivity. decoded injects a scanner result into the
 * barcode view's handler, and started waits for the next started intent and checks its class.
 * storedVisit reads the server's raw record, so the asserts compare what the UI did with what the
 * server kept.
 */
package com.ralsara.doctoreach;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.ralsara.doctoreach.activities.ConsultCreateActivity;
import com.ralsara.doctoreach.activities.DoctorbaseMainActivity;
import com.ralsara.doctoreach.activities.PatientConfirmActivity;
import com.ralsara.doctoreach.models.User;
import com.ralsara.doctoreach.models.Visit;
import com.ralsara.doctoreach.net.response.VisitSingleResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.Period;

import static com.ralsara.doctoreach.ConsultFlowTest.extras;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 (visit by the patient's card QR), J11 (by mobile and SMS code), J12 (confirm the patient's details). */
public class CreateConsultTest extends AppTestCase {
    /**
     * Patient id carried by the QR payloads; the first test shows the server maps it to a stored
     * patient.
     */
    private static final String WANG_ID = "5a0000000000000000000003";

    @Test
    public void scannedCardQrCreatesVisitAndOpensPatientConfirm() throws Exception {
        User doctor = login(newMobile());
        DoctorbaseMainActivity main = open(DoctorbaseMainActivity.class, null);
        // The payload is JSON with userId, cardNo and product, and the asserts below check that
        // the stored patientId is WANG_ID.
        decoded(main, "{\"userId\":\"" + WANG_ID + "\",\"cardNo\":\"100000000001\",\"product\":\"clinic.product.example\"}");

        // The created visit reaches the confirm screen serialized under extra_params, with the
        // patient embedded in it.
        Visit visit = (Visit) started(PatientConfirmActivity.class).getSerializableExtra("extra_params");
        assertEquals("王芳", visit.patientId.firstName);
        // Checks the server's own record rather than the client copy: owning doctor, patient and
        // initial status.
        JsonObject stored = storedVisit(visit._id);
        assertEquals(doctor._id, stored.get("basedoctorId").getAsString());
        assertEquals(WANG_ID, stored.get("patientId").getAsString());
        assertEquals("visitCreated", stored.get("status").getAsString());
    }

    @Test
    public void qrWithoutKnownCardIsRefused() throws Exception {
        User doctor = login(newMobile());
        DoctorbaseMainActivity main = open(DoctorbaseMainActivity.class, null);
        // The toast is already there after the single task decoded runs, so plain non-JSON text
        // and JSON without cardNo are refused before any reply is awaited.
        decoded(main, "100000000001");
        assertEquals("无效二维码", toast());
        decoded(main, "{\"userId\":\"" + WANG_ID + "\"}");
        assertEquals("无效二维码", toast());
        // A cardNo the server does not know passes that first check, so its refusal arrives with
        // the reply and has to be waited for.
        decoded(main, "{\"cardNo\":\"999999999999\"}");
        waitFor("refusal", () -> "暂无查询数据".equals(toast()));
        // None of the three payloads may start a screen or leave a visit owned by this doctor.
        assertNull(nextStarted());
        for (JsonObject v : server.visits()) assertFalse(doctor._id.equals(v.get("basedoctorId").getAsString()));
    }

    /** Issue 16: the doctor leaves the main screen before the scanned card's visit, or the patient's code, is answered. */
    @Test
    public void leavingBeforeTheVisitOrTheCodeIsAnswered() throws Exception {
        User doctor = login(newMobile());
        ActivityController<DoctorbaseMainActivity> main = start(DoctorbaseMainActivity.class, null);
        // decoded leaves the visit request pending; the condition passed to leave becomes true
        // once the server has stored a visit for this doctor.
        decoded(main.get(), "{\"cardNo\":\"100000000001\"}");
        leave(main, "the visit", () -> server.visits().stream().anyMatch(v -> doctor._id.equals(v.get("basedoctorId").getAsString())));
        // Leaving first means no confirm screen may open when the visit reply arrives.
        assertNull(nextStarted());

        // Second case on a fresh main screen: the patient-mobile path, left while the SMS code
        // request is still pending.
        main = start(DoctorbaseMainActivity.class, null);
        click(main.get(), R.id.phone);
        String patient = newMobile();
        type(main.get(), R.id.phone, patient);
        main.get().findViewById(R.id.btn_get_verify_code).performClick();
        leave(main, "the code", () -> server.lastSmsCode(patient) != null);
    }

    @Test
    public void patientMobileAndSmsCodeCreateVisit() {
        User doctor = login(newMobile());
        DoctorbaseMainActivity main = open(DoctorbaseMainActivity.class, null);
        click(main, R.id.phone);
        String patient = newMobile();
        // With only ten digits typed, the code button must stay unclickable until the full number
        // is entered.
        type(main, R.id.phone, patient.substring(0, 10));
        assertFalse(main.findViewById(R.id.btn_get_verify_code).isClickable());
        type(main, R.id.phone, patient);
        click(main, R.id.btn_get_verify_code);
        waitFor("code sent", () -> "验证码已发送，请注意查收".equals(toast()));
        String code = server.lastSmsCode(patient);

        // Types a code that always differs from the real one, so the wrong-code path runs whatever
        // code was issued: if the server sent 000000 the test types 111111.
        type(main, R.id.field_login_verify_code, code.equals("000000") ? "111111" : "000000");
        click(main, R.id.confirm);
        waitFor("wrong code refused", () -> "验证码不正确".equals(toast()));
        type(main, R.id.field_login_verify_code, code);
        click(main, R.id.confirm);

        Visit visit = (Visit) started(PatientConfirmActivity.class).getSerializableExtra("extra_params");
        // Logging in by mobile creates a patient user on the server, and the patient embedded in
        // the visit must carry that user's clinic card number.
        JsonObject user = server.userByMobile(patient);
        assertEquals("患者", user.get("userType").getAsString());
        assertEquals(user.get("clinicCardNo").getAsString(), visit.patientId.clinicCardNo);
        JsonObject stored = storedVisit(visit._id);
        assertEquals(doctor._id, stored.get("basedoctorId").getAsString());
        assertEquals(user.get("_id").getAsString(), stored.get("patientId").getAsString());
    }

    @Test
    public void patientConfirmShowsQrAndFillsTheEmptyFields() throws Exception {
        User doctor = login(newMobile());
        String mobile = newMobile();
        // Builds the visit through the same two API calls the mobile path uses, giving a new
        // patient whose name, sex and birthday the test fills in below.
        post("/v1/authCode", "mobile=" + mobile, null);
        Visit visit = visit(post("/v1/visit/mobile", "mobile=" + mobile + "&code=" + server.lastSmsCode(mobile), session.getToken()));
        PatientConfirmActivity a = open(PatientConfirmActivity.class, extras(visit));

        // The QR drawn on screen is decoded back with ZXing, and its JSON cardNo must be the
        // patient's card number.
        Bitmap qr = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
        assertEquals(visit.patientId.clinicCardNo, new JSONObject(decodeQr(qr)).getString("cardNo"));
        assertEquals("No. " + visit.patientId.clinicCardNo, text(a, R.id.cardno));
        assertEquals(mobile, text(a, R.id.phone));
        // Confirming while the birthday is still empty is refused with a toast.
        click(a, R.id.confirm);
        assertEquals("请选择患者的出生日期", toast());

        type(a, R.id.name, "陈静");
        click(a, R.id.radio2);
        click(a, R.id.birthday);
        // The popup holds its confirm control at child 0 and the DatePicker at child 1; DatePicker
        // months start at 0, so 4 is May and the stored date is 1980-05-20.
        PopupWindow picker = shadowOf(app).getLatestPopupWindow();
        ViewGroup content = (ViewGroup) picker.getContentView();
        ((DatePicker) content.getChildAt(1)).updateDate(1980, 4, 20);
        content.getChildAt(0).performClick();
        assertFalse(picker.isShowing());
        // The field shows whole years of age, not the date: one day before the 44th anniversary of
        // that birthday it shows 43.
        int age = Period.between(LocalDate.of(1980, 5, 20), LocalDate.now()).getYears();
        assertEquals("" + age, text(a, R.id.birthday));
        click(a, R.id.confirm);

        // Confirming opens consult creation with the visit now visitConfirmed and finishes the
        // confirm screen.
        Visit confirmed = (Visit) started(ConsultCreateActivity.class).getSerializableExtra("extra_params");
        assertEquals("visitConfirmed", confirmed.status);
        assertTrue(a.isFinishing());
        JsonObject patient = server.userByMobile(mobile);
        assertEquals("陈静", patient.get("firstName").getAsString());
        // Choosing radio2 is stored as sex 女.
        assertEquals("女", patient.get("sex").getAsString());
        assertEquals("1980-05-20", patient.get("birthday").getAsString());
        assertEquals(doctor._id, storedVisit(visit._id).get("basedoctorId").getAsString());
    }

    @Test
    public void knownPatientFieldsAreReadOnlyAndSentAsStored() {
        login(newMobile());
        // The card-number path yields a patient the server already has, the one checked below by
        // mobile.
        PatientConfirmActivity a = open(PatientConfirmActivity.class,
                extras(visit(post("/v1/visit/clinicCardNo", "clinicCardNo=100000000001", session.getToken()))));
        // A null key listener makes the EditText uneditable; the sex radio group is hidden and a
        // text label shows the stored value instead.
        assertNull(((EditText) a.findViewById(R.id.name)).getKeyListener());
        assertNull(((EditText) a.findViewById(R.id.phone)).getKeyListener());
        assertEquals(View.GONE, a.findViewById(R.id.radioGroup).getVisibility());
        assertEquals("女", text(a, R.id.tv_sex));
        assertEquals("" + Period.between(LocalDate.of(1965, 3, 12), LocalDate.now()).getYears(), text(a, R.id.birthday));
        // Clicking the birthday must open no popup, so the latest popup is still the same object
        // as before.
        PopupWindow before = shadowOf(app).getLatestPopupWindow();
        click(a, R.id.birthday);
        assertSame(before, shadowOf(app).getLatestPopupWindow());

        // Confirming must send the stored values unchanged, so the server record keeps its name,
        // sex and birthday.
        click(a, R.id.confirm);
        started(ConsultCreateActivity.class);
        JsonObject wang = server.userByMobile("13900000003");
        assertEquals("王芳", wang.get("firstName").getAsString());
        assertEquals("女", wang.get("sex").getAsString());
        assertEquals("1965-03-12", wang.get("birthday").getAsString());
    }

    /**
     * Plays the camera's decoder: a decoded QR text handed to the scanner view as its decoder thread does. Only that
     * message is run, so a request it starts is still pending.
     */
    private static void decoded(DoctorbaseMainActivity main, String text) throws Exception {
        // The inner decoder view keeps its result handler in a private field, which is reached by
        // reflection.
        Object barcodeView = ((CompoundBarcodeView) main.findViewById(R.id.barcode_scanner)).getBarcodeView();
        Field handler = barcodeView.getClass().getDeclaredField("resultHandler");
        handler.setAccessible(true);
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        // Idling first empties the queue, so the runOneTask below runs exactly this message and
        // nothing queued earlier.
        shadowOf(Looper.getMainLooper()).idle();
        // The message uses the zxing_decode_succeeded id with the BarcodeResult as its payload,
        // the shape the handler expects from the decoder thread.
        Message.obtain((Handler) handler.get(barcodeView), com.google.zxing.client.android.R.id.zxing_decode_succeeded, result)
                .sendToTarget();
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /**
     * Copies the ARGB pixels row by row (stride w) into a luminance source, and HybridBinarizer
     * thresholds them; QRCodeReader throws when it finds no QR code, which fails the test.
     */
    private static String decodeQr(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    /**
     * The one-element array lets the polling lambda keep the intent it found, since a lambda
     * cannot assign a local variable; an intent for any other class fails the assert.
     */
    private Intent started(Class<?> cls) {
        Intent[] next = new Intent[1];
        waitFor(cls.getSimpleName() + " started", () -> (next[0] = nextStarted()) != null);
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /**
     * Parses an API reply shaped {data:{visit:...}} into the app's Visit model.
     */
    private static Visit visit(String json) {
        return new Gson().fromJson(json, VisitSingleResponse.class).data.visit;
    }

    /**
     * Linear search of the server's visits by _id; a missing id fails the test instead of
     * returning null.
     */
    private static JsonObject storedVisit(String id) {
        for (JsonObject v : server.visits()) {
            if (id.equals(v.get("_id").getAsString())) return v;
        }
        throw new AssertionError("no visit " + id);
    }
}
