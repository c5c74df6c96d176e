/*
 * Holds the annotation state for a frozen frame: an observable list of drawn items, undo and redo
 * stacks, and JavaFX properties for the current tool, color, stroke, opacity, text style, fill and
 * frozen or annotation flags. Items enter through addAnnotation, which also records them for undo
 * and clears redo. undo and redo move one item at a time between the list and the two stacks, and
 * clearAll empties all three. The properties are plain holders: their defaults are set in the
 * constructor and their setters do no range checks.
 */
package lljh.model;

import java.util.Stack;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.image.Image;

/**
 * 标注模型 - 管理视频标注的所有数据和状态
 * 
 * 职责：
 * 1. 管理标注项列表
 * 2. 维护撤销/重做栈
 * 3. 存储标注工具的当前状态（颜色、线宽、透明度等）
 */
public class AnnotationModel {
    
    // 标注项列表（可观察，用于UI更新）
    private final ObservableList<AnnotationItem> annotations;
    
    // 撤销/重做栈
    private final Stack<AnnotationItem> undoStack;
    /**
     * The list and the two stacks follow one rule: each undo moves the top item out of the list
     * onto redo, each redo moves it back, and any new addition wipes redo, so an undone item
     * cannot be redone after new drawing.
     */
    private final Stack<AnnotationItem> redoStack;
    
    // 当前标注工具状态
    private final StringProperty currentColor;       // 当前颜色（Hex格式）
    private final DoubleProperty currentStrokeWidth; // 当前线宽
    /**
     * The 0.0-1.0 range is not enforced; setCurrentOpacity stores any double it is given.
     */
    private final DoubleProperty currentOpacity;     // 当前透明度（0.0-1.0）
    private final ObjectProperty<AnnotationType> currentTool; // 当前工具类型
    
    // 标注模式状态
    private final BooleanProperty isAnnotationMode;  // 是否进入标注模式
    /**
     * This frozen flag and frozenFrame are separate from the ones on CameraModel; nothing in this
     * class links them.
     */
    private final BooleanProperty isFrozen;          // 视频是否冻结
    private final ObjectProperty<Image> frozenFrame; // 冻结的画面快照
    
    // 文本工具属性
    private final StringProperty fontFamily;         // 字体类型
    private final DoubleProperty fontSize;           // 字体大小
    private final BooleanProperty fontBold;          // 是否加粗
    private final BooleanProperty fontItalic;        // 是否斜体
    
    // 当前文本背景样式（是否有背景色）
    private final BooleanProperty textBackground;
    
    // 形状填充属性
    private final BooleanProperty shapeFilled;   // 形状是否填充
    
    public AnnotationModel() {
        this.annotations = FXCollections.observableArrayList();
        this.undoStack = new Stack<>();
        this.redoStack = new Stack<>();
        
        this.currentColor = new SimpleStringProperty("#FF0000");  // 默认红色
        this.currentStrokeWidth = new SimpleDoubleProperty(3.0);   // 默认3px
        this.currentOpacity = new SimpleDoubleProperty(1.0);      // 默认不透明
        this.currentTool = new SimpleObjectProperty<>(AnnotationType.FREEHAND);
        
        this.isAnnotationMode = new SimpleBooleanProperty(false);
        this.isFrozen = new SimpleBooleanProperty(false);
        this.frozenFrame = new SimpleObjectProperty<>();
        
        this.fontFamily = new SimpleStringProperty("System");  // 默认系统字体
        this.fontSize = new SimpleDoubleProperty(24.0);         // 默认24px
        this.fontBold = new SimpleBooleanProperty(false);
        this.fontItalic = new SimpleBooleanProperty(false);
        this.textBackground = new SimpleBooleanProperty(true);  // 默认开启背景
        this.shapeFilled = new SimpleBooleanProperty(false);      // 默认不填充
    }
    
    // ======================== 标注列表管理 ========================
    
    public ObservableList<AnnotationItem> getAnnotations() {
        return annotations;
    }
    
    /**
     * Example: adding A and then B gives the list [A, B] and the undo stack [A, B]. One undo
     * leaves the list [A] and redo [B]. Adding C then empties redo, so B can no longer be redone.
     */
    public void addAnnotation(AnnotationItem item) {
        annotations.add(item);
        undoStack.push(item);
        redoStack.clear();  // 新绘制后清空重做栈
    }
    
    public void removeAnnotation(AnnotationItem item) {
        // Only the visible list changes; the item stays on whichever stack holds it, and
        // List.remove drops the first element equal to item.
        annotations.remove(item);
    }
    
    public boolean canUndo() {
        return !undoStack.isEmpty();
    }
    
    public boolean canRedo() {
        return !redoStack.isEmpty();
    }
    
    /**
     * 撤销操作
     */
    public AnnotationItem undo() {
    	// On an empty undo stack, returns null and changes nothing, so callers must handle null.
    	// Otherwise the popped item is removed from the list by equality and pushed onto redo, so
    	// a later redo can restore it.
    	if (!undoStack.isEmpty()) {
    		AnnotationItem item = undoStack.pop();
    		annotations.remove(item);
    		redoStack.push(item);
    		return item;
    	}
    	return null;
    }
    
