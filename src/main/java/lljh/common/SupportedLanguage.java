/*
 * Maps each language choice to a short code and a resource key, and converts between codes, enum
 * constants and localized display names. fromCode falls back to CHINESE for null, empty or unknown
 * codes, while fromDisplayText returns null when nothing matches. Display texts are fetched from
 * ResourceModel on each call, so they follow the current resource strings.
 */
package lljh.common;

import lljh.model.ResourceModel;

/**
 * 支持的语言枚举
 */
public enum SupportedLanguage {
    CHINESE("zh", "setting.language.chinese"),
    ENGLISH("en", "setting.language.english"),
    GERMAN("de", "setting.language.german"),
    FRENCH("fr", "setting.language.french"),
    ITALIAN("it", "setting.language.italian"),
    SPANISH("es", "setting.language.spanish");
    
    private final String code;
    private final String resourceKey;
    
    SupportedLanguage(String code, String resourceKey) {
        this.code = code;
        this.resourceKey = resourceKey;
    }
    
    public String getCode() {
        return code;
    }
    
    public String getResourceKey() {
        return resourceKey;
    }
    
    /**
     * 根据语言代码获取枚举
     */
    public static SupportedLanguage fromCode(String code) {
        // Null and empty codes share the unknown-code fallback below, so callers always get a
        // non-null constant.
        if (code == null || code.isEmpty()) {
            return CHINESE;
        }
        for (SupportedLanguage lang : values()) {
            if (lang.code.equals(code)) {
                return lang;
            }
        }
        return CHINESE;
    }
    
    /**
     * 根据显示文本获取枚举
     * 通过比较每个枚举对应的资源键值来匹配
     */
    public static SupportedLanguage fromDisplayText(String displayText) {
        if (displayText == null || displayText.isEmpty()) {
            return null;
        }
        for (SupportedLanguage lang : values()) {
            String langText = ResourceModel.getResourceString(lang.resourceKey);
            // Matching is exact and case-sensitive against the localized text, so a display string
            // from another locale finds no match.
            if (langText.equals(displayText)) {
                return lang;
            }
        }
        return null;
    }
    
    /**
     * 获取所有语言代码
     */
    public static String[] getAllCodes() {
        SupportedLanguage[] langs = values();
        String[] codes = new String[langs.length];
        for (int i = 0; i < langs.length; i++) {
            // Codes are in declaration order, so index i lines up with getAllDisplayTexts()[i],
            // letting a ComboBox index map back to a code.
            codes[i] = langs[i].code;
        }
        return codes;
    }
    
    /**
     * 获取所有语言显示文本（用于 ComboBox）
     */
    public static String[] getAllDisplayTexts() {
        SupportedLanguage[] langs = values();
        String[] texts = new String[langs.length];
        for (int i = 0; i < langs.length; i++) {
            // Same order as values(), e.g. index 2 is GERMAN's text here and "de" in getAllCodes.
            texts[i] = ResourceModel.getResourceString(langs[i].resourceKey);
        }
        return texts;
    }
}
