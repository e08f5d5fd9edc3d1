/*
 * Records crashes and user actions to files in the package's logs folder, and lets the user share
 * a plain-text support bundle. install chains a default uncaught-exception handler. It writes a
 * timestamped crash file, overwrites last-crash.txt and writes pending-crash.flag, then passes the
 * error to the previous handler. On a later start, maybeShowCrashPrompt sees the flag and offers
 * shareSupportReport, which builds the bundle, shares it through the FileProvider and removes the
 * flag. Crash capture and action logging swallow their own failures, so they never throw into
 * their callers.
 */
package com.selreno.mavs.mathews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class CrashReporter {
    /**
     * The default handler that existed before install; each captured crash is forwarded to it.
     */
    private static Thread.UncaughtExceptionHandler previousHandler;
    // Released on crash so the handler has some memory left to write the report.
    private static byte[] oomReserve = new byte[64 * 1024];

    private CrashReporter() {
    }

    static void install(Context ctx) {
        if (previousHandler != null) {
            return;
        }
        // The lambda holds the application context rather than the given one, so the handler does
        // not keep an activity alive.
        Context appCtx = ctx.getApplicationContext();
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // Dropping the 64 KiB reserve lets it be reclaimed, giving report building some room
            // after an OutOfMemoryError.
            oomReserve = null;
            captureThrowable(appCtx, "uncaught-" + thread.getName(), error);
            // Forwarding after the files are written lets the previous handler's behaviour, such
            // as ending the process, run only once the report is on disk.
            Thread.UncaughtExceptionHandler delegate = previousHandler;
            if (delegate != null) {
                delegate.uncaughtException(thread, error);
            }
        });
    }

    /**
     * Appends one line, "<UTC instant> <action>", to field-actions.log, creating the folder each
     * time because the package root can change between calls. Any error is dropped.
     */
    static void logAction(String action) {
        try {
            AppConfig.logDirectory().mkdirs();
            File actionLog = new File(AppConfig.logDirectory(), "field-actions.log");
            String line = java.time.Instant.now() + " " + action + "\n";
            try (FileOutputStream out = new FileOutputStream(actionLog, true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    static void captureNonFatal(Context ctx, String source, Throwable error) {
        captureThrowable(ctx.getApplicationContext(), "nonfatal-" + source, error);
    }

    private static void captureThrowable(Context appCtx, String source, Throwable error) {
        try {
            AppConfig.logDirectory().mkdirs();
            String text = crashText(appCtx, source, error);
            // The millisecond name keeps every crash as its own file, while last-crash.txt only
            // ever holds the newest.
            File crashFile = new File(AppConfig.logDirectory(), "crash-" + System.currentTimeMillis() + ".txt");
            writeText(crashFile, text);
            writeText(lastCrashFile(), text);
            // The flag is written last, so it exists only when both crash text files were written
            // first.
            writeText(pendingCrashFlag(), java.time.Instant.now().toString());
        } catch (Exception ignored) {
        }
    }

    static void maybeShowCrashPrompt(Activity activity, int pendingCount) {
        if (!pendingCrashFlag().isFile()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Previous app crash detected")
                .setMessage("The app closed unexpectedly last session. Send a support report before more testing.")
                .setPositiveButton("Send support report", (dialog, which) -> shareSupportReport(activity, pendingCount))
                .setNegativeButton("Later", null)
                .show();
    }

    static void shareSupportReport(Activity activity, int pendingCount) {
        try {
            File bundle = createSupportBundle(activity, pendingCount);
            Uri uri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".fileprovider", bundle);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "MAVS Mathews support report");
            intent.putExtra(Intent.EXTRA_TEXT, "MAVS Mathews support report attached.");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, "Send support report"));
            // The flag is removed once the chooser starts, not when a report is actually sent.
            // Choosing "Later" in the prompt keeps the flag, so the prompt shows again next time.
            if (pendingCrashFlag().isFile()) {
                pendingCrashFlag().delete();
            }
        } catch (Exception e) {
            // Shown rather than thrown: both callers are click handlers, where a throw would crash
            // the app again while it reports the last crash.
            Toast.makeText(activity, "Unable to create support report: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike the capture methods this throws on write failure. The bundle holds a header of device
     * and package facts, the last crash text, and the tails of the action and sync logs.
     */
    static File createSupportBundle(Context ctx, int pendingCount) throws Exception {
        AppConfig.logDirectory().mkdirs();
        StringBuilder out = new StringBuilder();
        out.append("support-bundle\n");
        out.append("generated_at=").append(java.time.Instant.now()).append('\n');
        out.append("app_version=").append(BuildConfig.VERSION_NAME).append('\n');
        out.append("device=").append(android.os.Build.MANUFACTURER).append(' ').append(android.os.Build.MODEL).append('\n');
        out.append("android_sdk=").append(android.os.Build.VERSION.SDK_INT).append('\n');
        out.append("package_root=").append(AppConfig.packageRoot().getAbsolutePath()).append('\n');
        out.append("pending_sync_count=").append(pendingCount).append('\n');
        out.append("free_bytes=").append(AppConfig.packageRoot().getFreeSpace()).append('\n');
        out.append('\n').append("last-crash\n").append(readIfPresent(lastCrashFile()));
        out.append('\n').append("last-50-actions\n");
        // Missing logs add no lines, and an unreadable log adds one "unable to read" line instead
        // of failing the bundle.
        for (String line : lastLines(new File(AppConfig.logDirectory(), "field-actions.log"), 50)) {
            out.append(line).append('\n');
        }
        out.append('\n').append("sync-log\n");
        for (String line : lastLines(new File(AppConfig.logDirectory(), "sync-log.jsonl"), 50)) {
            out.append(line).append('\n');
        }
        File bundle = new File(AppConfig.logDirectory(), "support-bundle-" + System.currentTimeMillis() + ".txt");
        writeText(bundle, out.toString());
        return bundle;
    }

    private static String crashText(Context ctx, String source, Throwable error) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("source=" + source);
        pw.println("captured_at=" + java.time.Instant.now());
        pw.println("app_version=" + BuildConfig.VERSION_NAME);
        pw.println("device=" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        pw.println("android_sdk=" + android.os.Build.VERSION.SDK_INT);
        pw.println("package=" + ctx.getPackageName());
        error.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    private static List<String> lastLines(File file, int maxLines) {
        try {
            if (!file.isFile()) {
                return new ArrayList<>();
            }
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            int start = Math.max(0, lines.size() - maxLines);
            // Copied because subList is a view backed by the full list read from the file.
            return new ArrayList<>(lines.subList(start, lines.size()));
        } catch (Exception e) {
            List<String> out = new ArrayList<>();
            out.add("unable to read " + file.getName() + ": " + e.getMessage());
            return out;
        }
    }

    private static String readIfPresent(File file) {
        try {
            // An absent file yields "none" so the bundle section is never empty.
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "none\n";
        } catch (Exception e) {
            return "unreadable: " + e.getMessage() + "\n";
        }
    }

    private static File lastCrashFile() {
        return new File(AppConfig.logDirectory(), "last-crash.txt");
    }

    private static File pendingCrashFlag() {
        return new File(AppConfig.logDirectory(), "pending-crash.flag");
    }

    private static void writeText(File file, String text) throws Exception {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            // Syncing forces the bytes to storage before close, so the crash text survives the
            // process ending straight after the handler.
            out.getFD().sync();
        }
    }
}
