/*
 * Exercises SDbQuery's chained table API against a real SQLite file under Robolectric. Every test
 * opens "test.db" through open, whose handler creates the records table with one seed row when the
 * file is new, and adds a cup column on upgrade. Because of that seed, the ids returned by inserts
 * start at 2 and every count is one higher than the rows a test adds. Writes return an empty
 * string on success and the error text on failure, while a single insert returns the new row id as
 * a string.
 */
package com.velsadex.slib.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDbQueryTest {
    /**
     * The version picks the callback: a new file runs onCreate, and reopening the same file with a
     * higher version runs onUpgrade over the rows already there.
     */
    private static SDbQuery open(int version) {
        return new SDbQuery(RuntimeEnvironment.getApplication(), "test.db", version, new SOnDbEventHandler() {
            @Override
            public void onCreate(SDbQuery db) {
                db.createTable("records", "id INTEGER PRIMARY KEY AUTOINCREMENT, depoch INTEGER, ml INTEGER, note TEXT");
                // The seed row (depoch 99, ml 50, note 'seed') is why the first insert in each
                // test gets id 2.
                db.initialData("records", "depoch, ml, note", "(99, 50, 'seed')");
            }

            @Override
            public void onUpgrade(SDbQuery db, int oldVersion, int newVersion) {
                // DEFAULT 7 fills the new column in rows that existed before the upgrade, which
                // upgradeAddsAColumnAndKeepsRows reads back.
                db.addTableColumn("records", "cup INTEGER DEFAULT 7");
            }
        });
    }

    /**
     * Builds the column-to-value map used for inserts; a null argument stays null so NULL handling
     * can be tested.
     */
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
        // The apostrophe in "it's" checks that a value holding a quote is stored and matched
        // intact.
        assertEquals("2", db.table("records").insert(row("100", "250", "it's")));
        assertEquals("3", db.table("records").insert(row("100", "150", "b")));
        assertEquals("4", db.table("records").insert(row("101", "400", "c")));

        // The two depoch 100 rows hold ml 250 and 150: their sum is 400 and their minimum 150.
        assertEquals(400, db.table("records").where("depoch", "=", "100").sum("ml"));
        assertEquals(150, db.table("records").where("depoch", "=", "100").min("ml"));
        // The >= 100 filter excludes the seed (depoch 99), so the maximum is taken over 250, 150
        // and 400.
        assertEquals(400, db.table("records").where("depoch", ">=", "100").max("ml"));
        // The distinct depoch values are 99, 100 and 101, which is 3 once the seed is counted.
        assertEquals(3, db.table("records").distinct().count("depoch"));
        assertEquals("it's", db.table("records").where("note", "=", "it's").value("note"));

        List<HashMap<String, String>> list = db.table("records").where("depoch", ">=", "100")
                .orderBy("ml", "desc").get();
        // The seed falls outside depoch >= 100, which leaves three rows sorted as 400, 250, 150.
        assertEquals(3, list.size());
        assertEquals("400", list.get(0).get("ml"));
        assertEquals("150", list.get(2).get("ml"));

        HashMap<String, String> ml = new HashMap<>();
        ml.put("ml", "300");
        assertEquals("", db.table("records").where("id", "=", "3").update(ml));
        // Row 3 went from 150 to 300, so the depoch 100 rows now sum to 250 + 300 = 550.
        assertEquals(550, db.table("records").where("depoch", "=", "100").sum("ml"));

        assertEquals("", db.table("records").where("depoch", "=", "100").delete());
        // Deleting both depoch 100 rows leaves the seed and row 4.
        assertEquals(2, db.table("records").count("id"));
        // first gives null, not an empty map, when no row matches.
        assertNull(db.table("records").where("depoch", "=", "100").first());
        // A failed statement returns the error text instead of throwing.
        String err = db.table("missing").delete();
        assertTrue(err, err.contains("no such table"));
    }

    @Test
    public void nullsUpperCaseOrderFailedAndBulkInserts() {
        SDbQuery db = open(1);
        // A null value is stored and matched as SQL NULL, not as the text 'null'.
        assertEquals("2", db.table("records").insert(row("100", "250", null)));
        db.table("records").insert(row("100", "150", "null"));
        // Only row 2 holds a real NULL. The row holding the text 'null' does not match, so an
        // equals-null condition has to test for SQL NULL.
        assertEquals("250", db.table("records").where("note", "=", null).value("ml"));
        // The two non-null notes are the seed's 'seed' and the text 'null'.
        assertEquals(2, db.table("records").where("note", "!=", null).count("id"));
        HashMap<String, String> clear = new HashMap<>();
        clear.put("note", null);
        // Nulling the note of the ml 150 row leaves two rows with NULL notes.
        assertEquals("", db.table("records").where("ml", "=", "150").update(clear));
        assertEquals(2, db.table("records").where("note", "=", null).count("id"));

        // Both orderBy forms accept upper-case DESC; 250 is the largest ml, above 150 and the
        // seed's 50.
        assertEquals("250", db.table("records").orderBy("ml", "DESC").first().get("ml"));
        assertEquals("250", db.table("records")
                .orderBy(Collections.singletonList(new SDbQuery.OrderClause("ml", "DESC"))).first().get("ml"));

        // A failed insert gives its error, not a row id.
        HashMap<String, String> bad = row("101", "1", "x");
        bad.put("nosuch", "1");
        String err = db.table("records").insert(bad);
        // The error text names the unknown column, so the caller can tell which key failed.
        assertTrue(err, err.contains("nosuch"));

        // Later maps of a bulk insert are read by column name, whatever their order.
        LinkedHashMap<String, String> a = new LinkedHashMap<>();
        a.put("depoch", "200");
        a.put("ml", "10");
        LinkedHashMap<String, String> b = new LinkedHashMap<>();
        b.put("ml", "20");
        b.put("depoch", "200");
        // A bulk insert returns an empty string on success, not a row id.
        assertEquals("", db.table("records").insert(Arrays.<HashMap<String, String>>asList(a, b)));
        // Map b lists ml before depoch, yet both rows have depoch 200, so values follow the keys,
        // not their positions.
        assertEquals(2, db.table("records").where("depoch", "=", "200").count("id"));
    }

    @Test
    public void upgradeAddsAColumnAndKeepsRows() {
        // Reopening the same file at version 2 runs only onUpgrade, so the seed and the added row
        // both survive.
        SDbQuery db = open(1);
        db.table("records").insert(row("100", "250", "a"));
        db = open(2);
        // The row written at version 1 now reads the new column's default.
        assertEquals("7", db.table("records").where("depoch", "=", "100").value("cup"));
        assertEquals(2, db.table("records").count("id"));
    }
}
