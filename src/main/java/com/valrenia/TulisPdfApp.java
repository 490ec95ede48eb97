/*
 * Runs the JavaFX window, which shows one screen at a time inside a root StackPane: the
 * recent-files dashboard or the editing workspace. Choosing a file on the dashboard starts
 * openPdfAsync. It loads the document on a background thread under a loading overlay and prompts
 * and retries when the load fails on a password. It rejects documents over the demo page limit;
 * otherwise it attaches the document to the single shared PdfSession and swaps in a WorkspacePane.
 * The workspace's home callback closes that session and rebuilds the dashboard, and stop closes it
 * on exit.
 */
package com.valrenia;

import com.valrenia.pdf.PdfSession;
import com.valrenia.pdf.RecentFilesStore;
import com.valrenia.ui.DashboardPane;
import com.valrenia.ui.PdfPasswordPromptDialog;
import com.valrenia.ui.WorkspacePane;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Optional;

import javafx.application.Application;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/** JavaFX entry: dashboard → PDFBox-backed workspace. */
public class TulisPdfApp extends Application {

    /** Demo: open at most this many pages. */
    private static final int DEMO_MAX_PAGES = 2;

    /**
     * One session lives for the whole application, and every opened document is attached to it
     * rather than to a new instance. The workspace's home callback therefore closes it before the
     * dashboard returns.
     */
    private final PdfSession session = new PdfSession();
    private final RecentFilesStore recentFiles = new RecentFilesStore();

    @Override
    public void start(Stage stage) {
        StartupDiagnostics.appendBootLog("JavaFX start(Stage) entered");
        try {
            startUi(stage);
        } catch (Throwable t) {
            StartupDiagnostics.reportFxFailure("TulisPDF failed to open the main window.", t);
            if (t instanceof RuntimeException re) {
                throw re;
            }
            throw new RuntimeException(t);
        }
    }

    private void startUi(Stage stage) {
        stage.setTitle(AppBranding.DEMO_APP_TITLE);
        applyStageIcons(stage);

        StackPane root = new StackPane();
        // Builds a fresh dashboard each time it runs and replaces whatever the root holds.
        // refreshRecents fills in the current recent list before it is shown.
        Runnable goHome = () -> {
            DashboardPane dash = new DashboardPane(stage, recentFiles, path -> openPdf(stage, root, path));
            dash.refreshRecents();
            root.getChildren().setAll(dash);
        };

        goHome.run();

        Scene scene = new Scene(root, 1280, 800);
        URL css = getClass().getResource("/styles/app.css");
        if (css != null) {
            scene.getStylesheets().add(css.toExternalForm());
        }
        stage.setScene(scene);
        // The screen is the first child because the loading overlay is only added on top of it. If
        // that screen is a workspace and the user declines to discard unsaved changes, consuming
        // the event cancels the close.
        stage.setOnCloseRequest(ev -> {
            if (!root.getChildren().isEmpty()) {
                Object first = root.getChildren().get(0);
                if (first instanceof WorkspacePane w && !w.confirmDiscardUnsaved()) {
                    ev.consume();
                }
            }
        });
        stage.show();
    }

    @Override
    public void stop() throws Exception {
        // Close errors are ignored so shutdown still reaches super.stop.
        try {
            session.close();
        } catch (Exception ignored) {
            // ignore
        }
        super.stop();
    }

    private void openPdf(Stage stage, StackPane root, Path path) {
        openPdfAsync(stage, root, path, null);
    }

