/*
 * Tests the program as separate JVMs, each running AppProcess with its own temporary user.home so
 * the settings file starts empty or as the test wrote it. Run collects a child's merged output and
 * waits for lines such as UP, ALERT, COMBO and PATH. start builds the java command, and config
 * reads the settings file the child left behind.
 */
package lljh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import lljh.model.ResourceModel;

import org.junit.jupiter.api.Test;

/**
 * The program as a whole process: the instance lock, the close button, a restart with stored
 * settings, the start's language, and where ffmpeg is found.
 */
class AppProcessTest {

    /** A started program and the lines it reported. */
    private static final class Run {
        final Process process;
        final List<String> lines = new ArrayList<>();

        Run(Process process) {
            this.process = process;
            // A daemon reader drains stdout and stderr, which start merges, into lines. This keeps
            // the child from blocking on a full pipe and lets the test JVM exit while the reader
            // is still running.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (Exception ignored) {
                    // the process ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        String line(String prefix, long timeoutMs) throws InterruptedException {
            long deadline = System.currentTimeMillis() + timeoutMs;
            // Scans every line kept so far, so it also finds one printed before the call. It
            // returns the first match and polls every 100 ms until the timeout, then returns null.
            while (System.currentTimeMillis() < deadline) {
                synchronized (lines) {
                    for (String line : lines) {
                        if (line.startsWith(prefix)) {
                            return line;
                        }
                    }
                }
                Thread.sleep(100);
            }
            return null;
        }

        List<String> lines(String prefix) {
            synchronized (lines) {
                return lines.stream().filter(l -> l.startsWith(prefix)).toList();
            }
        }

        boolean ends(long seconds) throws InterruptedException {
            return process.waitFor(seconds, TimeUnit.SECONDS);
        }

        void kill() throws InterruptedException {
            process.destroyForcibly();
            process.waitFor();
        }
    }

    private static Run start(File home, Map<String, String> env, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path")));
        // Each argument is routed by its first character: -x goes to the JVM before the main
        // class, +cp=dir puts dir first on the classpath (index 3 of the command), and anything
        // else follows the class name. For example, start(home, env, "stay", "-Duser.language=de")
        // runs java -Duser.home=home -cp CP -Duser.language=de lljh.AppProcess stay.
        for (String arg : args) {
            if (arg.startsWith("+cp=")) {
                command.set(3, arg.substring(4) + File.pathSeparator + command.get(3));
            } else if (arg.startsWith("-")) {
                command.add(arg);
            }
        }
        command.add(AppProcess.class.getName());
        for (String arg : args) {
            if (!arg.startsWith("-") && !arg.startsWith("+")) {
                command.add(arg);
            }
        }
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(env);
        return new Run(builder.start());
    }

    private static File freshHome() throws Exception {
        return Files.createTempDirectory("home").toFile();
    }

    private static Properties config(File home) throws Exception {
        Properties properties = new Properties();
        // Read with load(InputStream), which decodes ISO-8859-1; the values these tests check are
        // plain ASCII.
        try (FileInputStream in = new FileInputStream(new File(home, ".lljh/config.properties"))) {
            properties.load(in);
        }
        return properties;
    }

    @Test
    void secondStartDefersToTheFirstAndTheCloseButtonEndsTheProcessAndFreesTheLock() throws Exception {
        File home = freshHome();
        Run first = start(home, Map.of(), "stay");
        try {
            assertTrue(first.line("UP", 60000) != null, "the first start shows its window");
            Run second = start(home, Map.of(), "stay");
            assertTrue(second.ends(30), "a second start exits");
            assertTrue(second.lines("UP").isEmpty(), "without a window of its own");
            assertTrue(first.process.isAlive());
        } finally {
            first.kill();
        }

        // The first run was killed forcibly, and this run must still reach UP, so a killed holder
        // also frees the lock.
        Run closing = start(home, Map.of(), "close");
        assertTrue(closing.line("UP", 60000) != null);
        // In close mode AppProcess waits three seconds after UP and then fires the fifth window
        // button.
        assertTrue(closing.ends(30), "the close button ends the process");

        Run again = start(home, Map.of(), "stay");
        try {
            assertTrue(again.line("UP", 60000) != null, "the lock is free again");
        } finally {
            again.kill();
        }
    }

