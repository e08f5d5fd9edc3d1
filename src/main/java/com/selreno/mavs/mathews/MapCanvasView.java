/*
 * Renders an offline map on an Android view: MBTiles raster tiles underneath, parcel shapes from
 * nested JSON coordinate arrays on top, and the device location as a dot with an accuracy halo.
 * Every drawing and hit-test step converts between latitude/longitude and screen pixels through
 * Web Mercator world pixels, measured from a shared center and an integer zoom that panning and
 * pinching change. setParcels precomputes each parcel's bounding box and a grid index, so drawing
 * and tap tests only examine parcels near the viewport. A tap that lands inside a parcel selects
 * it and notifies the listener.
 */
package com.selreno.mavs.mathews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

final class MapCanvasView extends View {
    /**
     * Pixel edge of one tile. It also sets the world size as 256 × 2^zoom, so tile indices and
     * world pixels share one grid.
     */
    private static final int TILE_SIZE = 256;

    /**
     * Receives the parcel a tap resolved to. It is called only when a tap hits a parcel, never on
     * a miss or after a drag.
     */
    interface ParcelTapListener {
        void onParcelTap(Models.ParcelRecord record);
    }

    /**
     * drawParcel resets this paint's color and width before each non-completed parcel, so the
     * color and width set in the constructor hold only until the first draw.
     */
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPending = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillComplete = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint completedOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint vacantMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint permitMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint userLocationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint userAccuracyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint userLocationStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final MbtilesTileStore tileStore = new MbtilesTileStore();
    private final List<Models.ParcelRecord> parcels = new ArrayList<>();
    /**
     * Reused by visibleParcels on every call. The list it returns is overwritten by the next call,
     * so a caller must finish iterating before asking again.
     */
    private final List<Models.ParcelRecord> visibleBuffer = new ArrayList<>();
    /**
     * Parcels whose geometry yielded no coordinate. They have no bounds, so every viewport query
     * keeps them.
     */
    private final List<Models.ParcelRecord> unindexedParcels = new ArrayList<>();
    /**
     * Boxes are laid out as [minLng, minLat, maxLng, maxLat], the order collectGeometryBounds
     * fills.
     */
    private final Map<Models.ParcelRecord, double[]> parcelBounds = new HashMap<>();
    /**
     * Keys are "lngCell:latCell". A parcel is listed under every 0.01-degree cell its box touches,
     * so one parcel can appear under many keys.
     */
    private final Map<String, List<Models.ParcelRecord>> spatialBuckets = new HashMap<>();
    private final ScaleGestureDetector scaleDetector;

    private ParcelTapListener listener;
    private Models.ParcelRecord selected;
    /**
     * The center and zoom are read by every projection method and changed by panBy, the pinch
     * listener, setParcels, selectParcel and centerOnCurrentLocation.
     */
    private double centerLat = 37.410291;
    private double centerLng = -76.294103;
    private int zoom = 16;
    private float lastX;
    private float lastY;
    /**
     * Set once a gesture moves far enough or uses a second finger. ACTION_UP tests for a tap only
     * while this is false, and ACTION_DOWN clears it.
     */
    private boolean dragging;
    private boolean hasUserLocation;
    private double userLat;
    private double userLng;
    /**
     * Meaningful only while hasUserLocation is true; setUserLocation keeps it non-negative.
     */
    private float userAccuracyMeters;

