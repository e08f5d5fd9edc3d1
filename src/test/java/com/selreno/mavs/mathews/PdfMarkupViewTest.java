/*
 * Drives PdfMarkupView with synthetic touch events and then checks the saved PDF directly with
 * PDFBox. Each test writes a fresh blank PDF into the app's files folder and opens it in a view
 * laid out at 612 by 800. The first test saves into the same file it has open, reopens it, and
 * compares content-stream counts and one sampled pixel to tell which strokes reached which page.
 * The second test reads the private offsetX field after a two-finger gesture.
 */
package com.selreno.mavs.mathews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PdfMarkupViewTest {
    /**
     * Sends a down at fromX, one move at the midpoint and an up at toX, all on row y; drag(view,
     * 100, 300, 100) touches x 100, 200 and 300.
     */
    private static void drag(PdfMarkupView view, float fromX, float toX, float y) {
        TestSupport.pointers(view, MotionEvent.ACTION_DOWN, y, fromX);
        TestSupport.pointers(view, MotionEvent.ACTION_MOVE, y, (fromX + toX) / 2);
        TestSupport.pointers(view, MotionEvent.ACTION_UP, y, toX);
    }

    /** A view laid out at page size, with a new PDF of the given pages written to pdf and opened. */
    private static PdfMarkupView openCard(File pdf, int pages) throws Exception {
        TestSupport.writePdf(pdf, pages);
        PdfMarkupView view = new PdfMarkupView(RuntimeEnvironment.getApplication());
        // The 612 width matches the default PDPage width that writePdf gives every page.
        view.layout(0, 0, 612, 800);
        view.openPdf(pdf);
        return view;
    }

    /**
     * Counts the content streams of the zero-based page, so a later save can be compared with an
     * earlier one by number alone.
     */
    private static int streams(File file, int page) throws Exception {
        try (PDDocument document = PDDocument.load(file)) {
            int count = 0;
            for (Iterator<?> it = document.getPage(page).getContentStreams(); it.hasNext(); it.next()) count++;
            return count;
        }
    }

    /**
     * Renders the zero-based page at scale 1 and samples (200, 100), the midpoint of the stroke
     * drawn by drag(view, 100, 300, 100); a red above 150 with a green below 100 counts as ink, so
     * a white page reads false.
     */
    private static boolean inked(File file, int page) throws Exception {
        try (PDDocument document = PDDocument.load(file)) {
            Bitmap image = new PDFRenderer(document).renderImage(page, 1f);
            int pixel = image.getPixel(200, 100);
            return Color.red(pixel) > 150 && Color.green(pixel) < 100;
        }
    }

    @Test
    public void strokeIsFlattenedIntoItsOwnPageOnceAndUndoneOrPannedStrokesAddNothing() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card.pdf");
        PdfMarkupView view = openCard(pdf, 2);
        // pageNumber is one-based, so on a two-page card it reads 2 here and the stroke goes to
        // page index 1.
        view.nextPage();
        assertEquals(2, view.pageNumber());
        drag(view, 100, 300, 100);
        // Saving twice into the open file must flatten the stroke only once; the stream count
        // after the second save is the baseline for the final check.
        view.saveFlattenedPdf(pdf);
        view.saveFlattenedPdf(pdf);
        int page2Streams = streams(pdf, 1);

        view.openPdf(pdf);
        assertEquals(2, view.pageCount());
        assertTrue(inked(pdf, 1));
        assertTrue(!inked(pdf, 0));

        view.nextPage();
        // An undone stroke and a drag in PAN mode must leave page 2 with the same stream count as
        // before.
        drag(view, 100, 300, 300);
        view.undo();
        view.setMode(PdfMarkupView.Mode.PAN);
        drag(view, 100, 300, 300);
        view.saveFlattenedPdf(pdf);
        assertEquals(page2Streams, streams(pdf, 1));
        view.closePdf();
        assertTrue(!view.hasPdf());
    }

    @Test
    public void afterAPinchTheFingerThatStaysPansFromWhereItIs() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card.pdf");
        PdfMarkupView view = openCard(pdf, 1);
        view.setMode(PdfMarkupView.Mode.PAN);
        // The first finger lifts and the second, 200 px to its right, then moves 1 px.
        TestSupport.pointers(view, MotionEvent.ACTION_DOWN, 300, 100);
        TestSupport.pointers(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 100, 300);
        TestSupport.pointers(view, MotionEvent.ACTION_POINTER_UP, 300, 100, 300);
        TestSupport.pointers(view, MotionEvent.ACTION_MOVE, 300, 301);
        // Only the second finger remains, moving from 300 to 301, so the pan is 1; measuring from
        // the lifted finger's last x of 100 would give 201.
        assertEquals(1f, (float) ReflectionHelpers.getField(view, "offsetX"), 0.01f);
    }
}
