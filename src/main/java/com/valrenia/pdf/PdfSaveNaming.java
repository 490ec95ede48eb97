/*
 * Proposes file names for saving that do not clash with existing files. One method gives a copy
 * beside the original ending in -new.pdf, the other an Untitled-new.pdf in a folder; each numbers
 * from (1) upward while the candidate exists.
 */
package com.valrenia.pdf;

import java.nio.file.Files;
import java.nio.file.Path;

public final class PdfSaveNaming {

    private PdfSaveNaming() {}

    /**
     * Returns null without a path or a parent folder. Example: report.v2.pdf gives
     * report.v2-new.pdf, then report.v2-new(1).pdf if that exists.
     */
    public static Path suggestNewCopyNextTo(Path original) {
        if (original == null) {
            return null;
        }
        Path parent = original.getParent();
        if (parent == null) {
            return null;
        }
        String name = original.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // A name without a dot, or whose only dot is its first character, keeps the whole name as
        // its stem.
        String stem = dot > 0 ? name.substring(0, dot) : name;
        // The extension is always .pdf, whatever the original had.
        String ext = ".pdf";
        String base = stem + "-new";
        Path candidate = parent.resolve(base + ext);
        int n = 1;
        while (Files.exists(candidate)) {
            candidate = parent.resolve(base + "(" + n + ")" + ext);
            n++;
        }
        return candidate;
    }

    public static Path suggestUntitledIn(Path directory) {
        if (directory == null) {
            return null;
        }
        Path candidate = directory.resolve("Untitled-new.pdf");
        int n = 1;
        while (Files.exists(candidate)) {
            candidate = directory.resolve("Untitled-new(" + n + ").pdf");
            n++;
        }
        return candidate;
    }
}
