/*
 * Tests without the UI for the rules the app's jobs rest on. They cover new-copy naming, refusing
 * to save over the original, permissions of encrypted files, where the writer places labels and
 * what opacity it writes, the recent-files list, hit testing, viewport mapping for each rotation,
 * and font resolution. Each test builds its own files in the temp folder or in memory. The
 * recent-files test clears the shared preference node first.
 */
package com.valrenia.pdf;

import static org.junit.jupiter.api.Assertions.*;

import com.valrenia.TestPdfs;
import com.valrenia.model.PageAnnotation;
import com.valrenia.model.RecentFileEntry;
import com.valrenia.ui.AnnotationHitTest;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.prefs.Preferences;

import javafx.scene.paint.Color;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: naming, saving, permissions, recent files, hit test, mapping, fonts. */
class PdfRulesTest {

    @TempDir
    Path dir;

    /**
     * A test label in Helvetica 12, black, at opacity 1.
     */
    private static PageAnnotation label(int page, double x, double y, String text) {
        return PageAnnotation.text(page, x, y, text, "Helvetica", 12, Color.BLACK, 1);
    }

    @Test
    void newCopyNamesAreNumberedUntilFree() throws IOException {
        Path plan = dir.resolve("plan.v2.pdf");
        // Only the final ".pdf" is replaced; the dot in "plan.v2" stays in the name.
        assertEquals(dir.resolve("plan.v2-new.pdf"), PdfSaveNaming.suggestNewCopyNextTo(plan));
        Files.createFile(dir.resolve("plan.v2-new.pdf"));
        Files.createFile(dir.resolve("plan.v2-new(1).pdf"));
        // With -new and -new(1) taken, the first free number is (2).
        assertEquals(dir.resolve("plan.v2-new(2).pdf"), PdfSaveNaming.suggestNewCopyNextTo(plan));
        // A bare file name with no parent folder gets no suggestion at all.
        assertNull(PdfSaveNaming.suggestNewCopyNextTo(Path.of("lepas.pdf")));

        assertEquals(dir.resolve("Untitled-new.pdf"), PdfSaveNaming.suggestUntitledIn(dir));
        Files.createFile(dir.resolve("Untitled-new.pdf"));
        // Untitled names follow the same rule: once Untitled-new.pdf exists, (1) is next.
        assertEquals(dir.resolve("Untitled-new(1).pdf"), PdfSaveNaming.suggestUntitledIn(dir));
    }

    @Test
    void saveRefusesTheOriginalInAnyFormAndLeavesItUntouched() throws IOException {
        Path one = TestPdfs.pages(dir.resolve("asli.pdf"), 1);
        byte[] before = Files.readAllBytes(one);
        PdfSession s = new PdfSession();
        s.load(one);
        s.getAnnotations().add(label(0, 100, 100, "Hai"));
        // The second target names the same file through "sub/..", and "sub" does not exist, so the
        // refusal cannot depend on the two paths being the same string.
        for (Path target : List.of(one, dir.resolve("sub").resolve("..").resolve("asli.pdf"))) {
            IOException e = assertThrows(IOException.class, () -> s.save(target));
            assertTrue(e.getMessage().startsWith("Menyimpan ke berkas asli tidak diizinkan"));
        }
        s.close();
        // Neither refused save may change a byte of the original.
        assertArrayEquals(before, Files.readAllBytes(one));
    }

