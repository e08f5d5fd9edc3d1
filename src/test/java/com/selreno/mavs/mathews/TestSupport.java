/*
 * Builds the fixtures shared by the app tests. A Host JUnit rule prepares the Robolectric
 * environment and can launch the Python server under stubs/. Other helpers grant device
 * permissions and features, and write package status, parcel datasets, record-card PDFs and
 * templates at the paths AppConfig gives. A last group walks the view tree to read text, find
 * views and click buttons, and synthesizes multi-pointer touch events. waitFor lets tests that
 * start background work pump the main looper until a condition holds.
 */
package com.selreno.mavs.mathews;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared test plumbing: the Supabase stand-in from stubs/, a tablet that passes its checks, and
 * view-tree helpers.
 */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Per test: the host set up as below, and the Supabase stand-in stopped if the test started it.
     */
    static final class Host extends ExternalResource {
        /**
         * The server process this test started, or null; after destroys it so no server outlives
         * its test.
         */
        private Process stub;

        @Override
        protected void before() {
            host();
        }

        @Override
        protected void after() {
            if (stub != null) stub.destroy();
        }

        void startStub(File seed) throws Exception {
            stub = TestSupport.startStub(seed);
        }

        void startStub() throws Exception {
            startStub(new File("stubs/seed.json"));
        }
    }

    /**
     * Starts stubs/supabase_stub.py on a free loopback port and points the client at it.
     */
    private static Process startStub(File seed) throws Exception {
        // Each start gets a fresh temporary folder for the server's storage, also published as the
        // mavs.stub.storage property.
        File storage = Files.createTempDirectory("stub-storage").toFile();
        // Port 0 lets the script pick a free port; stderr is merged into stdout, so the first line
        // read below may be an error message.
        Process process = new ProcessBuilder("python3", new File("stubs/supabase_stub.py").getAbsolutePath(), "0",
                seed.getAbsolutePath(), storage.getAbsolutePath()).redirectErrorStream(true).start();
        // Blocks until the script prints its first line; null means the output closed before
        // anything was written.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null) throw new IllegalStateException("stub did not start");
        System.setProperty("mavs.supabase.url", line.substring(line.indexOf("http://")));
        System.setProperty("mavs.stub.storage", storage.getAbsolutePath());
        return process;
    }

    /**
     * Robolectric's host lists no external storage volume, which Environment.isExternalStorageManager
     * reads; this gives it the primary one. Each test has its own storage folder, so FileProvider's
     * roots, cached for the process, are dropped too.
     */
    static void host() {
        ShadowEnvironment.addExternalDir("emulated");
        // An empty map in place of the private cache makes the next FileProvider lookup rebuild
        // its roots from this test's folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** Grants what the readiness checks ask of the tablet itself. */
    static void readyTablet() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // Registers an activity for ACTION_IMAGE_CAPTURE so that resolving the camera intent finds
        // a handler.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        LocationManager location = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A saved package status that passes every package check. */
    static void writeReadyStatus() throws Exception {
        Models.PackageStatus ready = new Models.PackageStatus(true, true, true, true, 10000, 0, 0, "", true, true, true,
                AppConfig.MIN_FREE_BYTES, true, "Package ready.");
        write(AppConfig.packageStatusFile(), ready.toJson().toString());
    }

    /** A parcel dataset in the cache's shape: count parcels, the first few with geometry. */
    static JSONObject dataset(int count) throws Exception {
        JSONArray parcels = new JSONArray();
        // Parcels lie on a grid 100 wide with 0.001-degree spacing: i = 150 gives lng -76.2950 +
        // 50 × 0.001 = -76.2450 and lat 37.4100 + 1 × 0.001 = 37.4110.
        for (int i = 0; i < count; i++) {
            double lng = -76.2950 + (i % 100) * 0.001;
            double lat = 37.4100 + (i / 100) * 0.001;
            // Every parcel gets a closed 0.0006-degree square, first corner repeated last, inside
            // four levels of brackets; its point is the square's centre, and numbers run MAT-0000,
            // MAT-0001 and so on.
            Models.ParcelRecord parcel = new Models.ParcelRecord("row-" + i, String.format("MAT-%04d", i), i + " Main St",
                    "Owner " + i, lat + 0.0003, lng + 0.0003, new JSONArray("[[[[" + lng + "," + lat + "],[" + (lng + 0.0006) + ","
                    + lat + "],[" + (lng + 0.0006) + "," + (lat + 0.0006) + "],[" + lng + "," + (lat + 0.0006) + "],[" + lng + "," + lat + "]]]]"));
            // Even rows are in region "1", the one listed in user_regions, and odd rows have no
            // region, so half of an even count fall in the user's region.
            parcel.regionCode = i % 2 == 0 ? "1" : null;
            parcels.put(parcel.toJson());
        }
        JSONObject json = new JSONObject();
        json.put("project", new Models.Project("proj-mathews-2026", "Mathews 2026 Reassessment", "Mathews").toJson());
        json.put("parcels", parcels);
        json.put("user_regions", new JSONArray("[\"1\"]"));
        json.put("saved_at", "2026-12-01T12:00:00Z");
        return json;
    }

    /** A data package that passes every package check, with 10,000 record-card PDFs. */
    static void completePackage() throws Exception {
        File tiles = AppConfig.mbtilesFile();
        write(tiles, "tiles");
        // The checksum file uses the sha256sum layout of hash, two spaces and file name, and sits
        // next to the tiles file.
        write(new File(tiles.getParentFile(), AppConfig.MBTILES_SHA256_NAME),
                "ad9243fa6fb22714f45277ba907cb9383a18674fbcdb7b4b05a86929b2d853cd  " + AppConfig.MBTILES_FILE_NAME + "\n");
        write(AppConfig.packageManifestFile(), "{}");
        // Each card holds only a header line and an end marker; the names MAT-0000 to MAT-9999
        // match the parcel numbers from dataset.
        byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        AppConfig.pdfDirectory().mkdirs();
        for (int i = 0; i < 10000; i++) Files.write(new File(AppConfig.pdfDirectory(), String.format("MAT-%04d.pdf", i)).toPath(), pdf);
        // Unlike the cards, the templates are full one-page documents written with PDFBox.
        writePdf(new File(AppConfig.templateDirectory(), AppConfig.NEW_CONSTRUCTION_TEMPLATE), 1);
        writePdf(new File(AppConfig.templateDirectory(), AppConfig.MOBILE_HOME_TEMPLATE), 1);
    }

    static void writePdf(File file, int pages) throws Exception {
        // PDFBox on Android needs its resource loader initialized with a context before it builds
        // documents.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        file.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            // Each new PDPage gets PDFBox's default letter size of 612 by 792 points; save
            // overwrites any file already there.
            for (int i = 0; i < pages; i++) document.addPage(new PDPage());
            document.save(file);
        }
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // The deadline is 30 seconds of wall-clock time; each round idles the main looper so
        // posted work runs, checks the condition, then sleeps 20 ms to let background threads
        // progress.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time; last toast: " + ShadowToast.getTextOfLatestToast());
    }

    static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * Walks depth-first in child order; every TextView, buttons included, adds its text and a
     * newline.
     */
    private static void collectText(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static <T extends View> T find(Activity activity, Class<T> type, String text) {
        T found = find(activity.getWindow().getDecorView(), type, text);
        if (found == null) throw new AssertionError("no " + type.getSimpleName() + " \"" + text + "\" on screen");
        return found;
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        // A null text matches any view of the type; otherwise the view must be a TextView whose
        // text equals text exactly.
        if (type.isInstance(view) && (text == null || (view instanceof TextView && text.equals(((TextView) view).getText().toString())))) {
            return type.cast(view);
        }
        // Parents are checked before their children, and children in order, so the first match
        // found is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** One event with a pointer at each x, all on the row y. */
    static void pointers(View view, int action, float y, float... xs) {
        // Pointer ids are the array indexes, so an event with fewer pointers renumbers them;
        // pointers(view, ACTION_MOVE, 300, 301) sends one pointer, id 0, at (301, 300).
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the action passes through unchanged, so a caller
        // can fold a pointer index into it with ACTION_POINTER_INDEX_SHIFT.
        MotionEvent event = MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Clicks the first Button whose text equals label exactly, failing the test if there is none.
     */
    static void click(Activity activity, String label) {
        find(activity, Button.class, label).performClick();
    }
}
