/*
 * Builds an annotation layer for a camera picture. A StackPane stacks a background ImageView, a
 * drawing Canvas and a mouse-transparent overlay that holds inline text fields, and an HBox
 * toolbar sits alongside it with tool toggles and action buttons. Mouse press, drag and release on
 * the canvas build an AnnotationItem whose coordinates are divided by the canvas size, then hand
 * it to AnnotationService, and renderAnnotation redraws everything at the current size. The shared
 * AnnotationModel holds the tool, colour, stroke width, font, mode flags and undo/redo state that
 * the toolbar writes and the drawing code reads. Mouse input is acted on only after
 * enterAnnotationMode sets the mode flag. Saving merges the background, or the controller's
 * current frame, with the annotations and writes a file.
 */
package lljh.view;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;

import lljh.common.DialogUtil;
import lljh.common.FileUtil;
import lljh.controller.CameraController;
import lljh.model.AnnotationItem;
import lljh.model.AnnotationModel;
import lljh.model.AnnotationType;
import lljh.model.ResourceModel;
import lljh.service.AnnotationService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates one model and one service together in the constructor. Callers reach both through
 * getModel and getService, so changes they make appear in this view's next render.
 */
public class AnnotationView {
    private static final Logger logger = LogManager.getLogger(AnnotationView.class);

    /**
     * The service is built around this same model instance, so the undo/redo state the service
     * changes is what updateUndoRedoButtons reads back from the model.
     */
    private final AnnotationModel model;
    private final AnnotationService service;

    /**
     * Optional; stays null until setController is called. The exit, save and file-settings paths
     * each check for null and fall back to local behaviour.
     */
    private CameraController controller;

    private Canvas annotationCanvas;
    private GraphicsContext annotationGc;
    private ImageView backgroundImageView;
    /**
     * Set only by enterAnnotationMode(Image) and cleared by exitAnnotationMode. When present it
     * takes priority over the controller frame in saveAnnotation, and showExtractTextDialog
     * refuses to open without it.
     */
    private Image backgroundImage;
    private StackPane container;
    private HBox toolbar;
    /**
     * The top layer of the container. It holds at most the one open inline text field.
     */
    private Pane overlayPane;

    private ToggleButton penButton;
    private ToggleButton lineButton;
    private ToggleButton rectButton;
    private ToggleButton ellipseButton;
    private ToggleButton arrowButton;
    private ToggleButton textButton;
    private Button undoButton;
    private Button redoButton;
    private Button clearButton;
    private Button saveButton;

    /**
     * True only between a mouse press with a non-text tool and the matching release. The drag and
     * release handlers ignore events while it is false.
     */
    private boolean isDrawing = false;
    /**
     * Press position in canvas pixels. Shape previews are drawn from here, and the release handler
     * normalises it into the item's start point.
     */
    private double startX;
    private double startY;
    /**
     * A flat list of pixel coordinates in x,y pairs, for example [10, 20, 15, 22] for two points.
     * Only the freehand tool grows it past the starting pair.
     */
    private List<Double> currentPoints = new ArrayList<>();
    /**
     * Non-null only between press and release. It is the item that the release handler fills and
     * passes to the service.
     */
    private AnnotationItem currentAnnotation;

    /**
     * The currently open text field, or null once removeInlineTextField has detached it.
     */
    private TextField inlineTextField;
    // 正在编辑的已有文字批注（提交时被新文字替换）
    private AnnotationItem editingTextItem;

    /**
     * The selected style is swapped in and out by each tool toggle's selectedProperty listener.
     */
    private static final String TOOL_BTN_STYLE = "-fx-background-color: rgba(70,70,70,0.9); -fx-text-fill: white; -fx-font-size: 12px; -fx-background-radius: 4; -fx-cursor: hand;";
    private static final String TOOL_BTN_SELECTED_STYLE = "-fx-background-color: rgba(0,120,215,0.95); -fx-text-fill: white; -fx-font-size: 12px; -fx-background-radius: 4; -fx-cursor: hand;";
    private static final String ACTION_BTN_STYLE = "-fx-background-color: rgba(70,70,70,0.9); -fx-text-fill: white; -fx-font-size: 12px; -fx-background-radius: 4; -fx-cursor: hand;";

    /**
     * The icons loaded for the buttons are also fitted to 24 by 24, so the graphic fills the
     * preferred size.
     */
    private static final double BTN_PREF_WIDTH = 24;
    private static final double BTN_PREF_HEIGHT = 24;

    /**
     * The model must exist before the service and before initialize, because the toolbar set-up
     * writes the initial tool into it.
     */
    public AnnotationView() {
        this.model = new AnnotationModel();
        this.service = new AnnotationService(model);
        initialize();
    }

    /**
     * The order matters. createContainer adds the canvas made by createCanvas, and
     * setupEventHandlers attaches its listeners to that same canvas.
     */
    private void initialize() {
        createCanvas();
        createToolbar();
        createContainer();
        setupEventHandlers();
    }

    private void createCanvas() {
        annotationCanvas = new Canvas();
        annotationCanvas.setMouseTransparent(false); // 画布本身可以接收事件，事件处理器仅在批注模式下生效
        annotationGc = annotationCanvas.getGraphicsContext2D();
    }

