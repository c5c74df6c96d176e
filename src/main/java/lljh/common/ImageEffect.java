/*
 * Lists the image effects a user can pick, each with a stable string key and a resource key for
 * its label text. fromKey maps a stored key back to a constant, and the two array methods return
 * keys in declaration order at matching indexes.
 */
package lljh.common;

/**
 * 图像效果枚举类
 * 用于管理图像处理效果
 */
public enum ImageEffect {
    // 无效果
    NONE("NONE", "effect.none"),
    
    // 灰度效果
    GRAYSCALE("GRAYSCALE", "effect.grayscale"),
    
    // 边缘检测效果
    EDGE_DETECTION("EDGE_DETECTION", "effect.edges"),
    
    // 颜色反转效果
    INVERT_COLORS("INVERT_COLORS", "effect.invert"),
    
    // 素描效果
    SKETCH("SKETCH", "effect.sketch"),
    
    // 模糊效果
    BLUR("BLUR", "effect.blur");

    private final String key;
    private final String resourceKey;

    /**
     * Each key here equals its constant's name, but lookups go through the key field.
     */
    ImageEffect(String key, String resourceKey) {
        this.key = key;
        this.resourceKey = resourceKey;
    }

    /**
     * 获取效果的键值
     */
    public String getKey() {
        return key;
    }

    /**
     * 获取效果对应的资源键值
     */
    public String getResourceKey() {
        return resourceKey;
    }

    /**
     * 根据键值获取效果枚举
     */
    public static ImageEffect fromKey(String key) {
        // Null, empty and unmatched keys all give NONE, so callers never receive null. Matching is
        // case-sensitive.
        if (key == null || key.isEmpty()) {
            return NONE;
        }
        
        for (ImageEffect effect : values()) {
            if (effect.key.equals(key)) {
                return effect;
            }
        }

        return NONE;
    }
    
    /**
     * 获取所有效果的键值数组
     */
    public static String[] getAllKeys() {
        // The arrays from getAllKeys and getAllResourceKeys are filled in the same order, so index
        // i in each refers to the same effect.
        ImageEffect[] effects = values();
        String[] keys = new String[effects.length];
        for (int i = 0; i < effects.length; i++) {
            keys[i] = effects[i].key;
        }
        return keys;
    }
    
    /**
     * 获取所有效果对应的资源键值数组
     */
    public static String[] getAllResourceKeys() {
        ImageEffect[] effects = values();
        String[] resourceKeys = new String[effects.length];
        for (int i = 0; i < effects.length; i++) {
            resourceKeys[i] = effects[i].resourceKey;
        }
        return resourceKeys;
    }
}