    @Test
    void storedSettingsComeBackAndAnUnreadableBitrateGives4000() throws Exception {
        File home = freshHome();
        File saveFolder = new File(home, "pictures");
        Files.createDirectories(home.toPath().resolve(".lljh"));
        // mp4Bitrate=4k is not a number. The settings dialog must then show the medium
        // video-quality item, which the test name ties to 4000, while the file keeps 4k as
        // written.
        Files.writeString(home.toPath().resolve(".lljh/config.properties"), String.join("\n",
                "language=fr", "savePath=" + saveFolder.getAbsolutePath(), "imageFormat=jpg", "videoFormat=mp4",
                "mp4Bitrate=4k", "frameGrabber=org.bytedeco.javacv.OpenCVFrameGrabber", "cameraStartupTime=150"));
        Run run = start(home, Map.of(), "settings");
        String up = run.line("UP", 60000);
        assertTrue(run.ends(30));
        assertEquals("UP " + ResourceModel.getResourceString("app.title", java.util.Locale.FRENCH), up);
        List<String> combos = run.lines("COMBO ");
        assertTrue(combos.containsAll(List.of("COMBO Français", "COMBO jpg", "COMBO mp4",
                "COMBO " + ResourceModel.getResourceString("setting.videoquality.medium", java.util.Locale.FRENCH))), combos.toString());
        assertTrue(run.lines("PATH ").contains("PATH " + saveFolder.getAbsolutePath()));
        Properties after = config(home);
        assertEquals("org.bytedeco.javacv.OpenCVFrameGrabber", after.getProperty("frameGrabber"));
        assertEquals("4k", after.getProperty("mp4Bitrate"));
        // Only requires cameraStartupTime to still parse as a long; a NumberFormatException here
        // fails the test.
        Long.parseLong(after.getProperty("cameraStartupTime"));
    }

    @Test
    void startStoresTheSystemLanguageOrEnglishForAnUnsupportedOne() throws Exception {
        for (String[] lang : new String[][] {{"de", "de"}, {"ja", "en"}}) {
            File home = freshHome();
            // An empty user.country leaves only the language. de must be stored as de, while ja
            // must be stored as en.
            Run run = start(home, Map.of(), "stay", "-Duser.language=" + lang[0], "-Duser.country=");
            try {
                assertTrue(run.line("UP", 60000) != null);
            } finally {
                run.kill();
            }
            // Read after a forced kill, so the language must already be written during start.
            assertEquals(lang[1], config(home).getProperty("language"), lang[0]);
        }
    }

    @Test
    void ffmpegIsFoundBesideTheProgramOrTakenFromItsJarElseTheProgramEnds() throws Exception {
        // A PATH naming a missing folder keeps any ffmpeg on the real PATH out of reach.
        Map<String, String> noPath = Map.of("PATH", "/nonexistent");
        // beside the program: ffmpeg/ffmpeg next to its classes folder
        File beside = new File(new File(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "ffmpeg/ffmpeg");
        beside.getParentFile().mkdirs();
        Files.writeString(beside.toPath(), "#!/bin/sh\nexec /usr/bin/ffmpeg \"$@\"\n");
        beside.setExecutable(true);
        File home = freshHome();
        try {
            Run run = start(home, noPath, "settings");
            assertTrue(run.line("UP", 60000) != null);
            assertTrue(run.ends(30));
        } finally {
            Files.delete(beside.toPath());
        }
        // The log under home/.lljh/logs must name that script's path, which shows it was the one
        // picked.
        assertTrue(Files.readString(home.toPath().resolve(".lljh/logs/lljh.log")).contains(beside.getAbsolutePath()));

        // else the one packed in the jar, taken out into the config folder
        File extracting = freshHome();
        // +cp= puts src/test/ffmpeg-in-jar on the classpath. The program must copy the ffmpeg
        // found there to home/.lljh/ffmpeg/ffmpeg and make it executable.
        Run fromJar = start(extracting, noPath, "settings", "+cp=" + new File("src/test/ffmpeg-in-jar").getAbsolutePath());
        assertTrue(fromJar.line("UP", 60000) != null);
        assertTrue(fromJar.ends(30));
        assertTrue(new File(extracting, ".lljh/ffmpeg/ffmpeg").canExecute(), "taken out of the jar");

        // none at all: the error shows and the program ends
        File bare = freshHome();
        Run none = start(bare, noPath, "stay");
        assertTrue(none.ends(60), "the program ends");
        // AppProcess prints an alert's header and then its content, so this matches an alert whose
        // header begins with the error.ffmpeg.init text. The 1-second wait only lets the reader
        // catch up, because the process has already ended.
        assertTrue(none.line("ALERT " + ResourceModel.getResourceString("error.ffmpeg.init"), 1000) != null, none.lines.toString());
        assertFalse(new File(bare, ".lljh/ffmpeg/ffmpeg").exists());
    }
}
