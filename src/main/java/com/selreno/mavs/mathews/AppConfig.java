/*
 * Finds where the county field package sits on device storage and builds every package path from
 * that root. packageRootCandidates collects the primary external storage path, /sdcard and each
 * direct child folder of /storage except "self" and "emulated", dropping duplicates by absolute
 * path. packageRoot scores each candidate by which expected files exist there and returns the best
 * one. Every path accessor calls packageRoot again, so each lookup rescans storage and can switch
 * to another volume if package files appear there.
 */
package com.selreno.mavs.mathews;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class AppConfig {
    static final String MATHEWS_COUNTY_NAME = "Mathews";
    static final String MATHEWS_PACKAGE_ROOT = "MAVS/Mathews";
    static final String MBTILES_FILE_NAME = "mathews_va_51115_z14_z18_aerials.mbtiles";
    static final String MBTILES_MANIFEST_NAME = "manifest.json";
    static final String MBTILES_SHA256_NAME = "mathews_va_51115_z14_z18_aerials.sha256";
    static final String ORIGINAL_PDFS_DIR = "original_pdfs";
    static final String TEMPLATE_FORMS_DIR = "templates";
    static final String CONFIG_DIR = "config";
    static final String RETURNED_WORK_DIR = "returned_work";
    static final String LOG_DIR = "logs";
    static final String PDF_INDEX_FILE = "pdf-index.json";
    static final String PACKAGE_STATUS_FILE = "package-status.json";
    static final String PARCEL_CACHE_FILE = "parcels-cache.json";
    static final String PARCEL_PACKAGE_FILE = "parcels-package.json";
    static final String SUPABASE_URL = "https://project.supabase.example";
    static final String SUPABASE_PUBLISHABLE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    static final String MOBILE_HOME_TEMPLATE = "mobile_home.pdf";
    static final String NEW_CONSTRUCTION_TEMPLATE = "new_construction.pdf";
    static final int OFFLINE_MIN_ZOOM = 14;
    static final int OFFLINE_MAX_ZOOM = 18;
    /**
     * Two GiB, 2 * 1024^3 = 2,147,483,648 bytes; the L suffixes keep the product in long
     * arithmetic, since the value is above the int maximum of 2,147,483,647.
     */
    static final long MIN_FREE_BYTES = 2L * 1024L * 1024L * 1024L;
    static final int MIN_PARCEL_DATASET_COUNT = 10000;
    static final int MIN_ORIGINAL_PDF_COUNT = 10000;

    private AppConfig() {
    }

    // Picks the candidate root that holds the most of the expected package files.
    static File packageRoot() {
        List<File> candidates = packageRootCandidates();
        // The list always holds the primary path first, so get(0) cannot fail. The strict
        // greater-than below means the earliest candidate wins a tie, and when nothing exists
        // anywhere every score is 0 and the primary path is returned.
        File best = candidates.get(0);
        int bestScore = packageRootScore(best);
        for (File candidate : candidates) {
            int score = packageRootScore(candidate);
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Weights are 100 for the tiles file, 80 for the PDF folder, 60 for the parcel package, 30 for
     * the manifest, 20 for the checksum and 25 for each template. A full package scores 341, and a
     * root with only the PDF folder and parcel package (141) beats one with only the tiles file
     * (101).
     */
    private static int packageRootScore(File root) {
        // Existence alone is worth 1, so an empty folder that exists beats one that does not.
        int score = root.exists() ? 1 : 0;
        File offline = new File(root, "offline");
        if (new File(offline, MBTILES_FILE_NAME).isFile()) {
            score += 100;
        }
        if (new File(offline, MBTILES_MANIFEST_NAME).isFile()) {
            score += 30;
        }
        if (new File(offline, MBTILES_SHA256_NAME).isFile()) {
            score += 20;
        }
        if (new File(root, ORIGINAL_PDFS_DIR).isDirectory()) {
            score += 80;
        }
        if (new File(root, CONFIG_DIR + File.separator + PARCEL_PACKAGE_FILE).isFile()) {
            score += 60;
        }
        File templates = new File(root, TEMPLATE_FORMS_DIR);
        if (new File(templates, NEW_CONSTRUCTION_TEMPLATE).isFile()) {
            score += 25;
        }
        if (new File(templates, MOBILE_HOME_TEMPLATE).isFile()) {
            score += 25;
        }
        return score;
    }

    static List<File> packageRootCandidates() {
        List<File> candidates = new ArrayList<>();
        candidates.add(new File(Environment.getExternalStorageDirectory(), MATHEWS_PACKAGE_ROOT));
        // Deduplication compares absolute path strings without resolving links, so /sdcard stays a
        // separate candidate whenever its path text differs from the primary path.
        addCandidate(candidates, new File("/sdcard", MATHEWS_PACKAGE_ROOT));
        File storageRoot = new File("/storage");
        File[] storageVolumes = storageRoot.listFiles();
        // listFiles returns null when /storage cannot be listed; only the first two candidates are
        // then scored.
        if (storageVolumes != null) {
            for (File volume : storageVolumes) {
                if (!volume.isDirectory()) {
                    continue;
                }
                String name = volume.getName();
                if ("self".equals(name) || "emulated".equals(name)) {
                    continue;
                }
                addCandidate(candidates, new File(volume, MATHEWS_PACKAGE_ROOT));
            }
        }
        return candidates;
    }

    private static void addCandidate(List<File> candidates, File candidate) {
        String absolute = candidate.getAbsolutePath();
        for (File existing : candidates) {
            if (existing.getAbsolutePath().equals(absolute)) {
                return;
            }
        }
        candidates.add(candidate);
    }

    /**
     * Uses the same offline subfolder that packageRootScore checks, so the chosen root is the one
     * whose tiles file was counted.
     */
    static File mbtilesFile() {
        return new File(packageRoot(), "offline" + File.separator + MBTILES_FILE_NAME);
    }

    static File packageManifestFile() {
        return new File(packageRoot(), "offline" + File.separator + MBTILES_MANIFEST_NAME);
    }

    static File pdfDirectory() {
        return new File(packageRoot(), ORIGINAL_PDFS_DIR);
    }

    static File templateDirectory() {
        return new File(packageRoot(), TEMPLATE_FORMS_DIR);
    }

    static File configDirectory() {
        return new File(packageRoot(), CONFIG_DIR);
    }

    /**
     * configDirectory calls packageRoot itself, so each config-file lookup repeats the full
     * candidate scan.
     */
    static File parcelCacheFile() {
        return new File(configDirectory(), PARCEL_CACHE_FILE);
    }

    static File parcelPackageFile() {
        return new File(configDirectory(), PARCEL_PACKAGE_FILE);
    }

    static File packageStatusFile() {
        return new File(configDirectory(), PACKAGE_STATUS_FILE);
    }

    static File pdfIndexFile() {
        return new File(configDirectory(), PDF_INDEX_FILE);
    }

    static File returnedWorkDirectory() {
        return new File(packageRoot(), RETURNED_WORK_DIR);
    }

    static File logDirectory() {
        return new File(packageRoot(), LOG_DIR);
    }
}
