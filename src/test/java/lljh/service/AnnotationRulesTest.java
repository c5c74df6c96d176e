/*
 * Tests three things: AnnotationModel's undo and redo stacks, AnnotationService's item limit and
 * current-style stamping, and the drawing of items whose coordinates are stored as fractions of
 * the canvas. The drawing test starts the FX toolkit, then builds, sizes, renders and snapshots
 * the canvas on the FX thread through onFx. In that snapshot the expected colours are opaque red
 * on strokes and opaque white elsewhere.
 */
package lljh.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.image.WritableImage;

import lljh.FxTestSupport;
import lljh.model.AnnotationItem;
import lljh.model.AnnotationModel;
import lljh.model.AnnotationType;

import org.junit.jupiter.api.Test;

class AnnotationRulesTest {

    /**
     * Builds a horizontal line at height y running from x 0.25 to 0.75, with coordinates given as
     * fractions of the canvas size.
     */
    private static AnnotationItem line(double y) {
        AnnotationItem item = new AnnotationItem(AnnotationType.LINE);
        item.setX(0.25);
        item.setY(y);
        item.setEndX(0.75);
        item.setEndY(y);
        return item;
    }

    @Test
    void undoRedoAndClearMoveItemsBetweenTheStacks() {
        AnnotationModel model = new AnnotationModel();
        AnnotationItem a = line(0.1);
        AnnotationItem b = line(0.2);
        model.addAnnotation(a);
        model.addAnnotation(b);
        assertEquals(b, model.undo());
        assertEquals(a, model.undo());
        // Undo on an empty history gives null instead of throwing.
        assertNull(model.undo());
        assertEquals(a, model.redo());
        model.addAnnotation(b);
        assertFalse(model.canRedo(), "a new item drops what was undone");
        assertEquals(List.of(a, b), model.getAnnotations());
        model.clearAll();
        assertFalse(model.canUndo());
        assertEquals(List.of(), model.getAnnotations());
    }

    @Test
    void serviceKeepsAtMostOneHundredItemsInTheCurrentStyle() {
        AnnotationModel model = new AnnotationModel();
        AnnotationService service = new AnnotationService(model);
        model.setCurrentColor("#00FF00");
        model.setCurrentStrokeWidth(5);
        // 101 items go in but only 100 remain. Every kept item must carry the colour and stroke
        // width that were set on the model before it was added.
        for (int i = 0; i < 101; i++) {
            service.addAnnotation(line(i / 101.0));
        }
        assertEquals(100, model.getAnnotations().size());
        assertEquals("#00FF00", model.getAnnotations().get(0).getColor());
        assertEquals(5, model.getAnnotations().get(99).getStrokeWidth());
    }

    @Test
    void storedFractionsAreDrawnAtTheCanvasSize() throws Exception {
        FxTestSupport.startFx();
        AnnotationModel model = new AnnotationModel();
        AnnotationService service = new AnnotationService(model);
        service.addAnnotation(line(0.5));
        AnnotationItem box = new AnnotationItem(AnnotationType.RECTANGLE);   // dragged up and left
        box.setX(0.75);
        box.setY(0.75);
        box.setEndX(0.5);
        // The end lies before the start on both axes, yet the box must span the smaller to the
        // larger corner: x 0.5 to 0.75 is 400 to 600 px, and y 0.625 to 0.75 is 375 to 450 px on
        // 800x600.
        box.setEndY(0.625);
        service.addAnnotation(box);
        WritableImage image = FxTestSupport.onFx(() -> {
            Canvas canvas = new Canvas(800, 600);
            service.setCanvasSize(800, 600);
            // An export at 1600x1200 in between must not leave its size behind, so the render that
            // follows still draws at 800x600.
            service.saveAnnotationWithBackground(new WritableImage(1600, 1200), 1600, 1200);   // an export at another size
            service.render(canvas.getGraphicsContext2D());
            return canvas.snapshot(null, null);
        });
        var pixels = image.getPixelReader();
        assertEquals(0xFFFF0000, pixels.getArgb(400, 300), "x 0.5, y 0.5 of 800x600");
        // The line spans x 0.25 to 0.75, which is 200 to 600 px, so 205 and 595 are on it and 190
        // is not; 290 lies above the stroke at y 300.
        assertEquals(0xFFFF0000, pixels.getArgb(205, 300));
        assertEquals(0xFFFF0000, pixels.getArgb(595, 300));
        assertEquals(0xFFFFFFFF, pixels.getArgb(190, 300), "the line starts at x 0.25");
        assertEquals(0xFFFFFFFF, pixels.getArgb(400, 290));
        assertEquals(0xFFFF0000, pixels.getArgb(500, 375), "the box's top edge");
        assertEquals(0xFFFF0000, pixels.getArgb(600, 420), "the box's right edge");
        assertEquals(0xFFFFFFFF, pixels.getArgb(500, 420), "an outline only");
    }
}
