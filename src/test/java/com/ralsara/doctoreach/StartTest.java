package com.ralsara.doctoreach;

import com.ralsara.doctoreach.activities.LoginActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

public class StartTest extends AppTestCase {
    @Test
    public void appControllerFromManifestAndLoginOpens() {
        assertSame(app, AppController.getInstance());
        LoginActivity login = open(LoginActivity.class, null);
        assertNotNull(login.findViewById(R.id.field_login_mobile));
        assertEquals(false, login.findViewById(R.id.btn_get_verify_code).isClickable());
    }
}
