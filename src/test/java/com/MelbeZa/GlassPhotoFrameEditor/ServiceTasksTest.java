/*
 * Calls the app's three service tasks against a service started per test over a temporary folder:
 * RequestTask for a page of the app list, FetchTask for the version answer and ResponseCheckTask
 * for the package status. Each helper runs one task and idles the main looper so its callback
 * runs, then turns the outcome into a value. list() returns the outcome, type and body as text,
 * version() returns the raw answer or null, and status() returns what DeviceUtils reads
 * afterwards. One test switches Glob.requestMethod to POST, and @After always sets it back to GET.
 */
package com.MelbeZa.GlassPhotoFrameEditor;

import static com.MelbeZa.GlassPhotoFrameEditor.SplashAndHomeTest.PACKAGE;
import static com.MelbeZa.GlassPhotoFrameEditor.SplashAndHomeTest.VERSION_JSON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;
import com.MelbeZa.GlassPhotoFrameEditor.model.AppListResult;
import com.MelbeZa.GlassPhotoFrameEditor.task.FetchTask;
import com.MelbeZa.GlassPhotoFrameEditor.task.RequestTask;
import com.MelbeZa.GlassPhotoFrameEditor.task.ResponseCheckTask;
import com.MelbeZa.GlassPhotoFrameEditor.util.DeviceUtils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.service.ServiceReplacement;

/**
 * Job 22: the three service calls against the service replacement, which wraps its JSON in the
 * service's XML string element and escapes backslashes.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceReplacement service;

    @Before
    public void startService() throws Exception {
        // The shared helper from the splash tests starts the service over the temporary folder.
        service = SplashAndHomeTest.startService(tmp.getRoot());
    }

    @After
    public void stopService() {
        // Glob is static and outlives the test, so a POST set by one test would otherwise carry
        // over into the next.
        Glob.requestMethod = "GET";
        service.stop();
    }

    @Test
    public void tasksSendParametersByGetAndGetTheUnwrappedAnswer() throws Exception {
        // Limit 2 and offset 1 select the second and third sample apps.
        String page = list("2", "1");
        assertTrue(page, page.startsWith("loaded 7 "));
        // Skips the 9-character prefix "loaded 7 " to reach the JSON array.
        JSONArray apps = new JSONArray(page.substring(9));
        assertEquals(2, apps.length());
        assertEquals("Sample App 02", apps.getJSONObject(0).getString("App_Name"));
        assertEquals("Sample App 03", apps.getJSONObject(1).getString("App_Name"));
        assertEquals(VERSION_JSON, version());
        assertTrue(status(PACKAGE));
        assertFalse(status("com.example.other"));
    }

    @Test
    public void postSendsParametersInTheBodyAndTheAnswerIsUnescaped() throws Exception {
        Glob.requestMethod = "POST";
        String page = list("1", "0");
        // The quotes inside the description come back intact, so the service's escaping has been
        // undone.
        assertEquals("The \"Sample App 01\" test entry", new JSONArray(page.substring(9)).getJSONObject(0).getString("Description"));
        // Offset 100 lies past all 25 apps, so the body is an empty array followed by a newline.
        assertEquals("past the end the home screen's empty check matches", "loaded 7 []\n", list("5", "100"));
        assertEquals(VERSION_JSON, version());
        assertTrue(status(PACKAGE));
    }

    @Test
    public void unreachableServiceEndsInOnFailedOrNoCall() throws Exception {
        assertEquals(VERSION_JSON, version());
        assertTrue(status(PACKAGE));
        // Stopping the service partway through makes every later call fail to connect.
        service.stop();
        assertTrue(list("2", "0").startsWith("failed 7 Connection error:"));
        // version() now gets null rather than the earlier answer.
        assertNull("no stale answer", version());
        // After the failed call, DeviceUtils reports false.
        assertFalse(status(PACKAGE));
    }

    private String list(String limit, String offset) {
        // A one-element array lets the anonymous listener set the result.
        String[] call = new String[1];
        // The type 7 is echoed back in both callbacks and so appears in the text that list()
        // returns.
        RequestTask task = new RequestTask(PACKAGE, limit, offset, 7);
        task.listener = new RequestTask.ResultListener() {
            public void onFailed(String text, int type, AppListResult result) {
                call[0] = "failed " + type + " " + text;
            }

            public void onLoaded(String text, int type, AppListResult result) {
                call[0] = "loaded " + type + " " + text;
            }
        };
        task.execute();
        // Idling delivers the callback that the task posts to the main looper; if none arrives,
        // call[0] stays null.
        shadowOf(Looper.getMainLooper()).idle();
        return call[0];
    }

    private String version() {
        String[] call = new String[1];
        FetchTask task = new FetchTask(PACKAGE);
        task.listener = result -> call[0] = result;
        task.execute();
        shadowOf(Looper.getMainLooper()).idle();
        return call[0];
    }

    private boolean status(String packageName) {
        new ResponseCheckTask(packageName, app).execute();
        shadowOf(Looper.getMainLooper()).idle();
        // Whether the check passed is read back through DeviceUtils: true for this app's package
        // and false for any other.
        return DeviceUtils.isUserInfo(app);
    }
}
