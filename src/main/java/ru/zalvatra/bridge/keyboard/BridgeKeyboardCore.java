/*
 * Exposes a native keyboard core to Java through static native methods. They cover spelling
 * correction, next-word prediction, punctuation handling, swipe decoding, key hit-testing, layout
 * and scene description, themes, haptics, translation and a user dictionary. The static
 * initializer loads the shared library when the class is first initialized, so the first use of
 * any member triggers the load, and a load failure surfaces at that point. Most results come back
 * as strings, several named as JSON, for callers to parse on the Java side. The fsm and
 * user-dictionary methods take no handle or instance, so any state they read or change is held by
 * the library and shared by all callers in the process.
 */
package ru.zalvatra.bridge.keyboard;

import java.nio.ByteBuffer;

/**
 * JNI-мост к нативной библиотеке (libbridge_keyboard_core.so).
 */
public class BridgeKeyboardCore {
    static {
        // soname без префикса lib и расширения .so
        System.loadLibrary("bridge_keyboard_core");
    }

    public static native String getVersion();

    public static native String suggestCorrection(String word);

    public static native String suggestCorrectionPacked(String word);

    /**
     * Takes key positions as a JSON string alongside the word, unlike the plain and packed
     * variants above, which take only the word.
     */
    public static native String suggestCorrectionPackedWithCoords(
            String word, String keyPointsJson);

    public static native String predictNextWord(String prefix);

    public static native String predictNextWordPacked(String prefix);

    public static native String applySmartRuPunct(String text);

    public static native String buildAiPayloadJson(String prompt,
                                                   String contextText,
                                                   String preferredProvider);

    public static native String scorePrefixCandidates(String prefix, String candidatesOneLine);

    /**
     * Writes the scene into the caller's buffer starting at offset instead of returning a string
     * like the JSON scene calls, so the caller owns the buffer and the int result is the only
     * value returned.
     */
    public static native int writeSceneToBuffer(
            ByteBuffer buffer, int offset, int scene_size,
            String theme_name, int key_count,
            boolean dark_mode, boolean pressed_mask0, boolean use_atlas);

    public static native void initUserDict(String dbDirOrFilePath);

    public static native void learnUserWord(String word);

    public static native void clearUserDict();

    public static native void blacklistUserWord(String word);

    public static native String getUserDictStatsJson();

    public static native String translateTextOffline(String text, boolean enToRu);

    public static native String translateTextToTarget(String text, String targetLangCode);

    /**
     * Swipe glide decoder.
     */
    public static native String decodeGlidePath(String glidePathJson,
                                                int kbWidth, int kbHeight,
                                                boolean smoothPath, boolean fastMode);

    /**
     * Receives only the text being committed and returns a boolean, so any spacing context it
     * weighs comes from state held by the library.
     */
    public static native boolean fsmConsumeRedundantSpace(String commitText);

    public static native String fsmHandlePunctuation(String charStr, String contextBefore,
                                                     boolean autoSpace, boolean smartPunct);

    /**
     * Takes no arguments, so it can only act on the library-held state that the other fsm calls
     * share.
     */
    public static native void fsmReset();

    public static native void fsmSetAutoSpace(boolean autoSpace);

    public static native void fsmSyncComposing(String composing, boolean committedFirst,
                                               boolean letterCaps);

    /**
     * Gets only a point, a movement threshold and the previous key, with no layout or keyboard
     * size, so any key geometry it tests against must already be held by the library.
     */
    public static native int hitTestCachedKey(float x, float y, float moveThreshPx,
                                              String previousKey);

    /**
     * Unlike the cached variant, receives the full keyboard size and layout on every call and
     * returns a string rather than an int.
     */
    public static native String hitTestKey(float x, float y, int w, int h,
                                           String layout, int cursorColPosPx,
                                           boolean isCompact, boolean useExt);

    public static native String getVulkanLayoutJson(int w, int h, String layout);

    public static native String getVulkanPageLayoutJson(int w, int h, String pageId, int pageNum);

    public static native String getVulkanFullSceneJson(int w, int h, String layout,
                                                       int cursorKeyGroup, boolean darkMode,
                                                       boolean isCompact, boolean useExt);

    /**
     * Haptic pulse pattern for the given feedback type.
     */
    public static native String getHapticPulseJson(String feedbackType);

    /**
     * All built-in theme variants as JSON.
     */
    public static native String getThemesJson();
}
