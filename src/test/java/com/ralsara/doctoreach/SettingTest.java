/*
 * Robolectric tests of SettingActivity. The first walks each settings row: it clears the cached
 * images, checks for an update, toggles JPush with the checkbox, downloads the diagnosis list into
 * the local Diacrisis store, and opens each information row in HelpActivity with its own page
 * address. The second makes the diagnosis refresh fail with a refused token and checks that the
 * row stored earlier survives.
 */
package com.ralsara.doctoreach;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.ralsara.doctoreach.activities.HelpActivity;
import com.ralsara.doctoreach.activities.SettingActivity;
import com.ralsara.doctoreach.models.Diacrisis;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppTestCase {

    @Test
    public void settingsClearCacheCheckUpdatePushDiagnosesAndHelp() throws Exception {
        login(newMobile());
        SettingActivity setting = open(SettingActivity.class, null);
        assertEquals("设置", text(setting, R.id.tv_title));

        // A three-byte file in the app's external "image" directory gives the cache clearing
        // something to delete.
        File cached = new File(setting.getExternalFilesDir("image"), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[]{1, 2, 3});
        }
        click(setting, R.id.cache);
        // Two seconds of main-looper time pass before the toast and the file are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("缓存清理成功", toast());
        assertFalse(cached.exists());

        click(setting, R.id.version);
        assertEquals("当前已是最新版本", toast());

        CheckBox push = (CheckBox) setting.findViewById(R.id.checkbox1);
        // The box starts checked, and each click flips the stopped state that JPushInterface
        // reports.
        assertTrue(push.isChecked());
        click(setting, R.id.checkbox1);
        assertTrue(JPushInterface.isPushStopped(app));
        click(setting, R.id.checkbox1);
        assertFalse(JPushInterface.isPushStopped(app));

        click(setting, R.id.diacrisis_update);
        // The refresh is taken as done once the most recently shown dialog is no longer showing.
        waitFor("diagnoses stored", () -> !ShadowDialog.getLatestDialog().isShowing());
        List<Diacrisis> stored = Diacrisis.find(Diacrisis.class, "name = ?", "高血压");
        assertEquals("I10", stored.get(0).code);
        // The store holds exactly seven diagnoses after the download, one of which is checked by
        // name and code.
        assertEquals(7, Diacrisis.count(Diacrisis.class));

        // The rows and the expected addresses are parallel arrays, matched by index. The first and
        // last rows expect the same address.
        int[] rows = {R.id.product, R.id.usage, R.id.help, R.id.law, R.id.about};
        String[] urls = {"http://clinic-portal.example", "http://clinic-portal.example/usage",
                "http://clinic-portal.example/faq", "http://clinic-portal.example/agreement", "http://clinic-portal.example"};
        for (int i = 0; i < rows.length; i++) {
            click(setting, rows[i]);
            Intent help = nextStarted();
            assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
            assertEquals(urls[i], help.getStringExtra("extra_param"));
        }
    }

    @Test
    public void failedDiagnosesRefreshKeepsStoredOnes() {
        login(newMobile());
        Diacrisis old = new Diacrisis();
        old.name = "旧诊断";
        old.save();
        // The server refuses this token, so the refresh fails after the old row is saved.
        session.setToken("expired");
        SettingActivity setting = open(SettingActivity.class, null);
        click(setting, R.id.diacrisis_update);
        waitFor("refresh answer", () -> "数据更新失败".equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Exactly one row remains, the one saved before, so the failed refresh neither cleared the
        // store nor added to it.
        assertEquals(1, Diacrisis.count(Diacrisis.class));
        assertEquals("旧诊断", Diacrisis.first(Diacrisis.class).name);
    }
}
