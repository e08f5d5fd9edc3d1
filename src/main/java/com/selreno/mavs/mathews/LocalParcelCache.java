/*
 * Saves and reads the tablet's parcel dataset, a JSON object with project, parcels, user_regions
 * and saved_at. load() prefers the online cache file and falls back to the packaged file only when
 * the cache holds no parcels. count() parses a file once and remembers its parcel count and a
 * summary line, keyed by the file's path. That entry is refreshed whenever the file's modification
 * time or size changes, and willLoadPackagedDataset, usableDatasetParcelCount and summary all read
 * through it.
 */
package com.selreno.mavs.mathews;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parcel dataset on the tablet: config/parcels-cache.json, written after an online load, or
 * config/parcels-package.json, shipped in the data package in the same shape.
 */
final class LocalParcelCache {
    /**
     * Used both as the exception message in load() and as the summary text, so callers see the
     * same wording either way.
     */
    private static final String NO_DATASET = "No parcel dataset available. Load parcels from Supabase once or add parcels-package.json to the data package.";

    /**
     * Each file's last count and summary line by path, with the size and time it was read at, so
     * status screens don't parse a large dataset again.
     */
    private final Map<String, String[]> counted = new HashMap<>();

    /**
     * Writes the file with LocalWorkStore.writeAtomically, so load() never parses a half-written
     * cache. The new modification time or size makes count() parse the file again.
     */
    void save(Models.Project project, List<Models.ParcelRecord> parcels, List<String> regions) throws Exception {
        JSONObject json = new JSONObject();
        json.put("project", project.toJson());
        JSONArray rows = new JSONArray();
        for (Models.ParcelRecord parcel : parcels) rows.put(parcel.toJson());
        json.put("parcels", rows);
        json.put("user_regions", new JSONArray(regions));
        json.put("saved_at", Instant.now().toString());
        LocalWorkStore.writeAtomically(AppConfig.parcelCacheFile(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    boolean hasCache() {
        return AppConfig.parcelCacheFile().isFile();
    }

    boolean hasPackageDataset() {
        return AppConfig.parcelPackageFile().isFile();
    }

    /**
     * True when load() will read the packaged dataset, because there is no usable cache.
     */
    boolean willLoadPackagedDataset() {
        // A cache that is missing, unreadable or holds an empty parcels array gives a count of 0
        // or less. With a package file present, load() then switches to the package.
        return count(AppConfig.parcelCacheFile()) <= 0 && hasPackageDataset();
    }

    Models.ParcelDataset load() throws Exception {
        File file = willLoadPackagedDataset() ? AppConfig.parcelPackageFile() : AppConfig.parcelCacheFile();
        // When neither file exists, file is the cache file and the user gets the no-dataset
        // message instead of a file-not-found error.
        if (!file.isFile()) throw new IllegalStateException(NO_DATASET);
        JSONObject json = read(file);
        JSONObject project = json.optJSONObject("project");
        JSONArray rows = json.optJSONArray("parcels");
        JSONArray regions = json.optJSONArray("user_regions");
        List<Models.ParcelRecord> parcels = new ArrayList<>();
        // A missing parcels or user_regions array gives an empty list, and a missing project is
        // read from an empty object.
        for (int i = 0; rows != null && i < rows.length(); i++) parcels.add(Models.ParcelRecord.fromJson(rows.getJSONObject(i)));
        List<String> userRegions = new ArrayList<>();
        for (int i = 0; regions != null && i < regions.length(); i++) userRegions.add(regions.getString(i));
        return new Models.ParcelDataset(Models.Project.fromJson(project == null ? new JSONObject() : project), parcels, userRegions);
    }

    int usableDatasetParcelCount() {
        // Maps the -1 of a missing or unreadable file to 0.
        return Math.max(0, count(willLoadPackagedDataset() ? AppConfig.parcelPackageFile() : AppConfig.parcelCacheFile()));
    }

    String summary() {
        boolean packaged = willLoadPackagedDataset();
        File file = packaged ? AppConfig.parcelPackageFile() : AppConfig.parcelCacheFile();
        // count() runs first and stores an entry for this path, so the lookup of the summary line
        // that follows finds it.
        if (count(file) < 0) return NO_DATASET;
        return (packaged ? "Packaged dataset" : "Local cache") + " - " + counted.get(file.getAbsolutePath())[2];
    }

    /**
     * The parcel count of a dataset file, or -1 when it is missing or unreadable.
     */
    private synchronized int count(File file) {
        // For a missing file, lastModified and length both return 0. Its -1 entry is kept until
        // the file appears and the stamp changes.
        String stamp = file.lastModified() + ":" + file.length();
        String[] entry = counted.get(file.getAbsolutePath());
        if (entry == null || !entry[0].equals(stamp)) {
            // Entry layout: [0] the stamp, [1] the parcel count as text, [2] the summary line
            // shown after the source name.
            entry = new String[]{stamp, "-1", ""};
            try {
                if (file.isFile()) {
                    JSONObject json = read(file);
                    JSONArray rows = json.optJSONArray("parcels");
                    JSONObject project = json.optJSONObject("project");
                    int parcels = rows == null ? 0 : rows.length();
                    entry[1] = String.valueOf(parcels);
                    entry[2] = (project == null ? "(no project)" : project.optString("name")) + " - "
                            + parcels + " parcels - saved " + json.optString("saved_at", "unknown");
                }
            } catch (Exception ignored) {
                // A file that cannot be parsed keeps the -1 count and an empty summary until its
                // stamp changes.
                entry[1] = "-1";
            }
            counted.put(file.getAbsolutePath(), entry);
        }
        return Integer.parseInt(entry[1]);
    }

    private static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
