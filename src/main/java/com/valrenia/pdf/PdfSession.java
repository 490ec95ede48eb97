/*
 * Owns a single open PDFBox document together with its renderer, current page index, pending text
 * overlays, and the paths and password it was opened with. Each loading method closes the previous
 * document first and resets the page and the overlays. save burns the overlays into the document
 * and writes through a temporary file to a target that must differ from the opened file; filePath
 * then points at that target. Permission checks read the document's encryption access rights to
 * gate editing and export.
 */
package com.valrenia.pdf;

import com.valrenia.model.PageAnnotation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

public final class PdfSession {

    private PDDocument document;
    private PDFRenderer renderer;
    /**
     * Path the document was opened from; it is null for a new empty document, and save refuses to
     * write to it.
     */
    private Path originalFilePath;
    /** Current save target (may differ from {@link #originalFilePath} after a save). */
    private Path filePath;
    /**
     * Overlays waiting to be drawn by save; the same list is handed out by getAnnotations and
     * cleared on every load, newEmpty and close.
     */
    private final List<PageAnnotation> annotations = new ArrayList<>();
    private int currentPage;
    /**
     * Password used at open, kept so reloads can reopen an encrypted file; null means open without
     * a password.
     */
    private String openPassword;

    /**
     * Stores the normalised absolute path as both original and target. If loadPDF throws, the
     * previous document is already closed and document stays null while the paths remain set.
     */
    public void load(Path path) throws IOException {
        close();
        Path abs = path.toAbsolutePath().normalize();
        originalFilePath = abs;
        filePath = abs;
        openPassword = null;
        document = Loader.loadPDF(path.toFile());
        finishLoadAfterOpen();
    }

    public void load(Path path, String password) throws IOException {
        close();
        Path abs = path.toAbsolutePath().normalize();
        originalFilePath = abs;
        filePath = abs;
        // A null password is treated as empty, and the stored value is what later reloads use.
        String p = password == null ? "" : password;
        openPassword = p;
        document = Loader.loadPDF(path.toFile(), p);
        finishLoadAfterOpen();
    }

    private void finishLoadAfterOpen() {
        renderer = new PDFRenderer(document);
        currentPage = 0;
        annotations.clear();
    }

    /**
     * Adopts a document the caller has already opened, for example through loadPdfDocument; the
     * session closes it on the next load or close.
     */
    public void attachOpenedDocument(Path path, PDDocument document, String passwordUsedOrNull)
            throws IOException {
        close();
        Path abs = path.toAbsolutePath().normalize();
        originalFilePath = abs;
        filePath = abs;
        openPassword = passwordUsedOrNull;
        this.document = document;
        finishLoadAfterOpen();
    }

    /**
     * Tries without a password, then once with an empty one; if that also fails, the first
     * exception is rethrown, and other load failures propagate unchanged.
     */
    public static PDDocument loadPdfDocument(Path path) throws IOException {
        try {
            return Loader.loadPDF(path.toFile());
        } catch (InvalidPasswordException e) {
            try {
                return Loader.loadPDF(path.toFile(), "");
            } catch (InvalidPasswordException e2) {
                throw e;
            }
        }
    }

    public static PDDocument loadPdfDocument(Path path, String password) throws IOException {
        return Loader.loadPDF(path.toFile(), password == null ? "" : password);
    }

    /**
     * Reopens from originalFilePath when one is set, using the stored password, and uses the saved
     * copy only when no original path exists. In either case filePath becomes the saved copy, and
     * overlays are not cleared.
     */
    public void reloadDocumentAfterSave(Path savedCopy) throws IOException {
        if (document != null) {
            document.close();
            document = null;
            renderer = null;
        }
        Path absSaved = savedCopy.toAbsolutePath().normalize();
        Path loadPath = absSaved;
        if (originalFilePath != null) {
            loadPath = originalFilePath.toAbsolutePath().normalize();
        }
        document = loadPdfFromPath(loadPath);
        renderer = new PDFRenderer(document);
        filePath = absSaved;
        // Clamps the page to the reloaded document, so page 7 on a 3-page result becomes 2.
        currentPage = Math.min(currentPage, Math.max(0, document.getNumberOfPages() - 1));
    }

    /**
     * Builds a one-page document with no paths, so saveCurrent does nothing until setFilePath
     * gives it a target.
     */
    public void newEmpty() throws IOException {
        close();
        originalFilePath = null;
        filePath = null;
        document = new PDDocument();
        document.addPage(new PDPage());
        renderer = new PDFRenderer(document);
        currentPage = 0;
        annotations.clear();
        openPassword = null;
    }

    /**
     * Any stored password is passed as is; otherwise the plain load is used.
     */
    private PDDocument loadPdfFromPath(Path loadPath) throws IOException {
        if (openPassword != null) {
            return Loader.loadPDF(loadPath.toFile(), openPassword);
        }
        return Loader.loadPDF(loadPath.toFile());
    }

