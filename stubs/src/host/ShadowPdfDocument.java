/*
 * Stand-in for Android's native PDF backend (the native side of android.graphics.pdf.PdfDocument),
 * which Robolectric does not have. Each page is drawn on a Bitmap canvas (Robolectric NATIVE
 * graphics, 2 pixels per PDF point) and the document is written as a real PDF by Apache PDFBox,
 * one page image per page at the page's size in points. Under LEGACY graphics nothing is drawn and
 * the pages come out blank. Registered in src/test/resources/robolectric.properties; main code
 * never uses it.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** Raster pixels per PDF point: 144 dpi. */
    private static final int SCALE = 2;
    /** Region.Op.INTERSECT as the native clip takes it. */
    private static final int OP_INTERSECT = 1;

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, List<Page>> sDocuments = new ConcurrentHashMap<>();

    /** One page: its size in points and the bitmap its canvas draws on. */
    private static final class Page {
        final int mWidth;
        final int mHeight;
        final Bitmap mBitmap;

        Page(int width, int height, Bitmap bitmap) {
            mWidth = width;
            mHeight = height;
            mBitmap = bitmap;
        }
    }

    @Resetter
    public static void reset() {
        sDocuments.clear();
    }

    @Implementation
    protected long nativeCreateDocument() {
        long handle = sNextHandle.getAndIncrement();
        sDocuments.put(handle, new ArrayList<Page>());
        return handle;
    }

    /**
     * Returns the native canvas the PdfCanvas takes over (it frees it when the page finishes). Like
     * the native backend, the canvas starts at the content rect's corner and is clipped to it.
     */
    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight,
                                          int contentLeft, int contentTop, int contentRight, int contentBottom) {
        Bitmap bitmap = Bitmap.createBitmap(pageWidth * SCALE, pageHeight * SCALE, Bitmap.Config.ARGB_8888);
        sDocuments.get(document).add(new Page(pageWidth, pageHeight, bitmap));
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            // LEGACY graphics keep no pixels; any non-zero handle does for its shadow canvas.
            return document;
        }
        long canvas = ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ClassParameter.from(long.class, bitmap.getNativeInstance()));
        ReflectionHelpers.callStaticMethod(Canvas.class, "nScale",
                ClassParameter.from(long.class, canvas),
                ClassParameter.from(float.class, (float) SCALE),
                ClassParameter.from(float.class, (float) SCALE));
        ReflectionHelpers.callStaticMethod(Canvas.class, "nTranslate",
                ClassParameter.from(long.class, canvas),
                ClassParameter.from(float.class, (float) contentLeft),
                ClassParameter.from(float.class, (float) contentTop));
        ReflectionHelpers.callStaticMethod(Canvas.class, "nClipRect",
                ClassParameter.from(long.class, canvas),
                ClassParameter.from(float.class, 0f),
                ClassParameter.from(float.class, 0f),
                ClassParameter.from(float.class, (float) (contentRight - contentLeft)),
                ClassParameter.from(float.class, (float) (contentBottom - contentTop)),
                ClassParameter.from(int.class, OP_INTERSECT));
        return canvas;
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        // The page's pixels are already in its bitmap.
    }

    /** Writes every finished page as one image covering the page. The stream is left open. */
    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (Page page : sDocuments.get(document)) {
                PDPage pdfPage = new PDPage(new PDRectangle(page.mWidth, page.mHeight));
                pdf.addPage(pdfPage);
                int w = page.mBitmap.getWidth();
                int h = page.mBitmap.getHeight();
                int[] pixels = new int[w * h];
                page.mBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                image.setRGB(0, 0, w, h, pixels, 0, w);
                PDImageXObject xObject = LosslessFactory.createFromImage(pdf, image);
                try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
                    content.drawImage(xObject, 0, 0, page.mWidth, page.mHeight);
                }
            }
            pdf.save(new FilterOutputStream(out) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    flush();
                }
            });
        }
    }

    @Implementation
    protected void nativeClose(long document) {
        sDocuments.remove(document);
    }
}
