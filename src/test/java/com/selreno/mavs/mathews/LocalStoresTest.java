/*
 * Checks the on-disk stores the app works from by writing real files and reading them back. A
 * draft goes through LocalWorkStore into a submission.json in its folder and is found again by
 * project and parcel. LocalStatusStore counts that draft, but its count only follows the work
 * store after refreshFromWorkStore. A sync with no worked PDF leaves the draft pending with its
 * error. LocalParcelCache prefers a saved cache and falls back to the packaged dataset.
 * LocalPackageManager names the first failing check and counts PDF problems.
 */
package com.selreno.mavs.mathews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The work store, the status store, the parcel cache and package validation.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStoresTest {
    private final Models.Project project = new Models.Project("proj-1", "Mathews 2026", "Mathews");

    @Test
    public void draftIsSavedFoundAgainAndLoadedWithItsFieldsKeepingSyncKeys() throws Exception {
        LocalWorkStore store = new LocalWorkStore();
        // The region argument is null, so the saved JSON must omit parcel_region_code. The parcel
        // number's space and slash come out as underscores in the folder name MAT_0007_A.
        Models.ParcelRecord parcel = new Models.ParcelRecord("row-7", "MAT 0007/A", "7 Main St", "Owner", 37.4, -76.3, null);
        Models.SubmissionDraft draft = store.createDraft(project, parcel);
        draft.photos.add(new File(store.photosDir(draft), "MAT_0007_A_01.jpg"));
        draft.workedPdf = store.workedPdfFile(draft);
        draft.mobileHomePdf = store.templateWorkedPdfFile(draft, "mobile_home");
        draft.notes = "Shed gone";
        draft.vacant = true;
        draft.atHome = true;
        draft.workedAt = "2026-12-17T10:00:00Z";
        draft.fieldObservations.put("land", new JSONObject().put("topography", "flat"));
        draft.userRegions.addAll(Arrays.asList("1", "2"));
        draft.gpsHasFix = true;
        draft.gpsLat = 37.41;
        draft.gpsLng = -76.29;
        draft.gpsAccuracy = 4.5f;
        // The draft is saved, a receipt is written into the same file, and the draft is saved
        // again. The single entry left in sync_file_receipts shows that a later save keeps
        // receipts it did not write.
        store.saveDraftMetadata(draft, "pending");
        File metadata = new File(draft.folder, "submission.json");
        store.recordFileUploadReceipt(metadata, new Models.SyncReceipt("photo", "photos", "p/1.jpg", "1.jpg", 10, "uploaded"));
        store.saveDraftMetadata(draft, "pending");

        JSONObject json = new JSONObject(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
        assertFalse(json.has("parcel_region_code"));
        assertEquals(1, json.getJSONArray("sync_file_receipts").length());
        assertTrue(draft.folder.getPath().contains("proj-1/MAT_0007_A/" + draft.clientUuid));

        // Lookup goes by project and parcel, and every field set above must come back.
        // newConstructionPdf stays null because it was never assigned.
        Models.SubmissionDraft found = store.findPendingDraft(project, parcel);
        assertEquals(draft.clientUuid, found.clientUuid);
        assertEquals(draft.photos, found.photos);
        assertEquals(draft.workedPdf, found.workedPdf);
        assertEquals(draft.mobileHomePdf, found.mobileHomePdf);
        assertNull(found.newConstructionPdf);
        assertEquals("Shed gone", found.notes);
        assertTrue(found.vacant && found.atHome && found.gpsHasFix);
        assertEquals("flat", found.fieldObservations.getJSONObject("land").getString("topography"));
        assertEquals(Arrays.asList("1", "2"), found.userRegions);
        assertEquals(-76.29, found.gpsLng, 1e-9);
        assertEquals(4.5f, found.gpsAccuracy, 1e-6);
        assertEquals("2026-12-17T10:00:00Z", found.workedAt);

        // The status store keeps its own pending count. After markSynced, the work store no longer
        // returns the draft, but the count stays at 1 until refreshFromWorkStore recounts it to 0.
        LocalStatusStore status = new LocalStatusStore(RuntimeEnvironment.getApplication());
        status.markPending(draft);
        assertEquals(1, status.pendingSyncCount());
        store.markSynced(metadata);
        assertNull(store.findPendingDraft(project, parcel));
        status.refreshFromWorkStore(store);
        assertEquals(0, status.pendingSyncCount());
        status.close();
    }

    @Test
    public void failingSubmissionStaysPendingWithItsError() throws Exception {
        LocalWorkStore store = new LocalWorkStore();
        Models.SubmissionDraft draft = store.createDraft(project, new Models.ParcelRecord("row-1", "MAT-0001", "", "", 0, 0, null));
        store.saveDraftMetadata(draft, "pending");
        SecureTokenStore tokens = new SecureTokenStore(RuntimeEnvironment.getApplication());
        // A saved session lets the sync run. The draft has no worked PDF, so its one submission
        // fails and syncNow throws with the tally at the start of its message.
        tokens.save("a", "r", Long.MAX_VALUE / 2, "user-1");
        try {
            new SyncManager(new SupabaseClient(tokens), store, null).syncNow();
            fail("sync without a worked PDF succeeded");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("Synced 0, failed 1"));
        }
        // The failure leaves the metadata file pending. Both the per-draft summary and the overall
        // status line record the attempt count and the reason.
        assertEquals(1, store.pendingMetadataFiles().size());
        assertTrue(store.failedSyncSummaries().get(0).contains("1 failed attempt(s)"));
        assertTrue(store.failedSyncSummaries().get(0).contains("Worked PDF missing or empty"));
        assertTrue(store.syncStatusSummary().contains(": failed - Synced 0, failed 1"));
    }

    @Test
    public void parcelCacheRoundTripsAndFallsBackToThePackagedDataset() throws Exception {
        LocalParcelCache cache = new LocalParcelCache();
        try {
            // With neither a cache nor a packaged dataset, load throws a message naming both
            // sources. The usable count is 0 rather than an exception.
            cache.load();
            fail("loaded a dataset that doesn't exist");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("Load parcels from Supabase once or add parcels-package.json"));
        }
        assertEquals(0, cache.usableDatasetParcelCount());

        TestSupport.write(AppConfig.parcelPackageFile(), TestSupport.dataset(3).toString());
        assertTrue(cache.willLoadPackagedDataset());
        assertEquals(3, cache.load().parcels.size());

        // The geometry is a closed ring of four points, first equal to last. The round trip must
        // keep all four, along with the null region and the completed flag.
        Models.ParcelRecord noRegion = new Models.ParcelRecord("row-9", "MAT-0009", "9 Main St", "Owner", 37.4, -76.3,
                new JSONArray("[[[[-76.3,37.4],[-76.29,37.4],[-76.29,37.41],[-76.3,37.4]]]]"));
        noRegion.completed = true;
        // A saved cache takes precedence over the packaged three parcels. The next load returns
        // this single parcel and the user regions given here.
        cache.save(project, Arrays.asList(noRegion), Arrays.asList("2"));
        assertFalse(cache.willLoadPackagedDataset());
        Models.ParcelDataset loaded = cache.load();
        assertEquals("proj-1", loaded.project.id);
        assertEquals(Arrays.asList("2"), loaded.userRegions);
        Models.ParcelRecord parcel = loaded.parcels.get(0);
        assertNull(parcel.regionCode);
        assertTrue(parcel.completed);
        assertEquals(4, parcel.geometry.getJSONArray(0).getJSONArray(0).length());
        assertEquals(1, cache.usableDatasetParcelCount());
        assertTrue(cache.summary().startsWith("Local cache - Mathews 2026 - 1 parcels"));

        // A cache file holding only an opening brace cannot be parsed, so loading falls back to
        // the packaged three parcels instead of failing.
        TestSupport.write(AppConfig.parcelCacheFile(), "{");
        assertTrue(cache.willLoadPackagedDataset());
        assertEquals(3, cache.load().parcels.size());
    }

    @Test
    public void validationNamesTheFirstProblemAndCountsBadAndMissingPdfs() throws Exception {
        // The package is broken several ways at once: an empty PDF, a dataset of 10003 parcels
        // whose last three have no PDF, a checksum file whose first two characters become 00, and
        // a deleted mobile home template.
        TestSupport.completePackage();
        TestSupport.write(new File(AppConfig.pdfDirectory(), "blank.pdf"), "");
        TestSupport.write(AppConfig.parcelPackageFile(), TestSupport.dataset(10003).toString());
        File shaFile = new File(AppConfig.mbtilesFile().getParentFile(), AppConfig.MBTILES_SHA256_NAME);
        TestSupport.write(shaFile, "00" + new String(Files.readAllBytes(shaFile.toPath())).substring(2));
        File mobileHome = new File(AppConfig.templateDirectory(), AppConfig.MOBILE_HOME_TEMPLATE);
        mobileHome.delete();
        LocalPackageManager manager = new LocalPackageManager();

        Models.PackageStatus status = manager.validatePackage();
        assertFalse(status.ready());
        // Missing parcels are listed by id in order, joined with a comma and a space: MAT-10000 to
        // MAT-10002.
        assertEquals(10000, status.pdfCount);
        assertEquals(1, status.emptyPdfCount);
        assertEquals(3, status.missingPdfCount);
        assertEquals("MAT-10000, MAT-10001, MAT-10002", status.missingPdfExamples);
        assertFalse(status.mobileHomeFound);
        assertFalse(status.checksumOk);
        // The missing template is reported ahead of the checksum. quickPackageStatus returns the
        // same message, read from the status the validation saved.
        assertTrue(status.message.startsWith("Mobile home template missing"));
        assertEquals(status.message, manager.quickPackageStatus().message);
        assertEquals(new File(AppConfig.pdfDirectory(), "MAT-0042.pdf"), manager.originalPdfForParcel("MAT-0042"));

        // Writing a one-page template back clears that check, so the next validation reports the
        // checksum mismatch first.
        TestSupport.writePdf(mobileHome, 1);
        assertTrue(manager.validatePackage().message.startsWith("MBTiles checksum does not match"));
    }
}
