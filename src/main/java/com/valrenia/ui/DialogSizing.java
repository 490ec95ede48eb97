package com.valrenia.ui;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.Region;

/**
 * Mengatur proporsi tinggi header vs isi dialog.
 *
 * <p>Strategi: hitung rasio tinggi header dari total tinggi dialog, batasi tinggi konten agar ada ruang untuk blok header,
 * lalu kunci {@code min/pref/max} tinggi header.
 */
public final class DialogSizing {

    /** Perkiraan tinggi bar tombol OK/Batal di bawah konten (px). */
    private static final double BUTTON_BAR_RESERVE = 56.0;

    private static final double MIN_DIALOG_HEIGHT_FOR_RATIO = 168.0;

    private DialogSizing() {}

    /**
     * Aktifkan layout ber-rasio header pada {@link DialogPane}. Sebaiknya dipanggil setelah {@code setContent} dan sebelum {@code showAndWait}.
     *
     * @param pane halaman isi dialog
     * @param headerFraction proporsi tinggi (0–1) untuk blok judul/instruksi, mis. {@code 0.22}
     */
    public static void bindHeaderBodyRatio(DialogPane pane, double headerFraction) {
        // The ratio is reapplied on every resize. The deferred first pass runs after layout, once
        // the pane has a real height.
        Runnable apply = () -> applyRatio(pane, headerFraction);
        pane.heightProperty().addListener((o, a, n) -> apply.run());
        pane.widthProperty().addListener((o, a, n) -> apply.run());
        Platform.runLater(apply);
    }

    private static void applyRatio(DialogPane pane, double hf) {
        double h = pane.getHeight();
        // Nothing is changed while the dialog is still shorter than MIN_DIALOG_HEIGHT_FOR_RATIO,
        // for example before its first layout.
        if (h < MIN_DIALOG_HEIGHT_FOR_RATIO) {
            return;
        }
        // The fraction is clamped to 0.12–0.45 whatever the caller passes.
        hf = Math.min(0.45, Math.max(0.12, hf));
        Node headerNode = pane.lookup(".header-panel");
        Node contentNode = pane.lookup(".content");

        // For example, with h = 300 and hf = 0.2, headH is 60 and rawContent is 300 − 60 − 56 − 8
        // = 176.
        double headH = h * hf;
        double rawContent = h - headH - BUTTON_BAR_RESERVE - 8.0;
        if (rawContent < 28) {
            return;
        }

        if (headerNode instanceof Region header) {
            header.setManaged(true);
            header.setVisible(true);
            // Setting a bound JavaFX property throws, so any bindings are released first.
            header.minHeightProperty().unbind();
            header.prefHeightProperty().unbind();
            header.maxHeightProperty().unbind();
            header.setMinHeight(headH);
            header.setPrefHeight(headH);
            header.setMaxHeight(headH);
        }
        if (contentNode instanceof Region content) {
            // The content is held between 28 px and 72% of the dialog height; in the example above
            // it is 176.
            double ch = Math.max(28, Math.min(rawContent, h * 0.72));
            content.setMinHeight(ch);
            content.setPrefHeight(ch);
        }
    }
}
