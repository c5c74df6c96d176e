/*
 * Gives new annotations the model's current style and enforces a cap on how many there are. It
 * passes undo, redo, clear and delete to the model and draws every annotation onto a JavaFX
 * GraphicsContext. Item coordinates are multiplied by the stored canvas width and height, so
 * setCanvasSize has to run before render. Export draws the background into an off-screen canvas,
 * swaps the stored size to the export size while drawing the annotations over it, then takes a
 * snapshot.
 */
package lljh.service;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import lljh.model.AnnotationItem;
import lljh.model.AnnotationModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 批注服务类
 *
 */
public class AnnotationService {
    private static final Logger logger = LogManager.getLogger(AnnotationService.class);
    
    private static final int MAX_UNDO_STEPS = 20; // 最大撤销步数
    /**
     * The cap is checked against the model's list size in addAnnotation, so once 100 items exist
     * any further adds are dropped with only a warning logged.
     */
    private static final int MAX_ANNOTATIONS = 100; // 最大批注数量
    
    /**
     * Holds the annotation list, the current color, width and opacity, the undo and redo history,
     * and the annotation-mode and frozen flags that this service reads and changes.
     */
    private final AnnotationModel model; // 批注模型
    /**
     * The width and height stay 0 until setCanvasSize sets them, so rendering before that puts
     * every point at the origin and clears nothing.
     */
    private double canvasWidth; // 画布宽度（像素）
    private double canvasHeight; // 画布高度（像素）
    
    /**
     * 构造函数
     */
    public AnnotationService(AnnotationModel model) {
        this.model = model;
    }
    
    /**
     * 设置画布尺寸
     */
    public void setCanvasSize(double width, double height) {
        // No check is made here, and both clearing and coordinate scaling use these values
        // directly.
        this.canvasWidth = width;
        this.canvasHeight = height;
    }
    
    /**
     * 添加批注
     */
    public void addAnnotation(AnnotationItem item) {
        // At the cap the item is returned to the caller unchanged and is not added, so the caller
        // can only tell from the log.
        if (model.getAnnotations().size() >= MAX_ANNOTATIONS) {
            logger.warn("批注数量已达上限: {}", MAX_ANNOTATIONS);
            return;
        }
        
        // 应用当前样式
        item.setColor(model.getCurrentColor());
        // These setters overwrite any style the item already carried, so an item always takes the
        // model's style as it was at the moment it was added.
        item.setStrokeWidth(model.getCurrentStrokeWidth());
        item.setOpacity(model.getCurrentOpacity());
        
        model.addAnnotation(item);
        logger.debug("添加批注: {}", item.getType());
    }
    
    /**
     * 撤销操作
     */
    public void undo() {
        // A null result only skips the log line. Redo below follows the same rule.
        AnnotationItem item = model.undo();
        if (item != null) {
            logger.debug("撤销批注: {}", item.getType());
        }
    }
    
    /**
     * 重做操作
     */
    public void redo() {
        AnnotationItem item = model.redo();
        if (item != null) {
            logger.debug("重做批注: {}", item.getType());
        }
    }
    
    /**
     * 清除全部批注
     */
    public void clearAll() {
        model.clearAll();
        logger.info("清除全部批注");
    }
    
