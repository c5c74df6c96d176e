package lljh.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 资源模型类
 * <p>
 * 负责管理 i18n 资源包的加载、缓存与访问。
 * 采用按 Locale 缓存的 bundle、懒加载与降级策略，
 * 在资源缺失或区域不支持时回退到默认资源包。
 * </p>
 *
 */
public class ResourceModel {
    // 缓存 ResourceBundle，线程安全
    private static final Map<Locale, ResourceBundle> BUNDLE_CACHE = new ConcurrentHashMap<>();
    // 基础资源文件名（在 classpath 中的 i18n/messages）
    private static final String BASE_NAME = "i18n/messages";
    // 默认回退 Locale（英语）
    private static final Locale DEFAULT_FALLBACK_LOCALE = Locale.ENGLISH;
    /**
     * volatile makes a value written inside the lock, or by reloadResourceBundle without the lock,
     * visible to the unlocked first null check in getFallbackBundle.
     */
    private static volatile ResourceBundle fallbackBundle; // 延迟初始化的回退包

    /**
     * 私有构造函数，防止实例化工具类
     */
    private ResourceModel() {
        // 工具类，不允许实例化
    }

    /**
     * 获取本地化字符串（使用默认 Locale）
     * <p>
     * 这是对 getResourceString(String key, Locale locale) 的便捷方法。
     * </p>
     *
     * @param key 资源键名
     * @return 本地化字符串
     * @see #getResourceString(String, Locale)
     */
    public static String getResourceString(String key)
    {
        // The default Locale is read on every call, so changing it takes effect on the next
        // lookup.
        return getResourceString(key, Locale.getDefault());
    }

    /**
     * 获取本地化字符串
     * <p>
     * 从资源包中获取指定键的本地化字符串。如果指定 Locale 的资源包缺失该键，
     * 将改用回退资源包获取。
     * </p>
     *
     * @param key 资源键名
     * @param locale 地域设置
     * @return 本地化字符串
     * @throws MissingResourceException 如果回退资源包也缺失该键
     */
    public static String getResourceString(String key, Locale locale)
    {
        try
        {
            // 尝试从指定Locale的资源包获取资源
            ResourceBundle bundle = getBundle(locale);
            // A key missing from this bundle throws MissingResourceException and is retried on the
            // fallback bundle. A null key or null locale throws NullPointerException, which is not
            // caught.
            return bundle.getString(key);

        } catch (MissingResourceException e)
        {
            // 改用回退资源包
            return getFallbackBundle().getString(key);
        }
    }

    /**
     * 获取 ResourceBundle
     * <p>
     * 获取指定 Locale 的资源包，如果不存在则加载，如果加载失败则返回回退资源包。
     * 加载结果缓存在 BUNDLE_CACHE 中。
     * </p>
     *
     * @param locale 地域设置
     * @return ResourceBundle 实例
     */
    private static synchronized ResourceBundle getBundle(Locale locale)
    {
        // 使用 computeIfAbsent 确保线程安全的懒加载与单次创建
        return BUNDLE_CACHE.computeIfAbsent(locale, loc -> {
            try
            {
                // Any locale with no file of its own still loads i18n/messages.properties through
                // the last candidate, so the base file is cached for it, not the English bundle.
                return loadResourceBundle(loc);
            } catch (Exception e)
            {
                // The fallback is stored under this locale, so a failed load is not retried until
                // the process restarts.
                System.err.println("[WARN] Failed to load bundle for " + loc + ": " + e.getMessage());
                return getFallbackBundle();
            }
        });
    }

    /**
     * 获取回退 ResourceBundle（延迟初始化，带双重校验锁）
     * <p>
     * 实现逻辑：
     * 1. 首次调用时初始化回退资源包
     * 2. 使用双重校验锁确保线程安全
     * 3. 如果所有加载均失败，返回对任意键返回 [key] 的空资源包
     * </p>
     *
     * @return 回退 ResourceBundle
     */
    private static ResourceBundle getFallbackBundle()
    {
        // 使用双重校验锁实现线程安全的单例模式
        if (fallbackBundle == null)
        {
            synchronized (ResourceModel.class)
            {
                if (fallbackBundle == null)
                {
                    fallbackBundle = createFallbackBundle();
                }
            }
        }
        return fallbackBundle;
    }

    /**
     * 创建回退 ResourceBundle 的辅助方法
     *
     * @return 回退 ResourceBundle，如果加载失败则返回包含默认值的 ResourceBundle
     */
    private static ResourceBundle createFallbackBundle()
    {
        try
        {
            // For ENGLISH the candidates are i18n/messages_en.properties, then
            // i18n/messages.properties.
            return loadResourceBundle(DEFAULT_FALLBACK_LOCALE);
        } catch (Exception e)
        {
            System.err.println("[WARN] Failed to load fallback bundle: " + e.getMessage());
            try
            {
                // 次级回退：加载基础资源文件 messages.properties
                return loadResourceBundle(Locale.ROOT);
            } catch (Exception e2)
            {
                System.err.println("[WARN] Failed to load base bundle: " + e2.getMessage());
                // 提供一个空的回退 Bundle，避免应用因缺失资源而崩溃
                return new EmptyResourceBundle();
            }
        }
    }