    MapCanvasView(Context context) {
        super(context);
        linePaint.setColor(Color.rgb(255, 214, 50));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3f);
        completedOutlinePaint.setColor(Color.WHITE);
        completedOutlinePaint.setStyle(Paint.Style.STROKE);
        completedOutlinePaint.setStrokeWidth(8f);
        fillPending.setColor(Color.argb(55, 255, 220, 60));
        fillPending.setStyle(Paint.Style.FILL);
        fillComplete.setColor(Color.argb(85, 74, 222, 128));
        fillComplete.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(Color.argb(120, 126, 184, 240));
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeWidth(6f);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(28f);
        labelPaint.setShadowLayer(3f, 1f, 1f, Color.BLACK);
        vacantMarkerPaint.setColor(Color.rgb(210, 0, 0));
        vacantMarkerPaint.setTextAlign(Paint.Align.CENTER);
        vacantMarkerPaint.setTextSize(34f);
        vacantMarkerPaint.setFakeBoldText(true);
        vacantMarkerPaint.setShadowLayer(3f, 0f, 0f, Color.WHITE);
        permitMarkerPaint.setColor(Color.rgb(255, 214, 50));
        permitMarkerPaint.setTextAlign(Paint.Align.CENTER);
        permitMarkerPaint.setTextSize(34f);
        permitMarkerPaint.setFakeBoldText(true);
        permitMarkerPaint.setShadowLayer(4f, 0f, 0f, Color.BLACK);
        userLocationPaint.setColor(Color.rgb(20, 125, 255));
        userLocationPaint.setStyle(Paint.Style.FILL);
        userAccuracyPaint.setColor(Color.argb(55, 20, 125, 255));
        userAccuracyPaint.setStyle(Paint.Style.FILL);
        userLocationStrokePaint.setColor(Color.WHITE);
        userLocationStrokePaint.setStyle(Paint.Style.STROKE);
        userLocationStrokePaint.setStrokeWidth(4f);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Returning true from onScale makes the detector measure the next factor from this
                // event, so each factor compares against the previous step rather than the pinch
                // start. A step of more than 8% either way changes zoom by one level, within the
                // AppConfig offline range.
                if (detector.getScaleFactor() > 1.08f && zoom < AppConfig.OFFLINE_MAX_ZOOM) zoom++;
                if (detector.getScaleFactor() < 0.92f && zoom > AppConfig.OFFLINE_MIN_ZOOM) zoom--;
                invalidate();
                return true;
            }
        });
    }

    /**
     * Redraws whether or not opening succeeded; on failure the reason is available through
     * tileError.
     */
    boolean openTiles() {
        boolean opened = tileStore.open(AppConfig.mbtilesFile());
        invalidate();
        return opened;
    }

    String tileError() { return tileStore.lastError(); }

    /**
     * Rebuilds from scratch: all four parcel structures are cleared first, so no parcel from an
     * earlier call stays indexed. Each parcel goes either into the bounds map and grid or, with no
     * usable coordinate, into the unindexed list.
     */
    void setParcels(List<Models.ParcelRecord> records) {
        parcels.clear();
        parcelBounds.clear();
        unindexedParcels.clear();
        spatialBuckets.clear();
        parcels.addAll(records);
        for (Models.ParcelRecord parcel : parcels) {
            double[] bounds = buildParcelBounds(parcel.geometry);
            if (bounds != null) {
                parcelBounds.put(parcel, bounds);
                indexParcelBounds(parcel, bounds);
            } else {
                unindexedParcels.add(parcel);
            }
        }
        // Centers on the first parcel's centroid. As in selectParcel, a zero centroid leaves the
        // center where it is.
        if (!parcels.isEmpty() && parcels.get(0).centroidLat != 0 && parcels.get(0).centroidLng != 0) {
            centerLat = parcels.get(0).centroidLat;
            centerLng = parcels.get(0).centroidLng;
        }
        invalidate();
    }

    void setParcelTapListener(ParcelTapListener listener) { this.listener = listener; }

    /**
     * Passing null clears the selection and leaves the center where it is.
     */
    void selectParcel(Models.ParcelRecord parcel) {
        selected = parcel;
        if (parcel != null && parcel.centroidLat != 0 && parcel.centroidLng != 0) {
            centerLat = parcel.centroidLat;
            centerLng = parcel.centroidLng;
        }
        invalidate();
    }

    void setUserLocation(Location location) {
        if (location == null) {
            hasUserLocation = false;
            invalidate();
            return;
        }
        hasUserLocation = true;
        userLat = location.getLatitude();
        userLng = location.getLongitude();
        // Negative accuracy is clamped to zero, so metersToPixels returns 0 and the halo falls
        // back to its minimum radius.
        userAccuracyMeters = Math.max(0f, location.getAccuracy());
        invalidate();
    }

    boolean centerOnCurrentLocation() {
        // Returns false without a fix, leaving the view unchanged.
        if (!hasUserLocation) return false;
        centerLat = userLat;
        centerLng = userLng;
        // Raises zoom to at least 17, the level from which drawParcel shows labels; a higher zoom
        // is kept.
        if (zoom < 17) zoom = 17;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(210, 220, 226));
        drawTiles(canvas);
        for (Models.ParcelRecord parcel : visibleParcels()) {
            drawParcel(canvas, parcel);
        }
        drawUserLocation(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first. Multi-touch events are consumed here so a pinch
        // never pans, and they mark a drag so the last lift is no tap. When a finger lifts, the
        // last position moves to the finger that stays, so a later one-finger move pans from there.
        scaleDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1) {
            dragging = true;
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays); lastY = event.getY(stays);
            }
            return true;
        }
        // A single-finger down records the start point and clears dragging, so the new gesture can
        // still end as a tap.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX(); lastY = event.getY(); dragging = false; return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - lastX;
            float dy = event.getY() - lastY;
            // Each move event is judged on its own: the 8 px test (|dx|+|dy|) uses only the step
            // since the previous event, while every step pans regardless.
            if (Math.abs(dx) + Math.abs(dy) > 8f) dragging = true;
            // Negated so that dragging the finger right moves the center left and the map content
            // follows the finger.
            panBy(-dx, -dy);
            lastX = event.getX(); lastY = event.getY(); return true;
        }
        // A lift without a drag is a tap; a miss leaves the selection unchanged.
        if (event.getAction() == MotionEvent.ACTION_UP && !dragging) {
            Models.ParcelRecord parcel = findTappedParcel(event.getX(), event.getY());
            if (parcel != null) {
                selected = parcel;
                if (listener != null) listener.onParcelTap(parcel);
                invalidate();
            }
        }
        return true;
    }

    private void drawTiles(Canvas canvas) {
        // One extra tile is taken beyond each view edge. Example: center world x 1000, width 1080
        // gives floor(460/256)−1 = 0 and floor(1540/256)+1 = 7.
        double[] center = world(centerLat, centerLng, zoom);
        int minX = (int) Math.floor((center[0] - getWidth() / 2.0) / TILE_SIZE) - 1;
        int maxX = (int) Math.floor((center[0] + getWidth() / 2.0) / TILE_SIZE) + 1;
        int minY = (int) Math.floor((center[1] - getHeight() / 2.0) / TILE_SIZE) - 1;
        int maxY = (int) Math.floor((center[1] + getHeight() / 2.0) / TILE_SIZE) + 1;
        // Indices outside 0..2^zoom−1 are skipped, so the map does not wrap horizontally; at zoom
        // 16 the maximum index is 65535.
        int max = (1 << zoom) - 1;
        for (int tx = minX; tx <= maxX; tx++) {
            for (int ty = minY; ty <= maxY; ty++) {
                if (tx < 0 || ty < 0 || tx > max || ty > max) continue;
                Bitmap tile = tileStore.getCachedTile(zoom, tx, ty);
                if (tile == null) {
                    // A missing tile is requested and skipped. Its callback uses postInvalidate,
                    // which can be called from any thread, to redraw once the tile loads.
                    tileStore.requestTileAsync(zoom, tx, ty, () -> postInvalidate());
                    continue;
                }
                // The tile's world-pixel origin is shifted so that the center lands at the middle
                // of the view.
                canvas.drawBitmap(tile, (float) (tx * TILE_SIZE - center[0] + getWidth() / 2.0),
                        (float) (ty * TILE_SIZE - center[1] + getHeight() / 2.0), null);
            }
        }
    }

    private void drawParcel(Canvas canvas, Models.ParcelRecord parcel) {
        JSONArray geometry = parcel.geometry;
        if (geometry == null) return;
        // A selected parcel gets selectedPaint here, which the next line never uses as a fill. So
        // a selected parcel has no fill even when completed, and only completed, unselected
        // parcels get the green fill.
        Paint fill = parcel == selected ? selectedPaint : parcel.completed ? fillComplete : null;
        if (fill != null && fill != selectedPaint) drawGeometry(canvas, geometry, fill, true);
        // Completed parcels get a wide white outline and no markers; the others get a 5 px outline
        // in their region color plus the V and P markers.
        if (parcel.completed) {
            drawGeometry(canvas, geometry, completedOutlinePaint, false);
        } else {
            linePaint.setColor(regionOutlineColor(parcel.regionCode));
            linePaint.setStrokeWidth(5f);
            drawGeometry(canvas, geometry, linePaint, false);
            drawVacantMarker(canvas, parcel);
            drawPermitMarker(canvas, parcel);
        }
        // Drawn after the other outlines so the selection stroke sits on top.
        if (parcel == selected) drawGeometry(canvas, geometry, selectedPaint, false);
        // Labels appear only from zoom 17 and only for a centroid with both coordinates nonzero,
        // offset 6 px right and up.
        if (parcel.centroidLat != 0 && parcel.centroidLng != 0 && zoom >= 17) {
            float[] pt = screen(parcel.centroidLat, parcel.centroidLng);
            canvas.drawText(parcel.parcelId, pt[0] + 6, pt[1] - 6, labelPaint);
        }
    }

    /**
     * Codes "1" to "4" get their own colors; any other code, including null, gets the same yellow
     * as linePaint's initial color.
     */
    private int regionOutlineColor(String regionCode) {
        if ("1".equals(regionCode)) return Color.rgb(30, 115, 216);
        if ("2".equals(regionCode)) return Color.rgb(46, 139, 87);
        if ("3".equals(regionCode)) return Color.rgb(216, 122, 28);
        if ("4".equals(regionCode)) return Color.rgb(142, 68, 173);
        return Color.rgb(255, 214, 50);
    }

    private void drawVacantMarker(Canvas canvas, Models.ParcelRecord parcel) {
        if (!parcel.likelyVacant || parcel.completed || zoom < 16
                || parcel.centroidLat == 0 || parcel.centroidLng == 0) return;
        float[] pt = screen(parcel.centroidLat, parcel.centroidLng);
        // V sits 12 px below the centroid and P 18 px above it, so both can show for one parcel.
        canvas.drawText("V", pt[0], pt[1] + 12, vacantMarkerPaint);
    }

    private void drawPermitMarker(Canvas canvas, Models.ParcelRecord parcel) {
        if (!parcel.hasPermit || parcel.completed || zoom < 16
                || parcel.centroidLat == 0 || parcel.centroidLng == 0) return;
        float[] pt = screen(parcel.centroidLat, parcel.centroidLng);
        canvas.drawText("P", pt[0], pt[1] - 18, permitMarkerPaint);
    }

    private List<Models.ParcelRecord> visibleParcels() {
        // Before layout, or when no parcel has bounds, the whole parcel list itself is returned.
        if (getWidth() <= 0 || getHeight() <= 0 || parcelBounds.isEmpty()) return parcels;
        visibleBuffer.clear();
        // Viewport padded by 30% on each side so parcels near the edge are kept
        double padX = getWidth() * 0.30;
        double padY = getHeight() * 0.30;
        // Screen y grows southward, so topLeft holds the larger latitude; the min/max calls below
        // sort the corners into a box.
        double[] topLeft = screenToLatLng(-(float) padX, -(float) padY);
        double[] bottomRight = screenToLatLng((float) (getWidth() + padX), (float) (getHeight() + padY));
        double minLat = Math.min(topLeft[0], bottomRight[0]);
        double maxLat = Math.max(topLeft[0], bottomRight[0]);
        double minLng = Math.min(topLeft[1], bottomRight[1]);
        double maxLng = Math.max(topLeft[1], bottomRight[1]);
        for (Models.ParcelRecord parcel : candidateParcels(minLng, minLat, maxLng, maxLat)) {
            double[] bounds = parcelBounds.get(parcel);
            // Parcels without bounds are always kept.
            if (bounds == null || boundsIntersectsViewport(bounds, minLng, minLat, maxLng, maxLat)) {
                visibleBuffer.add(parcel);
            }
        }
        return visibleBuffer;
    }

    private List<Models.ParcelRecord> candidateParcels(double minLng, double minLat, double maxLng, double maxLat) {
        // With no grid, every parcel is a candidate. Otherwise the set drops duplicates of parcels
        // filed under several cells, and the returned list is in hash order, not setParcels order.
        // That order decides which overlapping parcel a tap finds first and which is drawn on top.
        if (spatialBuckets.isEmpty()) return parcels;
        Set<Models.ParcelRecord> candidates = new HashSet<>();
        candidates.addAll(unindexedParcels);
        int minBucketX = bucket(minLng);
        int maxBucketX = bucket(maxLng);
        int minBucketY = bucket(minLat);
        int maxBucketY = bucket(maxLat);
        for (int bx = minBucketX; bx <= maxBucketX; bx++) {
            for (int by = minBucketY; by <= maxBucketY; by++) {
                List<Models.ParcelRecord> bucket = spatialBuckets.get(bucketKey(bx, by));
                if (bucket != null) candidates.addAll(bucket);
            }
        }
        return new ArrayList<>(candidates);
    }

    private void indexParcelBounds(Models.ParcelRecord parcel, double[] bounds) {
        // floor keeps negative degrees in the right cell. Example: a box from lng −76.3005 to
        // −76.2995 gives −7630.05 → −7631 and −7629.95 → −7630, so it is filed in two columns.
        int minBucketX = bucket(bounds[0]);
        int maxBucketX = bucket(bounds[2]);
        int minBucketY = bucket(bounds[1]);
        int maxBucketY = bucket(bounds[3]);
        for (int bx = minBucketX; bx <= maxBucketX; bx++) {
            for (int by = minBucketY; by <= maxBucketY; by++) {
                spatialBuckets.computeIfAbsent(bucketKey(bx, by), k -> new ArrayList<>()).add(parcel);
            }
        }
    }

    // Grid cells of 0.01 degree
    private int bucket(double degrees) { return (int) Math.floor(degrees * 100.0); }

    private String bucketKey(int x, int y) { return x + ":" + y; }

    private boolean boundsIntersectsViewport(double[] bounds, double minLng, double minLat, double maxLng, double maxLat) {
        // Comparisons are inclusive, so boxes that only touch at an edge count as intersecting.
        return bounds[2] >= minLng && bounds[0] <= maxLng
                && bounds[3] >= minLat && bounds[1] <= maxLat;
    }

    private double[] buildParcelBounds(JSONArray geometry) {
        if (geometry == null) return null;
        // Starting at the infinities lets the first coordinate replace every entry; if none is
        // found, they stay infinite and null is returned.
        double[] bounds = new double[]{
                Double.POSITIVE_INFINITY,
                Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY,
                Double.NEGATIVE_INFINITY
        };
        collectGeometryBounds(geometry, bounds);
        if (Double.isInfinite(bounds[0]) || Double.isInfinite(bounds[1])
                || Double.isInfinite(bounds[2]) || Double.isInfinite(bounds[3])) {
            return null;
        }
        return bounds;
    }

    private void collectGeometryBounds(JSONArray geometry, double[] bounds) {
        if (geometry == null || geometry.length() == 0) return;
        Object first = geometry.opt(0);
        Object second = geometry.length() > 1 ? geometry.opt(1) : null;
        // A coordinate is an array whose first two entries are numbers, read as [lng, lat]. Deeper
        // nesting (ring, polygon, multipolygon) is walked recursively, and entries that are not
        // arrays are ignored.
        if (first instanceof Number && second instanceof Number) {
            double lng = geometry.optDouble(0);
            double lat = geometry.optDouble(1);
            bounds[0] = Math.min(bounds[0], lng);
            bounds[1] = Math.min(bounds[1], lat);
            bounds[2] = Math.max(bounds[2], lng);
            bounds[3] = Math.max(bounds[3], lat);
            return;
        }
        for (int i = 0; i < geometry.length(); i++) {
            Object child = geometry.opt(i);
            if (child instanceof JSONArray) collectGeometryBounds((JSONArray) child, bounds);
        }
    }

    /**
     * Descends nested arrays until it reaches a polygon, an array whose first element is a ring of
     * points, and paints a path for that polygon's first ring only. A bare point or a bare list of
     * points returns without drawing. The paint's style decides between fill and stroke.
     */
    private void drawGeometry(Canvas canvas, JSONArray geometry, Paint paint, boolean fillMode) {
        if (geometry.length() == 0) return;
        Object first = geometry.opt(0);
        if (first instanceof Number && geometry.length() >= 2) return;
        if (first instanceof JSONArray && ((JSONArray) first).opt(0) instanceof Number) return;
        if (first instanceof JSONArray) {
            JSONArray ring = (JSONArray) first;
            if (ring.opt(0) instanceof JSONArray && ((JSONArray) ring.opt(0)).opt(0) instanceof Number) {
                Path path = ringPath(ring);
                if (!path.isEmpty()) canvas.drawPath(path, paint);
                return;
            }
        }
        for (int i = 0; i < geometry.length(); i++) {
            Object child = geometry.opt(i);
            if (child instanceof JSONArray) drawGeometry(canvas, (JSONArray) child, paint, fillMode);
        }
    }

    private void drawUserLocation(Canvas canvas) {
        if (!hasUserLocation) return;
        float[] pt = screen(userLat, userLng);
        float radius = metersToPixels(userAccuracyMeters, userLat);
        // Example: at zoom 16 on the equator, 10 m is about 4.2 px, so the radius is raised to 14.
        // The 14–120 px clamp keeps the halo at least 1 px wider than the 13 px dot.
        radius = Math.min(120f, Math.max(14f, radius));
        canvas.drawCircle(pt[0], pt[1], radius, userAccuracyPaint);
        canvas.drawCircle(pt[0], pt[1], 13f, userLocationPaint);
        canvas.drawCircle(pt[0], pt[1], 13f, userLocationStrokePaint);
    }

    private Path ringPath(JSONArray ring) {
        // Points are [lng, lat], so the indexes are swapped when passed to screen; close() joins
        // the last point back to the first.
        Path path = new Path();
        for (int i = 0; i < ring.length(); i++) {
            JSONArray point = ring.optJSONArray(i);
            if (point == null || point.length() < 2) continue;
            float[] pt = screen(point.optDouble(1), point.optDouble(0));
            if (i == 0) path.moveTo(pt[0], pt[1]); else path.lineTo(pt[0], pt[1]);
        }
        path.close();
        return path;
    }

    private Models.ParcelRecord findTappedParcel(float x, float y) {
        // The first visible parcel that contains the point wins. The nearest-centroid fallback
        // applies only when no parcel has any geometry; otherwise a miss returns null.
        double[] pt = screenToLatLng(x, y);
        for (Models.ParcelRecord parcel : visibleParcels()) {
            if (parcel.geometry != null && containsParcelGeometry(parcel.geometry, pt[0], pt[1])) return parcel;
        }
        if (hasParcelGeometry()) return null;
        return findNearestParcel(x, y);
    }

    private boolean hasParcelGeometry() {
        for (Models.ParcelRecord parcel : parcels) {
            if (parcel.geometry != null && parcel.geometry.length() > 0) return true;
        }
        return false;
    }

    private boolean containsParcelGeometry(JSONArray geometry, double lat, double lng) {
        if (geometry == null || geometry.length() == 0) return false;
        // A polygon is an array of rings whose first ring starts with a numeric pair. A
        // multipolygon's first element starts with a ring instead, so it falls through to the loop
        // over its children.
        if (isPolygon(geometry)) {
            return containsPolygon(geometry, lat, lng);
        }
        for (int i = 0; i < geometry.length(); i++) {
            JSONArray child = geometry.optJSONArray(i);
            if (child != null && containsParcelGeometry(child, lat, lng)) return true;
        }
        return false;
    }

    private boolean isPolygon(JSONArray geometry) {
        JSONArray firstRing = geometry.optJSONArray(0);
        if (firstRing == null) return false;
        JSONArray firstPoint = firstRing.optJSONArray(0);
        return firstPoint != null && firstPoint.length() >= 2 && firstPoint.opt(0) instanceof Number;
    }

    private boolean containsPolygon(JSONArray polygon, double lat, double lng) {
        // Inside means inside the first ring and outside every later ring.
        JSONArray outer = polygon.optJSONArray(0);
        if (outer == null || !pointInRing(outer, lat, lng)) return false;
        for (int i = 1; i < polygon.length(); i++) {
            JSONArray hole = polygon.optJSONArray(i);
            if (hole != null && pointInRing(hole, lat, lng)) return false;
        }
        return true;
    }

    // Ray casting; ring points are [lng, lat]
    private boolean pointInRing(JSONArray ring, double lat, double lng) {
        boolean inside = false;
        int count = ring.length();
        // j trails i and starts at the last point, so the closing edge is tested too. The division
        // runs only when yi and yj lie on opposite sides of lat, so yj − yi is never zero there.
        // Example: square [0,0],[1,0],[1,1],[0,1] with point (0.5, 0.5): only edge [1,0]–[1,1]
        // crosses right of lng 0.5, so there is one toggle and the point is inside.
        for (int i = 0, j = count - 1; i < count; j = i++) {
            JSONArray piPoint = ring.optJSONArray(i);
            JSONArray pjPoint = ring.optJSONArray(j);
            if (piPoint == null || pjPoint == null || piPoint.length() < 2 || pjPoint.length() < 2) continue;
            double xi = piPoint.optDouble(0), yi = piPoint.optDouble(1);
            double xj = pjPoint.optDouble(0), yj = pjPoint.optDouble(1);
            boolean intersect = ((yi > lat) != (yj > lat))
                    && (lng < (xj - xi) * (lat - yi) / (yj - yi) + xi);
            if (intersect) inside = !inside;
        }
        return inside;
    }

    private Models.ParcelRecord findNearestParcel(float x, float y) {
        Models.ParcelRecord best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Models.ParcelRecord parcel : parcels) {
            // Skipped only when both coordinates are zero.
            if (parcel.centroidLat == 0 && parcel.centroidLng == 0) continue;
            float[] pt = screen(parcel.centroidLat, parcel.centroidLng);
            double distance = Math.hypot(x - pt[0], y - pt[1]);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = parcel;
            }
        }
        // Only a centroid within 140 screen pixels counts; otherwise null.
        return bestDistance < 140 ? best : null;
    }

    private void panBy(float dx, float dy) {
        // Works in world pixels, so a pan of N screen pixels moves the map N pixels at any zoom.
        double[] center = world(centerLat, centerLng, zoom);
        double[] updated = latLng(center[0] + dx, center[1] + dy, zoom);
        centerLat = updated[0]; centerLng = updated[1]; invalidate();
    }

    private float[] screen(double lat, double lng) {
        // Offsets by half the view, so the center always maps to the middle of the view.
        double[] c = world(centerLat, centerLng, zoom);
        double[] p = world(lat, lng, zoom);
        return new float[]{(float) (p[0] - c[0] + getWidth() / 2.0), (float) (p[1] - c[1] + getHeight() / 2.0)};
    }

    private float metersToPixels(float meters, double lat) {
        if (meters <= 0) return 0f;
        // Example: at zoom 16 and latitude 0 this is 156543.03392 / 65536 ≈ 2.389 m per pixel. The
        // cos factor shrinks it toward the poles, and the guard returns 0 where it reaches zero.
        double metersPerPixel = 156543.03392 * Math.cos(Math.toRadians(lat)) / Math.pow(2, zoom);
        if (metersPerPixel <= 0) return 0f;
        return (float) (meters / metersPerPixel);
    }

    private double[] screenToLatLng(float x, float y) {
        // Inverse of screen: adds the screen offset from the view's middle to the center's world
        // pixels.
        double[] center = world(centerLat, centerLng, zoom);
        return latLng(center[0] + x - getWidth() / 2.0, center[1] + y - getHeight() / 2.0, zoom);
    }

    // Web Mercator: lat/lng to world pixel coordinates at the given zoom
    private static double[] world(double lat, double lng, int z) {
        // Example at zoom 16: scale = 16,777,216; lng 0 gives x = 8,388,608 and lat 0 gives y =
        // 8,388,608. y grows southward.
        double scale = TILE_SIZE * Math.pow(2, z);
        double siny = Math.sin(Math.toRadians(lat));
        double x = ((lng + 180) / 360) * scale;
        double y = (0.5 - Math.log((1 + siny) / (1 - siny)) / (4 * Math.PI)) * scale;
        return new double[]{x, y};
    }

    /**
     * Inverse of world: y = scale/2 gives n = 0 and latitude 0, and longitude is linear in x.
     */
    private static double[] latLng(double x, double y, int z) {
        double scale = TILE_SIZE * Math.pow(2, z);
        double lng = x / scale * 360 - 180;
        double n = Math.PI - 2 * Math.PI * y / scale;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new double[]{lat, lng};
    }
}
