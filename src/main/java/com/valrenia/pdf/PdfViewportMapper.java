/*
 * Converts between three coordinate systems for a page: positions relative to the visible box,
 * absolute PDF user space with y pointing up, and pixels of the page rendered at a given scale.
 * The forward matrix replays scaling, rotation and a y-flip on a scratch Graphics2D. The reverse
 * path inverts that same matrix, so both directions stay consistent.
 */
package com.valrenia.pdf;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public final class PdfViewportMapper {

    private PdfViewportMapper() {}

    /**
     * Chooses the box the same way PdfPageCoords.visibleBox does: the crop box, else the media
     * box.
     */
    private static PDRectangle crop(PDPage page) {
        PDRectangle c = page.getCropBox();
        return c != null ? c : page.getMediaBox();
    }

    /**
     * Matrix from absolute PDF user space (y up) to raster pixels from
     * {@link org.apache.pdfbox.rendering.PDFRenderer#renderImage(int, float)}.
     */
    public static AffineTransform pdfAbsoluteToDevice(PDPage page, float scale) {
        PDRectangle box = crop(page);
        // The 1x1 scratch image only provides a Graphics2D for composing the transform; nothing is
        // drawn on it.
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scratch.createGraphics();
        try {
            g.scale(scale, scale);
            // For a rotated page, the drawing is shifted so that after rotation it lands in
            // positive pixel space; at 90 degrees a 600x800 pt box is shifted 800 in x before
            // rotating.
            int rot = page.getRotation();
            if (rot != 0) {
                float tx = 0f;
                float ty = 0f;
                switch (rot) {
                    case 90 -> tx = box.getHeight();
                    case 180 -> {
                        tx = box.getWidth();
                        ty = box.getHeight();
                    }
                    case 270 -> ty = box.getWidth();
                    default -> {}
                }
                g.translate(tx, ty);
                g.rotate(Math.toRadians(rot));
            }
            // Flips y and moves the box's lower-left corner to the origin. With scale 2 and no
            // rotation, the absolute point (llx, lly+10) maps to pixel (0, 2*(height-10)).
            g.translate(0, box.getHeight());
            g.scale(1, -1);
            g.translate(-box.getLowerLeftX(), -box.getLowerLeftY());
            return g.getTransform();
        } finally {
            g.dispose();
        }
    }

    /** Crop-box-relative coordinates → absolute PDF user space. */
    public static double[] relativeToAbsolute(PDPage page, double xr, double yr) {
        PDRectangle box = crop(page);
        return new double[] {box.getLowerLeftX() + xr, box.getLowerLeftY() + yr};
    }

    /**
     * Inverse of relativeToAbsolute: subtracts the box's lower-left corner.
     */
    public static double[] absoluteToRelative(PDPage page, double xa, double ya) {
        PDRectangle box = crop(page);
        return new double[] {xa - box.getLowerLeftX(), ya - box.getLowerLeftY()};
    }

    public static Point2D relativeToDevice(PDPage page, float scale, double xr, double yr) {
        AffineTransform tx = pdfAbsoluteToDevice(page, scale);
        double[] abs = relativeToAbsolute(page, xr, yr);
        return tx.transform(new Point2D.Double(abs[0], abs[1]), null);
    }

    /**
     * Maps a pixel position back to box-relative coordinates by inverting the forward matrix; a
     * matrix that cannot be inverted, as with scale 0, is rethrown as an unchecked exception.
     */
    public static double[] deviceToRelative(PDPage page, float scale, double mx, double my) {
        try {
            AffineTransform tx = pdfAbsoluteToDevice(page, scale);
            AffineTransform inv = tx.createInverse();
            Point2D p = inv.transform(new Point2D.Double(mx, my), null);
            return absoluteToRelative(page, p.getX(), p.getY());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Predicts the rendered image size: each side times scale is floored, with at least 1 pixel,
     * and the sides are swapped at 90 and 270 degrees. For example, 612x792 pt at scale 1.5 gives
     * 918x1188.
     */
    public static int[] expectedImageDimensions(PDPage page, float scale) {
        PDRectangle box = crop(page);
        float wPt = box.getWidth();
        float hPt = box.getHeight();
        int widthPx = (int) Math.max(Math.floor(wPt * scale), 1);
        int heightPx = (int) Math.max(Math.floor(hPt * scale), 1);
        int rot = page.getRotation();
        if (rot == 90 || rot == 270) {
            return new int[] {heightPx, widthPx};
        }
        return new int[] {widthPx, heightPx};
    }
}