    private void createToolbar() {
        // The toolbar has 6 px between buttons, 10 px of bottom padding, and is capped at 600 by
        // 40.
        toolbar = new HBox(6);
        toolbar.setPadding(new Insets(0, 0, 10, 0));
        toolbar.setAlignment(Pos.BOTTOM_CENTER);
        toolbar.setPrefWidth(600);
        toolbar.setPrefHeight(40);
        toolbar.setMaxWidth(600);
        toolbar.setMaxHeight(40);

        // Sharing one ToggleGroup makes the six tool buttons mutually exclusive.
        ToggleGroup toolGroup = new ToggleGroup();

        // The last string argument becomes both the button id suffix and the key given to
        // setToolById, so it must match one of that method's cases.
        penButton = createIconToggleButton("pencil_waveform", ResourceModel.getResourceString("annotation.pen"), "pen", toolGroup);
        lineButton = createIconToggleButton("minus2", ResourceModel.getResourceString("annotation.line"), "line", toolGroup);
        rectButton = createIconToggleButton("rectangle", ResourceModel.getResourceString("annotation.rect"), "rect", toolGroup);
        ellipseButton = createIconToggleButton("oval", ResourceModel.getResourceString("annotation.ellipse"), "ellipse", toolGroup);
        arrowButton = createIconToggleButton("arrow_up_left", ResourceModel.getResourceString("annotation.arrow"), "arrow", toolGroup);
        textButton = createIconToggleButton("input_mode", ResourceModel.getResourceString("annotation.text"), "text", toolGroup);
        
        Button colorButton = createIconButton("paintpalette", ResourceModel.getResourceString("annotation.color"), "color");
        colorButton.setStyle("-fx-background-color: rgba(255,0,0,0.3); -fx-background-radius: 4;");
        // Opens a borderless modal picker with one swatch per colour in a single row. Picking a
        // swatch stores the colour and closes the picker.
        colorButton.setOnAction(e -> {
            Dialog<Color> dialog = new Dialog<>();
            GridPane colorGrid = new GridPane();
            colorGrid.setHgap(10);
            colorGrid.setVgap(10);
            
            // For each swatch, toHexString turns the colour into a #RRGGBB string, for example
            // Color.RED becomes "#FF0000". The palette button itself is tinted with a 0.3-alpha
            // copy, "rgba(255,0,0,0.3)".
            Color[] colors = {Color.RED, Color.ORANGE, Color.YELLOW, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK};
            int col = 0;
            for (Color color : colors) {
                Button colorBtn = new Button();
                colorBtn.setPrefSize(40, 40);
                colorBtn.setStyle("-fx-background-color: " + toHexString(color) + "; -fx-background-radius: 4;");
                colorBtn.setCursor(Cursor.HAND);
                colorBtn.setOnAction(event -> {
                    // The model keeps the colour as a hex string. applyGcProperties later parses
                    // it back with Color.web, and the inline text field puts it straight into its
                    // CSS.
                    model.setCurrentColor(toHexString(color));
                    colorButton.setStyle("-fx-background-color: " + toTransparentColor(color, 0.3) + "; -fx-background-radius: 4;");
                    // 获取按钮所在的Stage并关闭
                    javafx.scene.Node source = (javafx.scene.Node) event.getSource();
                    // The dialog has no button types, so the picker closes its own window through
                    // the clicked swatch's scene.
                    javafx.stage.Stage stage = (javafx.stage.Stage) source.getScene().getWindow();
                    stage.close();
                });
                // The column advances with each colour while the row stays 0, so the seven
                // swatches fill columns 0 to 6 of one row.
                colorGrid.add(colorBtn, col, 0);
                col++;
            }
            
            // 创建居中容器，确保颜色按钮水平居中并增加留白
            StackPane centeredContainer = new StackPane();
            centeredContainer.setAlignment(Pos.CENTER);
            centeredContainer.setPadding(new Insets(10)); // 增加留白
            centeredContainer.getChildren().add(colorGrid);
            
            dialog.getDialogPane().setPrefWidth(360);
            dialog.getDialogPane().setPrefHeight(80);
            dialog.getDialogPane().setStyle("-fx-background-color: rgba(0,0,0,0);");
            
            dialog.getDialogPane().setContent(centeredContainer);
            
            // 设置对话框样式为无边框，并去掉关闭X
            ((javafx.stage.Stage) dialog.getDialogPane().getScene().getWindow()).initStyle(javafx.stage.StageStyle.UNDECORATED);
            dialog.initModality(Modality.APPLICATION_MODAL);
            
            // 去掉默认按钮
            dialog.getDialogPane().getButtonTypes().clear();
            

            // 在对话框显示前设置位置，确保在工具栏上方水平居中
            javafx.stage.Stage dialogStage = (javafx.stage.Stage) dialog.getDialogPane().getScene().getWindow();
            // localToScreen returns null when the button is not in a showing window. The placement
            // is then skipped and the dialog opens at its default position.
            javafx.geometry.Bounds bounds = colorButton.localToScreen(colorButton.getBoundsInLocal());
            
            // 水平居中在按钮上方（颜色选择器高度约80，设置正确的y坐标）
            if (bounds != null) {
                double dialogWidth = 360;
                // Centres the picker above the button. For example, a button at minX 500 and 24
                // wide gives 500 + (24 - 360) / 2 = 332, and the top sits 100 px above the button.
                double dialogX = bounds.getMinX() + (bounds.getWidth() - dialogWidth) / 2;
                double dialogY = bounds.getMinY() - 100;
                dialogStage.setX(dialogX);
                dialogStage.setY(dialogY);
            }
            
            // 设置空的窗口关闭请求处理器
            dialogStage.setOnCloseRequest(event -> {
            });

            // 显示对话框，由于已设置位置，它会在正确的位置显示
            dialog.showAndWait();
        });
        
        Button strokeWidthButton = createIconButton("smallcircle_filled_circle", ResourceModel.getResourceString("annotation.stroke"), "strokeWidth");
        strokeWidthButton.setStyle("-fx-background-color: rgba(255,255,255,0.2); -fx-background-radius: 4;");
        // Opens a borderless modal picker with three dots, one per preset width. The dot for the
        // current width is highlighted, and picking a dot stores its width.
        strokeWidthButton.setOnAction(e -> {
            Dialog<Double> dialog = new Dialog<>();
            GridPane strokeWidthGrid = new GridPane();
            strokeWidthGrid.setHgap(15);
            strokeWidthGrid.setVgap(10);

            
            Double[] strokeValues = {2.0, 5.0, 10.0};
            // The current width is normalised before highlighting. A value of 0 or less becomes
            // 2.0, and a value not in the presets falls back to the first preset. For example, 3.0
            // ends up highlighting 2.0.
            double currentStrokeWidth = model.getCurrentStrokeWidth();
            // 确保当前笔触宽度是有效的，如果不大于0则设置为默认值
            if (currentStrokeWidth <= 0) {
                currentStrokeWidth = 2.0; // 设置默认值
            }

            // 如果当前笔触宽度不在预定义数组中，默认选择第一个
            boolean hasSelection = false;
            for (Double value : strokeValues) {
                // Comparing a Double with a double unboxes it, so this is a numeric comparison
                // rather than a reference comparison.
                if (value == currentStrokeWidth) {
                    hasSelection = true;
                    break;
                }
            }
            
            if (!hasSelection) {
                currentStrokeWidth = strokeValues[0]; // 默认选择第一个
            }

            int col = 0;
            for (Double strokeWidth : strokeValues) {
                Button strokeBtn = new Button();
                strokeBtn.setPrefSize(50, 50);

                // Dot sizes grow with the width and gain 20 px for the CSS min and max size. Width
                // 2 gives 8 + 3 = 11, so 31 px; width 5 gives 35.5 px; width 10 gives 43 px.
                double dotSize = 8 + strokeWidth * 1.5;
                // The selected dot is drawn solid red with a red glow. The others are pale blue
                // with a fully transparent shadow.
                boolean isSelected = (strokeWidth == currentStrokeWidth);
                // The doubled percent sign escapes a literal "%" for String.format, and each %.1f
                // prints the size with one decimal.
                String dotStyle = String.format(
                    "-fx-background-color: %s; " +
                    "-fx-background-radius: 50%%; " +
                    "-fx-min-width: %.1f; " +
                    "-fx-min-height: %.1f; " +
                    "-fx-max-width: %.1f; " +
                    "-fx-max-height: %.1f; " +
                    "-fx-padding: 0; " +
                    "-fx-effect: dropshadow(three-pass-box, %s, 10, 0.5, 0, 0);",
                    isSelected ? "#FF0000" : "rgba(74,144,226,0.3)",
                    dotSize + 20,
                    dotSize + 20,
                    dotSize + 20,
                    dotSize + 20,
                    isSelected ? "rgba(255,0,0,0.6)" : "rgba(0,0,0,0)"
                );

                strokeBtn.setStyle(dotStyle);
                strokeBtn.setCursor(Cursor.HAND);

                strokeBtn.setOnAction(event -> {
                    // The stored width feeds applyGcProperties for every later stroke and sets the
                    // arrow-head length in previewShape.
                    model.setCurrentStrokeWidth(strokeWidth);
                    // 获取按钮所在的Stage并关闭
                    javafx.scene.Node source = (javafx.scene.Node) event.getSource();
                    javafx.stage.Stage stage = (javafx.stage.Stage) source.getScene().getWindow();
                    stage.close();
                });

                strokeWidthGrid.add(strokeBtn, col, 0);
                col++;
            }
            
            // 创建居中容器，确保笔触粗细选项水平居中
            StackPane centeredContainer = new StackPane();
            centeredContainer.setAlignment(Pos.CENTER);
            centeredContainer.setPadding(new Insets(10));
            centeredContainer.getChildren().add(strokeWidthGrid);
            
            dialog.getDialogPane().setPrefWidth(150);
            dialog.getDialogPane().setPrefHeight(60);
            dialog.getDialogPane().setStyle("-fx-background-color: rgba(0,0,0,0);");
            
            dialog.getDialogPane().setContent(centeredContainer);
            
            // 设置对话框样式为无边框，并去掉关闭X
            ((javafx.stage.Stage) dialog.getDialogPane().getScene().getWindow()).initStyle(javafx.stage.StageStyle.UNDECORATED);
            dialog.initModality(Modality.APPLICATION_MODAL);
            
            // 去掉默认按钮
            dialog.getDialogPane().getButtonTypes().clear();
            
            // 在对话框显示前设置位置，确保在工具栏上方水平居中
            javafx.stage.Stage dialogStage = (javafx.stage.Stage) dialog.getDialogPane().getScene().getWindow();
            javafx.geometry.Bounds bounds = strokeWidthButton.localToScreen(strokeWidthButton.getBoundsInLocal());
            
            // 水平居中在按钮上方（笔触粗细选择器高度约60，设置正确的y坐标）
            if (bounds != null) {
                double dialogWidth = 200;
                // This uses the same centring rule as the colour picker but with a 200 px width. A
                // button at minX 600 and 24 wide gives 600 + (24 - 200) / 2 = 512.
                double dialogX = bounds.getMinX() + (bounds.getWidth() - dialogWidth) / 2;
                double dialogY = bounds.getMinY() - 100;
                dialogStage.setX(dialogX);
                dialogStage.setY(dialogY);
            }
            
            // 设置空的窗口关闭请求处理器
            dialogStage.setOnCloseRequest(event -> {
            });

            // 显示对话框，由于已设置位置，它会在正确的位置显示
            dialog.showAndWait();
        });

        // 提取文字按钮
        Button extractTextButton = createIconButton("character_viewfinder", ResourceModel.getResourceString("annotation.extract.text"), "extractText");
        // Opens the side-by-side image and text dialog. It shows an error instead when no
        // background image is set.
        extractTextButton.setOnAction(e -> showExtractTextDialog());

        undoButton = createIconButton("undo", ResourceModel.getResourceString("annotation.undo"), "undo");
        // After changing history the canvas is fully redrawn, and both buttons are re-enabled or
        // disabled from the model's canUndo and canRedo.
        undoButton.setOnAction(e -> {
            service.undo();
            renderAnnotation();
            updateUndoRedoButtons();
        });

        redoButton = createIconButton("redo", ResourceModel.getResourceString("annotation.redo"), "redo");
        redoButton.setOnAction(e -> {
            service.redo();
            renderAnnotation();
            updateUndoRedoButtons();
        });

        clearButton = createIconButton("clean", ResourceModel.getResourceString("annotation.clear"), "clean");
        clearButton.setOnAction(e -> {
            // 创建确认对话框
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(ResourceModel.getResourceString("annotation.clear.confirm.title"));
            alert.setHeaderText(null);
            alert.setContentText(ResourceModel.getResourceString("annotation.clear.confirm.msg"));

            // 设置模态属性，确保只阻塞当前应用窗口
            alert.initModality(Modality.APPLICATION_MODAL);

            // 显示确认对话框并处理结果
            alert.showAndWait().ifPresent(response -> {
                if (response == ButtonType.OK || response == ButtonType.YES) {
                    // 用户选择确认，执行清空操作
                    service.clearAll();
                    renderAnnotation();
                    updateUndoRedoButtons();
                }
            });
        });

        saveButton = createIconButton("save", ResourceModel.getResourceString("annotation.save"), "save");
        saveButton.setOnAction(e -> saveAnnotation());

        Button exitButton = createIconButton("xmark_circle", ResourceModel.getResourceString("annotation.exit"), "exit");
        // Exiting through the controller also unfreezes the live picture frozen by Space or B.
        exitButton.setOnAction(e -> {
            // Without a controller, only this view leaves annotation mode.
            if (controller != null) {
                controller.unfreezeVideo();
            } else {
                exitAnnotationMode();
            }
        });

        // The order of the children is the left-to-right order of the buttons on screen.
        toolbar.getChildren().addAll(
                penButton, lineButton, rectButton, ellipseButton, arrowButton, textButton,
                colorButton, strokeWidthButton, extractTextButton,
                undoButton, redoButton, clearButton, saveButton, exitButton
        );

        // Starts with the pen selected so that the highlighted button and the model's current tool
        // agree from the first stroke.
        penButton.setSelected(true);
        penButton.setStyle(TOOL_BTN_SELECTED_STYLE);
        model.setCurrentTool(AnnotationType.FREEHAND);
    }

