/*
 * Holds the capture settings as plain fields with defaults of avi, a bitrate of 4000, 1920x1080
 * and 30 frames per second. Save path and image format fall back inside their getters instead, and
 * language stays null until it is set.
 */
package lljh.model;

import lljh.common.FileUtil;

/**
 * 视频设置
 * 控制器持有的录制与拍照参数：保存路径、语言、图片格式、视频格式、MP4 比特率、分辨率与帧率
 */
public class VideoSettings {
    private String savePath;
    private String language;
    private String imageFormat;
    private String format = "avi";
    private int mp4Bitrate = 4000;
    private int width = 1920;
    private int height = 1080;
    private double frameRate = 30;

    /**
     * 未设置或为空时使用默认视频目录
     */
    public String getSavePath() {
        // The fallback is looked up on each call and never stored, so a null or empty path keeps
        // following the default video folder.
        if (savePath == null || savePath.isEmpty()) {
            return FileUtil.getVideoFilePath();
        }
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * 未设置或为空时使用 png
     */
    public String getImageFormat() {
        // Same rule: null or empty reads back as png without changing the field.
        if (imageFormat == null || imageFormat.isEmpty()) {
            return "png";
        }
        return imageFormat;
    }

    public void setImageFormat(String imageFormat) {
        this.imageFormat = imageFormat;
    }

    public String getFormat() {
        return format;
    }

    /**
     * Unlike the two getters above, nothing replaces a null format here.
     */
    public void setFormat(String format) {
        this.format = format;
    }

    public int getMp4Bitrate() {
        return mp4Bitrate;
    }

    public void setMp4Bitrate(int mp4Bitrate) {
        this.mp4Bitrate = mp4Bitrate;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public double getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(double frameRate) {
        this.frameRate = frameRate;
    }
}
