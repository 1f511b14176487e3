/*
 * Drives the more-apps screen under Robolectric against a loopback service that is started fresh
 * for each test and pointed at through Glob, then checks the grid, the AppDatabase cache, the icon
 * folder and the started intents. Each test opens the activity with open() and then waits with
 * await(), which alternates real sleeps with main-looper time so that background fetches can
 * finish and post their results. Paging is watched through shown(), the adapter's item count,
 * which goes from 20 to 25 once the last row is scrolled into view. One test serves icons from its
 * own HttpServer so it can hold one icon back, and another cuts connectivity with offline() to
 * reach the cache-only path.
 */
package com.MelbeZa.GlassPhotoFrameEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.MelbeZa.GlassPhotoFrameEditor.Activity.MoreAppActivity;
import com.MelbeZa.GlassPhotoFrameEditor.Utility.Glob;
import com.MelbeZa.GlassPhotoFrameEditor.database.AppDatabase;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.service.ServiceReplacement;

/**
 * Job 21, More apps, started as Settings starts it, with the service replacement on loopback
 * serving the 25 sample apps; the page size is Glob.moreAppsPageSize (20). The screen holds 4 of the
 * first page's 5 rows, so the end is reached by scrolling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h400dp")
public class MoreAppsTest {
    private ServiceReplacement service;

    @Before
    public void startService() throws Exception {
        // Port 0 lets the system pick a free port, so repeated runs do not collide on a fixed one.
        service = ServiceReplacement.start(0, new File("stubs/test-data"), RuntimeEnvironment.getApplication().getPackageName());
        // Points Glob at this service's loopback address before any activity opens, so the first
        // fetch reaches it.
        service.pointGlobAt();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * setup() runs the activity through create, start, resume and visible, so the first page fetch
     * has begun by the time this returns.
     */
    private static MoreAppActivity open() {
        return Robolectric.buildActivity(MoreAppActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MoreAppActivity.class)).setup().get();
    }

    /** Runs the main looper (and its clock, for animations) until the condition holds; the fetch runs in the background. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds of wall time plus as much looper time;
        // the condition is checked before each round, so one that already holds costs nothing.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // The real sleep gives the background fetch thread time to work, since idling the
            // looper only advances the simulated clock.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked once more after the loop, so a timeout fails here with the message instead of
        // the test going on with a stale grid.
        assertTrue("in time", condition.getAsBoolean());
    }

    private static int shown(RecyclerView grid) {
        // Zero while no adapter is attached, which is the state before the first page arrives or
        // when offline with an empty cache.
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the active network, so connectivity queries in this application report none.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void firstPageThenNextPageAtTheEndAndTapOpensStore() throws Exception {
        MoreAppActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.rv_more_app);
        // The first page is exactly one page size: 20 of the 25 sample apps.
        await(() -> shown(grid) == 20);
        // Four columns at the portrait 320dp width set by @Config; the landscape test expects six.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // A fresh AppDatabase over the same context reads what the activity stored, so this checks
        // persisted rows rather than the adapter's list.
        assertEquals("the page is cached", 20, new AppDatabase(activity).getMoreApps().size());

        // Position 19 is the last item of the first page; bringing it into view triggers the
        // request at offset 20, which returns the remaining 5 apps.
        grid.scrollToPosition(19);
        await(() -> shown(grid) == 25);
        assertEquals(25, new AppDatabase(activity).getMoreApps().size());
        // Lets any layout posted after the insert run before the scroll position is read, so a
        // jump back to the top would show up as position 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the grid stays where it was scrolled", ((GridLayoutManager) grid.getLayoutManager()).findFirstVisibleItemPosition() > 0);

        grid.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is scrolled back into view first, because findViewHolderForAdapterPosition returns
        // null for a position that is not laid out.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The store link is built from the package name of the first sample app.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.sample.app01",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPageThatFailedIsAskedForAgainOnTheNextScrollToTheEnd() throws Exception {
        MoreAppActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.rv_more_app);
        await(() -> shown(grid) == 20);
        // Starting and stopping a second service at once leaves a known port with nothing
        // listening on it; pointing Glob there makes the next page request fail with a connection
        // error.
        ServiceReplacement down = ServiceReplacement.start(0, new File("stubs/test-data"), activity.getPackageName());
        down.stop();
        down.pointGlobAt();
        grid.scrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idle();
        // The loading dialog shown for the page request; waiting for it to close means the failed
        // request has finished.
        Dialog loading = ShadowDialog.getLatestDialog();
        await(() -> !loading.isShowing());
        // The failure leaves the first page as it was.
        assertEquals(20, shown(grid));

        // Back to the live service; the grid goes to the top and then to the end again, because
        // the retry is asked for by a new scroll to the end.
        service.pointGlobAt();
        grid.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        grid.scrollToPosition(19);
        await(() -> shown(grid) == 25);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anIconThatArrivesAfterItsCardWasReusedIsNotShownThere() throws Exception {
        // Stays at one until the grid has moved on; counting it down lets the server finish
        // sending icon_1.png.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer icons = iconsHoldingBackIcon1(release);
        // Only icon URLs move to this local server; the app list still comes from the service
        // replacement.
        Glob.appIconBaseUrl = "http://127.0.0.1:" + icons.getAddress().getPort() + "/icons/";
        try {
            MoreAppActivity activity = open();
            RecyclerView grid = activity.findViewById(R.id.rv_more_app);
            await(() -> shown(grid) == 20);
            // Icons are written to this hidden folder on external storage; waiting for icon_5.png
            // gives the other icons time to arrive while icon_1 is still held back.
            File iconDir = new File(Environment.getExternalStorageDirectory(), ".GlassPhotoFrameEditor");
            await(() -> new File(iconDir, "icon_5.png").exists());
            // The first card's icon is still on its way when the grid moves on and reuses cards.
            grid.scrollToPosition(19);
            await(() -> shown(grid) == 25);
            // Only now does icon_1 finish arriving, after its first card has been rebound to a
            // later app.
            release.countDown();
            // Passes only if no card shows an icon that belongs to another position, which rules
            // out the late icon_1 landing on a reused card.
            await(() -> eachCardShowsItsAppsIcon(grid));
        } finally {
            // Stopped with no delay, even when the test fails, so its port and threads are
            // released.
            icons.stop(0);
        }
    }

    /** Serves the sample icons; icon_1.png comes a byte at a time until released, so no read times out. */
    private static HttpServer iconsHoldingBackIcon1(CountDownLatch release) throws Exception {
        // Bound to loopback on a free port, with the default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so the slow icon_1 response does not hold up the other icon requests
        // behind a single thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/icons/", exchange -> {
            // The request path after the context prefix is the icon file name, which is read from
            // the test data folder.
            String name = exchange.getRequestURI().getPath().substring("/icons/".length());
            byte[] icon = Files.readAllBytes(new File("stubs/test-data/icons", name).toPath());
            // The full length is declared up front, so the client keeps waiting for every byte
            // rather than ending on a short body.
            exchange.sendResponseHeaders(200, icon.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int sent = 0;
                // For icon_1.png only, sends one byte after each 200 ms wait until the latch
                // opens, always keeping at least the last byte back; a 1000-byte icon sends at
                // most 999 bytes this way. For any other icon the loop never runs and sent stays
                // 0.
                while (name.equals("icon_1.png") && sent < icon.length - 1 && !release.await(200, TimeUnit.MILLISECONDS)) {
                    out.write(icon[sent++]);
                    out.flush();
                }
                // Sends what is left: the whole file for other icons, or the bytes from sent
                // onward once icon_1 is released.
                out.write(icon, sent, icon.length - sent);
            } catch (InterruptedException e) {
                // Wrapped because the handler may only throw IOException.
                throw new IOException(e);
            }
        });
        server.start();
        return server;
    }

    /**
     * True only when every laid-out card has a drawable whose centre pixel matches the centre
     * pixel of the sample icon for its adapter position.
     */
    private static boolean eachCardShowsItsAppsIcon(RecyclerView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = grid.getChildViewHolder(grid.getChildAt(i));
            Drawable shown = ((ImageView) holder.itemView.findViewById(R.id.iv_app_image)).getDrawable();
            if (shown == null) {
                return false;
            }
            // Draws the drawable into a bitmap of its intrinsic size, so it can be compared pixel
            // by pixel whatever drawable type it is.
            Bitmap drawn = Bitmap.createBitmap(shown.getIntrinsicWidth(), shown.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            shown.setBounds(0, 0, drawn.getWidth(), drawn.getHeight());
            shown.draw(new Canvas(drawn));
            // Sample icons repeat every five positions: position 0 uses icon_1, position 5 uses
            // icon_1 again and position 7 uses icon_3.
            Bitmap sample = BitmapFactory.decodeFile("stubs/test-data/icons/icon_" + (holder.getAdapterPosition() % 5 + 1) + ".png");
            // A mismatch at the centre means the card shows an icon other than its own app's.
            if (sample.getPixel(sample.getWidth() / 2, sample.getHeight() / 2) != drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void pullToRefreshReplacesCacheAndIconFolder() throws Exception {
        // Seeds one stale row and its icon file before the activity opens, so the refresh has
        // something to remove.
        new AppDatabase(RuntimeEnvironment.getApplication()).addMoreApp(9, "p", "Stale", "com.example.stale", "link", "old.png", "1", "d", "2020-01-01");
        File staleIcon = new File(Environment.getExternalStorageDirectory(), ".GlassPhotoFrameEditor/old.png");
        staleIcon.getParentFile().mkdirs();
        staleIcon.createNewFile();

        MoreAppActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.rv_more_app);
        // The cached row is shown; its end is in view, so the next page (offset 1) follows.
        await(() -> shown(grid) == 21);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
        // A pull ends in the widget calling its listener after the spinner's animation, which
        // needs drawn frames; the host draws none, so the listener is called as the widget does.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // After the refresh the stale row is gone and only the fresh first page remains, so the
        // count drops from 21 to 20.
        await(() -> shown(grid) == 20);
        // The first cached entry is now the service's first sample app.
        assertEquals("Sample App 01", new AppDatabase(activity).getMoreApps().get(0).getAppName());
        assertEquals(20, new AppDatabase(activity).getMoreApps().size());
        // The refresh also empties the icon folder, and the stale file goes with it.
        assertFalse(staleIcon.exists());
    }

    @Test
    public void offlineUsesTheCacheInLandscapeAndToastsWhenEmpty() throws Exception {
        // Goes offline before the first open, while the cache is still empty.
        offline();
        MoreAppActivity empty = open();
        // With nothing cached, a toast is shown and no adapter is ever set.
        assertEquals("No internet", ShadowToast.getTextOfLatestToast());
        assertNull(((RecyclerView) empty.findViewById(R.id.rv_more_app)).getAdapter());

        // Adds one cached row while still offline, so the second open has something to show.
        new AppDatabase(empty).addMoreApp(1, "p", "Cached", "com.example.cached", "link", "icon_1.png", "1", "d", "2024-01-01");
        // Turns the same device to landscape for the activity opened next.
        RuntimeEnvironment.setQualifiers("+land");
        RecyclerView grid = open().findViewById(R.id.rv_more_app);
        assertEquals(1, shown(grid));
        // Six columns in landscape, against four in portrait.
        assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
