/*
 * Drives the tablet's field workflow from one activity whose screens are all built in code:
 * sign-in, a readiness check of the local data package and tablet hardware, project and parcel
 * loading (online or from a local cache), an offline parcel map, parcel search, and a per-parcel
 * work screen where a record-card PDF is marked up, photos are taken and observations go into a
 * draft. Slow calls go through background(), which runs them on a single-thread executor and posts
 * the result back to the main looper. Sync runs on a second single-thread executor so uploads
 * never queue behind screen loads. The active* fields describe the one parcel screen that can be
 * open at a time; closeActiveParcelScreen releases its PDF view and clearActiveParcelScreen also
 * resets the rest. Location fixes from the GPS and network providers pass through
 * updateLastLocation into the map and the open draft.
 */
package com.selreno.mavs.mathews;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own LocationListener, so one instance is registered for both providers in
 * startLocationUpdates and removed for both by a single removeUpdates call.
 */
public final class MainActivity extends Activity implements LocationListener {
	/**
	 * Runs every background() task one at a time, so a package validation, a project load and a
	 * sign-in never overlap; shut down in onDestroy, after which no further work is accepted.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Separate from executor so a long upload does not hold up screen loads queued through
	 * background().
	 */
	private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Posts worker results back to the UI thread; every view update and every read or write of the
	 * sync flags below happens through this looper.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	private final LocalPackageManager packageManager = new LocalPackageManager();
	private final LocalWorkStore workStore = new LocalWorkStore();
	private final LocalParcelCache parcelCache = new LocalParcelCache();
	private final CameraManager cameraManager = new CameraManager();

	/**
	 * Created in onCreate rather than here because it needs the token store, which needs this
	 * activity as its context.
	 */
	private SupabaseClient supabase;
	private SyncManager syncManager;
	private SecureTokenStore tokenStore;
	private ConnectivityManager.NetworkCallback networkCallback;
	private LocalStatusStore statusStore;
	/**
	 * Set before submitting an automatic sync and cleared inside the runnable posted back to main,
	 * so it is only touched on the UI thread.
	 */
	private boolean autoSyncRunning;
	/**
	 * Guards runSync against a second tap; set on the UI thread before the upload is submitted and
	 * cleared on the UI thread in both the success and failure branches.
	 */
	private boolean syncInProgress;
	/**
	 * Status view of whatever screen is current; each screen builder replaces it, and setStatus
	 * writes to the latest one.
	 */
	private TextView statusBar;
	/**
	 * Replaced as a whole by the online and cached loads; the map, parcel search, camera-draft
	 * recovery and the readiness count all read this list.
	 */
	private List<Models.ParcelRecord> parcels = new ArrayList<>();
	private Models.Project project;
	private List<String> userRegions = new ArrayList<>();
	/**
	 * Non-null only while the map screen is showing; onBackPressed uses it to send Back from the
	 * map to the readiness screen.
	 */
	private MapCanvasView activeMapView;
	private Models.SubmissionDraft activeDraft;
	private PdfMarkupView activePdfView;
	private TextView activePdfPageStatus;
	private EditText activeNotes;
	private CheckBox activeVacant;
	private Button activeAtHomeNo;
	private Button activeAtHomeYes;
	/**
	 * One of "property", "new_construction" or "mobile_home"; saveCurrentPdf uses it to choose
	 * which draft file the open PDF is written to.
	 */
	private String activePdfMode = "property";
	/**
	 * Latest non-null fix from either provider; copied into each draft when the work screen opens
	 * and on every save.
	 */
	private Location lastLocation;
	private boolean locationUpdatesStarted;
	/**
	 * True only between showWorkScreen and clearActiveParcelScreen; it routes Back through the
	 * save-and-return path and gates the silent save in onPause.
	 */
	private boolean parcelWorkScreenActive;

	/**
	 * The crash reporter is installed first so failures in the rest of setup are recorded. The
	 * token store must exist before the Supabase client, and the status store before the sync
	 * manager that takes it. The permission request is asynchronous, so the location calls right
	 * after it simply return when access is not yet granted; onRequestPermissionsResult repeats
	 * them. A saved session goes straight to the readiness screen, which is what lets a tablet
	 * relaunch offline.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashReporter.install(this);
		CrashReporter.logAction("app-create");
		tokenStore = new SecureTokenStore(this);
		supabase = new SupabaseClient(tokenStore);
		// Hands the client this activity's connectivity check as a method reference, so the client
		// can ask whether the tablet is online without holding its own context.
		supabase.setOnlineProvider(this::isOnline);
		statusStore = new LocalStatusStore(this);
		syncManager = new SyncManager(supabase, workStore, statusStore);
		requestCorePermissions();
		captureLastKnownLocation();
		startLocationUpdates();
		registerNetworkAutoSync();
		if (supabase.hasSession()) {
			showHome();
		} else {
			showLogin();
		}
	}

	/**
	 * Refreshes the cached location and restarts updates after a pause; startLocationUpdates
	 * returns at once if updates are already running, so repeated resumes do not register the
	 * listener twice.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		captureLastKnownLocation();
		startLocationUpdates();
		if (statusStore != null) statusStore.refreshFromWorkStore(workStore);
	}

	/**
	 * Saves the open parcel's markup before super.onPause, because the camera app or a task switch
	 * can pause the activity and the process may be killed without another chance to save.
	 */
	@Override
	protected void onPause() {
		saveActiveParcelWorkForLifecyclePause();
		super.onPause();
	}

	/**
	 * Location and network listeners are removed first so no callback reaches a half-destroyed
	 * activity; the PDF view is closed before the executors are stopped, and shutdownNow
	 * interrupts any running load or sync.
	 */
	@Override
	protected void onDestroy() {
		stopLocationUpdates();
		unregisterNetworkAutoSync();
		closeActiveParcelScreen();
		executor.shutdownNow();
		syncExecutor.shutdownNow();
		if (statusStore != null) statusStore.close();
		super.onDestroy();
	}

	/**
	 * Back from a parcel goes to the map, Back from the map goes to readiness, and only on other
	 * screens does the system default (finishing the activity) apply.
	 */
	@Override
	public void onBackPressed() {
		if (parcelWorkScreenActive) {
			leaveParcelWorkToMap();
			return;
		}
		if (activeMapView != null) {
			showHome();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * 1001 is the request code passed in requestCorePermissions; once the user answers, the
	 * location fix and updates are retried in case fine location was just granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1001) {
			captureLastKnownLocation();
			startLocationUpdates();
		}
	}

	/**
	 * The camera app may have run long enough for the activity to be recreated, so the draft is
	 * looked up again rather than trusted from memory. A photo is accepted only with RESULT_OK and
	 * a file that begins with the JPEG signature; it is added to the draft only once, the draft
	 * metadata is saved as pending, and then the pending capture record is cleared so a later
	 * result cannot reuse it. On any other outcome the file is deleted only if it is not a valid
	 * JPEG, so a valid image returned with a cancel result stays on disk.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CameraManager.REQUEST_CAPTURE_PHOTO) {
			Models.SubmissionDraft draft = draftForCameraResult();
			File photo = cameraManager.pendingPhoto(this);
			if (resultCode == Activity.RESULT_OK && isValidJpegCapture(photo)) {
				// Assigned before the null check so a recovered draft becomes the active one; when
				// recovery failed this sets activeDraft to null and the branch below reports it.
				activeDraft = draft;
				if (draft != null && !draftHasPhoto(draft, photo)) draft.photos.add(photo);
				if (activeDraft == null) {
					cameraManager.clearPendingCapture(this);
					toast("Camera returned a photo, but the parcel draft could not be recovered.");
					return;
				}
				workStore.saveDraftMetadata(activeDraft, "pending");
				cameraManager.clearPendingCapture(this);
				toast("Photo saved locally: " + photo.getName());
				showWorkScreen(activeDraft.parcel, activeDraft);
				return;
			}
			deleteBadPhotoCapture(photo);
			cameraManager.clearPendingCapture(this);
			toast("Camera cancelled or photo not saved.");
		}
	}

	/**
	 * The in-memory draft is used only when the pending metadata file sits inside that draft's own
	 * folder; any other case, including no active draft after recreation, rebuilds the draft from
	 * the metadata on disk.
	 */
	private Models.SubmissionDraft draftForCameraResult() {
		File pendingMetadata = cameraManager.pendingDraftMetadata(this);
		if (pendingMetadata != null && activeDraft != null && pendingMetadata.getParentFile() != null
				&& pendingMetadata.getParentFile().equals(activeDraft.folder)) return activeDraft;
		return recoverDraftForCameraResult();
	}

	/**
	 * Reads the pending metadata file as UTF-8 JSON. If no project is loaded, or the loaded one
	 * has a different id, a new Project is built from the metadata's project_id with fixed name
	 * and county strings and stored in the project field, so later saves and cache writes use it.
	 * Any parse or load failure is logged to the work store and yields null, which
	 * onActivityResult reports with a toast.
	 */
	private Models.SubmissionDraft recoverDraftForCameraResult() {
		File metadataFile = cameraManager.pendingDraftMetadata(this);
		if (metadataFile == null || !metadataFile.isFile()) return null;
		try {
			JSONObject metadata = new JSONObject(new String(Files.readAllBytes(metadataFile.toPath()), StandardCharsets.UTF_8));
			Models.Project recoveredProject = project;
			if (recoveredProject == null || !recoveredProject.id.equals(metadata.optString("project_id"))) {
				recoveredProject = new Models.Project(metadata.optString("project_id"), "Mathews", "Mathews");
				project = recoveredProject;
			}
			Models.ParcelRecord recoveredParcel = findParcelForRecoveredDraft(metadata);
			return workStore.loadDraftFromMetadata(recoveredProject, recoveredParcel, metadataFile);
		} catch (Exception e) {
			workStore.appendLog("camera-draft-recovery-failed " + metadataFile.getAbsolutePath() + " " + e.getMessage());
			return null;
		}
	}

