/*
 * Drives the whole application through TestFX on the registered primary stage. Each test seeds the
 * recent-files preferences with PDFs generated by TestPdfs, starts the app, and works it by
 * clicking cards, tools, canvas points and dialog buttons. It then checks the scene graph, the
 * status label and any files written. The helpers find nodes by structure and state rather than by
 * id: the page image, the canvas shapes, the dashed selection box and the inspector controls.
 * Preferences are cleared before each test, and dialogs and the app are torn down after it, so no
 * test sees another's state.
 */
package com.valrenia;

import static org.junit.jupiter.api.Assertions.*;

import com.valrenia.pdf.PdfSaveNaming;
import com.valrenia.pdf.PdfSession;
import com.valrenia.pdf.RecentFilesStore;
import com.valrenia.ui.DashboardPane;
import com.valrenia.ui.WorkspacePane;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** The jobs of the dashboard and the workspace, through TulisPdfApp on the primary stage. */
class AppUiTest extends FxRobot {

    /** Canvas pixels per PDF point at zoom 100% (110 DPI). */
    private static final double SCALE = 110 / 72.0;

    /**
     * JUnit gives each test a fresh folder; every generated PDF and saved copy lives here, so
     * saved-copy names such as laporan-new.pdf start free.
     */
    @TempDir
    Path dir;
    /**
     * Kept so tests can fire window events at the stage and check whether it is still showing.
     */
    private Stage stage;
    /**
     * Kept so start can clean up an earlier instance and appField can read private fields of the
     * running app.
     */
    private TulisPdfApp app;

