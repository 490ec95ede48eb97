package com.valrenia;

import javafx.application.Application;

/**
 * Plain {@code main} entry for the fat JAR / IDE.
 *
 * <p>Logs boot diagnostics before JavaFX starts; on failure, details go to stderr
 * (and {@code tulispdf-startup.log} when file logging is enabled) and a Swing dialog is shown.
 */
public final class TulisPdfAppLauncher {

    public static void main(String[] args) {
        // Environment details are logged before JavaFX is touched, so they are recorded even if
        // launch fails.
        StartupDiagnostics.appendBootLog("TulisPdfAppLauncher main() entered (pre-JavaFX)");
        StartupDiagnostics.appendBootLog("java.version=" + System.getProperty("java.version")
                + " java.home=" + System.getProperty("java.home"));
        StartupDiagnostics.appendBootLog("os.name=" + System.getProperty("os.name")
                + " user.dir=" + System.getProperty("user.dir"));

        // Installed before launch so uncaught errors on any thread, including the FX thread, are
        // reported.
        StartupDiagnostics.installDefaultUncaughtHandler();

        try {
            StartupDiagnostics.appendBootLog("calling Application.launch(TulisPdfApp.class)");
            // Blocks until the application exits. Only a thrown failure leads to the report and
            // exit code 1.
            Application.launch(TulisPdfApp.class, args);
            StartupDiagnostics.appendBootLog("Application.launch returned (unexpected for FX)");
        } catch (Throwable t) {
            StartupDiagnostics.reportFxFailure("TulisPDF could not start JavaFX.", t);
            System.exit(1);
        }
    }
}