	/**
	 * Matches a loaded parcel by row id or by parcel id, whichever agrees first. When none
	 * matches, for instance because parcels is empty after recreation, a minimal record is built
	 * from the two ids with blank address and owner and a 0,0 centroid; that record is not in
	 * parcels, which saveDraftForSync checks before rewriting the parcel cache.
	 */
	private Models.ParcelRecord findParcelForRecoveredDraft(JSONObject metadata) {
		String parcelRowId = metadata.optString("parcel_row_id", "");
		String parcelId = metadata.optString("parcel_id", "");
		for (Models.ParcelRecord parcel : parcels) {
			if (parcel.id.equals(parcelRowId) || parcel.parcelId.equals(parcelId)) return parcel;
		}
		return new Models.ParcelRecord(parcelRowId, parcelId, "", "", 0.0, 0.0, null);
	}

	/**
	 * Compares absolute paths, so the same file reached through a different File instance still
	 * counts as already attached and is not added twice.
	 */
	private boolean draftHasPhoto(Models.SubmissionDraft draft, File photo) {
		if (draft == null || photo == null) return false;
		String path = photo.getAbsolutePath();
		for (File existing : draft.photos) {
			if (existing != null && existing.getAbsolutePath().equals(path)) return true;
		}
		return false;
	}

	/**
	 * Fewer than three bytes, an unreadable file, or a short read all count as invalid, so a
	 * zero-length file left by a cancelled capture is rejected here.
	 */
	private boolean isValidJpegCapture(File photo) {
		if (photo == null || !photo.isFile() || photo.length() < 3L) return false;
		byte[] signature = new byte[3];
		try (FileInputStream input = new FileInputStream(photo)) {
			if (input.read(signature) != 3) return false;
		} catch (Exception e) {
			return false;
		}
		// JPEG files start with the bytes FF D8 FF.
		return (signature[0] & 0xff) == 0xff && (signature[1] & 0xff) == 0xd8 && (signature[2] & 0xff) == 0xff;
	}

	/**
	 * Re-checks the signature so a good JPEG is never deleted even when the camera reported a
	 * cancel.
	 */
	private void deleteBadPhotoCapture(File photo) {
		if (photo != null && photo.isFile() && !isValidJpegCapture(photo)) photo.delete();
	}

	/**
	 * Sign-in runs through background(); if it throws, background() shows the error and the login
	 * form stays, and only a successful call moves on to showHome. The email is trimmed but the
	 * password is sent exactly as typed.
	 */
	private void showLogin() {
		clearActiveParcelScreen();
		LinearLayout root = baseRoot();
		TextView heading = title("MAVS Mathews Field");
		TextView notes = body("Native Android field app. Uses local Mathews package files and syncs returned work to the Professional Assessor admin portal.");
		TextView reminder = warning("Sign in once while online before field use. Offline relaunch uses the local Mathews package only after this tablet has a saved session. Do not log out before leaving the office.");
		EditText email = input("Email");
		EditText password = input("Password");
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		Button login = primary("Sign in");
		login.setOnClickListener(v -> background(() -> {
			supabase.signIn(email.getText().toString().trim(), password.getText().toString());
			return true;
		}, ok -> showHome()));
		root.addView(heading);
		root.addView(notes);
		root.addView(reminder);
		root.addView(email);
		root.addView(password);
		root.addView(login);
		setContentView(root);
	}

	/**
	 * Shows a status line at once and fills in the real readiness screen when the quick package
	 * status returns from the worker. Clearing activeMapView here makes Back on this screen leave
	 * the activity instead of returning to the map.
	 */
	private void showHome() {
		clearActiveParcelScreen();
		activeMapView = null;
		LinearLayout root = baseRoot();
		statusBar = status("Loading cached Mathews package status...");
		root.addView(title("Field readiness"));
		root.addView(body("Using the last saved package validation. Tap Validate Field Package after copying or changing SD-card data."));
		setContentView(withFixedStatus(statusBar, root));
		background(packageManager::quickPackageStatus, this::renderHome);
	}

	/**
	 * Same render path as showHome, but runs the full validatePackage check in the worker instead
	 * of the quick cached status.
	 */
	private void runFullPackageValidation() {
		LinearLayout root = baseRoot();
		statusBar = status("Running full package validation...");
		root.addView(title("Validating field package"));
		root.addView(body("Checking MBTiles, templates, storage, parcel PDF coverage, and rebuilding pdf-index.json. Run this after copying a new data package, not every parcel."));
		setContentView(withFixedStatus(statusBar, root));
		background(packageManager::validatePackage, this::renderHome);
	}

	/**
	 * Rebuilds the whole readiness screen from one PackageStatus. fieldReady is computed once and
	 * captured by the map button listeners, so their state reflects the checks at render time; a
	 * permission granted later only shows after the screen is rebuilt. The crash prompt receives
	 * the pending count from the status store when one exists and from the sync manager otherwise.
	 */
	private void renderHome(Models.PackageStatus ps) {
		if (statusStore != null) statusStore.refreshFromWorkStore(workStore);
		boolean fieldReady = fieldReady(ps);
		LinearLayout root = baseRoot();
		statusBar = status(fieldReady ? "READY TO WORK - package and tablet checks passed" : "NOT READY FOR FIELD - " + readinessProblem(ps));
		CrashReporter.maybeShowCrashPrompt(this, statusStore == null ? syncManager.pendingCount() : statusStore.pendingSyncCount());
		// The all-files check exists only from Android 11 (API 30); on older versions the warning
		// and the settings button are left out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
			TextView warning = warning("All files access is not granted. For the visible /MAVS/Mathews folder workflow, grant file access before field use.");
			Button fileAccess = secondary("Grant file access");
			fileAccess.setOnClickListener(v -> openAllFilesAccessSettings());
			root.addView(warning);
			root.addView(fileAccess);
		}
		root.addView(title("Field readiness"));
		root.addView(packageSummary(ps));

		Button validatePackage = secondary("Validate Field Package");
		validatePackage.setOnClickListener(v -> runFullPackageValidation());

		Button selectProject = primary("Select Mathews project");
		selectProject.setOnClickListener(v -> loadProjectAndParcels());

		Button map = primary("Open parcel map");
		map.setEnabled(fieldReady);
		map.setAlpha(fieldReady ? 1.0f : 0.45f);
		map.setOnClickListener(v -> {
			if (!fieldReady) {
				toast("Not ready for field use: " + readinessProblem(ps));
				return;
			}
			openFieldMapFromHome();
		});
		Button cachedMap = secondary("Open cached field map");
		cachedMap.setEnabled(fieldReady);
		cachedMap.setAlpha(fieldReady ? 1.0f : 0.45f);
		cachedMap.setOnClickListener(v -> {
			if (!fieldReady) {
				toast("Not ready for field use: " + readinessProblem(ps));
				return;
			}
			loadCachedProjectAndParcels();
		});
		Button sync = primary("Sync Pending Work");
		sync.setOnClickListener(v -> runSync());
		Button syncDetails = secondary("Sync details");
		syncDetails.setOnClickListener(v -> showSyncScreen());
		Button sendReport = secondary("Send support report");
		sendReport.setOnClickListener(v -> CrashReporter.shareSupportReport(this, statusStore == null ? syncManager.pendingCount() : statusStore.pendingSyncCount()));
		Button logout = secondary("Logout");
		// Logout only clears the stored tokens; drafts, pending uploads and the parcel cache on
		// the tablet are left as they are.
		logout.setOnClickListener(v -> {
			tokenStore.clear();
			showLogin();
		});

