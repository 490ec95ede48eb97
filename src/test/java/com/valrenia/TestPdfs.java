/*
 * Builds small test PDFs with PDFBox at the given path and returns that path. Each builder makes
 * the pages with doc and writes them with save, which closes the document; notAPdf instead writes
 * plain text under a .pdf name. Pages carry a Helvetica line "Page n", and the document may also
 * get an outline or encryption.
 */
package com.valrenia;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

/** PDFs made with PDFBox for the tests: each page shows "Page n" in large type. */
public final class TestPdfs {

    private TestPdfs() {}

    public static Path pages(Path file, int n) throws IOException {
        // Writes over an existing file, which AppUiTest uses to grow a 2-page file to 3 pages
        // after its card is shown.
        return save(doc(n, false), file, null);
    }

    /** Two pages with the bookmarks "Bab 1" and "Bab 2". */
    public static Path withBookmarks(Path file) throws IOException {
        return save(doc(2, true), file, null);
    }

    /** One page, user password "u", owner password "o"; the user may not print, and may modify when asked. */
    public static Path encrypted(Path file, boolean userMayModify) throws IOException {
        AccessPermission ap = new AccessPermission();
        // Modify and annotation rights both follow the flag; printing is always denied.
        ap.setCanModify(userMayModify);
        ap.setCanModifyAnnotations(userMayModify);
        ap.setCanPrint(false);
        // Owner password "o", user password "u".
        return save(doc(1, false), file, new StandardProtectionPolicy("o", "u", ap));
    }

    public static Path notAPdf(Path file) throws IOException {
        // Plain text, so opening it as a PDF fails.
        return Files.writeString(file, "Ini bukan PDF.");
    }

    private static PDDocument doc(int n, boolean bookmarks) throws IOException {
        PDDocument d = new PDDocument();
        // The outline is built for every document but only attached when bookmarks is true.
        PDDocumentOutline outline = new PDDocumentOutline();
        for (int i = 0; i < n; i++) {
            PDPage p = new PDPage();
            d.addPage(p);
            try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 48);
                // Each page's text starts 150 points lower than the last: y = 400 on page 1, 250
                // on page 2, 100 on page 3.
                cs.newLineAtOffset(100, 400 - 150 * i);
                cs.showText("Page " + (i + 1));
                cs.endText();
            }
            PDOutlineItem item = new PDOutlineItem();
            item.setTitle("Bab " + (i + 1));
            // Each outline entry points to its own page, so "Bab 2" leads to page 2.
            item.setDestination(p);
            outline.addLast(item);
        }
        if (bookmarks) {
            d.getDocumentCatalog().setDocumentOutline(outline);
        }
        return d;
    }

    private static Path save(PDDocument d, Path file, StandardProtectionPolicy policy) throws IOException {
        // Closes the document even when protect or save throws.
        try (d) {
            if (policy != null) {
                // protect is called before save so that the policy is applied when the file is
                // written; a null policy leaves it unencrypted.
                d.protect(policy);
            }
            d.save(file.toFile());
        }
        return file;
    }
}
