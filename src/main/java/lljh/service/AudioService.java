/*
 * Scans Java Sound mixers for ones that offer a capture data line with at least one format. It
 * keeps them in a map from decoded, filtered display name to mixer info, then picks a current
 * microphone, preferring a name containing "usb" when the selected camera's name contains it. The
 * chosen name is sent to the video view on the JavaFX thread, and that update is skipped while the
 * view or the selection is null. The map and the selection are plain fields with no
 * synchronization. It also flips the model's microphone-disabled flag.
 */
package lljh.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import lljh.common.EncodingUtil;
import lljh.model.CameraModel;
import lljh.view.VideoView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 音频服务类，用于管理音频相关操作
 * 主要功能包括麦克风检测、麦克风切换和音频显示更新
 *
 */
public class AudioService {
    
    // 日志记录器
    private static final Logger logger = LogManager.getLogger(AudioService.class);
    
    // 数据模型引用
    private final CameraModel model;
    
    // 视图引用（视频面板在控制器创建本服务之后才创建，由 setVideoView 传入）
    private VideoView videoView;
    
    // 可用麦克风列表（麦克风名称 -> Mixer信息）
    private Map<String, Mixer.Info> availableMicrophones = new HashMap<>();
    
    // 当前选中的麦克风信息
    private Mixer.Info currentMicrophone = null;
    
    /**
     * 构造函数，初始化音频服务
     *
     * @param model 摄像头模型
     * @param videoView 视图对象
     */
    public AudioService(CameraModel model, VideoView videoView) {
        this.model = model;
        this.videoView = videoView;
    }
    
    /**
     * Until this is called with a view, display updates from detection and selection are silently
     * skipped.
     */
    public void setVideoView(VideoView videoView) {
        this.videoView = videoView;
    }

    /**
     * 检测可用的麦克风设备
     * 通过Java Sound API扫描系统中的音频输入设备
     */
    public void detectMicrophones() {
        // currentMicrophone is kept while it is still listed, so an earlier choice survives a
        // rescan and skips the USB and first-device selection below.
        availableMicrophones.clear();
        
        // Any exception during the scan is printed to standard error and leaves the map partly
        // filled and the earlier selection unchanged.
        try {
            // 获取所有可用的Mixer信息
            Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
            
            for (Mixer.Info mixerInfo : mixerInfos) {
                Mixer mixer = AudioSystem.getMixer(mixerInfo);
                
                // 检查是否是输入设备
                Line.Info[] lineInfos = mixer.getTargetLineInfo();
                for (Line.Info lineInfo : lineInfos) {
                    // Only DataLine.Info entries with formats count, and the break below stops at
                    // the first one per mixer even when its name is filtered out.
                    if (lineInfo instanceof DataLine.Info dataLineInfo) {
                        
                        AudioFormat[] formats = dataLineInfo.getFormats();
                        if (formats.length > 0) {
                            // 获取麦克风名称，处理编码问题
                            String micName = tryDecodeMixerName(mixerInfo.getName());
                            logger.info("Mic Name======================: " + micName);
                            
                            // 过滤掉一些明显的虚拟麦克风
                            if (!micName.toLowerCase().contains("虚拟") &&
                                !micName.toLowerCase().contains("驱动") &&
                                !micName.toLowerCase().contains("主声音捕获驱")) {
                                // 修复麦克风名称编码问题，主要处理乱码字符
                                micName = EncodingUtil.fixMicrophoneName(micName);
                                
                                // The key is the repaired name, so two mixers whose names repair
                                // to the same text leave only the later one in the map.
                                availableMicrophones.put(micName, mixerInfo);
                            }
                            
                            // 每个Mixer只处理第一个有效的输入线路
                            break;
                        }
                    }
                }
            }
            
            // 之前选中的麦克风已不在新列表中（如已拔出）时，不再保留，下面重新选择
            if (currentMicrophone != null && !availableMicrophones.containsValue(currentMicrophone)) {
                // The match goes through Mixer.Info equality against the newly listed values.
                currentMicrophone = null;
            }

            // 如果有麦克风检测到，优先匹配当前摄像头
            if (!availableMicrophones.isEmpty()) {
                String selectedCamera = model.selectedCameraProperty().get();
                // This search runs even when an earlier choice was kept, so with a USB camera and
                // any USB-named microphone the kept choice is replaced.
                if (selectedCamera != null && selectedCamera.toLowerCase().contains("usb")) {
                    // 优先查找USB麦克风
                    for (String micName : availableMicrophones.keySet()) {
                        // When several names match, HashMap iteration order decides which one is
                        // taken.
                        if (micName.toLowerCase().contains("usb")) {
                            currentMicrophone = availableMicrophones.get(micName);
                            break;
                        }
                    }
                }
                
                // 如果没有找到USB麦克风，默认使用第一个找到的麦克风
                if (currentMicrophone == null) {
                    // HashMap iteration order here does not follow the order in which mixers were
                    // scanned.
                    currentMicrophone = availableMicrophones.values().iterator().next();
                }
                
                // 更新音频显示（显示选中的麦克风）
                updateMicrophoneDisplay(null);
            }
            
        } catch (Exception e) {
            System.err.println("检测麦克风时出错: " + e.getMessage());
        }
    }
    