    @BeforeAll
    static void toolkit() throws Exception {
        // Registers the primary stage once for the whole class. Turning off implicit exit keeps
        // the JavaFX runtime alive after the close-request test hides the last window, so later
        // starts still work.
        FxToolkit.registerPrimaryStage();
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void clearRecents() throws Exception {
        // Clears the user preference node of the com.valrenia.pdf package before each test, so the
        // dashboard shows only the cards the test touches.
        Preferences.userNodeForPackage(RecentFilesStore.class).clear();
    }

    @AfterEach
    void stop() throws Exception {
        // A failing assertion can leave an alert open; hiding its window on the FX thread keeps it
        // from lingering into the next test.
        for (DialogPane d : lookup(".dialog-pane").queryAllAs(DialogPane.class)) {
            interact(() -> d.getScene().getWindow().hide());
        }
        // app is still null when a test failed before calling start.
        if (app != null) {
            FxToolkit.cleanupApplication(app);
        }
    }

    /** Starts TulisPdfApp with the given files as recent-file cards, the last one newest. */
    private void start(Path... recents) throws Exception {
        // The store is written before the app starts so the dashboard reads these entries at
        // startup; touching in argument order makes the last path the newest.
        RecentFilesStore store = new RecentFilesStore();
        for (Path p : recents) {
            store.touch(p);
        }
        // One test calls start twice, through onePageWithLabel, so the first instance has to be
        // cleaned up before a second is set up.
        if (app != null) {
            FxToolkit.cleanupApplication(app);
        }
        stage = FxToolkit.registerPrimaryStage();
        app = (TulisPdfApp) FxToolkit.setupApplication(TulisPdfApp.class);
        // Lets the freshly built dashboard finish layout before the first lookup.
        WaitForAsyncUtils.waitForFxEvents();
    }

    private void waitFor(Callable<Boolean> c) throws Exception {
        // Polls the condition for up to 10 seconds, then drains the FX queue so the next lookup
        // sees the UI the condition detected.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, c);
        WaitForAsyncUtils.waitForFxEvents();
    }

    private WorkspacePane openFromCard(String name) throws Exception {
        clickOn(name);
        return workspace();
    }

    /** Waits for the workspace and its rendered page. */
    private WorkspacePane workspace() throws Exception {
        // The workspace node may appear before its page is rendered; the second wait treats a fit
        // width above 100 as the page image having been set.
        waitFor(() -> lookup((Node n) -> n instanceof WorkspacePane).tryQuery().isPresent());
        WorkspacePane w = lookup((Node n) -> n instanceof WorkspacePane).queryAs(WorkspacePane.class);
        waitFor(() -> pageView(w).getFitWidth() > 100);
        return w;
    }

    /** Opens a one-page PDF and places a label with the Teks tool at (200, 150) on the canvas. */
    private WorkspacePane onePageWithLabel() throws Exception {
        start(TestPdfs.pages(dir.resolve("satu.pdf"), 1));
        WorkspacePane w = openFromCard("satu.pdf");
        // Opening leaves the Teks tool active, so this single click places a label, just as
        // textToolPlacesLabelWithInspectorValues relies on.
        clickOn(onPage(w, 200, 150));
        return w;
    }

    private DialogPane dialog() throws Exception {
        waitFor(() -> lookup(".dialog-pane").tryQuery().isPresent());
        return lookup(".dialog-pane").queryAs(DialogPane.class);
    }

    /** Clicks a button of the open dialog, whatever the language of its text. */
    private void press(ButtonType type) throws Exception {
        clickOn(dialog().lookupButton(type));
    }

    private String status() {
        // Finds the status bar by its "HAL " prefix, as in "HAL 1 DARI 2 … ZOOM 100%"; the tests
        // compare only its start or end.
        return lookup((Node n) -> n instanceof Label l && l.getText().startsWith("HAL ")).queryAs(Label.class).getText();
    }

    private ImageView pageView(WorkspacePane w) {
        // Skips image views whose fit width is exactly 44 so that only the page view is left;
        // queryAs returns the first match, so any other image view that passes this filter would
        // be picked instead.
        return from(w).lookup((Node n) -> n instanceof ImageView iv && iv.getFitWidth() != 44).queryAs(ImageView.class);
    }

    /** Nodes drawn on the page canvas (the labels and the selection box). */
    private List<Node> canvas(WorkspacePane w) {
        // Matches Shape nodes whose parent is exactly Pane, not a subclass, and whose grandparent
        // is a StackPane, which is how the canvas is found; a change to that nesting returns an
        // empty list.
        return new ArrayList<>(from(w).lookup((Node n) -> n.getParent() != null
                && n.getParent().getClass() == Pane.class && n.getParent().getParent() instanceof StackPane
                && n instanceof Shape).queryAll());
    }

    private List<Text> labels(WorkspacePane w) {
        return canvas(w).stream().filter(n -> n instanceof Text).map(n -> (Text) n).toList();
    }

    private boolean selectionShown(WorkspacePane w) {
        // Only a rectangle with a stroke dash pattern counts as the selection box; a solid
        // rectangle on the canvas would not count.
        return canvas(w).stream().anyMatch(n -> n instanceof Rectangle r && !r.getStrokeDashArray().isEmpty());
    }

    private Point2D onPage(WorkspacePane w, double x, double y) {
        // Canvas coordinates are in page-view pixels; at zoom 100% a PDF point is SCALE ≈ 1.528
        // pixels, so (200, 150) lies about 131 by 98 points into the page.
        return pageView(w).localToScreen(x, y);
    }

    private <T extends Node> T inspector(Class<T> type, Predicate<T> which) {
        // Returns the first node of the given type that passes the test; the callers tell apart
        // the Integer page spinner and the Double font-size spinner this way.
        return lookup((Node n) -> type.isInstance(n) && which.test(type.cast(n))).queryAs(type);
    }

    @SuppressWarnings("unchecked")
    private <T> T appField(String name) throws Exception {
        // Reads a private field of TulisPdfApp by name through reflection, so renaming session or
        // recentFiles breaks the save test at run time, not at compile time.
        Field f = TulisPdfApp.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(app);
    }

    private static long imageKey(Image img) {
        // Builds a cheap fingerprint from the size plus every seventh pixel in both directions,
        // folded with ×31 and left to wrap on overflow. A 100×80 image samples 15×12 = 180 pixels.
        // Only equality between fingerprints is ever compared.
        long k = (long) img.getWidth() * 31 + (long) img.getHeight();
        for (int y = 0; y < img.getHeight(); y += 7) {
            for (int x = 0; x < img.getWidth(); x += 7) {
                k = k * 31 + img.getPixelReader().getArgb(x, y);
            }
        }
        return k;
    }

    @Test
    void openPdfShowsWorkspaceAndNonPdfGivesError() throws Exception {
        Path bad = TestPdfs.notAPdf(dir.resolve("rusak.pdf"));
        Path two = TestPdfs.pages(dir.resolve("two.pdf"), 2);
        // The broken file is touched first, so two.pdf is the newest card.
        start(bad, two);

        clickOn("rusak.pdf");
        DialogPane err = dialog();
        // The error alert is recognised by its "error" style class, not by its title or text.
        assertTrue(err.getStyleClass().contains("error"), "error alert");
        assertFalse(err.getContentText().isBlank());
        press(ButtonType.OK);
        // After the error is dismissed the dashboard must still be the shown view.
        assertTrue(lookup((Node n) -> n instanceof DashboardPane).tryQuery().isPresent());

        WorkspacePane w = openFromCard("two.pdf");
        assertEquals("HAL 1 DARI 2", status());
        assertNotNull(pageView(w).getImage());
        // The opened file's name has to appear inside the workspace itself.
        assertTrue(from(w).lookup("two.pdf").tryQuery().isPresent());
    }

    @Test
    void demoLimitLocksCardsAndRefusesOpeningOnEveryPath() throws Exception {
        Path three = TestPdfs.pages(dir.resolve("three.pdf"), 3);
        Path grows = TestPdfs.pages(dir.resolve("grows.pdf"), 2);
        start(three, grows);

        // Waits for the lock marker that the dashboard places on cards over the demo limit.
        waitFor(() -> lookup("\uD83D\uDD12").tryQuery().isPresent());
        // Counting only Label matches keeps other nodes that carry the same text out of the count;
        // only the 3-page card may carry the marker.
        assertEquals(1, lookup("\uD83D\uDD12").match(Label.class::isInstance).queryAll().size(), "only the 3-page card is locked");
        clickOn("three.pdf");
        // Only the start of the message is checked here, while the later check expects this exact
        // sentence, so the locked-card path may add more text.
        assertTrue(dialog().getContentText().startsWith("Versi demo hanya mendukung PDF hingga 2 halaman."));
        press(ButtonType.OK);

        // The card was counted at 2 pages; the file now has 3, and the app's own check refuses it.
        TestPdfs.pages(grows, 3);
        // The card was drawn when the file had 2 pages, so it is not locked; the refusal has to
        // come from the check made while opening.
        clickOn("grows.pdf");
        assertEquals("Versi demo hanya mendukung PDF hingga 2 halaman.", dialog().getContentText());
        press(ButtonType.OK);
        // A refused open must not leave a workspace behind.
        assertTrue(lookup((Node n) -> n instanceof WorkspacePane).tryQuery().isEmpty());
    }

    @Test
    void recentFilesAreNewestFirstAndOpenOnClick() throws Exception {
        Path a = TestPdfs.pages(dir.resolve("laporan-keuangan-tahunan-2026.pdf"), 1);
        Path b = TestPdfs.pages(dir.resolve("beta.pdf"), 2);
        start(a, b);

        // Card titles in lookup order; beta.pdf was touched last and so must come before the
        // cut-down long name.
        List<Node> names = new ArrayList<>(lookup(".card-title").queryAll());
        List<String> texts = names.stream().map(n -> ((Label) n).getText()).toList();
        // Names longer than 22 characters are cut to 21 plus an ellipsis.
        assertTrue(texts.indexOf("beta.pdf") < texts.indexOf("laporan-keuangan-tahu…"), texts.toString());
        long size = Files.size(b);
        // A card's second line is expected as day, month word, four-digit year, a middle dot and
        // the exact byte size of the file.
        assertTrue(lookup((Node n) -> n instanceof Label l
                && l.getText().matches("\\d{1,2} \\S+ \\d{4} · " + size + " B")).tryQuery().isPresent());

        // Cards are clicked by their shown text, so the shortened title is what has to be clicked.
        openFromCard("laporan-keuangan-tahu…");
        assertEquals("HAL 1 DARI 1", status());
        clickOn("Beranda");
        waitFor(() -> lookup((Node n) -> n instanceof DashboardPane).tryQuery().isPresent());
        // Once the dashboard is back, the reopened file is expected at index 2 among the
        // .card-title nodes in lookup order.
        assertEquals("laporan-keuangan-tahu…", lookup(".card-title").nth(2).queryAs(Label.class).getText());
    }

    @Test
    void passwordPromptAsksAgainOnWrongPasswordAndCancelStays() throws Exception {
        // One page, user password "u", and the user may modify.
        Path enc = TestPdfs.encrypted(dir.resolve("rahasia.pdf"), true);
        start(enc);

        clickOn("rahasia.pdf");
        assertTrue(dialog().getHeaderText().startsWith("Berkas ini terenkripsi"));
        // "salah" is neither password; ENTER submits the prompt.
        clickOn(".password-field").write("salah").type(KeyCode.ENTER);
        // A wrong password has to bring the prompt back with a new header instead of closing it or
        // failing the open.
        waitFor(() -> dialog().getHeaderText().startsWith("Sandi tidak benar"));
        press(ButtonType.CANCEL);
        WaitForAsyncUtils.waitForFxEvents();
        // Cancelling the prompt leaves the user on the dashboard.
        assertTrue(lookup((Node n) -> n instanceof DashboardPane).tryQuery().isPresent());

        clickOn("rahasia.pdf");
        dialog();
        clickOn(".password-field").write("u").type(KeyCode.ENTER);
        workspace();
        // Opening with "u" must report restricted user access, yet saving stays enabled because
        // this file grants modify rights.
        assertTrue(lookup("Akses: sandi user (terbatas sesuai dokumen)").tryQuery().isPresent());
        assertFalse(lookup("Simpan sebagai baru…").queryButton().isDisabled());
    }

    @Test
    void userPasswordWithoutChangePermissionOpensReadOnly() throws Exception {
        // The same kind of file, but with modify and annotation rights denied to the user.
        Path ro = TestPdfs.encrypted(dir.resolve("terkunci.pdf"), false);
        start(ro);

        clickOn("terkunci.pdf");
        dialog();
        clickOn(".password-field").write("u").type(KeyCode.ENTER);
        WorkspacePane w = workspace();

        // The notice must be visible, not merely present in the scene.
        assertTrue(lookup((Node n) -> n instanceof Label l && l.getText().startsWith("Mengedit tidak tersedia")
                && l.isVisible()).tryQuery().isPresent());
        // Matching on ToggleButton picks the tool button out of any other node with the text
        // "Teks".
        assertTrue(lookup("Teks").match(ToggleButton.class::isInstance).queryAs(ToggleButton.class).isDisabled());
        assertTrue(lookup("Simpan sebagai baru…").queryButton().isDisabled());
        // The label text field is recognised by its default text "Label objek".
        assertTrue(inspector(TextField.class, t -> "Label objek".equals(t.getText())).isDisabled());
        clickOn(onPage(w, 200, 150));
        // With editing off, a click on the page must not place a label.
        assertTrue(labels(w).isEmpty());
    }

    @Test
    void thumbnailsPageSpinnerBookmarksAndZoomChangeThePage() throws Exception {
        Path two = TestPdfs.withBookmarks(dir.resolve("buku.pdf"));
        start(two);
        WorkspacePane w = openFromCard("buku.pdf");
        // Fingerprint of page 1, so that later pages can be compared by content, not only by the
        // status text.
        long page1 = imageKey(pageView(w).getImage());

        clickOn("P2");
        waitFor(() -> status().startsWith("HAL 2 DARI 2"));
        long page2 = imageKey(pageView(w).getImage());
        assertNotEquals(page1, page2);
        // The thumbnail carrying the active style class must be the one labelled P2.
        assertTrue(from(lookup(".list-thumb-active").queryAll()).lookup("P2").tryQuery().isPresent());

        // Clicking the outline entry "Bab 1" jumps back to page 1 and must show the same pixels as
        // before.
        clickOn("Bab 1");
        waitFor(() -> status().startsWith("HAL 1 DARI 2"));
        assertEquals(page1, imageKey(pageView(w).getImage()));

        // The Integer-valued spinner is the page jump; the font-size spinner holds Double values.
        Spinner<?> jump = inspector(Spinner.class, s -> s.getValue() instanceof Integer);
        // 9 is past the last of the 2 pages; after "Ke" the view is expected on page 2, the last
        // one.
        clickOn(jump.getEditor()).push(KeyCode.CONTROL, KeyCode.A).write("9");
        clickOn("Ke");
        waitFor(() -> status().startsWith("HAL 2 DARI 2"));
        assertEquals(page2, imageKey(pageView(w).getImage()));

        double width = pageView(w).getImage().getWidth();
        clickOn("+");
        // One step of "+" is expected to show 114%, and the image has to be re-rendered wider, not
        // just scaled.
        waitFor(() -> lookup("114%").tryQuery().isPresent());
        assertTrue(pageView(w).getImage().getWidth() > width);
        clickOn("−");
        // One step of "−" has to give back exactly the width rendered at 100%.
        waitFor(() -> pageView(w).getImage().getWidth() == width);
        assertTrue(status().endsWith("ZOOM 100%"), status());
    }

    @Test
    void textToolPlacesLabelWithInspectorValues() throws Exception {
        start(TestPdfs.pages(dir.resolve("satu.pdf"), 1));
        WorkspacePane w = openFromCard("satu.pdf");

        TextField text = inspector(TextField.class, t -> "Label objek".equals(t.getText()));
        clickOn(text).push(KeyCode.CONTROL, KeyCode.A).write("Halo dunia");
        // No tool is chosen first, so the Teks tool has to be active by default.
        clickOn(onPage(w, 200, 150));

        Text t = labels(w).get(0);
        assertEquals("Halo dunia", t.getText());
        // The label's baseline origin is the click point in view pixels, within one pixel.
        assertEquals(200, t.getX(), 1.0);
        assertEquals(150, t.getY(), 1.0);
        // The default size of 18 points is drawn at 18 × SCALE ≈ 27.5 pixels.
        assertEquals(18 * SCALE, t.getFont().getSize(), 0.5);
        // #005BC0 at full opacity is the default colour the inspector starts with.
        assertEquals(Color.web("#005BC0"), t.getFill());
        assertEquals(1.0, t.getOpacity());
    }

    @Test
    void labelIsSelectedMovedEditedAndDeleted() throws Exception {
        WorkspacePane w = onePageWithLabel();
        clickOn("Pilih");
        // Switching to the Pilih tool must not select anything by itself.
        assertFalse(selectionShown(w));

        // (205, 148) is a little right of and above the baseline origin (200, 150), inside the
        // text, so the click hits the label.
        clickOn(onPage(w, 205, 148));
        assertTrue(selectionShown(w));
        // Dragging by (+60, +40) moves the label from (200, 150) to about (260, 190).
        drag(onPage(w, 205, 148)).dropTo(onPage(w, 265, 188));
        Text t = labels(w).get(0);
        assertEquals(260, t.getX(), 1.5);
        assertEquals(190, t.getY(), 1.5);
        // DELETE removes the selected label.
        type(KeyCode.DELETE);
        assertTrue(labels(w).isEmpty());

        clickOn("Teks");
        clickOn(onPage(w, 200, 150));
        // With Teks active, this click on the new label is expected to select it rather than place
        // a second one; the final delete leaving no labels confirms it.
        clickOn(onPage(w, 205, 148));
        TextField text = inspector(TextField.class, f -> "Label objek".equals(f.getText()));
        clickOn(text).push(KeyCode.CONTROL, KeyCode.A).write("Baru");
        // Inspector edits apply to the selected label as soon as they are typed.
        assertEquals("Baru", labels(w).get(0).getText());
        Spinner<?> size = inspector(Spinner.class, s -> s.getValue() instanceof Double);
        // ENTER commits 30 points, shown as 30 × SCALE ≈ 45.8 pixels.
        clickOn(size.getEditor()).push(KeyCode.CONTROL, KeyCode.A).write("30").type(KeyCode.ENTER);
        assertEquals(30 * SCALE, labels(w).get(0).getFont().getSize(), 0.5);
        // Text that is no number puts back the last valid size.
        clickOn(size.getEditor()).push(KeyCode.CONTROL, KeyCode.A).write("abc").type(KeyCode.ENTER);
        // The editor shows the last valid value as "30.0", and the label keeps that size.
        assertEquals("30.0", size.getEditor().getText());
        assertEquals(30 * SCALE, labels(w).get(0).getFont().getSize(), 0.5);
        // The inspector's delete button clears the selected label just as the DELETE key does.
        clickOn("Hapus anotasi terpilih");
        assertTrue(labels(w).isEmpty());
    }

    @Test
    void saveWritesLabelsIntoNewCopyBesideTheOriginal() throws Exception {
        Path two = TestPdfs.pages(dir.resolve("laporan.pdf"), 2);
        start(two);
        WorkspacePane w = openFromCard("laporan.pdf");
        // The label is placed on page 1 at (200, 150) with the default text and style.
        clickOn(onPage(w, 200, 150));

        // The chooser is a native GTK window: the calls savePdf makes after it, in its order.
        PdfSession session = appField("session");
        RecentFilesStore recent = appField("recentFiles");
        // laporan.pdf gets laporan-new.pdf next to it, since the temp folder holds no copy yet.
        Path target = PdfSaveNaming.suggestNewCopyNextTo(session.getOriginalFilePath());
        assertEquals(dir.resolve("laporan-new.pdf"), target);
        // The session and store are app state, so the calls run on the FX thread; the lambda
        // cannot throw checked exceptions, so an IOException becomes an AssertionError.
        interact(() -> {
            try {
                session.save(target);
                session.reloadDocumentAfterSave(target);
                recent.touch(target);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });

        try (PDDocument copy = Loader.loadPDF(target.toFile())) {
            assertEquals(2, copy.getNumberOfPages());
            List<TextPosition> label = new ArrayList<>();
            // Collects the glyph positions of the exact string "Label objek" and nothing else.
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String s, List<TextPosition> pos) {
                    if (s.equals("Label objek")) {
                        label.addAll(pos);
                    }
                }
            };
            // Only page 1 is read, since that is where the label was placed.
            stripper.setStartPage(1);
            stripper.setEndPage(1);
            stripper.getText(copy);
            assertFalse(label.isEmpty(), "label written on page 1");
            // 200 view pixels at zoom 100% is 200 / SCALE ≈ 130.9 points, and 150 is ≈ 98.2; the
            // label must land there in the stripper's adjusted coordinates.
            assertEquals(200 / SCALE, label.get(0).getXDirAdj(), 1.0);
            assertEquals(150 / SCALE, label.get(0).getYDirAdj(), 1.0);
            assertEquals(18, label.get(0).getFontSizeInPt(), 0.01);
            // Rendering at 72 DPI makes one pixel a point; some pixel must come out in the label's
            // colour.
            BufferedImage img = new PDFRenderer(copy).renderImageWithDPI(0, 72);
            assertTrue(hasColour(img, 0x005BC0), "label drawn in #005BC0");
        }
        try (PDDocument original = Loader.loadPDF(two.toFile())) {
            // The original must not gain the label.
            assertFalse(new PDFTextStripper().getText(original).contains("Label objek"));
        }
        // The saved copy has to become the newest recent file.
        assertEquals("laporan-new.pdf", recent.load().get(0).name());
    }

