/*
 * Builds a borderless modal settings window over the main stage, with two tabs. The basic tab
 * preselects each combo box from the camera controller or the config store, then saves each later
 * choice through a selection listener. The about tab shows product details and opens web pages in
 * the system browser. showSettingsDialog must run first, because it stores the controller that
 * createBasicTab reads. The effect combo box and its display-to-key map stay in fields, so callers
 * can read the chosen effect after the dialog has been built.
 */
package lljh.view;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import lljh.common.ConfigManager;
import lljh.common.Constant;
import lljh.common.DialogUtil;
import lljh.common.ImageEffect;
import lljh.common.SupportedLanguage;
import lljh.controller.CameraController;
import lljh.model.ResourceModel;

public class SettingView
{
    /**
     * Assigned at the start of each showSettingsDialog call; createBasicTab and every listener it
     * attaches read and write settings through this reference, so it has to be set before the tabs
     * are built.
     */
    private CameraController controller;
    /**
     * Each combo box field is replaced with a new instance whenever the basic tab is built, so
     * these always refer to the controls of the most recently opened dialog.
     */
    private ComboBox<String> languageCb;
    private ComboBox<String> imageFormatCb;
    private ComboBox<String> effectSelector;
    // 显示文本到键的映射
    private Map<String, String> displayToKeyMap;
    private ComboBox<String> pdfSaveCb;
    private ComboBox<String> videoFormatCb;
    private ComboBox<String> videoBitrateCb;

    /**
     * Builds new tabs on every call, sizes the window to 500 by 500, places it over primaryStage
     * and shows it. No settings are collected here; each control applies its own change as soon as
     * its selection changes.
     */
    public void showSettingsDialog(CameraController controller, Stage primaryStage)
    {
        // 在方法开始处保存控制器引用
        this.controller = controller;// 创建设置窗口
        Stage settingsStage = new Stage();
        // Owner and modality must be set before the stage is first shown; with APPLICATION_MODAL
        // the other windows of the application take no input while this one is open.
        settingsStage.initOwner(primaryStage);
        settingsStage.initModality(Modality.APPLICATION_MODAL);
        // An undecorated stage has no title bar or system close button, so the bottom button below
        // is what closes it.
        settingsStage.initStyle(StageStyle.UNDECORATED);

        // 选项卡面板
        TabPane tabPane = new TabPane();
        // Users cannot close either tab, so both stay in the pane for as long as the window is
        // open.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: #f5f5f5;");

        // 第一个选项卡 - 基本设置
        Tab basicTab = createBasicTab(primaryStage);

        // 第二个选项卡 - 关于软件
        Tab aboutTab = createAboutTab();

        tabPane.getTabs().addAll(basicTab, aboutTab);

        // 按钮面板
        HBox buttonBox = new HBox(20);
        buttonBox.setPadding(new Insets(15));
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setStyle("-fx-background-color: #e0e0e0;");

        Button cancelBtn = new Button(ResourceModel.getResourceString("toolbar.close"));
        cancelBtn.setStyle("-fx-background-color: #f44336; -fx-text-fill: white; -fx-font-weight: bold;");
        cancelBtn.setPrefWidth(100);
        // Closing only dismisses the window; any choice made in the tabs was already applied by
        // its listener, so there is nothing left to save.
        cancelBtn.setOnAction(e -> settingsStage.close());

        buttonBox.getChildren().addAll(cancelBtn);

        // 主布局
        BorderPane settingsPane = new BorderPane();
        settingsPane.setCenter(tabPane);
        settingsPane.setBottom(buttonBox);

        Scene settingsScene = new Scene(settingsPane, 500, 500);
        settingsStage.setScene(settingsScene);

        // 计算窗口在主窗口中央的位置，而不是整个屏幕中央
        double centerX = primaryStage.getX() + (primaryStage.getWidth() - 500) / 2;
        double centerY = primaryStage.getY() + (primaryStage.getHeight() - 500) / 2;
        settingsStage.setX(centerX);
        settingsStage.setY(centerY);

        // show returns at once, unlike showAndWait, so the caller goes on while the modal window
        // stays open.
        settingsStage.show();
    }

