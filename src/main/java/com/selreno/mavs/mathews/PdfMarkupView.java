/*
 * Renders the current PDF page into a bitmap and draws it with the strokes of that page, scaled by
 * viewScale and shifted by the pan offsets. In WRITE and HIGHLIGHT mode, each touch is converted
 * back to page points and appended to a stroke. In PAN mode, touches move the offsets and pinches
 * change the zoom. openPdf must run before anything else does real work. saveFlattenedPdf writes
 * the strokes into the document and clears them, while closePdf or opening another file discards
 * strokes that were not saved.
 */
package com.selreno.mavs.mathews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one page of a PDF fitted to the view's width and takes pen and highlighter strokes by
 * touch, or pans and pinch-zooms the page. Strokes are kept per page in page coordinates (PDF
 * points from the top-left corner) until saveFlattenedPdf draws them into the pages' content.
 */
final class PdfMarkupView extends View {
    /**
     * WRITE and HIGHLIGHT record strokes in different styles; PAN only moves and zooms the page.
     */
    enum Mode { WRITE, HIGHLIGHT, PAN }

    /**
     * PDFBox renders one pixel per point at scale 1, so 1.5 turns a 612-point-wide page into a
     * 918-pixel bitmap. That bitmap is then scaled into the page's point size when drawn.
     */
    private static final float RENDER_SCALE = 1.5f;
    private static final float PEN_WIDTH = 2f;
    /**
     * Widths are in page points. On screen, the canvas scale multiplies them just like the page,
     * so the drawn width matches the width saved into the PDF.
     */
    private static final float HIGHLIGHT_WIDTH = 14f;
    private static final int PEN_COLOR = Color.rgb(200, 20, 20);
    private static final int HIGHLIGHT_COLOR = Color.rgb(255, 230, 0);
    /**
     * Out of 255, so highlights are about 35% opaque both on screen and in the saved graphics
     * state.
     */
    private static final int HIGHLIGHT_ALPHA = 90;

    private static final class Stroke {
        final Mode mode;
        /**
         * Each entry is {x, y} in page points measured from the crop box's top-left corner.
         */
        final List<float[]> points = new ArrayList<>();

        Stroke(Mode mode) {
            this.mode = mode;
        }
    }

    /**
     * Keyed by zero-based page index. A page without strokes may have no entry or an empty list.
     */
    private final Map<Integer, List<Stroke>> strokes = new HashMap<>();
    private final Paint penPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private PDDocument document;
    private Bitmap pageBitmap;
    private int pageIndex;
    private Mode mode = Mode.WRITE;
    private Stroke activeStroke;
    private float zoom = 1f;
    private float offsetX;
    private float offsetY;
    private float lastX;
    private float lastY;

