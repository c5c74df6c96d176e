/*
 * Holds one drawn annotation: its type, its style (hex colour, stroke width, opacity, fill) and
 * its geometry stored as fractions of the canvas width and height. The type is fixed at
 * construction. Everything else goes through plain setters, none of which check ranges.
 */
package lljh.model;

import javafx.scene.text.Font;

/**
 * 标注项
 * 一个已绘制的标注。坐标以画布宽高的比例保存（0.0-1.0），以便画布尺寸变化后仍能对齐。
 */
public class AnnotationItem {
    private final AnnotationType type;
    private String color;          // 颜色（Hex格式）
    private double strokeWidth;    // 线宽
    private double opacity;        // 透明度（0.0-1.0）
    /**
     * A fraction, not pixels: x = 0.25 on an 800-pixel-wide canvas draws at 200 pixels and stays
     * at a quarter of the width after a resize.
     */
    private double x;              // 起点（比例）
    private double y;
    private double endX;           // 终点（比例）
    private double endY;
    /**
     * Pairs laid out flat: even indexes hold x fractions and odd ones hold y, so n points take 2n
     * entries.
     */
    private double[] points;       // 自由曲线的点，依次为 x,y 比例
    private String text;           // 文本内容
    private Font font;             // 文本字体
    private boolean filled;        // 形状是否填充
    private boolean selected;      // 是否选中

    public AnnotationItem(AnnotationType type) {
        this.type = type;
    }

    public AnnotationType getType() {
        return type;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public double getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(double strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getEndX() {
        return endX;
    }

    public void setEndX(double endX) {
        this.endX = endX;
    }

    public double getEndY() {
        return endY;
    }

    public void setEndY(double endY) {
        this.endY = endY;
    }

    public double[] getPoints() {
        return points;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show in this item.
     */
    public void setPoints(double[] points) {
        this.points = points;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public boolean isFilled() {
        return filled;
    }

    public boolean isSelected() {
        return selected;
    }
}
