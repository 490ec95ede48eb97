/*
 * Converts an AWT BufferedImage into a new JavaFX Image for display, and returns null for null.
 */
package com.valrenia.pdf;

import java.awt.image.BufferedImage;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

public final class FxImageUtil {

    private FxImageUtil() {}

    public static Image toFxImage(BufferedImage bi) {
        if (bi == null) {
            return null;
        }
        return SwingFXUtils.toFXImage(bi, null);
    }
}
