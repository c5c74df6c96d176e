/*
 * Decides at startup whether the application may run, using a small key=value file that stores the
 * first-run date, a machine fingerprint, a SHA-256 checksum and the last-run date.
 * checkTrialPeriod writes that file on first use; otherwise validateTrialPeriod parses it and
 * checks fingerprint, checksum and clock rollback in that order. It then counts days since install
 * against a 30-day limit and records today as the last run. Exceptions on these paths are logged
 * and the run is allowed. The fingerprint is cached in a static field, so one process writes and
 * checks against the same value.
 */
package lljh.common;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lljh.model.ResourceModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 试用期管理类
 * 基于首次使用日期的 30 天免费试用
 * 防篡改：配置文件校验 + 机器绑定
 */
public class TrialManager {
    
    private static final Logger logger = LogManager.getLogger(TrialManager.class);

    /**
     * Running is blocked once daysUsed >= TRIAL_DAYS: 29 days after install still runs with 1 day
     * left, 30 days does not.
     */
    private static final int TRIAL_DAYS = 30;
    private static final String CONFIG_FILE = ".trial_config";
    
    // 缓存机器指纹（避免重复获取）
    private static String machineFingerprint = null;

    /**
     * 检查试用期是否到期
     * @param primaryStage 主舞台，用于对话框居中显示
     * @return true 表示软件可以运行，false 表示已到期
     */
    public static boolean checkTrialPeriod(Stage primaryStage) {
        try {
            File configFile = getTrialConfigFile();
            
            // 首次使用：创建配置文件
            if (!configFile.exists()) {
                // A missing file counts as first use: it is written with today's date and true is
                // returned without any dialog.
                return createFirstUseConfig(configFile);
            }
            
            // 验证配置文件（包含防篡改校验）
            boolean isValid = validateTrialPeriod(configFile);
            
            // 如果试用期到期，显示提示对话框
            if (!isValid && primaryStage != null) {
                // Only the expiry case reaches here; the tamper checks call showTamperedDialog,
                // which exits the process before their false is returned.
                showExpiredDialog(primaryStage);
            }
            
            return isValid;
            
        } catch (Exception e) {
            // Any exception, such as a failure resolving the config path, lets the application
            // start.
            logger.error("检查试用期失败: " + e.getMessage());
            // 出错时允许继续运行
            return true;
        }
    }
    
    /**
     * 创建首次使用配置（写入 .trial_config 文件）
     * @param configFile 配置文件对象
     * @return true 表示软件可以运行
     */
    private static boolean createFirstUseConfig(File configFile) {
        try {
            LocalDate installDate = LocalDate.now();
            String fingerprint = getMachineFingerprint();
            
            // 生成校验码（防篡改）
            String checksum = generateChecksum(installDate.toString(), fingerprint);
            
            StringBuilder content = new StringBuilder();
            content.append("install_date=").append(installDate.toString()).append("\n");
            content.append("fingerprint=").append(fingerprint).append("\n");
            content.append("checksum=").append(checksum).append("\n");
            // 记录最后运行时间（用于检测系统时间回拨）
            content.append("last_run=").append(installDate.toString()).append("\n");
            
            // Overwrites any existing file using the default charset; last_run starts equal to the
            // install date, so a clock set earlier than install day is caught on the next run.
            Files.write(Paths.get(configFile.getAbsolutePath()), content.toString().getBytes());
            
            // Math.min guards the non-hashed fallback fingerprint, which may be shorter than eight
            // characters.
            logger.info("首次使用，安装日期: " + installDate + ", 机器指纹: " + fingerprint.substring(0, Math.min(8, fingerprint.length())));
            return true;
            
        } catch (IOException e) {
            logger.error("创建试用期配置失败: " + e.getMessage());
            return true; // 出错时允许继续使用
        }
    }
    