    @Test
    void encryptedPdfPermissionsGateEditingAndSaving() throws IOException {
        Path may = TestPdfs.encrypted(dir.resolve("boleh.pdf"), true);
        Path ro = TestPdfs.encrypted(dir.resolve("ro.pdf"), false);
        PdfSession s = new PdfSession();

        // The owner password on the read-only file gives owner access and with it editing.
        s.load(ro, "o");
        assertTrue(s.openedWithOwnerAccess());
        assertTrue(s.canEditAnnotations());

        // Loading again with the user password replaces the earlier load in the same session.
        s.load(ro, "u");
        assertFalse(s.openedWithOwnerAccess());
        assertFalse(s.canEditAnnotations());
        assertFalse(s.canExportEditedCopy());
        IOException e = assertThrows(IOException.class, () -> s.save(dir.resolve("x.pdf")));
        assertTrue(e.getMessage().startsWith("Izin dokumen tidak mencakup"));
        // A refused save must not leave a file behind.
        assertFalse(Files.exists(dir.resolve("x.pdf")));

        // A user password that allows changes saves a copy without encryption.
        s.load(may, "u");
        assertFalse(s.openedWithOwnerAccess());
        assertTrue(s.canEditAnnotations());
        s.getAnnotations().add(label(0, 100, 100, "Terbuka"));
        s.save(dir.resolve("boleh-new.pdf"));
        s.close();
        try (PDDocument copy = Loader.loadPDF(dir.resolve("boleh-new.pdf").toFile())) {
            // The copy is written without encryption and carries the label's text.
            assertFalse(copy.isEncrypted());
            assertTrue(new PDFTextStripper().getText(copy).contains("Terbuka"));
        }
    }

    @Test
    void writerPlacesLabelsInTheVisibleBoxAndTreatsZeroOpacityAsOpaque() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            // The crop box starts at (100, 100) and is 400 by 500 points, so the visible box is
            // not the same as the media box.
            page.setCropBox(new PDRectangle(100, 100, 400, 500));
            doc.addPage(page);
            PageAnnotation faint = label(0, 50, 60, "Samar");
            faint.setOpacity(0.4);
            // A label with null text and opacity 0.
            PageAnnotation zero = label(0, 50, 80, null);
            zero.setOpacity(0);
            PdfAnnotationWriter.apply(doc, List.of(faint, zero));

            List<Float> alphas = new ArrayList<>();
            for (var name : page.getResources().getExtGStateNames()) {
                alphas.add(page.getResources().getExtGState(name).getNonStrokingAlphaConstant());
            }
            alphas.sort(null);
            // The two labels give exactly two graphics states, one at 0.4 and one at 1.0, so
            // opacity 0 is written as fully opaque.
            assertEquals(List.of(0.4f, 1.0f), alphas);

