/*
 * Holds the plain data types passed around the app: a project, parcel records with map geometry
 * and status flags, a dataset pairing a project with its parcels and user regions, a package check
 * result, upload receipts and the draft collected for one parcel submission. Project,
 * ParcelRecord, PackageStatus and SyncReceipt write themselves with toJson. The first three also
 * read themselves back with fromJson, whose org.json opt getters turn missing keys into defaults
 * rather than exceptions. Each toJson rethrows a JSON failure as IllegalStateException, so callers
 * see an unchecked error.
 */
package com.selreno.mavs.mathews;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Models {
  private Models() {}

  static final class Project {
    final String id;
    final String name;
    final String county;

    Project(String id, String name, String county) {
      this.id = id;
      this.name = name;
      this.county = county;
    }

    static Project fromJson(JSONObject json) {
      // A missing key reads as an empty string, so absent keys still give non-null fields.
      return new Project(json.optString("id"), json.optString("name"), json.optString("county"));
    }

    JSONObject toJson() {
      JSONObject json = new JSONObject();
      try {
        json.put("id", id);
        json.put("name", name);
        json.put("county", county);
        return json;
      } catch (Exception ex) {
        throw new IllegalStateException("Unable to serialize project", ex);
      }
    }
  }

  /**
   * Identity, location and geometry are final, while region, vacancy, improvement value and status
   * flags are plain fields that can change after loading.
   */
  static final class ParcelRecord {
    final String id;
    final String parcelId;
    final String address;
    final String owner;
    final double centroidLat;
    final double centroidLng;
    final JSONArray geometry;
    String regionCode;
    boolean likelyVacant;
    double improvementValue;
    boolean hasImprovementValue;
    boolean completed;
    boolean hasPermit;

    ParcelRecord(String id, String parcelId, String address, String owner,
                 double centroidLat, double centroidLng, JSONArray geometry) {
      this.id = id;
      this.parcelId = parcelId;
      this.address = address;
      this.owner = owner;
      this.centroidLat = centroidLat;
      this.centroidLng = centroidLng;
      this.geometry = geometry;
    }

    static ParcelRecord fromJson(JSONObject json) {
      JSONArray coords = null;
      // Only an object under "geometry" is used, and only its "coordinates" array is kept. Any
      // other type, or no array, leaves geometry null, and toJson then omits the key.
      Object geomObject = json.opt("geometry");
      if (geomObject instanceof JSONObject) {
        JSONObject geom = (JSONObject) geomObject;
        coords = geom.optJSONArray("coordinates");
      }
      // Missing string keys read as empty strings, and missing or non-numeric centroids read as 0.
      ParcelRecord parcel = new ParcelRecord(
          json.optString("id"),
          json.optString("parcel_id"),
          json.optString("address"),
          json.optString("owner"),
          json.optDouble("centroid_lat", 0),
          json.optDouble("centroid_lng", 0),
          coords);
      // A missing key or JSON null leaves regionCode null, so no region stays distinct from an
      // empty code.
      parcel.regionCode = json.isNull("region_code") ? null : json.optString("region_code");
      parcel.likelyVacant = json.optBoolean("likely_vacant", false);
      // isNull is true for both a missing key and JSON null, so hasImprovementValue keeps a real
      // zero apart from no value. {"improvement_value": 0} sets the flag with 0, while
      // {"improvement_value": null} or no key leaves it false.
      if (!json.isNull("improvement_value")) {
        // A non-numeric value still sets the flag, with the value falling back to 0.
        parcel.improvementValue = json.optDouble("improvement_value", 0);
        parcel.hasImprovementValue = true;
      }
      parcel.completed = json.optBoolean("completed", false);
      parcel.hasPermit = json.optBoolean("has_permit", false);
      return parcel;
    }

    /**
     * Writes the same keys fromJson reads, so a record written and read back keeps its values.
     */
    JSONObject toJson() {
      JSONObject json = new JSONObject();
      try {
        json.put("id", id);
        json.put("parcel_id", parcelId);
        json.put("address", address);
        json.put("owner", owner);
        json.put("centroid_lat", centroidLat);
        json.put("centroid_lng", centroidLng);
        if (geometry != null) {
          // The type is always written as MultiPolygon, whatever type was read.
          JSONObject geometryObject = new JSONObject();
          geometryObject.put("type", "MultiPolygon");
          geometryObject.put("coordinates", geometry);
          json.put("geometry", geometryObject);
        }
        // Writing JSONObject.NULL keeps the key present, and fromJson's isNull check turns it back
        // into a null regionCode. The same holds for improvement_value and its flag below.
        json.put("region_code", regionCode == null ? JSONObject.NULL : regionCode);
        json.put("likely_vacant", likelyVacant);
        json.put("improvement_value", hasImprovementValue ? improvementValue : JSONObject.NULL);
        json.put("completed", completed);
        json.put("has_permit", hasPermit);
        return json;
      } catch (Exception ex) {
        throw new IllegalStateException("Unable to serialize parcel", ex);
      }
    }
  }

  static final class ParcelDataset {
    final Project project;
    final List<ParcelRecord> parcels;
    final List<String> userRegions;
    ParcelDataset(Project project, List<ParcelRecord> parcels, List<String> userRegions) {
      this.project = project;
      this.parcels = parcels;
      this.userRegions = userRegions;
    }
  }

  static final class PackageStatus {
    final boolean rootFound;
    final boolean tilesFound;
    final boolean manifestFound;
    final boolean pdfDirectoryFound;
    final int pdfCount;
    final int emptyPdfCount;
    final int missingPdfCount;
    final String missingPdfExamples;
    final boolean newConstructionFound;
    final boolean mobileHomeFound;
    final boolean writeTestPassed;
    final long freeBytes;
    final boolean checksumOk;
    final String message;

    PackageStatus(boolean rootFound, boolean tilesFound, boolean manifestFound,
                  boolean pdfDirectoryFound, int pdfCount, int emptyPdfCount,
                  int missingPdfCount, String missingPdfExamples,
                  boolean newConstructionFound,
                  boolean mobileHomeFound, boolean writeTestPassed,
                  long freeBytes, boolean checksumOk, String message) {
      this.rootFound = rootFound;
      this.tilesFound = tilesFound;
      this.manifestFound = manifestFound;
      this.pdfDirectoryFound = pdfDirectoryFound;
      this.pdfCount = pdfCount;
      this.emptyPdfCount = emptyPdfCount;
      this.missingPdfCount = missingPdfCount;
      // A null example list becomes an empty string, so toJson always writes a string.
      this.missingPdfExamples = missingPdfExamples == null ? "" : missingPdfExamples;
      this.newConstructionFound = newConstructionFound;
      this.mobileHomeFound = mobileHomeFound;
      this.writeTestPassed = writeTestPassed;
      this.freeBytes = freeBytes;
      this.checksumOk = checksumOk;
      this.message = message;
    }

    /**
     * Every check must pass, while emptyPdfCount, missingPdfCount, missingPdfExamples and message
     * play no part. pdfCount > 0 rejects zero PDFs whatever AppConfig.MIN_ORIGINAL_PDF_COUNT is,
     * and freeBytes must reach AppConfig.MIN_FREE_BYTES.
     */
    boolean ready() {
      return rootFound && tilesFound && pdfDirectoryFound && pdfCount > 0
          && pdfCount >= AppConfig.MIN_ORIGINAL_PDF_COUNT
          && manifestFound && newConstructionFound && mobileHomeFound && writeTestPassed
          && checksumOk && freeBytes >= AppConfig.MIN_FREE_BYTES;
    }

    /**
     * Every flag defaults to false and every count to 0, so a missing or partial object yields a
     * status that is not ready; message defaults to a not-yet-validated text.
     */
    static PackageStatus fromJson(JSONObject json) {
      return new PackageStatus(
          json.optBoolean("root_found", false),
          json.optBoolean("tiles_found", false),
          json.optBoolean("manifest_found", false),
          json.optBoolean("pdf_directory_found", false),
          json.optInt("pdf_count", 0),
          json.optInt("empty_pdf_count", 0),
          json.optInt("missing_pdf_count", 0),
          json.optString("missing_pdf_examples", ""),
          json.optBoolean("new_construction_found", false),
          json.optBoolean("mobile_home_found", false),
          json.optBoolean("write_test_passed", false),
          json.optLong("free_bytes", 0),
          json.optBoolean("checksum_ok", false),
          json.optString("message", "Package not validated yet."));
    }

    JSONObject toJson() {
      JSONObject json = new JSONObject();
      try {
        json.put("root_found", rootFound);
        json.put("tiles_found", tilesFound);
        json.put("manifest_found", manifestFound);
        json.put("pdf_directory_found", pdfDirectoryFound);
        json.put("pdf_count", pdfCount);
        json.put("empty_pdf_count", emptyPdfCount);
        json.put("missing_pdf_count", missingPdfCount);
        json.put("missing_pdf_examples", missingPdfExamples);
        json.put("new_construction_found", newConstructionFound);
        json.put("mobile_home_found", mobileHomeFound);
        json.put("write_test_passed", writeTestPassed);
        json.put("free_bytes", freeBytes);
        json.put("checksum_ok", checksumOk);
        json.put("message", message);
        return json;
      } catch (Exception ex) {
        throw new IllegalStateException("Unable to serialize package status", ex);
      }
    }
  }

  static final class SyncReceipt {
    final String kind;
    final String bucket;
    final String path;
    final String filename;
    final long bytes;
    final String status;
    final String sha256;
    final String templateKey;
    final int serverStatus;
    final String confirmedAt;

    /**
     * The shorter constructors delegate to the full one, supplying empty strings for the omitted
     * templateKey, sha256 and confirmedAt, and 0 for serverStatus.
     */
    SyncReceipt(String kind, String bucket, String path, String filename, long bytes, String status) {
      this(kind, bucket, path, filename, bytes, status, "", "", 0, "");
    }

    SyncReceipt(String kind, String bucket, String path, String filename, long bytes, String status,
                String templateKey) {
      this(kind, bucket, path, filename, bytes, status, templateKey, "", 0, "");
    }

    SyncReceipt(String kind, String bucket, String path, String filename, long bytes, String status,
                String templateKey, String sha256) {
      this(kind, bucket, path, filename, bytes, status, templateKey, sha256, 0, "");
    }

    SyncReceipt(String kind, String bucket, String path, String filename, long bytes, String status,
                String templateKey, String sha256, int serverStatus, String confirmedAt) {
      this.kind = kind;
      this.bucket = bucket;
      this.path = path;
      this.filename = filename;
      this.bytes = bytes;
      this.status = status;
      // Null strings become empty, so toJson writes strings and its templateKey.isEmpty() call
      // never sees null.
      this.sha256 = sha256 == null ? "" : sha256;
      this.templateKey = templateKey == null ? "" : templateKey;
      this.serverStatus = serverStatus;
      this.confirmedAt = confirmedAt == null ? "" : confirmedAt;
    }

    JSONObject toJson() {
      JSONObject json = new JSONObject();
      try {
        json.put("kind", kind);
        json.put("bucket", bucket);
        json.put("path", path);
        json.put("filename", filename);
        json.put("bytes", bytes);
        json.put("status", status);
        json.put("sha256", sha256);
        json.put("server_status", serverStatus);
        json.put("confirmed_at", confirmedAt);
        // template_key is omitted when empty, while every other key is always written, even as an
        // empty string or 0.
        if (!templateKey.isEmpty()) json.put("template_key", templateKey);
        return json;
      } catch (Exception ex) {
        throw new IllegalStateException("Unable to serialize sync receipt", ex);
      }
    }
  }

  /**
   * The client UUID, project, parcel and folder are fixed at creation. The files, flags, notes,
   * GPS values and observation object are plain fields, and the three lists are final but start
   * empty and can be filled afterwards.
   */
  static final class SubmissionDraft {
    final String clientUuid;
    final Project project;
    final ParcelRecord parcel;
    final File folder;
    final List<File> photos = new ArrayList<>();
    File workedPdf;
    File mobileHomePdf;
    File newConstructionPdf;
    boolean atHome;
    boolean vacant;
    /**
     * notes and workedAt start as empty strings and fieldObservations as an empty object, so they
     * are non-null until reassigned.
     */
    String notes = "";
    String workedAt = "";
    JSONObject fieldObservations = new JSONObject();
    final List<String> userRegions = new ArrayList<>();
    double gpsLat;
    double gpsLng;
    float gpsAccuracy;
    boolean gpsHasFix;
    final List<SyncReceipt> receipts = new ArrayList<>();

    SubmissionDraft(String clientUuid, Project project, ParcelRecord parcel, File folder) {
      this.clientUuid = clientUuid;
      this.project = project;
      this.parcel = parcel;
      this.folder = folder;
    }
  }
}
