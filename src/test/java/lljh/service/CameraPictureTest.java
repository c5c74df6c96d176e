/*
 * Tests snapshots, zoom, flip and image effects against camera 0's picture by saving snapshots to
 * a temporary folder and measuring them. darkRampEnd finds which corner holds the dark end of the
 * grey ramp, which reveals flips. longestInnerRun measures the widest bar on one row, which
 * reveals zoom and blur. grey reads a grey level from one-band or colour images. A change made in
 * the UI reaches saved frames only after a delay, so snapshot waits before saving and
 * snapshotShowing retries. Most tests open a toolbar panel and click it again at the end to close
 * it.
 */
package lljh.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;

import lljh.FxTestSupport;
import lljh.controller.CameraController;
import lljh.model.ResourceModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Snapshot, zoom, flip and effect on stand-in camera 0 (1920x1080): colour bars, a white marker
 * top left and a grey ramp, dark to light, along the bottom.
 */
class CameraPictureTest {
    /**
     * Shared by all tests and set once in startCamera, with snapshots saved to a fresh temporary
     * folder.
     */
    private static CameraController controller;
    private static File folder;
    private static Node root;

    @BeforeAll
    static void startCamera() throws Exception {
        controller = FxTestSupport.startWithPicture();
        folder = Files.createTempDirectory("snapshots").toFile();
        controller.getVideoSettings().setSavePath(folder.getAbsolutePath());
        root = controller.getCameraView().getPrimaryStage().getScene().getRoot();
    }

    /**
     * Clicks left toolbar button index on the FX thread. The tests call it twice with the same
     * index, first to open a panel and then to close it.
     */
    private static void clickLeftToolbar(int index) throws Exception {
        FxTestSupport.onFx(() -> {
            FxTestSupport.clickLeftToolbar(controller, index);
            return null;
        });
    }

    /** Takes snapshots until one passes the check (the frames catch up with a change), and returns the last. */
    private static BufferedImage snapshotShowing(java.util.function.Predicate<BufferedImage> check) throws Exception {
        // Turns assertion failures inside the check, such as grey's assertTrue on a coloured
        // pixel, into false. A frame still showing the old setting therefore counts as "not yet"
        // instead of failing the test.
        java.util.function.Predicate<BufferedImage> passes = i -> {
            try {
                return check.test(i);
            } catch (AssertionError notYet) {
                return false;
            }
        };
        BufferedImage image = snapshot();
        // Takes at most eleven snapshots: one, then up to ten retries a second apart. The last
        // image is returned even if it never passed, and the caller's own assertion then reports
        // the failure.
        for (int i = 0; i < 10 && !passes.test(image); i++) {
            Thread.sleep(1000);
            image = snapshot();
        }
        return image;
    }

    /** Takes a snapshot once the current settings reach the frames, and reads it back. */
    private static BufferedImage snapshot() throws Exception {
        // The 600 ms pause gives a setting that has just changed time to reach the frames.
        // Emptying the folder first means newestFile can only find this snapshot.
        Thread.sleep(600);
        for (File f : folder.listFiles()) {
            f.delete();
        }
        FxTestSupport.onFx(() -> {
            controller.takeSnapshot();
            return null;
        });
        return ImageIO.read(FxTestSupport.newestFile(folder, "snapshot_"));
    }

    /**
     * Returns the grey level at x, y. For a colour image the pixel must be grey, with red, green
     * and blue within 8 of each other, or assertTrue fails.
     */
    private static int grey(BufferedImage image, int x, int y) {
        if (image.getRaster().getNumBands() == 1) {
            return image.getRaster().getSample(x, y, 0);   // getRGB would gamma-convert a grey image
        }
        int rgb = image.getRGB(x, y);
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        assertTrue(Math.abs(r - g) < 8 && Math.abs(g - b) < 8, "grey at " + x + "," + y + ": " + Integer.toHexString(rgb));
        return r;
    }

    /** Which corner the ramp's dark end is in: "bottom-left" for an unturned picture. */
    private static String darkRampEnd(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        // Checks the bottom band first and then the top, each at its left and right end, 20 px in
        // from the side and 10 px from the edge.
        for (int y : new int[] {h - 10, 10}) {
            for (int x : new int[] {20, w - 20}) {
                int rgb = image.getRGB(x, y);
                boolean greyish = Math.abs((rgb >> 16 & 0xFF) - (rgb & 0xFF)) < 8 && Math.abs((rgb >> 8 & 0xFF) - (rgb & 0xFF)) < 8;
                // A corner counts as the dark end when its pixel is grey and below 40 and the
                // mirrored pixel at w - x on the same row is above 215, that is, the light end. On
                // a 1920-wide image, x 20 pairs with x 1900.
                if (greyish && (rgb & 0xFF) < 40 && grey(image, w - x, y) > 215) {
                    return (y > 10 ? "bottom" : "top") + "-" + (x == 20 ? "left" : "right");
                }
            }
        }
        return "none";
    }

