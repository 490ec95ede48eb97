/*
 * Reports the size and lower-left origin of a page's visible box, which is the crop box when
 * present and the media box otherwise. Every helper looks the box up again from the page on each
 * call.
 */
package com.valrenia.pdf;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public final class PdfPageCoords {

    private PdfPageCoords() {}

    public static PDRectangle visibleBox(PDPage page) {
        PDRectangle crop = page.getCropBox();
        if (crop != null) {
            return crop;
        }
        return page.getMediaBox();
    }

    public static float width(PDPage page) {
        return visibleBox(page).getWidth();
    }

    public static float height(PDPage page) {
        return visibleBox(page).getHeight();
    }

    public static float originX(PDPage page) {
        return visibleBox(page).getLowerLeftX();
    }

    public static float originY(PDPage page) {
        return visibleBox(page).getLowerLeftY();
    }
}