    /**
     * Lays out label/value rows in a grid, then a bold heading and two hyperlinks below it, all
     * inside one padded white column.
     */
    private Tab createAboutTab()
    {
        Tab tab = new Tab(ResourceModel.getResourceString("setting.about"));
        tab.setClosable(false);

        VBox mainContainer = new VBox(15);
        mainContainer.setPadding(new Insets(20));
        mainContainer.setStyle("-fx-background-color: #ffffff;");

        // 软件信息区域
        GridPane softwareGrid = new GridPane();
        softwareGrid.setHgap(15);
        softwareGrid.setVgap(10);

        addSoftwareInfoRow(softwareGrid, 0, ResourceModel.getResourceString("setting.softname"), ResourceModel.getResourceString("app.title"));

        // Row 1 is built by hand instead of through addSoftwareInfoRow because its value cell is
        // an HBox holding both the version text and the update button.
        Label firmwareLbl = new Label(ResourceModel.getResourceString("setting.version"));
        firmwareLbl.setStyle("-fx-font-weight: bold;");
        softwareGrid.add(firmwareLbl, 0, 1);

        HBox firmwareBox = new HBox(10);
        Label firmwareVal = new Label("V1.0.1");
        firmwareVal.setStyle("-fx-font-size: 14px;");

        Button updateBtn = new Button(ResourceModel.getResourceString("setting.checkupdate"));
        updateBtn.setStyle("-fx-font-size: 12px;");
        // Sends the user to the download address held in Constant rather than checking for updates
        // inside the application.
        updateBtn.setOnAction(e -> openWebPage(Constant.OFFICIAL_DOWNLOAD_URL));

        firmwareBox.getChildren().addAll(firmwareVal, updateBtn);
        softwareGrid.add(firmwareBox, 1, 1);

        // Rows 2 and 3 continue after the hand-built row 1, so the grid rows stay contiguous.
        addSoftwareInfoRow(softwareGrid, 2, ResourceModel.getResourceString("setting.copyright"), "Copyright© 2025 Camera Corp. All rights reserved.");
        addSoftwareInfoRow(softwareGrid, 3, ResourceModel.getResourceString("setting.developer"), "Example Development Team");

        // 协议链接
        Label agreementsLabel = new Label(ResourceModel.getResourceString("setting.agreement"));
        agreementsLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-padding: 10 0 0 0;");

        HBox linksBox = new HBox(20);
        Hyperlink userAgreementLink = new Hyperlink(ResourceModel.getResourceString("setting.useragreement"));
        Hyperlink privacyPolicyLink = new Hyperlink(ResourceModel.getResourceString("setting.privacy"));

        // Each link opens a fixed address through openWebPage, so browser failures show the same
        // error alert.
        userAgreementLink.setOnAction(e -> openWebPage("https://example.com/user-agreement"));
        privacyPolicyLink.setOnAction(e -> openWebPage("https://example.com/privacy-policy"));

        linksBox.getChildren().addAll(userAgreementLink, privacyPolicyLink);

        mainContainer.getChildren().addAll(softwareGrid, agreementsLabel, linksBox);

        tab.setContent(mainContainer);
        return tab;
    }

    /**
     * Puts a bold label in column 0 and the value in column 1 of the given row, matching the
     * styling used for the hand-built version row.
     */
    private void addSoftwareInfoRow(GridPane grid, int row, String label, String value)
    {
        Label lbl = new Label(label);
        lbl.setStyle("-fx-font-weight: bold;");
        grid.add(lbl, 0, row);

        Label val = new Label(value);
        val.setStyle("-fx-font-size: 14px;");
        grid.add(val, 1, row);
    }

    /**
     * Hands the address to the platform browser. Because the catch takes any Exception, a
     * malformed URI, a desktop without browse support or an I/O failure all end in the same error
     * alert.
     */
    private void openWebPage(String url)
    {
        try
        {
            Desktop.getDesktop().browse(new URI(url));
        }
        catch (Exception e)
        {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("错误");
            alert.setHeaderText(null);
            alert.setContentText("无法打开网页: " + e.getMessage());
            // showAndWait blocks until the alert is dismissed; the exception message is appended
            // to the alert text.
            alert.showAndWait();
        }
    }

    /**
     * Lays out a row exactly as addSoftwareInfoRow does: bold label in column 0, value in column
     * 1.
     */
    private void addDeviceInfoRow(GridPane grid, int row, String label, String value)
    {
        Label lbl = new Label(label);
        lbl.setStyle("-fx-font-weight: bold;");
        grid.add(lbl, 0, row);

        Label val = new Label(value);
        val.setStyle("-fx-font-size: 14px;");
        grid.add(val, 1, row);
    }