    /** True when the document is unencrypted or was opened with owner permission. */
    public boolean openedWithOwnerAccess() {
        if (document == null) {
            return false;
        }
        if (!document.isEncrypted()) {
            return true;
        }
        return document.getCurrentAccessPermission().isOwnerPermission();
    }

    /** Text overlays / annotation editing. */
    public boolean canEditAnnotations() {
        if (document == null) {
            return false;
        }
        if (!document.isEncrypted()) {
            return true;
        }
        AccessPermission ap = document.getCurrentAccessPermission();
        return ap.isOwnerPermission() || ap.canModifyAnnotations();
    }

    /** Content changes: encrypted docs need owner or modify permission. */
    public boolean canModifyPdfContent() {
        if (document == null) {
            return false;
        }
        if (!document.isEncrypted()) {
            return true;
        }
        AccessPermission ap = document.getCurrentAccessPermission();
        return ap.isOwnerPermission() || ap.canModify();
    }

    /** Page assembly: encrypted docs need owner or assemble permission. */
    public boolean canAssemblePdf() {
        if (document == null) {
            return false;
        }
        if (!document.isEncrypted()) {
            return true;
        }
        AccessPermission ap = document.getCurrentAccessPermission();
        return ap.isOwnerPermission() || ap.canAssembleDocument();
    }

    /** Same gate as {@link #save(Path)}. */
    public boolean canExportEditedCopy() {
        return canEditAnnotations() || canModifyPdfContent();
    }

    public boolean hasDocument() {
        return document != null;
    }

    public PDDocument getDocument() {
        return document;
    }

    public PDFRenderer getRenderer() {
        return renderer;
    }

    public Path getFilePath() {
        return filePath;
    }

    /** Prefers the originally opened path. */
    public Path getViewerFilePath() {
        if (originalFilePath != null) {
            return originalFilePath;
        }
        return filePath;
    }

    public Path getOriginalFilePath() {
        return originalFilePath;
    }

    public void setFilePath(Path filePath) {
        this.filePath = filePath;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        if (document == null) {
            return;
        }
        // Clamps the index into 0..pageCount-1: -2 becomes 0, and 10 on a 4-page document becomes
        // 3. With no document the call is ignored.
        this.currentPage = Math.max(0, Math.min(document.getNumberOfPages() - 1, currentPage));
    }

    public int getPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    /**
     * Hands out the live list, so changes made through it are what save draws.
     */
    public List<PageAnnotation> getAnnotations() {
        return annotations;
    }

    public void save(Path target) throws IOException {
        if (document == null) {
            return;
        }
        if (!canExportEditedCopy()) {
            throw new IOException(
                    "Izin dokumen tidak mencakup mengekspor salinan dengan perubahan. "
                    + "Buka dengan sandi owner jika Anda memilikinya.");
        }
        // Both sides are normalised absolute paths, so a relative or dotted spelling of the
        // original is also rejected.
        Path absTarget = target.toAbsolutePath().normalize();
        if (originalFilePath != null
                && absTarget.equals(originalFilePath.toAbsolutePath().normalize())) {
            throw new IOException(
                    "Menyimpan ke berkas asli tidak diizinkan. Pilih nama baru (mis. berakhiran -new.pdf).");
        }

        // Overlays are drawn into the in-memory document itself before any file is written, and
        // the list is left unchanged.
        PdfAnnotationWriter.apply(document, annotations);

        // Encryption is stripped from the written copy; on a write failure the flag is set back so
        // the document stays as it was.
        boolean hadEncryption = document.isEncrypted();
        if (hadEncryption) {
            document.setAllSecurityToBeRemoved(true);
        }
        // Writing to a temporary file first means the target is replaced only after a whole file
        // has been saved; the temporary file is deleted in every case.
        Path temp = Files.createTempFile("tulispdf-save-", ".pdf");
        try {
            document.save(temp.toFile());
            Path parent = absTarget.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.copy(temp, absTarget, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            if (hadEncryption) {
                document.setAllSecurityToBeRemoved(false);
            }
            throw e;
        } finally {
            Files.deleteIfExists(temp);
        }
        // Reached only on success, so filePath keeps its old value when saving fails.
        filePath = absTarget;
    }

    /**
     * Does nothing without a document or a target; right after a load, filePath still equals the
     * opened file, so save rejects it.
     */
    public void saveCurrent() throws IOException {
        if (document == null) {
            return;
        }
        if (filePath == null) {
            return;
        }
        save(filePath);
    }

    /**
     * Resets everything except currentPage; a second call only clears fields again, because
     * document is nulled after closing.
     */
    public void close() throws IOException {
        if (document != null) {
            document.close();
            document = null;
            renderer = null;
        }
        originalFilePath = null;
        filePath = null;
        annotations.clear();
        openPassword = null;
    }

    /**
     * Prefers the opened file's name, then the save target's name, and otherwise returns a fixed
     * Untitled.pdf.
     */
    public String displayName() {
        if (originalFilePath != null) {
            return originalFilePath.getFileName().toString();
        }
        if (filePath == null) {
            return "Untitled.pdf";
        }
        return filePath.getFileName().toString();
    }
}
