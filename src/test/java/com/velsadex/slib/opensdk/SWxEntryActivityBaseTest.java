package com.velsadex.slib.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.velsadex.slib.info.SUserAcc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SWxEntryActivityBaseTest {
    /** What a program's wxapi.WXEntryActivity is: the base as it stands. */
    public static class WXEntryActivity extends SWxEntryActivityBase {}

    private static WXEntryActivity open() {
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
}
