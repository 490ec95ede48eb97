/*
 * Maps a font name, ignoring case, to one of PDFBox's standard 14 Type 1 fonts, and falls back to
 * Helvetica for null or any name it does not recognise.
 */
package com.valrenia.pdf;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public final class PdfFontUtil {

    private PdfFontUtil() {}

    public static PDFont resolve(PDDocument doc, String name) throws IOException {
        if (name == null) {
            return new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        }
        // Names must match exactly apart from case, for example "times roman" gives Times Roman
        // but "Times-Roman" falls through to Helvetica; toUpperCase uses the default locale.
        return switch (name.toUpperCase()) {
            case "HELVETICA" -> new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            case "HELVETICA BOLD" -> new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            case "TIMES", "TIMES ROMAN" -> new PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN);
            case "COURIER" -> new PDType1Font(Standard14Fonts.FontName.COURIER);
            // INTER BOLD has no standard font of its own and is drawn as Helvetica Bold.
            case "INTER BOLD" -> new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            default -> new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        };
    }
}