    /**
     * 空资源包实现：当所有加载路径均失败时使用，返回形如 [key] 的占位符字符串。
     */
    private static class EmptyResourceBundle extends ResourceBundle {
        @Override
        protected Object handleGetObject(String key) {
            // getString never throws here: key "title" gives "[title]".
            return "[" + key + "]";
        }

        @Override
        public Enumeration<String> getKeys() {
            // No keys are listed, so key enumeration reports nothing even though every lookup
            // succeeds.
            return Collections.emptyEnumeration();
        }
    }

    /**
     * 手动加载 ResourceBundle，支持国际化文件加载
     * <p>
     * 依次尝试加载以下文件（优先级从高到低），以 UTF-8 读取：
     * 1. messages_{locale}.properties (例如: messages_zh_CN.properties)
     * 2. messages_{language}.properties (例如: messages_zh.properties)
     * 3. messages.properties (基础资源文件)
     * </p>
     *
     * @param locale 地域设置
     * @return ResourceBundle 实例
     * @throws IOException 当资源文件读取失败时
     */
    private static ResourceBundle loadResourceBundle(Locale locale) throws IOException
    {
        // 生成候选的文件名列表，按优先级排序
        List<String> fileNames = generateCandidateFileNames(locale);

        // 按优先级顺序尝试加载每个文件
        for (String fileName : fileNames)
        {
            // The class loader resolves the path from the classpath root, so the name carries no
            // leading slash.
            InputStream inputStream = ResourceModel.class.getClassLoader()
                    .getResourceAsStream(fileName);

            if (inputStream != null)
            {
                // Closing the reader also closes the stream. A stream is opened and closed only
                // for a file that exists, and the first one found wins.
                try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                {

                    // 读取 Properties 文件内容
                    Properties properties = new Properties();
                    // Reading through a UTF-8 reader lets the files hold non-Latin text without
                    // escapes.
                    properties.load(reader);

                    // 转换为 ResourceBundle 并返回
                    return new PropertyResourceBundle(new StringReader(propertiesToString(properties)));
                }
            }
        }

        // 未找到任何候选资源文件
        throw new MissingResourceException("No resource file found for locale: " + locale,
                ResourceModel.class.getName(), BASE_NAME);
    }

    /**
     * 生成候选的文件名列表，按优先级排序
     *
     * @param locale 地域设置
     * @return 候选文件名列表
     */
    private static List<String> generateCandidateFileNames(Locale locale)
    {
        List<String> candidates = new ArrayList<>();
        
        // 优先尝试精确匹配的文件 (例如: messages_zh_CN.properties)
        if (!locale.equals(Locale.ROOT))
        {
            // Locale.toString supplies the suffix, e.g. zh_CN gives
            // i18n/messages_zh_CN.properties.
            candidates.add(BASE_NAME + "_" + locale + ".properties");
        }
        
        // 如果国家代码不为空，尝试仅语言匹配的文件 (例如: messages_zh.properties)
        if (locale.getCountry() != null && !locale.getCountry().isEmpty())
        {
            // Only added when a country is present, so a language-only locale such as zh does not
            // get messages_zh twice.
            candidates.add(BASE_NAME + "_" + locale.getLanguage() + ".properties");
        }
        
        // 最后尝试基础资源文件 (messages.properties)
        candidates.add(BASE_NAME + ".properties");
        
        // zh_CN yields three candidates and Locale.ROOT only the base file.
        return candidates;
    }

    /**
     * 将 Properties 对象转换为字符串，用于 PropertyResourceBundle
     *
     * @param properties Properties 对象
     * @return Properties 的字符串表示
     */
    private static String propertiesToString(Properties properties) throws IOException
    {
        // Entries come out in Properties' hash order, which lookups do not depend on. store escapes
        // backslashes, line breaks, leading spaces and separators, so the text parses back to the
        // same entries.
        java.io.StringWriter writer = new java.io.StringWriter();
        properties.store(writer, null);
        return writer.toString();
    }

    /**
     * 重新加载资源包（用于运行时语言切换）
     * <p>
     * 以默认 Locale 通过 loadResourceBundle（i18n/messages）重新设置回退资源包。
     * 不会清除其它 Locale 的缓存。
     * </p>
     */
    public static void reloadResourceBundle()
    {
        // 重新初始化回退资源包
        try
        {
            // This uses BASE_NAME and the UTF-8 loader, like every other lookup here. Bundles
            // already in BUNDLE_CACHE are kept, including those that cached the old fallback. On
            // failure the previous fallback stays.
            fallbackBundle = loadResourceBundle(Locale.getDefault());
        } catch (Exception e)
        {
            System.err.println("Failed to reload resource bundle: " + e.getMessage());
        }
    }
}
