/*
 * Builds the start screen, which has an intro text, an open card with a file browser,
 * drag-and-drop, and a grid of recent-file cards loaded from the store. Every path to a PDF,
 * whether browse, drop or a card click, ends in the onOpenPdf callback, but only after the page
 * count is checked against DEMO_MAX_PAGES. Recent cards start clickable, and a background thread
 * per card counts its pages. If a card turns out too long, the FX thread marks it locked and lays
 * a veil over it. refreshRecents rebuilds the whole grid and can be called again from outside.
 */
package com.valrenia.ui;

import com.valrenia.model.RecentFileEntry;
import com.valrenia.pdf.PdfQuickInfo;
import com.valrenia.pdf.RecentFilesStore;

import java.io.File;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

/**
 * Halaman awal: kartu buka PDF, file terbaru dengan kunci untuk dokumen &gt; 2 halaman.
 */
public class DashboardPane extends BorderPane {

    /**
     * Page limit shared by the intro text, the open checks, the card lock and the alert message.
     */
    private static final int DEMO_MAX_PAGES = 2;

    /**
     * Holds one StackPane per recent entry, and refreshRecents clears and refills it.
     */
    private final FlowPane recentGrid = new FlowPane(12, 12);
    private final RecentFilesStore store;
    private final Consumer<Path> onOpenPdf;
    private final Window owner;

    public DashboardPane(Window owner, RecentFilesStore store, Consumer<Path> onOpenPdf) {
        this.owner = owner;
        this.store = store;
        this.onOpenPdf = onOpenPdf;
        getStyleClass().add("root");
        setPadding(new Insets(24));

        VBox left = new VBox(10);
        Label greet = new Label("TulisPDF Demo");
        greet.setStyle("-fx-font-size: 28px; -fx-font-weight: bold;");
        Label sub = new Label(
                "Versi demo: buka PDF hingga " + DEMO_MAX_PAGES
                        + " halaman. Di versi demo ini Anda hanya dapat menambahkan label teks pada halaman dan menyimpan salinan PDF.");
        sub.setWrapText(true);
        sub.setMaxWidth(440);
        sub.getStyleClass().add("muted");

        Label fullHint = new Label(
                "Watermark, bentuk dan anotasi lainnya, penggabungan dokumen, enkripsi, dan fitur lanjutan tersedia di versi lengkap — dapat dibeli secara terpisah.");
        fullHint.setWrapText(true);
        fullHint.setMaxWidth(440);
        fullHint.getStyleClass().add("muted");

        left.getChildren().addAll(greet, sub, fullHint);

        VBox openCard = new VBox(8);
        openCard.getStyleClass().add("card");
        openCard.setAlignment(Pos.CENTER_LEFT);
        openCard.setMinWidth(260);
        openCard.setMaxWidth(260);
        Label plus = new Label("+");
        plus.setStyle("-fx-font-size: 42px; -fx-text-fill: #005bc0;");
        Label t = new Label("Buka PDF");
        t.getStyleClass().add("card-title");
        Label h = new Label("Seret berkas ke sini atau jelajahi");
        h.getStyleClass().add("muted");
        Button browse = new Button("Jelajahi…");
        browse.getStyleClass().add("btn-primary");
        browse.setOnAction(e -> browse());
        openCard.getChildren().addAll(plus, t, h, browse);

        HBox topRow = new HBox(32, left, openCard);
        topRow.setAlignment(Pos.TOP_LEFT);

        HBox recentHeader = new HBox();
        recentHeader.setAlignment(Pos.CENTER_LEFT);
        Label recentTitle = new Label("Berkas terbaru");
        recentTitle.getStyleClass().add("card-title");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Label viewAll = new Label("Lihat semua");
        viewAll.getStyleClass().add("muted");
        recentHeader.getChildren().addAll(recentTitle, spacer, viewAll);

        recentGrid.setPadding(new Insets(16, 0, 0, 0));
        ScrollPane sp = new ScrollPane(recentGrid);
        sp.setFitToWidth(true);
        sp.setStyle("-fx-background: transparent; -fx-background-color: transparent;");

        VBox center = new VBox(8, topRow, recentHeader, sp);
        VBox.setVgrow(sp, Priority.ALWAYS);
        setCenter(center);

        // The grid is filled once during construction, and callers rebuild it later by calling
        // refreshRecents again.
        refreshRecents();

        setOnDragOver(ev -> {
            // A null gesture source means the drag started outside this application, so only
            // external file drags are accepted.
            if (ev.getGestureSource() == null && ev.getDragboard().hasFiles()) {
                ev.acceptTransferModes(TransferMode.COPY);
            }
            ev.consume();
        });
        setOnDragDropped(ev -> {
            var db = ev.getDragboard();
            // Only the first dropped file is considered. The extension check is case-insensitive,
            // and a non-PDF drop is reported as not completed.
            if (db.hasFiles() && !db.getFiles().isEmpty()) {
                Path p = db.getFiles().get(0).toPath();
                if (p.getFileName().toString().toLowerCase().endsWith(".pdf")) {
                    tryOpenPdf(p);
                    ev.setDropCompleted(true);
                    ev.consume();
                    return;
                }
            }
            ev.setDropCompleted(false);
            ev.consume();
        });
    }