    /**
     * 验证试用期
     * @param configFile 配置文件对象（.trial_config）
     * @return true 表示软件可以运行，false 表示已到期或被篡改
     */
    private static boolean validateTrialPeriod(File configFile) {
        try {
            String content = new String(Files.readAllBytes(Paths.get(configFile.getAbsolutePath())));
            
            String installDateStr = null;
            String storedFingerprint = null;
            String storedChecksum = null;
            String lastRunStr = null;
            
            // Unknown lines are ignored, and if a key appears twice the later line wins because
            // each match overwrites the variable.
            for (String line : content.split("\n")) {
                if (line.startsWith("install_date=")) {
                    installDateStr = line.substring("install_date=".length());
                } else if (line.startsWith("fingerprint=")) {
                    storedFingerprint = line.substring("fingerprint=".length());
                } else if (line.startsWith("checksum=")) {
                    storedChecksum = line.substring("checksum=".length());
                } else if (line.startsWith("last_run=")) {
                    lastRunStr = line.substring("last_run=".length());
                }
            }
            
            // 验证安装日期
            if (installDateStr == null || installDateStr.isEmpty()) {
                logger.warn("配置文件损坏，重新创建");
                // A file without install_date is rewritten as a fresh first use, so the day count
                // starts again from today.
                return createFirstUseConfig(configFile);
            }
            
            // 验证机器指纹（防止配置文件被复制到其他机器）
            String currentFingerprint = getMachineFingerprint();
            // A missing fingerprint line skips this check; the comparison uses the cached value
            // from getMachineFingerprint.
            if (storedFingerprint != null && !storedFingerprint.equals(currentFingerprint)) {
                logger.warn("机器指纹不匹配，可能是配置文件被复制或篡改");
                showTamperedDialog();
                return false;
            }
            
            // 验证校验码（防止手动修改 install_date）
            if (storedChecksum != null) {
                // Recomputed from the stored date and the current fingerprint, so it also fails
                // when the fingerprint changed but the fingerprint line was deleted.
                String expectedChecksum = generateChecksum(installDateStr, currentFingerprint);
                if (!expectedChecksum.equals(storedChecksum)) {
                    logger.warn("校验码不匹配，配置文件可能被篡改");
                    showTamperedDialog();
                    return false;
                }
            }
            
            // 验证系统时间（防止系统时间回拨）
            if (lastRunStr != null) {
                // LocalDate.parse expects ISO yyyy-MM-dd; a malformed value throws into the catch
                // below, which allows the run.
                LocalDate lastRun = LocalDate.parse(lastRunStr);
                LocalDate currentDate = LocalDate.now();
                // Several runs on one day pass; only a date strictly before last_run counts as
                // rollback.
                if (currentDate.isBefore(lastRun)) {
                    logger.warn("检测到系统时间回拨: 上次运行=" + lastRun + ", 当前时间=" + currentDate);
                    showTamperedDialog();
                    return false;
                }
            }
            
            // 计算已使用天数
            LocalDate installDate = LocalDate.parse(installDateStr);
            LocalDate currentDate = LocalDate.now();
            // Whole calendar days between the two dates: installed 24 days ago gives 24, which
            // triggers the warning below with 6 days left.
            long daysUsed = java.time.temporal.ChronoUnit.DAYS.between(installDate, currentDate);
            
            logger.info("已使用天数: " + daysUsed + " / " + TRIAL_DAYS);
            
            // 判断是否到期
            if (daysUsed >= TRIAL_DAYS) {
                // Returning here leaves last_run as it was.
                return false; // 试用期已到期
            }
            
            // 如果剩余天数少于 7 天，显示提示
            if (daysUsed > 23) {
                // Fires for daysUsed 24 through 29, showing 6 down to 1 remaining days; show()
                // does not block startup.
                showExpiringWarning(TRIAL_DAYS - daysUsed);
            }
            
            // 更新最后运行时间
            updateLastRunTime(configFile);
            
            return true;
            
        } catch (Exception e) {
            logger.error("验证试用期失败: " + e.getMessage());
            return true; // 出错时允许继续使用
        }
    }
    
