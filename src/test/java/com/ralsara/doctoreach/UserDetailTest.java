/*
 * Robolectric tests of UserDetailActivty in its two modes. With an empty bundle it acts as a setup
 * form. It loads departments and specialties into list dialogs, takes a title, a radio choice, two
 * texts and an avatar picked through ImgSelectedActivity, then saves to the server and moves on to
 * ContactUserActivity. With the DETAIL extra it shows the saved profile and offers an avatar
 * change. The other tests check that specialties follow the chosen department, and that an unset
 * stored department still lets the departments load.
 */
package com.ralsara.doctoreach;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.ralsara.doctoreach.activities.ContactUserActivity;
import com.ralsara.doctoreach.activities.UserDetailActivty;
import com.ralsara.doctoreach.config.ActivityConst;
import com.ralsara.doctoreach.helpers.ImgSelectedActivity;
import com.ralsara.doctoreach.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.ralsara.doctoreach.ValidateTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserDetailTest extends AppTestCase {

    @Test
    public void profileIsFilledInSetupThenShownInDetail() throws Exception {
        String mobile = qualifiedDoctor();
        // An empty bundle opens the setup mode, while the detail mode below passes the DETAIL
        // value.
        UserDetailActivty a = open(UserDetailActivty.class, new Bundle());
        // Departments load asynchronously, and the first department with its first specialty fill
        // the fields as defaults.
        waitFor("departments", () -> "内科".equals(text(a, R.id.department)));
        assertEquals("心血管内科", text(a, R.id.specialty));
        click(a, R.id.department);
        pick("外科");
        click(a, R.id.specialty);
        pick("骨科");
        click(a, R.id.positional);
        pick("主治医师");
        // The second radio button is what ends up as the userType checked on the server below.
        click(a, R.id.radio2);
        type(a, R.id.expert, "关节置换");
        type(a, R.id.intruduce, "从医十年");
        pickAvatar(a);
        click(a, R.id.confirm);

        // The screen finishing marks the save as done, and the toast and next screen follow it.
        waitFor("the profile to be saved", a::isFinishing);
        assertEquals("资料更新成功", toast());
        assertEquals(ContactUserActivity.class.getName(), nextStarted().getComponent().getClassName());
        JsonObject u = server.userByMobile(mobile);
        assertEquals("外科", u.get("department").getAsString());
        assertEquals("骨科", u.get("specialist").getAsString());
        assertEquals("主治医师", u.get("title").getAsString());
        assertEquals("上级医生", u.get("userType").getAsString());
        assertEquals("关节置换", u.get("specialtyIntroduction").getAsString());
        assertEquals("从医十年", u.get("selfIntroduction").getAsString());
        // The avatar field holds an id whose stored file on the server is not empty, so the image
        // was uploaded.
        assertTrue(server.file(u.get("avatar").getAsString()).length > 0);

        Bundle detail = new Bundle();
        detail.putString("extra_param", ActivityConst.EXTRA_USER.DETAIL.getData());
        UserDetailActivty d = open(UserDetailActivty.class, detail);
        assertEquals("上级医生", text(d, R.id.tv_doctor));
        assertEquals("外科", text(d, R.id.department));
        assertEquals("骨科", text(d, R.id.specialty));
        assertEquals("主治医师", text(d, R.id.positional));
        assertEquals("修改头像", text(d, R.id.confirm));
        // In detail mode the confirm button changes the avatar, so pressing it without a new image
        // only toasts.
        click(d, R.id.confirm);
        assertEquals("请选择需要修改的头像", toast());

        // Logged in as the other user, the same detail bundle shows that user's own introduction,
        // not the one saved above.
        login(ConsultFlowTest.BASE);
        assertEquals("社区全科医生，从医八年", text(open(UserDetailActivty.class, detail), R.id.intruduce));
    }

    /** Issue 6, slip 4: the first department, picked after another, brings its own specialties. */
    @Test
    public void pickingTheFirstDepartmentLoadsItsSpecialties() {
        qualifiedDoctor();
        UserDetailActivty a = open(UserDetailActivty.class, new Bundle());
        waitFor("departments", () -> "内科".equals(text(a, R.id.department)));
        click(a, R.id.department);
        pick("儿科");
        assertEquals("小儿内科", text(a, R.id.specialty));
        click(a, R.id.department);
        pick("内科");
        assertEquals("心血管内科", text(a, R.id.specialty));
        click(a, R.id.specialty);
        pick("呼吸内科");
        assertEquals("呼吸内科", text(a, R.id.specialty));
    }

    /** A stored department that is unset leaves the field empty, so the departments load. */
    @Test
    public void unsetDepartmentLoadsTheDepartments() {
        qualifiedDoctor();
        User user = session.getUser();
        user.department = null;
        session.updateUser(user);
        UserDetailActivty a = open(UserDetailActivty.class, new Bundle());
        waitFor("departments", () -> "内科".equals(text(a, R.id.department)));
    }

    /** A new user who has just proved a doctor's qualification, logged in; returns the mobile. */
    private String qualifiedDoctor() {
        // Index 0 of the pair namedUser returns is the mobile used to log in.
        String mobile = ConsultFlowTest.namedUser("周强", "基层医生")[0];
        login(mobile);
        return mobile;
    }

    /** Taps the avatar, and plays the system picker choosing a 300x200 JPEG. */
    private void pickAvatar(Activity a) throws Exception {
        File jpeg = new File(a.getCacheDir(), "photo.jpg");
        // ImageIO writes a real 300x200 JPEG so the app has a decodable file to load.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        click(a, R.id.iv_head);
        // The avatar tap starts ImgSelectedActivity for a result. That picker in turn starts the
        // system ACTION_PICK, whose answer the test supplies.
        ShadowActivity.IntentForResult toPicker = shadowOf(a).getNextStartedActivityForResult();
        ImgSelectedActivity picker = Robolectric.buildActivity(ImgSelectedActivity.class, toPicker.intent).setup().get();
        ShadowActivity.IntentForResult toSystem = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, toSystem.intent.getAction());
        // The file's Uri is handed back as the system picker's result, after which the helper
        // activity finishes.
        shadowOf(picker).receiveResult(toSystem.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        assertTrue(picker.isFinishing());
        // The helper's result code and intent are passed on to the profile screen as its own
        // result.
        shadowOf(a).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The source is 300 wide, but the shown bitmap is 200 wide, so the image reaching the
        // screen has been resized or cropped on the way.
        assertEquals(200, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_head)).getDrawable()).getBitmap().getWidth());
    }
}