    /** The longest run of one colour along the middle row, not counting the row's two ends. */
    private static int longestInnerRun(BufferedImage image) {
        // Samples the row at a third of the height; with 1080 rows that is row 360.
        int y = image.getHeight() / 3;
        int longest = 0;
        int start = -1;
        for (int x = 1; x < image.getWidth(); x++) {
            // A run is measured only when it ends at a colour change and began at an earlier
            // change, so the runs touching x 0 and the last column are never counted. Bars 240 px
            // wide give 240.
            if (image.getRGB(x, y) != image.getRGB(x - 1, y)) {
                if (start >= 0) {
                    longest = Math.max(longest, x - start);
                }
                start = x;
            }
        }
        return longest;
    }

    @Test
    void photoButtonSavesSnapshotsAtCameraSizeAndCountsThem() throws Exception {
        // Button 4 opens the panel that holds the photo button.
        clickLeftToolbar(4);
        for (File f : folder.listFiles()) {
            f.delete();
        }
        Thread.sleep(1000);
        FxTestSupport.onFx(() -> {
            FxTestSupport.buttonLabelled(root, ResourceModel.getResourceString("video.photo")).fire();
            return null;
        });
        File png = FxTestSupport.newestFile(folder, "snapshot_");
        assertTrue(png.getName().matches("snapshot_\\d{14}\\.png"), png.getName());
        BufferedImage image = ImageIO.read(png);
        assertEquals(1920, image.getWidth());
        assertEquals(1080, image.getHeight());
        assertEquals("bottom-left", darkRampEnd(image));
        // The count is read after the save, and some Text node in the scene must show exactly that
        // number.
        int count = controller.getCameraModel().availablePhotosProperty().size();
        assertTrue(count >= 1);
        assertTrue(FxTestSupport.onFx(() -> root.lookupAll("Text").stream()
                .anyMatch(t -> String.valueOf(count).equals(((javafx.scene.text.Text) t).getText()))), "the count badge");

        // Changing the format to jpg must change the extension but keep the camera size; finally
        // puts png back for the other tests.
        controller.getVideoSettings().setImageFormat("jpg");
        try {
            snapshot();
            File jpg = FxTestSupport.newestFile(folder, "snapshot_");
            assertTrue(jpg.getName().endsWith(".jpg"), jpg.getName());
            assertEquals(1920, ImageIO.read(jpg).getWidth());
        } finally {
            controller.getVideoSettings().setImageFormat("png");
        }
        clickLeftToolbar(4);
    }

    @Test
    void zoomEnlargesTheCentreAndSnapshotsKeepCameraSize() throws Exception {
        clickLeftToolbar(0);
        // The zoom row is found as the parent of the first .slider node, and it holds zoom-out,
        // the slider and zoom-in at indices 0, 1 and 2.
        HBox row = FxTestSupport.onFx(() -> (HBox) root.lookup(".slider").getParent());
        Button zoomOut = (Button) row.getChildren().get(0);
        Button zoomIn = (Button) row.getChildren().get(2);
        int plainRun = longestInnerRun(snapshot());
        FxTestSupport.onFx(() -> {
            for (int i = 0; i < 10; i++) {
                // Ten presses take the level from 1.0 to 2.0, so each press adds 0.1.
                zoomIn.fire();
            }
            return null;
        });
        assertEquals(2.0, controller.getCameraModel().getZoomLevel(), 1e-9);
        BufferedImage zoomed = snapshot();
        assertEquals(1920, zoomed.getWidth());
        assertEquals(1080, zoomed.getHeight());
        // At zoom 1 the widest inner bar is about 240 px. Zoom 2 should bring it near 480, and the
        // bound of 440 leaves room for resampled edges.
        assertEquals(240, plainRun, 2);
        assertTrue(longestInnerRun(zoomed) > 440, "bars twice as wide: " + longestInnerRun(zoomed));
        FxTestSupport.onFx(() -> {
            for (int i = 0; i < 15; i++) {
                // Fifteen presses, more than the ten needed, show that zoom-out stops at 1.0.
                zoomOut.fire();
            }
            return null;
        });
        assertEquals(1.0, controller.getCameraModel().getZoomLevel(), 1e-9);
        clickLeftToolbar(0);
    }

