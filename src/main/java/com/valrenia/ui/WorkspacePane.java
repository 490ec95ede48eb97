/*
 * Builds the PDF editing screen as a JavaFX BorderPane: a header with save and home actions, a
 * sidebar with file info and the PDF bookmark tree, a vertical split of a thumbnail strip above
 * the zoomable page canvas, and a right inspector for tools and text properties. Page changes from
 * the jump spinner, a thumbnail click or a bookmark each set PdfSession's current page, then call
 * rebuildThumbnails and renderPage; renderPage redraws the annotation overlay from
 * session.getAnnotations(). A press on the overlay either hit-tests a text annotation to select
 * and drag it, or adds a new one. Thumbnails render at 48 DPI on one background thread fed by a
 * queue that is refilled for the visible window, guarded by a shared lock and a generation
 * counter. Edits only set a dirty flag; saving writes a new file (never the original path) and
 * reloads the session from it.
 */
package com.valrenia.ui;

import com.valrenia.model.AnnotationKind;
import com.valrenia.model.DrawTool;
import com.valrenia.model.PageAnnotation;
import com.valrenia.pdf.FxImageUtil;
import com.valrenia.pdf.PdfPageCoords;
import com.valrenia.pdf.PdfSaveNaming;
import com.valrenia.pdf.PdfSession;
import com.valrenia.pdf.PdfViewportMapper;
import com.valrenia.pdf.RecentFilesStore;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Duration;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;

/** Halaman pengeditan PDF: header, sidebar, kanvas, inspektur. */
public class WorkspacePane extends BorderPane {

    /** Perkiraan lebar sel thumbnail (lebar + jarak) untuk mapping scroll horizontal → indeks halaman. */
    private static final double THUMB_CELL_WIDTH_EST = 52;
    /** Jumlah sel thumbnail di luar viewport yang disiapkan di sisi kiri/kanan. */
    private static final int THUMB_VIEWPORT_BUFFER = 10;
    /** Batas jumlah halaman dalam jendela thumbnail yang dimuat sekaligus. */
    private static final int THUMB_MAX_WINDOW_PAGES = 48;
    /** Jarak garis putus dari kotak balon (px pada kanvas). */
    private static final double SELECTION_OUTSET = 6;

    /**
     * Holds the document, renderer, current page index, the mutable annotation list and the
     * permission checks. Every render, hit test and edit in this pane reads through it, so all
     * indexes stored here refer to its lists.
     */
    private final PdfSession session;
    private final RecentFilesStore recent;
    /**
     * Run by the Beranda button only after the unsaved-changes check passes, the session is closed
     * and the dirty flag is cleared.
     */
    private final Runnable onHome;
    /**
     * Parent window for every alert, the confirmation dialog and the save FileChooser, so they
     * open modal to it.
     */
    private final Window owner;

    /**
     * Shows the rendered page bitmap at its exact pixel size, so an overlay pixel (x, y) is the
     * same pixel in the image, which toPdf and pdfRelToScreen rely on.
     */
    private final ImageView pageView = new ImageView();
    /**
     * Holds only preview nodes (Text per annotation and the selection rectangle). It is
     * mouse-transparent, so presses fall through to overlayRoot.
     */
    private final Pane annotationLayer = new Pane();
    /**
     * Receives all canvas mouse events; with pick-on-bounds it catches presses on empty,
     * transparent areas as well as over drawn text.
     */
    private final StackPane overlayRoot = new StackPane();
    private final ScrollPane scroll = new ScrollPane();
    /**
     * pageView and overlayRoot are stacked and both aligned top-left, so their (0, 0) coincide
     * regardless of the stack's size.
     */
    private final StackPane canvasStack = new StackPane();
    private final Label statusLabel = new Label();
    /** Spinner nomor halaman 1..n (di bilah status, kanan bawah). */
    private Spinner<Integer> jumpPageSpinner;

    /**
     * One cell per page, in page order, so child i belongs to page i; spacing of 8 plus the 44 px
     * image width give the 52 px cell estimate used for scroll mapping.
     */
    private final HBox thumbRow = new HBox(8);
    /**
     * Indexed by page; parallel to thumbCellSpinners. Both are cleared and refilled only in
     * rebuildThumbnails, with the clear done under thumbQueueLock so the worker never reads a
     * half-cleared list.
     */
    private final List<ImageView> thumbnailViews = new ArrayList<>();
    /** Indikator per sel thumbnail (indeks halaman). */
    private final List<ProgressIndicator> thumbCellSpinners = new ArrayList<>();
    /**
     * Incremented by each rebuildThumbnails. The worker captures it at start and stops when it
     * changes, and its FX-thread callbacks drop images whose generation is no longer current.
     */
    private volatile int thumbnailGeneration = 0;
    private ScrollPane thumbScrollPane;
    /** Spinner di tepi kanan bilah thumbnail saat antrean render/update masih berjalan. */
    private ProgressIndicator thumbTrailingLoader;
    /** Antrean render thumbnail (FIFO): hanya sebaris halaman di viewport; scroll → bersihkan & isi ulang. */
    private final Deque<Integer> thumbLoadQueue = new ArrayDeque<>();
    /**
     * Pages queued or being rendered. A concurrent set because the worker thread and the FX thread
     * both remove entries.
     */
    private final Set<Integer> thumbPendingPages = ConcurrentHashMap.newKeySet();
    /** Mengunci {@link #thumbLoadQueue} saat antrean diisi ulang. */
    private final Object thumbQueueLock = new Object();
    /**
     * Set on the FX thread just before the worker thread starts and cleared in the worker's
     * finally block; startThumbWorkerIfNeeded returns early while it is true, so one worker runs
     * at a time through that method.
     */
    private volatile boolean thumbWorkerRunning;
    /** Rentang halaman jendela thumbnail saat ini — cegah update async di luar jendela. */
    private volatile int thumbWindowLo;
    /**
     * Inclusive upper bound of the window; with thumbWindowLo it is written by
     * scheduleThumbViewportLoad and read by worker callbacks on the FX thread to discard renders
     * for pages scrolled out of view.
     */
    private volatile int thumbWindowHi;
    /** Tampilkan loader strip thumbnail sampai antrean kosong (diaktifkan setelah simpan). */
    private volatile boolean thumbStripLoaderUntilIdle;
    /** Debounce pemuatan blok setelah scroll horizontal thumbnail. */
    private PauseTransition thumbScrollDebounce;

    private ToggleButton toolSelect;
    private ToggleButton toolText;
    private Label zoomLabelRef;
    /**
     * TEXT by default, matching the Teks toggle that buildRightInspector preselects.
     */
    private DrawTool drawTool = DrawTool.TEXT;
    /**
     * Multiplier on the base 110 DPI render; the zoom buttons keep it within 0.5..3.
     */
    private double zoom = 1.0;
    /**
     * Index into session.getAnnotations() of the annotation being dragged, or -1 when no drag is
     * active; deleteSelectedAnnotation shifts it when an earlier entry is removed.
     */
    private int moveAnnotationIndex = -1;
    /**
     * Anchor is the PDF-relative point of the press; snap is the annotation's position at that
     * moment. Dragging sets position = snap + (current - anchor), so the grab offset inside the
     * text stays fixed.
     */
    private double moveAnchorPdfX, moveAnchorPdfY, moveSnapX, moveSnapY;
    /**
     * Becomes true once the drag moves more than 0.02 PDF-relative units on either axis; release
     * marks the document dirty only then, so a plain click that just selects does not.
     */
    private boolean moveDirtyFlag;

    /**
     * Pixel size of the last rendered page. Starting at 1 makes refreshAnnotationOverlay's "< 2"
     * guard skip drawing before the first render.
     */
    private double lastImgW = 1;
    private double lastImgH = 1;
    /**
     * Pixels per PDF point for the last render (dpi / 72); at zoom 1.0 that is 110 / 72 ≈ 1.528.
     * toPdf, pdfRelToScreen and overlay font sizes all use this value, so it must match the image
     * currently shown.
     */
    private float lastRenderScale = 1f;

    /**
     * The inspector editors serve two roles: their values become the properties of a newly placed
     * text annotation, and while an annotation is selected, edits to them are patched into it
     * live.
     */
    private final TextField textField = new TextField("Label objek");
    private final ComboBox<String> fontCombo = new ComboBox<>(FXCollections.observableArrayList(
            "Helvetica", "Helvetica Bold", "Times Roman", "Courier"));
    /**
     * Range 4..144, initial 18, step 1; syncInspectorFromSelection clamps loaded sizes to at least
     * 4 to stay inside this range.
     */
    private final Spinner<Double> fontSize = new Spinner<>(4.0, 144.0, 18.0, 1.0);
    private final ColorPicker fillPicker = new ColorPicker(Color.web("#005BC0"));
    /**
     * Opacity from 0 to 1, initially 1 (fully opaque).
     */
    private final Slider opacitySlider = new Slider(0, 1, 1);

    private Button headerSaveButton;
    private Label accessModeLabel;
    private Button deleteSelectionButton;

    /** Daftar isi dari metadata PDF (bookmark). */
    private TreeView<OutlineNavRow> outlineTree;
    private TreeItem<OutlineNavRow> outlineRoot;
    /**
     * True while the outline tree is rebuilt, so the selection listener ignores the selection
     * events caused by clearing and re-adding items.
     */
    private boolean outlineSyncing;

