package com.valrenia.pdf;

import javafx.scene.paint.Color;

import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;

public final class PdfColorUtil {

    private PdfColorUtil() {}

    /**
     * Red, green and blue of the JavaFX color in DeviceRGB; opacity is left to the caller.
     */
    public static PDColor toPdColor(Color c) {
        return new PDColor(new float[] {(float) c.getRed(), (float) c.getGreen(), (float) c.getBlue()},
                PDDeviceRGB.INSTANCE);
    }
}
