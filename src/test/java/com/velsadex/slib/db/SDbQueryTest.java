package com.velsadex.slib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDbQueryTest {
    private static SDbQuery open(int version) {
        return new SDbQuery(RuntimeEnvironment.getApplication(), "test.db", version, new SOnDbEventHandler() {
            @Override
            public void onCreate(SDbQuery db) {
                db.createTable("records", "id INTEGER PRIMARY KEY AUTOINCREMENT, depoch INTEGER, ml INTEGER, note TEXT");
                db.initialData("records", "depoch, ml, note", "(99, 50, 'seed')");
            }

            @Override
            public void onUpgrade(SDbQuery db, int oldVersion, int newVersion) {
                db.addTableColumn("records", "cup INTEGER DEFAULT 7");
            }
        });
    }

    private static HashMap<String, String> row(String depoch, String ml, String note) {
        HashMap<String, String> r = new HashMap<>();
        r.put("depoch", depoch);
        r.put("ml", ml);
        r.put("note", note);
        return r;
    }

    @Test
    public void createInsertQueryUpdateDelete() {
        SDbQuery db = open(1);
        assertEquals("2", db.table("records").insert(row("100", "250", "it's")));
        assertEquals("3", db.table("records").insert(row("100", "150", "b")));
        assertEquals("4", db.table("records").insert(row("101", "400", "c")));

        assertEquals(400, db.table("records").where("depoch", "=", "100").sum("ml"));
        assertEquals(150, db.table("records").where("depoch", "=", "100").min("ml"));
        assertEquals(400, db.table("records").where("depoch", ">=", "100").max("ml"));
        assertEquals(3, db.table("records").distinct().count("depoch"));
        assertEquals("it's", db.table("records").where("note", "=", "it's").value("note"));

        List<HashMap<String, String>> list = db.table("records").where("depoch", ">=", "100")
                .orderBy("ml", "desc").get();
        assertEquals(3, list.size());
        assertEquals("400", list.get(0).get("ml"));
        assertEquals("150", list.get(2).get("ml"));

        HashMap<String, String> ml = new HashMap<>();
        ml.put("ml", "300");
        assertEquals("", db.table("records").where("id", "=", "3").update(ml));
        assertEquals(550, db.table("records").where("depoch", "=", "100").sum("ml"));

        assertEquals("", db.table("records").where("depoch", "=", "100").delete());
        assertEquals(2, db.table("records").count("id"));
        assertNull(db.table("records").where("depoch", "=", "100").first());
        // A failed statement returns the error text instead of throwing.
        String err = db.table("missing").delete();
        assertTrue(err, err.contains("no such table"));
    }

    @Test
    public void upgradeAddsAColumnAndKeepsRows() {
        SDbQuery db = open(1);
        db.table("records").insert(row("100", "250", "a"));
        db = open(2);
        assertEquals("7", db.table("records").where("depoch", "=", "100").value("cup"));
        assertEquals(2, db.table("records").count("id"));
    }
}
