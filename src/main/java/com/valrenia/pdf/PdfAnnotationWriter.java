/*
 * Burns text overlays into the page content of a PDF. apply walks the list in order and fetches
 * each overlay's page by index. drawText then appends a new content stream that draws the string
 * with a resolved standard font, a fill colour and constant alpha. Positions are stored relative
 * to the visible box and are made absolute here through PdfViewportMapper.
 */
package com.valrenia.pdf;

import com.valrenia.model.PageAnnotation;

import java.io.IOException;
import java.util.List;

import javafx.scene.paint.Color;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.blend.BlendMode;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;

public final class PdfAnnotationWriter {

    private PdfAnnotationWriter() {}

    /**
     * Each overlay gets its own appended content stream, and each page index must be valid for
     * doc.
     */
    public static void apply(PDDocument doc, List<PageAnnotation> annotations) throws IOException {
        for (PageAnnotation a : annotations) {
            PDPage page = doc.getPage(a.getPageIndex());
            drawText(doc, page, a);
        }
    }

    /**
     * Sets fill and stroke alpha to the same constant with normal blending; drawText wraps its use
     * in save and restore, so later content stays opaque.
     */
    private static PDExtendedGraphicsState alphaState(float alpha) {
        PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
        gs.setNonStrokingAlphaConstant(alpha);
        gs.setStrokingAlphaConstant(alpha);
        gs.setBlendMode(BlendMode.NORMAL);
        return gs;
    }

    private static void drawText(PDDocument doc, PDPage page, PageAnnotation a) throws IOException {
        PDFont font = PdfFontUtil.resolve(doc, a.getFontName());
        Color fill = a.getFillColor() != null ? a.getFillColor() : Color.BLACK;
        // Opacity of 0 or below means fully opaque, so 0.0 becomes 1.0 while 0.4 stays 0.4; values
        // above 1 pass through unchanged.
        float op = (float) (a.getOpacity() <= 0 ? 1 : a.getOpacity());
        // APPEND draws after the existing page content. The two true flags compress the stream and
        // reset the graphics state first, so transforms left over from the page do not move the
        // text.
        try (PDPageContentStream cs = new PDPageContentStream(
                doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
            cs.saveGraphicsState();
            cs.setGraphicsStateParameters(alphaState(op));
            cs.setNonStrokingColor(PdfColorUtil.toPdColor(fill));
            cs.beginText();
            cs.setFont(font, (float) a.getFontSize());
            // x and y are relative to the visible box; the crop origin makes them absolute.
            double[] abs = PdfViewportMapper.relativeToAbsolute(page, a.getX(), a.getY());
            cs.newLineAtOffset((float) abs[0], (float) abs[1]);
            // Null text is shown as an empty string.
            cs.showText(a.getText() != null ? a.getText() : "");
            cs.endText();
            cs.restoreGraphicsState();
        }
    }
}
