/*
 * Records through the video panel's buttons and checks the saved files with the ffprobe and ffmpeg
 * command-line tools, which must be on the PATH. One controller, opened once with the video panel
 * showing, and one temporary save folder are shared by every test. After each test the folder is
 * emptied and the format is set back to avi. A test presses buttons found by their label on the FX
 * thread and sleeps to let video build up. save() then waits until the file is final and returns
 * the file the model names as current.
 */
package lljh.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.text.Text;

import lljh.FxTestSupport;
import lljh.controller.CameraController;
import lljh.model.CameraModel;
import lljh.model.ResourceModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Recording from the video panel with stand-in camera 0 (1920x1080) and the stand-in microphone
 * (a 440 Hz tone), probing the files with ffprobe.
 */
class RecordingTest {
    private static CameraController controller;
    private static CameraModel model;
    private static Node root;
    private static File folder;

    @BeforeAll
    static void openVideoPanel() throws Exception {
        controller = FxTestSupport.startWithPicture();
        model = controller.getCameraModel();
        folder = Files.createTempDirectory("recordings").toFile();
        controller.getVideoSettings().setSavePath(folder.getAbsolutePath());
        root = controller.getCameraView().getPrimaryStage().getScene().getRoot();
        FxTestSupport.onFx(() -> {
            // Index 3 of the left toolbar opens the video panel, whose record, pause, continue and
            // microphone buttons the tests press.
            FxTestSupport.clickLeftToolbar(controller, 3);
            return null;
        });
    }

    @AfterEach
    void emptyFolder() {
        // Resets the format because the mp4 tests change it on the shared settings.
        controller.getVideoSettings().setFormat("avi");
        // Leaves the folder empty, so tests that compare the whole folder listing with the saved
        // file see only their own output.
        for (File f : folder.listFiles()) {
            f.delete();
        }
    }

    private static void press(String labelKey) throws Exception {
        FxTestSupport.onFx(() -> {
            // Buttons are found by their localised label, so the key must give exactly the text
            // shown on the button.
            FxTestSupport.buttonLabelled(root, ResourceModel.getResourceString(labelKey)).fire();
            return null;
        });
    }

    /** Saves the recording and waits until the saved file is final. */
    private static File save() throws Exception {
        press("video.save");
        // The file counts as final only when recording has stopped and the loading overlay is
        // hidden; the 60 s limit leaves time for merging and conversion.
        FxTestSupport.waitUntil("the recording saved", 60000, () -> !model.isRecordingProperty().get()
                && !controller.getCameraView().getLoadView().getLoadingOverlay().isVisible());
        return model.currentVideoFileProperty().get();
    }

    static String run(String... command) throws Exception {
        // Standard error is merged into the output because ffmpeg prints its volumedetect report
        // there; all output is read before waitFor, so the process cannot stall on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    /** "codec,width,height" for each stream. */
    static List<String> streams(File file) throws Exception {
        // With csv=p=0 each stream prints one line, such as mjpeg,1920,1080; the tests expect an
        // audio stream to print only its codec. Splitting on whitespace gives one entry per
        // stream.
        return Arrays.asList(run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height",
                "-of", "csv=p=0", file.getPath()).trim().split("\\s+"));
    }

