/*
 * Robolectric tests of the two validation forms. The ambassador form submits a name, an ID card, a
 * place and a station, then logs out and returns to login. The qualification form saves the number
 * typed in its idcard field as the qualification and opens the profile screen already filled. The
 * captcha is read from the server once its image shows. The pick helper, which UserDetailTest also
 * uses, taps a row in the newest open list dialog.
 */
package com.ralsara.doctoreach;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.ralsara.doctoreach.activities.AmbassadorValidateActivity;
import com.ralsara.doctoreach.activities.LoginActivity;
import com.ralsara.doctoreach.activities.QualificationValidateActivity;
import com.ralsara.doctoreach.activities.UserDetailActivty;
import com.ralsara.doctoreach.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ValidateTest extends AppTestCase {

    @Test
    public void ambassadorApplicationIsSentThenTheAppLogsOut() {
        String mobile = unvalidated();
        AmbassadorValidateActivity a = open(AmbassadorValidateActivity.class, null);
        // Since the profile fields are unset, the name and ID fields start empty.
        assertEquals("", text(a, R.id.name));
        assertEquals("", text(a, R.id.idcard));
        // The station is picked again by name after the city fills in its first station.
        fillPlace(a, "广东省", "深圳市", "南山区健康服务站");
        click(a, R.id.hospital);
        pick("南山区健康服务站");
        type(a, R.id.name, "刘洋");
        type(a, R.id.idcard, "440305199001011234");
        type(a, R.id.validatecode, captchaShown(a));
        click(a, R.id.config);

        waitFor("the form to close", a::isFinishing);
        assertEquals("您的申请已提交成功，请耐心等待审核！", toast());
        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // After submitting, the session no longer holds a user.
        assertNull(session.getUser());
        JsonObject u = server.userByMobile(mobile);
        assertEquals("健康大使", u.get("userType").getAsString());
        assertEquals("刘洋", u.get("firstName").getAsString());
        assertEquals("广东省", u.get("province").getAsString());
        assertEquals("深圳市", u.get("city").getAsString());
        assertEquals("南山区健康服务站", u.get("institutions").getAsString());
        assertEquals("440305199001011234", u.get("identity").getAsString());
    }

    @Test
    public void ambassadorFormRejectsShortIdEmptyAndWrongCaptcha() {
        String mobile = newMobile();
        login(mobile);
        AmbassadorValidateActivity a = open(AmbassadorValidateActivity.class, null);
        fillPlace(a, "北京市", "北京市", "东城区健康服务站");
        type(a, R.id.name, "孙丽");
        String captcha = captchaShown(a);

        // Sixteen characters are refused at once, with no server round trip, which is why the
        // toast is read without waiting. The eighteen-character value typed next passes.
        type(a, R.id.idcard, "1101011990010112");
        type(a, R.id.validatecode, captcha);
        click(a, R.id.config);
        assertEquals("身份证数据不正确", toast());

        type(a, R.id.idcard, "110101199001011234");
        // An empty captcha is also refused locally.
        type(a, R.id.validatecode, "");
        click(a, R.id.config);
        assertEquals("验证码不能为空", toast());

        // A wrong captcha reaches the server, so its refusal arrives asynchronously.
        type(a, R.id.validatecode, "0000");
        click(a, R.id.config);
        waitFor("the server's answer", () -> "验证失败".equals(toast()));

        assertFalse(a.isFinishing());
        assertNotNull(session.getUser());
        // A refused application leaves the user logged in and unconfirmed on the server.
        assertFalse(server.userByMobile(mobile).get("confirmed").getAsBoolean());
    }

    /** Issue 6, slip 1: the stored ID card and station come back each in its own field. */
    @Test
    public void reopenedAmbassadorFormShowsIdCardAndStationInTheirOwnFields() {
        // A seeded account whose server record already holds an identity and an institution.
        login("13900000004");
        JsonObject stored = server.userByMobile("13900000004");
        AmbassadorValidateActivity a = open(AmbassadorValidateActivity.class, null);
        assertEquals(stored.get("identity").getAsString(), text(a, R.id.idcard));
        assertEquals(stored.get("institutions").getAsString(), text(a, R.id.hospital));
    }

    @Test
    public void qualificationIsProvedThenTheProfileOpens() {
        String mobile = unvalidated();
        QualificationValidateActivity a = open(QualificationValidateActivity.class, null);
        assertEquals("", text(a, R.id.name));
        assertEquals("", text(a, R.id.idcard));
        fillPlace(a, "北京市", "北京市", "北京协和医院");
        click(a, R.id.hospital);
        pick("北京大学第一医院");
        type(a, R.id.name, "陈静");
        type(a, R.id.idcard, "110000000000099");
        type(a, R.id.validatecode, captchaShown(a));
        click(a, R.id.config);

        waitFor("the form to close", a::isFinishing);
        JsonObject u = server.userByMobile(mobile);
        assertEquals("基层医生", u.get("userType").getAsString());
        assertEquals("北京大学第一医院", u.get("institutions").getAsString());
        // On this form the idcard field's value is stored as the qualification, both on the server
        // and in the session.
        assertEquals("110000000000099", u.get("qualification").getAsString());
        assertEquals("110000000000099", session.getUser().qualification);

        Intent next = nextStarted();
        assertEquals(UserDetailActivty.class.getName(), next.getComponent().getClassName());
        UserDetailActivty detail = Robolectric.buildActivity(UserDetailActivty.class, next).setup().get();
        // The profile screen is built from the forwarded intent and shows the submitted name,
        // hospital and number.
        assertEquals("陈静", text(detail, R.id.nameSex));
        assertEquals("北京大学第一医院", text(detail, R.id.hospital));
        assertEquals("110000000000099", text(detail, R.id.idcard));
    }

    /** A new user logged in whose profile fields are unset, as a server sends them before any validation. */
    private String unvalidated() {
        String mobile = newMobile();
        User user = login(mobile);
        // The chained assignment sets all six fields to null in one statement.
        user.firstName = user.province = user.city = user.institutions = user.identity = user.qualification = null;
        session.updateUser(user);
        return mobile;
    }

    /** Picks province and city in the city dialog, then waits for the stations to show the first of that city. */
    private static void fillPlace(Activity a, String province, String city, String firstStation) {
        click(a, R.id.province);
        pick(province);
        click(a, R.id.city);
        pick(city);
        assertEquals(province, text(a, R.id.province));
        assertEquals(city, text(a, R.id.city));
        // Stations load asynchronously, and the first station of the city appearing in the field
        // shows that the load has finished.
        waitFor("stations of " + city, () -> firstStation.equals(text(a, R.id.hospital)));
    }

    /** The captcha the server drew for this session, once the app shows its image. */
    private String captchaShown(Activity a) {
        ImageView image = a.findViewById(R.id.validatehint);
        waitFor("the captcha image", () -> image.getDrawable() != null);
        // The image is waited for first so that the server has drawn a captcha, which it keys by
        // the session token.
        return server.lastCaptcha(session.getToken());
    }

    /** Taps the row with this text in the list dialog that is open. */
    static void pick(String item) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dialogs are scanned newest first, skipping hidden ones and ones without a list. The
        // first showing dialog with a list decides: if the item is missing, the call fails there
        // without trying older dialogs.
        for (int i = shown.size() - 1; i >= 0; i--) {
            ListView list = listIn(shown.get(i).getWindow().getDecorView());
            if (!shown.get(i).isShowing() || list == null) continue;
            for (int p = 0; p < list.getCount(); p++) {
                if (item.equals(list.getItemAtPosition(p))) {
                    // The click goes through the list with a row view built by the adapter, plus
                    // the position and id, and the looper then runs what the click posted.
                    list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getItemIdAtPosition(p));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
            fail(item + " is not in the open list");
        }
        // Reached when no shown dialog holds a list.
        fail("no list is open");
    }

    /**
     * Searches depth first and returns the first ListView found in the tree, or null if there is
     * none.
     */
    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