    /**
     * Loads the icon /images/<iconName>.png from the classpath. If the stream is missing, the
     * button is left without a graphic, and any loading error is logged and ignored. The hover
     * label is a Popup shown 10 px below the pointer, not a Tooltip.
     */
    private ToggleButton createIconToggleButton(String iconName, String text, String id, ToggleGroup group) {
        ToggleButton button = new ToggleButton();
        button.setToggleGroup(group);
        button.setId("tool-" + id);
        button.setPrefWidth(BTN_PREF_WIDTH);
        button.setPrefHeight(BTN_PREF_HEIGHT);
        button.setStyle(TOOL_BTN_STYLE);

        // try-with-resources closes the stream once the Image has been built from it.
        try (java.io.InputStream iconStream = getClass().getResourceAsStream("/images/" + iconName + ".png")) {
            if (iconStream != null) {
                ImageView iconView = new ImageView(new Image(iconStream));
                iconView.setFitWidth(24);
                iconView.setFitHeight(24);
                button.setGraphic(iconView);
            }
        } catch (Exception e) {
            logger.warn("加载图标失败：" + iconName, e);
        }

        // 创建工具提示标签
        Label tooltipLabel = new Label(text);
        tooltipLabel.setStyle("-fx-background-color: rgba(50,50,50,0.85); -fx-text-fill: white; -fx-padding: 5px; -fx-background-radius: 4px; -fx-font-size: 12px;");

        // 创建弹出窗口
        javafx.stage.Popup popup = new javafx.stage.Popup();
        popup.getContent().add(tooltipLabel);
        // With auto-hide on, the popup also closes on outside clicks or focus loss, not only on
        // mouse exit.
        popup.setAutoHide(true);

        // 添加鼠标悬浮事件处理
        button.setOnMouseEntered(e -> {
            double x = e.getScreenX();
            double y = e.getScreenY() + 10; // 在鼠标下方显示工具提示
            popup.show(button, x, y);
        });

        button.setOnMouseExited(e -> popup.hide());

        // Selection changes made through the ToggleGroup, including deselection when another tool
        // is picked, swap the style so only one button looks active.
        button.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
            button.setStyle(isSelected ? TOOL_BTN_SELECTED_STYLE : TOOL_BTN_STYLE);
        });

        // Clicking the button maps its id to an AnnotationType in the model.
        button.setOnAction(e -> setToolById(id));

        return button;
    }

    /**
     * Builds the same icon and hover popup as createIconToggleButton, but as a plain Button
     * without a group or selection styling. The caller sets the action.
     */
    private Button createIconButton(String iconName, String text, String id) {
        Button button = new Button();
        button.setId("action-" + id);
        button.setPrefWidth(BTN_PREF_WIDTH);
        button.setPrefHeight(BTN_PREF_HEIGHT);
        button.setStyle(ACTION_BTN_STYLE);

        try (java.io.InputStream iconStream = getClass().getResourceAsStream("/images/" + iconName + ".png")) {
            if (iconStream != null) {
                ImageView iconView = new ImageView(new Image(iconStream));
                iconView.setFitWidth(24);
                iconView.setFitHeight(24);
                button.setGraphic(iconView);
            }
        } catch (Exception e) {
            logger.warn("加载图标失败：" + iconName, e);
        }

        // 创建工具提示标签
        Label tooltipLabel = new Label(text);
        tooltipLabel.setStyle("-fx-background-color: rgba(50,50,50,0.85); -fx-text-fill: white; -fx-padding: 5px; -fx-background-radius: 4px; -fx-font-size: 12px;");

        // 创建弹出窗口
        javafx.stage.Popup popup = new javafx.stage.Popup();
        popup.getContent().add(tooltipLabel);
        popup.setAutoHide(true);

        // 添加鼠标悬浮事件处理
        button.setOnMouseEntered(e -> {
            double x = e.getScreenX();
            double y = e.getScreenY() + 10; // 在鼠标下方显示工具提示
            popup.show(button, x, y);
        });

        button.setOnMouseExited(e -> popup.hide());

        return button;
    }

    /**
     * An id that matches no case leaves the current tool unchanged.
     */
    private void setToolById(String id) {
        switch (id) {
            case "pen": model.setCurrentTool(AnnotationType.FREEHAND); break;
            case "line": model.setCurrentTool(AnnotationType.LINE); break;
            case "rect": model.setCurrentTool(AnnotationType.RECTANGLE); break;
            case "ellipse": model.setCurrentTool(AnnotationType.ELLIPSE); break;
            case "arrow": model.setCurrentTool(AnnotationType.ARROW); break;
            case "text": model.setCurrentTool(AnnotationType.TEXT); break;
        }
    }

    /**
     * Children are stacked in the order they are added, so the image is at the bottom, the canvas
     * in the middle and the text overlay on top.
     */
    private void createContainer() {
        container = new StackPane();

        backgroundImageView = new ImageView();
        // Keeping the ratio means the image may not fill both fitWidth and fitHeight, while the
        // canvas always spans the full size given to setSize.
        backgroundImageView.setPreserveRatio(true);

        container.getChildren().addAll(backgroundImageView, annotationCanvas);

        // 创建浮层面板用于文本输入，不拦截鼠标事件
        overlayPane = new Pane();
        // Mouse transparency also covers the overlay's children. Clicks over an open text field
        // therefore still reach the canvas, and the field gets keyboard input through the focus
        // request made when it opens.
        overlayPane.setMouseTransparent(true);

        container.getChildren().add(overlayPane);
        // 保持 annotationCanvas 可以接收鼠标事件
        annotationCanvas.setMouseTransparent(false);
    }

    private void setupEventHandlers() {
        annotationCanvas.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            // Outside annotation mode, presses are ignored. isDrawing then stays false, so the
            // drag and release handlers do nothing either.
            if (!model.isAnnotationMode()) return;

            AnnotationType tool = model.getCurrentTool();
            // The text tool never starts a stroke. It opens an inline field and returns, leaving
            // isDrawing false.
            if (tool == AnnotationType.TEXT) {
                // 文字工具下，点击已有的文字批注则编辑它，否则新建
                AnnotationItem clickedText = findTextItemAtPoint(e.getX(), e.getY());
                if (clickedText != null) {
                    showInlineTextFieldForEdit(clickedText, e.getX(), e.getY());
                } else {
                    showInlineTextField(e.getX(), e.getY());
                }
                return;
            }

            isDrawing = true;
            startX = e.getX();
            startY = e.getY();
            // Resets the point list and seeds it with the press position as the first x,y pair.
            currentPoints.clear();
            currentPoints.add(startX);
            currentPoints.add(startY);

            currentAnnotation = new AnnotationItem(tool);

            // The freehand path is begun at once with the current colour and width, so drag
            // segments can be painted live before the item is committed.
            if (tool == AnnotationType.FREEHAND) {
                applyGcProperties();
                annotationGc.beginPath();
                annotationGc.moveTo(startX, startY);
            }
        });

        annotationCanvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
            if (!isDrawing || currentAnnotation == null) return;

            double currentX = e.getX();
            double currentY = e.getY();
            AnnotationType tool = model.getCurrentTool();

            // Each drag adds one point pair and strokes only the newest segment. The path is
            // restarted from the current point, so the next stroke() does not repaint earlier
            // segments.
            if (tool == AnnotationType.FREEHAND) {
                currentPoints.add(currentX);
                currentPoints.add(currentY);
                annotationGc.lineTo(currentX, currentY);
                annotationGc.stroke();
                annotationGc.beginPath();
                annotationGc.moveTo(currentX, currentY);
            } else if (tool == AnnotationType.LINE || tool == AnnotationType.ARROW ||
                       tool == AnnotationType.RECTANGLE || tool == AnnotationType.ELLIPSE) {
                // Shape tools redraw the committed annotations first and then draw the preview of
                // the shape from the press point to the pointer on top.
                renderAnnotation();
                previewShape(tool, startX, startY, currentX, currentY);
            }
        });

        annotationCanvas.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            if (!isDrawing || currentAnnotation == null) return;

            isDrawing = false;

            // Stored coordinates are fractions of the canvas size, so items follow later resizes.
            // For example, on an 800 by 600 canvas a press at (200, 150) is stored as (0.25,
            // 0.25). A zero-sized canvas would give Infinity or NaN.
            double canvasW = annotationCanvas.getWidth();
            double canvasH = annotationCanvas.getHeight();
            double endX = e.getX();
            double endY = e.getY();

            currentAnnotation.setX(startX / canvasW);
            currentAnnotation.setY(startY / canvasH);
            currentAnnotation.setEndX(endX / canvasW);
            currentAnnotation.setEndY(endY / canvasH);

            if (model.getCurrentTool() == AnnotationType.FREEHAND) {
                double[] points = new double[currentPoints.size()];
                for (int i = 0; i < currentPoints.size(); i++) {
                    // Even indices are x values and are divided by the width; odd indices are y
                    // values and are divided by the height. On 800 by 600, [200, 150, 400, 300]
                    // becomes [0.25, 0.25, 0.5, 0.5].
                    points[i] = currentPoints.get(i) / (i % 2 == 0 ? canvasW : canvasH);
                }
                currentAnnotation.setPoints(points);
            }

            // After the item is handed to the service, the full re-render replaces the live-drawn
            // segments or preview with the committed set.
            service.addAnnotation(currentAnnotation);
            currentAnnotation = null;
            currentPoints.clear();
            renderAnnotation();
            updateUndoRedoButtons();
        });
    }

    /**
     * These settings stay on the shared GraphicsContext, so any drawing done through annotationGc
     * afterwards inherits the colour, width, alpha and round caps set here.
     */
    private void applyGcProperties() {
        annotationGc.setStroke(Color.web(model.getCurrentColor()));
        annotationGc.setLineWidth(model.getCurrentStrokeWidth());
        annotationGc.setGlobalAlpha(model.getCurrentOpacity());
        annotationGc.setLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
        annotationGc.setLineJoin(javafx.scene.shape.StrokeLineJoin.ROUND);
    }

    /**
     * Works in canvas pixels. Rectangles and ellipses take the smaller corner and the absolute
     * size, so dragging in any direction works. For example, dragging from (100, 80) to (40, 20)
     * gives a box at (40, 20) that is 60 by 60.
     */
    private void previewShape(AnnotationType tool, double x1, double y1, double x2, double y2) {
        applyGcProperties();
        switch (tool) {
            case LINE:
                annotationGc.strokeLine(x1, y1, x2, y2);
                break;
            case RECTANGLE:
                annotationGc.strokeRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
                break;
            case ELLIPSE:
                annotationGc.strokeOval(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
                break;
            case ARROW:
                annotationGc.strokeLine(x1, y1, x2, y2);
                // The two head strokes leave the tip at ±0.8π (144°) from the shaft direction and
                // are three times the stroke width long. For a rightward shaft with width 5, each
                // is 15 px, ending about 12.1 px back and 8.8 px above or below the tip.
                double angle = Math.atan2(y2 - y1, x2 - x1);
                double arrowLength = model.getCurrentStrokeWidth() * 3;
                double angle1 = angle + Math.PI * 0.8;
                double angle2 = angle - Math.PI * 0.8;
                annotationGc.strokeLine(x2, y2, x2 + arrowLength * Math.cos(angle1), y2 + arrowLength * Math.sin(angle1));
                annotationGc.strokeLine(x2, y2, x2 + arrowLength * Math.cos(angle2), y2 + arrowLength * Math.sin(angle2));
                break;
        }
    }

    /**
     * Opens a field for new text at the click. Any still-open field is committed first if it has
     * text, or discarded if it is empty.
     */
    private void showInlineTextField(double x, double y) {
        // 如果之前有未提交的文字，自动提交
        if (inlineTextField != null && inlineTextField.getParent() != null) {
            double fontSize = model.getFontSize();
            if (inlineTextField.getText() != null && !inlineTextField.getText().isEmpty()) {
                commitTextFromInlineField(fontSize);
            } else {
                removeInlineTextField();
            }
        }

        // This is cleared only after the earlier field was committed, so that commit could still
        // replace the item it was editing. The new field then creates a fresh item.
        editingTextItem = null;
        inlineTextField = new TextField();
        inlineTextField.setPromptText("请输入文字...");
        double fontSize = model.getFontSize();
        // The field uses the model's current font size in px and the current colour as its text
        // colour, matching how the committed text will be drawn.
        inlineTextField.setStyle(
            "-fx-background-color: transparent; " +
            "-fx-border-color: rgba(74,144,226,0.8); " +
            "-fx-border-width: 1; " +
            "-fx-border-radius: 4; " +
            "-fx-background-radius: 4; " +
            "-fx-font-size: " + fontSize + "px; " +
            "-fx-padding: 5px; " +
            "-fx-text-fill: " + model.getCurrentColor() + ";" +
            "-fx-focus-color: transparent;"
        );
        // 设置输入框宽度范围
        inlineTextField.setMinWidth(200);
        inlineTextField.setMaxWidth(600);
        inlineTextField.setPrefWidth(200);

        overlayPane.getChildren().add(inlineTextField);
        inlineTextField.applyCss();
        inlineTextField.layout();

        // 计算位置，确保输入框垂直居中
        double inputHeight = inlineTextField.getHeight();
        // Centres the field vertically on the click. For example, a click at y 300 with a field 30
        // high puts its top at 285.
        double inputY = y - inputHeight / 2;

        inlineTextField.relocate(x, inputY);

        // 获取焦点并全选文字
        Platform.runLater(() -> {
            // Focus is requested in a later pulse, and the null check covers the field having been
            // removed before then.
            if (inlineTextField != null) {
                inlineTextField.requestFocus();
                inlineTextField.selectAll();
            }
        });

        // The font size is captured here and reused when the text is committed.
        setupTextFieldHandlers(fontSize);
    }

    /**
     * Opens a field pre-filled with an existing text item, using that item's own font size and
     * colour. Whatever field was open is detached without committing. editingTextItem is set so
     * that committing replaces the item.
     */
    private void showInlineTextFieldForEdit(AnnotationItem textItem, double x, double y) {
        // 移除当前正在编辑的文字框
        if (inlineTextField != null && inlineTextField.getParent() != null) {
            ((Pane) inlineTextField.getParent()).getChildren().remove(inlineTextField);
        }

        // 创建一个新的文字输入框，用于编辑已有的文字
        editingTextItem = textItem;
        inlineTextField = new TextField();
        inlineTextField.setText(textItem.getText());
        double fontSize = textItem.getFont().getSize();
        inlineTextField.setStyle(
            "-fx-background-color: transparent; " +
            "-fx-border-color: rgba(74,144,226,0.8); " +
            "-fx-border-width: 1; " +
            "-fx-border-radius: 4; " +
            "-fx-background-radius: 4; " +
            "-fx-font-size: " + fontSize + "px; " +
            "-fx-padding: 5px; " +
            "-fx-text-fill: " + textItem.getColor() + ";" +
            "-fx-focus-color: transparent;"
        );
        // 设置与文字长度匹配的宽度
        double textWidth = textItem.getText().length() * fontSize * 0.6; // 估算文字宽度
        double prefWidth = Math.max(200, Math.min(600, textWidth + 50)); // 加上边框和内边距
        inlineTextField.setPrefWidth(prefWidth);

        overlayPane.getChildren().add(inlineTextField);
        inlineTextField.applyCss();
        inlineTextField.layout();

        // 计算位置，确保输入框垂直居中
        double inputHeight = inlineTextField.getHeight();
        double inputY = y - inputHeight / 2;

        inlineTextField.relocate(x, inputY);

        // 获取焦点并全选文字
        Platform.runLater(() -> {
            if (inlineTextField != null) {
                inlineTextField.requestFocus();
                inlineTextField.selectAll();
            }
        });

        setupTextFieldHandlers(fontSize);
    }

    private void setupTextFieldHandlers(double fontSize) {
        // Pressing Enter in the field fires its action, which commits the text with the captured
        // font size.
        inlineTextField.setOnAction(e -> commitTextFromInlineField(fontSize));

        // Losing focus removes the field without committing; only Enter commits. The check is
        // deferred and repeated so that focus that returns within the same pulse keeps the field.
        // It applies only while this field is still the open one, not to a newer field.
        TextField field = inlineTextField;
        inlineTextField.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (!isFocused && inlineTextField == field) {
                Platform.runLater(() -> {
                    if (inlineTextField == field && !field.isFocused()) {
                        removeInlineTextField();
                    }
                });
            }
        });

        // An event filter sees Escape before the field's own handlers. Consuming it closes the
        // field without committing and stops the key going further.
        inlineTextField.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                removeInlineTextField();
                e.consume();
            }
        });
    }

    /**
     * Turns the open field into a TEXT item, then closes the field. Empty or missing text just
     * closes it.
     */
    private void commitTextFromInlineField(double fontSize) {
        if (inlineTextField == null || inlineTextField.getText() == null || inlineTextField.getText().isEmpty()) {
            removeInlineTextField();
            return;
        }

        String text = inlineTextField.getText();
        double x = inlineTextField.getLayoutX();
        double y = inlineTextField.getLayoutY();

        logger.debug("提交文字：text={}, x={}, y={}, fontSize={}", text, x, y, fontSize);

        AnnotationItem item = new AnnotationItem(AnnotationType.TEXT);

        // 先计算最终的像素位置（加上纠正偏移）
        // 横坐标向右偏移5px；纵坐标向下偏移10px
        double adjustedX = x + 5.0;
        double adjustedY = y + 10.0 + fontSize * 0.8; // 加上fontSize * 0.8作为偏移量

        // 然后转换为相对坐标存储
        item.setX(adjustedX / annotationCanvas.getWidth());
        item.setY(adjustedY / annotationCanvas.getHeight());

        item.setText(text);
        // The font family comes from the model at commit time, and the size is the one captured
        // when the field opened.
        item.setFont(javafx.scene.text.Font.font(model.getFontFamily(), fontSize));

        if (editingTextItem != null) {
            // When an existing item is being edited, it is taken out of the model first, so the
            // commit replaces that item rather than adding a copy.
            model.removeAnnotation(editingTextItem);
            editingTextItem = null;
        }
        service.addAnnotation(item);
        renderAnnotation();
        updateUndoRedoButtons();
        // removeInlineTextField sets inlineTextField to null. Any focus-loss callback from the
        // detached field then no longer matches the open field and does nothing.
        removeInlineTextField();
    }

    /**
     * The reference is cleared only when the field is attached. A field with no parent stays
     * referenced.
     */
    private void removeInlineTextField() {
        if (inlineTextField != null && inlineTextField.getParent() != null) {
            ((Pane)inlineTextField.getParent()).getChildren().remove(inlineTextField);
            inlineTextField = null;
        }
    }

    /**
     * Returns the newest TEXT item whose estimated box contains the point, or null. Searching from
     * the end means the most recently added of several overlapping items wins.
     */
    private AnnotationItem findTextItemAtPoint(double x, double y) {
        // 从后往前遍历，优先查找最近添加的文字批注
        List<AnnotationItem> annotations = model.getAnnotations();
        for (int i = annotations.size() - 1; i >= 0; i--) {
            AnnotationItem item = annotations.get(i);
            if (item.getType() == AnnotationType.TEXT) {
                // 计算文字批注的像素坐标
                double textX = item.getX() * annotationCanvas.getWidth();
                double textY = item.getY() * annotationCanvas.getHeight();
                
                // 计算文字的大概范围（使用文字长度和字体大小估算）
                String text = item.getText();
                double fontSize = item.getFont().getSize();
                
                // 估算文字宽度：以12为基准字体大小，每个字符约10px
                double textWidth = text.length() * 10 * (fontSize / 12.0);
                double textHeight = fontSize * 1.2; // 文字高度约为字体大小的1.2倍
                
                // 检查点击位置是否在文字范围内（textY 是基线，文字在其上方）
                if (x >= textX && x <= textX + textWidth &&
                    y >= textY - textHeight && y <= textY) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Passes the current canvas size to the service before drawing, so stored fractions map to
     * today's pixels. Every edit, undo, redo, clear and resize goes through here.
     */
    public void renderAnnotation() {
        service.setCanvasSize(annotationCanvas.getWidth(), annotationCanvas.getHeight());
        service.render(annotationGc);
    }

    /**
     * Picks the image to save: the background image first, then the controller's current camera
     * frame. Without either, it logs and returns. With a controller, the frame is cropped by the
     * camera manager, and the output is the resulting image's pixel size.
     */
    private void saveAnnotation() {
        // 优先使用 backgroundImage（进入批注模式时传入的背景图）
        // 如果没有，则使用 controller 获取当前视频帧
        Image currentImage = null;
        if (backgroundImage != null) {
            currentImage = backgroundImage;
            logger.debug("使用 backgroundImage 保存批注");
        } else if (controller != null) {
            currentImage = controller.getCameraView().getCameraView().getImage();
            logger.debug("使用 controller 获取当前视频帧保存批注");
        }

        if (currentImage == null) {
            logger.warn("没有可保存的图像");
            return;
        }

        // The image is round-tripped through a BufferedImage because the cropping method works on
        // AWT images.
        java.awt.image.BufferedImage rawBg = javafx.embed.swing.SwingFXUtils.fromFXImage(currentImage, null);
        if (controller != null) {
            rawBg = controller.getCameraManager().cropToOriginalResolution(rawBg);
        }
        currentImage = javafx.embed.swing.SwingFXUtils.toFXImage(rawBg, null);

        // 获取背景图像的分辨率
        double width = currentImage.getWidth();
        double height = currentImage.getHeight();

        logger.info("批注输出分辨率: {}x{}", (int)width, (int)height);

        // 调用服务层方法，合并背景图像和批注
        Image annotatedImage = service.saveAnnotationWithBackground(currentImage, width, height);

        // A null result from the service means composition failed. Nothing is written in that
        // case.
        if (annotatedImage == null) {
            logger.warn("批注合成失败");
            return;
        }

        // 保存合成后的图片
        saveAnnotatedImage(annotatedImage);
    }

    /**
     * 保存合成后的图片
     */
    private void saveAnnotatedImage(Image image) {
        try {
            String savePath = null;
            String imageFormat = "png";

            // 尝试从控制器获取视频设置
            if (controller != null && controller.getVideoSettings() != null) {
                savePath = controller.getVideoSettings().getSavePath();
                imageFormat = controller.getVideoSettings().getImageFormat();
            }

            File file = FileUtil.getFileSavePath(savePath, "annotation", imageFormat);

            // 将JavaFX Image转换为BufferedImage
            java.awt.image.BufferedImage bufferedImage = javafx.embed.swing.SwingFXUtils.fromFXImage(image, null);
            // Only the exact string "jpg" triggers the conversion. Drawing onto a TYPE_INT_RGB
            // image drops the alpha channel.
            if ("jpg".equals(imageFormat)) {
                // JPEG不支持alpha通道，需要转换为RGB
                java.awt.image.BufferedImage rgbImage = new java.awt.image.BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
                rgbImage.createGraphics().drawImage(bufferedImage, 0, 0, null);
                bufferedImage = rgbImage;
            }
            // The ImageIO format name is taken from the text after the last dot in the chosen file
            // name.
            // A format with no writer for this image writes nothing; that is reported as a failure.
            if (!javax.imageio.ImageIO.write(bufferedImage, file.getName().substring(file.getName().lastIndexOf('.') + 1), file)) {
                throw new java.io.IOException("没有可写入该图片的 " + imageFormat + " 写入器");
            }
            logger.info("批注图片已保存：{}", file.getAbsolutePath());

            // 显示成功消息
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("保存成功");
                alert.setHeaderText(null);
                alert.setContentText("批注图片已保存到:\n" + file.getAbsolutePath());
                alert.showAndWait();
            });
        } catch (Exception e) {
            // The exception text goes into the error alert as is.
            logger.error("保存批注图片失败", e);

            // 显示错误消息
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("保存失败");
                alert.setHeaderText(null);
                alert.setContentText("保存批注图片失败：" + e.getMessage());
                alert.showAndWait();
            });
        }
    }

    /**
     * Run after every history change so the buttons reflect whether the model has anything to undo
     * or redo.
     */
    private void updateUndoRedoButtons() {
        undoButton.setDisable(!model.canUndo());
        redoButton.setDisable(!model.canRedo());
    }

    /**
     * Resizes the canvas, and refits the background only while a background image is set. It then
     * re-renders so normalised items scale to the new size.
     */
    public void setSize(double width, double height) {
        annotationCanvas.setWidth(width);
        annotationCanvas.setHeight(height);
        if (backgroundImageView != null && backgroundImage != null) {
            backgroundImageView.setFitWidth(width);
            backgroundImageView.setFitHeight(height);
        }
        renderAnnotation();
    }

    public void setController(CameraController controller) {
        this.controller = controller;
    }

    public StackPane getContainer() {
        return container;
    }

    public HBox getToolbar() {
        return toolbar;
    }

    public AnnotationService getService() {
        return service;
    }

    public AnnotationModel getModel() {
        return model;
    }

    public Canvas getAnnotationCanvas() {
        return annotationCanvas;
    }

    /**
     * 显示提取文字对话框
     */
    private void showExtractTextDialog() {
        // The dialog needs a background image to show. Without one, an error dialog appears and
        // nothing else opens.
        if (backgroundImage == null) {
            DialogUtil.showErrorDialog("没有背景图像，无法提取文字");
            return;
        }

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(ResourceModel.getResourceString("annotation.extract.text"));

        // 创建左右分割的SplitPane
        SplitPane splitPane = new SplitPane();
        // The divider starts at 0.75, giving three quarters of the width to the image and one
        // quarter to the text area.
        splitPane.setDividerPositions(0.75); // 图片占3/4，文字占1/4

        // 左侧：背景图像ImageView
        ImageView leftImageView = new ImageView(backgroundImage);
        leftImageView.setPreserveRatio(true);
        leftImageView.setSmooth(true);

        // 设置图片大小以适应对话框
        double dialogWidth = 900;
        double dialogHeight = 650;
        double leftPanelWidth = dialogWidth * 0.75 - 20; // 减去分隔符宽度

        double imageWidth = backgroundImage.getWidth();
        double imageHeight = backgroundImage.getHeight();
        // Scales the image to fit the left panel. For a 1920 by 1080 image, the ratios are
        // 655/1920 ≈ 0.341 and 610/1080 ≈ 0.565, so 0.341 gives about 655 by 368.
        double scale = Math.min(leftPanelWidth / imageWidth, (dialogHeight - 40) / imageHeight);

        leftImageView.setFitWidth(imageWidth * scale);
        leftImageView.setFitHeight(imageHeight * scale);

        // 左侧图片容器
        StackPane leftContainer = new StackPane(leftImageView);
        leftContainer.setStyle("-fx-background-color: rgba(0,0,0,0.3);");
        leftContainer.setPadding(new Insets(10));

        // 右侧：文字编辑区域
        TextArea rightTextArea = new TextArea();
        rightTextArea.setPromptText("在此输入或编辑文字...");
        rightTextArea.setWrapText(true);
        rightTextArea.setStyle("-fx-font-size: 14px; -fx-padding: 10px;");

        splitPane.getItems().addAll(leftContainer, rightTextArea);

        dialog.getDialogPane().setContent(splitPane);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);

        // 设置对话框大小
        dialog.getDialogPane().setPrefWidth(dialogWidth);
        dialog.getDialogPane().setPrefHeight(dialogHeight);

        dialog.showAndWait();
    }

    /**
     * Each channel is multiplied by 255 and truncated, not rounded. For example, 0.5 gives 127.5,
     * which becomes 127, shown as "7F".
     */
    private String toHexString(Color color) {
        return String.format("#%02X%02X%02X",
                (int)(color.getRed() * 255),
                (int)(color.getGreen() * 255),
                (int)(color.getBlue() * 255));
    }

    /**
     * Uses the same truncated channels plus alpha with one decimal. Color.RED with 0.3 gives
     * "rgba(255,0,0,0.3)".
     */
    private String toTransparentColor(Color color, double alpha) {
        return String.format("rgba(%d,%d,%d,%.1f)",
                (int)(color.getRed() * 255),
                (int)(color.getGreen() * 255),
                (int)(color.getBlue() * 255),
                alpha);
    }

    /**
     * Setting the mode flag is what lets the canvas mouse handlers act. Annotations already in the
     * model remain and are shown again.
     */
    public void enterAnnotationMode() {
        model.setAnnotationMode(true);
        container.setVisible(true);
        toolbar.setVisible(true);
        annotationCanvas.setCursor(Cursor.CROSSHAIR);
        annotationCanvas.setOpacity(1.0);
    }

    /**
     * The view is fitted to the container's current size. Later calls to setSize refit it only
     * while this image stays set.
     */
    public void enterAnnotationMode(Image image) {
        this.backgroundImage = image;
        if (backgroundImageView != null) {
            backgroundImageView.setImage(image);
            backgroundImageView.setFitWidth(container.getWidth());
            backgroundImageView.setFitHeight(container.getHeight());
            backgroundImageView.setOpacity(1.0);
        }
        enterAnnotationMode();
    }

    /**
     * Clears the mode and frozen flags, hides the layer and toolbar, and drops the background
     * image. Saving then falls back to the controller frame, and text extraction refuses to open.
     * Annotations in the model are kept.
     */
    public void exitAnnotationMode() {
        model.setAnnotationMode(false);
        model.setFrozen(false);
        container.setVisible(false);
        toolbar.setVisible(false);
        annotationCanvas.setCursor(Cursor.DEFAULT);
        if (backgroundImageView != null) {
            backgroundImageView.setImage(null);
        }
        backgroundImage = null;
    }

    /**
     * Entering through the toggle sets no background image; it uses the no-argument
     * enterAnnotationMode.
     */
    public void toggleAnnotationMode() {
        if (model.isAnnotationMode()) {
            exitAnnotationMode();
        } else {
            enterAnnotationMode();
        }
    }
}