    /**
     * 删除选中批注
     */
    public void deleteSelected() {
        // The selected items are collected first so that nothing is removed from the model's own
        // list while the loop is still going through it.
        List<AnnotationItem> selected = new ArrayList<>();
        for (AnnotationItem item : model.getAnnotations()) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }
        for (AnnotationItem item : selected) {
            model.removeAnnotation(item);
        }
        if (!selected.isEmpty()) {
            logger.debug("删除选中批注: {} 个", selected.size());
        }
    }
    
    /**
     * 切换批注模式
     */
    public void toggleAnnotationMode() {
        boolean newMode = !model.isAnnotationMode();
        // The frozen flag is set to the same value as the mode, so entering annotation mode
        // freezes the picture and leaving it unfreezes it.
        model.setAnnotationMode(newMode);
        model.setFrozen(newMode); // 批注模式下冻结画面
        logger.info("批注模式切换: {}", newMode ? "开启" : "关闭");
    }
    
    /**
     * 渲染批注到GraphicsContext
     */
    public void render(GraphicsContext gc) {
        render(gc, true);
    }
    
    /**
     * 渲染批注到GraphicsContext（可选择是否清空）
     * @param gc GraphicsContext
     * @param shouldClear 是否清空画布
     */
    public void render(GraphicsContext gc, boolean shouldClear) {
        // Export passes false so the background it has just drawn is not erased.
        if (shouldClear) {
            gc.clearRect(0, 0, canvasWidth, canvasHeight);
        }
        
        for (AnnotationItem item : model.getAnnotations()) {
            renderAnnotation(gc, item);
        }
    }
    
    /**
     * 渲染单个批注
     */
    private void renderAnnotation(GraphicsContext gc, AnnotationItem item) {
        // Color.web parses the item's color string and throws IllegalArgumentException if it
        // cannot be parsed. Colors, width and alpha are set for each item and stay on gc after
        // rendering.
        gc.setStroke(Color.web(item.getColor()));
        gc.setFill(Color.web(item.getColor()));
        gc.setLineWidth(item.getStrokeWidth());
        gc.setGlobalAlpha(item.getOpacity());
        
        // For example, an x of 0.25 on an 800-pixel-wide canvas gives 200.
        double x = item.getX() * canvasWidth;
        double y = item.getY() * canvasHeight;
        double endX = item.getEndX() * canvasWidth;
        double endY = item.getEndY() * canvasHeight;
        
        switch (item.getType()) {
            case FREEHAND:
                renderFreehand(gc, item);
                break;
                
            case LINE:
                gc.strokeLine(x, y, endX, endY);
                break;
                
            case RECTANGLE:
                if (item.isFilled()) {
                    // The box runs from the smaller to the larger corner coordinate, so a shape
                    // dragged up or left is drawn as well.
                    gc.fillRect(Math.min(x, endX), Math.min(y, endY), Math.abs(endX - x), Math.abs(endY - y));
                } else {
                    gc.strokeRect(Math.min(x, endX), Math.min(y, endY), Math.abs(endX - x), Math.abs(endY - y));
                }
                break;
                
            case ELLIPSE:
                if (item.isFilled()) {
                    gc.fillOval(Math.min(x, endX), Math.min(y, endY), Math.abs(endX - x), Math.abs(endY - y));
                } else {
                    gc.strokeOval(Math.min(x, endX), Math.min(y, endY), Math.abs(endX - x), Math.abs(endY - y));
                }
                break;
                
            case ARROW:
                renderArrow(gc, x, y, endX, endY, item.getStrokeWidth());
                break;
                
            case TEXT:
                renderText(gc, item);
                break;
        }
    }
    
    /**
     * 渲染自由曲线
     */
    private void renderFreehand(GraphicsContext gc, AnnotationItem item) {
        double[] points = item.getPoints();
        // Points are a flat x,y array, so fewer than four values means fewer than two points and
        // there is no segment to draw.
        if (points == null || points.length < 4) {
            return;
        }
        
        gc.beginPath();
        gc.moveTo(points[0] * canvasWidth, points[1] * canvasHeight);
        
        for (int i = 2; i < points.length; i += 2) {
            gc.lineTo(points[i] * canvasWidth, points[i + 1] * canvasHeight);
        }
        
        gc.stroke();
    }
    
    /**
     * 渲染箭头
     */
    private void renderArrow(GraphicsContext gc, double x1, double y1, double x2, double y2, double strokeWidth) {
        // 绘制主线
        gc.strokeLine(x1, y1, x2, y2);
        
        // 计算箭头方向
        double angle = Math.atan2(y2 - y1, x2 - x1);
        // For example, a stroke width of 2 gives wings 6 pixels long.
        double arrowLength = strokeWidth * 3;
        // Rotating the shaft direction by plus and minus this angle makes each wing point back
        // toward the start, 36 degrees off the shaft. For a rightward arrow (angle 0) with 6-pixel
        // wings, the wing tips sit at about (-4.85, ±3.53) from the tip.
        double arrowAngle = Math.PI * 0.8; // 144度
        
        // 绘制箭头头部
        double x3 = x2 + arrowLength * Math.cos(angle + arrowAngle);
        double y3 = y2 + arrowLength * Math.sin(angle + arrowAngle);
        double x4 = x2 + arrowLength * Math.cos(angle - arrowAngle);
        double y4 = y2 + arrowLength * Math.sin(angle - arrowAngle);
        
        gc.strokeLine(x2, y2, x3, y3);
        gc.strokeLine(x2, y2, x4, y4);
    }
    
    /**
     * 渲染文字
     */
    private void renderText(GraphicsContext gc, AnnotationItem item) {
        // Blank text returns before the font is set.
        if (item.getText() == null || item.getText().isEmpty()) {
            return;
        }
        
        double x = item.getX() * canvasWidth;
        double y = item.getY() * canvasHeight;
        
        // The item's own font is used, and y is the text baseline under the default baseline
        // setting.
        gc.setFont(item.getFont());
        gc.fillText(item.getText(), x, y);
    }
    
    /**
     * 导出带批注的图像
     */
    public Image saveAnnotationWithBackground(Image backgroundImage, double width, double height) {
        // The caller gets null instead of an image.
        if (backgroundImage == null) {
            logger.warn("背景图像为空，无法保存批注");
            return null;
        }
        
        // 创建新的Canvas用于合成
        Canvas tempCanvas = new Canvas(width, height);
        // The composite is drawn off-screen, so the visible canvas is not touched.
        GraphicsContext gc = tempCanvas.getGraphicsContext2D();
        
        // 绘制背景图像
        gc.drawImage(backgroundImage, 0, 0, width, height);
        
        // 更新画布尺寸为导出尺寸
        double screenWidth = canvasWidth;
        double screenHeight = canvasHeight;
        this.canvasWidth = width;
        // The on-screen size is restored after drawing, so later render calls keep using it.
        this.canvasHeight = height;
        
        // 绘制批注
        render(gc, false);
        this.canvasWidth = screenWidth;
        this.canvasHeight = screenHeight;
        
        // 转换为WritableImage
        WritableImage result = 
            new WritableImage((int)width, (int)height);
        // Node.snapshot has to run on the JavaFX application thread. Null parameters take the
        // default snapshot settings, and the int casts truncate the size, so 799.6 becomes 799.
        tempCanvas.snapshot(null, result);
        
        return result;
    }
    
    /**
     * 获取模型
     */
    public AnnotationModel getModel() {
        return model;
    }
}