    /**
     * Builds the grid for rows 0 and 2 through 8; row 1 is left empty and row 2 holds the
     * separator. Each combo box gets its initial value before its listener is attached, so
     * preselecting a value neither saves anything nor opens a dialog.
     */
    private Tab createBasicTab(Stage primaryStage)
    {
        Tab tab = new Tab(ResourceModel.getResourceString("setting.basic"));
        tab.setClosable(false);

        GridPane grid = new GridPane();
        grid.setPadding(new Insets(20));
        grid.setHgap(15);
        grid.setVgap(15);
        grid.setStyle("-fx-background-color: #ffffff;");

        // 设置路径
        Label pathLbl = new Label(ResourceModel.getResourceString("setting.filepath"));
        pathLbl.setStyle("-fx-font-weight: bold;");
        grid.add(pathLbl, 0, 0);

        // The text field starts from the controller's save path and is kept in sync with this
        // property; the Browse handler below is what writes a new path to the controller and the
        // config store.
        StringProperty storagePath = new SimpleStringProperty(controller.getVideoSettings().getSavePath());
        TextField pathField = new TextField();
        pathField.textProperty().bindBidirectional(storagePath);
        pathField.setPrefWidth(300);
        grid.add(pathField, 1, 0);
        Button browseBtn = new Button(ResourceModel.getResourceString("setting.browse"));
        browseBtn.setOnAction(e -> {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            directoryChooser.setTitle(ResourceModel.getResourceString("setting.select.savepath"));

            // 设置初始目录为当前选择路径（如果存在）
            File currentDir = new File(controller.getVideoSettings().getSavePath());
            // Only an existing directory is passed as the chooser's start, so a saved path that no
            // longer exists leaves the chooser at its default location.
            if (currentDir.exists())
            {
                directoryChooser.setInitialDirectory(currentDir);
            }

            // 显示文件夹选择对话框
            File selectedDir = directoryChooser.showDialog(primaryStage);

            // 如果用户选择了文件夹，更新路径字段
            if (selectedDir != null)
            {
                // 更新控制器中的保存路径
                controller.getVideoSettings().setSavePath(selectedDir.getAbsolutePath());
                // The chosen path goes both to the live video settings and to the config store
                // under savePath, so the two stay equal.
                ConfigManager.setProperty("savePath", selectedDir.getAbsolutePath());

                // 更新UI中的路径显示
                pathField.textProperty().set(selectedDir.getAbsolutePath());
            }
        });

        grid.add(browseBtn, 2, 0);

        // 添加分隔线
        Separator separator = new Separator();
        // Spans all three columns (column span 3, row span 1) in row 2, separating the path row
        // from the combo boxes.
        grid.add(separator, 0, 2, 3, 1);

        // 语言
        Label languageLbl = new Label(ResourceModel.getResourceString("setting.language"));
        languageLbl.setStyle("-fx-font-weight: bold;");
        grid.add(languageLbl, 0, 3);

        languageCb = new ComboBox<>();

        // 填充支持的语言列表，并从配置中获取当前语言代码
        for (SupportedLanguage language : SupportedLanguage.values()) {
            // Items are localized display texts in enum order, not language codes; the listener
            // maps the text back with fromDisplayText.
            languageCb.getItems().add(ResourceModel.getResourceString(language.getResourceKey()));
        }
        // With no language saved, the code falls back to en; a saved code that fromCode does not
        // recognise returns null and takes the English branch.
        String currentLanguageCode = ConfigManager.getProperty("language", "en");
        SupportedLanguage currentLanguage = SupportedLanguage.fromCode(currentLanguageCode);
        if (currentLanguage != null) {
            languageCb.setValue(ResourceModel.getResourceString(currentLanguage.getResourceKey()));
        } else {
            // 如果配置中的语言代码不在支持列表中，默认使用英语
            languageCb.setValue(ResourceModel.getResourceString(SupportedLanguage.ENGLISH.getResourceKey()));
        }

        languageCb.setPrefWidth(200);
        grid.add(languageCb, 1, 3);

        // Attached after setValue, so opening the window does not fire it. Text that
        // fromDisplayText cannot match is ignored; otherwise the code is stored under language and
        // a success dialog is shown, while the labels in this window keep their current language.
        languageCb.getSelectionModel().selectedItemProperty().addListener((obs, old, newValue) -> {
            // 判断新选择的语言代码
            SupportedLanguage selectedLanguage = SupportedLanguage.fromDisplayText(newValue);
            if (selectedLanguage != null) {
                String languageCode = selectedLanguage.getCode();
                ConfigManager.setProperty("language", languageCode);
                DialogUtil.showInfoDialog(
                        ResourceModel.getResourceString("success"),
                        ResourceModel.getResourceString("setting.language.complete.dialog"),
                        ResourceModel.getResourceString("setting.convert.dialog"),
                        null);
            }
        });

        // 照片格式
        Label imageLbl = new Label(ResourceModel.getResourceString("setting.imageformat"));
        imageLbl.setStyle("-fx-font-weight: bold;");
        grid.add(imageLbl, 0, 4);

        imageFormatCb = new ComboBox<>();
        imageFormatCb.getItems().addAll("png", "jpg");
        // Any stored format other than png is shown as jpg, so the box always starts on one of its
        // two items.
        if (controller.getVideoSettings().getImageFormat().equals("png")) {
            imageFormatCb.setValue("png");
        } else {
            imageFormatCb.setValue("jpg");
        }
        imageFormatCb.setPrefWidth(200);

        grid.add(imageFormatCb, 1, 4);

        imageFormatCb.getSelectionModel().selectedItemProperty().addListener((obs, old, newValue) -> {
            // Starts from png and switches only when jpg is chosen; the result goes to both the
            // video settings and the imageFormat config key.
            String imageFormat = "png";
            if ("jpg".equals(newValue))
            {
                imageFormat = "jpg";
            }
            controller.getVideoSettings().setImageFormat(imageFormat);
            ConfigManager.setProperty("imageFormat", imageFormat);
        });

        // PDF保存方式
        Label pdfLbl = new Label(ResourceModel.getResourceString("setting.pdfsave"));
        pdfLbl.setStyle("-fx-font-weight: bold;");
        grid.add(pdfLbl, 0, 5);

        pdfSaveCb = new ComboBox<>();
        // Kept final so the listener compares against exactly the localized strings used as items.
        final String pdfAllPhotos = ResourceModel.getResourceString("setting.pdfsavevalue1");
        final String pdfLatestPhoto = ResourceModel.getResourceString("setting.pdfsavevalue2");
        pdfSaveCb.getItems().addAll(pdfAllPhotos, pdfLatestPhoto);
        // Mode 0 selects the all-photos option; any other mode value selects the latest-photo
        // option.
        if (controller.getCameraModel().getPdfMode() == 0)
        {
            pdfSaveCb.setValue(pdfAllPhotos);
        }
        else
        {
            pdfSaveCb.setValue(pdfLatestPhoto);
        }
        pdfSaveCb.setPrefWidth(200);

        grid.add(pdfSaveCb, 1, 5);

        // Maps the latest-photo text to mode 1 and anything else to mode 0, then sets it on the
        // camera model only.
        pdfSaveCb.getSelectionModel().selectedItemProperty().addListener((obs, old, newValue) -> {
            int pdfMode = 0;
            if (pdfLatestPhoto.equals(newValue))
            {
                pdfMode = 1;
            }
            controller.getCameraModel().setPdfMode(pdfMode);
        });

        // 视频格式
        Label videoFormatLbl = new Label(ResourceModel.getResourceString("setting.videoformat"));
        videoFormatLbl.setStyle("-fx-font-weight: bold;");
        grid.add(videoFormatLbl, 0, 6);
        videoFormatCb = new ComboBox<>();
        videoFormatCb.getItems().addAll("avi", "mp4");
        // 根据配置设置默认值
        String currentVideoFormat = controller.getVideoSettings().getFormat();
        // Any value other than mp4, including null, starts the box on avi.
        if ("mp4".equals(currentVideoFormat))
        {
            videoFormatCb.setValue("mp4");
        }
        else
        {
            videoFormatCb.setValue("avi");
        }
        videoFormatCb.setPrefWidth(200);
        grid.add(videoFormatCb, 1, 6);

        // Defaults to avi and switches only for mp4; the video settings and the videoFormat config
        // key get the same value.
        videoFormatCb.getSelectionModel().selectedItemProperty().addListener((obs, old, newValue) -> {
            String videoFormat = "avi";
            if ("mp4".equals(newValue))
            {
                videoFormat = "mp4";
            }
            controller.getVideoSettings().setFormat(videoFormat);
            ConfigManager.setProperty("videoFormat", videoFormat);
        });

        // 视频比特率/质量设置
        Label videoBitrateLbl = new Label(ResourceModel.getResourceString("setting.videoquality"));
        videoBitrateLbl.setStyle("-fx-font-weight: bold;");
        grid.add(videoBitrateLbl, 0, 7);
        videoBitrateCb = new ComboBox<>();
        // 使用资源字符串
        String bitrateSmall = ResourceModel.getResourceString("setting.videoquality.small");
        String bitrateMedium = ResourceModel.getResourceString("setting.videoquality.medium");
        String bitrateLarge = ResourceModel.getResourceString("setting.videoquality.large");

        videoBitrateCb.getItems().addAll(bitrateSmall, bitrateMedium, bitrateLarge);

        // 根据配置中的比特率值设置默认选择
        int currentBitrate = controller.getVideoSettings().getMp4Bitrate();
        // Bitrate bands: up to 2000 is small, 2001 to 4000 is medium, above 4000 is large. A
        // stored 3000 shows medium but stays 3000 until the user changes the selection, which then
        // writes 2000, 4000 or 8000.
        if (currentBitrate <= 2000)
        {
            videoBitrateCb.setValue(bitrateSmall);
        }
        else if (currentBitrate <= 4000)
        {
            videoBitrateCb.setValue(bitrateMedium);
        }
        else
        {
            videoBitrateCb.setValue(bitrateLarge);
        }

        videoBitrateCb.setPrefWidth(200);
        grid.add(videoBitrateCb, 1, 7);

        videoBitrateCb.getSelectionModel().selectedItemProperty().addListener((obs, old, newValue) -> {
            // 4000 covers the medium option and any text that matches neither the small nor the
            // large option.
            int bitrateKbps = 4000; // 默认中等质量

            // 根据选择的质量选项设置比特率
            if (bitrateSmall.equals(newValue))
            {
                bitrateKbps = 2000; // 小文件
            }
            else if (bitrateLarge.equals(newValue))
            {
                bitrateKbps = 8000; // 大文件高质量
            }

            // 保存到设置并更新配置文件
            controller.getVideoSettings().setMp4Bitrate(bitrateKbps);
            // The config store takes strings, so the bitrate is saved in decimal form, for example
            // 8000 becomes the text 8000.
            ConfigManager.setProperty("mp4Bitrate",String.valueOf(bitrateKbps));
        });
        // 在基本设置选项卡中添加滤镜选择
        Label effectLbl = new Label(ResourceModel.getResourceString("setting.video.effect"));
        effectLbl.setStyle("-fx-font-weight: bold;");
        grid.add(effectLbl, 0, 8);

        effectSelector = new ComboBox<>();

        // 初始化显示文本到键的映射
        displayToKeyMap = new HashMap<>();

        // 使用资源文件中的字符串，并建立映射
        for (ImageEffect effect : ImageEffect.values()) {
            String displayText = ResourceModel.getResourceString(effect.getResourceKey());
            String keyValue = effect.getKey();

            effectSelector.getItems().add(displayText);
            displayToKeyMap.put(displayText, keyValue);
        }
        // The selection starts at the NONE effect's text each time the tab is built. No listener
        // is attached here; callers read the choice through getEffectSelector and
        // getEffectKeyFromDisplay.
        effectSelector.setValue(ResourceModel.getResourceString(ImageEffect.NONE.getResourceKey()));
        effectSelector.setPrefWidth(200);
        grid.add(effectSelector, 1, 8);

        tab.setContent(grid);
        return tab;
    }

    /**
     * Returns the effect combo box from the latest dialog, or null if showSettingsDialog has never
     * run.
     */
    public ComboBox<String> getEffectSelector()
    {
        return effectSelector;
    }

    // 获取当前选择选项对应的键值
    public String getEffectKeyFromDisplay(String displayText) {
        // Returns the effect key for a display text, or null for text not in the map. The map
        // exists only after the basic tab has been built, so call this after showSettingsDialog.
        return displayToKeyMap.get(displayText);
    }
}