    PdfMarkupView(Context context) {
        super(context);
        PDFBoxResourceLoader.init(context.getApplicationContext());
        setBackgroundColor(Color.rgb(90, 90, 90));
        penPaint.setColor(PEN_COLOR);
        penPaint.setStrokeWidth(PEN_WIDTH);
        highlightPaint.setColor(HIGHLIGHT_COLOR);
        highlightPaint.setAlpha(HIGHLIGHT_ALPHA);
        highlightPaint.setStrokeWidth(HIGHLIGHT_WIDTH);
        for (Paint paint : new Paint[]{penPaint, highlightPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (mode != Mode.PAN) return false;
                // Zoom is limited to between 1 and 5 times the fit-to-width scale.
                float updated = Math.max(1f, Math.min(5f, zoom * detector.getScaleFactor()));
                float change = updated / zoom;
                // Zooms about the pinch centre, so the point under the fingers stays put.
                offsetX = detector.getFocusX() - (detector.getFocusX() - offsetX) * change;
                offsetY = detector.getFocusY() - (detector.getFocusY() - offsetY) * change;
                zoom = updated;
                invalidate();
                return true;
            }
        });
    }

    void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * The file is read into memory, so the same file can be saved over while it is open.
     */
    void openPdf(File file) throws IOException {
        closePdf();
        document = PDDocument.load(Files.readAllBytes(file.toPath()));
        // showPage also resets zoom and pan to the fitted view of the first page.
        showPage(0);
    }

    void closePdf() {
        // Strokes are cleared before the old document closes, because their page indices belong to
        // that document.
        strokes.clear();
        activeStroke = null;
        pageBitmap = null;
        pageIndex = 0;
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
            }
            document = null;
        }
        invalidate();
    }

    boolean hasPdf() {
        return document != null;
    }

    int pageNumber() {
        return pageIndex + 1;
    }

    int pageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    void nextPage() {
        if (document != null && pageIndex < pageCount() - 1) showPage(pageIndex + 1);
    }

    void previousPage() {
        if (document != null && pageIndex > 0) showPage(pageIndex - 1);
    }

    void undo() {
        List<Stroke> page = strokes.get(pageIndex);
        // Only the last stroke of the current page is removed; strokes on other pages stay.
        if (page != null && !page.isEmpty()) page.remove(page.size() - 1);
        invalidate();
    }

    /**
     * Draws every stroke into its page's content and writes the whole document to out. The strokes
     * are then part of the pages, so a second save does not draw them again.
     */
    void saveFlattenedPdf(File out) throws IOException {
        if (document == null) throw new IOException("No PDF is open.");
        for (Map.Entry<Integer, List<Stroke>> entry : strokes.entrySet()) {
            if (entry.getValue().isEmpty()) continue;
            PDPage page = document.getPage(entry.getKey());
            PDRectangle box = page.getCropBox();
            // APPEND adds the strokes after the page's existing content. The last argument
            // isolates the existing content's graphics state, so colours or transforms it leaves
            // set do not affect the strokes.
            try (PDPageContentStream content = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                for (Stroke stroke : entry.getValue()) {
                    boolean highlight = stroke.mode == Mode.HIGHLIGHT;
                    PDExtendedGraphicsState state = new PDExtendedGraphicsState();
                    // Each stroke gets its own graphics state, so a highlight's transparency does
                    // not carry over to a following pen stroke.
                    state.setStrokingAlphaConstant(highlight ? HIGHLIGHT_ALPHA / 255f : 1f);
                    content.setGraphicsStateParameters(state);
                    int color = highlight ? HIGHLIGHT_COLOR : PEN_COLOR;
                    content.setStrokingColor(Color.red(color), Color.green(color), Color.blue(color));
                    content.setLineWidth(highlight ? HIGHLIGHT_WIDTH : PEN_WIDTH);
                    // Cap style 1 is the round cap, matching Paint.Cap.ROUND on screen.
                    content.setLineCapStyle(1);
                    float[] first = stroke.points.get(0);
                    // PDF y grows upward from the bottom while stroke y grows downward from the
                    // top. With a crop box from (0, 0) to (612, 792), the point (100, 50) becomes
                    // (100, 742).
                    content.moveTo(box.getLowerLeftX() + first[0], box.getUpperRightY() - first[1]);
                    // A single point is drawn as a dot.
                    for (float[] point : stroke.points.size() == 1 ? stroke.points : stroke.points.subList(1, stroke.points.size())) {
                        content.lineTo(box.getLowerLeftX() + point[0], box.getUpperRightY() - point[1]);
                    }
                    content.stroke();
                }
            }
        }
        // The document is saved to memory first, and the file is written only after that succeeds.
        // Out can therefore be the file that is open.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        document.save(bytes);
        LocalWorkStore.writeAtomically(out, bytes.toByteArray());
        // The strokes are now part of the page content, so they are cleared, and the page is
        // re-rendered to show them from the bitmap. That re-render also resets zoom and pan.
        strokes.clear();
        showPage(pageIndex);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (document == null || pageBitmap == null) return;
        float scale = viewScale();
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        // The bitmap is stretched into a rectangle of the page's size in points, so the bitmap and
        // the strokes share one coordinate system. A page point p lands on screen at offset + p *
        // scale.
        canvas.drawBitmap(pageBitmap, null, new RectF(0, 0, pageWidth(), pageHeight()), null);
        List<Stroke> page = strokes.get(pageIndex);
        if (page != null) {
            for (Stroke stroke : page) canvas.drawPath(path(stroke), stroke.mode == Mode.HIGHLIGHT ? highlightPaint : penPaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (document == null) return false;
        // A touch this view takes is its own, so the enclosing scroll view must not steal it.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        if (mode == Mode.PAN) {
            scaleDetector.onTouchEvent(event);
            if (event.getPointerCount() > 1) {
                // When the first finger lifts, the last position is the one that stays, so the next
                // one-finger move pans from it.
                int stays = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Moves the page by the finger's movement since the last event, in screen pixels
                // and independent of zoom.
                offsetX += event.getX() - lastX;
                offsetY += event.getY() - lastY;
                invalidate();
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
        float scale = viewScale();
        // Reverses the transform in onDraw. With a 1080-pixel-wide view, a 612-point page, zoom 1
        // and no offset, a touch at x 540 is recorded at 540 / (1080 / 612) = 306 points.
        float[] point = {(event.getX() - offsetX) / scale, (event.getY() - offsetY) / scale};
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activeStroke = new Stroke(mode);
                activeStroke.points.add(point);
                // The stroke joins the page's list when the touch starts, so onDraw shows it while
                // it is still being drawn.
                strokes.computeIfAbsent(pageIndex, k -> new ArrayList<>()).add(activeStroke);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (activeStroke != null) activeStroke.points.add(point);
                // A stroke ends only on ACTION_UP; other actions fall to the default branch and
                // add no points.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) activeStroke = null;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void showPage(int index) {
        pageIndex = index;
        activeStroke = null;
        zoom = 1f;
        offsetX = 0f;
        offsetY = 0f;
        try {
            // A rendering failure leaves pageBitmap null, and onDraw then draws nothing but the
            // background.
            pageBitmap = new PDFRenderer(document).renderImage(index, RENDER_SCALE);
        } catch (IOException e) {
            pageBitmap = null;
        }
        invalidate();
    }

    /**
     * View pixels per page point: the page fits the view's width at zoom 1.
     */
    private float viewScale() {
        // Until the view has been laid out its width is 0, and the scale falls back to 1 so the
        // division never uses a zero width.
        float fit = getWidth() > 0 && pageWidth() > 0 ? getWidth() / pageWidth() : 1f;
        return fit * zoom;
    }

    private float pageWidth() {
        return document.getPage(pageIndex).getCropBox().getWidth();
    }

    private float pageHeight() {
        return document.getPage(pageIndex).getCropBox().getHeight();
    }

    private static Path path(Stroke stroke) {
        Path path = new Path();
        float[] first = stroke.points.get(0);
        path.moveTo(first[0], first[1]);
        // The loop starts again at the first point, so a one-point stroke becomes a zero-length
        // segment that the round cap draws as a dot.
        for (float[] point : stroke.points) path.lineTo(point[0], point[1]);
        return path;
    }
}
