/*
 * Checks the data package piece by piece and turns the findings into one Models.PackageStatus
 * whose message names the first check that failed. validatePackage does the scan and indexes
 * record-card PDFs by file name without its extension. Whenever the package root exists, it writes
 * that index to config/pdf-index.json and saves the status beside it. quickPackageStatus and
 * originalPdfForParcel only read those saved files, so their answers are as current as the last
 * validatePackage run.
 */
package com.selreno.mavs.mathews;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Validates the offline data package (tiles, manifest, checksum, record-card PDFs, templates,
 * storage), rebuilds config/pdf-index.json and keeps the last result in
 * config/package-status.json.
 */
final class LocalPackageManager {
    /**
     * The number of parcel IDs without a PDF that are spelled out in the status; the missing count
     * itself is not capped.
     */
    private static final int MISSING_EXAMPLES = 5;

    /**
     * The checks run in a fixed sequence and each result is stored as a flag. The message then
     * reports only the first flag that failed, and the status and index are saved whatever the
     * message says.
     */
    Models.PackageStatus validatePackage() {
        File root = AppConfig.packageRoot();
        boolean rootFound = root.isDirectory();
        File tiles = AppConfig.mbtilesFile();
        // A zero-length tiles file counts as missing, and the checksum is only computed when the
        // tiles were found.
        boolean tilesFound = tiles.isFile() && tiles.length() > 0;
        boolean manifestFound = AppConfig.packageManifestFile().isFile();
        boolean checksumOk = tilesFound && checksumMatches(tiles,
                new File(tiles.getParentFile(), AppConfig.MBTILES_SHA256_NAME));

        File pdfDir = AppConfig.pdfDirectory();
        boolean pdfDirectoryFound = pdfDir.isDirectory();
        int pdfCount = 0;
        int emptyPdfCount = 0;
        JSONObject pdfs = new JSONObject();
        // listFiles returns null when the folder is missing or cannot be listed, and that case is
        // treated as an empty folder.
        File[] files = pdfDir.listFiles(File::isFile);
        try {
            for (File file : files == null ? new File[0] : files) {
                String name = file.getName();
                // Files that SyncManager.isPdfFile rejects are counted in emptyPdfCount and left
                // out of the index, so they never match a parcel.
                if (!SyncManager.isPdfFile(file)) {
                    emptyPdfCount++;
                    continue;
                }
                pdfCount++;
                int dot = name.lastIndexOf('.');
                // The key is the name up to its last dot, so "1234.pdf" indexes as "1234" and
                // "a.b.pdf" as "a.b". A name whose only dot is at the start keeps its whole name.
                // When two files share a key, the later one listed wins.
                pdfs.put(dot > 0 ? name.substring(0, dot) : name, name);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to index record-card PDFs: " + e.getMessage(), e);
        }

        int missingPdfCount = 0;
        StringBuilder examples = new StringBuilder();
        try {
            Set<String> seen = new HashSet<>();
            // A fresh LocalParcelCache is used, so the dataset is read from whichever file load()
            // currently picks.
            for (Models.ParcelRecord parcel : new LocalParcelCache().load().parcels) {
                // Parcels that have a PDF are skipped, and the seen set makes a repeated parcel ID
                // count only once.
                if (pdfs.has(parcel.parcelId) || !seen.add(parcel.parcelId)) continue;
                // The post-increment compares the count before this parcel, so the first five
                // missing IDs are appended. With seven missing, the count ends at 7 and examples
                // holds five IDs separated by commas.
                if (missingPdfCount++ < MISSING_EXAMPLES) examples.append(examples.length() == 0 ? "" : ", ").append(parcel.parcelId);
            }
        } catch (Exception noDataset) {
            // Without a parcel dataset there is nothing to compare the PDFs with.
        }

        boolean newConstructionFound = templateFile("new_construction").isFile();
        boolean mobileHomeFound = templateFile("mobile_home").isFile();
        // The write probe and the free-space reading only make sense inside an existing root, so
        // both fall back to failed and 0.
        boolean writeTestPassed = rootFound && writeTest(root);
        long freeBytes = rootFound ? root.getUsableSpace() : 0L;

        String message;
        // The order of this chain sets which problem the user sees. For example, an unwritable
        // folder with a bad checksum reports only the folder, and free space is reported only once
        // every other check passes.
        if (!rootFound) message = "Package folder not found: " + root.getAbsolutePath();
        else if (!tilesFound) message = "MBTiles aerials missing: " + tiles.getAbsolutePath();
        else if (!pdfDirectoryFound) message = "Record-card PDF folder missing: " + pdfDir.getAbsolutePath();
        else if (pdfCount <= 0) message = "No record-card PDFs found in " + pdfDir.getAbsolutePath();
        else if (pdfCount < AppConfig.MIN_ORIGINAL_PDF_COUNT) message = "Only " + pdfCount + " record-card PDFs found, expected at least " + AppConfig.MIN_ORIGINAL_PDF_COUNT + ".";
        else if (!manifestFound) message = "MBTiles manifest.json missing.";
        else if (!newConstructionFound) message = "New construction template missing: " + templateFile("new_construction").getAbsolutePath();
        else if (!mobileHomeFound) message = "Mobile home template missing: " + templateFile("mobile_home").getAbsolutePath();
        else if (!writeTestPassed) message = "Package folder is not writable: " + root.getAbsolutePath();
        else if (!checksumOk) message = "MBTiles checksum does not match " + AppConfig.MBTILES_SHA256_NAME + ".";
        else if (freeBytes < AppConfig.MIN_FREE_BYTES) message = "Not enough free storage: " + humanBytes(freeBytes) + ", need " + humanBytes(AppConfig.MIN_FREE_BYTES) + ".";
        else message = "Package ready: " + pdfCount + " record-card PDFs.";

        Models.PackageStatus status = new Models.PackageStatus(rootFound, tilesFound, manifestFound,
                pdfDirectoryFound, pdfCount, emptyPdfCount, missingPdfCount, examples.toString(),
                newConstructionFound, mobileHomeFound, writeTestPassed, freeBytes, checksumOk, message);
        // Without a root folder nothing is written, so the previously saved status and index stay
        // as they were.
        if (rootFound) {
            try {
                JSONObject index = new JSONObject();
                index.put("generated_at", Instant.now().toString());
                index.put("pdfs", pdfs);
                AppConfig.configDirectory().mkdirs();
                // The index is rewritten even when validation fails, so originalPdfForParcel
                // always sees the PDFs found in this scan.
                Files.write(AppConfig.pdfIndexFile().toPath(), index.toString().getBytes(StandardCharsets.UTF_8));
                Files.write(AppConfig.packageStatusFile().toPath(), status.toJson().toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("Unable to save package status: " + e.getMessage(), e);
            }
        }
        return status;
    }

    /**
     * The saved status without rescanning; the not-validated status when none is saved.
     */
    Models.PackageStatus quickPackageStatus() {
        return Models.PackageStatus.fromJson(LocalWorkStore.read(AppConfig.packageStatusFile()));
    }

    /**
     * Looks up the file name saved for the parcel in pdf-index.json and falls back to
     * "<parcelId>.pdf" when there is no index or no entry. The returned file is not checked for
     * existence.
     */
    File originalPdfForParcel(String parcelId) {
        JSONObject pdfs = LocalWorkStore.read(AppConfig.pdfIndexFile()).optJSONObject("pdfs");
        String name = pdfs == null ? "" : pdfs.optString(parcelId, "");
        return new File(AppConfig.pdfDirectory(), name.isEmpty() ? parcelId + ".pdf" : name);
    }

    /**
     * Only "mobile_home" selects the mobile home template; any other key, including a misspelt
     * one, gives the new construction template.
     */
    File templateFile(String key) {
        return new File(AppConfig.templateDirectory(),
                "mobile_home".equals(key) ? AppConfig.MOBILE_HOME_TEMPLATE : AppConfig.NEW_CONSTRUCTION_TEMPLATE);
    }

    /**
     * Divides by 1024 until the value drops below 1024 or the largest unit is reached. For
     * example, 1536 gives "1.5 KB", 1023 stays "1023 B", and sizes past the TB range keep growing
     * in TB.
     */
    static String humanBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    private static boolean checksumMatches(File tiles, File shaFile) {
        try {
            if (!shaFile.isFile()) return false;
            // Only the first whitespace-separated token of the .sha256 file is compared,
            // case-insensitively. A file holding "hash  filename" therefore matches just as one
            // holding the bare hash does.
            String[] expected = new String(Files.readAllBytes(shaFile.toPath()), StandardCharsets.UTF_8).trim().split("\\s+");
            return expected[0].equalsIgnoreCase(SyncManager.sha256File(tiles));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the current instant to a probe file and reads it back. The check passes only when the
     * same text comes back.
     */
    private static boolean writeTest(File root) {
        File probe = new File(root, ".mavs-write-test");
        try {
            byte[] data = Instant.now().toString().getBytes(StandardCharsets.UTF_8);
            Files.write(probe.toPath(), data);
            return new String(Files.readAllBytes(probe.toPath()), StandardCharsets.UTF_8).equals(new String(data, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        } finally {
            // The probe is deleted whether the write succeeded, failed or read back wrong, so no
            // probe file is left in the package.
            probe.delete();
        }
    }
}