    @Test
    void zoomRoundsToOneDecimalAndStaysWithinOneToThree() throws Exception {
        clickLeftToolbar(0);
        try {
            Slider slider = FxTestSupport.onFx(() -> (Slider) root.lookup(".slider"));
            HBox row = (HBox) slider.getParent();
            double[] seen = FxTestSupport.onFx(() -> {
                double[] r = new double[5];
                // 2.46 reaches the model rounded to one decimal, 2.5.
                slider.setValue(2.46);
                r[0] = controller.getCameraModel().getZoomLevel();
                // Starting at 2.95, two zoom-in presses would pass 3.0, but the level must be held
                // at 3.0.
                slider.setValue(2.95);
                ((Button) row.getChildren().get(2)).fire();
                ((Button) row.getChildren().get(2)).fire();
                r[1] = controller.getCameraModel().getZoomLevel();
                // Starting at 1.05, one zoom-out press would go below 1.0, but the level must be
                // held at 1.0.
                slider.setValue(1.05);
                ((Button) row.getChildren().get(0)).fire();
                r[2] = controller.getCameraModel().getZoomLevel();
                // 1.04 rounds down to 1.0; r[4] records the slider value afterwards.
                slider.setValue(1.04);
                r[3] = controller.getCameraModel().getZoomLevel();
                r[4] = slider.getValue();
                return r;
            });
            assertEquals(2.5, seen[0], 1e-9);
            assertEquals(3.0, seen[1], 1e-9);
            assertEquals(1.0, seen[2], 1e-9);
            assertEquals(1.0, seen[3], 1e-9);
            assertEquals(1.0, seen[4], 1e-9, "the thumb is put on 1.0");
        } finally {
            // The model zoom is reset directly in finally, so a failed assertion still leaves the
            // level at 1.0 for other tests.
            FxTestSupport.onFx(() -> {
                controller.getCameraModel().setZoomLevel(1.0);
                return null;
            });
            clickLeftToolbar(0);
        }
    }

    @Test
    void flipTurnsPreviewAndSnapshotAndDeselectingRestores() throws Exception {
        clickLeftToolbar(1);
        // Pairs each flip mode with the corner where the dark ramp end must appear: horizontal
        // mirrors left and right, vertical mirrors top and bottom, and both does the two.
        String[][] modes = {
            {"flip.mode.horizontal", "bottom-right"},
            {"flip.mode.vertical", "top-left"},
            {"flip.mode.both", "top-right"},
        };
        for (String[] mode : modes) {
            FxTestSupport.onFx(() -> {
                FxTestSupport.buttonLabelled(root, ResourceModel.getResourceString(mode[0])).fire();
                return null;
            });
            // snapshotShowing retries until the expected corner appears; the assertion then
            // reports the corner actually found.
            assertEquals(mode[1], darkRampEnd(snapshotShowing(i -> mode[1].equals(darkRampEnd(i)))), mode[0]);
        }
        FxTestSupport.onFx(() -> {
            // Pressing the selected both button again deselects it, which must set flip mode 0 and
            // restore the unturned picture.
            FxTestSupport.buttonLabelled(root, ResourceModel.getResourceString("flip.mode.both")).fire();
            return null;
        });
        assertEquals(0, controller.getCameraModel().flipModeProperty().get());
        assertEquals("bottom-left", darkRampEnd(snapshotShowing(i -> "bottom-left".equals(darkRampEnd(i)))));
        clickLeftToolbar(1);
    }

