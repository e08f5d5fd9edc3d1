/*
 * Stores each parcel visit as a draft folder holding a submission.json. That file is read and
 * rewritten whole every time anything changes, so keys one caller adds survive the others' writes.
 * Its status field moves from "pending" to "synced" and decides which listings and counts include
 * the draft. The sync methods add receipts and errors to the same file and write events to the
 * JSON-lines log. The summaries and counts walk every submission.json under returned_work on each
 * call.
 */
package com.selreno.mavs.mathews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps each parcel visit as a draft folder returned_work/<project>/<parcel>/<client uuid>/ that
 * holds submission.json, the worked PDF, the form PDFs and photos/. Log lines go to
 * logs/sync-log.jsonl, which the support bundle reads.
 */
final class LocalWorkStore {
    /**
     * Shared with LocalStatusStore, which keys its rows by the absolute path of this file.
     */
    static final String METADATA = "submission.json";

    /**
     * Trims the value and turns any character outside letters, digits, dot, underscore and hyphen
     * into an underscore. For example, " 12-34 A/B " becomes "12-34_A_B", and a null or blank
     * value becomes "unknown". Different IDs such as "A/B" and "A B" can map to the same folder
     * name.
     */
    static String safe(String value) {
        if (value == null || value.trim().isEmpty()) return "unknown";
        return value.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    Models.SubmissionDraft createDraft(Models.Project project, Models.ParcelRecord parcel) {
        String clientUuid = UUID.randomUUID().toString();
        File folder = new File(parcelDirectory(project, parcel), clientUuid);
        // mkdirs also creates the project, parcel and uuid folders. A false result means the
        // photos folder was not created, and the draft is refused.
        if (!new File(folder, "photos").mkdirs()) {
            throw new IllegalStateException("Unable to create draft folder " + folder.getAbsolutePath());
        }
        // No submission.json exists yet, so the draft appears in no listing until
        // saveDraftMetadata runs.
        return new Models.SubmissionDraft(clientUuid, project, parcel, folder);
    }

    /**
     * The newest pending draft of the parcel, or null.
     */
    Models.SubmissionDraft findPendingDraft(Models.Project project, Models.ParcelRecord parcel) {
        File newest = null;
        File[] folders = parcelDirectory(project, parcel).listFiles(File::isDirectory);
        for (File folder : folders == null ? new File[0] : folders) {
            File metadata = new File(folder, METADATA);
            // A folder without submission.json reads as an empty object with no status and is
            // skipped. Among pending drafts, the newest is the one whose metadata file was
            // modified last.
            if ("pending".equals(read(metadata).optString("status"))
                    && (newest == null || metadata.lastModified() > newest.lastModified())) {
                newest = metadata;
            }
        }
        return newest == null ? null : loadDraftFromMetadata(project, parcel, newest);
    }

    Models.SubmissionDraft loadDraftFromMetadata(Models.Project project, Models.ParcelRecord parcel, File file) {
        JSONObject json = read(file);
        File folder = file.getParentFile();
        Models.SubmissionDraft draft = new Models.SubmissionDraft(
                json.optString("client_uuid", folder.getName()), project, parcel, folder);
        JSONArray photos = json.optJSONArray("photos");
        for (int i = 0; photos != null && i < photos.length(); i++) draft.photos.add(new File(photos.optString(i)));
        // Paths saved as "" come back as null, the reverse of path() in saveDraftMetadata.
        draft.workedPdf = optFile(json, "worked_pdf");
        draft.newConstructionPdf = optFile(json, "new_construction_pdf");
        draft.mobileHomePdf = optFile(json, "mobile_home_pdf");
        draft.notes = json.optString("notes", "");
        draft.workedAt = json.optString("worked_at", "");
        draft.vacant = json.optBoolean("vacant", false);
        draft.atHome = json.optBoolean("at_home", false);
        JSONObject observations = json.optJSONObject("field_observations");
        if (observations != null) draft.fieldObservations = observations;
        JSONArray regions = json.optJSONArray("user_region_codes");
        for (int i = 0; regions != null && i < regions.length(); i++) draft.userRegions.add(regions.optString(i));
        draft.gpsHasFix = json.optBoolean("gps_has_fix", false);
        // Without saved GPS values, the coordinates default to 0, and gps_has_fix tells whether
        // they mean anything.
        draft.gpsLat = json.optDouble("gps_lat", 0);
        draft.gpsLng = json.optDouble("gps_lng", 0);
        draft.gpsAccuracy = (float) json.optDouble("gps_accuracy", 0);
        return draft;
    }

    /**
     * Keys that sync wrote (receipts, errors) stay. A write failure throws.
     */
    void saveDraftMetadata(Models.SubmissionDraft draft, String status) {
        File file = new File(draft.folder, METADATA);
        try {
            // Starts from the file's current content, and from an empty object when the file is
            // missing, so this also creates the metadata of a new draft.
            JSONObject json = read(file);
            json.put("project_id", draft.project.id);
            json.put("parcel_row_id", draft.parcel.id);
            json.put("parcel_id", draft.parcel.parcelId);
            json.put("client_uuid", draft.clientUuid);
            // Null strings and files are written as "" so that loadDraftFromMetadata reads them
            // back as empty or null.
            json.put("worked_at", draft.workedAt == null ? "" : draft.workedAt);
            json.put("worked_pdf", path(draft.workedPdf));
            JSONArray photos = new JSONArray();
            for (File photo : draft.photos) photos.put(photo.getAbsolutePath());
            json.put("photos", photos);
            json.put("new_construction_pdf", path(draft.newConstructionPdf));
            json.put("mobile_home_pdf", path(draft.mobileHomePdf));
            json.put("notes", draft.notes == null ? "" : draft.notes);
            json.put("field_observations", draft.fieldObservations == null ? new JSONObject() : draft.fieldObservations);
            json.put("at_home", draft.atHome);
            json.put("vacant", draft.vacant);
            json.put("gps_has_fix", draft.gpsHasFix);
            json.put("gps_lat", draft.gpsLat);
            json.put("gps_lng", draft.gpsLng);
            json.put("gps_accuracy", (double) draft.gpsAccuracy);
            // A null value removes the key, so a parcel without a region has none.
            json.put("parcel_region_code", draft.parcel.regionCode);
            json.put("user_region_codes", new JSONArray(draft.userRegions));
            json.put("status", status);
            json.put("updated_at", Instant.now().toString());
            write(file, json);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to save draft metadata " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Recreates the photos folder if it was removed, so a photo can always be saved into the
     * returned folder.
     */
    File photosDir(Models.SubmissionDraft draft) {
        File dir = new File(draft.folder, "photos");
        dir.mkdirs();
        return dir;
    }

    File workedPdfFile(Models.SubmissionDraft draft) {
        // For example, parcel "12/34" gives "12_34_worked.pdf" inside the draft folder.
        return new File(draft.folder, safe(draft.parcel.parcelId) + "_worked.pdf");
    }

    File templateWorkedPdfFile(Models.SubmissionDraft draft, String key) {
        // For example, key "mobile_home" for parcel "12/34" gives "12_34_mobile_home.pdf".
        return new File(draft.folder, safe(draft.parcel.parcelId) + "_" + safe(key) + ".pdf");
    }

    /**
     * Listed in the name order of allMetadataFiles, which is the order
     * LocalStatusStore.refreshFromWorkStore receives them in.
     */
    List<File> pendingMetadataFiles() {
        List<File> pending = new ArrayList<>();
        for (File file : allMetadataFiles()) {
            if ("pending".equals(read(file).optString("status"))) pending.add(file);
        }
        return pending;
    }

    void recordFileUploadReceipt(File file, Models.SyncReceipt receipt) throws Exception {
        JSONObject json = read(file);
        JSONArray receipts = json.optJSONArray("sync_file_receipts");
        JSONArray updated = new JSONArray();
        // A retried upload replaces the receipt of the same storage path.
        for (int i = 0; receipts != null && i < receipts.length(); i++) {
            JSONObject existing = receipts.optJSONObject(i);
            // Entries that are not JSON objects are dropped as well, and the new receipt is
            // appended last.
            if (existing != null && !receipt.path.equals(existing.optString("path"))) updated.put(existing);
        }
        updated.put(receipt.toJson());
        json.put("sync_file_receipts", updated);
        write(file, json);
        appendLog("upload " + receipt.bucket + "/" + receipt.path + " status=" + receipt.serverStatus);
    }

    /**
     * The receipt takes the server's id from the inserted row and the client uuid from the
     * metadata that was sent, tying the local draft to its server record.
     */
    void recordSubmissionReceipt(File file, JSONObject metadata, JSONArray uploadedFiles, JSONObject inserted) throws Exception {
        JSONObject json = read(file);
        JSONObject receipt = new JSONObject();
        receipt.put("submission_id", inserted.opt("id"));
        receipt.put("client_uuid", metadata.optString("client_uuid"));
        receipt.put("files", uploadedFiles);
        receipt.put("confirmed_at", Instant.now().toString());
        json.put("submission_receipt", receipt);
        write(file, json);
        appendLog("submission-inserted " + metadata.optString("parcel_id") + " id=" + inserted.opt("id"));
    }

    void markSynced(File file) throws Exception {
        JSONObject json = read(file);
        // Setting status to "synced" removes the draft from pendingMetadataFiles, pendingSummaries
        // and failedSyncSummaries.
        json.put("status", "synced");
        json.put("synced_at", Instant.now().toString());
        write(file, json);
        appendLog("synced " + file.getAbsolutePath());
    }

    /**
     * Never throws, because it runs on the failure path. Errors accumulate in sync_errors and
     * last_error holds the latest. The status stays pending, so the draft is retried and appears
     * in failedSyncSummaries.
     */
    void recordSubmissionFailure(File file, String message) {
        try {
            JSONObject json = read(file);
            JSONObject error = new JSONObject();
            error.put("at", Instant.now().toString());
            error.put("message", message == null ? "" : message);
            JSONArray errors = json.optJSONArray("sync_errors");
            if (errors == null) errors = new JSONArray();
            errors.put(error);
            json.put("sync_errors", errors);
            json.put("last_error", error);
            write(file, json);
        } catch (Exception e) {
            appendLog("unable-to-record-failure " + file.getAbsolutePath() + " " + e.getMessage());
        }
        // The failure is logged even when it could not be written to the metadata.
        appendLog("submission-failed " + file.getAbsolutePath() + " " + message);
    }

    void recordSyncSuccess(int count) {
        recordSyncResult("success", count, "Synced " + count + " submission(s)");
    }

    void recordSyncFailure(int count, String message) {
        recordSyncResult("failed", count, message);
    }

    /**
     * sync-status.json is overwritten each time, so only the last result is kept for
     * syncStatusSummary.
     */
    private void recordSyncResult(String result, int count, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("at", Instant.now().toString());
            json.put("result", result);
            json.put("count", count);
            json.put("message", message);
            write(syncStatusFile(), json);
        } catch (Exception e) {
            appendLog("unable-to-record-sync-result " + e.getMessage());
        }
        appendLog("sync-" + result + " count=" + count + " " + message);
    }

    /**
     * Appends one JSON object per line. Every error is swallowed so that logging can never break a
     * sync or the error handling that called it.
     */
    void appendLog(String line) {
        try {
            File log = new File(AppConfig.logDirectory(), "sync-log.jsonl");
            log.getParentFile().mkdirs();
            JSONObject entry = new JSONObject();
            entry.put("at", Instant.now().toString());
            entry.put("event", line);
            try (FileOutputStream out = new FileOutputStream(log, true)) {
                out.write((entry + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    String syncStatusSummary() {
        JSONObject json = read(syncStatusFile());
        // A missing or unreadable status file reads as an empty object, which means no sync has
        // been recorded.
        if (json.length() == 0) return "Last sync: never";
        return "Last sync " + json.optString("at") + ": " + json.optString("result") + " - " + json.optString("message");
    }

    List<String> pendingSummaries() {
        List<String> rows = new ArrayList<>();
        for (File file : allMetadataFiles()) {
            JSONObject json = read(file);
            if (!"pending".equals(json.optString("status"))) continue;
            JSONArray photos = json.optJSONArray("photos");
            rows.add(json.optString("parcel_id") + " - Worked PDF: " + fileName(json, "worked_pdf")
                    + " - photo_count " + (photos == null ? 0 : photos.length())
                    + " - New construction form: " + fileName(json, "new_construction_pdf")
                    + " - Mobile home form: " + fileName(json, "mobile_home_pdf")
                    + " - Folder: " + file.getParentFile().getAbsolutePath());
        }
        return rows;
    }

    List<String> failedSyncSummaries() {
        List<String> rows = new ArrayList<>();
        for (File file : allMetadataFiles()) {
            JSONObject json = read(file);
            JSONObject error = json.optJSONObject("last_error");
            // Only drafts that are still pending and have a recorded error are listed. The attempt
            // count falls back to 1 when sync_errors is missing.
            if (!"pending".equals(json.optString("status")) || error == null) continue;
            JSONArray errors = json.optJSONArray("sync_errors");
            rows.add(json.optString("parcel_id") + " - " + (errors == null ? 1 : errors.length()) + " failed attempt(s) - last "
                    + error.optString("at") + ": " + error.optString("message"));
        }
        return rows;
    }

    List<String> syncedReceiptSummaries() {
        List<String> rows = new ArrayList<>();
        for (File file : allMetadataFiles()) {
            JSONObject json = read(file);
            JSONObject receipt = json.optJSONObject("submission_receipt");
            // A synced draft without a submission receipt is left out.
            if (!"synced".equals(json.optString("status")) || receipt == null) continue;
            JSONArray files = receipt.optJSONArray("files");
            rows.add(json.optString("parcel_id") + " - synced " + json.optString("synced_at") + " - submission "
                    + receipt.optString("submission_id") + " - " + (files == null ? 0 : files.length()) + " file(s) uploaded");
        }
        return rows;
    }

    int todayWorkedCount() {
        int count = 0;
        for (File file : allMetadataFiles()) {
            // Counts drafts of any status. A blank or non-ISO worked_at fails to parse and is not
            // counted.
            if (isToday(read(file).optString("worked_at"))) count++;
        }
        return count;
    }

    int syncedTodayCount() {
        int count = 0;
        for (File file : allMetadataFiles()) {
            JSONObject json = read(file);
            if ("synced".equals(json.optString("status")) && isToday(json.optString("synced_at"))) count++;
        }
        return count;
    }

    private static boolean isToday(String instant) {
        try {
            // The instant is converted to the device's time zone before the date is compared. An
            // instant just after midnight UTC therefore counts as the previous day on a device
            // west of UTC.
            return Instant.parse(instant).atZone(ZoneId.systemDefault()).toLocalDate().equals(LocalDate.now());
        } catch (Exception e) {
            return false;
        }
    }

    private File parcelDirectory(Models.Project project, Models.ParcelRecord parcel) {
        // Both path parts go through safe(), so an ID with a slash cannot create extra folder
        // levels.
        return new File(new File(AppConfig.returnedWorkDirectory(), safe(project.id)), safe(parcel.parcelId));
    }

    private File syncStatusFile() {
        return new File(AppConfig.logDirectory(), "sync-status.json");
    }

    /**
     * Every submission.json under returned_work/<project>/<parcel>/<client uuid>/, in name order.
     */
    private List<File> allMetadataFiles() {
        List<File> files = new ArrayList<>();
        // Only folders exactly three levels below returned_work are searched. Sorting makes
        // listings stable between calls, but draft folders are uuids, so the order within a parcel
        // is not chronological.
        for (File projectDir : sortedDirectories(AppConfig.returnedWorkDirectory())) {
            for (File parcelDir : sortedDirectories(projectDir)) {
                for (File draftDir : sortedDirectories(parcelDir)) {
                    File metadata = new File(draftDir, METADATA);
                    if (metadata.isFile()) files.add(metadata);
                }
            }
        }
        return files;
    }

    private static File[] sortedDirectories(File parent) {
        File[] dirs = parent.listFiles(File::isDirectory);
        if (dirs == null) return new File[0];
        Arrays.sort(dirs);
        return dirs;
    }

    private static String path(File file) {
        return file == null ? "" : file.getAbsolutePath();
    }

    private static File optFile(JSONObject json, String key) {
        String value = json.optString(key, "");
        return value.trim().isEmpty() ? null : new File(value);
    }

    private static String fileName(JSONObject json, String key) {
        File file = optFile(json, key);
        return file == null ? "none" : file.getName();
    }

    /**
     * A missing or unreadable file reads as an empty object.
     */
    static JSONObject read(File file) {
        try {
            // Parse errors are swallowed as well, so a corrupt submission.json behaves like a
            // missing one in every listing.
            return file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void write(File file, JSONObject json) throws Exception {
        // Pretty-printed with an indent of 2.
        writeAtomically(file, json.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Written to a temporary file first and moved into place, so a crash never leaves half a file.
     */
    static void writeAtomically(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        // The temporary file sits in the same folder, so the move stays on one file system. A .tmp
        // left by an earlier failed write is simply overwritten.
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        Files.write(temp.toPath(), data);
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
