/*
 * Shows a modal password prompt for an encrypted PDF and returns the typed text, or empty when
 * cancelled. The Reason value only changes the header text, so the same dialog serves both the
 * first prompt and the retry after a wrong password.
 */
package com.valrenia.ui;

import java.nio.file.Path;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

/** Dialog input sandi pembuka PDF. */
public final class PdfPasswordPromptDialog {

    public enum Reason {
        NEED_PASSWORD,
        WRONG_PASSWORD
    }

    private PdfPasswordPromptDialog() {}

    /** @return sandi yang diisi atau empty bila dibatalkan */
    public static Optional<String> showAndWait(Window owner, Path path) {
        // Defaults to the first-attempt wording.
        return showAndWait(owner, path, Reason.NEED_PASSWORD);
    }

    public static Optional<String> showAndWait(Window owner, Path path, Reason reason) {
        Dialog<String> d = new Dialog<>();
        d.initOwner(owner);
        d.setTitle("PDF terenkripsi");
        if (reason == Reason.WRONG_PASSWORD) {
            d.setHeaderText("Sandi tidak benar. Coba lagi dengan sandi user atau owner.");
        } else {
            d.setHeaderText(
                    "Berkas ini terenkripsi dan memerlukan sandi untuk dibuka. Masukkan sandi user atau owner (sama seperti saat membuka di pembaca PDF lain).");
        }
        // The normalized absolute path tells the user which file is asking. A null path leaves the
        // label blank.
        Label hint = new Label(path != null ? path.toAbsolutePath().normalize().toString() : "");
        hint.setWrapText(true);
        hint.setMaxWidth(480);
        hint.getStyleClass().add("muted");

        PasswordField pf = new PasswordField();
        pf.setPromptText("Sandi pembuka (user atau owner)");

        GridPane g = new GridPane();
        g.setHgap(8);
        g.setVgap(8);
        g.setPadding(new Insets(8));
        g.add(hint, 0, 0);
        g.add(new Label("Sandi"), 0, 1);
        g.add(pf, 0, 2);

        d.getDialogPane().setContent(g);
        d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Called after setContent and before showAndWait, so the header fraction is applied once
        // the pane is laid out.
        DialogSizing.bindHeaderBodyRatio(d.getDialogPane(), 0.22);
        // Focus is requested only after the window shows, so typing goes straight into the field.
        d.setOnShown(ev -> pf.requestFocus());
        // On OK the field text is returned, which may be an empty string. Cancel or closing maps
        // to null, which Dialog turns into an empty Optional.
        d.setResultConverter(btn -> btn == ButtonType.OK ? pf.getText() : null);
        Optional<String> res = d.showAndWait();
        return res.map(s -> s == null ? "" : s);
    }
}
