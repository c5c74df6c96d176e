/*
 * Captures frames from a Windows DirectShow camera through videoInput for JavaCV. start first
 * opens the device asking for MJPG; if that fails, it opens the device again with a new videoInput
 * and no format request. It records which one took hold in activeFormat and in the inherited
 * format field. grab then polls for a new frame, copies it into a BGR Mat sized at start and wraps
 * it as a Frame. stop and release close the device and free that Mat, so start can run again.
 */
package lljh.common;

import static org.bytedeco.opencv.global.opencv_core.CV_8UC3;
import static org.bytedeco.videoinput.global.videoInputLib.VI_MEDIASUBTYPE_MJPG;

import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.videoinput.videoInput;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Windows DirectShow 抓取器（基于 videoInput）
 * 启动时先向设备请求 MJPG 格式（高分辨率下帧率更高），设备拒绝时回退到设备自身的默认格式。
 * 仅在 Windows 上运行。
 */
public class MJPGVideoInputFrameGrabber extends FrameGrabber {
    private static final Logger logger = LogManager.getLogger(MJPGVideoInputFrameGrabber.class);
    public static final String FORMAT_MJPG = "MJPG";
    public static final String FORMAT_DEFAULT = "DEFAULT";
    /** 等待新帧的最长时间（毫秒） */
    private static final long FRAME_TIMEOUT_MS = 5000;

    private final int deviceNumber;
    private videoInput myVideoInput;
    private String activeFormat;
    private Mat bgrImage;
    private final OpenCVFrameConverter.ToMat converter = new OpenCVFrameConverter.ToMat();

    public MJPGVideoInputFrameGrabber(int deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    /**
     * 当前实际使用的格式：MJPG 或设备默认格式，未启动时为 null
     */
    public String getActiveFormat() {
        return activeFormat;
    }

    @Override
    public int getImageWidth() {
        // Before start this is the width that was asked for; once started it is the width the
        // device actually opened at.
        return myVideoInput == null ? super.getImageWidth() : myVideoInput.getWidth(deviceNumber);
    }

    @Override
    public int getImageHeight() {
        return myVideoInput == null ? super.getImageHeight() : myVideoInput.getHeight(deviceNumber);
    }

    @Override
    public void start() throws Exception {
        // Calling start twice keeps the device that is already open.
        if (myVideoInput != null) {
            return;
        }
        // 先请求 MJPG
        videoInput input = new videoInput();
        input.setRequestedMediaSubType(VI_MEDIASUBTYPE_MJPG);
        if (setupDevice(input)) {
            activeFormat = FORMAT_MJPG;
        } else {
            // 设备不支持 MJPG：用新的 videoInput（不指定格式）按设备默认格式打开
            logger.warn("设备 {} 不支持 MJPG，回退到设备默认格式", deviceNumber);
            input.stopDevice(deviceNumber);
            input = new videoInput();
            if (!setupDevice(input)) {
                throw new Exception("videoInput.setupDevice() " + deviceNumber + " 失败");
            }
            activeFormat = FORMAT_DEFAULT;
        }
        myVideoInput = input;
        format = activeFormat;
        // One Mat for the device's size at 3 bytes per pixel: for 1920x1080 that is 1080 rows of
        // 1920 pixels, 6,220,800 bytes, and grab fills it on every call.
        bgrImage = new Mat(getImageHeight(), getImageWidth(), CV_8UC3);
        logger.info("videoInput 设备 {} 已启动: {} {}x{}", deviceNumber, activeFormat, getImageWidth(), getImageHeight());
    }

    private boolean setupDevice(videoInput input) {
        // A zero or negative frameRate asks for nothing. A fractional one is truncated, so 29.97
        // asks for 29.
        if (frameRate > 0) {
            input.setIdealFramerate(deviceNumber, (int) frameRate);
        }
        int width = super.getImageWidth();
        int height = super.getImageHeight();
        // A size is asked for only when both the requested width and height are positive;
        // otherwise the device opens at its own default size.
        boolean ok = width > 0 && height > 0
                ? input.setupDevice(deviceNumber, width, height)
                : input.setupDevice(deviceNumber);
        return ok && input.isDeviceSetup(deviceNumber);
    }

    @Override
    public void stop() throws Exception {
        if (myVideoInput != null) {
            myVideoInput.stopDevice(deviceNumber);
            myVideoInput = null;
        }
        if (bgrImage != null) {
            bgrImage.release();
            bgrImage = null;
        }
        activeFormat = null;
    }

    @Override
    public void trigger() throws Exception {
        // videoInput 连续采集，没有软件触发
    }

    @Override
    public Frame grab() throws Exception {
        if (myVideoInput == null) {
            throw new Exception("抓取器未启动");
        }
        // Polls every 2 ms until the device flags a new frame and gives up after 5 seconds.
        long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
        while (!myVideoInput.isFrameNew(deviceNumber)) {
            if (System.currentTimeMillis() > deadline) {
                throw new Exception("videoInput 设备 " + deviceNumber + " 等待新帧超时");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new Exception("等待新帧被中断", e);
            }
        }
        // DirectShow 的 RGB24 字节顺序即 BGR，且图像自下而上，需要垂直翻转
        if (!myVideoInput.getPixels(deviceNumber, bgrImage.data(), false, true)) {
            throw new Exception("videoInput.getPixels() " + deviceNumber + " 失败");
        }
        // Microseconds from the monotonic nanoTime clock, not wall-clock time.
        timestamp = System.nanoTime() / 1000;
        return converter.convert(bgrImage);
    }

    @Override
    public void release() throws Exception {
        stop();
    }
}
