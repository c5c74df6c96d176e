/*
 * Shows a floating bar with a snapshot button and a PDF button in the root StackPane, and keeps a
 * badge with the photo count on the snapshot button. The bar starts hidden, and show, hide and
 * toggle fade it in and out. The camera model's photo list is the shared state. Snapshots add to
 * that list, a list listener keeps the badge current, and clicking the badge opens a modal grid of
 * the photos, newest first. Clicking a tile opens a larger view of that photo. The PDF button
 * shows a loading overlay and calls savePdf on a new thread, which starts a second thread that
 * writes the PDF with PDFBox and hides the overlay when it finishes.
 */
package lljh.view;

import java.awt.image.BufferedImage;
import java.io.File;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import lljh.common.DialogUtil;
import lljh.common.FileUtil;
import lljh.controller.CameraController;
import lljh.model.ResourceModel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * isVisible records the last show or hide call, while hide changes the node's own visibility only
 * in its fade's finished handler, so the two can briefly disagree.
 */
public class PhotoView extends MyCommonView {
    private Button cameraBtn; // 拍照按钮
    private Button pdfBtn;
    private Text photoCountText; // 照片数计数文本
    private HBox buttonContainer; // 整个面板的容器

    private boolean isVisible = false;
    private CameraController controller;  // 控制器引用
    /**
     * photoBtn is the external toolbar button whose graphic setToolIcon replaces; it may be null,
     * in which case setToolIcon does nothing.
     */
    private Button photoBtn;
    private Stage primaryStage;  // primaryStage引用
    
    /**
     * controller must not be null, because this constructor and initializeUI call it directly.
     * initializeUI has to run first, since updatePhotoCount needs photoCountText and its parent
     * badge to exist.
     */
    public PhotoView(CameraController controller, StackPane rootContainer, Button photoBtn, Stage primaryStage) {
        this.controller = controller;
        this.photoBtn = photoBtn;
        this.primaryStage = primaryStage;
        initializeUI(rootContainer);
        // This replaces the placeholder "0" with the formatted resource text and hides the badge
        // when the model's list is empty.
        this.updatePhotoCount(this.controller.getCameraModel().availablePhotosProperty().get().size());
    }
    
    private void initializeUI(StackPane rootContainer) {
        // 创建按钮容器
        buttonContainer = new HBox(20); // 水平间距20像素
        buttonContainer.setAlignment(Pos.CENTER);
        // With pickOnBounds off, the empty space between the buttons lets clicks through to the
        // layers beneath in the root StackPane.
        buttonContainer.setPickOnBounds(false); // 重要：让子节点响应鼠标事件

        // 创建拍照按钮
        cameraBtn = createIconTextButton(ResourceModel.getResourceString("video.photo"), "camera", 40, 40);
        // The count is refreshed right after takeSnapshot, and the list listener registered below
        // also updates it on each later change to the list.
        cameraBtn.setOnAction(e -> {
            // 调用控制器的拍照方法
            if (controller != null) {
                controller.takeSnapshot();
                // 拍照后更新计数
                this.updatePhotoCount(controller.getCameraModel().availablePhotosProperty().get().size());
            }
        });        
        // 将计数文本放在按钮顶部居中
        photoCountText = new Text("0");
        photoCountText.setFill(Color.WHITE);
        photoCountText.setFont(Font.font("System", FontWeight.BOLD, 16));
        
        // 创建计数容器
        StackPane countContainer = new StackPane(photoCountText);
        countContainer.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7); -fx-background-radius: 10px; -fx-padding: 2 5 2 5;");
        countContainer.setMinSize(100, 40);
        countContainer.setMaxSize(100, 40);
        countContainer.setPrefSize(100, 40);
        countContainer.setPickOnBounds(false);
        
        // 添加鼠标事件过滤器，点击时显示预览
        countContainer.addEventFilter(MouseEvent.ANY, e -> {
            e.consume(); // 阻止事件继续传播
            onPhotoCountClicked(e);
        });
        
        // 将计数容器添加到拍照按钮的顶部居中
        StackPane cameraBtnContent = (StackPane) cameraBtn.getGraphic();
        cameraBtnContent.getChildren().add(countContainer);
        StackPane.setAlignment(countContainer, Pos.TOP_CENTER); // 顶部居中
        // The top margin of -55 (the badge height of 40 plus 15) lifts the badge above the top
        // edge of the button content.
        StackPane.setMargin(countContainer, new Insets(-40-15, 0, 0, 0)); // 调整位置，稍微向外偏移
            
