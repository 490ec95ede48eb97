/*
 * Starts the launcher in a separate JVM whose preferences, home and temp folders all point into
 * the test folder. It reads the child's stderr until JavaFX reports entering start(Stage), and
 * checks which boot lines were printed, the boot log files written when the switch property is
 * set, and that no startup failure log was written. A third test runs in-process: it installs the
 * default uncaught handler, throws on the FX thread and checks that the error is printed with its
 * stack trace and shown in a Swing error dialog titled TulisPDF, restoring stderr and the handler
 * afterwards.
 */
package com.valrenia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Start, boot log file and failure report. */
class StartupTest {

    @TempDir
    Path dir;

    /** Runs the launcher in its own JVM until JavaFX has entered start(Stage); returns its stderr lines. */
    private List<String> launch(String... props) throws Exception {
        // Working directory of the child JVM; the boot and failure logs are looked for here.
        Path wd = Files.createDirectories(dir.resolve("wd"));
        // Uses the running JVM's own java binary and class path, and points preferences, user.home
        // and java.io.tmpdir into the test folder so that the real recent files and home folder
        // stay untouched.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.util.prefs.userRoot=" + dir.resolve("prefs"),
                "-Duser.home=" + Files.createDirectories(dir.resolve("home")),
                "-Djava.io.tmpdir=" + Files.createDirectories(dir.resolve("tmp"))));
        cmd.addAll(List.of(props));
        cmd.add("com.valrenia.TulisPdfAppLauncher");
        // Only stderr is read; the launcher's boot lines are expected there.
        Process p = new ProcessBuilder(cmd).directory(wd.toFile()).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getErrorStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                lines.add(line);
                // Reading stops at the start(Stage) marker, so later stderr lines are never
                // collected.
                if (line.contains("JavaFX start(Stage) entered")) {
                    break;
                }
            }
            // Gives the child 1.5 seconds after the marker to show that it keeps running rather
            // than failing just after start.
            Thread.sleep(1500);
            assertTrue(p.isAlive(), "the program keeps running with its window open");
            // tulispdf-startup.log in the working directory would mean a startup failure was
            // reported.
            assertFalse(Files.exists(wd.resolve("tulispdf-startup.log")), "no failure was reported");
        } finally {
            // The child is always stopped, with up to 10 seconds for it to exit, even when an
            // assertion above fails.
            p.destroy();
            p.waitFor(10, TimeUnit.SECONDS);
        }
        return lines;
    }

    @Test
    void launcherPrintsBootLinesAndStartsJavaFx() throws Exception {
        // Other stderr output is ignored; only lines with the [TulisPDF] prefix count.
        List<String> boot = launch().stream().filter(l -> l.startsWith("[TulisPDF] ")).toList();
        // Exactly five boot lines, in the order below, from main() up to start(Stage).
        assertEquals(5, boot.size(), boot.toString());
        assertEquals("[TulisPDF] TulisPdfAppLauncher main() entered (pre-JavaFX)", boot.get(0));
        assertTrue(boot.get(1).startsWith("[TulisPDF] java.version="));
        assertTrue(boot.get(2).startsWith("[TulisPDF] os.name="));
        assertEquals("[TulisPDF] calling Application.launch(TulisPdfApp.class)", boot.get(3));
        assertEquals("[TulisPDF] JavaFX start(Stage) entered", boot.get(4));
    }

    @Test
    void bootLogFileSwitchAppendsTheBootLinesInWorkingTempAndHome() throws Exception {
        // With the switch set, the same boot lines are also appended to a file.
        launch("-Dtulispdf.boot.log.file=true");
        // Each of the three folders gets its own tulispdf-boot.log with the five lines; each line
        // ends with the message after a leading part that is not checked.
        for (String folder : List.of("wd", "tmp", "home")) {
            List<String> log = Files.readAllLines(dir.resolve(folder).resolve("tulispdf-boot.log"));
            assertEquals(5, log.size(), folder);
            assertTrue(log.get(0).endsWith(" TulisPdfAppLauncher main() entered (pre-JavaFX)"), log.get(0));
            assertTrue(log.get(4).endsWith(" JavaFX start(Stage) entered"), log.get(4));
        }
    }

    @Test
    void uncaughtErrorOnTheFxThreadIsPrintedAndShownInTheErrorDialog() throws Exception {
        // A registered stage starts the JavaFX toolkit, which Platform.runLater needs.
        FxToolkit.registerPrimaryStage();
        // The default handler and System.err are changed for the whole JVM, so both are saved here
        // and restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            StartupDiagnostics.installDefaultUncaughtHandler();
            // The exception is thrown on the FX Application Thread, where the installed handler is
            // expected to catch it.
            Platform.runLater(() -> {
                throw new IllegalStateException("kesalahan uji");
            });
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> errorDialog().isPresent());
            JDialog dialog = errorDialog().get();
            // The dialog's first content component is taken to be the JOptionPane that holds the
            // message.
            JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
            String message = String.valueOf(pane.getMessage());
            assertTrue(message.startsWith("Unhandled error in JavaFX Application Thread"), message);
            assertTrue(message.contains("java.lang.IllegalStateException: kesalahan uji"), message);
            assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
            // The dialog is a Swing window, so it is disposed on the Swing event thread.
            SwingUtilities.invokeAndWait(dialog::dispose);
            String printed = captured.toString(StandardCharsets.UTF_8);
            assertTrue(printed.contains("java.lang.IllegalStateException: kesalahan uji"), printed);
            // A tab followed by "at " marks a stack-frame line, so the full stack trace was
            // printed, not just the message.
            assertTrue(printed.contains("\tat "), "stack trace printed");
        } finally {
            System.setErr(err);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * Scans every AWT window for a showing JDialog titled exactly "TulisPDF"; it is empty until
     * the dialog appears, which is what the wait above polls for.
     */
    private static Optional<JDialog> errorDialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog d && d.isShowing() && "TulisPDF".equals(d.getTitle())) {
                return Optional.of(d);
            }
        }
        return Optional.empty();
    }
}
