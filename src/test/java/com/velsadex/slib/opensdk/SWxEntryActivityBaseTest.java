/*
 * Robolectric tests of the entry activity base, run through a bare subclass. They check that every
 * response or request the screen gets finishes it, and that an auth response with no sign-in
 * pending stores no account. They also check that a user-info reply sent to the handler after the
 * screen has finished is still saved to SUserAcc. The second test reaches the private mHandler by
 * reflection and runs the main looper by hand, so the handler's work is done before the account is
 * reloaded.
 */
package com.velsadex.slib.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.velsadex.slib.info.SUserAcc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SWxEntryActivityBaseTest {
    /** What a program's wxapi.WXEntryActivity is: the base as it stands. */
    public static class WXEntryActivity extends SWxEntryActivityBase {}

    private static WXEntryActivity open() {
        // setup runs create, start and resume, so each call gives a live screen that has not yet
        // finished.
        return Robolectric.buildActivity(WXEntryActivity.class).setup().get();
    }

    @Test
    public void everyAnswerEndsTheScreen_andAnAuthAnswerNobodyAskedForSavesNoSignIn() {
        WXEntryActivity screen = open();
        screen.onResp(new SubscribeMessage.Resp());
        assertTrue(screen.isFinishing());

        // no sign-in is pending, so the answer's state can't match and no token is fetched
        screen = open();
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.state = "state";
        auth.code = "code";
        screen.onResp(auth);
        assertTrue(screen.isFinishing());
        SUserAcc acc = new SUserAcc();
        acc.load();
        assertEquals("", acc.siid);

        screen = open();
        screen.onReq(new SendAuth.Req());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theUserInfoReplyIsSavedAfterTheScreenHasEnded() throws Exception {
        WXEntryActivity screen = open();
        // Reflection is needed because the field is private; the name must match the base class or
        // getDeclaredField throws.
        Field field = SWxEntryActivityBase.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(screen);
        screen.finish();
        // the handler holds nothing of the ended screen, so the reply does not depend on it
        assertEquals(0, handler.getClass().getDeclaredFields().length);

        // the user-info reply (MSG_GET_INFO), as SWxNetworkUtil hands it on
        Message msg = handler.obtainMessage(4);
        Bundle data = new Bundle();
        data.putString("result", "{\"headimgurl\":\"\",\"nickname\":\"Ann\",\"sex\":2,"
                + "\"province\":\"\",\"city\":\"\",\"country\":\"\",\"unionid\":\"u1\"}");
        msg.setData(data);
        handler.sendMessage(msg);
        // sendMessage only queues the message; idling the paused main looper runs the handler
        // before the account is read back.
        shadowOf(Looper.getMainLooper()).idle();
        SUserAcc acc = new SUserAcc();
        acc.load();
        assertEquals("wx", acc.type);
        assertEquals("u1", acc.siid);
    }
}