    /**
     * 重做操作
     */
    public AnnotationItem redo() {
    	// Mirrors undo: returns null on an empty redo stack. Otherwise the item is appended to the
    	// end of the list rather than put back at its former position, and pushed back onto undo.
    	if (!redoStack.isEmpty()) {
    		AnnotationItem item = redoStack.pop();
    		annotations.add(item);
    		undoStack.push(item);
    		return item;
    	}
    	return null;
    }
    
    /**
     * 清空所有标注
     */
    public void clearAll() {
        // Afterwards canUndo and canRedo both return false, so a clear cannot itself be undone.
        annotations.clear();
        undoStack.clear();
        redoStack.clear();
    }
    
    /**
     * 获取撤销栈
     */
    public Stack<AnnotationItem> getUndoStack() {
        // Returns the live stack itself; pushing or popping through it skips the list updates that
        // addAnnotation, undo and redo keep in step.
        return undoStack;
    }
    
    /**
     * 获取重做栈
     */
    public Stack<AnnotationItem> getRedoStack() {
        // Also the live stack; the same caution applies as for getUndoStack.
        return redoStack;
    }
    
    // ======================== 标注工具状态 ========================
    
    // ======================== 画笔/形状颜色 ========================
    
    public String getCurrentColor() {
        return currentColor.get();
    }
    
    public StringProperty currentColorProperty() {
        return currentColor;
    }
    
    /**
     * A hex form is expected, but the string is stored as given, without parsing.
     */
    public void setCurrentColor(String color) {
        this.currentColor.set(color);
    }
    
    // ======================== 线宽 ========================
    
    public double getCurrentStrokeWidth() {
        return currentStrokeWidth.get();
    }
    
    public DoubleProperty currentStrokeWidthProperty() {
        return currentStrokeWidth;
    }
    
    public void setCurrentStrokeWidth(double strokeWidth) {
        // There is no lower bound; zero or negative widths are stored as given.
        this.currentStrokeWidth.set(strokeWidth);
    }
    
    // ======================== 透明度 ========================
    
    public double getCurrentOpacity() {
        return currentOpacity.get();
    }
    
    public DoubleProperty currentOpacityProperty() {
        return currentOpacity;
    }
    
    public void setCurrentOpacity(double opacity) {
        this.currentOpacity.set(opacity);
    }
    
    // ======================== 工具 ========================
    
    public AnnotationType getCurrentTool() {
        return currentTool.get();
    }
    
    public ObjectProperty<AnnotationType> currentToolProperty() {
        return currentTool;
    }
    
    public void setCurrentTool(AnnotationType tool) {
        this.currentTool.set(tool);
    }
    
    // ======================== 标注模式 ========================
    
    public boolean isAnnotationMode() {
        return isAnnotationMode.get();
    }
    
    public BooleanProperty isAnnotationModeProperty() {
        return isAnnotationMode;
    }
    
    public void setAnnotationMode(boolean annotationMode) {
        // Only stores the flag; CameraController.toggleAnnotationMode reads it through the view to
        // choose between freezing and unfreezing.
        this.isAnnotationMode.set(annotationMode);
    }
    
    // ======================== 冻结状态 ========================
    
    public boolean isFrozen() {
        return isFrozen.get();
    }
    
    public BooleanProperty isFrozenProperty() {
        return isFrozen;
    }
    
    public void setFrozen(boolean frozen) {
        this.isFrozen.set(frozen);
    }
    
    public Image getFrozenFrame() {
        return frozenFrame.get();
    }
    
    public ObjectProperty<Image> frozenFrameProperty() {
        return frozenFrame;
    }
    
    public void setFrozenFrame(Image frozenFrame) {
        this.frozenFrame.set(frozenFrame);
    }
    
    // ======================== 文本工具 ========================
    
    public String getFontFamily() {
        return fontFamily.get();
    }
    
    public StringProperty fontFamilyProperty() {
        return fontFamily;
    }
    
    public void setFontFamily(String fontFamily) {
        this.fontFamily.set(fontFamily);
    }
    
    public double getFontSize() {
        return fontSize.get();
    }
    
    public DoubleProperty fontSizeProperty() {
        return fontSize;
    }
    
    public void setFontSize(double fontSize) {
        // Stored as given, with no minimum size.
        this.fontSize.set(fontSize);
    }
    
    public boolean isFontBold() {
        return fontBold.get();
    }
    
    public BooleanProperty fontBoldProperty() {
        return fontBold;
    }
    
    public void setFontBold(boolean fontBold) {
        this.fontBold.set(fontBold);
    }
    
    public boolean isFontItalic() {
        return fontItalic.get();
    }
    
    public BooleanProperty fontItalicProperty() {
        return fontItalic;
    }
    
    public void setFontItalic(boolean fontItalic) {
        this.fontItalic.set(fontItalic);
    }
    
    public boolean isTextBackground() {
        return textBackground.get();
    }
    
    public BooleanProperty textBackgroundProperty() {
        return textBackground;
    }
    
    public void setTextBackground(boolean textBackground) {
        // Defaults to true, unlike the other text flags, which start false.
        this.textBackground.set(textBackground);
    }
    
    // ======================== 形状填充 ========================
    
    public boolean isShapeFilled() {
        return shapeFilled.get();
    }
    
    public BooleanProperty shapeFilledProperty() {
        return shapeFilled;
    }
    
    public void setShapeFilled(boolean shapeFilled) {
        this.shapeFilled.set(shapeFilled);
    }
}