    @Test
    void effectsFromTheSettingsShowInSnapshotsAndNoneRestores() throws Exception {
        FxTestSupport.onFx(() -> {
            controller.showSettingView(controller.getCameraView().getPrimaryStage());
            return null;
        });
        // The settings window's effect list is found as the combo box that offers the sketch
        // label; the window is closed in finally.
        ComboBox<String> effects = FxTestSupport.comboBoxOffering(ResourceModel.getResourceString("effect.sketch"));
        try {
            choose(effects, "effect.grayscale");
            // Grayscale output is recognised by its single band. Every 37th pixel across the row
            // must be grey, and the middle of the ramp must be 128 within 6.
            BufferedImage gray = snapshotShowing(i -> i.getRaster().getNumBands() == 1);
            int w = gray.getWidth();
            int h = gray.getHeight();
            for (int x = 0; x < w; x += 37) {
                grey(gray, x, h / 3);
            }
            assertEquals(128, grey(gray, w / 2, h - 10), 6);

            choose(effects, "effect.sketch");
            // Sketch must turn the mid grey in the middle of the ramp nearly white, above 240.
            BufferedImage sketch = snapshotShowing(i -> i.getRaster().getSample(i.getWidth() / 2, i.getHeight() - 10, 0) > 240);
            assertTrue(grey(sketch, w / 2, h - 10) > 240, "mid grey dodges to white");

            choose(effects, "effect.invert");
            // Invert turns the white top-left marker black and the light end of the ramp dark, so
            // the dark end moves to the bottom right without the picture moving.
            BufferedImage inverted = snapshotShowing(i -> (i.getRGB(10, 10) & 0xFFFFFF) == 0);
            assertEquals(0, inverted.getRGB(10, 10) & 0xFFFFFF, "the white marker turns black");
            assertEquals("bottom-right", darkRampEnd(inverted));

            choose(effects, "effect.edges");
            // The edge image must be one-band with 0 inside the marker. Across the row at a third
            // of the height, between 1 and 39 pixels may exceed 128, which means bar borders only.
            BufferedImage edges = snapshotShowing(i -> i.getRaster().getNumBands() == 1 && i.getRaster().getSample(20, 20, 0) == 0);
            assertEquals(0, grey(edges, h / 16, h / 16), "no edge inside the marker");
            long edgePixels = 0;
            for (int x = 0; x < w; x++) {
                edgePixels += grey(edges, x, h / 3) > 128 ? 1 : 0;
            }
            assertTrue(edgePixels > 0 && edgePixels < 40, "edges only at the bar borders: " + edgePixels);

            choose(effects, "effect.blur");
            // Blur softens the bar borders into gradients, so no single colour may run 230 px or
            // more.
            assertTrue(longestInnerRun(snapshotShowing(i -> longestInnerRun(i) < 230)) < 230, "bar borders blurred");

            choose(effects, "effect.none");
            // None must restore bars 240 px wide and the ramp's dark end at the bottom left.
            BufferedImage plain = snapshotShowing(i -> longestInnerRun(i) >= 238);
            assertEquals(240, longestInnerRun(plain), 2);
            assertEquals("bottom-left", darkRampEnd(plain));
        } finally {
            FxTestSupport.onFx(() -> {
                ((javafx.stage.Stage) effects.getScene().getWindow()).close();
                return null;
            });
        }
    }

    /**
     * Selects an effect by its translated label and checks the model's selected key. The key's
     * position in getAllResourceKeys is used as an index into ImageEffect.values(), so both must
     * list the effects in the same order.
     */
    private static void choose(ComboBox<String> effects, String key) throws Exception {
        FxTestSupport.onFx(() -> {
            effects.setValue(ResourceModel.getResourceString(key));
            return null;
        });
        assertEquals(lljh.common.ImageEffect.values()[java.util.Arrays.asList(lljh.common.ImageEffect.getAllResourceKeys()).indexOf(key)].getKey(),
                controller.getCameraModel().selectedEffectProperty().get());
    }

    @Test
    void cropTakesTheZoomedCentreAboveOneAndStretchesBelow() throws Exception {
        // A 3840x2160 blue frame with a red 1920x1080 rectangle exactly in its centre; cropping at
        // zoom 2 must keep only red.
        BufferedImage zoomedFrame = new BufferedImage(3840, 2160, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = zoomedFrame.createGraphics();
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(0, 0, 3840, 2160);
        g.setColor(java.awt.Color.RED);
        g.fillRect(960, 540, 1920, 1080);
        g.dispose();
        // A 960x540 frame split into green and yellow halves; at zoom 0.5 it must be stretched to
        // 1920 wide, with green still on the left and yellow on the right.
        BufferedImage smallFrame = new BufferedImage(960, 540, BufferedImage.TYPE_INT_RGB);
        g = smallFrame.createGraphics();
        g.setColor(java.awt.Color.GREEN);
        g.fillRect(0, 0, 480, 540);
        g.setColor(java.awt.Color.YELLOW);
        g.fillRect(480, 0, 480, 540);
        g.dispose();
        try {
            // At zoom 2.0, 3840 / 2 = 1920, so the crop must be exactly the centre rectangle at
            // camera 0's 1920x1080.
            controller.getCameraModel().setZoomLevel(2.0);
            BufferedImage centre = controller.getCameraManager().cropToOriginalResolution(zoomedFrame);
            assertEquals(1920, centre.getWidth());
            assertEquals(1080, centre.getHeight());
            // Pixels 3 px in from opposite corners are checked, so the whole crop must be red, not
            // just its middle.
            assertEquals(0xFF0000, centre.getRGB(3, 3) & 0xFFFFFF);
            assertEquals(0xFF0000, centre.getRGB(1916, 1076) & 0xFFFFFF);

            controller.getCameraModel().setZoomLevel(0.5);
            BufferedImage stretched = controller.getCameraManager().cropToOriginalResolution(smallFrame);
            assertEquals(1920, stretched.getWidth());
            assertEquals(0x00FF00, stretched.getRGB(3, 540) & 0xFFFFFF);
            assertEquals(0xFFFF00, stretched.getRGB(1916, 540) & 0xFFFFFF);
        } finally {
            // Zoom is put back to 1.0 even if an assertion fails, so other tests start unzoomed.
            controller.getCameraModel().setZoomLevel(1.0);
        }
    }
}