            List<TextPosition> at = new ArrayList<>();
            new PDFTextStripper() {
                @Override
                protected void writeString(String s, List<TextPosition> pos) {
                    at.addAll(pos);
                }
            }.getText(doc);
            // x is 50 relative to the crop box, and y is expected as 500 − 60 = 440 in the
            // stripper's adjusted coordinates.
            assertEquals(50, at.get(0).getXDirAdj(), 0.01);
            assertEquals(500 - 60, at.get(0).getYDirAdj(), 0.01);
        }
    }

    @Test
    void recentFilesMoveToFrontWithoutDuplicatesAndKeepTwelve() throws Exception {
        // Preferences outlive the test, so the node is cleared before counting entries.
        Preferences.userNodeForPackage(RecentFilesStore.class).clear();
        RecentFilesStore store = new RecentFilesStore();
        Path[] files = new Path[13];
        for (int i = 0; i < 13; i++) {
            files[i] = Files.writeString(dir.resolve("f" + i + ".pdf"), "x");
            // 13 files are touched in turn; the list keeps 12, so f0, the oldest, is dropped.
            store.touch(files[i]);
        }
        List<RecentFileEntry> list = store.load();
        assertEquals(12, list.size());
        assertEquals("f12.pdf", list.get(0).name());
        assertEquals("f1.pdf", list.get(11).name());

        // Touching f5 again moves it to the front, and f12 is deleted from disk before the next
        // load.
        store.touch(files[5]);
        Files.delete(files[12]);
        list = store.load();
        // f12 is skipped because the file is gone, so f11 comes next; f5 appears once, and 12 − 1
        // = 11 entries are left.
        assertEquals(List.of("f5.pdf", "f11.pdf"), List.of(list.get(0).name(), list.get(1).name()));
        assertEquals(1, list.stream().filter(e -> e.name().equals("f5.pdf")).count());
        assertEquals(11, list.size(), "a file that is gone is skipped");
    }

    @Test
    void hitTestFindsTheTopmostLabelOnTheCurrentPageWithinItsBox() {
        // Two labels on page 0 that overlap, and one on page 1.
        List<PageAnnotation> all = List.of(label(0, 100, 100, "Hello"), label(0, 110, 100, "Hi"),
                label(1, 300, 300, "Other"));
        // (105, 100) lies in both page-0 boxes; the later entry, index 1, wins as the topmost.
        assertEquals(OptionalInt.of(1), AnnotationHitTest.findTopmost(all, 0, 105, 100));
        // (77, 100) is inside only the first label's box.
        assertEquals(OptionalInt.of(0), AnnotationHitTest.findTopmost(all, 0, 77, 100));
        // 8 points below the baseline is outside every box.
        assertEquals(OptionalInt.empty(), AnnotationHitTest.findTopmost(all, 0, 100, 108));
        assertEquals(OptionalInt.empty(), AnnotationHitTest.findTopmost(all, 0, 300, 300));
        // A label is found only on its own page, and the result is its index in the whole list.
        assertEquals(OptionalInt.of(2), AnnotationHitTest.findTopmost(all, 1, 300, 300));
    }

    @Test
    void viewportMappingMatchesTheRendererForEveryRotation() throws IOException {
        for (int rot : new int[] {0, 90, 180, 270}) {
            try (PDDocument doc = new PDDocument()) {
                // A 400×300 page with crop box (50, 20, 300, 250), drawn with each rotation at
                // scale 2.
                PDPage page = new PDPage(new PDRectangle(400, 300));
                page.setCropBox(new PDRectangle(50, 20, 300, 250));
                page.setRotation(rot);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    // A black 10×10 square covering 145–155 by 95–105, so its centre is (150,
                    // 100).
                    cs.addRect(145, 95, 10, 10);
                    cs.fill();
                }
                float scale = 2f;
                BufferedImage img = new PDFRenderer(doc).renderImage(0, scale);
                int[] dims = PdfViewportMapper.expectedImageDimensions(page, scale);
                // The mapper's image size must equal what PDFRenderer actually produces for that
                // rotation.
                assertArrayEquals(new int[] {img.getWidth(), img.getHeight()}, dims, "rotation " + rot);

                // Point (150, 100) in absolute space is (100, 80) relative to the crop box.
                Point2D dev = PdfViewportMapper.relativeToDevice(page, scale, 100, 80);
                // Mapping the square's centre must land on one of its black pixels.
                assertEquals(0xFF000000, img.getRGB((int) dev.getX(), (int) dev.getY()), "rotation " + rot);
                double[] back = PdfViewportMapper.deviceToRelative(page, scale, dev.getX(), dev.getY());
                // Mapping back from device space must return (100, 80) to within 1e-6.
                assertArrayEquals(new double[] {100, 80}, back, 1e-6);
            }
        }
    }

    @Test
    void fontNamesMapToStandardFontsIgnoringCase() throws IOException {
        try (PDDocument doc = new PDDocument()) {
            // null and unknown names fall back to Helvetica.
            assertEquals("Helvetica", PdfFontUtil.resolve(doc, null).getName());
            assertEquals("Helvetica", PdfFontUtil.resolve(doc, "Comic Sans").getName());
            assertEquals("Helvetica-Bold", PdfFontUtil.resolve(doc, "helvetica bold").getName());
            // A name with "Bold" in it maps to Helvetica-Bold even when the family is unknown.
            assertEquals("Helvetica-Bold", PdfFontUtil.resolve(doc, "Inter Bold").getName());
            assertEquals("Times-Roman", PdfFontUtil.resolve(doc, "Times Roman").getName());
            // Times in any letter case maps to Times-Roman.
            assertEquals("Times-Roman", PdfFontUtil.resolve(doc, "TIMES").getName());
            assertEquals("Courier", PdfFontUtil.resolve(doc, "Courier").getName());
        }
    }
}
