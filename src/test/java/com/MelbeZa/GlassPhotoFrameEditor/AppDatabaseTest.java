/*
 * Checks the app-list store on a Robolectric application. Rows added with addMoreApp come back
 * from getMoreApps with every field kept, and a second row with an id already in use is refused.
 * clearMoreApps then empties the store. The first assertion requires the store to start empty.
 */
package com.MelbeZa.GlassPhotoFrameEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.MelbeZa.GlassPhotoFrameEditor.database.AppDatabase;
import com.MelbeZa.GlassPhotoFrameEditor.model.AppItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
    @Test
    public void insertReadAndClearWithDuplicateIdRefused() {
        AppDatabase database = new AppDatabase(RuntimeEnvironment.getApplication());
        assertTrue(database.getMoreApps().isEmpty());
        // addMoreApp returns 1 for a stored row. The description is passed as null here to show
        // how a missing value reads back.
        assertEquals(1, database.addMoreApp(3, "com.example.owner", "App A", "com.example.a", "link-a", "a.png", "2", null, "2024-01-01"));
        // The refused duplicate does not overwrite anything: the row read back with id 3 still
        // holds the App A fields.
        assertEquals("a duplicate id is refused", 0, database.addMoreApp(3, "com.example.owner", "App B", "com.example.b", "", "", "", "", ""));
        assertEquals(1, database.addMoreApp(4, "com.example.owner", "App C", "com.example.c", "link-c", "c.png", "1", "C", "2024-01-02"));

        ArrayList<AppItem> items = database.getMoreApps();
        assertEquals(2, items.size());
        AppItem a = items.get(0);
        assertEquals(3, a.assignAppId);
        // String.join would print a null as "null", so the empty field between the priority and
        // the last field shows that the null description reads back as an empty string.
        assertEquals("com.example.owner|App A|com.example.a|link-a|a.png|2||2024-01-01", String.join("|", a.assignAppPackage,
                a.getAppName(), a.getAppPackage(), a.appLink, a.getAppIcon(), a.priorityId, a.getDescription(), a.entryDate));
        // The second item is the row stored with id 4.
        assertEquals("App C", items.get(1).getAppName());

        database.clearMoreApps();
        assertTrue(database.getMoreApps().isEmpty());
    }
}
