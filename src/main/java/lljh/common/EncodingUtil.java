/*
 * Maps a raw microphone name to a fixed label by case-insensitive substring matching; null or
 * empty input gives 未知麦克风 and anything unmatched gives 无法识别麦克风.
 */
package lljh.common;

/**
 * 编码工具类，用于处理特殊编码的字符编码问题
 */
public class EncodingUtil {


    /**
     * 转换麦克风名称，将乱码转换为有意义的名称
     * 
     * @param originalName 原始麦克风名称（可能是乱码）
     * @return 转换后的麦克风名称（通用描述）
     */
    public static String fixMicrophoneName(String originalName) {
        if (originalName == null || originalName.isEmpty()) {
            return "未知麦克风";
        }
        
        // 检查常见的乱码模式，使用通用方法处理
        return extractMicrophoneInfo(originalName);
    }


    /**
     * 通用方法：尝试从乱码字符串中提取有意义的麦克风信息
     * 
     * @param originalName 原始麦克风名称
     * @return 提取的麦克风信息
     */
    private static String extractMicrophoneInfo(String originalName) {
        // 检查是否包含常见的USB设备名称
        String lowerName = originalName.toLowerCase();
        // Checks run in order and the first match wins: USB Camera Microphone returns USB Camera,
        // and because mic is a plain substring, a name like Dynamic returns 麦克风设备.
        if (lowerName.contains("usb") && lowerName.contains("camera")) {
            return "USB Camera";
        } else if (lowerName.contains("conexant")) {
            return "Conexant";
        } else if (lowerName.contains("realtek")) {
            return "Realtek";
        } else if (lowerName.contains("microphone") || lowerName.contains("mic")) {
            return "麦克风设备";
        } else if (lowerName.contains("audio") || lowerName.contains("sound")) {
            return "音频设备";
        }
        
        // 如果都无法识别，返回通用描述
        return "无法识别麦克风";
    }
}