    /**
     * Reloads entries from the store each time and builds a card for each one, in the order the
     * store returns them.
     */
    public void refreshRecents() {
        recentGrid.getChildren().clear();
        List<RecentFileEntry> entries = store.load();
        // The formatter uses Indonesian month names and the system time zone, so dates show as
        // day, short month and year.
        DateTimeFormatter fmt =
                DateTimeFormatter.ofPattern("d MMM yyyy", Locale.forLanguageTag("id-ID"))
                        .withZone(ZoneId.systemDefault());
        for (RecentFileEntry e : entries) {
            VBox card = new VBox(6);
            card.getStyleClass().add("card");
            card.setMinWidth(200);
            card.setMaxWidth(200);
            Region thumb = new Region();
            thumb.setMinHeight(100);
            thumb.setMaxHeight(100);
            thumb.setStyle("-fx-background-color: #dbeafe; -fx-background-radius: 8;");
            // Names longer than 22 characters are cut to 21 characters plus an ellipsis.
            Label name = new Label(truncate(e.name(), 22));
            name.getStyleClass().add("card-title");
            Label meta =
                    new Label(fmt.format(e.lastEdited()) + " · " + formatSize(e.sizeBytes()));
            meta.getStyleClass().add("muted");
            card.getChildren().addAll(thumb, name, meta);
            StackPane root = new StackPane(card);

            // Created per card and shared by that card's click handler and its page-count
            // callback. It stays false until the count arrives, so clicks before then open the
            // file directly.
            AtomicBoolean locked = new AtomicBoolean(false);
            Runnable openAction =
                    () -> {
                        if (locked.get()) {
                            showDemoLimitMessage();
                            return;
                        }
                        onOpenPdf.accept(e.path());
                    };
            root.setOnMouseClicked(c -> openAction.run());

            recentGrid.getChildren().add(root);

            // Each card gets its own named thread so counting pages never blocks the FX thread.
            // The result is applied through Platform.runLater because nodes may only be changed on
            // the FX thread.
            new Thread(
                            () -> {
                                int n = PdfQuickInfo.tryPageCount(e.path());
                                Platform.runLater(
                                        () -> {
                                            // Locking happens only when the count is above the
                                            // limit. The veil and lock label are stacked over the
                                            // card in the same StackPane.
                                            if (n > DEMO_MAX_PAGES) {
                                                locked.set(true);
                                                Region veil = new Region();
                                                veil.setStyle(
                                                        "-fx-background-color: rgba(0,0,0,0.38); -fx-background-radius: 8;");
                                                Label lockIcon = new Label("\uD83D\uDD12");
                                                lockIcon.setStyle("-fx-font-size: 28px;");
                                                root.getChildren().addAll(veil, lockIcon);
                                                StackPane.setAlignment(lockIcon, Pos.CENTER);
                                            }
                                        });
                            },
                            "pdf-quickinfo-" + e.path().getFileName())
                    .start();
        }
    }

    private void browse() {
        FileChooser ch = new FileChooser();
        ch.setTitle("Buka PDF");
        ch.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
        File f = ch.showOpenDialog(owner);
        if (f != null) {
            tryOpenPdf(f.toPath());
        }
    }

    /**
     * Shared by browse and drop. The page count is read on the calling thread before opening, and
     * too-long files get the limit alert instead of the callback.
     */
    private void tryOpenPdf(Path path) {
        int n = PdfQuickInfo.tryPageCount(path);
        if (n > DEMO_MAX_PAGES) {
            showDemoLimitMessage();
            return;
        }
        onOpenPdf.accept(path);
    }

    private void showDemoLimitMessage() {
        Alert a =
                new Alert(
                        Alert.AlertType.INFORMATION,
                        "Versi demo hanya mendukung PDF hingga "
                                + DEMO_MAX_PAGES
                                + " halaman. Gunakan build lengkap untuk dokumen lebih panjang.");
        a.initOwner(owner);
        // Header-to-body sizing is bound before showAndWait so it applies once the pane gets its
        // height.
        DialogSizing.bindHeaderBodyRatio(a.getDialogPane(), 0.2);
        a.showAndWait();
    }

    private static String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        // Requires max of at least 1. With max 22, a 30-character name becomes its first 21
        // characters plus the ellipsis, 22 characters in all.
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    /**
     * Uses binary units, so 1023 gives "1023 B", 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
     * String.format follows the default locale, so the decimal mark may be a comma.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        return String.format("%.1f MB", bytes / (1024.0 * 1024));
    }
}
