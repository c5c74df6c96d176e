/*
 * Drives the photo panel in a fixed order. The static setup starts the app with a picture, sets
 * the save path to a fresh temp folder and opens the panel with left-toolbar button 4, and every
 * test shares that controller, root and folder. Test 1 checks the empty cases, test 2 takes two
 * snapshots and inspects the gallery windows, and test 3 exports PDFs of those two photos. Running
 * a test alone or in another order changes the photo and file counts they assert.
 */
package lljh.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.TilePane;
import javafx.scene.text.Text;
import javafx.stage.Window;

import lljh.FxTestSupport;
import lljh.controller.CameraController;
import lljh.model.ResourceModel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The photo panel's gallery and PDF export, on stand-in camera 0 (1920x1080).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GalleryPdfTest {
    /**
     * Set once in openPhotoPanel and shared by the ordered tests; root is the main stage's scene
     * root.
     */
    private static CameraController controller;
    private static Node root;
    private static File folder;

    @BeforeAll
    static void openPhotoPanel() throws Exception {
        controller = FxTestSupport.startWithPicture();
        folder = Files.createTempDirectory("photos").toFile();
        controller.getVideoSettings().setSavePath(folder.getAbsolutePath());
        root = controller.getCameraView().getPrimaryStage().getScene().getRoot();
        FxTestSupport.onFx(() -> {
            FxTestSupport.clickLeftToolbar(controller, 4);
            return null;
        });
    }

    /**
     * Fires one primary-button click at (1,1) straight at the node, with stillSincePress set so
     * handlers see a click rather than the end of a drag. Event.fireEvent dispatches on the
     * calling thread, so callers run it on the JavaFX thread.
     */
    private static void click(Node node) {
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                false, false, false, false, false, false, false, false, false, true, null));
    }

    /** The photo panel's count badge (it holds the count text inside the photo button). */
    private static Node countBadge() throws Exception {
        // Finds the photo button by its localized label and takes the first StackPane in its
        // graphic other than the graphic itself; lookupAll also matches the node it starts from,
        // hence the filter, and get() throws if no inner StackPane exists.
        return FxTestSupport.onFx(() -> {
            Button photo = (Button) FxTestSupport.buttonLabelled(root, ResourceModel.getResourceString("video.photo"));
            return photo.getGraphic().lookupAll("StackPane").stream().filter(n -> n != photo.getGraphic()).findFirst().get();
        });
    }

    private static void pressPdf() {
        // Returns at once; callers learn the outcome by waiting for the alert the export raises.
        Platform.runLater(() -> FxTestSupport.buttonLabelled(root, "PDF").fire());
    }

    private static File[] pdfs() {
        // Only names of photo_, fourteen digits and .pdf count, so any other file in the folder is
        // ignored.
        return folder.listFiles((d, n) -> n.matches("photo_\\d{14}\\.pdf"));
    }

    @Test
    @Order(1)
    void withNoPhotosTheGalleryInformsAndThePdfExportRefuses() throws Exception {
        Node badge = countBadge();
        // Queued rather than run through onFx, so the test thread stays free to find and close the
        // alert the click raises.
        Platform.runLater(() -> click(badge));
        // With no photos a fixed message, not one read from the resources, is expected.
        FxTestSupport.closeAlertSaying("请先拍摄照片");
        pressPdf();
        FxTestSupport.closeAlertSaying(ResourceModel.getResourceString("photo.shoot.dialog"));
        assertEquals(0, pdfs().length);
    }

    @Test
    @Order(2)
    void galleryShowsThumbnailsNewestFirstAndTheFullImageWithItsSize() throws Exception {
        controller.getCameraModel().flipModeProperty().set(2);   // the older photo upside down
        Thread.sleep(600);
        FxTestSupport.onFx(() -> {
            controller.takeSnapshot();
            return null;
        });
        controller.getCameraModel().flipModeProperty().set(0);
        Thread.sleep(1100);
        FxTestSupport.onFx(() -> {
            controller.takeSnapshot();
            return null;
        });
        // Both snapshots must be listed before the gallery opens.
        assertEquals(2, controller.getCameraModel().availablePhotosProperty().size());

        Node badge = countBadge();
        FxTestSupport.onFx(() -> {
            click(badge);
            return null;
        });
        // The gallery opens in its own window, so each open window's root is searched and the
        // first TilePane found is taken.
        TilePane grid = FxTestSupport.onFx(() -> (TilePane) Window.getWindows().stream()
                .map(w -> w.getScene().getRoot().lookup("TilePane")).filter(n -> n != null).findFirst().get());
        assertEquals(2, grid.getChildren().size());
        javafx.scene.image.Image newest = ((ImageView) grid.getChildren().get(0).lookup("ImageView")).getImage();
        int h = (int) newest.getHeight();
        // Reads the low byte, the blue channel, at x 4, three rows above the bottom. Below 60
        // means dark there, and only the unflipped photo, taken second, has its ramp at the
        // bottom, so the first tile being dark here proves newest-first order.
        assertTrue((newest.getPixelReader().getArgb(4, h - 3) & 0xFF) < 60, "newest first: its ramp is at the bottom");

        // Clicking the newest tile must open a view whose Text gives camera 0's original size,
        // 1920 x 1080.
        FxTestSupport.onFx(() -> {
            click(grid.getChildren().get(0));
            return null;
        });
        assertTrue(FxTestSupport.onFx(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot().lookupAll("Text").stream()
                .anyMatch(t -> "原始尺寸: 1920 x 1080".equals(((Text) t).getText())))));
        FxTestSupport.onFx(() -> {
            // Closes the gallery and full-image windows so test 3 starts with only the main stage;
            // the list is copied because closing a window removes it from getWindows during the
            // loop.
            for (Window w : List.copyOf(Window.getWindows())) {
                if (w != controller.getCameraView().getPrimaryStage()) {
                    ((javafx.stage.Stage) w).close();
                }
            }
            return null;
        });
    }

    @Test
    @Order(3)
    void pdfHoldsAllPhotosReplacingTheLastOrOnlyTheLatest() throws Exception {
        pressPdf();
        // The expected alert is the convert message formatted with the photo count, 2 from test 2.
        FxTestSupport.closeAlertSaying(String.format(ResourceModel.getResourceString("photo.convert.dialog"), 2));
        File first = pdfs()[0];
        try (PDDocument pdf = Loader.loadPDF(first)) {
            assertEquals(2, pdf.getNumberOfPages());
            // Each page is sized in points to its photo's pixels, 1920 by 1080, within half a
            // point.
            assertEquals(1920, pdf.getPage(0).getMediaBox().getWidth(), 0.5);
            assertEquals(1080, pdf.getPage(1).getMediaBox().getHeight(), 0.5);
        }
        Thread.sleep(1100);
        pressPdf();
        FxTestSupport.closeAlertSaying(String.format(ResourceModel.getResourceString("photo.convert.dialog"), 2));
        assertEquals(1, pdfs().length, "the new PDF replaces the last");
        assertFalse(first.exists());

        FxTestSupport.onFx(() -> {
            // Switches the PDF mode to the latest-photo choice in the settings window, then closes
            // that window before the next export.
            controller.showSettingView(controller.getCameraView().getPrimaryStage());
            return null;
        });
        String latestOnly = ResourceModel.getResourceString("setting.pdfsavevalue2");
        var mode = FxTestSupport.comboBoxOffering(latestOnly);
        FxTestSupport.onFx(() -> {
            mode.setValue(latestOnly);
            ((javafx.stage.Stage) mode.getScene().getWindow()).close();
            return null;
        });
        Thread.sleep(1100);
        pressPdf();
        FxTestSupport.closeAlertSaying(String.format(ResourceModel.getResourceString("photo.convert.dialog"), 1));
        File[] both = pdfs();
        assertEquals(2, both.length, "the latest-photo PDF replaces nothing");
        // The file modified later is the latest-photo export; with equal times the first one
        // listed is taken.
        File latest = both[0].lastModified() >= both[1].lastModified() ? both[0] : both[1];
        try (PDDocument pdf = Loader.loadPDF(latest)) {
            assertEquals(1, pdf.getNumberOfPages());
        }
    }
}
