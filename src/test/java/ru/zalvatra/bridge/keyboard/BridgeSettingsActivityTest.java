/*
 * Drives BridgeSettingsActivity under Robolectric by finding views by their visible text, second
 * line or hint, and clicking them. It then checks what the screen caused: toasts, started intents,
 * permission requests, input-method pickers, shared preferences and the native user dictionary.
 * PickerShadow replaces the stock input-method shadow so that picker calls are counted in a static
 * field, which a test must reset before it counts. The find helper walks the decor view
 * depth-first, checking a parent before its children, and returns the first match or null.
 */
package ru.zalvatra.bridge.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeSettingsActivityTest.PickerShadow.class)
public class BridgeSettingsActivityTest {
    private static final String PKG = "ru.zalvatra.bridge.keyboard";
    /**
     * Colour a selected option button is painted with; active() compares a button's ColorDrawable
     * background against it, so a button whose background is not a ColorDrawable throws
     * ClassCastException.
     */
    private static final int ACTIVE = Color.parseColor("#5D4830");

    /** Counts the input-method pickers shown, which the stock shadow does not record. */
    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        /**
         * Static, so the count is shared by every instance and carries over between tests unless
         * reset.
         */
        static int pickers;

        @Implementation
        protected void showInputMethodPicker() {
            pickers++;
        }
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * views are laid out before the test looks at them.
     */
    private static ActivityController<BridgeSettingsActivity> start(Intent intent) {
        return Robolectric.buildActivity(BridgeSettingsActivity.class, intent).setup();
    }

    private static BridgeSettingsActivity open() {
        return start(null).get();
    }