    /**
     * 更新音频显示区域的麦克风名称
     *
     * @param name 麦克风名称
     */
    public void updateMicrophoneDisplay(String name) {
        if (videoView != null && currentMicrophone != null) {
            // 如果name为null，显示当前选中的麦克风的名称
            if (name == null && availableMicrophones != null) {
                // A selected microphone is always one of the map's values, so a name is found.
                name = availableMicrophones.entrySet().stream()
                        .filter(e -> e.getValue() == currentMicrophone)
                        .map(Map.Entry::getKey).findFirst().orElse(null);
            }
            
            // 在主线程中更新UI
            final String finalName = name;
            // The update is posted to the JavaFX thread because this method can be reached from
            // detection off that thread. The copy into finalName is needed because the lambda can
            // only capture effectively final values.
            Platform.runLater(() -> {
                videoView.setMicName(finalName);
            });
        }
    }
    
    /**
     * 尝试解码Mixer名称，处理编码问题
     *
     * @param rawName 原始名称
     * @return 解码后的名称
     */
    private String tryDecodeMixerName(String rawName) {
        if (rawName == null || rawName.isEmpty()) {
            return rawName;
        }
        
        // 检查是否已经是可读的
        if (isReadable(rawName)) {
            return rawName;
        }
        
        // 尝试各种编码解码
        String[] encodings = {"GBK", "UTF-8", "Shift_JIS", "Big5"};
        
        for (String encoding : encodings) {
            try {
                // ISO-8859-1 turns each char up to 255 back into one byte, and those bytes are
                // decoded with each charset in turn. The first readable result wins, and an
                // unsupported charset throws and is skipped.
                String decoded = new String(rawName.getBytes("ISO-8859-1"), encoding);
                if (isReadable(decoded)) {
                    return decoded;
                }
            } catch (Exception e) {
                // 继续尝试下一个编码
            }
        }
        
        return rawName;
    }
    
    /**
     * 检查字符串是否可读
     *
     * @param s 要检查的字符串
     * @return 是否可读
     */
    private boolean isReadable(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        
        // 检查是否包含替换字符
        if (s.contains("\uFFFD")) {
            // U+FFFD is the character decoders put in place of malformed input.
            return false;
        }
        
        // 检查是否有过多的控制字符
        int controlCount = 0;
        for (char c : s.toCharArray()) {
            if (Character.isISOControl(c) && c != ' ' && c != '\t') {
                controlCount++;
            }
        }
        
        // 如果控制字符超过20%，认为是乱码
        return controlCount <= s.length() / 5;
    }
    
    /**
     * 获取可用麦克风列表
     *
     * @return 麦克风名称列表
     */
    public List<String> getAvailableMicrophoneNames() {
        // Callers get a copy in HashMap order, so changing it does not affect the map.
        return new ArrayList<>(availableMicrophones.keySet());
    }
    
    /**
     * 设置当前麦克风
     *
     * @param microphoneName 麦克风名称
     */
    public void setCurrentMicrophone(String microphoneName) {
        // Names that are not in the map, including null, leave the selection and the display
        // unchanged.
        if (availableMicrophones.containsKey(microphoneName)) {
            currentMicrophone = availableMicrophones.get(microphoneName);
            updateMicrophoneDisplay(microphoneName);
            
            // 录制中切换麦克风暂不做额外处理
            if (model.isRecordingProperty().get()) {
            }
        }
    }
    
    /**
     * 获取当前麦克风信息
     *
     * @return 当前麦克风名称
     */
    public String getCurrentMicrophoneName() {
        // This returns the raw mixer name, not the decoded and repaired map key, and a fixed
        // message when nothing is selected.
        return currentMicrophone != null ? currentMicrophone.getName() : "无可用麦克风";
    }
    
    /**
     * 切换麦克风录制状态
     */
    public void toggleMicrophone() {
        model.microphoneDisabledProperty().set(model.isMicrophoneDisabled());
        
        // The flag is inverted: a disabled microphone becomes enabled, and an enabled one becomes
        // disabled.
        if (model.isMicrophoneDisabled()) {
            // 启用麦克风
            logger.info("麦克风已启用");
            model.setMicrophoneDisabled(false);
        } else {
            // 禁用麦克风
            logger.info("麦克风已禁用");
            model.setMicrophoneDisabled(true);
        }
    }
}
