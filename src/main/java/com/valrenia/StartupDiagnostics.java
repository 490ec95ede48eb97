/*
 * Reports launch progress and fatal errors so they surface without a development console. Every
 * message goes to stderr. Only when the system property below reads as true does appendBootLog
 * also append timestamped lines to several candidate files, and reportFxFailure overwrite a
 * startup log in several folders. reportFxFailure then tries a Swing error dialog, and
 * installDefaultUncaughtHandler routes through it the uncaught throwables of threads that have no
 * handler of their own. All methods are static and share no state beyond that system property,
 * which is read again on each check.
 */
package com.valrenia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Centralized boot diagnostics so launch failures are visible without an IDE
 * console.
 *
 * <p>Boot-log file is <strong>opt-in</strong> (default: disabled); otherwise output goes to {@code stderr}.
 * Enable with: {@code -Dtulispdf.boot.log.file=true}
 */
final class StartupDiagnostics {

    private static final String PROP_FILE_LOG = "tulispdf.boot.log.file";

    /**
     * Read on every call, so setting the property at runtime takes effect. Boolean.parseBoolean is
     * true only for "true" in any letter case, so a missing or different value leaves file logging
     * off.
     */
    private static boolean isFileLogEnabled() {
        return Boolean.parseBoolean(System.getProperty(PROP_FILE_LOG, "false"));
    }

    private StartupDiagnostics() {
    }

    /**
     * Replaces the JVM-wide default handler, so it catches throwables on any thread without its
     * own handler. ThreadDeath is skipped so a deliberately stopped thread raises no error dialog.
     * The report, including the modal dialog, runs on the failing thread.
     */
    static void installDefaultUncaughtHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, t) -> {
            if (t instanceof ThreadDeath) {
                return;
            }
            reportFxFailure("Unhandled error in " + thread.getName(), t);
        });
    }

    static void appendBootLog(String line) {
        System.err.println("[TulisPDF] " + line);
        // The console line above is printed regardless; the file part below is skipped unless
        // enabled.
        if (!isFileLogEnabled()) {
            return;
        }
        String msg = Instant.now() + " " + line + System.lineSeparator();
        List<Path> targets = bootLogTargets();
        // Counts successful writes. The line goes to every target that accepts it, not just the
        // first, and the warning below is printed only when none did.
        int ok = 0;
        for (Path p : targets) {
            if (tryWriteLine(p, msg)) {
                ok++;
            }
        }
        if (ok == 0) {
            System.err.println("[TulisPDF] FAILED to write boot log to any path; tried " + targets.size()
                    + " locations");
        }
    }

    /**
     * Three fixed candidates come from the working, temp and home directories. Up to two more are
     * added when LOCALAPPDATA and PUBLIC are set and non-blank, giving three to five paths in this
     * order.
     */
    private static List<Path> bootLogTargets() {
        List<Path> out = new ArrayList<>(8);
        out.add(Path.of(System.getProperty("user.dir"), "tulispdf-boot.log"));
        out.add(Path.of(System.getProperty("java.io.tmpdir"), "tulispdf-boot.log"));
        out.add(Path.of(System.getProperty("user.home"), "tulispdf-boot.log"));
        String local = System.getenv("LOCALAPPDATA");
        if (local != null && !local.isBlank()) {
            out.add(Path.of(local, "TulisPDF", "boot.log"));
        }
        String publicFolder = System.getenv("PUBLIC");
        if (publicFolder != null && !publicFolder.isBlank()) {
            out.add(Path.of(publicFolder, "tulispdf-boot.log"));
        }
        return out;
    }

    private static boolean tryWriteLine(Path p, String msg) {
        try {
            Path parent = p.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // CREATE with APPEND keeps lines from earlier launches and creates the file on the
            // first one.
            Files.writeString(p, msg, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return true;
        } catch (Exception e1) {
            // Second attempt through java.io when the NIO write throws. The mkdirs result is not
            // checked, so a directory that could not be made surfaces as an exception from the
            // stream instead.
            try {
                File f = p.toFile();
                File par = f.getParentFile();
                if (par != null) {
                    par.mkdirs();
                }
                try (FileOutputStream fos = new FileOutputStream(f, true)) {
                    fos.write(msg.getBytes(StandardCharsets.UTF_8));
                    // Forces the bytes to disk so the line survives if the process dies right
                    // after.
                    fos.getFD().sync();
                }
                return true;
            } catch (Exception e2) {
                // Both exceptions are printed so the cause of each attempt is visible.
                System.err.println("[TulisPDF] log write failed: " + p + " — " + e1 + " / " + e2);
                return false;
            }
        }
    }

    /**
     * Prints the trace to stderr first, so the details exist even if every later step fails.
     */
    static void reportFxFailure(String title, Throwable t) {
        t.printStackTrace();
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String body = sw.toString();
        String hint = "";
        // Adds a platform hint when native library loading failed. That case is detected by an
        // UnsatisfiedLinkError or by a message containing "glass".
        if (t instanceof UnsatisfiedLinkError
                || (t.getMessage() != null && t.getMessage().contains("glass"))) {
            hint = "\n\nIf this is Windows, install or run the build that was produced on Windows (the fat JAR"
                    + " must contain JavaFX native libraries for Windows, not macOS/Linux).";
        }
        String full = Instant.now() + "\n" + title + "\n\n" + body + hint + "\n";

        Path logCwd = Path.of(System.getProperty("user.dir"), "tulispdf-startup.log");
        Path logTmp = Path.of(System.getProperty("java.io.tmpdir"), "tulispdf-startup.log");

        if (isFileLogEnabled()) {
            for (Path log : List.of(logCwd, logTmp, Path.of(System.getProperty("user.home"), "tulispdf-startup.log"))) {
                try {
                    Path parent = log.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }
                    // Without open options writeString truncates, so each report replaces the
                    // previous one in that location. A failure in one location just moves on to
                    // the next.
                    Files.writeString(log, full, StandardCharsets.UTF_8);
                } catch (Exception ignored) {
                    // try next
                }
            }
            String local = System.getenv("LOCALAPPDATA");
            if (local != null && !local.isBlank()) {
                try {
                    Path logLocal = Path.of(local, "TulisPDF", "startup.log");
                    Files.createDirectories(logLocal.getParent());
                    Files.writeString(logLocal, full, StandardCharsets.UTF_8);
                } catch (Exception ignored) {
                    // ignore
                }
            }

            // Only the working-directory and temp paths are named here, though more locations were
            // attempted.
            System.err.println(title + " — details written to: " + logCwd.toAbsolutePath() + ", "
                    + logTmp.toAbsolutePath());
        } else {
            System.err.println(title + " — details above (file logging disabled; use -Dtulispdf.boot.log.file=true to enable).");
        }

        try {
            // Clears the headless flag before using Swing. If a dialog still cannot be shown, the
            // throwable is swallowed and the console output is all that remains.
            System.setProperty("java.awt.headless", "false");
            // With file logging the dialog points at the working-directory log; otherwise it
            // refers the user to the console.
            String dialogDetail = isFileLogEnabled()
                    ? title + "\n\n" + t + hint + "\n\nLog: " + logCwd.toAbsolutePath()
                    : title + "\n\n" + t + hint + "\n\n(Rincian ada di konsol / stderr.)";
            JOptionPane.showMessageDialog(null, dialogDetail, "TulisPDF", JOptionPane.ERROR_MESSAGE);
        } catch (Throwable ignored) {
            // Headless or other AWT issues — console log is the fallback.
        }
    }
}