    static double duration(File file) throws Exception {
        // Prints the container duration in seconds as one number, parsed after trimming the
        // newline.
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getPath()).trim());
    }

    static double loudestAudio(File file) throws Exception {
        // -map 0:a decodes only the audio, and -f null discards the output; volumedetect reports
        // the peak as max_volume in dB, where 0 is full scale, so the value is usually negative.
        Matcher m = Pattern.compile("max_volume: (-?[\\d.]+) dB")
                .matcher(run("ffmpeg", "-i", file.getPath(), "-map", "0:a", "-af", "volumedetect", "-f", "null", "-"));
        // No match means the file has no audio stream.
        assertTrue(m.find(), "an audio stream");
        return Double.parseDouble(m.group(1));
    }

    private static boolean badgeSays(String text) throws Exception {
        // Looks for an exact match in every Text node in the scene; the tests use it to read the
        // timer and microphone badges.
        return FxTestSupport.onFx(() -> root.lookupAll("Text").stream().anyMatch(t -> text.equals(((Text) t).getText())));
    }

    @Test
    void recordThenSaveWritesMjpegAtCameraSizeWithTheMicrophoneTone() throws Exception {
        press("video.record");
        Thread.sleep(2500);
        // After 2.5 s of recording the timer text must have left zero.
        assertFalse(badgeSays("00:00:00"), "the timer runs");
        File saved = save();
        // A recording without pauses is saved directly as recording_ plus a 14-digit timestamp.
        assertTrue(saved.getName().matches("recording_\\d{14}\\.avi"), saved.getName());
        assertEquals(List.of("mjpeg,1920,1080", "pcm_s16le"), streams(saved));
        // A peak above -20 dB means the 440 Hz tone was captured, not silence.
        assertTrue(loudestAudio(saved) > -20, "the tone, not silence");
    }

    @Test
    void pauseAndContinueMakeSegmentsThatSaveMerges() throws Exception {
        press("video.record");
        Thread.sleep(2000);
        press("video.pause");
        Thread.sleep(1000);
        press("video.continue");
        Thread.sleep(2000);
        File saved = save();
        // Pausing splits the recording into segments, which saving merges into one final_video_
        // file.
        assertTrue(saved.getName().matches("final_video_\\d{14}\\.avi"), saved.getName());
        // After a successful merge only the merged file is left; the segment files are gone.
        assertEquals(List.of(saved), Arrays.asList(folder.listFiles()), "the segments are gone");
        // Two 2 s stretches of recording with a 1 s pause between them give about 4 s, because the
        // pause is not recorded; the 1.5 s tolerance absorbs start and stop lag.
        assertEquals(4.0, duration(saved), 1.5);
        assertEquals(List.of("mjpeg,1920,1080", "pcm_s16le"), streams(saved));
    }

    @Test
    void mp4FormatConvertsToH264AndAac() throws Exception {
        controller.getVideoSettings().setFormat("mp4");
        press("video.record");
        Thread.sleep(2000);
        File saved = save();
        assertTrue(saved.getName().matches("recording_\\d{14}\\.mp4"), saved.getName());
        // The converted MP4 replaces the AVI instead of sitting beside it.
        assertEquals(List.of(saved), Arrays.asList(folder.listFiles()), "no AVI left");
        assertEquals(List.of("h264,1920,1080", "aac"), streams(saved));
    }

    @Test
    void failedMergeKeepsEverySegmentAndFailedConversionKeepsTheAvi() throws Exception {
        String ffmpeg = model.getFFmpegPath();
        // Using the false command as ffmpeg makes every merge and conversion exit with failure;
        // the path is restored in finally because the model is shared.
        model.setFFmpegPath("false");
        try {
            press("video.record");
            Thread.sleep(1500);
            press("video.pause");
            Thread.sleep(1100);
            press("video.continue");
            Thread.sleep(1500);
            save();
            // The merge error alert has to be closed before the test goes on.
            FxTestSupport.closeAlertSaying("合并视频时出错");
            // A failed merge deletes nothing, so both recording_ segments remain.
            assertEquals(2, folder.listFiles((d, n) -> n.startsWith("recording_")).length, "both segments kept");

            // Called directly to clear the kept segments before the conversion case, which checks
            // the whole folder.
            emptyFolder();
            controller.getVideoSettings().setFormat("mp4");
            press("video.record");
            Thread.sleep(1500);
            File saved = save();
            // The conversion failed, so the saved file is still the AVI, and it is the only file.
            assertTrue(saved.getName().endsWith(".avi"), saved.getName());
            assertEquals(List.of(saved), Arrays.asList(folder.listFiles()));
        } finally {
            model.setFFmpegPath(ffmpeg);
        }
    }

    @Test
    void microphoneSwitchesOffOnlyWhenNotRecordingAndItsMenuPicksOne() throws Exception {
        // Taken before recording so that later steps can compare the badge text with this name.
        String name = controller.getAudioManager().getAvailableMicrophoneNames().get(0);
        press("video.record");
        Thread.sleep(500);
        // Fired with runLater rather than onFx because the refusal alert blocks until OK is
        // pressed; closeAlertSaying then answers it from this thread.
        javafx.application.Platform.runLater(() ->   // the refusal's alert waits for its OK
                FxTestSupport.buttonLabelled(root, ResourceModel.getResourceString("video.microphone")).fire());
        FxTestSupport.closeAlertSaying(ResourceModel.getResourceString("video.stoprecord.error"));
        // The refusal during recording leaves the microphone on.
        assertFalse(model.isMicrophoneDisabled());
        save();

        // Not recording now, so the same button turns the microphone off and the badge shows the
        // disabled text.
        press("video.microphone");
        assertTrue(model.isMicrophoneDisabled());
        assertTrue(badgeSays(ResourceModel.getResourceString("video.microphonedisable")));
        press("video.record");
        Thread.sleep(1500);
        // With the microphone off, the saved file holds only the video stream.
        assertEquals(List.of("mjpeg,1920,1080"), streams(save()), "no audio");

        press("video.microphone");
        assertFalse(model.isMicrophoneDisabled());
        // badgeSays throws checked exceptions, which the polling lambda turns into false so that
        // it keeps waiting.
        FxTestSupport.waitUntil("the microphone's name on the badge", 5000, () -> {
            try {
                return badgeSays(name);
            } catch (Exception e) {
                return false;
            }
        });
        List<String> offered = FxTestSupport.onFx(() -> {
            // The badge is the parent of the Text showing the microphone's name; releasing the
            // mouse on it opens a menu, whose item texts are returned.
            Node badge = root.lookupAll("Text").stream().filter(t -> name.equals(((Text) t).getText())).findFirst().get().getParent();
            FxTestSupport.release(badge);
            return FxTestSupport.openMenuItems();
        });
        assertEquals(controller.getAudioManager().getAvailableMicrophoneNames(), offered);
        // Picks the offered name that is not the current one, which needs at least two
        // microphones; the USB and test microphones provide them.
        String other = offered.get(offered.get(0).equals(name) ? 1 : 0);
        FxTestSupport.onFx(() -> {
            FxTestSupport.chooseMenuItem(other);
            return null;
        });
        // The display name maps back to the device name: USB Camera to USB2.0 Camera Audio,
        // otherwise the test microphone.
        assertEquals(other.equals("USB Camera") ? "USB2.0 Camera Audio" : "Stub Microphone",
                controller.getAudioManager().getCurrentMicrophoneName());
        FxTestSupport.waitUntil("the chosen microphone on the badge", 5000, () -> {
            try {
                return badgeSays(other);
            } catch (Exception e) {
                return false;
            }
        });
    }
}