    /**
     * title is the text shown in the tree; item is null for the hidden root and for placeholder
     * rows, which the selection listener then skips.
     */
    private record OutlineNavRow(String title, PDOutlineItem item) {
    }

    private final VBox editorRoot = new VBox(8);

    /**
     * Index into session.getAnnotations() or -1; because it is a list position, any removal from
     * the list must reset or shift it.
     */
    private int selectedAnnotationIndex = -1;
    /**
     * True while inspector controls are being set from the selected annotation;
     * applySelectionPatch returns early, so loading values does not write them back or mark the
     * document dirty.
     */
    private boolean syncingInspector;
    /** Perubahan belum ditulis ke berkas asli (hanya di memori). */
    private final BooleanProperty documentDirty = new SimpleBooleanProperty(false);
    /**
     * Installed as a scene-level event filter, so it sees Delete and Backspace before the focused
     * control does; the scene listener moves it when the pane changes scenes.
     */
    private EventHandler<KeyEvent> deleteKeyHandler;

    /**
     * Builds the whole widget tree. Order matters: buildRightInspector and buildSidebar create
     * toolSelect, toolText, deleteSelectionButton and accessModeLabel before the deferred runLater
     * block uses them, and jumpPageSpinner exists before configureEditableSpinners wires its focus
     * listener.
     */
    public WorkspacePane(Window owner, PdfSession session, RecentFilesStore recent, Runnable onHome) {
        this.owner = owner;
        this.session = session;
        this.recent = recent;
        this.onHome = onHome;

        deleteKeyHandler = e -> {
            if (!session.canEditAnnotations()) {
                return;
            }
            if (e.getCode() != KeyCode.DELETE && e.getCode() != KeyCode.BACK_SPACE) {
                return;
            }
            // Walks from the key target up through its parents; if any ancestor is a text input, a
            // ListView or a TreeView, the key belongs to that control and no annotation is
            // deleted.
            Node n = (e.getTarget() instanceof Node nd) ? nd : null;
            while (n != null) {
                if (n instanceof TextInputControl) {
                    return;
                }
                if (n instanceof ListView<?> || n instanceof TreeView<?>) {
                    return;
                }
                n = n.getParent();
            }
            // The event is consumed only after a deletion attempt, so keys that were handed to
            // text fields and lists above still reach them.
            deleteSelectedAnnotation();
            e.consume();
        };

        getStyleClass().add("root");

        pageView.setPreserveRatio(true);
        // annotationLayer must not catch the mouse, or presses on preview text would never reach
        // overlayRoot's handlers.
        annotationLayer.setPickOnBounds(false);
        annotationLayer.setMouseTransparent(true);
        overlayRoot.getChildren().setAll(annotationLayer);
        overlayRoot.setPickOnBounds(true);
        overlayRoot.setMouseTransparent(false);

        // pageView is added first, so overlayRoot is drawn above the page image.
        canvasStack.getChildren().setAll(pageView, overlayRoot);
        canvasStack.setStyle("-fx-background-color: white;");
        StackPane.setAlignment(pageView, Pos.TOP_LEFT);
        StackPane.setAlignment(overlayRoot, Pos.TOP_LEFT);

        scroll.setContent(canvasStack);
        scroll.setFitToWidth(false);
        scroll.setFitToHeight(false);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        /* Menarik area kanvas tetap menggambar; navigasi geser pakai bilah gulir (hScroll/vScroll). */
        scroll.setPannable(false);
        scroll.setFocusTraversable(true);
        // Event coordinates from these handlers are in overlayRoot's local space, which equals
        // image pixel space because both start at the top-left corner.
        overlayRoot.setOnMousePressed(this::onOverlayPress);
        overlayRoot.setOnMouseDragged(this::onOverlayDrag);
        overlayRoot.setOnMouseReleased(this::onOverlayRelease);
        // The cursor is recomputed on every mouse move, so it follows tool changes and the end of
        // a drag.
        overlayRoot.setOnMouseMoved(e -> overlayRoot.setCursor(cursorForDrawTool()));
        overlayRoot.setOnMouseExited(e -> overlayRoot.setCursor(Cursor.DEFAULT));

        editorRoot.setPadding(new Insets(8));
        thumbRow.setPadding(new Insets(4, 10, 6, 10));
        thumbScrollPane = new ScrollPane(thumbRow);
        thumbScrollPane.setFitToHeight(true);
        thumbScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        thumbScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        thumbScrollPane.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        thumbScrollPane.setMinHeight(64);
        StackPane thumbWrap = new StackPane(thumbScrollPane);
        /* Loader di tepi kanan area thumbnail. */
        thumbTrailingLoader = new ProgressIndicator();
        thumbTrailingLoader.setPrefSize(28, 28);
        thumbTrailingLoader.setMaxSize(28, 28);
        thumbTrailingLoader.setVisible(false);
        thumbTrailingLoader.setMouseTransparent(true);
        StackPane.setAlignment(thumbTrailingLoader, Pos.CENTER_RIGHT);
        thumbWrap.getChildren().add(thumbTrailingLoader);

        // Each hvalue or viewport change restarts this 90 ms timer, so scheduleThumbViewportLoad
        // runs once after scrolling settles instead of on every scroll step.
        thumbScrollDebounce = new PauseTransition(Duration.millis(90));
        thumbScrollDebounce.setOnFinished(e -> scheduleThumbViewportLoad());
        thumbScrollPane.hvalueProperty().addListener((o, a, b) -> thumbScrollDebounce.playFromStart());
        thumbScrollPane.viewportBoundsProperty().addListener((o, a, b) -> thumbScrollDebounce.playFromStart());

        HBox thumbStrip = new HBox(8, thumbWrap);
        HBox.setHgrow(thumbWrap, Priority.ALWAYS);

        SplitPane thumbViewerSplit = new SplitPane(thumbStrip, scroll);
        thumbViewerSplit.setOrientation(Orientation.VERTICAL);
        // The thumbnail strip initially takes 14% of the vertical split; the page canvas gets the
        // rest.
        thumbViewerSplit.setDividerPositions(0.14);
        VBox.setVgrow(thumbViewerSplit, Priority.ALWAYS);

        editorRoot.getChildren().add(thumbViewerSplit);

        // Maximum is at least 1, so the factory range stays valid with zero pages. Current page is
        // 0-based; with 10 pages on page 0, the spinner starts at 1.
        int initialPages = Math.max(1, session.getPageCount());
        SpinnerValueFactory.IntegerSpinnerValueFactory jumpFac = new SpinnerValueFactory.IntegerSpinnerValueFactory(
                1, initialPages, Math.min(initialPages, session.getCurrentPage() + 1));
        jumpPageSpinner = new Spinner<>(jumpFac);
        jumpPageSpinner.setEditable(true);
        jumpPageSpinner.setPrefWidth(72);
        Button jumpPageButton = new Button("Ke");
        jumpPageButton.getStyleClass().add("btn-secondary");
        jumpPageButton.setOnAction(e -> goToJumpPage());
        // Enter in the spinner's editor jumps to the page, like the Ke button.
        jumpPageSpinner.getEditor().setOnAction(e -> goToJumpPage());
        HBox jumpRow = new HBox(6, new Label("Halaman"), jumpPageSpinner, jumpPageButton);
        jumpRow.setAlignment(Pos.CENTER_LEFT);
        Region statusGap = new Region();
        HBox.setHgrow(statusGap, Priority.ALWAYS);
        HBox statusRow = new HBox(12, statusLabel, statusGap, jumpRow);
        statusRow.setAlignment(Pos.CENTER_LEFT);
        VBox bottom = new VBox(statusRow);
        bottom.getStyleClass().add("status-bar");

        BorderPane viewerColumn = new BorderPane();
        viewerColumn.setCenter(editorRoot);
        viewerColumn.setBottom(bottom);

        ScrollPane rightInspector = buildRightInspector();
        VBox sidebar = buildSidebar();
        SplitPane mainSplit = new SplitPane(sidebar, viewerColumn, rightInspector);
        mainSplit.setOrientation(Orientation.HORIZONTAL);
        // Sidebar ends at 15% and the viewer at 78% of the width; the inspector gets the
        // remainder, within the min and max widths set below.
        mainSplit.setDividerPositions(0.15, 0.78);
        sidebar.setMinWidth(180);
        sidebar.setMaxWidth(420);
        rightInspector.setMinWidth(240);
        rightInspector.setMaxWidth(520);
        setCenter(mainSplit);
        setTop(buildHeader());

        // Selects the first font before wireInspectorEditors attaches listeners, and with no
        // selection applySelectionPatch would return early anyway.
        fontCombo.getSelectionModel().select(0);
        opacitySlider.setShowTickLabels(false);
        wireInspectorEditors();

        /* Setelah konstruksi selesai: pilih alat Teks lalu terapkan izin akses dokumen. */
        Platform.runLater(() -> {
            // Runs after construction so toolText exists; applyPdfAccessRestrictions then switches
            // back to Pilih when the session cannot edit annotations.
            if (toolText != null) {
                toolText.setSelected(true);
            }
            updateScrollPannableAndCursor();
            applyPdfAccessRestrictions();
        });

        // Removing the filter from the old scene before adding it to the new one keeps exactly one
        // registration and avoids deletes from a scene the pane has left.
        sceneProperty().addListener((obs, oldSc, newSc) -> {
            if (oldSc != null) {
                oldSc.removeEventFilter(KeyEvent.KEY_PRESSED, deleteKeyHandler);
            }
            if (newSc != null) {
                newSc.addEventFilter(KeyEvent.KEY_PRESSED, deleteKeyHandler);
            }
        });

        // Must run after jumpPageSpinner is created above; otherwise its focus listener would be
        // skipped by the null check.
        configureEditableSpinners();
    }