    /**
     * Loads the document off the FX thread, then attaches session and switches to the workspace.
     * On invalid/missing password, prompts the user and reloads with their input.
     */
    private void openPdfAsync(Stage stage, StackPane root, Path path, String passwordOrNull) {
        // Added on top of the current screen, so the dashboard stays underneath and remains the
        // first child while loading. Both handlers below remove it before doing anything else.
        StackPane loadingOverlay = createPdfLoadingOverlay();
        root.getChildren().add(loadingOverlay);

        Task<PDDocument> task = new Task<>() {
            @Override
            protected PDDocument call() throws IOException {
                // A null password marks a first attempt, which uses the password-less overload.
                if (passwordOrNull == null) {
                    return PdfSession.loadPdfDocument(path);
                }
                return PdfSession.loadPdfDocument(path, passwordOrNull);
            }
        };

        // Task runs this on the FX thread once call returns, so changing the scene graph here is
        // allowed.
        task.setOnSucceeded(ev -> {
            root.getChildren().remove(loadingOverlay);
            PDDocument doc = task.getValue();
            // The page check happens after the full load. For example, a three-page file exceeds
            // the limit of two, so it is closed and the user stays on the dashboard, while a
            // two-page file goes on.
            if (doc.getNumberOfPages() > DEMO_MAX_PAGES) {
                try {
                    doc.close();
                } catch (Exception ignored) {
                    // ignore
                }
                Alert a = new Alert(Alert.AlertType.INFORMATION,
                        "Versi demo hanya mendukung PDF hingga " + DEMO_MAX_PAGES + " halaman.");
                a.initOwner(stage);
                a.showAndWait();
                return;
            }
            // If attaching fails, the document was never handed to the session, so it is closed
            // here so it does not stay open.
            try {
                session.attachOpenedDocument(path, doc, passwordOrNull);
            } catch (IOException ex) {
                try {
                    doc.close();
                } catch (IOException ignored) {
                    // ignore
                }
                Alert err = new Alert(Alert.AlertType.ERROR, ex.getMessage());
                err.initOwner(stage);
                err.showAndWait();
                return;
            }
            // Recorded only after a successful attach, so rejected or failing files never reach
            // the recent list.
            recentFiles.touch(path);
            WorkspacePane workspace = new WorkspacePane(stage, session, recentFiles,
                    () -> {
                        try {
                            session.close();
                        } catch (Exception ignored) {
                            // ignore
                        }
                        DashboardPane dash = new DashboardPane(stage, recentFiles, p -> openPdf(stage, root, p));
                        dash.refreshRecents();
                        root.getChildren().setAll(dash);
                    });
            workspace.refreshAll();
            root.getChildren().setAll(workspace);
        });

        task.setOnFailed(ev -> {
            root.getChildren().remove(loadingOverlay);
            Throwable t = task.getException();
            // A password error anywhere in the cause chain leads to the prompt. The reason
            // separates a first attempt with no password from a retry whose supplied password was
            // rejected.
            if (findInvalidPassword(t) != null) {
                PdfPasswordPromptDialog.Reason reason = passwordOrNull == null
                        ? PdfPasswordPromptDialog.Reason.NEED_PASSWORD
                        : PdfPasswordPromptDialog.Reason.WRONG_PASSWORD;
                Optional<String> pwd = PdfPasswordPromptDialog.showAndWait(stage, path, reason);
                // Each accepted password starts a new load with it, so the user can retry until
                // they cancel, which ends the attempt with no further message.
                pwd.ifPresent(s -> openPdfAsync(stage, root, path, s));
            } else {
                // Falls back to a fixed message when the exception or its message is missing.
                String msg = t != null && t.getMessage() != null ? t.getMessage() : "Gagal membuka PDF.";
                Alert err = new Alert(Alert.AlertType.ERROR, msg);
                err.initOwner(stage);
                err.showAndWait();
            }
        });

        // A plain thread runs the task; the handlers above already bring the results back to the
        // FX thread.
        new Thread(task, "pdf-open").start();
    }

    /**
     * The veil stretches over the whole root to dim it, while the box keeps its preferred size and
     * sits centered on top.
     */
    private static StackPane createPdfLoadingOverlay() {
        Region veil = new Region();
        veil.setStyle("-fx-background-color: rgba(0,0,0,0.42);");
        veil.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        ProgressIndicator pi = new ProgressIndicator();
        pi.setPrefSize(72, 72);
        Label lbl = new Label("Membuka PDF…");
        lbl.setStyle("-fx-text-fill: white; -fx-font-size: 14px;");
        VBox box = new VBox(12, pi, lbl);
        box.setAlignment(Pos.CENTER);
        box.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        StackPane overlay = new StackPane();
        overlay.getChildren().addAll(veil, box);
        overlay.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        return overlay;
    }

    /**
     * Follows getCause links from the outer throwable inward and returns the first
     * InvalidPasswordException. It returns null if the chain has none, including for a null
     * argument.
     */
    private static InvalidPasswordException findInvalidPassword(Throwable t) {
        while (t != null) {
            if (t instanceof InvalidPasswordException ipe) {
                return ipe;
            }
            t = t.getCause();
        }
        return null;
    }

    /**
     * Adds a small and a large icon so the platform can pick a size; an icon missing from the
     * classpath is skipped without error. The false argument loads each image synchronously.
     */
    private static void applyStageIcons(Stage stage) {
        URL u32 = TulisPdfApp.class.getResource("/icons/tulisPDF32.png");
        if (u32 != null) {
            stage.getIcons().add(new Image(u32.toExternalForm(), false));
        }
        URL u256 = TulisPdfApp.class.getResource("/icons/tulisPDF256.png");
        if (u256 != null) {
            stage.getIcons().add(new Image(u256.toExternalForm(), false));
        }
    }
}
