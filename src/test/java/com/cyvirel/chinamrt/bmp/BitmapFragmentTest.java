/*
 * Robolectric tests of the map screen: WelcomeActivity with its BitmapFragment and MenuAdapter. A
 * MockWebServer, reached through the JVM's HTTP proxy properties, answers the request for the
 * downloaded map. The tests cover choosing a map from the menu or by action code, row highlighting
 * and colours, and locking gestures. They also cover the stored map coming back on restart and
 * from preferences. Download cases include caching and reuse from the cache, a download that
 * outlives the screen, no network, an HTTP error, an undecodable body and a refused connection.
 * Background work is awaited by polling while the main looper is idled.
 */
package com.cyvirel.chinamrt.bmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvirel.chinamrt.CommonUtils;
import com.cyvirel.chinamrt.R;
import com.cyvirel.chinamrt.bmp.data.MapTypeData;
import com.cyvirel.chinamrt.func.viewer.ImageCache;
import com.cyvirel.chinamrt.welcome.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class BitmapFragmentTest {
    private ActivityController<WelcomeActivity> controller;
    private WelcomeActivity activity;
    private BitmapFragment fragment;
    private String[] titles;
    private MockWebServer server;
    /**
     * The proxy settings from before the test, put back afterwards.
     */
    private String proxyHost;
    private String proxyPort;

    // The map server: the downloaded maps' URLs reach it through the JVM's proxy settings.
    @Before
    public void serveMaps() throws IOException {
        // Each test gets a new server and queues the responses it needs before it selects the
        // downloadable map.
        server = new MockWebServer();
        server.start();
        proxyHost = System.getProperty("http.proxyHost");
        proxyPort = System.getProperty("http.proxyPort");
        // Plain HTTP requests then go to the server as a proxy, whatever host they name, so the
        // map's URL needs no change.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServing() throws IOException {
        // System.setProperty rejects a null value, so a property that was unset before is cleared
        // instead.
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
        server.shutdown();
    }

    private static void restore(String key, String value) {
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible, so the fragment is
        // attached by the time it is looked up.
        controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        activity = controller.get();
        fragment = (BitmapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        titles = activity.getResources().getStringArray(R.array.maptype_mrt);
    }

    private View row(MenuAdapter adapter, int position) {
        // No recycled view is passed, so the new row reflects the adapter's current selection.
        return adapter.getView(position, null, new ListView(activity));
    }

    private int background(View row) {
        return ((ColorDrawable) row.findViewById(R.id.LinearLayout1).getBackground()).getColor();
    }

    private int textColor(View row) {
        return ((TextView) row.findViewById(R.id.tv_title)).getCurrentTextColor();
    }

    private boolean gesturesOn() {
        return fragment.imageView.isPanEnabled() && fragment.imageView.isZoomEnabled();
    }

    /**
     * Idles first so that a pending rebuild of the options menu has run before the item is
     * checked.
     */
    private boolean visible(int item_id) {
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        return menu.findItem(item_id).isVisible();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds, and idles the main looper each time so
        // that results posted from background threads run. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void choosingAMapFromTheMenuShowsItAndHighlightsItsRow() throws Exception {
        start();
        ListView menu = activity.findViewById(R.id.lv_menu);
        // The click goes through the activity's listener to the fragment.
        menu.performItemClick(null, 1, 1);
        // The bundled Shanghai map is 240 pixels wide; the loading placeholder is 64.
        waitFor(() -> fragment.imageView.getSWidth() == 240);

        assertEquals(1, BitmapFragment.mapType);
        assertTrue(title().endsWith(titles[1]));
        assertTrue(gesturesOn());
        MenuAdapter adapter = (MenuAdapter) menu.getAdapter();
        // The selected row gets the select colour with black text; the other rows keep a black
        // background with their map colour as the text colour.
        assertEquals(activity.getColor(R.color.map_menu_select), background(row(adapter, 1)));
        assertEquals(Color.BLACK, textColor(row(adapter, 1)));
        assertEquals(Color.BLACK, background(row(adapter, 0)));
        assertEquals(Color.parseColor(MapTypeData.getColors().get(0)), textColor(row(adapter, 0)));
    }

    @Test
    public void menuRowsShowMarksAndFallBackToWhiteForAMalformedColour() {
        start();
        ArrayList<String> colors = MapTypeData.getColors();
        String kept = colors.get(0);
        // The static colour list is shared and changed in place, so the finally block puts the
        // value back for later tests.
        colors.set(0, "#nothex");
        try {
            // With the malformed colour, row 0 gets white text. The title at position 1 carries
            // the escaped mark character, matching markFlags, while row 0 has no mark.
            MenuAdapter adapter = new MenuAdapter(activity, new ArrayList<>(Arrays.asList(titles)), 1, -1);
            assertEquals(Color.WHITE, textColor(row(adapter, 0)));
            assertEquals(titles[0], adapter.getItem(0));
            assertEquals("\u263a" + titles[1], adapter.getItem(1));
        } finally {
            colors.set(0, kept);
        }
    }

    @Test
    public void anOutOfRangeMapIndexSelectsTheFirstMap() {
        start();
        // Choosing map 1 first means the out-of-range index has to move the map back to 0 rather
        // than leave an initial 0 untouched.
        fragment.onAction(7340802, 1);
        fragment.onAction(7340802, titles.length);
        assertEquals(0, BitmapFragment.mapType);
        assertTrue(title().endsWith(titles[0]));
    }

    @Test
    public void lockAndUnlockFromTheOptionsMenu() {
        start();
        // At first only the lock item is visible. Each click swaps which item shows and shows a
        // toast with the matching text.
        assertTrue(visible(R.id.action_lock));
        assertFalse(visible(R.id.action_unlock));

        shadowOf(activity).clickMenuItem(R.id.action_lock);
        assertFalse(fragment.imageView.isPanEnabled());
        assertFalse(fragment.imageView.isZoomEnabled());
        assertEquals(activity.getString(R.string.lock), ShadowToast.getTextOfLatestToast());
        assertFalse(visible(R.id.action_lock));
        assertTrue(visible(R.id.action_unlock));

        shadowOf(activity).clickMenuItem(R.id.action_unlock);
        assertTrue(gesturesOn());
        assertEquals(activity.getString(R.string.unlock), ShadowToast.getTextOfLatestToast());
        assertTrue(visible(R.id.action_lock));
        assertFalse(visible(R.id.action_unlock));
    }

    @Test
    public void lockAndUnlockActions() {
        start();
        // Action codes 7340804 and 7340805 give the same gesture changes as the menu items.
        fragment.onAction(7340804, 0);
        assertFalse(fragment.imageView.isPanEnabled() || fragment.imageView.isZoomEnabled());
        fragment.onAction(7340805, 0);
        assertTrue(gesturesOn());
    }

    @Test
    public void aNewStartShowsTheMapSavedOnStop() {
        start();
        fragment.onAction(7340802, 1);
        // The next start must show map 1 again, both in the title and in the menu highlight.
        controller.pause().stop().destroy();

        start();
        assertEquals(1, BitmapFragment.mapType);
        assertTrue(title().endsWith(titles[1]));
        MenuAdapter adapter = (MenuAdapter) ((ListView) activity.findViewById(R.id.lv_menu)).getAdapter();
        assertEquals(activity.getColor(R.color.map_menu_select), background(row(adapter, 1)));
    }

    @Test
    public void reloadingTheStoredMapFallsBackToTheFirstWhenOutOfRange() {
        start();
        // The map_type preference is written directly. Action 7340803 then reloads it, keeping 2
        // but replacing titles.length, one past the last map, with 0.
        CommonUtils.putIntPref(activity, "map_type", 2);
        fragment.onAction(7340803, 0);
        assertEquals(2, BitmapFragment.mapType);

        CommonUtils.putIntPref(activity, "map_type", titles.length);
        fragment.onAction(7340803, 0);
        assertEquals(0, BitmapFragment.mapType);
    }

    private static Buffer png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of the given size, encoded as PNG with the JDK's ImageIO, becomes the
        // response body.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return new Buffer().write(out.toByteArray());
    }

    private boolean progressHidden() {
        return activity.findViewById(R.id.progressBar).getVisibility() == View.GONE;
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void aDownloadedMapIsShownCachedAndServedFromTheCacheNextTime() throws Exception {
        // Only one response is queued, so when map 2 is chosen again it has to come from the
        // cache, and the request count of 1 confirms this.
        server.enqueue(new MockResponse().setBody(png(12, 9)));
        start();
        fragment.onAction(7340802, 2);
        // Gestures stay off until the downloaded map is shown.
        assertFalse(fragment.imageView.isPanEnabled());
        waitFor(() -> fragment.imageView.getSWidth() == 12);
        waitFor(() -> ImageCache.loadBitmap(activity, MapTypeData.getImageUrl(2), false) != null);
        assertTrue(gesturesOn());
        assertTrue(progressHidden());
        assertTrue(title().endsWith(titles[2]));
        // The title has no '*' until the unlock action at the end, after which it ends with '*'
        // and the map title.
        assertFalse(title().contains("*"));

        View downloaded = fragment.imageView;
        ViewGroup parent = (ViewGroup) downloaded.getParent();
        int index = parent.indexOfChild(downloaded);
        fragment.onAction(7340802, 0);
        fragment.onAction(7340802, 2);
        // Choosing map 2 again puts a new image view in the same parent at the same index, still
        // laid out above the ad view.
        assertNotSame(downloaded, fragment.imageView);
        assertSame(parent, fragment.imageView.getParent());
        assertEquals(index, parent.indexOfChild(fragment.imageView));
        assertEquals(R.id.adView, ((RelativeLayout.LayoutParams) fragment.imageView.getLayoutParams()).getRule(RelativeLayout.ABOVE));
        assertEquals(12, fragment.imageView.getSWidth());
        assertTrue(gesturesOn());
        assertEquals(1, server.getRequestCount());
        fragment.onAction(7340805, 0);
        assertTrue(title().endsWith("*" + titles[2]));
    }

    @Test
    public void aDownloadThatEndsAfterTheScreenIsLeftIsStillCached() throws Exception {
        // The headers arrive a second late, so the activity is destroyed while the request is
        // still open.
        server.enqueue(new MockResponse().setBody(png(12, 9)).setHeadersDelay(1, TimeUnit.SECONDS));
        start();
        fragment.onAction(7340802, 2);
        controller.pause().stop().destroy();
        // The bitmap still reaches the cache after the screen is gone.
        waitFor(() -> ImageCache.loadBitmap(activity, MapTypeData.getImageUrl(2), false) != null);
        // Runs any work the download posted to the main thread, now that the activity is
        // destroyed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutNetworkNoMapIsRequested() {
        start();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the result is an alert with the no-connection text, no request
        // and a hidden progress bar.
        shadowOf(manager).setActiveNetworkInfo(null);
        fragment.onAction(7340802, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.no_internet_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, server.getRequestCount());
        assertTrue(progressHidden());
    }

    @Test
    public void anHttpErrorShowsItsStatusMessage() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        start();
        fragment.onAction(7340802, 2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && progressHidden());
        // The dialog puts the unknown-error string and the response's reason phrase on two lines;
        // MockWebServer gives a 404 the reason "Client Error".
        assertEquals(activity.getString(R.string.unknown_error) + "\nClient Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aBodyThatDoesNotDecodeIsNeitherShownNorCached() throws Exception {
        server.enqueue(new MockResponse().setBody("not a map"));
        start();
        fragment.onAction(7340802, 2);
        // The test waits for the request and the hidden progress bar. The map stays locked and
        // nothing is cached.
        waitFor(() -> server.getRequestCount() == 1 && progressHidden());
        assertFalse(fragment.imageView.isPanEnabled());
        assertNull(ImageCache.loadBitmap(activity, MapTypeData.getImageUrl(2), false));
    }

    @Test
    public void aFailedConnectionShowsTheUnknownErrorToast() throws Exception {
        // Shutting the server down first closes the proxy port, so the connection fails. The toast
        // starts with the unknown-error string and a line break, followed by the failure's
        // message.
        server.shutdown();
        start();
        fragment.onAction(7340802, 2);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && progressHidden());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.unknown_error) + "\n"));
    }
}