    /**
     * Spinner editable: segera terapkan nilai dari teks (focus keluar / Enter), bukan hanya lewat panah.
     */
    private void configureEditableSpinners() {
        // Iterates a one-element list. Each double spinner commits typed text both on focus loss
        // and on Enter, not only when its arrows are clicked.
        for (Spinner<Double> sp : List.of(fontSize)) {
            sp.setEditable(true);
            sp.focusedProperty().addListener((o, was, is) -> {
                if (!is) {
                    commitDoubleSpinner(sp);
                }
            });
            sp.getEditor().setOnAction(e -> commitDoubleSpinner(sp));
        }
        // For the page spinner, focus loss only commits the number; navigation happens through
        // Enter or the Ke button, which call goToJumpPage.
        if (jumpPageSpinner != null) {
            jumpPageSpinner.focusedProperty().addListener((o, was, is) -> {
                if (!is) {
                    commitJumpPageSpinner();
                }
            });
        }
    }

    /**
     * Parses the editor text and clamps it to 1..pageCount before storing it; with 10 pages, "25"
     * becomes 10 and "0" becomes 1. Empty text restores the current value, and text that fails to
     * parse falls into the catch and restores the editor to the spinner's value.
     */
    private void commitJumpPageSpinner() {
        if (jumpPageSpinner == null || !session.hasDocument()) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            SpinnerValueFactory.IntegerSpinnerValueFactory fac =
                    (SpinnerValueFactory.IntegerSpinnerValueFactory) jumpPageSpinner.getValueFactory();
            String t = jumpPageSpinner.getEditor().getText().trim();
            if (t.isEmpty()) {
                jumpPageSpinner.getEditor().setText(String.valueOf(fac.getValue()));
                return;
            }
            // Commas become spaces before trimming, so "12," parses as 12; a comma inside digits
            // leaves a space that parseInt rejects, which goes to the catch.
            int v = Integer.parseInt(t.replace(',', ' ').trim());
            int n = Math.max(1, session.getPageCount());
            v = Math.max(1, Math.min(n, v));
            // Bounds are reset from the current page count before setValue, so the factory accepts
            // the clamped value even after the document's page count changed.
            fac.setMin(1);
            fac.setMax(n);
            fac.setValue(v);
        } catch (Exception ex) {
            jumpPageSpinner.getEditor().setText(String.valueOf(jumpPageSpinner.getValue()));
        }
    }

    /** Sinkronkan input nomor halaman dengan halaman aktif (1-indeks). */
    private void refreshJumpPageSpinner() {
        if (jumpPageSpinner == null || !session.hasDocument()) {
            return;
        }
        // Converts the session's 0-based page to the spinner's 1-based value and keeps it inside
        // 1..n.
        int n = Math.max(1, session.getPageCount());
        int cur = Math.max(1, Math.min(n, session.getCurrentPage() + 1));
        @SuppressWarnings("unchecked")
        SpinnerValueFactory.IntegerSpinnerValueFactory fac =
                (SpinnerValueFactory.IntegerSpinnerValueFactory) jumpPageSpinner.getValueFactory();
        fac.setMin(1);
        fac.setMax(n);
        fac.setValue(cur);
    }

    /** Pindah ke halaman sesuai nilai spinner (1-indeks). */
    private void goToJumpPage() {
        if (jumpPageSpinner == null || !session.hasDocument()) {
            return;
        }
        // Commits first so a number typed but not yet committed is the one used for navigation.
        commitJumpPageSpinner();
        int n = session.getPageCount();
        if (n <= 0) {
            return;
        }
        // Spinner values are 1-based; a value of 7 sets page index 6.
        int p = Math.max(1, Math.min(n, jumpPageSpinner.getValue()));
        session.setCurrentPage(p - 1);
        // Rebuilding thumbnails moves the active-cell style to the new page and bumps the
        // thumbnail generation before the page is rendered.
        rebuildThumbnails();
        renderPage();
        statusLabel.setText("HAL " + (session.getCurrentPage() + 1) + " DARI " + n);
        refreshJumpPageSpinner();
        // Deferred so the rebuilt thumbnail row exists; layout() is forced so widths are real
        // before scrollThumbToCurrentPage centers the current cell.
        Platform.runLater(() -> {
            if (thumbScrollPane != null && session.getCurrentPage() >= 0) {
                thumbScrollPane.layout();
                thumbRow.layout();
                scrollThumbToCurrentPage();
            }
        });
    }

    private void commitDoubleSpinner(Spinner<Double> sp) {
        try {
            @SuppressWarnings("unchecked")
            SpinnerValueFactory.DoubleSpinnerValueFactory fac =
                    (SpinnerValueFactory.DoubleSpinnerValueFactory) sp.getValueFactory();
            // Accepts a comma as the decimal separator: "12,5" is read as 12.5. The result is
            // clamped to the factory range, so 200 becomes 144 for the font size spinner;
            // unparseable text lands in the catch and restores the previous value.
            String t = sp.getEditor().getText().trim().replace(',', '.');
            if (t.isEmpty()) {
                sp.getEditor().setText(String.valueOf(fac.getValue()));
                return;
            }
            double v = Double.parseDouble(t);
            v = Math.max(fac.getMin(), Math.min(fac.getMax(), v));
            // setValue fires the spinner's value listener, which patches the selected annotation
            // through applySelectionPatch.
            fac.setValue(v);
            sp.getEditor().setText(String.valueOf(v));
        } catch (Exception ex) {
            sp.getValueFactory().setValue(sp.getValue());
            sp.getEditor().setText(String.valueOf(sp.getValue()));
        }
    }

    public boolean isDirty() {
        return documentDirty.get();
    }

    /**
     * Jika ada perubahan yang belum disimpan ke berkas asli, minta konfirmasi keluar.
     *
     * @return {@code true} jika boleh menutup tanpa simpan (setelah konfirmasi bila perlu)
     */
    public boolean confirmDiscardUnsaved() {
        // Returns true without a dialog when nothing is unsaved.
        if (!documentDirty.get()) {
            return true;
        }
        Alert a = new Alert(Alert.AlertType.CONFIRMATION);
        a.initOwner(owner);
        a.setTitle("Keluar");
        a.setHeaderText("Perubahan belum disimpan");
        a.setContentText("Yakin ingin keluar? Berkas tidak akan tersimpan.");
        a.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        DialogSizing.bindHeaderBodyRatio(a.getDialogPane(), 0.20);
        Optional<ButtonType> r = a.showAndWait();
        // Only an explicit OK allows discarding; Cancel or closing the dialog returns false.
        return r.isPresent() && r.get() == ButtonType.OK;
    }

    private void markDirty() {
        documentDirty.set(true);
    }

    private void clearDirty() {
        documentDirty.set(false);
    }

    /** Area kanvas selalu digambar (Select/Text); navigasi lewat bilah gulir. */
    private void updateScrollPannableAndCursor() {
        scroll.setPannable(false);
        overlayRoot.setCursor(cursorForDrawTool());
    }

    private Cursor cursorForDrawTool() {
        // During a drag the closed hand is shown whatever the tool.
        if (moveAnnotationIndex >= 0) {
            return Cursor.CLOSED_HAND;
        }
        // A switch expression over an enum without a default must cover every constant, so TEXT
        // and SELECT are the only tools handled here.
        return switch (drawTool) {
            case TEXT -> Cursor.TEXT;
            case SELECT -> Cursor.OPEN_HAND;
        };
    }

    /**
     * Each inspector editor patches its value into the selected annotation; the null checks skip
     * values the ComboBox, Spinner, ColorPicker or Slider may report as null.
     */
    private void wireInspectorEditors() {
        textField.textProperty().addListener((o, ov, nv) -> applySelectionPatch(pa -> pa.setText(nv)));
        fontCombo.valueProperty().addListener((o, ov, nv) -> applySelectionPatch(pa -> {
            if (nv != null) {
                pa.setFontName(nv);
            }
        }));
        fontSize.valueProperty().addListener((o, ov, nv) -> applySelectionPatch(pa -> {
            if (nv != null) {
                pa.setFontSize(nv);
            }
        }));
        fillPicker.valueProperty().addListener((o, ov, nv) -> applySelectionPatch(pa -> {
            if (nv != null) {
                pa.setFillColor(nv);
            }
        }));
        opacitySlider.valueProperty().addListener((o, ov, nv) -> applySelectionPatch(pa -> {
            if (nv != null) {
                pa.setOpacity(nv.doubleValue());
            }
        }));
    }

    /**
     * Does nothing while the inspector is being filled from the selection or when nothing is
     * selected. The size check covers a stale index after the list shrank. The patch mutates the
     * stored annotation in place, then the document is marked dirty and the overlay redrawn.
     */
    private void applySelectionPatch(Consumer<PageAnnotation> patch) {
        if (syncingInspector || selectedAnnotationIndex < 0) {
            return;
        }
        if (selectedAnnotationIndex >= session.getAnnotations().size()) {
            return;
        }
        PageAnnotation pa = session.getAnnotations().get(selectedAnnotationIndex);
        patch.accept(pa);
        markDirty();
        refreshAnnotationOverlay();
    }

    private void syncInspectorFromSelection() {
        if (selectedAnnotationIndex < 0 || selectedAnnotationIndex >= session.getAnnotations().size()) {
            return;
        }
        PageAnnotation a = session.getAnnotations().get(selectedAnnotationIndex);
        // Setting each control fires its listener; the flag makes applySelectionPatch ignore those
        // calls so loading a selection is not recorded as an edit.
        syncingInspector = true;
        try {
            textField.setText(a.getText() != null ? a.getText() : "");
            if (a.getFontName() != null) {
                fontCombo.setValue(a.getFontName());
            }
            // Clamped to 4 because that is the spinner factory's minimum.
            fontSize.getValueFactory().setValue(Math.max(4.0, a.getFontSize()));
            if (a.getFillColor() != null) {
                fillPicker.setValue(a.getFillColor());
            }
            opacitySlider.setValue(a.getOpacity());
        } finally {
            syncingInspector = false;
        }
    }

    /**
     * Clears the selection when the index no longer exists or the annotation lies on another page.
     * refreshAnnotationOverlay calls this first, so changing pages drops the selection.
     */
    private void validateSelectionForPage() {
        if (selectedAnnotationIndex < 0
                || selectedAnnotationIndex >= session.getAnnotations().size()) {
            selectedAnnotationIndex = -1;
            return;
        }
        if (session.getAnnotations().get(selectedAnnotationIndex).getPageIndex()
                != session.getCurrentPage()) {
            selectedAnnotationIndex = -1;
        }
    }

    /**
     * Only allowed with annotation editing permission; with no valid selection it does nothing.
     */
    private void deleteSelectedAnnotation() {
        if (!session.canEditAnnotations()) {
            return;
        }
        if (selectedAnnotationIndex < 0 || selectedAnnotationIndex >= session.getAnnotations().size()) {
            return;
        }
        // Removing from the list shifts later indexes down by one, so a drag index must follow.
        // Deleting index 2 while index 5 is being dragged makes it 4; dragging index 2 itself ends
        // the drag.
        int del = selectedAnnotationIndex;
        session.getAnnotations().remove(del);
        selectedAnnotationIndex = -1;
        if (moveAnnotationIndex == del) {
            moveAnnotationIndex = -1;
        } else if (moveAnnotationIndex > del) {
            moveAnnotationIndex--;
        }
        markDirty();
        refreshAnnotationOverlay();
    }

    /**
     * Garis putus-putus di luar kotak balon teks pada render kanvas; koordinat layar saat {@code zoom} aktif.
     */
    private Rectangle createSelectionHighlight(PageAnnotation a, float W, float H) {
        // Pads the screen bounds by SELECTION_OUTSET on every side. A 100×30 box at (50, 40)
        // becomes a rectangle at (44, 34) sized 112×42.
        double[] b = selectionBoundsScreen(a, W, H);
        if (b == null) {
            return null;
        }
        double o = SELECTION_OUTSET;
        Rectangle r = new Rectangle(b[0] - o, b[1] - o, b[2] + 2 * o, b[3] + 2 * o);
        r.setFill(Color.TRANSPARENT);
        r.setStroke(Color.web("#2d2d2d"));
        r.setStrokeWidth(2);
        // Dash pattern: 8 px drawn, 6 px gap.
        r.getStrokeDashArray().addAll(8.0, 6.0);
        r.setMouseTransparent(true);
        return r;
    }

    /**
     * Maps all four corners of the PDF-relative rectangle to screen pixels and takes their min and
     * max, so the result is an axis-aligned {x, y, width, height} box even if the mapping swaps or
     * flips axes.
     */
    private double[] quadBoundsScreen(double x, double y, double w, double h) {
        double[] p1 = pdfRelToScreen(x, y);
        double[] p2 = pdfRelToScreen(x + w, y);
        double[] p3 = pdfRelToScreen(x + w, y + h);
        double[] p4 = pdfRelToScreen(x, y + h);
        double minx = Math.min(Math.min(p1[0], p2[0]), Math.min(p3[0], p4[0]));
        double miny = Math.min(Math.min(p1[1], p2[1]), Math.min(p3[1], p4[1]));
        double maxx = Math.max(Math.max(p1[0], p2[0]), Math.max(p3[0], p4[0]));
        double maxy = Math.max(Math.max(p1[1], p2[1]), Math.max(p3[1], p4[1]));
        return new double[]{minx, miny, maxx - minx, maxy - miny};
    }

    private double[] selectionBoundsScreen(PageAnnotation a, float W, float H) {
        // Width is estimated from the character count: length × fontSize × 0.45, at least 24; null
        // text counts as one character. "Label objek" (11 chars) at size 18 gives 89.1 wide and 18
        // × 1.3 = 23.4 high, in the same units as the annotation's x and y.
        double pw = Math.max(24, (a.getText() != null ? a.getText().length() : 1) * a.getFontSize() * 0.45);
        double ph = a.getFontSize() * 1.3;
        return quadBoundsScreen(a.getX(), a.getY(), pw, ph);
    }

    /**
     * Full refresh used after saving: thumbnails, page render, status text, jump spinner bounds,
     * permission state and the bookmark tree.
     */
    public void refreshAll() {
        rebuildThumbnails();
        renderPage();
        statusLabel.setText("HAL " + (session.getCurrentPage() + 1) + " DARI " + session.getPageCount());
        refreshJumpPageSpinner();
        applyPdfAccessRestrictions();
        refreshOutlineTree();
    }

    /**
     * Batasi editor / simpan & tampilkan info akses untuk dokumen terproteksi.
     */
    private void applyPdfAccessRestrictions() {
        // ann controls every annotation editor; exp controls only the save button.
        boolean ann = session.canEditAnnotations();
        boolean exp = session.canExportEditedCopy();
        // The access label is shown only for encrypted documents; otherwise it is hidden and
        // emptied.
        if (accessModeLabel != null && session.hasDocument() && session.getDocument().isEncrypted()) {
            accessModeLabel.setVisible(true);
            if (session.openedWithOwnerAccess()) {
                accessModeLabel.setText("Akses: sandi owner (penuh)");
            } else {
                // With a user password, the label reports limited access if either annotation
                // editing or content modification is permitted.
                boolean anyEdit = session.canEditAnnotations() || session.canModifyPdfContent();
                if (anyEdit) {
                    accessModeLabel.setText("Akses: sandi user (terbatas sesuai dokumen)");
                } else {
                    accessModeLabel.setText("Mengedit tidak tersedia: izin dokumen tidak mengizinkan perubahan dengan sandi ini. Coba sandi owner jika Anda memilikinya.");
                }
            }
        } else if (accessModeLabel != null) {
            accessModeLabel.setVisible(false);
            accessModeLabel.setText("");
        }
        if (headerSaveButton != null) {
            headerSaveButton.setDisable(!exp);
        }
        // Pilih stays enabled in every access mode, so a read-only document can still be viewed
        // with the selection tool.
        if (toolSelect != null) {
            toolSelect.setDisable(false);
        }
        if (toolText != null) {
            toolText.setDisable(!ann);
        }
        // Without annotation permission the tool is forced to Pilih; setting drawTool directly
        // here keeps it consistent even before the toggle listener runs.
        if (!ann && toolSelect != null) {
            toolSelect.setSelected(true);
            drawTool = DrawTool.SELECT;
            updateScrollPannableAndCursor();
        }
        if (textField != null) {
            textField.setDisable(!ann);
        }
        if (fontCombo != null) {
            fontCombo.setDisable(!ann);
        }
        if (fontSize != null) {
            fontSize.setDisable(!ann);
        }
        if (fillPicker != null) {
            fillPicker.setDisable(!ann);
        }
        if (opacitySlider != null) {
            opacitySlider.setDisable(!ann);
        }
        if (deleteSelectionButton != null) {
            deleteSelectionButton.setDisable(!ann);
        }
    }

    private HBox buildHeader() {
        HBox bar = new HBox(12);
        bar.getStyleClass().add("header-bar");
        bar.setAlignment(Pos.CENTER_LEFT);
        Label brand = new Label("TulisPDF Demo");
        brand.getStyleClass().add("app-title");
        Region sp = new Region();
        HBox.setHgrow(sp, Priority.ALWAYS);
        headerSaveButton = new Button("Simpan sebagai baru…");
        headerSaveButton.getStyleClass().add("btn-primary");
        // Saving goes through savePdf, which repeats the permission check even though the button
        // is disabled without export permission.
        headerSaveButton.setOnAction(e -> savePdf());
        Button home = new Button("Beranda");
        home.getStyleClass().add("btn-secondary");
        home.setOnAction(e -> {
            if (!confirmDiscardUnsaved()) {
                return;
            }
            // An IOException on close is ignored; the pane still clears its dirty flag and returns
            // home.
            try {
                session.close();
            } catch (IOException ignored) {
            }
            clearDirty();
            onHome.run();
        });
        bar.getChildren().addAll(brand, sp, home, headerSaveButton);
        return bar;
    }

    private VBox buildSidebar() {
        VBox side = new VBox(12);
        side.getStyleClass().add("sidebar");

        VBox fileCard = new VBox(6);
        fileCard.getStyleClass().add("card");
        Label name = new Label(session.displayName());
        name.getStyleClass().add("card-title");
        Label meta = new Label(metaText());
        meta.getStyleClass().add("muted");
        // Created hidden here; applyPdfAccessRestrictions decides visibility and text later.
        accessModeLabel = new Label();
        accessModeLabel.getStyleClass().add("muted");
        accessModeLabel.setWrapText(true);
        accessModeLabel.setMaxWidth(260);
        accessModeLabel.setVisible(false);
        fileCard.getChildren().addAll(name, meta, accessModeLabel);

        Label navTitle = new Label("Daftar isi");
        navTitle.getStyleClass().add("card-title");
        Label navHint = new Label("Bookmark dari PDF (metadata).");
        navHint.getStyleClass().add("muted");
        navHint.setWrapText(true);
        navHint.setMaxWidth(260);

        // The root is hidden and carries no outline item; only its children are shown.
        outlineRoot = new TreeItem<>(new OutlineNavRow("root", null));
        outlineRoot.setExpanded(true);
        outlineTree = new TreeView<>(outlineRoot);
        outlineTree.setShowRoot(false);
        outlineTree.setMinHeight(120);
        outlineTree.setPrefHeight(220);
        outlineTree.setTooltip(new Tooltip("Klik judul untuk loncat ke halaman."));
        outlineTree.setCellFactory(tv -> new TreeCell<>() {
            @Override
            protected void updateItem(OutlineNavRow row, boolean empty) {
                super.updateItem(row, empty);
                if (empty || row == null) {
                    setText(null);
                } else {
                    setText(row.title());
                }
            }
        });
        // Looks up the bookmark's destination page via PDFBox and converts it to a 0-based index
        // by its position in the page tree. A missing page or an index of -1 leaves the current
        // page unchanged.
        outlineTree.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> {
            if (outlineSyncing || sel == null) {
                return;
            }
            OutlineNavRow row = sel.getValue();
            if (row == null || row.item() == null) {
                return;
            }
            try {
                // findDestinationPage can throw IOException, reported as a warning alert without
                // changing pages.
                PDPage page = row.item().findDestinationPage(session.getDocument());
                if (page == null) {
                    return;
                }
                int idx = session.getDocument().getPages().indexOf(page);
                if (idx < 0) {
                    return;
                }
                session.setCurrentPage(idx);
                rebuildThumbnails();
                renderPage();
                statusLabel.setText("HAL " + (session.getCurrentPage() + 1) + " DARI " + session.getPageCount());
            } catch (IOException ex) {
                Alert w = new Alert(Alert.AlertType.WARNING, "Tidak bisa membuka halaman dari bookmark ini: " + ex.getMessage());
                w.initOwner(owner);
                w.showAndWait();
            }
        });
        VBox.setVgrow(outlineTree, Priority.ALWAYS);

        Button help = new Button("Bantuan");
        help.getStyleClass().add("btn-secondary");
        // The empty Region sits between the tree and the help button as spacing.
        side.getChildren().addAll(fileCard, navTitle, navHint, outlineTree, new Region(), help);
        VBox.setVgrow(outlineTree, Priority.ALWAYS);
        return side;
    }

    /** Isi ulang daftar isi dari metadata bookmark PDF (panggil dari {@link #refreshAll()}). */
    private void refreshOutlineTree() {
        if (outlineTree == null || outlineRoot == null) {
            return;
        }
        outlineSyncing = true;
        try {
            // Clears and refills under outlineSyncing, so clearing the items does not trigger
            // navigation.
            outlineRoot.getChildren().clear();
            if (!session.hasDocument()) {
                // Placeholder rows carry a null item, so selecting them does nothing.
                outlineRoot.getChildren().add(new TreeItem<>(new OutlineNavRow("Tidak ada dokumen.", null)));
                return;
            }
            PDDocument doc = session.getDocument();
            PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
            if (outline == null || outline.getFirstChild() == null) {
                outlineRoot.getChildren().add(new TreeItem<>(new OutlineNavRow(
                        "PDF ini tidak punya daftar isi di metadata.", null)));
                return;
            }
            appendOutlineItems(outline.getFirstChild(), outlineRoot);
        } finally {
            outlineSyncing = false;
        }
    }

    /**
     * Adds siblings in order and recurses into each item's children before moving on, so the tree
     * mirrors the PDF outline's nesting; recursion depth equals outline depth. Blank or null
     * titles show as "(Tanpa judul)".
     */
    private static void appendOutlineItems(PDOutlineItem item, TreeItem<OutlineNavRow> parent) {
        while (item != null) {
            String title = item.getTitle();
            if (title == null || title.isBlank()) {
                title = "(Tanpa judul)";
            }
            TreeItem<OutlineNavRow> node = new TreeItem<>(new OutlineNavRow(title, item));
            parent.getChildren().add(node);
            PDOutlineItem child = item.getFirstChild();
            if (child != null) {
                appendOutlineItems(child, node);
            }
            item = item.getNextSibling();
        }
    }

    private String metaText() {
        try {
            // Uses the viewer file's size on disk; any failure, including a null path or
            // unreadable file, falls back to the page count alone. 2,621,440 bytes and 12 pages
            // read "2.5 MB · 12 halaman".
            Path pathForSize = session.getViewerFilePath();
            if (pathForSize != null) {
                long sz = Files.size(pathForSize);
                return formatSize(sz) + " · " + session.getPageCount() + " halaman";
            }
        } catch (Exception ignored) {
        }
        return session.getPageCount() + " halaman";
    }

    private static String formatSize(long bytes) {
        // Below 1 MiB the size is given in KB with one decimal: 1536 bytes is "1.5 KB", 1,048,576
        // bytes is "1.0 MB". String.format uses the default locale, so the decimal mark can be a
        // comma.
        if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        return String.format("%.1f MB", bytes / (1024.0 * 1024));
    }

    private ScrollPane buildRightInspector() {
        VBox insp = new VBox(10);
        insp.getStyleClass().add("inspector");
        Label head = new Label("INSPEKTUR");
        head.setStyle("-fx-font-weight: bold; -fx-text-fill: #6b7280;");
        Label sub = new Label("Properti teks");
        sub.getStyleClass().add("muted");

        ToggleGroup tools = new ToggleGroup();
        toolSelect = new ToggleButton("Pilih");
        toolText = new ToggleButton("Teks");
        for (ToggleButton tb : List.of(toolSelect, toolText)) {
            tb.setToggleGroup(tools);
            tb.getStyleClass().addAll("btn-secondary", "tool-toggle");
        }
        toolText.setSelected(true);
        // If the selected toggle is clicked again, the group's toggle becomes null and drawTool
        // keeps its previous value.
        tools.selectedToggleProperty().addListener((o, a, t) -> {
            if (t == toolSelect) {
                drawTool = DrawTool.SELECT;
            } else if (t == toolText) {
                drawTool = DrawTool.TEXT;
            }
            updateScrollPannableAndCursor();
        });

        GridPane g = new GridPane();
        g.setHgap(8);
        g.setVgap(8);
        fillPicker.getStyleClass().add("inspector-fill-stroke-picker");
        // r counts grid rows; each value column uses r++, so the next label lands on the next row.
        int r = 0;
        g.add(new Label("Teks"), 0, r);
        g.add(textField, 1, r++);
        g.add(new Label("Font"), 0, r);
        g.add(fontCombo, 1, r++);
        g.add(new Label("Ukuran"), 0, r);
        g.add(fontSize, 1, r++);
        g.add(new Label("Warna"), 0, r);
        g.add(fillPicker, 1, r++);
        g.add(new Label("Opasitas"), 0, r);
        g.add(opacitySlider, 1, r++);

        deleteSelectionButton = new Button("Hapus anotasi terpilih");
        deleteSelectionButton.getStyleClass().add("btn-danger");
        deleteSelectionButton.setMaxWidth(Double.MAX_VALUE);
        deleteSelectionButton.setTooltip(new Tooltip("Hapus teks yang dipilih di halaman."));
        deleteSelectionButton.setOnAction(e -> deleteSelectedAnnotation());

        HBox zm = new HBox(8);
        Button zOut = new Button("−");
        Label zLab = new Label("100%");
        zoomLabelRef = zLab;
        Button zIn = new Button("+");
        zOut.setOnAction(e -> {
            // Each click divides or multiplies by 1.15, clamped to 0.5..3. Two zoom-in clicks from
            // 1.0 give about 1.3225, shown as 132% because the label truncates.
            zoom = Math.max(0.5, zoom / 1.15);
            zLab.setText((int) (zoom * 100) + "%");
            renderPage();
        });
        zIn.setOnAction(e -> {
            zoom = Math.min(3, zoom * 1.15);
            zLab.setText((int) (zoom * 100) + "%");
            renderPage();
        });
        zm.getChildren().addAll(zOut, zLab, zIn);

        FlowPane toolFlow = new FlowPane(4, 4, toolSelect, toolText);
        insp.getChildren().addAll(head, sub, new Separator(),
                new Label("Alat"), toolFlow, new Separator(),
                deleteSelectionButton,
                new Separator(), g, new Separator(), zm);
        ScrollPane inspScroll = new ScrollPane(insp);
        inspScroll.setFitToWidth(true);
        inspScroll.setFitToHeight(true);
        inspScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        inspScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        inspScroll.setStyle("-fx-background-color: transparent;");
        inspScroll.setMinHeight(120);
        // -1 is Region.USE_COMPUTED_SIZE, letting the content's own minimum width apply.
        insp.setMinWidth(-1);
        return inspScroll;
    }

    private void rebuildThumbnails() {
        // Clearing the lists, queue and pending set and bumping the generation happens under the
        // worker's lock, so a running worker either stops at its generation check or never sees a
        // half-cleared list.
        thumbRow.getChildren().clear();
        synchronized (thumbQueueLock) {
            thumbnailViews.clear();
            thumbCellSpinners.clear();
            thumbLoadQueue.clear();
            thumbPendingPages.clear();
            thumbnailGeneration++;
        }
        if (thumbTrailingLoader != null) {
            thumbTrailingLoader.setVisible(false);
        }

        if (!session.hasDocument()) {
            return;
        }

        // One cell per page with an empty image and hidden spinner; images are filled lazily only
        // for the visible window by scheduleThumbViewportLoad.
        int n = session.getPageCount();
        for (int i = 0; i < n; i++) {
            final int idx = i;
            StackPane cell = new StackPane();
            cell.getStyleClass().add("list-thumb");
            if (i == session.getCurrentPage()) {
                cell.getStyleClass().add("list-thumb-active");
            }
            ImageView iv = new ImageView();
            // The image fits within 44×56 keeping its ratio; 44 plus the row spacing of 8 is the
            // 52 px THUMB_CELL_WIDTH_EST.
            iv.setFitWidth(44);
            iv.setFitHeight(56);
            iv.setPreserveRatio(true);
            thumbnailViews.add(iv);
            ProgressIndicator spin = new ProgressIndicator();
            spin.setPrefSize(18, 18);
            spin.setMaxSize(18, 18);
            spin.setVisible(false);
            StackPane imgStack = new StackPane(iv, spin);
            StackPane.setAlignment(spin, Pos.CENTER);
            thumbCellSpinners.add(spin);
            Label lab = new Label("P" + (i + 1));
            lab.setStyle("-fx-font-size: 10px; -fx-text-fill: #555;");
            VBox vb = new VBox(4, imgStack, lab);
            vb.setAlignment(Pos.CENTER);
            cell.getChildren().add(vb);
            // A click rebuilds the whole strip so the active style moves, which also discards and
            // reloads the visible thumbnails.
            cell.setOnMouseClicked(ev -> {
                session.setCurrentPage(idx);
                rebuildThumbnails();
                renderPage();
            });
            thumbRow.getChildren().add(cell);
        }

        // Deferred until the new cells are in the scene. Centering changes hvalue, which restarts
        // the debounce and schedules another viewport load.
        Platform.runLater(() -> {
            scheduleThumbViewportLoad();
            if (thumbScrollPane != null && session.getCurrentPage() >= 0) {
                thumbScrollPane.layout();
                thumbRow.layout();
                scrollThumbToCurrentPage();
            }
        });
    }

    /**
     * Hitung indeks halaman yang terlihat di viewport horizontal thumbnail; masukkan indeks yang belum
     * punya gambar ke antrean (urut berdasarkan jarak ke tengah jendela).
     * Rentang dibatasi {@link #THUMB_MAX_WINDOW_PAGES}.
     */
    private void scheduleThumbViewportLoad() {
        if (!session.hasDocument() || thumbScrollPane == null) {
            return;
        }
        int n = session.getPageCount();
        if (n == 0 || thumbnailViews.isEmpty()) {
            return;
        }
        // Before the viewport has a width the pane's width is used; if both are ≤ 1 the pane is
        // not laid out yet and nothing is scheduled.
        double viewW = thumbScrollPane.getViewportBounds().getWidth();
        if (viewW <= 1) {
            viewW = thumbScrollPane.getWidth();
        }
        if (viewW <= 1) {
            return;
        }
        // Falls back to the per-cell estimate when the row has no measured width.
        double contentW = thumbRow.getWidth();
        if (contentW <= 0) {
            contentW = n * THUMB_CELL_WIDTH_EST;
        }
        double hval = thumbScrollPane.getHvalue();
        double maxScroll = Math.max(0, contentW - viewW);
        // With 100 pages (5200 px), a 520 px viewport and hvalue 0.5: maxScroll 4680, scrollX
        // 2340, visible cells 45..55, buffered window 35..65 (31 pages), center 50.
        double scrollX = hval * maxScroll;
        int start = (int) Math.floor(scrollX / THUMB_CELL_WIDTH_EST);
        int end = (int) Math.ceil((scrollX + viewW) / THUMB_CELL_WIDTH_EST);
        int lo = Math.max(0, start - THUMB_VIEWPORT_BUFFER);
        int hi = Math.min(n - 1, end + THUMB_VIEWPORT_BUFFER);
        int span = hi - lo + 1;
        // A wide viewport can exceed the cap. With viewport 2080 at hvalue 0.5, the window 20..80
        // (61 pages) is cut to 48 around its center 50, giving 26..73.
        if (span > THUMB_MAX_WINDOW_PAGES) {
            int half = THUMB_MAX_WINDOW_PAGES / 2;
            int c = (lo + hi) / 2;
            lo = Math.max(0, c - half);
            hi = Math.min(n - 1, lo + THUMB_MAX_WINDOW_PAGES - 1);
            // Near the last page hi is clamped to n - 1, so lo is pulled back to keep 48 pages;
            // with n = 100 and c = 95, 71..99 becomes 52..99.
            if (hi - lo + 1 < THUMB_MAX_WINDOW_PAGES) {
                lo = Math.max(0, hi - THUMB_MAX_WINDOW_PAGES + 1);
            }
        }
        final int center = (lo + hi) / 2;
        // Published before the queue is filled so worker callbacks already in flight drop pages
        // outside the new window.
        thumbWindowLo = lo;
        thumbWindowHi = hi;

        synchronized (thumbQueueLock) {
            thumbLoadQueue.clear();
            /* Kosongkan gambar & indikator untuk semua sel di luar jendela [lo..hi]. */
            for (int i = 0; i < n; i++) {
                // Out-of-window images are released, so at most THUMB_MAX_WINDOW_PAGES thumbnails
                // hold images at any time after this pass.
                if (i < lo || i > hi) {
                    ImageView iv = thumbnailViews.get(i);
                    if (iv.getImage() != null) {
                        iv.setImage(null);
                    }
                    thumbPendingPages.remove(i);
                    if (i < thumbCellSpinners.size()) {
                        thumbCellSpinners.get(i).setVisible(false);
                    }
                }
            }
            /* Halaman di jendela baru: hapus dari set pending lama. */
            for (int i = lo; i <= hi; i++) {
                // Window pages that still lack an image are added back to the pending set below.
                thumbPendingPages.remove(i);
            }
            /* Buang entri pending yang tidak valid atau di luar jendela. */
            for (Integer p : new ArrayList<>(thumbPendingPages)) {
                if (p != null && p >= 0 && p < thumbnailViews.size()) {
                    if (p < lo || p > hi) {
                        thumbPendingPages.remove(p);
                        if (p < thumbCellSpinners.size()) {
                            thumbCellSpinners.get(p).setVisible(false);
                        }
                    }
                } else {
                    thumbPendingPages.remove(p);
                }
            }
            // Only in-window pages without an image are queued, sorted by distance from the center
            // so the middle renders first. List.sort is stable, so with center 50 the order is 50,
            // 49, 51, 48, 52, and so on.
            ArrayList<Integer> need = new ArrayList<>();
            for (int i = lo; i <= hi; i++) {
                ImageView iv = thumbnailViews.get(i);
                if (iv.getImage() == null) {
                    need.add(i);
                }
            }
            need.sort(Comparator.comparingInt(i -> Math.abs(i - center)));
            for (int i : need) {
                thumbPendingPages.add(i);
                thumbLoadQueue.addLast(i);
                if (i < thumbCellSpinners.size()) {
                    thumbCellSpinners.get(i).setVisible(true);
                }
            }
        }
        // The worker is started before the loader update so the busy state includes the new run.
        startThumbWorkerIfNeeded();
        updateThumbTrailingVisibility();
    }

    private void updateThumbTrailingVisibility() {
        if (thumbTrailingLoader == null) {
            return;
        }
        // Busy means pages are queued or the worker is running. The trailing loader appears only
        // after a save sets thumbStripLoaderUntilIdle, and the flag resets once idle, so later
        // scroll loads do not show it.
        boolean busy = !thumbLoadQueue.isEmpty() || thumbWorkerRunning;
        if (!thumbStripLoaderUntilIdle) {
            thumbTrailingLoader.setVisible(false);
            return;
        }
        thumbTrailingLoader.setVisible(busy);
        if (!busy) {
            thumbStripLoaderUntilIdle = false;
        }
    }

    /**
     * Satu loop latar memproses {@link #thumbLoadQueue} sampai kosong atau generasi thumbnail berubah
     * (mis. dokumen ganti / render ulang). Antrian tidak menumpuk saat scroll: set dibersihkan saat jendela baru.
     */
    private void startThumbWorkerIfNeeded() {
        if (thumbWorkerRunning || thumbLoadQueue.isEmpty()) {
            return;
        }
        thumbWorkerRunning = true;
        updateThumbTrailingVisibility();
        // The generation at start marks which strip this worker serves; a rebuild ends it at the
        // next loop check.
        final int gen = thumbnailGeneration;
        new Thread(() -> {
            // Document and renderer are captured once; after a save and reload, refreshAll
            // rebuilds the strip, changing the generation, so this worker stops rather than
            // continuing with the old objects.
            PDDocument doc = session.getDocument();
            PDFRenderer renderer = session.getRenderer();
            try {
                while (gen == thumbnailGeneration && session.hasDocument()) {
                    Integer idx;
                    ImageView iv;
                    // The queue and the views are read under the lock that rebuildThumbnails and
                    // scheduleThumbViewportLoad hold while they change them. The generation is
                    // checked again there, so a page queued for a rebuilt strip is left for a
                    // worker of that generation.
                    synchronized (thumbQueueLock) {
                        if (gen != thumbnailGeneration) {
                            break;
                        }
                        idx = thumbLoadQueue.poll();
                        if (idx == null) {
                            break;
                        }
                        // An index outside the current view list is dropped without rendering.
                        if (idx < 0 || idx >= thumbnailViews.size()) {
                            thumbPendingPages.remove(idx);
                            continue;
                        }
                        iv = thumbnailViews.get(idx);
                    }
                    // A page that already has an image is skipped; its spinner is hidden on the FX
                    // thread because Node changes must happen there.
                    if (iv.getImage() != null) {
                        thumbPendingPages.remove(idx);
                        final int p = idx;
                        Platform.runLater(() -> {
                            if (p < thumbCellSpinners.size()) {
                                thumbCellSpinners.get(p).setVisible(false);
                            }
                        });
                        continue;
                    }
                    try {
                        BufferedImage bi;
                        // renderPage also renders while holding this document's monitor, so page
                        // and thumbnail renders of the same document never run at the same time.
                        synchronized (doc) {
                            // 48 DPI is two thirds of the 72 points per inch; an A4 page of
                            // 595×842 points renders at about 397×561 px before being fit into
                            // 44×56.
                            bi = renderer.renderImageWithDPI(idx, 48);
                        }
                        Image fx = FxImageUtil.toFxImage(bi);
                        final int page = idx;
                        // On the FX thread the result is dropped if the strip was rebuilt or the
                        // page left the window meanwhile.
                        Platform.runLater(() -> {
                            if (gen != thumbnailGeneration) {
                                return;
                            }
                            if (page < thumbWindowLo || page > thumbWindowHi) {
                                thumbPendingPages.remove(page);
                                if (page >= 0 && page < thumbCellSpinners.size()) {
                                    thumbCellSpinners.get(page).setVisible(false);
                                }
                                return;
                            }
                            if (page >= 0 && page < thumbnailViews.size()) {
                                thumbnailViews.get(page).setImage(fx);
                                thumbPendingPages.remove(page);
                                if (page < thumbCellSpinners.size()) {
                                    thumbCellSpinners.get(page).setVisible(false);
                                }
                            }
                        });
                    } catch (IOException e) {
                        // A failed render hides the spinner and leaves the image empty; because
                        // the image is still null, the next scheduleThumbViewportLoad queues the
                        // page again.
                        final int page = idx;
                        Platform.runLater(() -> {
                            thumbPendingPages.remove(page);
                            if (page >= 0 && page < thumbCellSpinners.size()) {
                                thumbCellSpinners.get(page).setVisible(false);
                            }
                        });
                    }
                }
            } finally {
                // Clearing the flag and then restarting on the FX thread covers pages queued while
                // startThumbWorkerIfNeeded returned early because this worker was still running.
                thumbWorkerRunning = false;
                Platform.runLater(() -> {
                    updateThumbTrailingVisibility();
                    if (!thumbLoadQueue.isEmpty()) {
                        startThumbWorkerIfNeeded();
                    }
                });
            }
        }, "pdf-thumb").start();
    }

    /** Memusatkan sel thumbnail halaman aktif di viewport. */
    private void scrollThumbToCurrentPage() {
        if (thumbScrollPane == null || !session.hasDocument()) {
            return;
        }
        int n = session.getPageCount();
        // With one page or none there is nothing to scroll.
        if (n <= 1) {
            return;
        }
        int cur = session.getCurrentPage();
        double contentW = thumbRow.getWidth();
        if (contentW <= 0) {
            contentW = n * THUMB_CELL_WIDTH_EST;
        }
        double viewW = thumbScrollPane.getViewportBounds().getWidth();
        if (viewW <= 0) {
            viewW = thumbScrollPane.getWidth();
        }
        double maxScroll = Math.max(0, contentW - viewW);
        if (maxScroll <= 0) {
            return;
        }
        // Centers the estimated cell. For page 50 in a 520 px viewport: cell 2600..2652, target
        // 2626 − 260 = 2366; with maxScroll 4680 the hvalue is about 0.506.
        double cellStart = cur * THUMB_CELL_WIDTH_EST;
        double cellEnd = cellStart + THUMB_CELL_WIDTH_EST;
        double targetCenter = (cellStart + cellEnd) / 2.0 - viewW / 2.0;
        double scrollX = Math.max(0, Math.min(maxScroll, targetCenter));
        thumbScrollPane.setHvalue(scrollX / maxScroll);
    }

    private void renderPage() {
        if (!session.hasDocument()) {
            pageView.setImage(null);
            annotationLayer.getChildren().clear();
            return;
        }
        try {
            // DPI is truncated to an int: zoom 1.5 gives 165 DPI and a scale of 165 / 72 ≈ 2.29
            // pixels per point.
            int dpi = (int) (110 * zoom);
            lastRenderScale = dpi / 72f;
            PDDocument doc = session.getDocument();
            BufferedImage bi;
            synchronized (doc) {
                bi = session.getRenderer().renderImageWithDPI(session.getCurrentPage(), dpi);
            }
            // Size is stored before the deferred block so that block and the overlay refresh use
            // this render's dimensions.
            lastImgW = bi.getWidth();
            lastImgH = bi.getHeight();
            pageView.setImage(FxImageUtil.toFxImage(bi));
            // Canvas, overlay and layer are sized to the bitmap so the scroll pane scrolls over
            // the whole page and overlay pixels stay aligned with the image; the overlay is then
            // redrawn at the new scale.
            Platform.runLater(() -> {
                canvasStack.setMinSize(lastImgW, lastImgH);
                canvasStack.setPrefSize(lastImgW, lastImgH);
                overlayRoot.setMinSize(lastImgW, lastImgH);
                overlayRoot.setPrefSize(lastImgW, lastImgH);
                annotationLayer.setMinSize(lastImgW, lastImgH);
                annotationLayer.setPrefSize(lastImgW, lastImgH);
                pageView.setFitWidth(lastImgW);
                pageView.setFitHeight(lastImgH);
                if (zoomLabelRef != null) {
                    zoomLabelRef.setText((int) (zoom * 100) + "%");
                }
                refreshAnnotationOverlay();
            });
            statusLabel.setText("HAL " + (session.getCurrentPage() + 1) + " DARI " + session.getPageCount()
                    + "  ·  ZOOM " + (int) (zoom * 100) + "%");
        } catch (IOException e) {
            // On a render failure the message replaces the status and the overlay is cleared,
            // while the previous bitmap stays in pageView.
            statusLabel.setText(e.getMessage());
            annotationLayer.getChildren().clear();
        }
    }

    private double[] toPdf(double mx, double my) {
        if (!session.hasDocument()) {
            return new double[]{0, 0};
        }
        // With no document the origin is returned. Otherwise the pixel is mapped with the current
        // render scale into the PDF-relative coordinates that annotations store and
        // AnnotationHitTest receives.
        PDPage page = session.getDocument().getPage(session.getCurrentPage());
        return PdfViewportMapper.deviceToRelative(page, lastRenderScale, mx, my);
    }

    /** Konversi koordinat teks model (relatif halaman atas) ke piksel overlay kanvas render. */
    private double[] pdfRelToScreen(double xr, double yr) {
        // Expects a loaded document; callers reach it only after hasDocument checks.
        PDPage page = session.getDocument().getPage(session.getCurrentPage());
        Point2D p = PdfViewportMapper.relativeToDevice(page, lastRenderScale, xr, yr);
        return new double[]{p.getX(), p.getY()};
    }

    private void refreshAnnotationOverlay() {
        annotationLayer.getChildren().clear();
        // Nothing is drawn before a real render (size still below 2) or without a document.
        if (!session.hasDocument() || lastImgW < 2 || lastImgH < 2) {
            return;
        }
        // Runs first so a selection on another page is cleared and no highlight is drawn for it.
        validateSelectionForPage();
        int cur = session.getCurrentPage();
        PDPage page = session.getDocument().getPage(cur);
        float W = PdfPageCoords.width(page);
        float H = PdfPageCoords.height(page);

        List<Node> mid = new ArrayList<>();

        for (PageAnnotation a : session.getAnnotations()) {
            // Only TEXT annotations on the current page get a preview node.
            if (a.getKind() == AnnotationKind.TEXT && a.getPageIndex() == cur) {
                Text t = new Text(a.getText() != null ? a.getText() : "");
                t.setFill(a.getFillColor() != null ? a.getFillColor() : Color.BLACK);
                // Opacity is raised to at least 0.05 and the font to at least 6 px; font size is
                // points × render scale, so 18 pt at 110 DPI shows at 27.5 px.
                t.setOpacity(Math.max(0.05, a.getOpacity()));
                t.setFont(Font.font(Math.max(6, a.getFontSize() * lastRenderScale)));
                double[] tp = pdfRelToScreen(a.getX(), a.getY());
                t.setX(tp[0]);
                // A JavaFX Text's y is its baseline by default, so the stored position marks the
                // left end of the text baseline.
                t.setY(tp[1]);
                mid.add(t);
            }
        }

        List<Node> selNodes = new ArrayList<>();
        if (selectedAnnotationIndex >= 0 && selectedAnnotationIndex < session.getAnnotations().size()) {
            PageAnnotation sa = session.getAnnotations().get(selectedAnnotationIndex);
            if (sa.getPageIndex() == cur && sa.getKind() == AnnotationKind.TEXT) {
                Rectangle hl = createSelectionHighlight(sa, W, H);
                if (hl != null) {
                    selNodes.add(hl);
                }
            }
        }

        // Highlights are added after all text so they draw on top.
        annotationLayer.getChildren().addAll(mid);
        annotationLayer.getChildren().addAll(selNodes);
        // Every node in the layer, including children of any Parent, is made mouse-transparent so
        // none of them intercept canvas presses.
        for (Node ch : annotationLayer.getChildren()) {
            markPreviewNode(ch);
        }
    }

    private void markPreviewNode(Node n) {
        n.setMouseTransparent(true);
        if (n instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                markPreviewNode(c);
            }
        }
    }

    /**
     * Records the drag index, the PDF-relative press point and the annotation's position at press
     * time; the drag flag starts clear so a press alone is not an edit.
     */
    private void startAnnotationMove(int index, double screenX, double screenY) {
        moveAnnotationIndex = index;
        moveDirtyFlag = false;
        double[] p = toPdf(screenX, screenY);
        moveAnchorPdfX = p[0];
        moveAnchorPdfY = p[1];
        PageAnnotation a = session.getAnnotations().get(index);
        moveSnapX = a.getX();
        moveSnapY = a.getY();
    }

    private void applyAnnotationMoveDelta(double screenX, double screenY) {
        if (moveAnnotationIndex < 0) {
            return;
        }
        // Moves by the difference from the press point. Anchor (100, 200), snapshot (90, 190) and
        // pointer now at (110, 205) place the annotation at (100, 195).
        double[] cur = toPdf(screenX, screenY);
        double dx = cur[0] - moveAnchorPdfX;
        double dy = cur[1] - moveAnchorPdfY;
        if (Math.abs(dx) > 0.02 || Math.abs(dy) > 0.02) {
            moveDirtyFlag = true;
        }
        PageAnnotation a = session.getAnnotations().get(moveAnnotationIndex);
        a.setPosition(moveSnapX + dx, moveSnapY + dy);
    }

    private void onOverlayPress(MouseEvent ev) {
        // Only the primary button selects, drags or places text.
        if (ev.getButton() != MouseButton.PRIMARY) {
            return;
        }
        // Without editing permission a press just clears selection and drag, for either tool.
        if (!session.canEditAnnotations()) {
            moveAnnotationIndex = -1;
            selectedAnnotationIndex = -1;
            refreshAnnotationOverlay();
            return;
        }
        double[] pressPdf = toPdf(ev.getX(), ev.getY());
        // Hit-testing uses PDF-relative coordinates on the current page; findTopmost picks one
        // annotation when several overlap.
        OptionalInt hit = AnnotationHitTest.findTopmost(session.getAnnotations(), session.getCurrentPage(),
                pressPdf[0], pressPdf[1]);
        if (hit.isPresent()) {
            selectedAnnotationIndex = hit.getAsInt();
            syncingInspector = true;
            try {
                syncInspectorFromSelection();
            } finally {
                syncingInspector = false;
            }
            // A hit both selects and starts a drag with either tool, so text can be moved in Teks
            // mode as well.
            startAnnotationMove(hit.getAsInt(), ev.getX(), ev.getY());
            refreshAnnotationOverlay();
            return;
        }
        moveAnnotationIndex = -1;
        selectedAnnotationIndex = -1;
        // In Pilih mode a press on empty space only clears the selection.
        if (drawTool == DrawTool.SELECT) {
            refreshAnnotationOverlay();
            return;
        }
        if (drawTool == DrawTool.TEXT) {
            double[] p = toPdf(ev.getX(), ev.getY());
            // The new annotation takes the inspector's current text, font, size, colour and
            // opacity and is not selected; renderPage then re-renders the page and overlay.
            session.getAnnotations().add(PageAnnotation.text(session.getCurrentPage(), p[0], p[1],
                    textField.getText(), fontCombo.getValue(),
                    fontSize.getValue(), fillPicker.getValue(), opacitySlider.getValue()));
            markDirty();
            renderPage();
        }
    }

    private void onOverlayDrag(MouseEvent ev) {
        // Drags that did not begin on an annotation leave the index at -1 and do nothing.
        if (moveAnnotationIndex >= 0) {
            applyAnnotationMoveDelta(ev.getX(), ev.getY());
            refreshAnnotationOverlay();
            overlayRoot.setCursor(Cursor.CLOSED_HAND);
        }
    }

    private void onOverlayRelease(MouseEvent ev) {
        if (ev.getButton() != MouseButton.PRIMARY) {
            return;
        }
        if (!session.canEditAnnotations()) {
            moveAnnotationIndex = -1;
            moveDirtyFlag = false;
            return;
        }
        if (moveAnnotationIndex >= 0) {
            // The document is marked dirty only if the drag moved past the 0.02 threshold.
            if (moveDirtyFlag) {
                markDirty();
            }
            moveAnnotationIndex = -1;
            moveDirtyFlag = false;
            refreshAnnotationOverlay();
            updateScrollPannableAndCursor();
        }
    }

    private void savePdf() {
        // Checked here as well as through the disabled save button, so no write is attempted
        // without export permission.
        if (!session.canExportEditedCopy()) {
            Alert w = new Alert(Alert.AlertType.WARNING,
                    "Izin dokumen tidak mencakup mengekspor salinan dengan perubahan. Buka berkas dengan sandi owner jika Anda memilikinya.");
            w.initOwner(owner);
            w.showAndWait();
            return;
        }
        try {
            Path suggested = null;
            // The suggested name is placed next to the session's file path when it differs from
            // the original, otherwise next to the original; with no paths it falls back to
            // ~/Documents, or the home folder when that directory does not exist.
            if (session.getOriginalFilePath() != null) {
                Path base = session.getFilePath();
                if (base != null && !base.equals(session.getOriginalFilePath())) {
                    suggested = PdfSaveNaming.suggestNewCopyNextTo(session.getFilePath());
                } else {
                    suggested = PdfSaveNaming.suggestNewCopyNextTo(session.getOriginalFilePath());
                }
            } else if (session.getFilePath() != null) {
                suggested = PdfSaveNaming.suggestNewCopyNextTo(session.getFilePath());
            }
            if (suggested == null) {
                Path dir = Path.of(System.getProperty("user.home"), "Documents");
                if (!Files.isDirectory(dir)) {
                    dir = Path.of(System.getProperty("user.home"));
                }
                suggested = PdfSaveNaming.suggestUntitledIn(dir);
            }

            FileChooser ch = new FileChooser();
            ch.setTitle("Simpan salinan baru (berkas asli tidak ditimpa)");
            ch.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
            if (suggested.getParent() != null) {
                ch.setInitialDirectory(suggested.getParent().toFile());
            }
            ch.setInitialFileName(suggested.getFileName().toString());
            File f = ch.showSaveDialog(owner);
            if (f == null) {
                return;
            }
            Path target = f.toPath();
            // Adds ".pdf" when missing, compared case-insensitively: "report" becomes
            // "report.pdf", "a.PDF" is kept.
            if (!target.toString().toLowerCase().endsWith(".pdf")) {
                target = target.resolveSibling(target.getFileName() + ".pdf");
            }
            // Normalized absolute paths are compared, so a relative or dotted path that resolves
            // to the original file is refused too.
            if (session.getOriginalFilePath() != null
                    && target.toAbsolutePath().normalize()
                    .equals(session.getOriginalFilePath().toAbsolutePath().normalize())) {
                Alert w = new Alert(Alert.AlertType.WARNING,
                        "Tidak boleh menyimpan ke berkas asli. Pilih nama lain (mis. berakhiran -new.pdf).");
                w.initOwner(owner);
                w.showAndWait();
                return;
            }
            Path finalTarget = target;
            // Save, reload and bookkeeping run in one deferred block; a failure at any step shows
            // an error and leaves the dirty flag set.
            Platform.runLater(() -> {
                try {
                    session.save(finalTarget);
                    session.reloadDocumentAfterSave(finalTarget);
                    recent.touch(finalTarget);
                    clearDirty();
                    // Set before refreshAll so the trailing loader stays visible while the rebuilt
                    // strip loads its thumbnails.
                    thumbStripLoaderUntilIdle = true;
                    Alert ok = new Alert(Alert.AlertType.INFORMATION, "Disimpan sebagai salinan baru.");
                    ok.initOwner(owner);
                    ok.showAndWait();
                    // Runs after the info alert is closed, rebuilding the UI from the reloaded
                    // document.
                    refreshAll();
                } catch (Exception ex1) {
                    Alert err1 = new Alert(Alert.AlertType.ERROR, ex1.getMessage());
                    err1.initOwner(owner);
                    err1.showAndWait();
                }
            });
        } catch (Exception ex) {
            // Catches failures while building the suggestion or opening the chooser, before any
            // write.
            Alert err = new Alert(Alert.AlertType.ERROR, ex.getMessage());
            err.initOwner(owner);
            err.showAndWait();
        }
    }
}