    /**
     * 获取试用期配置文件路径
     * 以 FileUtil.getMacSafeBase() 为基础目录
     * 
     * @return 配置文件对象（基础目录下的 .trial_config）
     */
    private static File getTrialConfigFile() {
        String safeBase = lljh.common.FileUtil.getMacSafeBase();
        
        // The path is built and logged on every call; nothing here checks that the directory
        // exists.
        File configFile = new File(safeBase, CONFIG_FILE);
        
        logger.info("试用期配置文件路径: " + configFile.getAbsolutePath());
        return configFile;
    }
    
    /**
     * 更新最后运行时间（防止系统时间回拨）
     */
    private static void updateLastRunTime(File configFile) {
        try {
            String content = new String(Files.readAllBytes(Paths.get(configFile.getAbsolutePath())));
            String currentDate = LocalDate.now().toString();
            
            // 更新 last_run 字段
            if (content.contains("last_run=")) {
                // In the regex, '.' does not match a newline, so only the value on each last_run
                // line is replaced and other lines stay intact.
                content = content.replaceAll("last_run=.*", "last_run=" + currentDate);
            } else {
                // 如果不存在，添加新行
                content += "\nlast_run=" + currentDate;
            }
            
            Files.write(Paths.get(configFile.getAbsolutePath()), content.getBytes());
        } catch (Exception e) {
            // A failed write is only logged; this run continues and the next run compares against
            // the older last_run.
            logger.error("更新最后运行时间失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取机器指纹（基于 MAC 地址和 CPU 核心数）
     * 用于绑定试用期到特定机器
     * 
     * @return MD5 哈希值（十六进制字符串）
     */
    private static synchronized String getMachineFingerprint() {
        // The synchronized cache means the value is computed once per process, and later calls,
        // including the checksum check, reuse it.
        if (machineFingerprint != null) {
            return machineFingerprint;
        }
        
        try {
            StringBuilder sb = new StringBuilder();
            
            // 获取 MAC 地址
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
            if (networkInterface != null) {
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac != null) {
                    for (byte b : mac) {
                        // Each MAC byte becomes two uppercase hex digits, so a six-byte address
                        // gives 12 characters before "_" and the core count.
                        sb.append(String.format("%02X", b));
                    }
                }
            }
            
            // 获取 CPU 核心数
            sb.append("_").append(Runtime.getRuntime().availableProcessors());
            
            // 生成 MD5 哈希
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The 16-byte MD5 digest becomes 32 lowercase hex characters below.
            byte[] digest = md.digest(sb.toString().getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                hexString.append(String.format("%02x", b));
            }
            machineFingerprint = hexString.toString();
            return machineFingerprint;
            
        } catch (Exception e) {
            logger.error("获取机器指纹失败: " + e.getMessage());
            // 返回基于用户名的简单指纹（降级方案）
            machineFingerprint = System.getProperty("user.name") + "@" + 
                               InetAddress.getLoopbackAddress().getHostName();
            // The fallback is the raw user@host string rather than a hash, and it is cached like
            // the normal value, so later calls in this process return it.
            return machineFingerprint;
        }
    }
    
    /**
     * 生成校验码（防篡改）
     * 使用 SHA-256 算法
     * 
     * @param installDate 安装日期
     * @param fingerprint 机器指纹
     * @return SHA-256 哈希值
     */
    private static String generateChecksum(String installDate, String fingerprint) {
        try {
            // Date, fingerprint and a fixed suffix are joined with "|" and hashed into 64
            // lowercase hex characters.
            String data = installDate + "|" + fingerprint + "|CHECKSUM_SALT_PLACEHOLDER";
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(data.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (Exception e) {
            logger.error("生成校验码失败: " + e.getMessage());
            return "";
        }
    }
    
    /**
     * 显示配置文件被篡改的对话框
     */
    private static void showTamperedDialog() {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(ResourceModel.getResourceString("dialog.error"));
        alert.setHeaderText(null);
        alert.setContentText(
            "检测到配置文件被篡改或系统时间异常。\n" +
            "软件将停止运行。\n\n" +
            "请下载官方最新版本。"
        );
        
        // 添加按钮
        ButtonType downloadButton = new ButtonType(
            ResourceModel.getResourceString("trial.download.latest")
        );
        ButtonType exitButton = new ButtonType(ResourceModel.getResourceString("dialog.exit"));
        
        alert.getButtonTypes().setAll(downloadButton, exitButton);
        
        Optional<ButtonType> result = alert.showAndWait();
        
        // showAndWait blocks; every outcome, including closing the dialog, ends in System.exit(0),
        // and the download choice only opens the browser first.
        if (result.isPresent() && result.get() == downloadButton) {
            // 打开官方网站下载
            openOfficialWebsite();
        }
        
        // 强制退出软件
        System.exit(0);
    }
    
    /**
     * 显示试用期到期的对话框
     * 
     * @param ownerStage 父窗口，用于将对话框居中显示
     */
    private static void showExpiredDialog(Stage ownerStage) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(ResourceModel.getResourceString("dialog.warning"));
        alert.setHeaderText(null);
        alert.setContentText(ResourceModel.getResourceString("trial.expired.message"));
        
        // 设置对话框居中到父窗口
        alert.initOwner(ownerStage);
        alert.initModality(Modality.APPLICATION_MODAL);
        // Centring assumes a dialog of about 400 by 200: a stage at x=100 with width 1000 gives x
        // = 100 + 300 = 400.
        alert.setX(ownerStage.getX() + (ownerStage.getWidth() - 400) / 2);
        alert.setY(ownerStage.getY() + (ownerStage.getHeight() - 200) / 2);
        // Close requests are consumed below, so only the two buttons dismiss the dialog.
        alert.setResizable(false);
        
        // 屏蔽关闭按钮
        alert.setOnCloseRequest(event -> event.consume());
        
        // 添加按钮
        ButtonType downloadButton = new ButtonType(
            ResourceModel.getResourceString("trial.download.latest")
        );
        ButtonType exitButton = new ButtonType(ResourceModel.getResourceString("dialog.exit"));
        
        alert.getButtonTypes().setAll(downloadButton, exitButton);
        
        // 非阻塞显示
        alert.show();
        
        // 为对话框按钮添加事件处理
        Button downloadBtn = (Button) alert.getDialogPane().lookupButton(downloadButton);
        Button exitBtn = (Button) alert.getDialogPane().lookupButton(exitButton);
        
        if (downloadBtn != null) {
            downloadBtn.setOnAction(event -> {
                openOfficialWebsite();
                System.exit(0);
            });
        }
        
        if (exitBtn != null) {
            exitBtn.setOnAction(event -> System.exit(0));
        }
    }
    
    /**
     * 显示试用期即将到期的提示
     */
    private static void showExpiringWarning(long daysRemaining) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(ResourceModel.getResourceString("dialog.information"));
        alert.setHeaderText(null);
        alert.setContentText(String.format(
            ResourceModel.getResourceString("trial.expiring.soon"),
            daysRemaining
        ));
        // Non-blocking, so validation continues and updates last_run while this is displayed.
        alert.show();
    }
    
    /**
     * 打开官方网站下载最新版本
     */
    private static void openOfficialWebsite() {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    // Browses only when Desktop browsing is supported; otherwise nothing opens and
                    // the callers still exit.
                    desktop.browse(new URI("https://www.vendor-site.example"));
                }
            }
        } catch (Exception e) {
            logger.error("打开浏览器失败: " + e.getMessage());
        }
    }
}
