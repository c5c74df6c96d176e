/*
 * Picks and remembers which JavaCV frame grabber class to use for a camera, persisting the choice
 * through ConfigManager under the key "frameGrabber". Class initialization loads any saved class,
 * and a shutdown hook writes it back. autoTestGrabbers either reuses that saved class or scores
 * each candidate in testGrabberPerformance, then keeps the best one with a positive score.
 * getOptimalGrabber later builds an unstarted grabber from it, or from an OS default when nothing
 * is saved. The static fields optimalGrabber, isTestCompleted and progressListener are shared by
 * every caller, and clearConfiguration resets the first two so the next autoTestGrabbers call
 * tests again.
 */
package lljh.common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.OpenCVFrameGrabber;

/**
 * 抓取器优化器类，负责管理视频抓取器的自动测试和优化
 * 包含自动测试系统最优抓取器的功能，支持跨平台兼容性
 */
public class GrabberOptimizer {
    private static final Logger logger = LogManager.getLogger(GrabberOptimizer.class);

    // 存储最优抓取器类
    private static Class<? extends FrameGrabber> optimalGrabber = null;

    // 用于管理后台线程的ExecutorService
    private static ExecutorService executorService = Executors.newCachedThreadPool(r -> {
        // Daemon threads do not keep the JVM alive. The name carries the thread id so log lines
        // can tell the pool threads apart.
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.setName("GrabberOptimizer-" + t.getId());
        return t;
    });

    // 标记是否已经完成测试
    private static final AtomicBoolean isTestCompleted = new AtomicBoolean(false);

    // 测试进度监听器
    private static TestProgressListener progressListener = null;
    
    /**
     * 测试进度监听器接口
     */
    public interface TestProgressListener {
        /**
         * 测试开始
         */
        void onTestStart();
        
        /**
         * 正在测试某个抓取器
         * @param grabberName 抓取器名称
         * @param progress 进度百分比(0-100)
         */
        void onTestingGrabber(String grabberName, int progress);
        
        /**
         * 测试完成
         * @param result 测试结果信息
         */
        void onTestComplete(String result);
        
        /**
         * 测试失败
         * @param reason 失败原因
         */
        void onTestError(String reason);
    }

