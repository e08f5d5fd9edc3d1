/*
 * Drives MainActivity under Robolectric and asserts on its on-screen text, toasts, dialogs and
 * started intents. State is prepared before each launch. A saved session in SecureTokenStore
 * decides between the login form and the readiness home. Package files, the saved status and
 * tablet settings decide what that home reports. Sign-in tests start the local server from the
 * Host rule, and waitFor polls until the expected text or toast appears.
 */
package com.selreno.mavs.mathews;

import static com.selreno.mavs.mathews.TestSupport.click;
import static com.selreno.mavs.mathews.TestSupport.screenText;
import static com.selreno.mavs.mathews.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, sign in, readiness home, logout, file access and the support report, from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final TestSupport.Host host = new TestSupport.Host();

    /**
     * Each call builds a new activity through setup, so it reads whatever session and files exist
     * at that moment.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsLoginWithoutSessionAndHomeWithOne() throws Exception {
        MainActivity activity = launch();
        assertTrue(screenText(activity).contains("MAVS Mathews Field"));
        // Saving a session before relaunching sends the new activity to the readiness home instead
        // of the login form.
        new SecureTokenStore(activity).save("access", "refresh", Long.MAX_VALUE / 2, "user-assessor-1");
        MainActivity relaunched = launch();
        waitFor(() -> screenText(relaunched).contains("NOT READY FOR FIELD"));
        assertTrue(screenText(relaunched).contains("Field readiness"));
    }

    @Test
    public void signInGoesHomeAndWrongPasswordStaysOnLogin() throws Exception {
        host.startStub();
        MainActivity activity = launch();
        // An empty password is refused with a toast and the form stays. A wrong password reaches
        // the server, whose error text becomes the toast.
        signIn(activity, "assessor@example.com", "");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Missing email or password", ShadowToast.getTextOfLatestToast());
        assertTrue(screenText(activity).contains("MAVS Mathews Field"));

        signIn(activity, "assessor@example.com", "wrong");
        waitFor(() -> "Invalid login credentials".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screenText(activity).contains("MAVS Mathews Field"));

        // Only the accepted password leads home. A new client built from the same token store then
        // reports a session.
        signIn(activity, "assessor@example.com", "field-pass-1");
        waitFor(() -> screenText(activity).contains("Validate Field Package"));
        assertTrue(new SupabaseClient(new SecureTokenStore(activity)).hasSession());
    }

    private void signIn(MainActivity activity, String email, String password) {
        // The fields are found by position. The parent of the first EditText is the form, and its
        // children at index 3 and 4 are the email and password. Reordering the form would break
        // this helper.
        android.view.ViewGroup form = (android.view.ViewGroup) TestSupport.find(activity, EditText.class, null).getParent();
        ((EditText) form.getChildAt(3)).setText(email);
        ((EditText) form.getChildAt(4)).setText(password);
        click(activity, "Sign in");
    }

    @Test
    public void homeShowsReadyOnlyWhenPackageAndTabletPass() throws Exception {
        new SecureTokenStore(RuntimeEnvironment.getApplication()).save("a", "r", Long.MAX_VALUE / 2, "u");
        MainActivity unvalidated = launch();
        // With a session but no validation status, home reports the package first. Once a ready
        // status and a 10000-parcel cache exist, the next item shown is camera permission, and
        // readyTablet clears that.
        waitFor(() -> screenText(unvalidated).contains("NOT READY FOR FIELD - Package not validated yet."));
        TestSupport.writeReadyStatus();
        TestSupport.write(AppConfig.parcelCacheFile(), TestSupport.dataset(10000).toString());
        MainActivity notReady = launch();
        waitFor(() -> screenText(notReady).contains("NOT READY FOR FIELD - grant camera permission."));

        TestSupport.readyTablet();
        MainActivity ready = launch();
        waitFor(() -> screenText(ready).contains("READY TO WORK"));
        assertFalse(screenText(ready).contains("NOT READY"));
    }

    @Test
    public void logoutClearsSessionAndGrantFileAccessOpensSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new SecureTokenStore(app).save("a", "r", Long.MAX_VALUE / 2, "u");
        // Setting the all-files app-op to MODE_ERRORED makes the home show the file-access warning
        // and its button.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = launch();
        waitFor(() -> screenText(activity).contains("All files access is not granted"));
        click(activity, "Grant file access");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The button opens the all-files settings page for this app, addressed by a package: URI.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.selreno.mavs.mathews", settings.getDataString());

        // Logout returns to the login form and clears the stored session.
        click(activity, "Logout");
        assertTrue(screenText(activity).contains("MAVS Mathews Field"));
        assertFalse(new SupabaseClient(new SecureTokenStore(activity)).hasSession());
    }

    @Test
    public void validateFieldPackageChecksEverythingRebuildsTheIndexAndSavesTheStatus() throws Exception {
        TestSupport.completePackage();
        TestSupport.write(AppConfig.parcelPackageFile(), TestSupport.dataset(10000).toString());
        TestSupport.readyTablet();
        new SecureTokenStore(RuntimeEnvironment.getApplication()).save("a", "r", Long.MAX_VALUE / 2, "u");
        MainActivity activity = launch();
        waitFor(() -> screenText(activity).contains("NOT READY FOR FIELD - Package not validated yet."));
        click(activity, "Validate Field Package");
        // Validation runs over the complete package and the 10000-parcel dataset. The home then
        // shows the counts, the rebuilt index holds 10000 entries under pdfs, and
        // quickPackageStatus reads back the saved ready status.
        waitFor(() -> screenText(activity).contains("READY TO WORK - package and tablet checks passed"));
        assertTrue(screenText(activity).contains("Record-card PDFs: 10000"));
        assertTrue(screenText(activity).contains("Missing parcel PDFs: 0"));
        assertEquals(10000, new JSONObject(new String(Files.readAllBytes(AppConfig.pdfIndexFile().toPath()))).getJSONObject("pdfs").length());
        assertTrue(new LocalPackageManager().quickPackageStatus().ready());
    }

    @Test
    public void crashPromptAndSupportReportShareTheBundle() throws Exception {
        new SecureTokenStore(RuntimeEnvironment.getApplication()).save("a", "r", Long.MAX_VALUE / 2, "u");
        // A non-fatal report recorded before launch makes the next launch open the crash prompt.
        // Accepting it writes one support bundle containing the exception message, shares it
        // through a chooser with a FileProvider URI, and removes pending-crash.flag.
        CrashReporter.captureNonFatal(RuntimeEnvironment.getApplication(), "test", new IllegalStateException("boom"));
        MainActivity activity = launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Previous app crash detected", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the button finish before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri bundle = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.selreno.mavs.mathews.fileprovider", bundle.getAuthority());
        File[] bundles = AppConfig.logDirectory().listFiles((dir, name) -> name.startsWith("support-bundle-"));
        assertEquals(1, bundles.length);
        assertTrue(new String(Files.readAllBytes(bundles[0].toPath())).contains("boom"));
        assertFalse(new File(AppConfig.logDirectory(), "pending-crash.flag").exists());

        // The home's support report button opens the same kind of chooser.
        click(activity, "Send support report");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
