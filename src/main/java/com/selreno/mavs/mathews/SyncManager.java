/*
 * Uploads each locally queued field-work submission to Supabase and then inserts a submission row
 * that points at the uploaded objects. syncNow walks the pending metadata files from
 * LocalWorkStore and hands each one to syncMetadataFile. That method checks and uploads the worked
 * PDF, the photos and the optional template PDFs, then builds the submission JSON.
 * uploadWithReceipt stores a receipt for each object as soon as it is uploaded, with a hash from
 * sha256File. So a file that fails partway keeps receipts for its finished uploads even though no
 * row was inserted.
 */
package com.selreno.mavs.mathews;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class SyncManager {
    /**
     * The four ASCII bytes that isPdfFile requires at the very start of a file.
     */
    private static final byte[] PDF_HEADER = "%PDF".getBytes(StandardCharsets.US_ASCII);

    private final SupabaseClient supabase;
    private final LocalWorkStore store;
    private final LocalStatusStore statusStore;

    SyncManager(SupabaseClient supabase, LocalWorkStore store, LocalStatusStore statusStore) {
        this.supabase = supabase;
        this.store = store;
        this.statusStore = statusStore;
    }

    /**
     * Asks the store again on every call, so the count reflects files queued or synced since the
     * last call.
     */
    int pendingCount() {
        return store.pendingMetadataFiles().size();
    }

    /**
     * Each pending file is tried on its own, so one failure does not stop the rest. The count is
     * returned only when nothing failed. For example, with three pending files and one failure,
     * the run is recorded as a failure and an exception reading "Synced 2, failed 1 failed
     * submission(s). First error: ..." is thrown.
     */
    int syncNow() throws Exception {
        int synced = 0;
        int failed = 0;
        String firstError = "";
        for (File file : store.pendingMetadataFiles()) {
            try {
                syncMetadataFile(file);
                // The status store is optional and is updated before the work store marks the file
                // synced.
                if (statusStore != null) statusStore.markSynced(file);
                store.markSynced(file);
                synced++;
            } catch (Exception e) {
                failed++;
                // Only the first error is kept for the summary. When it has no message, its simple
                // class name is used instead, such as NullPointerException.
                if (firstError.isEmpty()) firstError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                store.recordSubmissionFailure(file, e.getMessage());
            }
        }
        if (failed > 0) {
            String message = "Synced " + synced + ", failed " + failed + " failed submission(s). First error: " + firstError;
            store.recordSyncFailure(synced, message);
            throw new IllegalStateException(message);
        }
        store.recordSyncSuccess(synced);
        return synced;
    }

    /**
     * Returns 0 without touching the backend when offline or when nothing is pending. Otherwise it
     * behaves exactly like syncNow, including the exception on failure.
     */
    int autoSyncIfOnline(boolean online) throws Exception {
        if (!online || pendingCount() == 0) return 0;
        return syncNow();
    }

    private void syncMetadataFile(File file) throws Exception {
        // The bytes are decoded with the platform default charset.
        JSONObject metadata = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        supabase.ensureUserLoaded();
        // getString throws if a key is missing, which fails this file before anything is uploaded.
        String projectId = metadata.getString("project_id");
        String parcelRowId = metadata.getString("parcel_row_id");
        String parcelCode = metadata.getString("parcel_id");
        String clientUuid = metadata.getString("client_uuid");
        // Every object for one submission shares this prefix, for example "p1/parcel/<safe
        // code>/submission/u1", so each client_uuid gets its own folder.
        String prefix = projectId + "/parcel/" + LocalWorkStore.safe(parcelCode) + "/submission/" + clientUuid;
        // optString returns the default only when the key is absent, so the check below also
        // treats a blank value or the text "null" as absent.
        String assessorWorkedAtRaw = metadata.optString("worked_at", "");
        // Fall back to the sync time when no work time was recorded
        String assessorWorkedAt = assessorWorkedAtRaw == null || assessorWorkedAtRaw.trim().isEmpty() || "null".equals(assessorWorkedAtRaw)
            ? Instant.now().toString()
            : assessorWorkedAtRaw;
        JSONArray assessorRegionCodes = metadata.optJSONArray("user_region_codes");
        if (assessorRegionCodes == null) assessorRegionCodes = new JSONArray();

        JSONArray uploadedFiles = new JSONArray();
        JSONArray photoPaths = new JSONArray();

        // The worked PDF is mandatory: with required set to true, a missing path throws instead of
        // returning null.
        File workedPdf = requireLocalFile(metadata.optString("worked_pdf", ""), "Worked PDF missing or empty", true);
        requirePdfFile(workedPdf, "Worked PDF is not a valid PDF");
        String workedPath = prefix + "/" + LocalWorkStore.safe(parcelCode) + "_worked.pdf";
        uploadWithReceipt(file, uploadedFiles, "worked_pdf", "worked", workedPath, workedPdf, "application/pdf");

        JSONArray photos = metadata.optJSONArray("photos");
        if (photos != null) {
            for (int i = 0; i < photos.length(); i++) {
                // A bad photo aborts the whole submission, but photos earlier in the list have
                // already been uploaded and have receipts.
                File photo = requireLocalFile(photos.getString(i), "Photo file missing or empty", true);
                requireJpegFile(photo, "Photo file is not a valid JPEG");
                // The object name reuses the local file name, so two photos with the same name map
                // to the same storage path.
                String photoPath = prefix + "/photos/" + photo.getName();
                uploadWithReceipt(file, uploadedFiles, "photo", "photos", photoPath, photo, "image/jpeg");
                photoPaths.put(photoPath);
            }
        }

        // A template PDF with no recorded path is skipped, but a recorded path that points to a
        // missing or empty file still throws.
        File newConstructionPdf = requireLocalFile(metadata.optString("new_construction_pdf", ""), "Template PDF missing or empty", false);
        if (newConstructionPdf != null) {
            requirePdfFile(newConstructionPdf, "Template PDF is not a valid PDF");
            // Template PDFs go to the worked bucket under forms/<kind>/, and the template key is
            // kept in the receipt.
            uploadWithReceipt(
                file,
                uploadedFiles,
                "project_form_pdf",
                "worked",
                prefix + "/forms/new_construction/" + newConstructionPdf.getName(),
                newConstructionPdf,
                "application/pdf",
                "new_construction"
            );
        }

        File mobileHomePdf = requireLocalFile(metadata.optString("mobile_home_pdf", ""), "Template PDF missing or empty", false);
        if (mobileHomePdf != null) {
            requirePdfFile(mobileHomePdf, "Template PDF is not a valid PDF");
            uploadWithReceipt(
                file,
                uploadedFiles,
                "project_form_pdf",
                "worked",
                prefix + "/forms/mobile_home/" + mobileHomePdf.getName(),
                mobileHomePdf,
                "application/pdf",
                "mobile_home"
            );
        }

        // The same receipts array is referenced from the manifest, formData and the submission, so
        // all three list the same uploads.
        JSONObject fileManifest = new JSONObject();
        fileManifest.put("version", 1);
        fileManifest.put("files", uploadedFiles);

        JSONObject formData = new JSONObject();
        formData.put("source", "native_android_mathews");
        formData.put("assignment_mode", "open_county");
        formData.put("notes", metadata.optString("notes"));
        formData.put("submittedAt", assessorWorkedAt);
        formData.put("user_region_codes", assessorRegionCodes);
        formData.put("field_observations", metadata.optJSONObject("field_observations"));
        // optJSONObject gives null when the key is missing, and putting null removes the key in
        // org.json, so has() detects that case and an empty object is stored instead.
        if (!formData.has("field_observations")) formData.put("field_observations", new JSONObject());
        formData.put("at_home", metadata.optBoolean("at_home", false));
        formData.put("file_manifest", fileManifest);
        formData.put("sync_file_receipts", uploadedFiles);

        JSONObject submission = new JSONObject();
        submission.put("client_uuid", clientUuid);
        submission.put("project_id", projectId);
        submission.put("parcel_id", parcelRowId);
        boolean hasFix = metadata.optBoolean("gps_has_fix", false);
        // The user id is checked after the uploads but before the insert, so no row is written
        // without a submitter.
        String currentUserId = supabase.currentUserId();
        if (currentUserId == null || currentUserId.isEmpty()) {
            throw new IllegalStateException("Cannot sync returned work until the signed-in user is identified.");
        }
        submission.put("submitted_by", currentUserId);
        // A vacant flag of true gives "vacant_from_popup"; a missing or false flag gives
        // "full_inspection".
        submission.put("submission_type", metadata.optBoolean("vacant") ? "vacant_from_popup" : "full_inspection");
        submission.put("form_data", formData);
        submission.put("is_vacant", metadata.optBoolean("vacant"));
        submission.put("field_notes", metadata.optString("notes"));
        // Coordinates are sent only when gps_has_fix is true; otherwise each GPS field is JSON
        // null.
        submission.put("gps_lat", hasFix ? metadata.optDouble("gps_lat") : JSONObject.NULL);
        submission.put("gps_lng", hasFix ? metadata.optDouble("gps_lng") : JSONObject.NULL);
        submission.put("gps_accuracy_m", hasFix ? metadata.optDouble("gps_accuracy") : JSONObject.NULL);
        submission.put("worked_at", assessorWorkedAt);
        submission.put("worked_pdf_path", workedPath == null ? JSONObject.NULL : workedPath);
        submission.put("photo_paths", photoPaths);
        submission.put("has_photos", photoPaths.length() > 0);
        submission.put("photo_count", photoPaths.length());
        submission.put("file_manifest", fileManifest);
        submission.put("assignment_mode", "open_county");
        // A missing region code yields a null value, which org.json drops, so the key is left out.
        submission.put("parcel_region_code", metadata.optString("parcel_region_code", null));
        // An empty region list is sent as null at the top level, while formData keeps the empty
        // array.
        submission.put("user_region_codes", assessorRegionCodes.length() > 0 ? assessorRegionCodes : JSONObject.NULL);

        // The row is inserted only after every upload succeeded, and the server response is stored
        // with the receipts.
        JSONObject inserted = supabase.insertSubmission(submission);
        store.recordSubmissionReceipt(file, metadata, uploadedFiles, inserted);
    }

    /**
     * A null, blank or "null" path returns null when optional and throws when required. Any path
     * that is given must name a regular file of at least one byte.
     */
    private File requireLocalFile(String path, String message, boolean required) {
        if (path == null || path.trim().isEmpty() || "null".equals(path)) {
            if (required) throw new IllegalStateException(message + ": no local path recorded.");
            return null;
        }
        File file = new File(path);
        if (!file.isFile() || file.length() <= 0) {
            throw new IllegalStateException(message + ": " + file.getAbsolutePath());
        }
        return file;
    }

    private void requirePdfFile(File file, String message) {
        if (!isPdfFile(file)) {
            throw new IllegalStateException(message + ": " + file.getAbsolutePath());
        }
    }

    private void requireJpegFile(File file, String message) {
        if (!isJpegFile(file)) {
            throw new IllegalStateException(message + ": " + file.getAbsolutePath());
        }
    }

    /**
     * Makes a single read of the first four bytes; a shorter result, a mismatch or any IOException
     * returns false.
     */
    static boolean isPdfFile(File file) {
        byte[] header = new byte[PDF_HEADER.length];
        try (FileInputStream in = new FileInputStream(file)) {
            if (in.read(header) != header.length) return false;
            for (int i = 0; i < PDF_HEADER.length; i++) {
                if (header[i] != PDF_HEADER[i]) return false;
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isJpegFile(File file) {
        byte[] header = new byte[3];
        try (FileInputStream in = new FileInputStream(file)) {
            // Fewer than three bytes read, or any read error, counts as not a JPEG.
            if (in.read(header) != header.length) return false;
            // JPEG start-of-image marker FF D8 followed by the next marker's FF
            return (header[0] & 0xFF) == 0xFF
                && (header[1] & 0xFF) == 0xD8
                && (header[2] & 0xFF) == 0xFF;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Used for the worked PDF and the photos, which carry an empty template key.
     */
    private void uploadWithReceipt(File pendingFile, JSONArray uploadedFiles, String fileType, String bucket, String path, File file, String contentType) throws Exception {
        uploadWithReceipt(pendingFile, uploadedFiles, fileType, bucket, path, file, contentType, "");
    }

    /**
     * The receipt is built after the upload succeeds, from the local file size and hash and the
     * upload status. It is stored against the pending file before being added to the in-memory
     * list, so the store keeps it even if a later step fails.
     */
    private void uploadWithReceipt(File pendingFile, JSONArray uploadedFiles, String fileType, String bucket, String path, File file, String contentType, String templateKey) throws Exception {
        SupabaseClient.UploadResult upload = supabase.uploadObject(bucket, path, file, contentType);
        Models.SyncReceipt receipt = new Models.SyncReceipt(
            fileType,
            bucket,
            path,
            file.getName(),
            file.length(),
            "uploaded",
            templateKey,
            sha256File(file),
            upload.status,
            Instant.now().toString()
        );
        store.recordFileUploadReceipt(pendingFile, receipt);
        uploadedFiles.put(receipt.toJson());
    }

    /**
     * Streams the file in 256 KiB chunks, which is 262144 bytes, until read returns -1. The result
     * is 64 lowercase hex characters.
     */
    static String sha256File(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[262144];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] hash = digest.digest();
        StringBuilder result = new StringBuilder(hash.length * 2);
        for (byte value : hash) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so the byte -1 prints as
            // "ff".
            result.append(String.format("%02x", value & 0xFF));
        }
        return result.toString();
    }
}