    private static boolean hasColour(BufferedImage img, int rgb) {
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int p = img.getRGB(x, y);
                // Each channel may differ by at most 11. For 0x005BC0 the channels are 0, 91 and
                // 192, so red 0–11, green 80–102 and blue 181–203 count as a match.
                if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 12 && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 12
                        && Math.abs((p & 255) - (rgb & 255)) < 12) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void leavingWithUnsavedChangesAsksFirst() throws Exception {
        // The placed label is an unsaved change.
        onePageWithLabel();

        clickOn("Beranda");
        assertEquals("Perubahan belum disimpan", dialog().getHeaderText());
        press(ButtonType.CANCEL);
        // Cancelling the prompt keeps the workspace open.
        assertTrue(lookup((Node n) -> n instanceof WorkspacePane).tryQuery().isPresent());

        // runLater queues the close request without waiting for it, so the test can go on to find
        // the dialog the request raises.
        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertEquals("Perubahan belum disimpan", dialog().getHeaderText());
        press(ButtonType.CANCEL);
        // Cancel on close must keep the window open.
        assertTrue(stage.isShowing());

        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        dialog();
        press(ButtonType.OK);
        // OK discards the changes and the window closes.
        waitFor(() -> !stage.isShowing());

        // start cleans up the closed instance and starts a new one with a fresh unsaved label.
        onePageWithLabel();
        clickOn("Beranda");
        dialog();
        press(ButtonType.OK);
        // This time OK on leaving for Beranda goes back to the dashboard.
        waitFor(() -> lookup((Node n) -> n instanceof DashboardPane).tryQuery().isPresent());
    }

    @Test
    void startShowsTheDashboardWindow() throws Exception {
        // No recent files, so the dashboard opens empty.
        start();
        assertEquals("TulisPDF Demo", stage.getTitle());
        assertTrue(stage.isShowing());
        assertTrue(lookup((Node n) -> n instanceof DashboardPane).tryQuery().isPresent());
        assertTrue(lookup("Jelajahi…").tryQuery().isPresent());
        assertTrue(lookup("Berkas terbaru").tryQuery().isPresent());
    }
}