		root.addView(validatePackage);
		root.addView(selectProject);
		root.addView(map);
		root.addView(cachedMap);
		root.addView(sync);
		root.addView(syncDetails);
		root.addView(sendReport);
		root.addView(logout);
		root.addView(body("Expected package folder: " + AppConfig.packageRoot().getAbsolutePath()));
		root.addView(body("The app also scans removable storage under /storage/*/MAVS/Mathews for SD-card package installs."));
		root.addView(body("Local parcel cache: " + parcelCache.summary()));
		root.addView(body("Quick-start mode: no assignments required. Region is a soft/default grouping only."));
		setContentView(withFixedStatus(statusBar, root));
	}

	/**
	 * With no parcels in memory, an online tablet goes through project selection and an offline
	 * one loads the local cache; both paths reach showMap only when the tablet is field ready.
	 */
	private void openFieldMapFromHome() {
		if (parcels.isEmpty()) {
			if (isOnline()) loadProjectAndParcels();
			else loadCachedProjectAndParcels();
			return;
		}
		showMap();
	}

	/**
	 * Each line re-runs its own check rather than reusing fieldReady's results, so the card shows
	 * the state at the moment it is built.
	 */
	private View packageSummary(Models.PackageStatus ps) {
		LinearLayout card = card();
		card.addView(body("App version: " + BuildConfig.VERSION_NAME));
		card.addView(body("Tiles: " + yesNo(ps.tilesFound) + " - " + AppConfig.MBTILES_FILE_NAME));
		card.addView(body("Manifest: " + yesNo(ps.manifestFound) + " - " + AppConfig.MBTILES_MANIFEST_NAME));
		card.addView(body("Record-card PDFs: " + ps.pdfCount));
		card.addView(body("Empty/bad PDFs: " + ps.emptyPdfCount));
		card.addView(body("Missing parcel PDFs: " + ps.missingPdfCount + (ps.missingPdfExamples.isEmpty() ? "" : " - " + ps.missingPdfExamples)));
		card.addView(body("New construction form: " + yesNo(ps.newConstructionFound)));
		card.addView(body("Mobile home form: " + yesNo(ps.mobileHomeFound)));
		card.addView(body("Write test: " + yesNo(ps.writeTestPassed)));
		card.addView(body("Free storage: " + LocalPackageManager.humanBytes(ps.freeBytes)));
		card.addView(body("Checksum: " + yesNo(ps.checksumOk)));
		card.addView(body("Package root: " + AppConfig.packageRoot().getAbsolutePath()));
		card.addView(body("Parcel dataset: " + parcelDatasetStatus()));
		card.addView(body("All files access: " + yesNo(allFilesAccessGranted())));
		card.addView(body("Camera permission: " + yesNo(cameraPermissionGranted())));
		card.addView(body("Camera hardware: " + yesNo(cameraHardwareAvailable())));
		card.addView(body("Camera capture app: " + yesNo(cameraCaptureAvailable())));
		card.addView(body("GPS permission: " + yesNo(gpsPermissionGranted())));
		card.addView(body("GPS hardware: " + yesNo(gpsHardwareAvailable())));
		card.addView(body("GPS provider enabled: " + yesNo(gpsProviderEnabled())));
		card.addView(body("GPS/location enabled: " + yesNo(locationServicesEnabled())));
		card.addView(body("Pending sync: " + syncManager.pendingCount()));
		card.addView(body("Sync status: " + workStore.syncStatusSummary()));
		card.addView(fieldReady(ps) ? success("READY TO WORK") : warning("NOT READY FOR FIELD - " + readinessProblem(ps)));
		return card;
	}

	/**
	 * Falls back to a fixed instruction only when neither a saved cache nor a packaged dataset
	 * exists.
	 */
	private String parcelDatasetStatus() {
		return (parcelCache.hasCache() || parcelCache.hasPackageDataset()) ? parcelCache.summary() : "No parcel dataset available yet. Load from Supabase once or add parcels-package.json to the data package.";
	}

	/**
	 * All checks must pass, evaluated left to right with short-circuiting; readinessProblem tests
	 * the same conditions in the same order so it names the first one that failed.
	 */
	private boolean fieldReady(Models.PackageStatus ps) {
		return ps.ready()
				&& parcelDataReadyForField()
				&& allFilesAccessGranted()
				&& cameraPermissionGranted()
				&& cameraHardwareAvailable()
				&& cameraCaptureAvailable()
				&& gpsPermissionGranted()
				&& gpsHardwareAvailable()
				&& gpsProviderEnabled()
				&& locationServicesEnabled();
	}

	/**
	 * Uses the larger of the loaded list and the cache's usable count, so readiness can pass
	 * before any parcels are loaded into memory.
	 */
	private boolean parcelDataReadyForField() {
		return parcelDatasetCountForField() >= AppConfig.MIN_PARCEL_DATASET_COUNT;
	}

	/**
	 * Example: parcels empty and the cache reporting 12000 usable parcels gives max(0, 12000) =
	 * 12000, which is then compared with AppConfig.MIN_PARCEL_DATASET_COUNT.
	 */
	private int parcelDatasetCountForField() {
		int loadedCount = parcels == null ? 0 : parcels.size();
		return Math.max(loadedCount, parcelCache.usableDatasetParcelCount());
	}

	/**
	 * Returns the message for the first failing check. The final string is reached only if every
	 * check passes by the time this runs, that is when a condition changed after fieldReady was
	 * evaluated.
	 */
	private String readinessProblem(Models.PackageStatus ps) {
		if (!ps.ready()) return ps.message;
		if (!parcelDataReadyForField()) {
			int count = parcelDatasetCountForField();
			// A count of zero means no dataset at all, which gets a setup instruction instead of
			// the "incomplete" message with numbers.
			if (count <= 0) return "Load parcels from Supabase once or add parcels-package.json to the data package.";
			return "Parcel dataset incomplete: found " + count + ", expected at least " + AppConfig.MIN_PARCEL_DATASET_COUNT + ".";
		}
		if (!allFilesAccessGranted()) return "grant all-files access for /MAVS/Mathews.";
		if (!cameraPermissionGranted()) return "grant camera permission.";
		if (!cameraHardwareAvailable()) return "tablet has no rear camera available for field photos.";
		if (!cameraCaptureAvailable()) return "camera capture app is unavailable.";
		if (!gpsPermissionGranted()) return "grant GPS permission.";
		if (!gpsHardwareAvailable()) return "tablet has no GPS hardware available for offline field location.";
		if (!gpsProviderEnabled()) return "turn on tablet GPS/location provider.";
		if (!locationServicesEnabled()) return "turn on tablet location/GPS.";
		return "unknown readiness issue.";
	}

	/**
	 * Before Android 11 there is no all-files access permission, so it is treated as granted.
	 */
	private boolean allFilesAccessGranted() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
	}

	/**
	 * First opens the per-app all-files page for this package; if no settings activity handles
	 * that intent, falls back to the general list of apps, and a second failure is only shown as a
	 * toast.
	 */
	private void openAllFilesAccessSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
		try {
			Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		} catch (Exception first) {
			try {
				startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
			} catch (Exception second) {
				toast("Unable to open Android file access settings: " + second.getMessage());
			}
		}
	}

	/**
	 * Checks only the runtime grant; whether a camera exists is checked separately.
	 */
	private boolean cameraPermissionGranted() {
		return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Reports whether the device declares a rear-facing camera; any error from the package manager
	 * counts as unavailable.
	 */
	private boolean cameraHardwareAvailable() {
		try {
			return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * True when some installed activity can handle an image-capture intent; the camera flow needs
	 * one to launch.
	 */
	private boolean cameraCaptureAvailable() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			return intent.resolveActivity(getPackageManager()) != null;
		} catch (Exception e) {
			return false;
		}
	}

	private boolean gpsPermissionGranted() {
		return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Hardware presence only; whether the GPS provider is switched on is checked separately.
	 */
	private boolean gpsHardwareAvailable() {
		try {
			return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Requires the GPS provider itself, whereas locationServicesEnabled also accepts the network
	 * provider; fieldReady requires both, so GPS must be on in either case.
	 */
	private boolean gpsProviderEnabled() {
		try {
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A missing location service or any error from the manager counts as off.
	 */
	private boolean locationServicesEnabled() {
		try {
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
		} catch (Exception e) {
			return false;
		}
	}

	private void loadProjectAndParcels() {
		showProjectSelection();
	}

	/**
	 * An empty project list only shows a toast and leaves the current screen in place; exactly one
	 * project is selected without asking; two or more build a picker that also offers the offline
	 * cache and a way back.
	 */
	private void showProjectSelection() {
		clearActiveParcelScreen();
		setStatus("Loading Mathews projects...");
		background(supabase::loadMathewsProjects, projects -> {
			if (projects.isEmpty()) {
				toast("No Mathews projects visible for this user.");
				return;
			}
			if (projects.size() == 1) {
				loadSelectedProjectAndParcels(projects.get(0));
				return;
			}
			LinearLayout root = baseRoot();
			statusBar = status("Select Mathews project - " + projects.size() + " available");
			root.addView(title("Select Mathews project"));
			root.addView(body("Choose the project this tablet should work. Parcel data will be cached locally after loading."));
			for (Models.Project option : projects) {
				Button picker = primary(option.name + " - " + option.county);
				picker.setOnClickListener(v -> loadSelectedProjectAndParcels(option));
				root.addView(picker);
			}
			Button offline = secondary("Use local parcel cache offline");
			offline.setOnClickListener(v -> loadCachedProjectAndParcels());
			root.addView(offline);
			Button back = secondary("Back to readiness");
			back.setOnClickListener(v -> showHome());
			root.addView(back);
			setContentView(withFixedStatus(statusBar, root));
		});
	}

	/**
	 * Runs entirely in the worker: parcels and regions are fetched, saved to the local cache, and
	 * only then assigned to the fields, so a failed fetch or cache write leaves the previous data
	 * in memory and background() reports the error. The package status is fetched in the same task
	 * so the UI callback can decide between the map and the readiness screen without another round
	 * trip.
	 */
	private void loadSelectedProjectAndParcels(Models.Project selectedProject) {
		setStatus("Loading parcels for " + selectedProject.name + "...");
		background(() -> {
			List<Models.ParcelRecord> loaded = supabase.loadParcels(selectedProject);
			List<String> regions = supabase.loadUserRegions(selectedProject);
			parcelCache.save(selectedProject, loaded, regions);
			this.project = selectedProject;
			this.parcels = loaded;
			this.userRegions = regions;
			return new ProjectLoadResult("Online load complete: " + loaded.size() + " parcels cached for offline relaunch", packageManager.quickPackageStatus());
		}, result -> {
			Models.PackageStatus ps = result.packageStatus;
			if (!fieldReady(ps)) {
				setStatus("Parcel cache loaded, but NOT READY FOR FIELD - " + readinessProblem(ps));
				renderHome(ps);
				return;
			}
			setStatus("Ready to work - " + result.message);
			showMap();
		});
	}

	/**
	 * willLoadPackagedDataset is asked before load() and used only to label the status message.
	 * The fields are assigned in the worker before the result is posted, so showMap in the
	 * callback sees the loaded list.
	 */
	private void loadCachedProjectAndParcels() {
		background(() -> {
			boolean importedPackage = parcelCache.willLoadPackagedDataset();
			Models.ParcelDataset dataset = parcelCache.load();
			this.project = dataset.project;
			this.parcels = dataset.parcels;
			this.userRegions = dataset.userRegions;
			String prefix = importedPackage ? "Packaged parcel dataset loaded" : "Offline parcel cache loaded";
			return new ProjectLoadResult(prefix + ": " + parcels.size() + " parcels", packageManager.quickPackageStatus());
		}, result -> {
			Models.PackageStatus ps = result.packageStatus;
			if (!fieldReady(ps)) {
				setStatus("Cached parcels loaded, but NOT READY FOR FIELD - " + readinessProblem(ps));
				renderHome(ps);
				return;
			}
			setStatus("Ready to work - " + result.message);
			showMap();
		});
	}

	/**
	 * Builds a new map view each time it runs. A tile failure does not block the map; parcels
	 * still draw and the status line carries the tile error. Tapping a parcel opens its work
	 * screen.
	 */
	private void showMap() {
		clearActiveParcelScreen();
		CrashReporter.logAction("show-map parcels=" + parcels.size());
		FrameLayout root = new FrameLayout(this);
		MapCanvasView map = new MapCanvasView(this);
		activeMapView = map;
		boolean tilesOk = map.openTiles();
		String tileStatus = tilesOk ? "Offline aerials loaded" : "Offline aerials unavailable: " + map.tileError();
		map.setParcels(parcels);
		activeMapView.setUserLocation(lastLocation);
		map.setParcelTapListener(this::openParcelWork);
		root.addView(map, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout overlay = new LinearLayout(this);
		overlay.setOrientation(LinearLayout.VERTICAL);
		overlay.setPadding(14, 14, 14, 14);
		overlay.setBackgroundColor(Color.argb(215, 15, 38, 64));
		statusBar = text(fieldStatusText("Ready to work - " + parcels.size() + " parcels - " + tileStatus), Color.WHITE, 16, true);
		Button sync = compactButton("Sync Pending Work");
		Button syncDetails = compactButton("Sync details");
		Button parcelSearch = compactButton("Search Parcel");
		Button zoom = compactButton("Zoom to Current Location");
		Button readiness = compactButton("Readiness");
		sync.setOnClickListener(v -> runSync());
		syncDetails.setOnClickListener(v -> showSyncScreen());
		parcelSearch.setOnClickListener(v -> showParcelSearch());
		// Refreshes the last known fix first so the map centers on the newest location the system
		// has, not only on the last update this listener received.
		zoom.setOnClickListener(v -> {
			captureLastKnownLocation();
			if (activeMapView != null && activeMapView.centerOnCurrentLocation()) toast("Centered on current GPS location.");
			else toast("No GPS fix available yet.");
		});
		readiness.setOnClickListener(v -> showHome());
		overlay.addView(statusBar);
		LinearLayout row = new LinearLayout(this);
		row.addView(sync);
		row.addView(syncDetails);
		row.addView(parcelSearch);
		row.addView(zoom);
		row.addView(readiness);
		overlay.addView(row);
		root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		setContentView(root);
	}

	/**
	 * The first render uses an empty query, which matches nothing, so the screen starts with the
	 * prompt rather than the full parcel list.
	 */
	private void showParcelSearch() {
		LinearLayout root = baseRoot();
		statusBar = status("Search Parcel - " + parcels.size() + " loaded");
		root.addView(title("Search Parcel"));
		root.addView(body("Search by LRSN/parcel ID, owner, address, region, permit, vacant, improved, or complete. Works from the local parcel data already on this tablet."));
		EditText query = input("Parcel, owner, address, region, permit, vacant, improved, complete");
		LinearLayout resultsHolder = baseRoot();
		Button search = primary("Search Parcel");
		search.setOnClickListener(v -> renderParcelSearchResults(resultsHolder, query.getText().toString()));
		Button back = secondary("Back to map");
		back.setOnClickListener(v -> showMap());
		root.addView(query);
		root.addView(search);
		root.addView(back);
		root.addView(resultsHolder);
		renderParcelSearchResults(resultsHolder, "");
		setContentView(withFixedStatus(statusBar, root));
	}

	/**
	 * The query is trimmed and lower-cased with Locale.US before matching, and at most 75 cards
	 * are built; the warning appears once the count reaches 75. The Open and Zoom buttons call
	 * showMap first because that builds the map view that selectParcel acts on; Open then replaces
	 * the map with the work screen.
	 */
	private void renderParcelSearchResults(LinearLayout holder, String rawQuery) {
		holder.removeAllViews();
		String q = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.US);
		int shown = 0;
		for (Models.ParcelRecord parcel : parcels) {
			if (!matchesParcelSearch(parcel, q)) continue;
			LinearLayout card = card();
			card.addView(body(parcel.parcelId + " - " + safe(parcel.address) + " - " + safe(parcel.owner)));
			card.addView(body("Region " + safe(parcel.regionCode) + (parcel.completed ? " - complete" : "") + (parcel.hasPermit ? " - permit" : "") + (parcel.likelyVacant ? " - likely vacant" : "")));
			Button open = primary("Open parcel");
			open.setOnClickListener(v -> {
				showMap();
				if (activeMapView != null) activeMapView.selectParcel(parcel);
				openParcelWork(parcel);
			});
			Button zoom = secondary("Zoom to parcel");
			zoom.setOnClickListener(v -> {
				showMap();
				if (activeMapView != null) activeMapView.selectParcel(parcel);
			});
			Button directions = secondary("Directions");
			directions.setOnClickListener(v -> openDirectionsToParcel(parcel));
			card.addView(open);
			card.addView(zoom);
			card.addView(directions);
			holder.addView(card);
			shown++;
			if (shown >= 75) break;
		}
		if (shown == 0) holder.addView(body(q.isEmpty() ? "Enter search text above. Showing no results until searched." : "No matching parcels found."));
		else if (shown >= 75) holder.addView(warning("Showing first 75 matches. Add more search text to narrow the list."));
	}

	/**
	 * Text fields are searched first as substrings; the keywords are compared with the whole query
	 * only when no text field matched. Example: "permit" returns a parcel whose address contains
	 * "permit" even without a permit flag, and otherwise returns hasPermit. "improved" needs both
	 * hasImprovementValue and a value above zero.
	 */
	private boolean matchesParcelSearch(Models.ParcelRecord parcel, String q) {
		if (q == null || q.isEmpty()) return false;
		if (contains(parcel.parcelId, q) || contains(parcel.address, q) || contains(parcel.owner, q) || contains(parcel.regionCode, q)) return true;
		if ("permit".equals(q) || "permits".equals(q)) return parcel.hasPermit;
		if ("vacant".equals(q) || "likely vacant".equals(q)) return parcel.likelyVacant;
		if ("improved".equals(q) || "improvement".equals(q)) return parcel.hasImprovementValue && parcel.improvementValue > 0.0;
		if ("complete".equals(q) || "completed".equals(q) || "done".equals(q)) return parcel.completed;
		return false;
	}

	/**
	 * Null fields never match; the query is expected to be lower-cased already.
	 */
	private boolean contains(String value, String q) {
		return value != null && value.toLowerCase(Locale.US).contains(q);
	}

	/**
	 * Null, empty and whitespace-only values all display as "(blank)".
	 */
	private String safe(String value) {
		return value == null || value.trim().isEmpty() ? "(blank)" : value;
	}

	/**
	 * A zero in either coordinate counts as no centroid. The point is formatted with Locale.US so
	 * the decimal separator is always a dot, for example 37.4 and -76.3 become
	 * "37.4000000,-76.3000000". The navigation intent is limited to the Google Maps app; if
	 * starting it throws, the web directions URL is opened in whatever app handles it, and only a
	 * second failure is reported.
	 */
	private void openDirectionsToParcel(Models.ParcelRecord parcel) {
		if (parcel == null || parcel.centroidLat == 0.0 || parcel.centroidLng == 0.0) {
			toast("This parcel does not have a usable centroid for directions.");
			return;
		}
		String latLng = String.format(Locale.US, "%.7f,%.7f", parcel.centroidLat, parcel.centroidLng);
		Intent nav = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latLng));
		nav.setPackage("com.google.android.apps.maps");
		try {
			startActivity(nav);
			return;
		} catch (Exception ignored) {
		}
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + latLng)));
		} catch (Exception e) {
			toast("Unable to open directions: " + e.getMessage());
		}
	}

	/**
	 * Reuses a pending draft for this project and parcel when the work store has one, so reopening
	 * a parcel continues the earlier markup and photos.
	 */
	private void openParcelWork(Models.ParcelRecord parcel) {
		CrashReporter.logAction("open-parcel " + parcel.parcelId);
		Models.SubmissionDraft draft = workStore.findPendingDraft(project, parcel);
		showWorkScreen(parcel, draft);
	}

	/**
	 * Closes any previous PDF first, creates a draft when none exists, and copies the user regions
	 * and current GPS fix into it. The property card is opened from the draft's worked copy when
	 * that file exists and from the package's original otherwise; with no original, Save, Photo
	 * and Finish are disabled, since every later step saves the PDF. The mode is reset to
	 * "property" because the property card is what this screen opens.
	 */
	private void showWorkScreen(Models.ParcelRecord parcel, Models.SubmissionDraft draft) {
		closeActiveParcelScreen();
		activeMapView = null;
		boolean sourcePdfReady = true;
		parcelWorkScreenActive = true;
		activePdfMode = "property";
		Models.SubmissionDraft openedDraft = draft == null ? workStore.createDraft(project, parcel) : draft;
		activeDraft = openedDraft;
		openedDraft.userRegions.clear();
		openedDraft.userRegions.addAll(userRegions);
		if (lastLocation != null) {
			openedDraft.gpsHasFix = true;
			openedDraft.gpsLat = lastLocation.getLatitude();
			openedDraft.gpsLng = lastLocation.getLongitude();
			openedDraft.gpsAccuracy = lastLocation.getAccuracy();
		}
		LinearLayout root = baseRoot();
		statusBar = status("Open parcel - " + parcel.parcelId);
		root.addView(title(parcel.parcelId));
		root.addView(body(parcel.address == null || parcel.address.isEmpty() ? "(no address)" : parcel.address));
		root.addView(body(parcel.owner == null || parcel.owner.isEmpty() ? "(no owner)" : parcel.owner));
		if (parcel.regionCode != null) root.addView(body("Region " + parcel.regionCode));

		PdfMarkupView pdfView = new PdfMarkupView(this);
		activePdfView = pdfView;
		activePdfPageStatus = body("No PDF open");
		File source = packageManager.originalPdfForParcel(parcel.parcelId);
		try {
			if (source.isFile()) {
				File initialPdf = openedDraft.workedPdf != null && openedDraft.workedPdf.isFile() ? openedDraft.workedPdf : source;
				pdfView.openPdf(initialPdf);
			} else {
				root.addView(warning("SOURCE PDF MISSING - Cannot work this parcel until the property-card PDF is present: " + source.getAbsolutePath()));
				sourcePdfReady = false;
			}
		} catch (Exception e) {
			root.addView(warning("SOURCE PDF MISSING - Could not open property-card PDF: " + e.getMessage()));
			sourcePdfReady = false;
		}
		refreshPdfPageStatus();

		Button save = primary("Save Draft");
		save.setOnClickListener(v -> saveCurrentPdf());
		Button photo = primary("Photo \u00b7 " + openedDraft.photos.size());
		// Saves the fields and the PDF before launching the camera, so the draft metadata on disk
		// is current if the activity is recreated while the camera app is open; a failed save
		// stops the capture.
		photo.setOnClickListener(v -> {
			try {
				persistActiveDraftFields();
				if (!saveCurrentPdf()) return;
				cameraManager.captureRearCamera(this, openedDraft);
			} catch (Exception e) {
				toast(e.getMessage());
			}
		});
		Button finish = primary("Finish Parcel");
		finish.setOnClickListener(v -> saveDraftForSync());
		save.setEnabled(sourcePdfReady);
		photo.setEnabled(sourcePdfReady);
		finish.setEnabled(sourcePdfReady);
		setButtonReady(save, sourcePdfReady);
		setButtonReady(photo, sourcePdfReady);
		setButtonReady(finish, sourcePdfReady);
		Button sync = primary("Sync Pending Work");
		sync.setOnClickListener(v -> runSync());
		Button syncDetails = secondary("Sync details");
		syncDetails.setOnClickListener(v -> showSyncScreen());
		Button back = secondary("Back to map");
		back.setOnClickListener(v -> leaveParcelWorkToMap());
		LinearLayout actionRow = new LinearLayout(this);
		actionRow.setOrientation(LinearLayout.HORIZONTAL);
		actionRow.addView(photo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		actionRow.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		actionRow.addView(finish, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		actionRow.addView(sync, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		actionRow.addView(syncDetails, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		actionRow.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		// renderInspectionDeck assigns the note, vacant and at-home fields that
		// persistActiveDraftFields reads, so it must run before any save can happen on this
		// screen.
		renderParcelWorkLayout(root, pdfView, renderPdfTools(pdfView), renderInspectionDeck(pdfView, openedDraft, sourcePdfReady), actionRow, sourcePdfReady);
		root.addView(renderPhotoList(openedDraft));
		root.addView(body("Local folder: " + openedDraft.folder.getAbsolutePath()));
		setContentView(withFixedStatus(statusBar, root));
	}

	/**
	 * Mode buttons only change how touches act on the PDF view; the page buttons also refresh the
	 * page label because the view does not update it.
	 */
	private LinearLayout renderPdfTools(PdfMarkupView pdfView) {
		LinearLayout controls = new LinearLayout(this);
		controls.setOrientation(LinearLayout.VERTICAL);
		if (activePdfPageStatus != null) controls.addView(activePdfPageStatus);
		LinearLayout row = new LinearLayout(this);
		Button pen = compactButton("Pen");
		Button highlight = compactButton("Highlighter");
		Button pan = compactButton("Pan / Zoom");
		Button undo = compactButton("Undo");
		Button prev = compactButton("Previous page");
		Button next = compactButton("Next page");
		pen.setOnClickListener(v -> pdfView.setMode(PdfMarkupView.Mode.WRITE));
		highlight.setOnClickListener(v -> pdfView.setMode(PdfMarkupView.Mode.HIGHLIGHT));
		pan.setOnClickListener(v -> pdfView.setMode(PdfMarkupView.Mode.PAN));
		undo.setOnClickListener(v -> pdfView.undo());
		prev.setOnClickListener(v -> {
			pdfView.previousPage();
			refreshPdfPageStatus();
		});
		next.setOnClickListener(v -> {
			pdfView.nextPage();
			refreshPdfPageStatus();
		});
		row.addView(pen);
		row.addView(highlight);
		row.addView(pan);
		row.addView(undo);
		row.addView(prev);
		row.addView(next);
		controls.addView(row);
		return controls;
	}

	/**
	 * Replaces the active note, vacant and at-home views with ones bound to this draft. The vacant
	 * checkbox and notes are read back only when the draft is saved, whereas the at-home buttons
	 * save the metadata on every tap. refreshAtHomeButtons needs both buttons assigned, so it is
	 * called after they are created.
	 */
	private LinearLayout renderInspectionDeck(PdfMarkupView pdfView, Models.SubmissionDraft draft, boolean sourcePdfReady) {
		LinearLayout tray = card();
		LinearLayout switches = new LinearLayout(this);
		switches.setOrientation(LinearLayout.HORIZONTAL);
		Button property = compactButton("Property card");
		Button newConstruction = compactButton("New construction form");
		Button mobileHome = compactButton("Mobile home form");
		property.setOnClickListener(v -> openPropertyCard(pdfView, draft));
		newConstruction.setOnClickListener(v -> openTemplate(pdfView, "new_construction"));
		mobileHome.setOnClickListener(v -> openTemplate(pdfView, "mobile_home"));
		setButtonReady(property, sourcePdfReady);
		setButtonReady(newConstruction, sourcePdfReady);
		setButtonReady(mobileHome, sourcePdfReady);
		switches.addView(property, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		switches.addView(newConstruction, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		switches.addView(mobileHome, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		tray.addView(switches);

		LinearLayout quick = new LinearLayout(this);
		quick.setOrientation(LinearLayout.HORIZONTAL);
		activeVacant = new CheckBox(this);
		activeVacant.setText("Vacant");
		activeVacant.setTextSize(16);
		activeVacant.setChecked(draft.vacant);
		Button land = compactButton("Land +");
		Button structure = compactButton("Structure +");
		land.setOnClickListener(v -> showLandObservationSheet());
		structure.setOnClickListener(v -> showStructureObservationSheet());
		quick.addView(activeVacant, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		quick.addView(land, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		quick.addView(structure, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		tray.addView(quick);

		LinearLayout atHome = new LinearLayout(this);
		atHome.setOrientation(LinearLayout.HORIZONTAL);
		atHome.addView(body("At home?"));
		activeAtHomeNo = compactButton("No");
		activeAtHomeYes = compactButton("Yes");
		activeAtHomeNo.setOnClickListener(v -> setAtHome(false));
		activeAtHomeYes.setOnClickListener(v -> setAtHome(true));
		atHome.addView(activeAtHomeNo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		atHome.addView(activeAtHomeYes, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		tray.addView(atHome);
		refreshAtHomeButtons();

		activeNotes = input("Notes");
		activeNotes.setMinLines(2);
		activeNotes.setText(draft.notes);
		tray.addView(activeNotes);
		tray.addView(renderPhotoStrip(draft));
		if (!sourcePdfReady) tray.addView(warning("This parcel is blocked from local save, photos, templates, and sync until its source PDF is available."));
		return tray;
	}

	/**
	 * Either case places the same four parts in the same order; only the height given to the PDF
	 * differs.
	 */
	private void renderParcelWorkLayout(LinearLayout root, PdfMarkupView pdfView, LinearLayout pdfToolbar, LinearLayout inspectionDeck, LinearLayout actionRow, boolean sourcePdfReady) {
		if (isLandscapeLayout()) {
			renderLandscapeWorkScreen(root, pdfView, pdfToolbar, inspectionDeck, actionRow, sourcePdfReady);
		} else {
			renderPortraitWorkScreen(root, pdfView, pdfToolbar, inspectionDeck, actionRow, sourcePdfReady);
		}
	}

	/**
	 * Also counts a display wider than it is tall as landscape, which covers devices whose
	 * reported orientation does not match their shape.
	 */
	private boolean isLandscapeLayout() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				|| getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The PDF gets 54% of the display height but at least 440 px; for example a 1200 px tall
	 * display gives 648 px.
	 */
	private void renderLandscapeWorkScreen(LinearLayout root, PdfMarkupView pdfView, LinearLayout pdfToolbar, LinearLayout inspectionDeck, LinearLayout actionRow, boolean sourcePdfReady) {
		int pdfHeight = Math.max(440, (int) (getResources().getDisplayMetrics().heightPixels * 0.54f));
		root.addView(pdfView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pdfHeight));
		root.addView(pdfToolbar);
		root.addView(inspectionDeck);
		root.addView(actionRow);
	}

	/**
	 * The PDF gets 42% of the display height but at least 520 px; a 2000 px display gives 840 px,
	 * while a 1000 px display gives 420, which is raised to 520.
	 */
	private void renderPortraitWorkScreen(LinearLayout root, PdfMarkupView pdfView, LinearLayout pdfToolbar, LinearLayout inspectionDeck, LinearLayout actionRow, boolean sourcePdfReady) {
		int pdfHeight = Math.max(520, (int) (getResources().getDisplayMetrics().heightPixels * 0.42f));
		root.addView(pdfView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pdfHeight));
		root.addView(pdfToolbar);
		root.addView(inspectionDeck);
		root.addView(actionRow);
	}

	/**
	 * If the open PDF cannot be saved, the screen stays where it is and false is returned, so Back
	 * never drops unsaved markup; with no PDF open the fields are still kept in the draft and the
	 * map opens.
	 */
	private boolean leaveParcelWorkToMap() {
		persistActiveDraftFields();
		if (activePdfView != null && activePdfView.hasPdf()) {
			if (!saveCurrentPdf()) return false;
		}
		clearActiveParcelScreen();
		showMap();
		return true;
	}

	/**
	 * Also resets the mode and the parcel-screen flag, so Back and onPause stop treating a parcel
	 * as open.
	 */
	private void clearActiveParcelScreen() {
		closeActiveParcelScreen();
		activeDraft = null;
		activePdfPageStatus = null;
		activeNotes = null;
		activeVacant = null;
		activeAtHomeNo = null;
		activeAtHomeYes = null;
		activePdfMode = "property";
		parcelWorkScreenActive = false;
	}

	/**
	 * Closes the PDF but keeps the draft and the field views; showWorkScreen calls this first and
	 * then replaces them itself.
	 */
	private void closeActiveParcelScreen() {
		if (activePdfView != null) {
			activePdfView.closePdf();
			activePdfView = null;
		}
	}

	/**
	 * Thumbnails are decoded on the UI thread at reduced size; the "+" button follows the same
	 * save-then-capture order as the Photo button.
	 */
	private View renderPhotoStrip(Models.SubmissionDraft draft) {
		LinearLayout strip = card();
		strip.addView(body("Photos (" + draft.photos.size() + ")"));
		HorizontalScrollView scrollView = new HorizontalScrollView(this);
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		for (File photo : draft.photos) {
			LinearLayout item = new LinearLayout(this);
			item.setOrientation(LinearLayout.VERTICAL);
			item.setPadding(6, 4, 6, 4);
			ImageView thumb = new ImageView(this);
			thumb.setBackgroundColor(Color.rgb(238, 238, 238));
			thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Bitmap bitmap = decodePhotoThumbnail(photo);
			if (bitmap != null) thumb.setImageBitmap(bitmap);
			TextView name = body(photo.getName());
			item.addView(thumb, new LinearLayout.LayoutParams(112, 84));
			item.addView(name, new LinearLayout.LayoutParams(160, ViewGroup.LayoutParams.WRAP_CONTENT));
			row.addView(item);
		}
		Button add = compactButton("+");
		add.setOnClickListener(v -> {
			try {
				persistActiveDraftFields();
				if (!saveCurrentPdf()) return;
				cameraManager.captureRearCamera(this, draft);
			} catch (Exception e) {
				toast(e.getMessage());
			}
		});
		row.addView(add, new LinearLayout.LayoutParams(110, 84));
		scrollView.addView(row);
		strip.addView(scrollView);
		return strip;
	}

	/**
	 * inSampleSize 8 decodes every eighth pixel in each direction, so a 4000x3000 photo becomes
	 * 500x375. A file that cannot be decoded gives null, and the thumbnail keeps its grey
	 * background.
	 */
	private Bitmap decodePhotoThumbnail(File photo) {
		if (photo == null || !photo.isFile()) return null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 8;
			return BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Lists photos in the draft's order, numbered from 1; a path whose file is gone is still
	 * listed and marked as missing.
	 */
	private View renderPhotoList(Models.SubmissionDraft draft) {
		LinearLayout wrap = card();
		wrap.addView(body("Photos saved locally: " + draft.photos.size()));
		if (draft.photos.isEmpty()) {
			wrap.addView(body("No photos captured for this parcel yet."));
			return wrap;
		}
		int index = 1;
		for (File photo : draft.photos) {
			String size = photo.isFile() ? LocalPackageManager.humanBytes(photo.length()) : "missing local file";
			wrap.addView(body(index + ". " + photo.getName() + " - " + size));
			index++;
		}
		return wrap;
	}

	/**
	 * The dialog is filled from the draft's "land" section. Save builds a new section from the
	 * dialog alone and replaces the old one, so an unchecked box drops that issue. The metadata is
	 * written as pending at once, while Cancel changes nothing.
	 */
	private void showLandObservationSheet() {
		if (activeDraft == null) return;
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(24, 12, 24, 12);
		JSONObject existing = observationSection("land");
		CheckBox poorTopo = new CheckBox(this); poorTopo.setText("Poor topo");
		CheckBox wet = new CheckBox(this); wet.setText("Wet");
		CheckBox access = new CheckBox(this); access.setText("Access issue");
		CheckBox brush = new CheckBox(this); brush.setText("Heavy brush");
		restoreIssue(existing, "land_issue", "poor_topo", poorTopo);
		restoreIssue(existing, "land_issue", "wet", wet);
		restoreIssue(existing, "land_issue", "access", access);
		restoreIssue(existing, "land_issue", "brush", brush);
		EditText topo = input("Topography / access summary");
		topo.setText(existing.optString("topography", ""));
		EditText note = input("Land note");
		note.setMinLines(3);
		note.setText(existing.optString("land_note", ""));
		box.addView(poorTopo); box.addView(wet); box.addView(access); box.addView(brush);
		box.addView(topo); box.addView(note);
		// The positive button runs on the UI thread after the dialog closes; activeDraft is read
		// again at that time rather than captured when the sheet opened.
		new AlertDialog.Builder(this).setTitle("Land observations").setView(box).setNegativeButton("Cancel", null).setPositiveButton("Save", (dialog, which) -> {
			try {
				JSONObject updated = new JSONObject();
				JSONArray issues = new JSONArray();
				if (poorTopo.isChecked()) issues.put("poor_topo");
				if (wet.isChecked()) issues.put("wet");
				if (access.isChecked()) issues.put("access");
				if (brush.isChecked()) issues.put("brush");
				updated.put("land_issue", issues);
				updated.put("topography", topo.getText().toString().trim());
				updated.put("land_note", note.getText().toString().trim());
				observationRoot().put("land", updated);
				workStore.saveDraftMetadata(activeDraft, "pending");
			} catch (Exception e) {
				toast("Could not save land observations: " + e.getMessage());
			}
		}).show();
	}

	/**
	 * Same pattern as the land sheet, under the "structure" section; the note field is stored
	 * under the "exterior_note" key.
	 */
	private void showStructureObservationSheet() {
		if (activeDraft == null) return;
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(24, 12, 24, 12);
		JSONObject existing = observationSection("structure");
		EditText condition = input("Overall condition");
		condition.setText(existing.optString("condition", ""));
		EditText occupancy = input("Occupancy / use");
		occupancy.setText(existing.optString("occupancy", ""));
		CheckBox sketch = new CheckBox(this); sketch.setText("Sketch change");
		CheckBox exterior = new CheckBox(this); exterior.setText("Exterior change");
		CheckBox outbuilding = new CheckBox(this); outbuilding.setText("Outbuilding change");
		restoreIssue(existing, "changes", "sketch", sketch);
		restoreIssue(existing, "changes", "exterior", exterior);
		restoreIssue(existing, "changes", "outbuilding", outbuilding);
		EditText note = input("Structure note");
		note.setMinLines(3);
		note.setText(existing.optString("exterior_note", ""));
		box.addView(condition); box.addView(occupancy); box.addView(sketch); box.addView(exterior); box.addView(outbuilding); box.addView(note);
		new AlertDialog.Builder(this).setTitle("Structure observations").setView(box).setNegativeButton("Cancel", null).setPositiveButton("Save", (dialog, which) -> {
			try {
				JSONObject updated = new JSONObject();
				JSONArray changes = new JSONArray();
				if (sketch.isChecked()) changes.put("sketch");
				if (exterior.isChecked()) changes.put("exterior");
				if (outbuilding.isChecked()) changes.put("outbuilding");
				updated.put("condition", condition.getText().toString().trim());
				updated.put("occupancy", occupancy.getText().toString().trim());
				updated.put("changes", changes);
				updated.put("exterior_note", note.getText().toString().trim());
				observationRoot().put("structure", updated);
				workStore.saveDraftMetadata(activeDraft, "pending");
			} catch (Exception e) {
				toast("Could not save structure observations: " + e.getMessage());
			}
		}).show();
	}

	/**
	 * Creates the observation object on first use; callers must ensure activeDraft is not null,
	 * which both observation sheets do.
	 */
	private JSONObject observationRoot() {
		if (activeDraft.fieldObservations == null) activeDraft.fieldObservations = new JSONObject();
		return activeDraft.fieldObservations;
	}

	/**
	 * A missing section gives a new empty object that is not attached to the draft, so reading
	 * defaults adds nothing until Save puts a section in.
	 */
	private JSONObject observationSection(String name) {
		JSONObject section = observationRoot().optJSONObject(name);
		return section == null ? new JSONObject() : section;
	}

	/**
	 * Only checks boxes; a value absent from the array leaves the box as it was.
	 */
	private void restoreIssue(JSONObject section, String key, String value, CheckBox box) {
		JSONArray values = section.optJSONArray(key);
		if (values == null) return;
		for (int i = 0; i < values.length(); i++) {
			if (value.equals(values.optString(i))) {
				box.setChecked(true);
				return;
			}
		}
	}

	/**
	 * Saves the currently open PDF first, and fails with a toast if no PDF is open. activePdfMode
	 * is changed only after that save because saveCurrentPdf picks its output file from the mode;
	 * switching first would write a template's markup into the draft's worked property card.
	 */
	private void openPropertyCard(PdfMarkupView pdfView, Models.SubmissionDraft draft) {
		try {
			persistActiveDraftFields();
			if (!saveCurrentPdf()) return;
			activePdfMode = "property";
			File source = packageManager.originalPdfForParcel(draft.parcel.parcelId);
			File workingPdf = draft.workedPdf != null && draft.workedPdf.isFile() ? draft.workedPdf : source;
			pdfView.openPdf(workingPdf);
			refreshPdfPageStatus();
			toast("Property card opened.");
		} catch (Exception e) {
			toast("Could not open property card: " + e.getMessage());
		}
	}

	/**
	 * Uses the draft's own worked copy of the form when it exists and the blank template
	 * otherwise, so reopening a form continues earlier markup. Any key other than "mobile_home" is
	 * treated as the new construction form.
	 */
	private void openTemplate(PdfMarkupView pdfView, String key) {
		try {
			Models.SubmissionDraft draft = activeDraft;
			if (draft == null) {
				toast("No active parcel draft.");
				return;
			}
			persistActiveDraftFields();
			if (!saveCurrentPdf()) return;
			File template = packageManager.templateFile(key);
			if (!template.isFile()) {
				toast("Template missing: " + template.getAbsolutePath());
				return;
			}
			// Set after the save of the PDF that was open, for the same reason as in
			// openPropertyCard, and only once the template is found, so a missing template leaves
			// the open PDF's mode in place.
			activePdfMode = key;
			File openFile;
			if ("mobile_home".equals(key)) {
				openFile = draft.mobileHomePdf != null && draft.mobileHomePdf.isFile() ? draft.mobileHomePdf : template;
			} else {
				openFile = draft.newConstructionPdf != null && draft.newConstructionPdf.isFile() ? draft.newConstructionPdf : template;
			}
			pdfView.openPdf(openFile);
			refreshPdfPageStatus();
			toast(("mobile_home".equals(key) ? "Mobile home form" : "New construction form") + " opened.");
		} catch (Exception e) {
			toast("Could not open template: " + e.getMessage());
		}
	}

	/**
	 * Default form for button handlers; failures show a toast.
	 */
	private boolean saveCurrentPdf() {
		return saveCurrentPdf(true);
	}

	/**
	 * With showToasts false, neither the success toast nor the failure toast shows. The onPause
	 * path relies on that.
	 */
	private boolean saveCurrentPdf(boolean showToasts) {
		// Returns false when there is no draft, no PDF view, or no PDF loaded.
		if (activeDraft == null || activePdfView == null || !activePdfView.hasPdf()) {
			if (showToasts) toast("No PDF is open to save.");
			return false;
		}
		try {
			persistActiveDraftFields();
			// The output file is chosen from activePdfMode and recorded on the draft; the metadata
			// is written only after the flattened PDF is saved, so a failed write leaves the
			// stored metadata unchanged.
			File output;
			if ("new_construction".equals(activePdfMode)) {
				output = workStore.templateWorkedPdfFile(activeDraft, "new_construction");
				activeDraft.newConstructionPdf = output;
			} else if ("mobile_home".equals(activePdfMode)) {
				output = workStore.templateWorkedPdfFile(activeDraft, "mobile_home");
				activeDraft.mobileHomePdf = output;
			} else {
				output = workStore.workedPdfFile(activeDraft);
				activeDraft.workedPdf = output;
			}
			activePdfView.saveFlattenedPdf(output);
			refreshPdfPageStatus();
			workStore.saveDraftMetadata(activeDraft, "pending");
			if (showToasts) toast("Saved locally: " + output.getName());
			return true;
		} catch (Exception e) {
			if (showToasts) toast("Save failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Runs only when a parcel screen with a loaded PDF exists, and saves without toasts.
	 */
	private void saveActiveParcelWorkForLifecyclePause() {
		if (!parcelWorkScreenActive || activeDraft == null || activePdfView == null || !activePdfView.hasPdf()) return;
		saveCurrentPdf(false);
	}

	/**
	 * Shows "No PDF open" whenever the view is missing or empty, so the label never shows a stale
	 * page count.
	 */
	private void refreshPdfPageStatus() {
		if (activePdfPageStatus == null) return;
		if (activePdfView == null || !activePdfView.hasPdf()) {
			activePdfPageStatus.setText("No PDF open");
			return;
		}
		activePdfPageStatus.setText("Page " + activePdfView.pageNumber() + " of " + activePdfView.pageCount());
	}

	/**
	 * workedAt is set only the first time a parcel is finished, as an ISO-8601 UTC timestamp from
	 * Instant.toString. A failed PDF save stops here before the draft is marked pending. The
	 * metadata is written again after the PDF save so the pending record includes the timestamp
	 * and the final file paths.
	 */
	private void saveDraftForSync() {
		if (activeDraft == null) return;
		persistActiveDraftFields();
		if (activeDraft.workedAt == null || activeDraft.workedAt.trim().isEmpty()) activeDraft.workedAt = Instant.now().toString();
		if (!saveCurrentPdf()) return;
		workStore.saveDraftMetadata(activeDraft, "pending");
		if (statusStore != null) statusStore.markPending(activeDraft);
		// Completion is set in memory before the cache is rewritten, so the completed flag
		// survives a relaunch. The cache is rewritten only when the parcel is one of the loaded
		// parcels; a draft recovered after the activity was recreated has none loaded, and saving
		// then would replace the cached dataset. A cache write failure only warns; the draft is
		// already pending.
		activeDraft.parcel.completed = true;
		try {
			if (parcels.contains(activeDraft.parcel)) parcelCache.save(project, parcels, userRegions);
		} catch (Exception e) {
			toast("Parcel saved, but map status cache did not update: " + e.getMessage());
		}
		CrashReporter.logAction("finish-parcel " + activeDraft.parcel.parcelId);
		toast("Parcel saved locally. Pending sync: " + syncManager.pendingCount());
	}

	/**
	 * Vacant becomes false when the checkbox view is missing, and at-home is taken from the Yes
	 * button's selected state. Regions are recopied from the current list, and the GPS fields are
	 * overwritten only when a fix exists, so an older fix is kept when none is available now.
	 */
	private void persistActiveDraftFields() {
		if (activeDraft == null) return;
		if (activeNotes != null) activeDraft.notes = activeNotes.getText().toString();
		activeDraft.vacant = activeVacant != null && activeVacant.isChecked();
		if (activeAtHomeYes != null) activeDraft.atHome = activeAtHomeYes.isSelected();
		activeDraft.userRegions.clear();
		activeDraft.userRegions.addAll(userRegions);
		if (lastLocation != null) {
			activeDraft.gpsHasFix = true;
			activeDraft.gpsLat = lastLocation.getLatitude();
			activeDraft.gpsLng = lastLocation.getLongitude();
			activeDraft.gpsAccuracy = lastLocation.getAccuracy();
		}
	}

	/**
	 * Saves the metadata immediately, unlike notes and vacant, which are saved only with the PDF.
	 */
	private void setAtHome(boolean atHome) {
		if (activeDraft == null) return;
		activeDraft.atHome = atHome;
		refreshAtHomeButtons();
		workStore.saveDraftMetadata(activeDraft, "pending");
	}

	/**
	 * The selected state set here is what persistActiveDraftFields reads back as the answer; the
	 * colours only show which button is chosen.
	 */
	private void refreshAtHomeButtons() {
		if (activeDraft == null || activeAtHomeNo == null || activeAtHomeYes == null) return;
		activeAtHomeNo.setSelected(!activeDraft.atHome);
		activeAtHomeYes.setSelected(activeDraft.atHome);
		activeAtHomeNo.setBackgroundColor(activeDraft.atHome ? Color.LTGRAY : Color.rgb(24, 95, 165));
		activeAtHomeNo.setTextColor(activeDraft.atHome ? Color.rgb(30, 30, 30) : Color.WHITE);
		activeAtHomeYes.setBackgroundColor(activeDraft.atHome ? Color.rgb(24, 95, 165) : Color.LTGRAY);
		activeAtHomeYes.setTextColor(activeDraft.atHome ? Color.WHITE : Color.rgb(30, 30, 30));
	}

	/**
	 * The upload runs on syncExecutor and both outcomes are posted back to main, where the flag is
	 * cleared and the status counts are refreshed. A failure is also reported to the crash
	 * reporter as non-fatal and shown in the status line.
	 */
	private void runSync() {
		if (syncInProgress) {
			toast("Sync is already running.");
			return;
		}
		syncInProgress = true;
		setStatus("Syncing pending work...");
		CrashReporter.logAction("manual-sync-start pending=" + syncManager.pendingCount());
		syncExecutor.submit(() -> {
			try {
				int synced = syncManager.syncNow();
				main.post(() -> {
					syncInProgress = false;
					if (statusStore != null) statusStore.refreshFromWorkStore(workStore);
					CrashReporter.logAction("manual-sync-success count=" + synced);
					setStatus("All synced - " + synced + " submission(s) uploaded");
					toast("Sync complete: " + synced + " submission(s)");
				});
			} catch (Exception e) {
				main.post(() -> {
					syncInProgress = false;
					if (statusStore != null) statusStore.refreshFromWorkStore(workStore);
					CrashReporter.captureNonFatal(this, "manual-sync", e);
					CrashReporter.logAction("manual-sync-failed " + e.getMessage());
					setStatus("Sync failed: " + e.getMessage());
					toast("Sync failed: " + e.getMessage());
				});
			}
		});
	}

	/**
	 * Rebuilt from the work store each time; the Refresh button calls this method again. Pending
	 * rows are shown with "photo_count" replaced by "Photos:".
	 */
	private void showSyncScreen() {
		LinearLayout root = baseRoot();
		statusBar = status("Sync manager - " + syncManager.pendingCount() + " pending upload(s)");
		root.addView(title("Sync manager"));
		root.addView(warning("Manual sync only. Uploads run when you tap Run sync now; reconnecting to WiFi will not start a blocking upload by itself."));
		root.addView(body("Current status: " + workStore.syncStatusSummary()));
		root.addView(body("Local returned-work folder: " + AppConfig.returnedWorkDirectory().getAbsolutePath()));
		Button run = primary("Run sync now");
		run.setOnClickListener(v -> runSync());
		Button refresh = secondary("Refresh sync status");
		refresh.setOnClickListener(v -> showSyncScreen());
		Button back = secondary("Back to readiness");
		back.setOnClickListener(v -> showHome());
		root.addView(run);
		root.addView(refresh);
		root.addView(back);

		root.addView(title("Pending uploads"));
		root.addView(body("Each pending row shows: Worked PDF, Photos:, template forms, and the local folder that will remain on the tablet until sync is confirmed."));
		List<String> pending = workStore.pendingSummaries();
		if (pending.isEmpty()) {
			root.addView(success("No pending uploads. All saved parcel work has either synced or has not been queued yet."));
		} else {
			for (String item : pending) root.addView(body(item.replace("photo_count", "Photos:")));
		}

		root.addView(title("Failed sync attempts"));
		List<String> failures = workStore.failedSyncSummaries();
		if (failures.isEmpty()) {
			root.addView(success("No failed sync attempts recorded."));
		} else {
			root.addView(warning("These rows remain local. Fix the error, then tap Run sync now."));
			for (String item : failures) root.addView(warning(item));
		}

		root.addView(title("Sync receipts"));
		List<String> recent = workStore.syncedReceiptSummaries();
		if (recent.isEmpty()) {
			root.addView(body("No sync receipts found yet."));
		} else {
			for (String item : recent) root.addView(body(item));
		}
		setContentView(withFixedStatus(statusBar, root));
	}

	private void autoSyncIfPossible(String reason) {
		if (autoSyncRunning || supabase == null || syncManager == null || !supabase.hasSession() || !isOnline() || syncManager.pendingCount() == 0) return;
		autoSyncRunning = true;
		syncExecutor.submit(() -> {
			try {
				int synced = syncManager.autoSyncIfOnline(true);
				main.post(() -> {
					autoSyncRunning = false;
					if (synced > 0) {
						setStatus("Auto-sync complete - " + synced + " submission(s) uploaded");
						toast("Auto-sync complete: " + synced + " submission(s)");
					}
				});
			} catch (Exception e) {
				main.post(() -> {
					autoSyncRunning = false;
					setStatus("Auto-sync failed: " + e.getMessage());
					toast("Auto-sync failed: " + e.getMessage());
				});
			}
		});
	}

	/**
	 * Registers once; a callback that already exists or a missing manager leaves things as they
	 * are. The callback only updates the status line, posted to main because network callbacks do
	 * not arrive on the UI thread; it starts no upload.
	 */
	private void registerNetworkAutoSync() {
		try {
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager == null || networkCallback != null) return;
			networkCallback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					main.post(() -> setStatus("Online - sync is ready when you tap Run sync now."));
				}
			};
			manager.registerDefaultNetworkCallback(networkCallback);
		} catch (Exception ignored) {
		}
	}

	/**
	 * The callback reference is cleared in every case, so a later registerNetworkAutoSync can
	 * register again.
	 */
	private void unregisterNetworkAutoSync() {
		try {
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null && networkCallback != null) manager.unregisterNetworkCallback(networkCallback);
		} catch (Exception ignored) {
		} finally {
			networkCallback = null;
		}
	}

	/**
	 * Asks only for the permissions not yet granted, with request code 1001, and makes no request
	 * when both are granted.
	 */
	private void requestCorePermissions() {
		List<String> permissions = new ArrayList<>();
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.CAMERA);
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		if (!permissions.isEmpty()) requestPermissions(permissions.toArray(new String[0]), 1001);
	}

	/**
	 * Needs fine location; reads the last fix from both providers and keeps the newer one, and any
	 * error leaves lastLocation unchanged.
	 */
	private void captureLastKnownLocation() {
		try {
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (manager == null || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
			Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			updateLastLocation(bestLocation(gps, network));
		} catch (Exception ignored) {
		}
	}

	/**
	 * Asks for GPS updates at most every 30 s or 5 m and network updates at most every 60 s or 25
	 * m, both delivered to this activity. The flag is set only after both registrations succeed,
	 * so if either call throws, a later onResume tries again.
	 */
	private void startLocationUpdates() {
		try {
			if (locationUpdatesStarted) return;
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (manager == null) return;
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30_000L, 5.0f, this);
			manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60_000L, 25.0f, this);
			locationUpdatesStarted = true;
		} catch (Exception ignored) {
		}
	}

	/**
	 * removeUpdates drops this listener from both providers at once; the flag is reset so
	 * startLocationUpdates will register again.
	 */
	private void stopLocationUpdates() {
		try {
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (manager != null) manager.removeUpdates(this);
		} catch (Exception ignored) {
		}
		locationUpdatesStarted = false;
	}

	@Override
	public void onLocationChanged(Location location) {
		updateLastLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * A provider coming back on is a chance to pick up a cached fix at once instead of waiting for
	 * the next update.
	 */
	@Override
	public void onProviderEnabled(String provider) {
		captureLastKnownLocation();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Picks the fix with the later timestamp, and GPS wins a tie; for example a GPS time of 1000
	 * and a network time of 2000 gives the network fix.
	 */
	private Location bestLocation(Location gps, Location network) {
		if (gps == null) return network;
		if (network == null) return gps;
		return gps.getTime() >= network.getTime() ? gps : network;
	}

	/**
	 * A null location is ignored, so losing a fix never clears the previous one. The new fix goes
	 * to the map and to the open draft's fields in memory; it reaches disk only with the next
	 * draft save.
	 */
	private void updateLastLocation(Location location) {
		if (location == null) return;
		lastLocation = location;
		if (activeMapView != null) activeMapView.setUserLocation(location);
		if (activeDraft != null) {
			activeDraft.gpsHasFix = true;
			activeDraft.gpsLat = location.getLatitude();
			activeDraft.gpsLng = location.getLongitude();
			activeDraft.gpsAccuracy = location.getAccuracy();
		}
	}

	/**
	 * Reports whether an active network is connected, not whether the internet is reachable; any
	 * error counts as offline.
	 */
	private boolean isOnline() {
		try {
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	private interface Callback<T> {
		void done(T result);
	}

	/**
	 * Carries both the status message and the package status out of the worker, so the UI callback
	 * needs no second background call.
	 */
	private static final class ProjectLoadResult {
		final String message;
		final Models.PackageStatus packageStatus;

		ProjectLoadResult(String message, Models.PackageStatus packageStatus) {
			this.message = message;
			this.packageStatus = packageStatus;
		}
	}

	/**
	 * The result is handed to done on the main thread. On an exception, done is never called, the
	 * error goes to the crash reporter and the status line, and the current screen stays.
	 */
	private <T> void background(Callable<T> work, Callback<T> done) {
		executor.submit(() -> {
			try {
				T result = work.call();
				main.post(() -> done.done(result));
			} catch (Exception e) {
				CrashReporter.captureNonFatal(MainActivity.this, "background-task", e);
				CrashReporter.logAction("background-error " + e.getMessage());
				main.post(() -> {
					setStatus("Error: " + e.getMessage());
					toast(e.getMessage());
				});
			}
		});
	}

	private LinearLayout baseRoot() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(22, 22, 22, 22);
		root.setBackgroundColor(Color.rgb(244, 242, 238));
		return root;
	}

	private ScrollView wrap(View child) {
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(child);
		return scrollView;
	}

	/**
	 * The status view is pinned at the top; the content sits in a ScrollView with zero height and
	 * weight 1, so it takes the remaining space and only it scrolls.
	 */
	private View withFixedStatus(TextView fixedStatus, View scrollable) {
		LinearLayout shell = new LinearLayout(this);
		shell.setOrientation(LinearLayout.VERTICAL);
		shell.addView(fixedStatus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		shell.addView(wrap(scrollable), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		return shell;
	}

	private LinearLayout card() {
		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setPadding(20, 18, 20, 18);
		card.setBackgroundColor(Color.WHITE);
		return card;
	}

	private TextView title(String value) {
		return text(value, Color.rgb(15, 38, 64), 28, true);
	}

	private TextView body(String value) {
		return text(value, Color.rgb(40, 40, 40), 16, false);
	}

	private TextView status(String value) {
		TextView text = text(fieldStatusText(value), Color.WHITE, 17, true);
		text.setPadding(18, 14, 18, 14);
		text.setBackgroundColor(Color.rgb(15, 38, 64));
		return text;
	}

	/**
	 * Builds the full status text: connectivity, pending count, today's counts, the message, and
	 * on a second line the work store's sync summary. Example: "Offline - 3 pending sync - Today 5
	 * worked - 3 waiting - 2 synced - Ready to work" followed by the summary. The store is queried
	 * on every call, so the counts are current each time the status changes.
	 */
	private String fieldStatusText(String value) {
		String network = isOnline() ? "Online" : "Offline";
		int pending = syncManager.pendingCount();
		String syncDetail = workStore.syncStatusSummary();
		return network + " - " + pending + " pending sync - " + dailyWorkStatusChip() + " - " + value + "\n" + syncDetail;
	}

	private String dailyWorkStatusChip() {
		return "Today " + todayWorkedCount() + " worked - " + syncManager.pendingCount() + " waiting - " + syncedTodayCount() + " synced";
	}

	private int todayWorkedCount() {
		return workStore.todayWorkedCount();
	}

	private int syncedTodayCount() {
		return workStore.syncedTodayCount();
	}

	private TextView success(String value) {
		TextView text = text(value, Color.rgb(30, 110, 55), 18, true);
		text.setPadding(12, 10, 12, 10);
		return text;
	}

	private TextView warning(String value) {
		TextView text = text(value, Color.rgb(130, 30, 30), 16, true);
		text.setPadding(12, 10, 12, 10);
		return text;
	}

	private TextView text(String value, int color, int sizeSp, boolean bold) {
		TextView text = new TextView(this);
		text.setText(value);
		text.setTextColor(color);
		text.setTextSize(sizeSp);
		text.setPadding(0, 8, 0, 8);
		if (bold) text.setTypeface(Typeface.DEFAULT_BOLD);
		return text;
	}

	private EditText input(String hint) {
		EditText input = new EditText(this);
		input.setHint(hint);
		input.setTextSize(18);
		input.setSingleLine(false);
		input.setPadding(14, 12, 14, 12);
		return input;
	}

	private Button primary(String label) {
		Button button = new Button(this);
		button.setText(label);
		button.setTextSize(18);
		button.setAllCaps(false);
		return button;
	}

	private Button secondary(String label) {
		return primary(label);
	}

	/**
	 * Disabled buttons are also drawn at 45% opacity so their state is visible.
	 */
	private void setButtonReady(Button button, boolean ready) {
		button.setEnabled(ready);
		button.setAlpha(ready ? 1.0f : 0.45f);
	}

	private Button compactButton(String label) {
		Button button = primary(label);
		button.setTextSize(14);
		return button;
	}

	private String yesNo(boolean value) {
		return value ? "yes" : "no";
	}

	/**
	 * Does nothing before any screen has created a status bar.
	 */
	private void setStatus(String value) {
		if (statusBar != null) statusBar.setText(fieldStatusText(value));
	}

	/**
	 * Uses the long duration because many messages carry file paths or error text.
	 */
	private void toast(String value) {
		Toast.makeText(this, value, Toast.LENGTH_LONG).show();
	}
}