    // 静态初始化块，加载配置并注册关闭钩子
    static {
        // 加载已保存的抓取器配置
        loadConfiguration();
        
        // 注册关闭钩子，确保程序退出时释放资源
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The configuration is written before the pool is stopped, so a slow or interrupted
            // shutdown of pool tasks cannot stop the saved class from reaching ConfigManager.
            saveConfiguration();
            executorService.shutdownNow();
            try {
                // 等待所有任务完成，最多2秒
                executorService.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // 忽略中断异常，因为程序正在退出
            }
        }));
    }

    /**
     * 超时任务执行器类，用于在指定时间内执行任务并支持取消
     */
    public static class TimeoutTaskExecutor {
        /**
         * Runs the task on a new daemon thread and waits at most timeoutMs. An exception thrown by
         * the task is logged inside that thread and then thrown here as a failure, as are a
         * timeout and an interrupt of the waiting thread.
         */
        private final Runnable task;
        /**
         * Used as the prefix of every log line and exception message that execute produces.
         */
        private final String taskName;
        /**
         * Passed straight to Thread.join, so 0 means waiting with no limit and a negative value
         * makes join throw IllegalArgumentException.
         */
        private final long timeoutMs;
        
        public TimeoutTaskExecutor(Runnable task, String taskName, long timeoutMs) {
            this.task = task;
            this.taskName = taskName;
            this.timeoutMs = timeoutMs;
        }
        
        /**
         * 执行带超时控制的任务，超时后抛出异常
         * @return true表示任务正常完成
         * @throws Exception 任务异常或超时
         */
        public boolean execute() throws Exception {
            boolean success = false;
            // A one-element array gives the lambda a place to record the task's exception, because
            // a lambda cannot assign a local variable.
            final Exception[] failure = new Exception[1];
            
            // 使用线程来执行任务，便于中断
            Thread taskThread = new Thread(() -> {
                try {
                    task.run();
                } catch (Exception e) {
                    logger.error(taskName + " 执行失败: ", e);
                    failure[0] = e;
                }
            });
            
            taskThread.setDaemon(true);
            taskThread.start();
            
            // 等待任务完成或超时
            try {
                // A successful join establishes happens-before with the task thread, so a failure
                // stored in failure[0] is visible when it is read below.
                taskThread.join(timeoutMs);
                // interrupt only asks the task to stop; a task that ignores it keeps running in
                // the background, which a daemon thread makes harmless at JVM exit.
                if (taskThread.isAlive()) {
                    // 超时，中断线程
                    taskThread.interrupt();
                    logger.warn(taskName + " 执行超时 (" + timeoutMs + "ms)");
                    throw new Exception(taskName + " 执行超时");
                } else {
                    // 任务正常完成（任务抛出异常则为失败）
                    success = failure[0] == null;
                }
            } catch (InterruptedException e) {
                logger.error(taskName + " 执行被中断: ", e);
                // Restores the caller's interrupt flag, which catching InterruptedException
                // cleared, so code further up can still see it.
                Thread.currentThread().interrupt();
                throw new Exception(taskName + " 执行被中断");
            }
            
            if (!success) {
                // The task's own exception becomes the cause, so callers can inspect the
                // underlying error.
                throw new Exception(taskName + " 执行失败", failure[0]);
            }
            
            return success;
        }
    }
    
    /**
     * 执行带超时控制的任务
     * @param task 要执行的任务
     * @param taskName 任务名称
     * @param timeoutMs 超时时间(毫秒)
     * @return true表示任务正常完成
     * @throws Exception 任务异常或超时
     */
    public static boolean executeWithTimeout(Runnable task, String taskName, long timeoutMs) throws Exception {
        return new TimeoutTaskExecutor(task, taskName, timeoutMs).execute();
    }

    /**
     * 设置测试进度监听器
     */
    public static void setTestProgressListener(TestProgressListener listener) {
        // Only one listener is held; a new call replaces the previous one and null turns
        // notifications off. Callbacks run on whichever thread calls autoTestGrabbers.
        progressListener = listener;
    }

    /**
     * 自动测试系统上可用的抓取器，找出最优的一个
     */
    public static void autoTestGrabbers(int cameraIndex, int width, int height) {
        // 如果已经有配置过的抓取器，直接使用
        if (optimalGrabber != null) {
            // A class loaded from the configuration or chosen earlier skips testing entirely, but
            // the listener still receives onTestComplete.
            isTestCompleted.set(true);
            if (progressListener != null) {
                progressListener.onTestComplete("使用已配置的抓取器: " + optimalGrabber.getSimpleName());
            }
            return;
        }
        
        try {
            // 通知开始测试
            if (progressListener != null) {
                progressListener.onTestStart();
            }
            
            // 获取要测试的抓取器类列表
            List<Class<? extends FrameGrabber>> grabberClasses = getAvailableGrabberClasses();
            // Holds the score of each class actually tested; classes skipped by the early stop
            // have no entry.
            Map<Class<? extends FrameGrabber>, Double> grabberScores = new HashMap<>();

            // 遍历每个抓取器进行测试，但如果某个抓取器得分很高则提前终止
            for (int i = 0; i < grabberClasses.size(); i++) {
                Class<? extends FrameGrabber> grabberClass = grabberClasses.get(i);
                String grabberName = grabberClass.getSimpleName();
                
                // 更新进度
                if (progressListener != null) {
                    // With one candidate the listener sees 0 here and 100 after the test; with two
                    // it would see 0, 50, then 50, 100.
                    progressListener.onTestingGrabber(grabberName, i * 100 / grabberClasses.size());
                }
                
                double score = testGrabberPerformance(grabberClass, cameraIndex, width, height);
                grabberScores.put(grabberClass, score);
                
                // 更新进度
                if (progressListener != null) {
                    progressListener.onTestingGrabber(grabberName, (i + 1) * 100 / grabberClasses.size());
                }
                
                // 如果当前抓取器得分很高（大于50），认为是可靠的，跳过后续测试
                if (score > 50) {
                    // A score above 50 needs roughly more than 50 fps at a full success rate with
                    // low latency. Any later candidates are then never started.
                    logger.info(grabberName + " 得分很高 (" + score + ")，跳过后续测试");
                    break;
                }
            }

            // 找出得分最高的抓取器
            Class<? extends FrameGrabber> bestGrabber = null;
            // Starting below zero lets even a score of 0 become the best entry, but the bestScore
            // > 0 check below still rejects it. Ties go to whichever entry the HashMap yields
            // first.
            double bestScore = -1;
            for (Map.Entry<Class<? extends FrameGrabber>, Double> entry : grabberScores.entrySet()) {
                if (entry.getValue() > bestScore) {
                    bestScore = entry.getValue();
                    bestGrabber = entry.getKey();
                }
            }

            // 如果找到可用的抓取器，保存配置
            if (bestGrabber != null && bestScore > 0) {
                // Only a positive score is stored and passed to ConfigManager; after a total
                // failure nothing is saved, so a later run tests again.
                GrabberOptimizer.optimalGrabber = bestGrabber;
                saveConfiguration(); // 保存配置
                
                // 通知完成
                if (progressListener != null) {
                    progressListener.onTestComplete("选择最优抓取器: " + bestGrabber.getSimpleName() + 
                            " (得分: " + String.format("%.2f", bestScore) + ")");
                }
                logger.info("自动测试完成，选择 " + bestGrabber.getSimpleName() + " 作为最优抓取器");
            } else {
                // 如果所有抓取器都失败，不保存配置，下次启动时重新测试
                if (progressListener != null) {
                    progressListener.onTestError("所有抓取器测试失败，下次启动将重新测试");
                }
                logger.warn("所有抓取器测试失败，不保存配置，下次启动将重新测试");
            }
            
            // 标记测试完成
            isTestCompleted.set(true);
        } catch (Exception e) {
            // 确保异常不会中断程序执行
            if (progressListener != null) {
                progressListener.onTestError("抓取器测试异常: " + e.getMessage());
            }
            logger.error("抓取器测试异常: ", e);
            // 即使异常也标记测试完成，避免无限重试
            isTestCompleted.set(true);
        }
    }
    
    /**
     * 测试特定抓取器的性能
     */
    private static double testGrabberPerformance(Class<? extends FrameGrabber> grabberClass, int cameraIndex, int width, int height) {
        // Kept outside the try so the finally block can release it. Each candidate needs a public
        // constructor taking an int index; otherwise getConstructor throws and the candidate
        // scores 0.
        FrameGrabber grabber = null;
        try {
            // 创建抓取器实例
            grabber = grabberClass.getConstructor(int.class).newInstance(cameraIndex);

            // 设置分辨率
            grabber.setImageWidth(width);
            grabber.setImageHeight(height);
            
            // 记录测试开始
            logger.info("测试分辨率：" + width + "x" + height);
            
            // 记录测试开始时间
            long startTime = System.currentTimeMillis();
            
            // 设置第一帧超时时间（5秒）
            final long FIRST_FRAME_TIMEOUT = 5000;
            // 设置每帧间隔超时时间（3秒）
            final long MAX_FRAME_INTERVAL = 3000;
            
            // 某些抓取器在启动时可能会阻塞，设置超时
            try {
                // A start() that blocks past 5 seconds gives this candidate a score of 0. The start
                // holds the grabber's lock, and the release in finally takes it too, so a start
                // still running after the timeout is never released under it.
                final FrameGrabber finalGrabber = grabber;
                // startTime is taken before this call, so the time spent starting counts toward
                // the first-frame time and the overall test time.
                executeWithTimeout(() -> {
                    synchronized (finalGrabber) {
                        try {
                            finalGrabber.start();
                        } catch (Exception e) {
                            logger.error(grabberClass.getSimpleName() + " 启动失败: ", e);
                            // Wrapping lets the checked start exception leave the Runnable, so
                            // execute reports it as a failure rather than a success.
                            throw new RuntimeException(e);
                        }
                    }
                }, grabberClass.getSimpleName() + " 启动", 5000); // 5秒超时
            } catch (Exception e) {
                logger.warn(grabberClass.getSimpleName() + " 启动超时，可能不支持当前系统");
                return 0; // 启动失败或超时，返回0分
            }

            int successfulFrames = 0;
            int totalFrames = 0;
            long totalLatency = 0;
            long firstFrameTime = -1;
            // Starting at startTime is harmless because the interval check below applies only
            // after the first successful frame.
            long lastFrameTime = startTime;

            // 测试一段时间的帧获取能力
            while (System.currentTimeMillis() - startTime < Constant.MAX_TOTAL_TEST_TIME) { // 测试5秒
                try {
                    // 检查是否超过单帧间隔超时
                    long frameStart = System.currentTimeMillis();
                    // Example: last frame at 1000 ms and this attempt at 4200 ms gives a gap of
                    // 3200 ms, which is over 3000 and ends the test.
                    if (frameStart - lastFrameTime > MAX_FRAME_INTERVAL && successfulFrames > 0) {
                        logger.info(grabberClass.getSimpleName() + " 帧间间隔过长 (" + (frameStart - lastFrameTime) + "ms)，终止测试");
                        break;
                    }
                    
                    Frame frame = null;
                    try {
                        // A grab that throws sleeps 100 ms and retries without incrementing
                        // totalFrames, so the success rate counts only grabs that returned.
                        frame = grabber.grab();
                    } catch (Exception e) {
                        // 如果抓取帧时出错，等待一段时间再继续
                        Thread.sleep(100);
                        continue;
                    }
                    
                    long frameEnd = System.currentTimeMillis();
                    
                    // 如果抓取一帧耗时过长，直接终止测试
                    long frameLatency = frameEnd - frameStart;
                    // A single grab taking over 5000 ms ends the test early. Frames already
                    // counted still produce a score.
                    if (frameLatency > 5000) {
                        logger.info(grabberClass.getSimpleName() + " 单帧抓取时间过长 (" + frameLatency + "ms)，终止测试");
                        break;
                    }

                    if (frame != null) {
                        logger.info(grabberClass.getSimpleName() + " 抓取成功，耗时: " + frameLatency + "ms");
                        successfulFrames++;
                        totalLatency += frameLatency;
                        lastFrameTime = frameEnd;
                        
                        // 记录第一帧时间
                        if (firstFrameTime == -1) {
                            // Measured from startTime, not from the end of start(), so a slow
                            // start lowers latencyWeight.
                            firstFrameTime = frameEnd - startTime;
                            
                            // 如果第一帧获取时间过长，立即终止测试
                            if (firstFrameTime > FIRST_FRAME_TIMEOUT) {
                                logger.info(grabberClass.getSimpleName() + " 获取第一帧时间过长 (" + firstFrameTime + "ms)，提前终止测试");
                                break;
                            }
                        }
                    }

                    // Counts null frames as well, so nulls lower successRate while thrown grabs do
                    // not.
                    totalFrames++;
                    
                    // 短暂休眠，减少CPU占用
                    Thread.sleep(10);
                } catch (Exception e) {
                    // Errors such as an interrupted sleep are logged, and the loop continues until
                    // the time limit or a break.
                    logger.error(grabberClass.getSimpleName() + " 抓取帧时出错: ", e);
                }
                
                // 检查是否已经超过总测试时间
                if (System.currentTimeMillis() - startTime >= Constant.MAX_TOTAL_TEST_TIME) {
                    break;
                }
            }

            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;

            // 计算性能得分
            if (successfulFrames == 0) {
                // Without even one frame, no fps, latency or weight can be computed, so the score
                // is 0.
                logger.info(grabberClass.getSimpleName() + " 测试失败: 未能获取任何帧");
                return 0; // 没有帧，得分为0
            }

            // 计算各项指标
            double fps = successfulFrames * 1000.0 / duration; // 实际帧率
            // Worked example: 150 frames in 5000 ms gives fps 30. With 150 of 150 grabs
            // succeeding, successRate is 100; a first frame at 500 ms gives latencyWeight 0.9; an
            // average latency of 20 ms gives 0.98. The score is 30 * 100 * 0.9 * 0.98 / 100 =
            // 26.46.
            double successRate = totalFrames > 0 ? (successfulFrames * 100.0) / totalFrames : 0; // 成功率(%)
            // successRate is a percentage from 0 to 100. That is why the score formula divides by
            // 100 at the end.
            double avgLatency = successfulFrames > 0 ? (totalLatency * 1.0) / successfulFrames : 100; // 平均延迟(ms)
            
            // 计算延迟权重，第一帧获取时间越短，权重越高
            double latencyWeight = Math.max(0.1, 1.0 - ((double)firstFrameTime / 5000));
            
            // 计算综合性能分数，考虑帧率、成功率、第一帧时间和平均延迟
            double score = fps * successRate * latencyWeight * Math.max(0.1, 1.0 - (avgLatency / 1000.0)) / 100.0;

            logger.info(grabberClass.getSimpleName() + " 测试结果: FPS=" + String.format("%.2f", fps) +
                    ", 成功率=" + String.format("%.1f", successRate) + "%" +
                    ", 第一帧时间=" + firstFrameTime + "ms" +
                    ", 平均延迟=" + String.format("%.1f", avgLatency) + "ms" +
                    ", 得分=" + String.format("%.2f", score));

            // 停止抓取器并释放资源
            grabber.stop();
            // This is the only path that calls stop(). The finally block calls release() again,
            // and any exception from that second call is ignored.
            grabber.release();
            
            // 给资源一些释放时间，避免资源泄漏
            Thread.sleep(300);

            return score;

        } catch (Exception e) {
            logger.error(grabberClass.getSimpleName() + " 测试失败: ", e);
            
            // 对于特定的错误类型，给出更具体的建议
            String osName = System.getProperty("os.name");
            // The OS name and version are logged with the failure to help tie startup errors to a
            // platform.
            String osVersion = System.getProperty("os.version");
            logger.info("当前系统: " + osName + " " + osVersion);
            
            // 对于OpenCVFrameGrabber在Windows上的特定错误
            if (grabberClass.getSimpleName().contains("OpenCV") && System.getProperty("os.name", "").toLowerCase().contains("win")) {
                // Only a log hint; the class list to test is not changed.
                logger.warn("OpenCVFrameGrabber在Windows上启动失败，建议使用FFmpegFrameGrabber或VideoInputFrameGrabber");
            }
            
            // Every exception from construction, configuration or stop/release counts as a failed
            // candidate instead of aborting autoTestGrabbers.
            return 0; // 测试失败，得分为0
        } finally {
            // 确保资源被正确释放
            if (grabber != null) {
                // Runs on every exit, including the early returns that skip stop(), and on the
                // success path after the release above. After a start timeout it waits for that
                // start to return.
                synchronized (grabber) {
                    try {
                        grabber.release();
                    } catch (Exception e) {
                        // 忽略释放时的异常
                    }
                }
            }
        }
    }

    /**
     * 获取系统的最优抓取器
     * @param cameraIndex 摄像头索引
     * @return 最优的FrameGrabber实例
     */
    public static FrameGrabber getOptimalGrabber(int cameraIndex) {
        // Defaults to 640x480 when no resolution is given.
        return getOptimalGrabber(cameraIndex, 640, 480);
    }

    /**
     * 获取系统的最优抓取器，使用指定的分辨率
     * @param cameraIndex 摄像头索引
     * @param width 分辨率宽度
     * @param height 分辨率高度
     * @return 最优的FrameGrabber实例
     */
    public static FrameGrabber getOptimalGrabber(int cameraIndex, int width, int height) {
        // 如果有已配置的最优抓取器，直接使用
        if (optimalGrabber != null) {
            try {
                // The grabber is returned unstarted, so the caller must call start(). If this
                // constructor fails, the method falls through to the OS default below instead of
                // returning null.
                FrameGrabber grabber = optimalGrabber.getConstructor(int.class).newInstance(cameraIndex);
                grabber.setImageWidth(width);
                grabber.setImageHeight(height);
                return grabber;
            } catch (Exception e) {
                logger.error("创建抓取器失败: ", e);
            }
        }

        // 如果没有最优抓取器，根据系统类型选择合适的抓取器
        String os = System.getProperty("os.name", "").toLowerCase();
        FrameGrabber grabber;

        try {
            // Uses the same OS rule as getAvailableGrabberClasses, so the fallback matches the
            // class that would have been tested.
            if (os.contains("win")) {
                // Windows系统使用MJPGVideoInputFrameGrabber
                grabber = new MJPGVideoInputFrameGrabber(cameraIndex);
            } else {
                // 其他系统使用OpenCVFrameGrabber
                grabber = new OpenCVFrameGrabber(cameraIndex);
            }

            // 设置期望的分辨率
            grabber.setImageWidth(width);
            grabber.setImageHeight(height);

            return grabber;
        } catch (Exception e) {
            logger.error("无法创建任何帧抓取器: ", e);
            // Unlike the configured path, a failure here has nothing left to fall back on and is
            // thrown as an unchecked exception.
            throw new RuntimeException("无法创建任何帧抓取器", e);
        }
    }

    /**
     * 获取当前系统要测试的抓取器类列表
     */
    private static List<Class<? extends FrameGrabber>> getAvailableGrabberClasses() {
        // Only one class is ever listed, so the test loop runs once and the best-score search has
        // a single entry.
        List<Class<? extends FrameGrabber>> grabberClasses = new ArrayList<>();

        String os = System.getProperty("os.name", "").toLowerCase();

        // Windows测试MJPGVideoInputFrameGrabber，其他系统测试OpenCVFrameGrabber
        if (os.contains("win")) {
            grabberClasses.add(MJPGVideoInputFrameGrabber.class);
        } else {
            grabberClasses.add(OpenCVFrameGrabber.class);
        }

        return grabberClasses;
    }

    /**
     * 加载已保存的抓取器配置
     */
    private static void loadConfiguration() {
        if (ConfigManager.hasProperty("frameGrabber")) {
            String className = ConfigManager.getProperty("frameGrabber");
            if (className != null) {
                // 处理旧配置中的VideoInputFrameGrabber，迁移到MJPGVideoInputFrameGrabber
                if ("org.bytedeco.javacv.VideoInputFrameGrabber".equals(className)) {
                    // A saved old class name is mapped to its replacement before loading. The new
                    // name is stored the next time saveConfiguration runs.
                    className = MJPGVideoInputFrameGrabber.class.getName();
                    logger.info("已迁移抓取器配置: VideoInputFrameGrabber -> MJPGVideoInputFrameGrabber");
                }

                try {
                    // An unknown class name leaves optimalGrabber null, so autoTestGrabbers will
                    // test again.
                    Class<?> clazz = Class.forName(className);
                    // The cast is unchecked because generics are erased; it only assigns the Class
                    // object.
                    optimalGrabber = (Class<? extends FrameGrabber>) clazz;
                    logger.info("已加载最优抓取器配置: " + className);
                } catch (ClassNotFoundException e) {
                    logger.error("无法加载抓取器类: " + className);
                }
            }
        }
    }

    /**
     * 保存最优抓取器配置
     */
    public static void saveConfiguration() {
        if (optimalGrabber == null) {
            return; // 没有最优抓取器，不需要保存
        }

        // The fully qualified name is stored so that Class.forName in loadConfiguration can find
        // the class again.
        ConfigManager.setProperty("frameGrabber", optimalGrabber.getName());
    }

    /**
     * 清除抓取器配置
     */
    public static void clearConfiguration() {
        // Resetting both fields makes the next autoTestGrabbers call run a full test, and
        // isTestCompleted reports false until then.
        optimalGrabber = null;
        isTestCompleted.set(false);
        ConfigManager.removeProperty("frameGrabber");
    }

    /**
     * 获取当前配置的抓取器信息
     * @return 当前配置的抓取器名称或"未配置"
     */
    public static String getConfigurationInfo() {
        if (optimalGrabber != null) {
            // The simple name, without the package, is what the listener messages also use.
            return optimalGrabber.getSimpleName();
        }
        return "未配置";
    }

    /**
     * 检查测试是否已完成
     * @return true如果测试已完成，false否则
     */
    public static boolean isTestCompleted() {
        // True after any autoTestGrabbers run, including failed ones and runs that reused the
        // saved class.
        return isTestCompleted.get();
    }

    /**
     * 检查是否已经配置了抓取器
     * @return true如果已经配置了抓取器，false否则
     */
    public static boolean hasConfiguration() {
        // True as soon as a class was loaded at startup, even if no test has run in this session.
        return optimalGrabber != null;
    }
    
    /**
     * 通过FFmpeg获取DirectShow视频设备列表
     * @param ffmpegPath FFmpeg可执行文件路径
     * @return DirectShow视频设备名称列表
     */
    public static List<String> getDirectShowDevices(String ffmpegPath) {
        List<String> devices = new ArrayList<>();
        try {
            // 使用FFmpeg列出DirectShow设备
            ProcessBuilder pb = new ProcessBuilder(ffmpegPath, "-list_devices", "true", "-f", "dshow", "-i", "dummy");
            pb.redirectErrorStream(true);
            Process process = pb.start();
            
            // The reader is closed and the process ended even when reading fails.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                boolean inVideoSection = false;
                
                // Example: a line ending in "USB Camera" (video) gives the tag " (video)" and the
                // name USB Camera, so the device is kept; a tag of " (audio)" is dropped.
                while ((line = reader.readLine()) != null) {
                    // 备用名称行（Alternative name "@device_..."）不是设备名
                    if (line.contains("Alternative name")) {
                        // These lines also contain quotes, so without this skip the device's
                        // alternative path would be added as a second device.
                        continue;
                    }
                    if (line.contains("\"")) {
                        // The name is the text between the first and last double quote. Blank
                        // names are dropped. Newer encoders tag each device line, as in
                        // "Camera" (video), and print no section headers; an untagged line
                        // belongs to the section it stands in.
                        String tag = line.substring(line.lastIndexOf('\"') + 1);
                        String deviceName = line.substring(line.indexOf('\"') + 1, line.lastIndexOf('\"'));
                        if ((tag.isBlank() ? inVideoSection : tag.contains("video")) && !deviceName.trim().isEmpty()) {
                            devices.add(deviceName);
                        }
                        continue;
                    }
                    if (line.contains("video")) {
                        // Any other line containing "video" opens the video section and any
                        // containing "audio" closes it. Those lines are themselves skipped.
                        inVideoSection = true;
                        continue;
                    }
                    if (line.contains("audio")) {
                        inVideoSection = false;
                        continue;
                    }
                }
                
                // Waiting only after the output is fully read keeps the process from blocking on a
                // full pipe.
                process.waitFor();
            } finally {
                process.destroy();
            }
            
        } catch (Exception e) {
            logger.error("获取DirectShow设备列表失败: ", e);
        }
        
        // Any failure, such as a missing executable, gives whatever was collected before it,
        // possibly an empty list, instead of an exception.
        return devices;
    }

}
