/*
 * Checks that an SUserAcc parsed by Gson from a reply with missing and null fields saves and
 * reloads with empty strings instead of nulls. It also checks that saving a fresh SUserAcc over
 * the stored one resets it. SConfigsBase.load runs first, before any save or load.
 */
package com.velsadex.slib.info;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SUserAccTest {
    @Test
    public void replyIsStoredWithoutNullsAndAnEmptyAccountWipesIt() {
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        // A server reply as SLoginApi parses it: missing and null keys.
        SUserAcc body = new Gson().fromJson("{\"id\":5,\"token\":\"t\",\"email\":null,\"sigender\":\"2\"}", SUserAcc.class);
        // siname is missing from the JSON yet reads as "", so the field's initial value survives
        // parsing.
        assertEquals("", body.siname);
        body.save();
        // email arrived as null and reads "" once saved.
        assertEquals("", body.email);

        SUserAcc acc = new SUserAcc();
        acc.load();
        assertEquals(5, acc.id);
        assertEquals("t", acc.token);
        assertEquals("", acc.email);
        // The string "2" in the reply becomes the int 2.
        assertEquals(2, acc.sigender);

        // Saving a default account over the stored one resets the stored id and token.
        new SUserAcc().save();
        acc.load();
        assertEquals(0, acc.id);
        assertEquals("", acc.token);
    }
}
