package com.almerex.secturapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.almerex.secturapp.framework.UserLog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserLogTest {
    private final UserLog ULO = new UserLog(RuntimeEnvironment.getApplication());

    @Test
    public void setLogStoresTheSessionAndKillClearsIt() throws Exception {
        assertTrue(ULO.SetLog(new JSONObject("{\"uid\":\"5\",\"email\":\"a@b.mx\",\"token\":\"t\",\"tokenRefresh\":\"r\",\"passusuario\":\"clave\",\"tags\":\"[\\\"x\\\"]\"}")));
        assertEquals("5", ULO.getUser());
        assertEquals("t", ULO.getToken());
        assertEquals("r", ULO.GetTokenRefresh());
        assertEquals("[\"x\"],\"usuarios_5\"", ULO.GetTags());
        assertEquals("", ULO.geters("passusuario", ""));

        ULO.kill(null);
        assertEquals("0", ULO.getUser());
        assertEquals("", ULO.getToken());
        assertEquals("", ULO.GetTokenRefresh());
        assertEquals("", ULO.GetTags());
    }

    @Test
    public void setLogWithNoReplyStoresEmptySession() {
        assertTrue(ULO.SetLog(null));
        assertEquals("", ULO.getUser());
        assertEquals("", ULO.getToken());
    }

    @Test
    public void tagsAreAddedAndRemoved() {
        ULO.setTags("[\"a\"");
        ULO.addTags("b");
        assertEquals("[\"a\",\"b\"]", ULO.GetTags());
        ULO.delTags("b");
        assertEquals("[\"a\"]", ULO.GetTags());
    }
}
