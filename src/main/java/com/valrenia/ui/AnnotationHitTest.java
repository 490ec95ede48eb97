/*
 * Finds which text annotation on a given page lies under a point in PDF coordinates and returns
 * its list index, or empty when none matches.
 */
package com.valrenia.ui;

import com.valrenia.model.AnnotationKind;
import com.valrenia.model.PageAnnotation;

import java.util.List;
import java.util.OptionalInt;

/** Hit test indeks anotasi teks di daftar. */
public final class AnnotationHitTest {

    private AnnotationHitTest() {}

    /**
     * @return indeks anotasi yang "mengenai" titik PDF, atau empty
     */
    public static OptionalInt findTopmost(List<PageAnnotation> annotations, int pageIndex, double pdfX, double pdfY) {
        // Scanning from the end lets later list entries win over earlier ones that overlap the
        // same point; non-TEXT kinds are never hit.
        for (int i = annotations.size() - 1; i >= 0; i--) {
            PageAnnotation a = annotations.get(i);
            if (a.getPageIndex() != pageIndex) {
                continue;
            }
            if (a.getKind() == AnnotationKind.TEXT && hitsText(a, pdfX, pdfY)) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    private static boolean hitsText(PageAnnotation a, double px, double py) {
        // Tolerances grow with the font and text length. For example, font 12 with "Hello" gives
        // tolY = max(6, 7.2) = 7.2 and tolX = max(24, 21) = 24; null text gives tolX = 40.
        double tolY = Math.max(6.0, a.getFontSize() * 0.6);
        double tolX = Math.max(24.0, a.getText() != null ? a.getText().length() * a.getFontSize() * 0.35 : 40.0);
        return Math.abs(px - a.getX()) < tolX && Math.abs(py - a.getY()) < tolY;
    }
}
