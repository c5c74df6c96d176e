/*
 * Reads log-config.ini from the first of several candidate locations into a shared Properties
 * object. It pushes the LogLevel, EnableConsole and EnableErrorLogs values into the running Log4j
 * 2 configuration. When the console is disabled, it also replaces System.out and System.err with
 * streams that forward each finished line to Log4j. init must run first and does nothing once it
 * has succeeded. Each public setter changes one property in the same shared object and re-applies
 * the logger settings, so later calls build on earlier ones.
 */
package lljh.base;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import lljh.common.Constant;
import lljh.common.FileUtil;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * 日志配置加载器
 * 从日志配置文件读取配置，并控制系统输出输入的日志记录
 * 
 */
public class LogConfig {
    private static final String CONFIG_FILE = "log-config.ini";
    /**
     * Shared by init and every setter; holds the file's values plus setter changes, which are kept
     * only in memory.
     */
    private static Properties config = new Properties();
    /**
     * Set only after loading, applying and redirecting have all finished, so an init that threw is
     * attempted again on the next call.
     */
    private static boolean initialized = false;
    
    /**
     * 初始化日志配置
     */
    public static void init() {
        if (initialized) {
            return;
        }
        
        try {
            // 尝试从多个位置加载配置文件
            File configFile = findConfigFile();
            
            if (configFile != null && configFile.exists()) {
                try (InputStream input = new FileInputStream(configFile)) {
                    config.load(input);

                }
            }
            
            // 应用日志配置
            applyConfig();
            
            // 重定向系统输出输入
            redirectSystemOutput();
            
            initialized = true;
            
        } catch (Exception e) {
            System.err.println("[LogConfig] 加载配置失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 查找配置文件：当前目录、程序所在目录、应用数据目录、用户目录
     */
    private static File findConfigFile() {
        // Search order is the working directory, the folder holding the class's jar or class
        // folder, the .lljh folder under the home base, then the home base itself; the first
        // existing file wins.
        File local = new File(CONFIG_FILE);
        if (local.exists()) return local;

        try {
            // getParent of the code-source location gives the folder containing the jar; any
            // failure here lands in the empty catch and skips both this check and the data-folder
            // check.
            String appDir = new File(LogConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            File appConfig = new File(appDir, CONFIG_FILE);
            if (appConfig.exists()) return appConfig;
            
            // 尝试从应用数据目录读取
            String safeBase = FileUtil.getMacSafeBase();
            // The child path's leading separator is resolved under safeBase, giving
            // user.home/.lljh/log-config.ini.
            File appDataConfig = new File(safeBase, File.separator + Constant.APP_DATA_DIR + File.separator + CONFIG_FILE);
            if (appDataConfig.exists()) return appDataConfig;
        } catch (Exception ignored) {}

        String safeBase = FileUtil.getMacSafeBase();
        File userHome = new File(safeBase, CONFIG_FILE);
        if (userHome.exists()) {
            return userHome;
        }

        return null;
    }
    
    /**
     * 应用日志配置
     */
	private static void applyConfig() {
        String logLevel = config.getProperty("LogLevel", "INFO");
        boolean enableConsole = Boolean.parseBoolean(config.getProperty("EnableConsole", "false"));
        boolean enableErrorLogs = Boolean.parseBoolean(config.getProperty("EnableErrorLogs", "true"));
        
        // 获取 Log4j 2 的配置
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = ctx.getConfiguration();
        
        // 设置根日志级别
        LoggerConfig rootLogger = configuration.getLoggerConfig("");
        // Level.toLevel ignores case and falls back to INFO for an unrecognized name, so
        // LogLevel=verbose acts as INFO; EnableErrorLogs=false then overrides this with OFF.
        rootLogger.setLevel(Level.toLevel(logLevel, Level.INFO));
        
        // 控制控制台输出
        Appender console = configuration.getAppender("Console");
        // Disabling only detaches Console; re-enabling re-attaches it only if the configuration
        // still defines it and it is not already attached, so events are not written twice.
        if (!enableConsole) {
            // 移除控制台 Appender
            rootLogger.removeAppender("Console");
        } else if (console != null && !rootLogger.getAppenders().containsKey("Console")) {
            // 重新启用时加回之前移除的控制台 Appender
            rootLogger.addAppender(console, null, null);
        }
        
        // 控制错误日志输出
        if (!enableErrorLogs) {
            // 关闭根日志的全部输出
            rootLogger.setLevel(Level.OFF);
        }
        
        // 设置 lljh 包的日志级别
        LoggerConfig lljhLogger = configuration.getLoggerConfig("lljh");
        // The lljh logger gets the same Console handling, and DEBUG is its fallback level for an
        // unrecognized name.
        if (lljhLogger != null) {
            lljhLogger.setLevel(Level.toLevel(logLevel, Level.DEBUG));
            if (!enableConsole) {
                lljhLogger.removeAppender("Console");
            } else if (console != null && !lljhLogger.getAppenders().containsKey("Console")) {
                lljhLogger.addAppender(console, null, null);
            }
        }
        
        // 更新配置
        ctx.updateLoggers();

        // Printed after updateLoggers has pushed the changed LoggerConfigs to the live loggers;
        // during init these reach the real stdout because redirection comes later, but after
        // redirection they become Log4j messages.
        System.out.println("Log level set to: " + logLevel);
        System.out.println("Console logging: " + (enableConsole ? "enabled" : "disabled"));
        System.out.println("Error logging: " + (enableErrorLogs ? "enabled" : "disabled"));
    }
    
    /**
     * 动态更新日志配置
     */
    public static void setLogLevel(String level) {
        config.setProperty("LogLevel", level);
        applyConfig();
    }
    
    /**
     * 启用/禁用控制台输出
     */
    public static void setConsoleEnabled(boolean enabled) {
        config.setProperty("EnableConsole", String.valueOf(enabled));
        // Only the Log4j levels and appenders are re-applied; the System.out and System.err
        // streams set up by init stay as they are.
        applyConfig();
    }
    
    /**
     * 启用/禁用错误日志输出
     */
    public static void setErrorLoggingEnabled(boolean enabled) {
        config.setProperty("EnableErrorLogs", String.valueOf(enabled));
        applyConfig();
    }
    
    /**
     * 重定向系统输出输入到日志
     */
    private static void redirectSystemOutput() {
        boolean redirectConsole = Boolean.parseBoolean(config.getProperty("EnableConsole", "false"));
        
        if (!redirectConsole) {
            // 创建自定义输出流
            System.setOut(new PrintStream(new OutputStream() {
                // Holds the bytes of the unfinished line; PrintStream's bulk writes reach this
                // stream one byte at a time through write(int).
                private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                
                @Override
                public void write(int b) {
                    // A message is logged only at '\n'. Text written without a trailing newline
                    // stays buffered. The bytes of a line are decoded together as UTF-8, the
                    // charset this stream is written in, so non-ASCII text keeps its characters.
                    if (b == '\n') {
                        // 使用 log4j2 记录 System.out.println 的内容
                        LogManager.getLogger("System.out").info(buffer.toString(StandardCharsets.UTF_8));
                        buffer.reset();
                    } else {
                        buffer.write(b);
                    }
                }
            }, false, StandardCharsets.UTF_8));
            
            // Mirrors System.out but logs at ERROR under the logger named System.err, so this
            // output is also governed by the root level, including OFF.
            System.setErr(new PrintStream(new OutputStream() {
                private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                
                @Override
                public void write(int b) {
                    if (b == '\n') {
                        // 使用 log4j2 记录 System.err.println 的内容
                        LogManager.getLogger("System.err").error(buffer.toString(StandardCharsets.UTF_8));
                        buffer.reset();
                    } else {
                        buffer.write(b);
                    }
                }
            }, false, StandardCharsets.UTF_8));
            
            // These two lines already pass through the new streams, so they end up as Log4j
            // messages rather than console text.
            System.out.println("System output redirected to log4j2 (console disabled)");
            System.err.println("System errors redirected to log4j2 (console disabled)");
        }
        // 如果 EnableConsole=true，使用原始 System.out/err，不进行重定向
    }
}