    /**
     * Reads the same preferences file the activity writes under PREFS_NAME, so tests see exactly
     * what was stored.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(BridgeSettingsActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The view whose text or hint is s, or whose second line is s (the icon buttons). */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, String s) {
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            // The endsWith case matches icon buttons whose label is the second line;
            // String.valueOf turns a missing hint into the text "null" instead of throwing.
            if (t.equals(s) || t.endsWith("\n" + s) || s.equals(String.valueOf(((TextView) v).getHint()))) {
                return (T) v;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), s);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(BridgeSettingsActivity a, String s) {
        return find(a.getWindow().getDecorView(), s);
    }

    private static void click(BridgeSettingsActivity a, String s) {
        // find returns null for an unknown label, which fails here with a NullPointerException;
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails the assertion.
        assertTrue(s, find(a, s).performClick());
    }

    private static boolean active(View button) {
        return ((ColorDrawable) button.getBackground()).getColor() == ACTIVE;
    }

    /**
     * Finds an EditText by its current text, or by its hint while it is empty.
     */
    private static EditText field(BridgeSettingsActivity a, String text) {
        return find(a, text);
    }

    @Test
    public void statusCardFollowsTheSystemStateOnResume() {
        // Reset because the counter is static and other tests may have shown pickers.
        PickerShadow.pickers = 0;
        ActivityController<BridgeSettingsActivity> c = start(null);
        BridgeSettingsActivity a = c.get();
        assertNotNull(find(a, "⚠️ Клавиатура ещё не активирована в системе"));
        click(a, "1. Включить Bridge Keyboard в настройках");
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());

        // Registering an enabled input method with this package's name makes the system report the
        // keyboard as enabled but not default.
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        ((ShadowInputMethodManager) shadowOf(imm)).setEnabledInputMethodInfoList(Collections.singletonList(
                new InputMethodInfo(PKG, PKG + ".Ime", "Bridge Keyboard", null)));
        // The status card is rebuilt on resume, so the changed system state shows only after a
        // pause and resume.
        c.pause().resume();
        assertNull(find(a, "1. Включить Bridge Keyboard в настройках"));
        assertNotNull(find(a, "ℹ️ Клавиатура включена, но не выбрана по умолчанию"));
        click(a, "2. Выбрать Bridge Keyboard по умолчанию");
        assertEquals(1, PickerShadow.pickers);

        // The default input method is stored as package slash short class name, which the activity
        // must recognise as its own keyboard.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                PKG + "/.Ime");
        c.pause().resume();
        assertNull(find(a, "2. Выбрать Bridge Keyboard по умолчанию"));
        assertNotNull(find(a, "✓ Bridge Keyboard активна и выбрана по умолчанию"));
        // The change button on the active card opens the same picker, so the count goes from 1 to
        // 2.
        click(a, "Сменить");
        assertEquals(2, PickerShadow.pickers);
    }

    @Test
    public void microphoneIsAskedForOnlyWhileNotGranted() {
        String mic = "🎤 Разрешить микрофон для голосового ввода";
        // With this extra the activity asks for RECORD_AUDIO as soon as it starts, using request
        // code 101.
        Intent ask = new Intent().putExtra("request_mic_permission", true);
        BridgeSettingsActivity a = start(ask).get();
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        assertEquals(101, asked.requestCode);

        // Started without the extra, nothing is asked until the microphone button is clicked.
        a = open();
        assertNull(shadowOf(a).getLastRequestedPermission());
        click(a, mic);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted the button is hidden and even the extra triggers no
        // request.
        a = start(ask).get();
        assertNull(find(a, mic));
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    @Test
    public void quickJumpTabsScrollToTheirSections() {
        BridgeSettingsActivity a = open();
        ScrollView scroll = (ScrollView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Largest possible scroll offset: content height minus the visible height of the
        // ScrollView.
        int room = scroll.getChildAt(0).getHeight() - scroll.getHeight();
        String[][] tabs = {{"Тема", "🎨 1. Тема оформления:"}, {"Язык", "🌐 2. Язык и перевод:"},
                {"Буфер", "📌 3. Буфер обмена и закрепления:"},
                {"ИИ", "✦ 4. Настройки ИИ (DeepSeek / Groq / OpenRouter):"}};
        for (String[] tab : tabs) {
            click(a, tab[0]);
            int top = find(a, tab[1]).getTop();
            assertTrue(tab[1], top > 20);
            // A tab scrolls so that its section header sits 20 pixels below the top, clamped at
            // the end of the content; for example, a header at 1500 with room 1200 gives a scroll
            // of 1200.
            assertEquals(tab[1], Math.min(top - 20, room), scroll.getScrollY());
        }
    }

    @Test
    public void themeAndMatrixRainAreStoredAtOnceAndBackStoresNothingElse() {
        BridgeSettingsActivity a = open();
        click(a, "Beige");
        assertEquals("Тема применена: Beige", ShadowToast.getTextOfLatestToast());
        Switch rain = find(a, "Цифровой дождь в теме «Матрица»");
        rain.performClick();
        assertEquals("Дождь Матрицы отключён (0% CPU в покое)", ShadowToast.getTextOfLatestToast());
        // The language and height choices only change the screen; back must finish without storing
        // them.
        click(a, "RU");
        click(a, "Высокая");
        click(a, "← Назад");

        assertTrue(a.isFinishing());
        assertEquals("Beige", prefs().getString(BridgeSettingsActivity.PREF_THEME_NAME, null));
        assertFalse(prefs().getBoolean(BridgeSettingsActivity.PREF_MATRIX_RAIN_ENABLED, true));
        // Exactly two entries: the theme and the rain switch, which are stored the moment they are
        // clicked.
        assertEquals(2, prefs().getAll().size());
        assertTrue(active(find(open(), "Beige")));
    }

    @Test
    public void saveStoresEveryChoiceAndTheScreenShowsThemAgain() {
        BridgeSettingsActivity a = open();
        click(a, "ES");
        String[] switches = {"Цифровой ряд сверху (1–0)", "Всплывающая лупа клавиши",
                "Ввод свайпом (Glide typing)", "Автоисправление пробелом (\u04229)",
                "Звук нажатия клавиш", "Курсор свайпом по пробелу", "Цифровой дождь в теме «Матрица»"};
        // Each switch is clicked once, so its stored value becomes the opposite of its default.
        for (String s : switches) find(a, s).performClick();
        click(a, "Высокая");
        click(a, "Сильный");
        click(a, "Слева");
        field(a, "sk-... (если пусто, работает оффлайн-корректор)").setText("  sk-123 \n");
        field(a, BridgeSettingsActivity.DEFAULT_ENDPOINT).setText("   ");
        field(a, BridgeSettingsActivity.DEFAULT_MODEL).setText("  my-model ");
        click(a, "✓ СОХРАНИТЬ И ПРИМЕНИТЬ");

        assertTrue(a.isFinishing());
        assertEquals("Настройки сохранены!", ShadowToast.getTextOfLatestToast());
        SharedPreferences p = prefs();
        assertEquals("es", p.getString(BridgeSettingsActivity.PREF_TARGET_LANGUAGE, null));
        String[] keys = {BridgeSettingsActivity.PREF_NUMBER_ROW, BridgeSettingsActivity.PREF_KEY_POPUP,
                BridgeSettingsActivity.PREF_GLIDE_ENABLED, BridgeSettingsActivity.PREF_AUTO_CORRECTION,
                BridgeSettingsActivity.PREF_SOUND_ENABLED, BridgeSettingsActivity.PREF_SPACE_SWIPE_CURSOR,
                BridgeSettingsActivity.PREF_MATRIX_RAIN_ENABLED};
        boolean[] flipped = {true, false, false, true, true, false, false};
        for (int i = 0; i < keys.length; i++) {
            // The fallback is the opposite of the expected value, so a key that was never written
            // fails instead of passing by default.
            assertEquals(keys[i], flipped[i], p.getBoolean(keys[i], !flipped[i]));
        }
        // Button choices map to stored values: the high height is 1.15, the strong haptic level is
        // 3, the left one-handed mode is "left".
        assertEquals(1.15f, p.getFloat(BridgeSettingsActivity.PREF_KEYBOARD_HEIGHT_RATIO, 0), 0f);
        assertEquals(3, p.getInt(BridgeSettingsActivity.PREF_HAPTIC_STRENGTH, 0));
        assertEquals("left", p.getString(BridgeSettingsActivity.PREF_ONE_HANDED, null));
        // The token is trimmed of spaces and the newline, and a blank endpoint falls back to
        // DEFAULT_ENDPOINT.
        assertEquals("sk-123", p.getString(BridgeSettingsActivity.PREF_DEEPSEEK_TOKEN, null));
        assertEquals(BridgeSettingsActivity.DEFAULT_ENDPOINT, p.getString(BridgeSettingsActivity.PREF_AI_ENDPOINT, null));
        assertEquals("my-model", p.getString(BridgeSettingsActivity.PREF_DEEPSEEK_MODEL, null));

        a = open();
        assertTrue(active(find(a, "ES")) && active(find(a, "Высокая")));
        assertTrue(active(find(a, "Сильный")) && active(find(a, "Слева")));
        // After reopening, the defaults named here are no longer highlighted, which shows the
        // screen loads the saved choices and does not just paint its defaults.
        assertFalse(active(find(a, "EN")) || active(find(a, "Стандарт")) || active(find(a, "Обычный")));
        for (int i = 0; i < switches.length; i++) {
            assertEquals(switches[i], flipped[i], ((Switch) find(a, switches[i])).isChecked());
        }
        assertNotNull(field(a, "sk-123"));
        field(a, "my-model").setText("");
        field(a, BridgeSettingsActivity.DEFAULT_ENDPOINT).setText(" https://llm.example/v1 ");
        click(a, "✓ СОХРАНИТЬ И ПРИМЕНИТЬ");
        // An empty model field falls back to DEFAULT_MODEL on save, while a typed endpoint is
        // stored trimmed.
        assertEquals(BridgeSettingsActivity.DEFAULT_MODEL, prefs().getString(BridgeSettingsActivity.PREF_DEEPSEEK_MODEL, null));
        assertEquals("https://llm.example/v1", prefs().getString(BridgeSettingsActivity.PREF_AI_ENDPOINT, null));
    }

    @Test
    public void pasteTokenTakesTrimmedClipboardTextAndIgnoresAnEmptyClipboard() {
        BridgeSettingsActivity a = open();
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        cb.setPrimaryClip(ClipData.newPlainText("token", "  sk-pasted \n"));
        click(a, "Вставить токен из буфера обмена");
        assertNotNull(field(a, "sk-pasted"));
        // The pasted clip loses its surrounding spaces and newline before it fills the token
        // field.
        assertEquals("Токен вставлен из буфера", ShadowToast.getTextOfLatestToast());

        cb.clearPrimaryClip();
        field(a, "sk-pasted").setText("typed");
        // Reset so the count below measures only the second paste, which must neither change the
        // field nor show a toast.
        ShadowToast.reset();
        click(a, "Вставить токен из буфера обмена");
        assertNotNull(field(a, "typed"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void endpointPresetsFillTheField() {
        BridgeSettingsActivity a = open();
        EditText endpoint = field(a, BridgeSettingsActivity.DEFAULT_ENDPOINT);
        click(a, "⚡ Bridge Agent :8311");
        assertEquals("http://127.0.0.1:8311/v1/chat/completions", endpoint.getText().toString());
        assertEquals("Выбран локальный Bridge Agent", ShadowToast.getTextOfLatestToast());
        click(a, "🌐 DeepSeek Cloud");
        assertEquals(BridgeSettingsActivity.DEFAULT_ENDPOINT, endpoint.getText().toString());
        // Presets only fill the field; nothing reaches the preferences until save.
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void clearDictionaryButtonEmptiesTheNativeDictionary() {
        BridgeSettingsActivity a = open();
        String dir = a.getFilesDir().getAbsolutePath();
        // The user dictionary lives in the activity's files directory, the same place the clear
        // button acts on.
        BridgeKeyboardCore.initUserDict(dir);
        BridgeKeyboardCore.learnUserWord("залватра");
        BridgeKeyboardCore.learnUserWord("bridge");
        BridgeKeyboardCore.blacklistUserWord("hello");
        // Two learned words and one hidden word are reported as counts in a JSON string.
        assertEquals("{\"learned\":2,\"blacklisted\":1}", BridgeKeyboardCore.getUserDictStatsJson());

        click(a, "🗑 Очистить личный словарь \u04229");
        assertEquals("Личный словарь и скрытые слова очищены", ShadowToast.getTextOfLatestToast());
        assertEquals("{\"learned\":0,\"blacklisted\":0}", BridgeKeyboardCore.getUserDictStatsJson());
        // Loading again from the same directory still gives zero, so the clearing also holds for
        // what initUserDict loads from that directory.
        BridgeKeyboardCore.initUserDict(dir);
        assertEquals("{\"learned\":0,\"blacklisted\":0}", BridgeKeyboardCore.getUserDictStatsJson());
    }
}
