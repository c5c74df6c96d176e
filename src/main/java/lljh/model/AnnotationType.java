package lljh.model;

/**
 * 标注类型
 * 定义可用的标注工具
 */
public enum AnnotationType {
    /**
     * FREEHAND is the default tool of a new AnnotationModel.
     */
    FREEHAND,   // 画笔（自由绘制）
    LINE,       // 线条
    RECTANGLE,  // 矩形
    ELLIPSE,    // 椭圆
    ARROW,      // 箭头
    TEXT        // 文本
}
