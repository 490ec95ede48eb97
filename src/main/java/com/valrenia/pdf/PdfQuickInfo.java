/*
 * Opens a PDF only to count its pages, closes it at once, and returns -1 on any failure. An
 * encrypted file is retried once with an empty password, so a file that needs any other password
 * also gives -1.
 */
package com.valrenia.pdf;

import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public final class PdfQuickInfo {

    private PdfQuickInfo() {}

    public static int tryPageCount(Path path) {
        try (PDDocument pd = Loader.loadPDF(path.toFile())) {
            return pd.getNumberOfPages();
        } catch (InvalidPasswordException encrypted) {
            try (PDDocument pd = Loader.loadPDF(path.toFile(), "")) {
                return pd.getNumberOfPages();
            } catch (Exception ignored) {
                return -1;
            }
        } catch (Exception ignored) {
            return -1;
        }
    }
}
