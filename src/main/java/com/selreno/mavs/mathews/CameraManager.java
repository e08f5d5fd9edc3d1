/*
 * Opens the system camera to save a photo into a submission draft's photos folder, and remembers
 * which photo file and draft metadata the result belongs to, even if the process is recreated.
 * captureRearCamera reserves a file name, keeps both paths in fields and commits them to
 * SharedPreferences before starting the camera activity. When the result arrives, the Context
 * overloads of pendingPhoto and pendingDraftMetadata refill empty fields from those preferences.
 * clearPendingCapture empties both stores.
 */
package com.selreno.mavs.mathews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

final class CameraManager {
    /**
     * The request code that the activity's result handling must match to recognise this capture.
     */
    static final int REQUEST_CAPTURE_PHOTO = 4102;
    private static final String PREFS = "mavs_camera_pending";
    private static final String KEY_PHOTO = "pending_photo_path";
    private static final String KEY_DRAFT = "pending_draft_metadata_path";

    private File pendingPhoto;
    private File pendingDraftMetadata;

    /**
     * Reads only the field, so after a process restart it returns null where the Context overload
     * would restore the path.
     */
    File pendingPhoto() {
        return pendingPhoto;
    }

    File pendingPhoto(Context ctx) {
        restorePendingCapture(ctx);
        return pendingPhoto;
    }

    File pendingDraftMetadata(Context ctx) {
        restorePendingCapture(ctx);
        return pendingDraftMetadata;
    }

    void clearPendingCapture(Context ctx) {
        pendingPhoto = null;
        pendingDraftMetadata = null;
        // commit writes synchronously, so the cleared state is on disk before the method returns;
        // its boolean result is not checked here.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }

    void captureRearCamera(Activity activity, Models.SubmissionDraft draft) {
        try {
            File photosDir = new LocalWorkStore().photosDir(draft);
            pendingPhoto = createPhotoFile(photosDir, draft.parcel.parcelId);
            pendingDraftMetadata = new File(draft.folder, "submission.json");
            // Saved before the camera starts so the paths survive if the app is killed while the
            // camera is in front; a failed save throws and the camera never opens.
            persistPendingCapture(activity, pendingPhoto, pendingDraftMetadata);
            Uri uri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".fileprovider", pendingPhoto);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Rear-facing camera requests; the standard capture action has no facing option, so
            // these only take effect where the camera app reads them.
            intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", false);
            // Write permission lets the camera app save into the FileProvider URI for the reserved
            // file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_CAPTURE_PHOTO);
        } catch (Exception e) {
            // Any failure, including a missing FileProvider setup or no camera activity, surfaces
            // as one exception with the cause kept.
            throw new IllegalStateException("Unable to open rear camera: " + e.getMessage(), e);
        }
    }

    private File createPhotoFile(File photosDir, String parcelId) {
        String safeParcel = LocalWorkStore.safe(parcelId);
        // Takes the first free name: <safe id>_01.jpg to _99.jpg, then _100.jpg up to _999.jpg,
        // because %02d only pads to two digits. The file is not created here, only checked for
        // existence.
        for (int i = 1; i <= 999; i++) {
            String suffix = String.format(Locale.US, "%02d", i);
            File candidate = new File(photosDir, safeParcel + "_" + suffix + ".jpg");
            if (!candidate.exists()) {
                return candidate;
            }
        }
        throw new IllegalStateException("Unable to reserve a unique photo filename for parcel " + safeParcel);
    }

    private void persistPendingCapture(Context ctx, File photo, File draftMetadata) {
        boolean saved = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PHOTO, photo.getAbsolutePath())
                .putString(KEY_DRAFT, draftMetadata.getAbsolutePath())
                .commit();
        if (!saved) {
            throw new IllegalStateException("Unable to persist pending camera capture context before launching camera.");
        }
    }

    private void restorePendingCapture(Context ctx) {
        // Fast path: both paths are already in memory, so preferences are not read.
        if (pendingPhoto != null && pendingDraftMetadata != null) {
            return;
        }
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String photoPath = prefs.getString(KEY_PHOTO, "");
        String draftPath = prefs.getString(KEY_DRAFT, "");
        // Each field is restored on its own; a missing or blank stored path (the default is "")
        // leaves that field null.
        if (pendingPhoto == null && photoPath != null && !photoPath.trim().isEmpty()) {
            pendingPhoto = new File(photoPath);
        }
        if (pendingDraftMetadata == null && draftPath != null && !draftPath.trim().isEmpty()) {
            pendingDraftMetadata = new File(draftPath);
        }
    }
}
