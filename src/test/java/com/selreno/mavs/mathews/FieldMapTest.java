/*
 * Drives MainActivity under Robolectric through project choice, the parcel cache written after a
 * project load, opening the map from the packaged dataset while offline, back navigation, map
 * drawing and touch gestures, and parcel search. Tests that need server data call host.startStub
 * first and sign in through SupabaseClient before building the activity; map tests instead use
 * openPackagedMap, which writes a long-lived session straight into SecureTokenStore. Field
 * readiness comes from TestSupport.readyTablet and writeReadyStatus, and a test that skips them
 * sees the not-ready home screen. Screens are checked by rendered text and driven by clicks on
 * labels, with waitFor polling for background work.
 */
package com.selreno.mavs.mathews;

import static com.selreno.mavs.mathews.TestSupport.click;
import static com.selreno.mavs.mathews.TestSupport.screenText;
import static com.selreno.mavs.mathews.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Project selection, the cached and packaged datasets, the parcel map and parcel search.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldMapTest {
    @Rule
    public final TestSupport.Host host = new TestSupport.Host();

    /**
     * Signs in before the activity exists, so the session is already in the application's private
     * preferences when the activity starts.
     */
    private MainActivity signedIn() throws Exception {
        new SupabaseClient(new SecureTokenStore(RuntimeEnvironment.getApplication())).signIn("assessor@example.com", "field-pass-1");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void selectProjectPicksAmongSeveralCachesParcelsAndRegionsAndStaysHomeWhenNotReady() throws Exception {
        host.startStub();
        MainActivity activity = signedIn();
        waitFor(() -> screenText(activity).contains("Select Mathews project"));
        click(activity, "Select Mathews project");
        // Two projects are listed and the Gloucester one is absent, because the project query
        // filters on the configured county.
        waitFor(() -> screenText(activity).contains("2 available"));
        assertFalse(screenText(activity).contains("Gloucester"));
        click(activity, "Mathews 2026 Reassessment - Mathews");
        // No readyTablet call here, so the home screen stays NOT READY FOR FIELD even after the
        // cache is written.
        waitFor(() -> AppConfig.parcelCacheFile().isFile() && screenText(activity).contains("Validate Field Package"));
        assertTrue(screenText(activity).contains("NOT READY FOR FIELD"));

        JSONObject cache = new JSONObject(new String(Files.readAllBytes(AppConfig.parcelCacheFile().toPath())));
        assertEquals("proj-mathews-2026", cache.getJSONObject("project").getString("id"));
        // Four parcels and regions 1 and 2 come from the default seed; the third parcel's missing
        // region stays a JSON null, not a string.
        assertEquals(4, cache.getJSONArray("parcels").length());
        assertEquals("[\"1\",\"2\"]", cache.getJSONArray("user_regions").toString());
        assertTrue(cache.getJSONArray("parcels").getJSONObject(2).isNull("region_code"));
    }

    @Test
    public void singleProjectLoadsEveryPageOfParcelsAndOpensTheMapWhenReady() throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File("stubs/seed.json").toPath())));
        JSONObject tables = seed.getJSONObject("tables");
        // With a single project the test expects selection to go straight to the map, with no list
        // to pick from.
        tables.put("projects", new JSONArray().put(tables.getJSONArray("projects").get(0)));
        // 10001 parcels on that project force eleven REST pages of up to 1000 rows, the last
        // holding one row, so stopping after any earlier page fails the counts below.
        JSONArray parcels = TestSupport.dataset(10001).getJSONArray("parcels");
        for (int i = 0; i < parcels.length(); i++) parcels.getJSONObject(i).put("project_id", "proj-mathews-2026");
        tables.put("parcels", parcels);
        File seedFile = File.createTempFile("seed", ".json");
        Files.write(seedFile.toPath(), seed.toString().getBytes());
        host.startStub(seedFile);
        // Marks the tablet ready before the activity starts, so the loaded project opens the map
        // instead of home.
        TestSupport.readyTablet();
        TestSupport.writeReadyStatus();
        MainActivity activity = signedIn();
        waitFor(() -> screenText(activity).contains("Select Mathews project"));
        click(activity, "Select Mathews project");
        waitFor(() -> screenText(activity).contains("Zoom to Current Location"));
        assertTrue(screenText(activity).contains("Ready to work - 10001 parcels"));
        assertEquals(10001, new LocalParcelCache().load().parcels.size());
    }

    /** A tablet that is field ready, with only the packaged dataset, on the map. */
    static ActivityController<MainActivity> openPackagedMap(boolean offline) throws Exception {
        TestSupport.readyTablet();
        TestSupport.writeReadyStatus();
        // The packaged 10000-parcel dataset is the only parcel source; no project is loaded from
        // the server.
        TestSupport.write(AppConfig.parcelPackageFile(), TestSupport.dataset(10000).toString());
        // An expiry of Long.MAX_VALUE / 2 seconds keeps bearer() from ever refreshing, and the
        // stored user id makes the auth user lookup unnecessary.
        new SecureTokenStore(RuntimeEnvironment.getApplication()).save("a", "r", Long.MAX_VALUE / 2, "user-assessor-1");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network puts the app offline, matching the "Offline" status checked
        // by callers.
        if (offline) shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> screenText(activity).contains("READY TO WORK"));
        click(activity, "Open cached field map");
        waitFor(() -> screenText(activity).contains("Zoom to Current Location"));
        return controller;
    }

    @Test
    public void cachedMapOpensOfflineFromThePackagedDataset() throws Exception {
        MainActivity activity = openPackagedMap(true).get();
        assertTrue(screenText(activity).contains("Offline - 0 pending sync"));
        assertTrue(screenText(activity).contains("Ready to work - 10000 parcels"));
        // The packaged data is used in place; opening it writes no parcel cache file.
        assertFalse(AppConfig.parcelCacheFile().exists());
    }

    @Test
    public void backGoesFromTheMapToHomeAndThenLeavesTheApp() throws Exception {
        MainActivity activity = openPackagedMap(true).get();
        // The first back returns from the map to home without finishing; the second finishes the
        // activity.
        activity.onBackPressed();
        waitFor(() -> screenText(activity).contains("READY TO WORK"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapShowsAerialsPansZoomsLocatesAndOpensTappedParcel() throws Exception {
        // The map centres on the first parcel's centroid at zoom 16; its tile is solid red.
        double lat = 37.4103;
        double lng = -76.2947;
        // Web Mercator at zoom 16: the world is 256 * 2^16 px wide, so x and y are the tile column
        // and row counted from the top left, e.g. x = floor((lng + 180) / 360 * 65536).
        double scale = 256 * Math.pow(2, 16);
        double siny = Math.sin(Math.toRadians(lat));
        int x = (int) (((lng + 180) / 360) * scale / 256);
        int y = (int) ((0.5 - Math.log((1 + siny) / (1 - siny)) / (4 * Math.PI)) * scale / 256);
        Bitmap red = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        AppConfig.mbtilesFile().getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(AppConfig.mbtilesFile(), null)) {
            db.execSQL("create table tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
            ContentValues row = new ContentValues();
            row.put("zoom_level", 16);
            row.put("tile_column", x);
            // MBTiles rows count from the bottom, so the top-down row y is flipped to 2^16 - 1 -
            // y.
            row.put("tile_row", (1 << 16) - 1 - y);
            row.put("tile_data", png.toByteArray());
            db.insert("tiles", null, row);
        }
        MainActivity activity = openPackagedMap(true).get();
        assertTrue(screenText(activity).contains("Offline aerials loaded"));
        MapCanvasView map = TestSupport.find(activity, MapCanvasView.class, null);
        // Lays out a 320 by 470 view when Robolectric has not measured it, so the centre and frame
        // sizes are non-zero.
        if (map.getWidth() == 0) map.layout(0, 0, 320, 470);
        int cx = map.getWidth() / 2;
        int cy = map.getHeight() / 2;
        Bitmap frame = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        // Redraws until the centre pixel is red, since the tile may only appear after background
        // loading.
        waitFor(() -> {
            map.draw(new Canvas(frame));
            return frame.getPixel(cx, cy) == Color.RED;
        });
        // The centre sits 249 px into its tile, so the tile ends 7 px right of it until a drag
        // to the right moves it along.
        assertNotEquals(Color.RED, frame.getPixel(cx + 50, cy));
        // TestSupport.pointers takes the shared y and then one x per pointer; this is a 100 px
        // drag to the right.
        TestSupport.pointers(map, MotionEvent.ACTION_DOWN, cy, cx);
        TestSupport.pointers(map, MotionEvent.ACTION_MOVE, cy, cx + 100);
        TestSupport.pointers(map, MotionEvent.ACTION_UP, cy, cx + 100);
        map.draw(new Canvas(frame));
        assertEquals(Color.RED, frame.getPixel(cx + 50, cy));

        // Before any location update there is no fix, so centring is refused with a toast.
        click(activity, "Zoom to Current Location");
        assertEquals("No GPS fix available yet.", ShadowToast.getTextOfLatestToast());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        // The fix is 0.002 degrees east of the centroid, so centring on it moves the map and the
        // centre pixel becomes the colour drawn for the fix.
        fix.setLongitude(lng + 0.002);
        fix.setTime(System.currentTimeMillis());
        activity.onLocationChanged(fix);
        click(activity, "Zoom to Current Location");
        assertEquals("Centered on current GPS location.", ShadowToast.getTextOfLatestToast());
        map.draw(new Canvas(frame));
        assertEquals(Color.rgb(20, 125, 255), frame.getPixel(cx, cy));

        // A tap on the first parcel's outline centre opens its work screen.
        map.selectParcel(new LocalParcelCache().load().parcels.get(0));
        TestSupport.pointers(map, MotionEvent.ACTION_DOWN, cy, cx);
        TestSupport.pointers(map, MotionEvent.ACTION_UP, cy, cx);
        assertTrue(screenText(activity).contains("Open parcel - MAT-0000"));
    }

    @Test
    public void pinchThenLiftingOneFingerAtATimeNeitherJumpsNorOpensAParcel() throws Exception {
        MainActivity activity = openPackagedMap(true).get();
        MapCanvasView map = TestSupport.find(activity, MapCanvasView.class, null);
        if (map.getWidth() == 0) map.layout(0, 0, 320, 470);
        float cx = map.getWidth() / 2f;
        float cy = map.getHeight() / 2f;
        // Pointer-down and pointer-up for pointer index 1, with the index shifted into the
        // action's pointer-index bits.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int secondUp = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Reads the private centre longitude so the pan can be measured in degrees.
        double lng = ReflectionHelpers.getField(map, "centerLng");
        // Two fingers move 100 px together, the second lifts, and the first then moves 1 px.
        TestSupport.pointers(map, MotionEvent.ACTION_DOWN, cy, cx);
        TestSupport.pointers(map, secondDown, cy, cx, cx + 100);
        TestSupport.pointers(map, MotionEvent.ACTION_MOVE, cy, cx + 100, cx + 200);
        TestSupport.pointers(map, secondUp, cy, cx + 100, cx + 200);
        TestSupport.pointers(map, MotionEvent.ACTION_MOVE, cy, cx + 101);
        TestSupport.pointers(map, MotionEvent.ACTION_UP, cy, cx + 101);
        // One pixel at zoom 16 is 360 / (256 * 2^16), about 0.0000215 degrees of longitude. The
        // centre must move west by one pixel, within a tenth of a pixel. The joint two-finger move
        // and the lift leave it in place, and the remaining finger's last 1 px drag to the right
        // moves the centre west.
        double onePixel = 360 / (256 * Math.pow(2, 16));
        assertEquals(onePixel, lng - (double) ReflectionHelpers.getField(map, "centerLng"), onePixel / 10);
        // A pinch that ends with no move is no tap on the parcel under the first finger.
        TestSupport.pointers(map, MotionEvent.ACTION_DOWN, cy, cx);
        TestSupport.pointers(map, secondDown, cy, cx, cx + 100);
        TestSupport.pointers(map, secondUp, cy, cx, cx + 100);
        TestSupport.pointers(map, MotionEvent.ACTION_UP, cy, cx);
        // Still on the map, so the parcel screen did not open.
        assertTrue(screenText(activity).contains("Zoom to Current Location"));
    }

    @Test
    public void searchFindsByTextAndKeywordAndOpensZoomsAndDirects() throws Exception {
        MainActivity activity = openPackagedMap(true).get();
        click(activity, "Search Parcel");
        EditText query = TestSupport.find(activity, EditText.class, null);
        // Matching ignores case, and the parcel's null region is listed as "(blank)".
        query.setText("mat-0003");
        click(activity, "Search Parcel");
        String results = screenText(activity);
        assertTrue(results.contains("MAT-0003 - 3 Main St - Owner 3"));
        assertTrue(results.contains("Region (blank)"));
        query.setText("complete");
        click(activity, "Search Parcel");
        assertTrue(screenText(activity).contains("No matching parcels found."));

        query.setText("MAT-0002");
        click(activity, "Search Parcel");
        click(activity, "Directions");
        // Directions starts an activity with a navigation URI holding the parcel's coordinates to
        // seven decimals.
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals("google.navigation:q=37.4103000,-76.2927000", directions.getDataString());
        // Zoom to parcel returns to the map, so search is reopened and its field looked up again
        // before Open parcel.
        click(activity, "Zoom to parcel");
        assertTrue(screenText(activity).contains("Zoom to Current Location"));
        click(activity, "Search Parcel");
        TestSupport.find(activity, EditText.class, null).setText("MAT-0002");
        click(activity, "Search Parcel");
        click(activity, "Open parcel");
        assertTrue(screenText(activity).contains("Open parcel - MAT-0002"));
    }
}
