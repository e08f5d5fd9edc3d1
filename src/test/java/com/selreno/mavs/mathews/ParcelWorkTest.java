/*
 * Exercises the parcel work screen inside MainActivity, reached from the packaged map through the
 * parcel search for MAT-0000. Tests draw on PdfMarkupView with synthetic touches and switch
 * between the property card and the form templates. They capture photos through a faked camera
 * result, then finish and sync the parcel. Results are checked in the draft's submission.json, the
 * parcel cache, the status store, and for sync, the files and row held by the local server.
 * metadata() reads only the first pending metadata file, so each test keeps to one draft.
 */
package com.selreno.mavs.mathews;

import static com.selreno.mavs.mathews.TestSupport.click;
import static com.selreno.mavs.mathews.TestSupport.screenText;
import static com.selreno.mavs.mathews.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The parcel work screen: markup, forms, photos, finishing, sync and the sync details.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelWorkTest {
    @Rule
    public final TestSupport.Host host = new TestSupport.Host();

    /** The map, then MAT-0000's work screen through the search, with its two-page record card. */
    private ActivityController<MainActivity> openParcel(boolean offline, boolean templates) throws Exception {
        // MAT-0000 gets a two-page record card and each template gets one page, matching the Page
        // n of m labels checked below.
        TestSupport.writePdf(new File(AppConfig.pdfDirectory(), "MAT-0000.pdf"), 2);
        if (templates) {
            TestSupport.writePdf(new File(AppConfig.templateDirectory(), AppConfig.NEW_CONSTRUCTION_TEMPLATE), 1);
            TestSupport.writePdf(new File(AppConfig.templateDirectory(), AppConfig.MOBILE_HOME_TEMPLATE), 1);
        }
        ActivityController<MainActivity> controller = FieldMapTest.openPackagedMap(offline);
        MainActivity activity = controller.get();
        // Search Parcel is clicked before and after typing; the EditText filled in is the one
        // present after the first click.
        click(activity, "Search Parcel");
        TestSupport.find(activity, EditText.class, null).setText("MAT-0000");
        click(activity, "Search Parcel");
        click(activity, "Open parcel");
        assertTrue(screenText(activity).contains("Page 1 of 2"));
        return controller;
    }

    private static void stroke(MainActivity activity) {
        PdfMarkupView pdf = TestSupport.find(activity, PdfMarkupView.class, null);
        // A view that has not been laid out has zero width, so it is given a 300 by 400 box before
        // touches are sent.
        if (pdf.getWidth() == 0) pdf.layout(0, 0, 300, 400);
        // With ACTION_DOWN 0, ACTION_UP 1 and ACTION_MOVE 2, the loop sends down at y 60, move at
        // y 140 and up at y 100, all at x 80. That makes one short stroke.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            TestSupport.pointers(pdf, action, 80, 60 + action * 40);
        }
    }

    private static JSONObject metadata() throws Exception {
        File file = new LocalWorkStore().pendingMetadataFiles().get(0);
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void workScreenMarksUpSavesSwitchesFormsKeepsFieldsAndBackReturnsToMap() throws Exception {
        ActivityController<MainActivity> controller = openParcel(true, true);
        MainActivity activity = controller.get();
        // The stroke goes on page 2. Each Save Draft writes the PDF of the form currently shown,
        // named after the parcel and the form.
        click(activity, "Next page");
        assertTrue(screenText(activity).contains("Page 2 of 2"));
        stroke(activity);
        click(activity, "Save Draft");
        assertEquals("Saved locally: MAT-0000_worked.pdf", ShadowToast.getTextOfLatestToast());
        click(activity, "New construction form");
        assertTrue(screenText(activity).contains("Page 1 of 1"));
        click(activity, "Save Draft");
        assertEquals("Saved locally: MAT-0000_new_construction.pdf", ShadowToast.getTextOfLatestToast());
        click(activity, "Mobile home form");
        assertEquals("Mobile home form opened.", ShadowToast.getTextOfLatestToast());
        click(activity, "Property card");
        assertEquals("Property card opened.", ShadowToast.getTextOfLatestToast());
        assertTrue(screenText(activity).contains("Page 1 of 2"));

        // Notes, Vacant, the Yes answer saved as at_home, and a land observation are entered, and
        // pause then resume saves them. The checkbox label Wet is stored as the value wet under
        // land_issue.
        TestSupport.find(activity, EditText.class, null).setText("Porch rebuilt");
        TestSupport.find(activity, CheckBox.class, "Vacant").setChecked(true);
        click(activity, "Yes");
        click(activity, "Land +");
        AlertDialog land = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        TestSupport.find(land.getWindow().getDecorView(), CheckBox.class, "Wet").setChecked(true);
        land.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();

        JSONObject saved = metadata();
        assertEquals("Porch rebuilt", saved.getString("notes"));
        assertTrue(saved.getBoolean("vacant"));
        assertTrue(saved.getBoolean("at_home"));
        assertEquals("[\"wet\"]", saved.getJSONObject("field_observations").getJSONObject("land").getJSONArray("land_issue").toString());
        assertTrue(saved.getString("new_construction_pdf").endsWith("MAT-0000_new_construction.pdf"));
        // Back from the work screen returns to the map, recognised by its location button.
        activity.onBackPressed();
        assertTrue(screenText(activity).contains("Zoom to Current Location"));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void verticalStrokeThroughTheWindowIsDrawnWholeAndDoesNotScrollTheWorkScreen() throws Exception {
        MainActivity activity = openParcel(true, true).get();
        shadowOf(Looper.getMainLooper()).idle();
        PdfMarkupView pdf = TestSupport.find(activity, PdfMarkupView.class, null);
        ScrollView screen = TestSupport.find(activity, ScrollView.class, null);
        int[] at = new int[2];
        pdf.getLocationInWindow(at);
        // Touches start at the page's horizontal centre, three quarters down. They are dispatched
        // through the activity, so the ScrollView sees them too.
        float x = at[0] + pdf.getWidth() / 2f;
        float y = at[1] + pdf.getHeight() * 0.75f;
        long now = SystemClock.uptimeMillis();
        // Eleven events, 10 ms apart, each move up 20 pixels, 200 in all. The screen must not
        // scroll, and the first stroke on page 0 must keep all 11 points, down and up included.
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(now, now + step * 10, action, x, y - step * 20, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        assertEquals(0, screen.getScrollY());
        // The private strokes map is read by reflection; it is keyed by page index, each entry a
        // list of strokes.
        Map<Integer, List<?>> strokes = ReflectionHelpers.getField(pdf, "strokes");
        assertEquals(11, ((List<?>) ReflectionHelpers.getField(strokes.get(0).get(0), "points")).size());
    }

    @Test
    public void missingTemplateLeavesSaveDraftOnThePropertyCard() throws Exception {
        // Without templates the form switch fails with a toast and the property card stays open.
        // Its draft records new_construction_pdf as an empty string.
        MainActivity activity = openParcel(true, false).get();
        stroke(activity);
        click(activity, "New construction form");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Template missing"));
        click(activity, "Save Draft");
        assertEquals("Saved locally: MAT-0000_worked.pdf", ShadowToast.getTextOfLatestToast());
        assertEquals("", metadata().getString("new_construction_pdf"));
    }

    private static File pendingPhoto(Context context) {
        // The pending capture path lives in shared preferences, so a recreated activity can still
        // find the file the camera was told to write.
        return new File(context.getSharedPreferences("mavs_camera_pending", Context.MODE_PRIVATE).getString("pending_photo_path", ""));
    }

    private static void cameraResult(MainActivity activity, int resultCode) {
        // Calls onActivityResult directly with request code 4102 and no data Intent, as a
        // returning camera would.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 4102),
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, null));
    }

    private static void capture(MainActivity activity) throws Exception {
        // The photo button's label ends with the current photo count, so the count is read from
        // the saved metadata to build the label.
        click(activity, "Photo \u00b7 " + metadata().getJSONArray("photos").length());
    }

    private static void writeJpeg(File file) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 8 bitmap compressed at quality 90 gives a small file that decodes as a real
        // JPEG.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Files.write(file.toPath(), jpeg.toByteArray());
    }

    @Test
    public void photoResultJoinsTheDraftAfterRecreationAndBadCapturesAreCleared() throws Exception {
        MainActivity activity = openParcel(true, false).get();
        click(activity, "Save Draft");
        click(activity, "Finish Parcel");
        capture(activity);
        // The capture request carries an output URI from this app's FileProvider. The JPEG is then
        // written where the saved path points.
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("com.selreno.mavs.mathews.fileprovider", ((android.net.Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        writeJpeg(pendingPhoto(activity));

        // A fresh activity receives the result, so the capture survives recreation. The photo is
        // named with the parcel id and a two-digit sequence number.
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup().get();
        cameraResult(recreated, Activity.RESULT_OK);
        assertEquals("Photo saved locally: MAT-0000_01.jpg", ShadowToast.getTextOfLatestToast());
        assertTrue(screenText(recreated).contains("Photo \u00b7 1"));
        assertTrue(metadata().getJSONArray("photos").getString(0).endsWith("photos/MAT-0000_01.jpg"));

        capture(recreated);
        // A capture whose file is not a JPEG is deleted and not added, so the draft keeps one
        // photo.
        File bad = pendingPhoto(recreated);
        Files.write(bad.toPath(), "not a jpeg".getBytes(StandardCharsets.US_ASCII));
        cameraResult(recreated, Activity.RESULT_OK);
        assertEquals("Camera cancelled or photo not saved.", ShadowToast.getTextOfLatestToast());
        assertFalse(bad.exists());
        assertEquals(1, metadata().getJSONArray("photos").length());

        // The recreated activity holds no parcels, so finishing there leaves the cache as it was.
        click(recreated, "Finish Parcel");
        // Finishing again does not queue a second draft, so the pending count stays at 1.
        assertEquals("Parcel saved locally. Pending sync: 1", ShadowToast.getTextOfLatestToast());
        Models.ParcelDataset cached = new LocalParcelCache().load();
        // The cache still holds the packaged project and the completed flag set by the first
        // finish.
        assertEquals("Mathews 2026 Reassessment", cached.project.name);
        assertTrue(cached.parcels.get(0).completed);
    }

    @Test
    public void finishQueuesTheParcelAndMarksItCompleteInTheCache() throws Exception {
        MainActivity activity = openParcel(true, false).get();
        // Finishing stamps worked_at, adds one to the status store's pending count and marks the
        // parcel completed in the cache.
        click(activity, "Finish Parcel");
        assertEquals("Parcel saved locally. Pending sync: 1", ShadowToast.getTextOfLatestToast());
        assertFalse(metadata().getString("worked_at").isEmpty());
        assertEquals(1, new LocalStatusStore(activity).pendingSyncCount());
        Models.ParcelRecord first = new LocalParcelCache().load().parcels.get(0);
        assertEquals("MAT-0000", first.parcelId);
        assertTrue(first.completed);
    }

    @Test
    public void syncUploadsWorkedPdfPhotoAndFormThenInsertsTheSubmission() throws Exception {
        host.startStub();
        MainActivity activity = openParcel(false, true).get();
        // Signs in to the local server so the sync has a session, whose user id later appears as
        // submitted_by.
        new SupabaseClient(new SecureTokenStore(activity)).signIn("assessor@example.com", "field-pass-1");
        // Opening the new construction form and returning to the property card leaves a form PDF.
        // It is uploaded with the worked PDF and the photo.
        click(activity, "New construction form");
        click(activity, "Property card");
        capture(activity);
        writeJpeg(pendingPhoto(activity));
        cameraResult(activity, Activity.RESULT_OK);
        click(activity, "Finish Parcel");
        String uuid = metadata().getString("client_uuid");
        click(activity, "Sync Pending Work");
        waitFor(() -> "Sync complete: 1 submission(s)".equals(ShadowToast.getTextOfLatestToast()));

        // Uploads are stored by kind, then project, parcel and submission uuid. Forms go under
        // forms/<form name>/, and photos go in their own tree.
        File uploaded = new File(System.getProperty("mavs.stub.storage"), "worked/proj-mathews-2026/parcel/MAT-0000/submission/" + uuid);
        assertTrue(new File(uploaded, "MAT-0000_worked.pdf").isFile());
        assertTrue(new File(uploaded, "forms/new_construction/MAT-0000_new_construction.pdf").isFile());
        assertTrue(new File(System.getProperty("mavs.stub.storage"), "photos/proj-mathews-2026/parcel/MAT-0000/submission/" + uuid + "/photos/MAT-0000_01.jpg").isFile());
        assertTrue(new LocalWorkStore().pendingMetadataFiles().isEmpty());

        // The submission row is read back through the server's REST path using the stored access
        // token.
        HttpURLConnection rows = (HttpURLConnection) new URL(System.getProperty("mavs.supabase.url") + "/rest/v1/submissions").openConnection();
        rows.setRequestProperty("Authorization", "Bearer " + new SecureTokenStore(activity).accessToken());
        JSONArray submissions = new JSONArray(new String(rows.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(1, submissions.length());
        JSONObject row = submissions.getJSONObject(0);
        // parcel_id holds the parcel's row id, not its parcel number. The manifest lists the three
        // uploaded files.
        assertEquals("row-0", row.getString("parcel_id"));
        assertEquals("user-assessor-1", row.getString("submitted_by"));
        assertEquals(1, row.getInt("photo_count"));
        assertEquals(3, row.getJSONObject("file_manifest").getJSONArray("files").length());
        assertEquals("1", row.getString("parcel_region_code"));
    }

    @Test
    public void syncDetailsListPendingRowsFailedAttemptsAndLastStatus() throws Exception {
        new SecureTokenStore(RuntimeEnvironment.getApplication()).save("a", "r", Long.MAX_VALUE / 2, "user-assessor-1");
        // The client is pointed at a local address instead of the server, so the sync of the
        // finished parcel fails.
        System.setProperty("mavs.supabase.url", "http://127.0.0.1:9");
        MainActivity activity = openParcel(false, false).get();
        click(activity, "Finish Parcel");
        click(activity, "Sync Pending Work");
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Sync failed"));
        click(activity, "Sync details");
        String details = screenText(activity);
        // Sync details show the pending row with its worked PDF and photo count, the failed
        // attempt, the last status, and that no receipts exist yet. The draft stays pending.
        assertTrue(details.contains("MAT-0000 - Worked PDF: MAT-0000_worked.pdf - Photos: 0"));
        assertTrue(details.contains("MAT-0000 - 1 failed attempt(s)"));
        assertTrue(details.contains("Current status: Last sync"));
        assertTrue(details.contains("failed - Synced 0, failed 1"));
        assertTrue(details.contains("No sync receipts found yet."));
        List<File> pending = new LocalWorkStore().pendingMetadataFiles();
        assertEquals(1, pending.size());
    }
}
