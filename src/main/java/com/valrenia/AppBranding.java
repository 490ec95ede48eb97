/*
 * Holds the fixed demo window title; the class cannot be instantiated.
 */
package com.valrenia;

/** Branding copy. */
public final class AppBranding {
    public static final String DEMO_APP_TITLE = "TulisPDF Demo";

    private AppBranding() {}
}
