/*
 * Checks that LogConfig.init reads log-config.ini from the .lljh folder in the user's home, and
 * that the runtime setters then change the live log4j configuration. The test writes the ini,
 * calls init, and inspects the root logger and the "lljh" logger through the current
 * LoggerContext. It also checks that lines printed to System.out and System.err reach
 * .lljh/logs/lljh.log with their characters intact. The ini is deleted in finally, so a later run
 * does not start with it.
 */
package lljh.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.junit.jupiter.api.Test;

class LogConfigTest {

    /**
     * The configuration is fetched again for each assertion, so the one inspected is whatever the
     * setters left in force; getContext(false) looks up the existing context for the caller rather
     * than creating one.
     */
    private static Configuration log4j() {
        return ((LoggerContext) LogManager.getContext(false)).getConfiguration();
    }

    @Test
    void iniBesideTheProgramSetsLevelConsoleAndErrorLogs() throws Exception {
        Path home = Path.of(System.getProperty("user.home"));
        Path ini = home.resolve(".lljh/log-config.ini");
        Files.createDirectories(ini.getParent());
        Files.writeString(ini, "LogLevel=INFO\nEnableConsole=false\nEnableErrorLogs=true\n");
        try {
            LogConfig.init();
            assertEquals(Level.INFO, log4j().getRootLogger().getLevel());
            assertFalse(log4j().getRootLogger().getAppenders().containsKey("Console"));
            assertFalse(log4j().getLoggerConfig("lljh").getAppenders().containsKey("Console"));

            // nanoTime makes the marker unique, so finding it in the log proves that this run
            // wrote it.
            String marker = "printed-" + System.nanoTime();
            System.out.println(marker);
            assertTrue(Files.readString(home.resolve(".lljh/logs/lljh.log")).contains(marker), "System.out goes to the log");
            System.err.println("加载配置失败: " + marker);
            assertTrue(Files.readString(home.resolve(".lljh/logs/lljh.log")).contains("加载配置失败: " + marker), "non-ASCII text keeps its characters");

            LogConfig.setLogLevel("WARN");
            assertEquals(Level.WARN, log4j().getRootLogger().getLevel());
            assertEquals(Level.WARN, log4j().getLoggerConfig("lljh").getLevel());
            // An unrecognised name must give INFO at the root and DEBUG on the lljh logger, rather
            // than keeping the WARN set above.
            LogConfig.setLogLevel("verbose");   // an unknown level
            assertEquals(Level.INFO, log4j().getRootLogger().getLevel());
            assertEquals(Level.DEBUG, log4j().getLoggerConfig("lljh").getLevel());
            // Turning error logs off sets the root level to OFF, overriding the INFO left by the
            // unknown-level call.
            LogConfig.setErrorLoggingEnabled(false);
            assertEquals(Level.OFF, log4j().getRootLogger().getLevel());
            LogConfig.setConsoleEnabled(true);
            assertTrue(log4j().getRootLogger().getAppenders().containsKey("Console"), "the console comes back");
            assertTrue(log4j().getLoggerConfig("lljh").getAppenders().containsKey("Console"));
        } finally {
            Files.delete(ini);
        }
    }
}