        // 添加监听器，当照片列表变化时更新计数
        controller.getCameraModel().availablePhotosProperty().addListener(
            (javafx.collections.ListChangeListener.Change<? extends String> change) ->
            updatePhotoCount(controller.getCameraModel().availablePhotosProperty().size())
        );
            
        
         pdfBtn = createIconTextButton("PDF", "picture_as_pdf", 40, 40);
         pdfBtn.setOnAction(e -> {
             // 将照片保存为PDF的逻辑
            // 显示加载动画
            controller.getCameraView().getLoadView().showLoadingOverlay();
            new Thread(() -> savePdf()).start();
         });
        
        
        // 将按钮添加到容器
        buttonContainer.getChildren().addAll(cameraBtn, pdfBtn);
        
        // 将容器添加到根容器
        rootContainer.getChildren().addAll(buttonContainer);
        
        // 初始隐藏
        buttonContainer.setVisible(false);
        isVisible = false;
    }
    
    /**
     * The badge filter passes every mouse event type here, so all types except MOUSE_CLICKED
     * return at once.
     */
    private void onPhotoCountClicked(MouseEvent event) {
        // 只处理点击事件
        if (!MouseEvent.MOUSE_CLICKED.equals(event.getEventType())) {
            return;
        }
        
        ObservableList<String> photos = controller.getCameraModel().availablePhotosProperty();
        // With no photos, an info dialog appears and no preview window is opened.
        if (photos == null || photos.isEmpty()) {
            DialogUtil.showInfoDialog("提示", "暂无照片", "请先拍摄照片", null);
            return;
        }
        
        // 显示照片预览对话框
        showPhotoPreviewDialog(photos);
    }
    
    /**
     * The window is application-modal and undecorated, so only the Close button dismisses it. Its
     * title count and grid are built once from the list as it is when the window opens, and later
     * snapshots do not refresh them.
     */
    private void showPhotoPreviewDialog(ObservableList<String> photos) {
        // 创建预览窗口
        Stage previewStage = new Stage();
        previewStage.initOwner(primaryStage);
        previewStage.initModality(Modality.APPLICATION_MODAL);
        previewStage.initStyle(StageStyle.UNDECORATED);
        
        // 创建主容器
        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: #ffffff;");
        
        // 创建自定义标题栏
        BorderPane titleBar = createPreviewTitleBar(previewStage, photos.size());
        root.setTop(titleBar);
        
        // 创建滚动面板
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setStyle("-fx-background: #ffffff; -fx-background-color: #ffffff;");
        scrollPane.setFitToWidth(true);
        scrollPane.setPannable(true);
        
        // 创建照片网格
        TilePane photoGrid = createPhotoGrid(photos, previewStage);
        scrollPane.setContent(photoGrid);
        root.setCenter(scrollPane);
        
        // 创建按钮面板
        HBox buttonBox = new HBox(20);
        buttonBox.setPadding(new Insets(15));
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setStyle("-fx-background-color: #e0e0e0;");
        
        Button closeBtn = new Button(ResourceModel.getResourceString("toolbar.close"));
        closeBtn.setStyle("-fx-background-color: #f44336; -fx-text-fill: white; -fx-font-weight: bold;");
        closeBtn.setPrefWidth(100);
        closeBtn.setOnAction(e -> previewStage.close());
        
        buttonBox.getChildren().addAll(closeBtn);
        root.setBottom(buttonBox);
        
        // 创建场景
        Scene scene = new Scene(root, 900, 600);
        previewStage.setScene(scene);
        
        // 居中显示
        double centerX = primaryStage.getX() + (primaryStage.getWidth() - 900) / 2;
        double centerY = primaryStage.getY() + (primaryStage.getHeight() - 600) / 2;
        previewStage.setX(centerX);
        previewStage.setY(centerY);
        
        previewStage.show();
    }
    
    private BorderPane createPreviewTitleBar(Stage stage, int photoCount) {
        BorderPane titleBar = new BorderPane();
        titleBar.setStyle("-fx-background-color: #f5f5f5; -fx-padding: 10;");
        titleBar.setPrefHeight(50);
        
        Text titleText = new Text("照片预览 (" + photoCount + "张)");
        titleText.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        BorderPane.setAlignment(titleText, Pos.CENTER_LEFT);
        
        titleBar.setLeft(titleText);
        
        return titleBar;
    }
    
    /**
     * The list is copied before it is reversed, so the model's order stays unchanged. The last
     * element in the model list is shown first and labelled #1.
     */
    private TilePane createPhotoGrid(ObservableList<String> photos, Stage parentStage) {
        TilePane grid = new TilePane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(15));
        // Because the scroll pane fits the grid to its width, the real number of columns depends
        // on how many 180-pixel tiles fit the viewport. Four is only the preferred count.
        grid.setPrefColumns(4); // 每行4张照片
        grid.setStyle("-fx-background-color: #ffffff;");
        
        // 创建照片副本并倒序显示（最新的照片在前）
        java.util.List<String> photoList = photos.stream().collect(java.util.stream.Collectors.toList());
        java.util.Collections.reverse(photoList);
        
        for (int i = 0; i < photoList.size(); i++) {
            String photoPath = photoList.get(i);
            StackPane photoItem = createPhotoThumbnail(photoPath, i + 1, parentStage);
            grid.getChildren().add(photoItem);
        }
        
        return grid;
    }
    
    /**
     * Each tile has a fixed size of 180x140, and the image is decoded straight at a maximum of
     * 170x130 with its ratio kept. If the file no longer exists, the tile stays empty, with no
     * label and no click handler. An exception thrown while building the tile shows red error text
     * instead.
     */
    private StackPane createPhotoThumbnail(String photoPath, int index, Stage parentStage) {
        StackPane thumbnail = new StackPane();
        thumbnail.setStyle("-fx-background-color: #f5f5f5; -fx-background-radius: 8px;");
        thumbnail.setMinSize(180, 140);
        thumbnail.setMaxSize(180, 140);
        thumbnail.setPrefSize(180, 140);
        
        try {
            File photoFile = new File(photoPath);
            if (photoFile.exists()) {
                // 加载缩略图
                Image image = new Image(photoFile.toURI().toString(), 170, 130, true, true);
                ImageView imageView = new ImageView(image);
                imageView.setPreserveRatio(true);
                imageView.setSmooth(true);
                thumbnail.getChildren().add(imageView);
                
                // 添加照片编号标签
                Text indexLabel = new Text("#" + index);
                indexLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-fill: #333333;");
                StackPane.setAlignment(indexLabel, Pos.TOP_LEFT);
                StackPane.setMargin(indexLabel, new Insets(8, 0, 0, 8));
                thumbnail.getChildren().add(indexLabel);
                
                // 添加点击事件 - 显示原图
                thumbnail.setOnMouseClicked(e -> {
                    if (e.getClickCount() == 1) {
                        showFullImageDialog(photoPath, index, parentStage);
                    }
                });
                
                // 悬停效果
                thumbnail.setOnMouseEntered(e -> {
                    thumbnail.setStyle("-fx-background-color: #e0e0e0; -fx-background-radius: 8px; -fx-cursor: hand;");
                });
                thumbnail.setOnMouseExited(e -> {
                    thumbnail.setStyle("-fx-background-color: #f5f5f5; -fx-background-radius: 8px;");
                });
            }
        } catch (Exception e) {
            Text errorText = new Text("加载失败");
            errorText.setStyle("-fx-fill: #f44336;");
            thumbnail.getChildren().add(errorText);
        }
        
        return thumbnail;
    }
    
    /**
     * The owner is the preview stage, so this window stacks above the grid. The file is read
     * twice: once with ImageIO to get the original size, and once as a JavaFX Image at the
     * computed display size.
     */
    private void showFullImageDialog(String photoPath, int index, Stage parentStage) {
        Stage fullImageStage = new Stage();
        fullImageStage.initOwner(parentStage);
        fullImageStage.initModality(Modality.APPLICATION_MODAL);
        fullImageStage.initStyle(StageStyle.UNDECORATED);
        
        BorderPane root = new BorderPane();
        root.setStyle("-fx-background-color: #ffffff;");
        
        // 标题栏
        BorderPane titleBar = new BorderPane();
        titleBar.setStyle("-fx-background-color: #f5f5f5; -fx-padding: 10;");
        titleBar.setPrefHeight(50);
        
        Text titleText = new Text("照片 #" + index);
        titleText.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        BorderPane.setAlignment(titleText, Pos.CENTER_LEFT);
        titleBar.setLeft(titleText);
        
        root.setTop(titleBar);
        
        // 图片容器
        StackPane imageContainer = new StackPane();
        imageContainer.setStyle("-fx-background-color: #ffffff;");
        
        try {
            File photoFile = new File(photoPath);
            if (photoFile.exists()) {
                // 先获取图片原始尺寸
                BufferedImage originalImage = ImageIO.read(photoFile);
                double imgWidth = originalImage.getWidth();
                double imgHeight = originalImage.getHeight();
                
                // 最大显示尺寸
                double maxWidth = 1200;
                double maxHeight = 800;
                
                // 按比例缩放到最大显示尺寸
                double scale = Math.min(maxWidth / imgWidth, maxHeight / imgHeight);
                
                double displayWidth = imgWidth * scale;
                double displayHeight = imgHeight * scale;
                
                // 加载图片，指定精确尺寸
                Image image = new Image(photoFile.toURI().toString(), displayWidth, displayHeight, true, true);
                ImageView imageView = new ImageView(image);
                imageView.setPreserveRatio(true);
                imageView.setSmooth(true);
                imageContainer.getChildren().add(imageView);
                
                // 显示图片信息
                Text infoText = new Text(String.format("原始尺寸: %.0f x %.0f", imgWidth, imgHeight));
                infoText.setStyle("-fx-font-size: 14px; -fx-fill: #666666;");
                StackPane.setAlignment(infoText, Pos.BOTTOM_CENTER);
                StackPane.setMargin(infoText, new Insets(0, 0, 20, 0));
                imageContainer.getChildren().add(infoText);
            }
        } catch (Exception e) {
            Text errorText = new Text("无法加载图片");
            errorText.setStyle("-fx-fill: #f44336; -fx-font-size: 14px;");
            imageContainer.getChildren().add(errorText);
        }
        
        root.setCenter(imageContainer);
        
        // 关闭按钮
        HBox buttonBox = new HBox(20);
        buttonBox.setPadding(new Insets(15));
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setStyle("-fx-background-color: #e0e0e0;");
        
        Button closeBtn = new Button(ResourceModel.getResourceString("toolbar.close"));
        closeBtn.setStyle("-fx-background-color: #f44336; -fx-text-fill: white; -fx-font-weight: bold;");
        closeBtn.setPrefWidth(100);
        closeBtn.setOnAction(e -> fullImageStage.close());
        
        buttonBox.getChildren().addAll(closeBtn);
        root.setBottom(buttonBox);
        
        // 点击图片或空白区域关闭
        imageContainer.setOnMouseClicked(e -> {
            if (e.getTarget() == imageContainer || e.getTarget() instanceof ImageView) {
                fullImageStage.close();
            }
        });
        
        Scene scene = new Scene(root, 1000, 700);
        fullImageStage.setScene(scene);
        
        // 居中显示
        if (parentStage != null) {
            // The window is centered over primaryStage with the same arithmetic as the preview
            // dialog, using a size of 1000x700.
            double centerX = primaryStage.getX() + (primaryStage.getWidth() - 1000) / 2;
            double centerY = primaryStage.getY() + (primaryStage.getHeight() - 700) / 2;
            fullImageStage.setX(centerX);
            fullImageStage.setY(centerY);
        }
        
        fullImageStage.show();
    }
    
    // 创建带图标和文字的按钮
    private Button createIconTextButton(String text, String iconName, int width, int height) {
        Button button = new Button();
        button.setStyle("-fx-background-color: rgba(0,0,0,0.7);  -fx-border-radius: 5;");
        button.setPrefSize(120, 80);
        button.setOpacity(0.6); // 初始透明度60%

        // 添加鼠标悬停效果
        button.hoverProperty().addListener((observable, oldVal, isHovering) -> {
            if (isHovering) {
                // 悬停时背景变亮
                button.setStyle("-fx-background-color: rgba(50, 50, 50, 0.7); -fx-border-radius: 5;");
            } else if (!isHovering)  {
                // 鼠标移开时恢复默认背景
                button.setStyle("-fx-background-color: rgba(0,0,0,0.7); -fx-border-radius: 5;");
            }
        });
        button.setOnMousePressed(e -> {
            // 鼠标按下时背景更亮
            button.setStyle("-fx-background-color: rgba(100, 100, 100, 0.7); -fx-border-radius: 5;");
        });
        // On release, the hover state decides whether the pressed style returns to the hover style
        // or to the default style.
        button.setOnMouseReleased(e -> {
            if (button.isHover()) {
                // 松开后如果悬停则为悬停样式
                button.setStyle("-fx-background-color: rgba(50, 50, 50, 0.7); -fx-border-radius: 5;");
            } else {
                // 否则恢复默认样式
                button.setStyle("-fx-background-color: rgba(0,0,0,0.7); -fx-border-radius: 5;");
            }
        });
        try {
            // 创建图标
            ImageView icon = new ImageView(
                new Image(getClass().getResourceAsStream("/images/" + iconName + ".png")));
            icon.setFitWidth(width);
            icon.setFitHeight(height);
            
            // 创建文字标签
            Text label = new Text(text);
            label.setFill(Color.WHITE);
            label.setFont(Font.font("System", FontWeight.NORMAL, 16));
            
            // 将图标和文字放入容器
            StackPane content = new StackPane(icon, label);
            // The 25-pixel bottom margin raises the icon so it does not overlap the label placed
            // at the bottom.
            StackPane.setMargin(icon, new Insets(0, 0, 25, 0)); // 图标偏上
            StackPane.setAlignment(label, Pos.BOTTOM_CENTER);
            StackPane.setMargin(label, new Insets(0, 0, 0, 0)); // 文字在底部
            
            button.setGraphic(content);
        } catch (Exception e) {
            // 如果图标不存在，使用默认文本
            button.setText(text);
            System.err.println("无法加载旋转图标: " + e.getMessage());
        }
        
        return button;
    }
    
    // 显示面板 - 添加淡入动画
    public void show() {
        // The node is made visible before the fade starts, so the fade can be seen. The fade has
        // no start value and runs from the current opacity, which hide left at 0, up to 1.0.
        buttonContainer.setVisible(true);
        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), buttonContainer);
        fadeIn.setToValue(1.0);
        fadeIn.play();
        isVisible = true;

    }

    // 隐藏面板
    public void hide() {
        // A zero-length fade sets the opacity to 0 at once. The node becomes invisible only in the
        // finished handler, and show's fade-in starts from this opacity.
        FadeTransition fadeOut = new FadeTransition(Duration.millis(0), buttonContainer);
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(e -> buttonContainer.setVisible(false));
        fadeOut.play();
        isVisible = false;
    }

    // 切换显示/隐藏状态
    public void toggle() {
        // toggle checks the node's own visibility, not the isVisible field.
        if (buttonContainer.isVisible()) {
            hide();
        } else {
            show();
        }
    }
    /**
     * Replaces the graphic of the external photo button. Unlike createIconTextButton there is no
     * fallback, so a missing resource throws to the caller.
     */
    public void setToolIcon(String iconName) {
        if (photoBtn != null) {
            ImageView icon = new ImageView(
                new Image(getClass().getResourceAsStream("/images/" + iconName + ".png")));
            icon.setFitWidth(LeftToolBarView.LEFT_TOOLBAR_ICON_WIDTH);
            icon.setFitHeight(LeftToolBarView.LEFT_TOOLBAR_ICON_HEIGHT);
            photoBtn.setGraphic(icon);
        }
    }
    public boolean isVisible() {
        return isVisible;
    }
    
    private void updatePhotoCount(int count) {
        if (photoCountText != null) {
            // The resource string is used as a format pattern that receives count. The badge's
            // parent is the StackPane created in initializeUI, and a count of zero hides it, so an
            // empty badge is never shown.
            photoCountText.setText(String.format(ResourceModel.getResourceString("video.snapshot"), count));
            // 根据是否有照片显示或隐藏计数容器
            StackPane countContainer = (StackPane) photoCountText.getParent();
            if (countContainer != null) {
                if (count == 0) {
                    countContainer.setVisible(false); // 没有照片时隐藏
                } else {
                    countContainer.setVisible(true);
                }
            }
        }
    }
    
    /**
     * This method runs on the thread started by the PDF button, not on the FX thread. In pdfMode
     * 0, all photos are merged into one file, and any PDF from an earlier merge is deleted first
     * so each merge replaces it. In any other mode, only the most recent photo is written.
     */
    private void savePdf() {
        // 合并模式下先删除之前生成的PDF
        if (controller.getCameraModel().getPdfMode() == 0 && controller.getCameraModel().getAvailablePhotosPdfPath() != null && !controller.getCameraModel().getAvailablePhotosPdfPath().equals("")) {
            File pdffile = new File(controller.getCameraModel().getAvailablePhotosPdfPath());    
            if (pdffile.exists()) {
                pdffile.delete();
                controller.getCameraModel().setAvailablePhotosPdfPath("");
            }
        }
        ObservableList<String> availablePhotos = controller.getCameraModel().availablePhotosProperty().get();
        if (availablePhotos != null && !availablePhotos.isEmpty()) {
            // 获取保存路径
            File outputFile = FileUtil.getFileSavePath(controller.getVideoSettings().getSavePath(), "photo", "pdf");
            
            // 创建转换任务
            Task<Void> pdfTask = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    // 创建PDF文档（出错时也会关闭）
                    try (PDDocument document = new PDDocument()) {
                        
                        if (controller.getCameraModel().getPdfMode() == 0) {                        
                            // Missing or unreadable files add no page to the document.
                            for (String photoPath : availablePhotos) {
                                // 获取照片并转换
                                File photoFile = new File(photoPath);
                                if (photoFile.exists()) {
                                    BufferedImage image = ImageIO.read(photoFile);
                                    if (image != null) {
                                        // 创建页面
                                        PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                                        document.addPage(page);
                                        
                                        // 将图片添加到页面
                                        try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
                                            PDImageXObject pdImage = LosslessFactory.createFromImage(document, image);
                                            contentStream.drawImage(pdImage, 0, 0);
                                        }
                                    }
                                }                            
                            }
                        } else {  // 添加最新的照片到页面
                            // The last element of the list is the most recent snapshot, which is
                            // the only photo written in this mode.
                            File photoFile = new File(availablePhotos.get(availablePhotos.size() - 1));
                            if (photoFile.exists()) {
                                BufferedImage image = ImageIO.read(photoFile);
                                if (image != null) {
                                    // 创建页面
                                    PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
                                    document.addPage(page);
                                    
                                    // 将图片添加到页面
                                    try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
                                        PDImageXObject pdImage = LosslessFactory.createFromImage(document, image);
                                        contentStream.drawImage(pdImage, 0, 0);
                                    }
                                }
                            }
                        }
                        
                        // 保存PDF
                        document.save(outputFile);
                        document.close();
                        if (controller.getCameraModel().getPdfMode() == 0) {
                            controller.getCameraModel().setAvailablePhotosPdfPath(outputFile.getAbsolutePath());
                        }
                        
                        // 显示成功消息
                        Platform.runLater(() -> {
                            int photoCount = availablePhotos.size();
                            if (controller.getCameraModel().getPdfMode() == 1)  {
                                photoCount = 1;
                            }
                            DialogUtil.showInfoDialog(
                                ResourceModel.getResourceString("success"),
                                ResourceModel.getResourceString("photo.convert.complete.dialog"),
                                String.format(ResourceModel.getResourceString("photo.convert.dialog"), 
                                    photoCount),
                                null
                            );
                        });
                        
                    } catch (Exception ex) {
                        Platform.runLater(() -> {
                            DialogUtil.showErrorDialog("PDF转换失败"+ex.getMessage());
                        });
                        ex.printStackTrace();
                    } finally {
                        // 隐藏加载动画
                        controller.getCameraView().getLoadView().hideLoadingOverlay();
                    }
                    return null;
                }
            };
            
            // 在后台线程中运行
            new Thread(pdfTask).start();
        } else {
            // With no photos, the overlay is hidden and an error dialog is shown, both on the FX
            // thread, and no file is written.
            Platform.runLater(() -> {
                controller.getCameraView().getLoadView().hideLoadingOverlay();
                DialogUtil.showErrorDialog(ResourceModel.getResourceString("photo.shoot.dialog"));
            });
        }
        
    }
}
