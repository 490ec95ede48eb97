/*
 * Holds one text overlay for a page: its position, string, font name, size, fill colour and
 * opacity. Instances are built only through the text factory, which fixes the kind and page index
 * and leaves every other field settable. PdfAnnotationWriter reads these values when saving, and
 * replaces a null colour, a non-positive opacity or null text with defaults there.
 */
package com.valrenia.model;

import javafx.scene.paint.Color;

public final class PageAnnotation {

    /**
     * kind and pageIndex are final, so moving an overlay to another page means building a new
     * instance.
     */
    private final AnnotationKind kind;
    private final int pageIndex;
    private double x;
    private double y;
    private String text;
    private String fontName;
    private double fontSize;
    private Color fillColor;
    private double opacity;

    /**
     * The only way to build an instance, since the constructor is private and sets just kind and
     * page; a null font name or colour is accepted here and defaulted later.
     */
    public static PageAnnotation text(int page, double x, double y, String text,
            String fontName, double fontSize, Color color, double opacity) {
        PageAnnotation a = new PageAnnotation(AnnotationKind.TEXT, page);
        a.x = x;
        a.y = y;
        a.text = text;
        a.fontName = fontName;
        a.fontSize = fontSize;
        a.fillColor = color;
        a.opacity = opacity;
        return a;
    }

    private PageAnnotation(AnnotationKind kind, int pageIndex) {
        this.kind = kind;
        this.pageIndex = pageIndex;
    }

    public AnnotationKind getKind() { return kind; }
    public int getPageIndex() { return pageIndex; }
    public double getX() { return x; }
    public double getY() { return y; }
    public String getText() { return text; }
    public String getFontName() { return fontName; }
    public double getFontSize() { return fontSize; }
    public Color getFillColor() { return fillColor; }
    public double getOpacity() { return opacity; }

    public void setText(String text) { this.text = text; }
    public void setFontName(String fontName) { this.fontName = fontName; }
    public void setFontSize(double fontSize) { this.fontSize = fontSize; }
    public void setFillColor(Color fillColor) { this.fillColor = fillColor; }
    public void setOpacity(double opacity) { this.opacity = opacity; }

    /**
     * x and y are the text start position relative to the page's visible box; PdfAnnotationWriter
     * adds the box origin when writing to the PDF.
     */
    public void setPosition(double x, double y) { this.x = x; this.y = y; }
}
