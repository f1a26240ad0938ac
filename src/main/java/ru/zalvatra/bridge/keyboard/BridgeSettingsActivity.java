/*
 * Builds the keyboard's whole settings screen in code, without a layout resource, and reads and
 * writes one private SharedPreferences file under the keys declared below. onCreate loads each
 * stored value into a one-element array or a local. It then stacks cards and button rows inside a
 * scrolling column. Each button or switch listener changes only that in-memory copy and restyles
 * its own row. The Save button writes every value in one batch and closes the screen, while the
 * theme choice and the Matrix rain switch are also written the moment they change.
 * updateActivationStatus rebuilds the status card, and onResume reruns it so the card follows
 * changes made in the system settings.
 */
package ru.zalvatra.bridge.keyboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The status card container is the only field; every other choice lives in locals of onCreate that
 * its anonymous listeners capture, so the whole screen is rebuilt whenever the activity is
 * recreated.
 */
public class BridgeSettingsActivity extends Activity {
    /**
     * Name of the preferences file, opened with MODE_PRIVATE; the keys are public so code outside
     * this screen can open the same file and read values under the same names.
     */
    public static final String PREFS_NAME = "bridge_keyboard_prefs";
    public static final String PREF_TARGET_LANGUAGE = "target_language";
    public static final String PREF_NUMBER_ROW = "show_number_row";
    /**
     * Holds one of "off", "left" or "right", matching the ids of the one-handed button row; the
     * default here is "off".
     */
    public static final String PREF_ONE_HANDED = "one_handed_mode";
    /**
     * Stored as an int that is the position of the chosen vibration button, 0 through 3; this
     * screen defaults to 2 when the key is absent.
     */
    public static final String PREF_HAPTIC_STRENGTH = "haptic_strength";
    public static final String PREF_AUTO_CORRECTION = "auto_correction";
    public static final String PREF_SOUND_ENABLED = "sound_enabled";
    public static final String PREF_KEY_POPUP = "show_key_popup";
    public static final String PREF_GLIDE_ENABLED = "glide_enabled";
    /**
     * Stored as a float fraction of the standard height, written by Save as 0.85, 1.0 or 1.15; the
     * screen converts it to a whole percent to match its three buttons.
     */
    public static final String PREF_KEYBOARD_HEIGHT_RATIO = "keyboard_height_ratio";
    /**
     * Holds one of the theme ids from the themes array in onCreate, default "GboardDark"; unlike
     * most keys it is written as soon as a theme button is tapped, and again by Save.
     */
    public static final String PREF_THEME_NAME = "selected_theme_name";
    
    public static final String PREF_DEEPSEEK_TOKEN = "deepseek_api_token";
    public static final String PREF_DEEPSEEK_MODEL = "deepseek_model";
    public static final String PREF_AI_ENDPOINT = "ai_api_endpoint";
    public static final String PREF_SPACE_SWIPE_CURSOR = "space_swipe_cursor";
    /**
     * The only switch whose value is written at once when it changes; Save writes the same value
     * again from its in-memory copy.
     */
    public static final String PREF_MATRIX_RAIN_ENABLED = "matrix_rain_enabled";
    public static final String DEFAULT_TOKEN = "";
    /**
     * The model and endpoint defaults are used both when the key is absent and when Save finds the
     * field empty after trimming, so neither preference is ever left blank by this screen.
     */
    public static final String DEFAULT_MODEL = "deepseek-chat";
    public static final String DEFAULT_ENDPOINT = "https://api.deepseek.com/chat/completions";

    public static final String PREF_SPACE_LONGPRESS_LANG = "space_longpress_lang";

    /**
     * Created in onCreate before the first status check and then emptied and refilled on every
     * call to updateActivationStatus; the method draws nothing while this is still null.
     */
    private LinearLayout mStatusCardLayout;

    /**
     * On first start this runs right after onCreate, so the card is built twice; on return from
     * the system keyboard settings it rebuilds the card with the new enabled and default state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // (Active state verification upon return to settings)
        updateActivationStatus();
    }

    /**
     * בודק אם המקלדת מותקנת ונבחרה כברירת מחדל ובונה אזור הכרטיס בהתאם
     */
    private void updateActivationStatus() {
        // The guard covers a call made before onCreate has created the container; onCreate itself
        // calls this method only after the assignment.
        if (mStatusCardLayout == null) return;
        // Clearing first makes repeated calls replace the card contents instead of stacking a new
        // message and button under the old ones.
        mStatusCardLayout.removeAllViews();

        // Two checks choose one of three card states: not enabled, enabled but not the default,
        // and enabled and the default.
        boolean isEnabled = false;
        boolean isDefault = false;
        
        android.view.inputmethod.InputMethodManager imeManager = 
                (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imeManager != null) {
            // Enabled means at least one enabled input method comes from this app's package; the
            // loop stops at the first match, and a null manager or list leaves it false.
            java.util.List<android.view.inputmethod.InputMethodInfo> enabledIMEs = imeManager.getEnabledInputMethodList();
            if (enabledIMEs != null) {
                for (android.view.inputmethod.InputMethodInfo ime : enabledIMEs) {
                    if (getPackageName().equals(ime.getPackageName())) {
                        isEnabled = true;
                        break;
                    }
                }
            }
        }
        
        // The secure setting holds the current default input method as a component id string; a
        // substring test against this package name decides isDefault, and a null value leaves it
        // false.
        String currentDefaultIME = android.provider.Settings.Secure.getString(
                getContentResolver(), android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
        if (currentDefaultIME != null && currentDefaultIME.contains(getPackageName())) {
            isDefault = true;
        }

        // בניית הכרטיס כפתיחת צבע בהתאם למצב (Cyber Card color coding)
        android.graphics.drawable.GradientDrawable statusCardBg = new android.graphics.drawable.GradientDrawable();
        statusCardBg.setCornerRadius(24f);
        
        // Because not-enabled is tested first, isDefault is only consulted once the keyboard is
        // enabled; the card background, text and button are chosen together per branch.
        if (!isEnabled) {
            // 1. לא הופעל טרם (Mauve red alert color #FF8A65 with dark red background #3a201a)
            statusCardBg.setColor(Color.parseColor("#3A201A"));
            statusCardBg.setStroke(2, Color.parseColor("#FF8A65"));
            mStatusCardLayout.setBackground(statusCardBg);

            TextView statusText = new TextView(this);
            statusText.setText("⚠️ Клавиатура ещё не активирована в системе");
            statusText.setTextColor(Color.parseColor("#FFCCBC"));
            statusText.setTextSize(14);
            mStatusCardLayout.addView(statusText);

            Button activateBtn = new Button(this);
            activateBtn.setText("1. Включить Bridge Keyboard в настройках");
            activateBtn.setTextSize(13);
            activateBtn.setTextColor(Color.WHITE);
            android.graphics.drawable.GradientDrawable ab = new android.graphics.drawable.GradientDrawable();
            ab.setCornerRadius(16f);
            ab.setColor(Color.parseColor("#D84315"));
            activateBtn.setBackground(ab);
            // The button spans the card width at its natural height, with a 16 px gap above it.
            LinearLayout.LayoutParams activeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            activeParams.setMargins(0, 16, 0, 0);
            activateBtn.setLayoutParams(activeParams);
            activateBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the system list of keyboards where the user can enable this one;
                    // coming back resumes the activity, and onResume then redraws the card.
                    startActivity(new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS));
                }
            });
            mStatusCardLayout.addView(activateBtn);

        } else if (!isDefault) {
            // 2. הופעל אך לא נבחר כברירת מחדל (Yellow warning #FFD54F with dark yellow background #3a2f1a)
            statusCardBg.setColor(Color.parseColor("#3A2F1A"));
            statusCardBg.setStroke(2, Color.parseColor("#FFD54F"));
            mStatusCardLayout.setBackground(statusCardBg);

            TextView statusText = new TextView(this);
            statusText.setText("ℹ️ Клавиатура включена, но не выбрана по умолчанию");
            statusText.setTextColor(Color.parseColor("#FFF59D"));
            statusText.setTextSize(14);
            mStatusCardLayout.addView(statusText);

            Button defaultBtn = new Button(this);
            defaultBtn.setText("2. Выбрать Bridge Keyboard по умолчанию");
            defaultBtn.setTextSize(13);
            defaultBtn.setTextColor(Color.parseColor("#171210"));
            android.graphics.drawable.GradientDrawable db = new android.graphics.drawable.GradientDrawable();
            db.setCornerRadius(16f);
            db.setColor(Color.parseColor("#FFD54F"));
            defaultBtn.setBackground(db);
            LinearLayout.LayoutParams defParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            defParams.setMargins(0, 16, 0, 0);
            defaultBtn.setLayoutParams(defParams);
            defaultBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    android.view.inputmethod.InputMethodManager imeManager = 
                            (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imeManager != null) {
                        // Shows the system chooser for the current input method; if the manager is
                        // null the tap does nothing.
                        imeManager.showInputMethodPicker();
                    }
                }
            });
            mStatusCardLayout.addView(defaultBtn);

        } else {
            // 3. הופעל ונבחר כברירת מחדל (Neon Green status #81C784 with dark green background #1b3322)
            statusCardBg.setColor(Color.parseColor("#1B3322"));
            statusCardBg.setStroke(2, Color.parseColor("#81C784"));
            mStatusCardLayout.setBackground(statusCardBg);

            // Unlike the other states, this one uses a single row: the message takes all spare
            // width through weight 1 and the small change button keeps its own size at the right.
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            
            TextView statusText = new TextView(this);
            statusText.setText("✓ Bridge Keyboard активна и выбрана по умолчанию");
            statusText.setTextColor(Color.parseColor("#C8E6C9"));
            statusText.setTextSize(14);
            // Width 0 with weight 1.0 gives the text all space the button does not take, so long
            // text wraps instead of pushing the button off the card.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            statusText.setLayoutParams(textParams);
            layout.addView(statusText);

            Button changeBtn = new Button(this);
            changeBtn.setText("Сменить");
            changeBtn.setTextSize(11);
            changeBtn.setTextColor(Color.parseColor("#E8F5E9"));
            android.graphics.drawable.GradientDrawable cb = new android.graphics.drawable.GradientDrawable();
            cb.setCornerRadius(12f);
            cb.setColor(Color.parseColor("#2E5438"));
            changeBtn.setBackground(cb);
            changeBtn.setPadding(20, 8, 20, 8);
            changeBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Same chooser as in the enabled-but-not-default state, so the user can switch
                    // away from this keyboard or back to it.
                    android.view.inputmethod.InputMethodManager imeManager = 
                            (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imeManager != null) {
                        imeManager.showInputMethodPicker();
                    }
                }
            });
            layout.addView(changeBtn);
            
            mStatusCardLayout.addView(layout);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // (Microphone permission request when asked for via the intent extra)
        if (getIntent() != null && getIntent().getBooleanExtra("request_mic_permission", false)) {
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 101);
            }
        }
        
        // One preferences instance is captured by every listener below, both for the writes made
        // on tap and for the final batch on Save.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // The ScrollView is the content root; its only child, mainLayout, holds every section in
        // order, and the tab buttons scroll it to a section header.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#171210")); // Espresso dark canvas

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(48, 48, 48, 64);

        // --- 1. Settings App Header Row with Back Button & App Logo ---
        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerLp.setMargins(0, 0, 0, 24);
        headerRow.setLayoutParams(headerLp);

        // Back Action Button
        Button backBtn = new Button(this);
        backBtn.setText("← Назад");
        backBtn.setTextSize(13);
        backBtn.setTextColor(Color.WHITE);
        backBtn.setBackgroundColor(Color.parseColor("#38302C"));
        backBtn.setPadding(28, 14, 28, 14);
        backBtn.setOnClickListener(new View.OnClickListener() {
            // Back closes without a batch save: choices held only in memory are dropped, while the
            // theme and Matrix rain values already written on tap stay stored.
            public void onClick(View v) { finish(); }
        });
        headerRow.addView(backBtn);

        // Display App Icon/Logo next to title
        ImageView appLogo = new ImageView(this);
        // The header row lays out back button, 96 px launcher icon and title from left to right,
        // with the title taking the remaining width.
        appLogo.setImageResource(R.mipmap.ic_launcher);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(96, 96);
        logoLp.setMargins(20, 0, 0, 0);
        appLogo.setLayoutParams(logoLp);
        headerRow.addView(appLogo);

        // Settings App Title
        TextView appTitle = new TextView(this);
        appTitle.setText("Bridge Keyboard");
        appTitle.setTextSize(18);
        appTitle.setTextColor(Color.parseColor("#F4ECE6"));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        titleLp.setMargins(16, 0, 0, 0);
        appTitle.setLayoutParams(titleLp);
        headerRow.addView(appTitle);

        mainLayout.addView(headerRow);

        // --- 2. Slick Activation Status Alert Container ---
        mStatusCardLayout = new LinearLayout(this);
        mStatusCardLayout.setOrientation(LinearLayout.VERTICAL);
        mStatusCardLayout.setPadding(32, 28, 32, 28);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(0, 0, 0, 20);
        mStatusCardLayout.setLayoutParams(cardLp);
        mainLayout.addView(mStatusCardLayout);
        
        // Trigger immediate check/inflation
        updateActivationStatus();

        // --- Live Test Play Area inside settings app ---
        LinearLayout topInputCard = new LinearLayout(this);
        topInputCard.setOrientation(LinearLayout.VERTICAL);
        topInputCard.setPadding(28, 22, 28, 22);
        
        android.graphics.drawable.GradientDrawable topCardGd = new android.graphics.drawable.GradientDrawable();
        topCardGd.setCornerRadius(20f);
        topCardGd.setColor(Color.parseColor("#241D1A"));
        topCardGd.setStroke(1, Color.parseColor("#3D322D"));
        topInputCard.setBackground(topCardGd);
        LinearLayout.LayoutParams topLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        topLp.setMargins(0, 0, 0, 24);
        topInputCard.setLayoutParams(topLp);

        TextView testLabel = new TextView(this);
        testLabel.setText("⌨️ Проверить клавиатуру прямо здесь:");
        testLabel.setTextSize(13);
        testLabel.setTextColor(Color.parseColor("#D4A359")); // Elegant bronze text
        topInputCard.addView(testLabel);

        EditText testInput = new EditText(this);
        testInput.setHint("Нажмите сюда и наберите: привет как дела");
        testInput.setHintTextColor(Color.parseColor("#7D7069"));
        testInput.setTextColor(Color.parseColor("#F4ECE6"));
        testInput.setTextSize(15);
        testInput.setPadding(24, 20, 24, 20);
        android.graphics.drawable.GradientDrawable testInputGd = new android.graphics.drawable.GradientDrawable();
        testInputGd.setCornerRadius(14f);
        testInputGd.setColor(Color.parseColor("#171210"));
        testInput.setBackground(testInputGd);
        LinearLayout.LayoutParams testLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        testLp.setMargins(0, 12, 0, 0);
        testInput.setLayoutParams(testLp);
        topInputCard.addView(testInput);

        // Request RECORD_AUDIO permission button
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Button reqMicBtn = new Button(this);
            reqMicBtn.setText("🎤 Разрешить микрофон для голосового ввода");
            reqMicBtn.setTextSize(12);
            reqMicBtn.setTextColor(Color.parseColor("#F4ECE6"));
            
            android.graphics.drawable.GradientDrawable rmbGd = new android.graphics.drawable.GradientDrawable();
            rmbGd.setCornerRadius(14f);
            rmbGd.setColor(Color.parseColor("#38302C"));
            reqMicBtn.setBackground(rmbGd);
            
            LinearLayout.LayoutParams reqLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            reqLp.setMargins(0, 14, 0, 0);
            reqMicBtn.setLayoutParams(reqLp);
            reqMicBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 101);
                }
            });
            topInputCard.addView(reqMicBtn);
        }

        mainLayout.addView(topInputCard);

        // --- Interactive Quick Jump Tabs Nav ---
        LinearLayout navLayout = new LinearLayout(this);
        navLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams navLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        navLp.setMargins(0, 0, 0, 28);
        navLayout.setLayoutParams(navLp);

        // Icons, captions and sectionViews share indexes 0 to 3; the section headers further down
        // fill sectionViews in that same order, so reordering sections means renumbering those
        // assignments.
        final String[] icons = {"🎨", "🌐", "📌", "✦"};
        final String[] navNames = {"Тема", "Язык", "Буфер", "ИИ"};
        final View[] sectionViews = new View[4];
        
        for (int i = 0; i < 4; i++) {
            final int tabIndex = i;
            Button tabBtn = new Button(this);
            // Icon and caption are split by a newline and the button is fixed to two lines, so
            // each equal-weight tab shows the icon above its name.
            tabBtn.setText(icons[i] + "\n" + navNames[i]);
            tabBtn.setTextSize(13);
            tabBtn.setTextColor(Color.parseColor("#F4ECE6"));
            tabBtn.setBackgroundColor(Color.parseColor("#2E2724"));
            tabBtn.setLines(2);
            tabBtn.setGravity(Gravity.CENTER);
            tabBtn.setPadding(0, 24, 0, 24);
            
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            // Only buttons after the first get a left margin, so the row keeps the same outer
            // edges as the cards above and below it.
            if (i > 0) buttonParams.setMargins(8, 0, 0, 0);
            tabBtn.setLayoutParams(buttonParams);
            tabBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The slot is read when the tab is tapped, which is after onCreate has stored
                    // all four headers, so the null check only matters if a header assignment were
                    // removed.
                    if (sectionViews[tabIndex] != null) {
                        // getTop is the header's offset inside mainLayout, which is the scrolled
                        // content, so subtracting 20 leaves a small gap above the heading; for
                        // example, a header at 1400 px scrolls to 1380.
                        scroll.smoothScrollTo(0, sectionViews[tabIndex].getTop() - 20);
                    }
                }
            });
            navLayout.addView(tabBtn);
        }
        mainLayout.addView(navLayout);

        TextView subTitle = new TextView(this);
        subTitle.setText("Эргономика Gboard, буфер обмена, офлайн-переводчик и ИИ");
        subTitle.setTextSize(13);
        subTitle.setTextColor(Color.parseColor("#BFB2AA"));
        subTitle.setPadding(0, 0, 0, 24);
        mainLayout.addView(subTitle);


        // === Section 1: Keyboard Themes ===
        TextView themeHeader = new TextView(this);
        sectionViews[0] = themeHeader; // register tab view index
        themeHeader.setText("🎨 1. Тема оформления:");
        themeHeader.setTextSize(15);
        themeHeader.setTextColor(Color.parseColor("#F4ECE6"));
        mainLayout.addView(themeHeader);

        // Three parallel arrays indexed together: stored id, caption and icon; selectedTheme
        // starts from the stored id and is a one-element array so the click listeners can change
        // it.
        final String[] themes = {"GboardDark", "Beige", "DarkOled", "Light", "Matrix"};
        final String[] themeNames = {"Gboard", "Beige", "OLED", "Light", "Матрица"};
        final String[] themeIcons = {"⬛", "🌾", "🖤", "☀️", "🟩"};
        final String[] selectedTheme = { prefs.getString(PREF_THEME_NAME, "GboardDark") };

        final LinearLayout themePickRow = new LinearLayout(this);
        themePickRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams themeRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        themeRowParams.setMargins(0, 12, 0, 32);
        themePickRow.setLayoutParams(themeRowParams);

        // Each click restyles all five buttons through this array; all of them are in place before
        // any click can happen, because clicks come only after the loop has finished.
        final Button[] themeBtns = new Button[5];
        for (int i = 0; i < 5; i++) {
            final String themeId = themes[i];
            final Button btn = new Button(this);
            btn.setText(themeIcons[i] + "\n" + themeNames[i]);
            btn.setTextSize(11);
            btn.setLines(2);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(4, 22, 4, 22);

            // The Matrix button always uses monospace text and a rounded green drawable, both when
            // active and when inactive, while the other themes use flat background colors.
            if ("Matrix".equals(themeId)) {
                btn.setTypeface(android.graphics.Typeface.MONOSPACE);
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            if (i > 0) lp.setMargins(6, 0, 0, 0);
            btn.setLayoutParams(lp);

            themeBtns[i] = btn;
            final int index = i;
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The theme is saved at the moment of the tap and again from selectedTheme on
                    // Save, so a theme picked before pressing Back still stays stored.
                    selectedTheme[0] = themeId;
                    prefs.edit().putString(PREF_THEME_NAME, themeId).apply();
                    
                    // Buttons are matched by theme id rather than by position, so exactly one
                    // button gets the active style and the other four get the inactive one.
                    for (int j = 0; j < themeBtns.length; j++) {
                        if (themes[j].equals(themeId)) {
                            // Visual indicator for the selected theme button
                            if ("Matrix".equals(themeId)) {
                                android.graphics.drawable.GradientDrawable activeGd = new android.graphics.drawable.GradientDrawable();
                                activeGd.setColor(Color.parseColor("#0A3D1C")); // Deep green core
                                activeGd.setStroke(3, Color.parseColor("#1ED760")); // bright green border
                                activeGd.setCornerRadius(14f);
                                themeBtns[j].setBackground(activeGd);
                                themeBtns[j].setTextColor(Color.parseColor("#8CE6A8"));
                            } else {
                                themeBtns[j].setBackgroundColor(Color.parseColor("#5D4830")); // Gboard dark active state
                                themeBtns[j].setTextColor(Color.WHITE);
                            }
                        } else {
                            // Inactive button style
                            if ("Matrix".equals(themes[j])) {
                                // Inactive Matrix button - Stays stylized but dimmed
                                android.graphics.drawable.GradientDrawable inactiveGd = new android.graphics.drawable.GradientDrawable();
                                inactiveGd.setColor(Color.parseColor("#04210F"));
                                inactiveGd.setStroke(2, Color.parseColor("#0F381E"));
                                inactiveGd.setCornerRadius(14f);
                                themeBtns[j].setBackground(inactiveGd);
                                themeBtns[j].setTextColor(Color.parseColor("#4E9467"));
                            } else {
                                themeBtns[j].setBackgroundColor(Color.parseColor("#332C29"));
                                themeBtns[j].setTextColor(Color.parseColor("#BFB2AA"));
                            }
                        }
                    }
                    Toast.makeText(BridgeSettingsActivity.this, "Тема применена: " + themeNames[index], Toast.LENGTH_SHORT).show();
                }
            });

            // Initial styling repeats the click styling for the stored id; for example, a stored
            // "Beige" highlights the second button, and a stored id matching none of the five
            // leaves all of them inactive.
            if (themes[i].equals(selectedTheme[0])) {
                if ("Matrix".equals(themeId)) {
                    android.graphics.drawable.GradientDrawable activeGd = new android.graphics.drawable.GradientDrawable();
                    activeGd.setColor(Color.parseColor("#0A3D1C"));
                    activeGd.setStroke(3, Color.parseColor("#1ED760"));
                    activeGd.setCornerRadius(14f);
                    btn.setBackground(activeGd);
                    btn.setTextColor(Color.parseColor("#8CE6A8"));
                } else {
                    btn.setBackgroundColor(Color.parseColor("#5D4830"));
                    btn.setTextColor(Color.WHITE);
                }
            } else {
                if ("Matrix".equals(themes[i])) {
                    android.graphics.drawable.GradientDrawable inactiveGd = new android.graphics.drawable.GradientDrawable();
                    inactiveGd.setColor(Color.parseColor("#04210F"));
                    inactiveGd.setStroke(2, Color.parseColor("#0F381E"));
                    inactiveGd.setCornerRadius(14f);
                    btn.setBackground(inactiveGd);
                    btn.setTextColor(Color.parseColor("#4E9467"));
                } else {
                    btn.setBackgroundColor(Color.parseColor("#332C29"));
                    btn.setTextColor(Color.parseColor("#BFB2AA"));
                }
            }
            themePickRow.addView(btn);
        }
        mainLayout.addView(themePickRow);


        // === Section 2: Language Settings ===
        TextView langHeader = new TextView(this);
        sectionViews[1] = langHeader; // register tab view index
        langHeader.setText("🌐 2. Язык и перевод:");
        langHeader.setTextSize(15);
        langHeader.setTextColor(Color.parseColor("#F4ECE6"));
        LinearLayout.LayoutParams langHeaderLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        langHeaderLp.setMargins(0, 16, 0, 12);
        langHeader.setLayoutParams(langHeaderLp);
        mainLayout.addView(langHeader);

        // Codes, flags and captions are parallel by index; the stored code is compared exactly,
        // default "en", so an unknown stored code leaves all six buttons inactive.
        final String[] targetLangs = {"en", "ru", "zh", "es", "tr", "ar"};
        final String[] targetFlags = {"🇬🇧", "🇷🇺", "🇨🇳", "🇪🇸", "🇹🇷", "🇸🇦"};
        final String[] targetTitles = {"EN", "RU", "ZH", "ES", "TR", "AR"};
        final String[] selectedLang = { prefs.getString(PREF_TARGET_LANGUAGE, "en") };

        LinearLayout langRow = new LinearLayout(this);
        langRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams langRowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        langRowLp.setMargins(0, 0, 0, 24);
        langRow.setLayoutParams(langRowLp);

        final Button[] langBtns = new Button[6];
        for (int i = 0; i < 6; i++) {
            final String lng = targetLangs[i];
            Button btn = new Button(this);
            btn.setText(targetFlags[i] + "\n" + targetTitles[i]);
            btn.setTextSize(13);
            btn.setLines(2);
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(0, 22, 0, 22);
            
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            if (i > 0) lp.setMargins(6, 0, 0, 0);
            btn.setLayoutParams(lp);
            
            langBtns[i] = btn;
            final int index = i;
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Unlike the theme, the language is kept only in selectedLang and reaches the
                    // preferences on Save; leaving with Back discards the choice.
                    selectedLang[0] = lng;
                    for (int j = 0; j < langBtns.length; j++) {
                        if (targetLangs[j].equals(lng)) {
                            langBtns[j].setBackgroundColor(Color.parseColor("#5D4830"));
                            langBtns[j].setTextColor(Color.WHITE);
                        } else {
                            langBtns[j].setBackgroundColor(Color.parseColor("#332C29"));
                            langBtns[j].setTextColor(Color.parseColor("#BFB2AA"));
                        }
                    }
                    Toast.makeText(BridgeSettingsActivity.this, "Язык: " + targetTitles[index], Toast.LENGTH_SHORT).show();
                }
            });
            
            if (lng.equals(selectedLang[0])) {
                btn.setBackgroundColor(Color.parseColor("#5D4830"));
                btn.setTextColor(Color.WHITE);
            } else {
                btn.setBackgroundColor(Color.parseColor("#332C29"));
                btn.setTextColor(Color.parseColor("#BFB2AA"));
            }
            langRow.addView(btn);
        }
        mainLayout.addView(langRow);


        // === Keyboard, comfort and input ===
        TextView layoutHeader = new TextView(this);
        layoutHeader.setText("⌨️ Клавиатура, удобство и ввод:");
        layoutHeader.setTextSize(15);
        layoutHeader.setTextColor(Color.parseColor("#F4ECE6"));
        LinearLayout.LayoutParams layoutHeaderLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutHeaderLp.setMargins(0, 12, 0, 12);
        layoutHeader.setLayoutParams(layoutHeaderLp);
        mainLayout.addView(layoutHeader);

        // Each flag is a one-element array so the anonymous listeners, which can only capture
        // final locals, can change the value that Save reads later; the defaults differ per key.
        final boolean[] keyNumberRow = { prefs.getBoolean(PREF_NUMBER_ROW, false) };
        final boolean[] keyPopup = { prefs.getBoolean(PREF_KEY_POPUP, true) };
        final boolean[] glideEnabled = { prefs.getBoolean(PREF_GLIDE_ENABLED, true) };
        final boolean[] autoCorrect = { prefs.getBoolean(PREF_AUTO_CORRECTION, false) };
        final boolean[] soundEnabled = { prefs.getBoolean(PREF_SOUND_ENABLED, false) };
        final boolean[] spaceSwipeCursor = { prefs.getBoolean(PREF_SPACE_SWIPE_CURSOR, true) };
        final boolean[] matrixRainEnabled = { prefs.getBoolean(PREF_MATRIX_RAIN_ENABLED, true) };
        
        // Height is kept as a percentage of the standard height
        final int[] selectedHeightMode = { Math.round(prefs.getFloat(PREF_KEYBOARD_HEIGHT_RATIO, 1.0f) * 100) };
        
        // Haptic strength defaults to index 2 and one-handed mode to "off" when the keys are
        // absent, matching the button rows built further down.
        final int[] selectedHaptic = { prefs.getInt(PREF_HAPTIC_STRENGTH, 2) };
        final String[] selectedOneHanded = { prefs.getString(PREF_ONE_HANDED, "off") };

        // Card layout for the switches
        LinearLayout modernCard = new LinearLayout(this);
        modernCard.setOrientation(LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable cardGd = new android.graphics.drawable.GradientDrawable();
        cardGd.setColor(Color.parseColor("#241E1B")); // Premium dark card background color
        cardGd.setCornerRadius(20f);
        modernCard.setBackground(cardGd);
        modernCard.setPadding(24, 16, 24, 16);
        LinearLayout.LayoutParams modernCardLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        modernCardLp.setMargins(0, 0, 0, 20);
        modernCard.setLayoutParams(modernCardLp);

        // Create modern styled rows using Switch widgets
        final String[] toggleLabels = {
            "Цифровой ряд сверху (1–0)",
            "Всплывающая лупа клавиши",
            "Ввод свайпом (Glide typing)",
            "Автоисправление пробелом (\u04229)",
            "Звук нажатия клавиш",
            "Курсор свайпом по пробелу",
            "Цифровой дождь в теме «Матрица»"
        };

        // Holds the same array objects declared above, not copies, so writing
        // toggleBindings[index][0] changes the very value that Save writes out.
        final boolean[][] toggleBindings = {
            keyNumberRow, keyPopup, glideEnabled, autoCorrect, soundEnabled, spaceSwipeCursor, matrixRainEnabled
        };

        for (int i = 0; i < toggleLabels.length; i++) {
            final int index = i;
            Switch modernSwitch = new Switch(this);
            modernSwitch.setText(toggleLabels[i]);
            modernSwitch.setTextColor(Color.parseColor("#EFE6DF"));
            modernSwitch.setTextSize(14);
            // The initial state is set before the listener is attached, so building the screen
            // neither writes the Matrix rain key nor shows its toast.
            modernSwitch.setChecked(toggleBindings[index][0]);
            modernSwitch.setPadding(4, 14, 4, 14);

            modernSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
                    toggleBindings[index][0] = isChecked;
                    // Only the Matrix rain switch is saved at once, with a toast for each state;
                    // the other six switches wait for Save.
                    if (index == 6) {
                        // כיבוי/הפעלת גשם מטריקס עם השמירה המיידית
                        prefs.edit().putBoolean(PREF_MATRIX_RAIN_ENABLED, isChecked).apply();
                        Toast.makeText(BridgeSettingsActivity.this, isChecked ? "Дождь Матрицы включён" : "Дождь Матрицы отключён (0% CPU в покое)", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            modernCard.addView(modernSwitch);
        }
        mainLayout.addView(modernCard);

        // Keyboard height selection
        TextView hgtHeader = new TextView(this);
        hgtHeader.setText("📏 Высота клавиатуры:");
        hgtHeader.setTextSize(14);
        hgtHeader.setTextColor(Color.parseColor("#E5DAD2"));
        mainLayout.addView(hgtHeader);

        // Three height presets in percent with their captions; Save divides by 100, so 85 is
        // stored as 0.85.
        final int[] percentValues = {85, 100, 115};
        final String[] percentLabels = {"Компактная", "Стандарт", "Высокая"};

        LinearLayout heightRow = new LinearLayout(this);
        heightRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams heightRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        heightRowParams.setMargins(0, 8, 0, 18);
        heightRow.setLayoutParams(heightRowParams);

        final Button[] heightBtns = new Button[3];
        for (int i = 0; i < 3; i++) {
            final int val = percentValues[i];
            Button b = new Button(this);
            b.setText(percentLabels[i]);
            b.setTextSize(12);
            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            if (i > 0) btnLp.setMargins(8, 0, 0, 0);
            b.setLayoutParams(btnLp);
            heightBtns[i] = b;

            // A tolerance of 7 points lets a stored value that is not an exact preset still light
            // its nearest button: 90 is 5 from 85 and picks Compact, and 93 is 7 from 100 and
            // picks Standard. Since presets are 15 apart, at most one button matches, and a value
            // such as 50 lights none.
            final boolean isInit = Math.abs(selectedHeightMode[0] - val) <= 7;
            b.setBackgroundColor(Color.parseColor(isInit ? "#5D4830" : "#332C29"));
            b.setTextColor(isInit ? Color.WHITE : Color.parseColor("#BFB2AA"));

            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A click stores the exact preset, so after a tap and Save the stored ratio is
                    // one of 0.85, 1.0 or 1.15.
                    selectedHeightMode[0] = val;
                    for (int j = 0; j < percentValues.length; j++) {
                        boolean active = (percentValues[j] == val);
                        heightBtns[j].setBackgroundColor(Color.parseColor(active ? "#5D4830" : "#332C29"));
                        heightBtns[j].setTextColor(active ? Color.WHITE : Color.parseColor("#BFB2AA"));
                    }
                }
            });
            heightRow.addView(b);
        }
        mainLayout.addView(heightRow);

        // Vibration Strength Intensity tabs
        TextView hvHeader = new TextView(this);
        hvHeader.setText("📳 Сила виброотклика:");
        hvHeader.setTextSize(14);
        hvHeader.setTextColor(Color.parseColor("#E5DAD2"));
        mainLayout.addView(hvHeader);

        // A button's position is the stored strength, 0 for off through 3 for strong; a stored
        // value outside 0 to 3 leaves all four buttons unhighlighted.
        final String[] hapticLabels = {"Выкл", "Лёгкий", "Средний", "Сильный"};
        LinearLayout hvHorizontal = new LinearLayout(this);
        hvHorizontal.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams hvRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hvRowParams.setMargins(0, 8, 0, 18);
        hvHorizontal.setLayoutParams(hvRowParams);

        final Button[] hvBtns = new Button[4];
        for (int i = 0; i < 4; i++) {
            final int hvIndex = i;
            Button b = new Button(this);
            b.setText(hapticLabels[i]);
            b.setTextSize(12);
            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            if (i > 0) btnLp.setMargins(6, 0, 0, 0);
            b.setLayoutParams(btnLp);
            hvBtns[i] = b;

            final boolean isInit = (selectedHaptic[0] == hvIndex);
            b.setBackgroundColor(Color.parseColor(isInit ? "#5D4830" : "#332C29"));
            b.setTextColor(isInit ? Color.WHITE : Color.parseColor("#BFB2AA"));

            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The chosen index stays in memory until Save writes it with putInt.
                    selectedHaptic[0] = hvIndex;
                    for (int j = 0; j < 4; j++) {
                        boolean active = (j == hvIndex);
                        hvBtns[j].setBackgroundColor(Color.parseColor(active ? "#5D4830" : "#332C29"));
                        hvBtns[j].setTextColor(active ? Color.WHITE : Color.parseColor("#BFB2AA"));
                    }
                }
            });
            hvHorizontal.addView(b);
        }
        mainLayout.addView(hvHorizontal);

        // One Handed mode controls
        TextView ohHeader = new TextView(this);
        ohHeader.setText("🖐 Одноручный режим:");
        ohHeader.setTextSize(14);
        ohHeader.setTextColor(Color.parseColor("#E5DAD2"));
        mainLayout.addView(ohHeader);

        // The ids are what gets stored and compared, and the names are only captions; both arrays
        // must keep the same order.
        final String[] ohTypes = {"off", "left", "right"};
        final String[] ohNames = {"Обычный", "Слева", "Справа"};
        
        LinearLayout oneHandedRow = new LinearLayout(this);
        oneHandedRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams ohRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ohRowParams.setMargins(0, 8, 0, 20);
        oneHandedRow.setLayoutParams(ohRowParams);

        final Button[] ohBtns = new Button[3];
        for (int i = 0; i < 3; i++) {
            final String ohMode = ohTypes[i];
            Button b = new Button(this);
            b.setText(ohNames[i]);
            b.setTextSize(12);
            LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            if (i > 0) btnLp.setMargins(8, 0, 0, 0);
            b.setLayoutParams(btnLp);
            ohBtns[i] = b;

            final boolean isInit = ohMode.equals(selectedOneHanded[0]);
            b.setBackgroundColor(Color.parseColor(isInit ? "#5D4830" : "#332C29"));
            b.setTextColor(isInit ? Color.WHITE : Color.parseColor("#BFB2AA"));

            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Like height and haptics, the one-handed mode is stored only when Save runs.
                    selectedOneHanded[0] = ohMode;
                    for (int j = 0; j < ohTypes.length; j++) {
                        boolean active = ohTypes[j].equals(ohMode);
                        ohBtns[j].setBackgroundColor(Color.parseColor(active ? "#5D4830" : "#332C29"));
                        ohBtns[j].setTextColor(active ? Color.WHITE : Color.parseColor("#BFB2AA"));
                    }
                }
            });
            oneHandedRow.addView(b);
        }
        mainLayout.addView(oneHandedRow);

        // Clean up dictionary triggers
        Button clearDictBtn = new Button(this);
        clearDictBtn.setText("🗑 Очистить личный словарь \u04229");
        clearDictBtn.setTextSize(13);
        clearDictBtn.setTextColor(Color.parseColor("#FFCCBC"));
        clearDictBtn.setBackgroundColor(Color.parseColor("#3D2520"));
        LinearLayout.LayoutParams resetDictLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        resetDictLp.setMargins(0, 0, 0, 24);
        clearDictBtn.setLayoutParams(resetDictLp);
        clearDictBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // initUserDict is called first, with the app's private files directory, and
                    // then clearUserDict; if either throws, the throwable is caught and an
                    // error toast is shown instead of the success one.
                    BridgeKeyboardCore.initUserDict(getFilesDir().getAbsolutePath());
                    BridgeKeyboardCore.clearUserDict();
                    Toast.makeText(BridgeSettingsActivity.this, "Личный словарь и скрытые слова очищены", Toast.LENGTH_SHORT).show();
                } catch (Throwable e) {
                    Toast.makeText(BridgeSettingsActivity.this, "Не удалось очистить личный словарь: " + e, Toast.LENGTH_SHORT).show();
                }
            }
        });
        mainLayout.addView(clearDictBtn);


        // === Section 3: Clipboard Management ===
        TextView clipboardHeader = new TextView(this);
        // The third tab scrolls here; this section has only an explanatory text and no stored
        // setting.
        sectionViews[2] = clipboardHeader; // register tab view index
        clipboardHeader.setText("📌 3. Буфер обмена и закрепления:");
        clipboardHeader.setTextSize(15);
        clipboardHeader.setTextColor(Color.parseColor("#F4ECE6"));
        LinearLayout.LayoutParams clipboardHeaderLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clipboardHeaderLp.setMargins(0, 16, 0, 12);
        clipboardHeader.setLayoutParams(clipboardHeaderLp);
        mainLayout.addView(clipboardHeader);

        TextView clipboardDesc = new TextView(this);
        clipboardDesc.setText("• Обычный тап по записи — мгновенная вставка в поле ввода\n• Долгое нажатие (Hold) — быстрое закрепление или открепление\n• Закреплённые заметки сохраняются навсегда даже после перезагрузки");
        clipboardDesc.setTextSize(12);
        clipboardDesc.setTextColor(Color.parseColor("#BFB2AA"));
        clipboardDesc.setPadding(0, 0, 0, 24);
        mainLayout.addView(clipboardDesc);


        // === Section 4: AI Settings ===
        TextView aiHeader = new TextView(this);
        sectionViews[3] = aiHeader; // register tab view index
        aiHeader.setText("✦ 4. Настройки ИИ (DeepSeek / Groq / OpenRouter):");
        aiHeader.setTextSize(15);
        aiHeader.setTextColor(Color.parseColor("#F4ECE6"));
        mainLayout.addView(aiHeader);

        // Starts from the stored token; the field is read again only by Save, so edits made here
        // and via the paste button are lost on Back.
        final EditText tokenEdit = new EditText(this);
        tokenEdit.setText(prefs.getString(PREF_DEEPSEEK_TOKEN, DEFAULT_TOKEN));
        tokenEdit.setHint("sk-... (если пусто, работает оффлайн-корректор)");
        tokenEdit.setHintTextColor(Color.parseColor("#7A726D"));
        tokenEdit.setTextColor(Color.WHITE);
        tokenEdit.setBackgroundColor(Color.parseColor("#332C29"));
        tokenEdit.setPadding(32, 26, 32, 26);
        LinearLayout.LayoutParams tokenLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tokenLp.setMargins(0, 12, 0, 16);
        tokenEdit.setLayoutParams(tokenLp);
        mainLayout.addView(tokenEdit);

        Button pasteBtn = new Button(this);
        pasteBtn.setText("Вставить токен из буфера обмена");
        pasteBtn.setTextColor(Color.parseColor("#F4ECE6"));
        pasteBtn.setBackgroundColor(Color.parseColor("#4F3E29"));
        LinearLayout.LayoutParams pasteLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pasteLp.setMargins(0, 0, 0, 28);
        pasteBtn.setLayoutParams(pasteLp);
        pasteBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Only the first clip item's text is used, trimmed of surrounding whitespace; if
                // the clipboard is empty or its first item has no text, both the field and the
                // toast are left alone.
                if (cb != null && cb.hasPrimaryClip()) {
                    ClipData cd = cb.getPrimaryClip();
                    if (cd != null && cd.getItemCount() > 0 && cd.getItemAt(0).getText() != null) {
                        tokenEdit.setText(cd.getItemAt(0).getText().toString().trim());
                        Toast.makeText(BridgeSettingsActivity.this, "Токен вставлен из буфера", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        mainLayout.addView(pasteBtn);

        TextView epHeader = new TextView(this);
        epHeader.setText("API Endpoint URL:");
        epHeader.setTextSize(15);
        epHeader.setTextColor(Color.parseColor("#F4ECE6"));
        mainLayout.addView(epHeader);

        final EditText endpointEdit = new EditText(this);
        // Starts from the stored endpoint or DEFAULT_ENDPOINT, which also serves as the hint when
        // the field is cleared.
        endpointEdit.setText(prefs.getString(PREF_AI_ENDPOINT, DEFAULT_ENDPOINT));
        endpointEdit.setHint(DEFAULT_ENDPOINT);
        endpointEdit.setHintTextColor(Color.parseColor("#7A726D"));
        endpointEdit.setTextColor(Color.WHITE);
        endpointEdit.setBackgroundColor(Color.parseColor("#332C29"));
        endpointEdit.setPadding(32, 26, 32, 26);
        LinearLayout.LayoutParams epLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        epLp.setMargins(0, 12, 0, 24);
        endpointEdit.setLayoutParams(epLp);
        mainLayout.addView(endpointEdit);

        // Agent Presets Row
        LinearLayout presetRow = new LinearLayout(this);
        presetRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams presetParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        presetParams.setMargins(0, 0, 0, 28);
        presetRow.setLayoutParams(presetParams);

        Button dsBtn = new Button(this);
        dsBtn.setText("🌐 DeepSeek Cloud");
        dsBtn.setTextSize(12);
        dsBtn.setTextColor(Color.WHITE);
        dsBtn.setBackgroundColor(Color.parseColor("#38302C"));
        dsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Presets only fill the endpoint field and store nothing; this one puts in the
                // same value as DEFAULT_ENDPOINT, and Save makes it permanent.
                endpointEdit.setText("https://api.deepseek.com/chat/completions");
                Toast.makeText(BridgeSettingsActivity.this, "Выбран облачный DeepSeek API", Toast.LENGTH_SHORT).show();
            }
        });
        presetRow.addView(dsBtn);

        Button agentBtn = new Button(this);
        agentBtn.setText("⚡ Bridge Agent :8311");
        agentBtn.setTextSize(12);
        agentBtn.setTextColor(Color.WHITE);
        agentBtn.setBackgroundColor(Color.parseColor("#38302C"));
        agentBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Points the endpoint at port 8311 on the loopback address, so requests go to a
                // server on the same device; the value is stored only on Save.
                endpointEdit.setText("http://127.0.0.1:8311/v1/chat/completions");
                Toast.makeText(BridgeSettingsActivity.this, "Выбран локальный Bridge Agent", Toast.LENGTH_SHORT).show();
            }
        });
        presetRow.addView(agentBtn);
        mainLayout.addView(presetRow);


        TextView modelHeader = new TextView(this);
        modelHeader.setText("Имя модели ИИ:");
        modelHeader.setTextSize(15);
        modelHeader.setTextColor(Color.parseColor("#F4ECE6"));
        mainLayout.addView(modelHeader);

        final EditText modelEdit = new EditText(this);
        // Starts from the stored model or DEFAULT_MODEL; an emptied field is replaced by the
        // default when saved.
        modelEdit.setText(prefs.getString(PREF_DEEPSEEK_MODEL, DEFAULT_MODEL));
        modelEdit.setHint(DEFAULT_MODEL);
        modelEdit.setHintTextColor(Color.parseColor("#7A726D"));
        modelEdit.setTextColor(Color.WHITE);
        modelEdit.setBackgroundColor(Color.parseColor("#332C29"));
        modelEdit.setPadding(32, 26, 32, 26);
        LinearLayout.LayoutParams modelLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        modelLp.setMargins(0, 12, 0, 36);
        modelEdit.setLayoutParams(modelLp);
        mainLayout.addView(modelEdit);


        // === Save ===
        Button saveBtn = new Button(this);
        saveBtn.setText("✓ СОХРАНИТЬ И ПРИМЕНИТЬ");
        saveBtn.setTextColor(Color.WHITE);
        saveBtn.setTextSize(16);
        android.graphics.drawable.GradientDrawable saveBtnGd = new android.graphics.drawable.GradientDrawable();
        saveBtnGd.setColor(Color.parseColor("#5D4830"));
        saveBtnGd.setCornerRadius(28f);
        saveBtn.setBackground(saveBtnGd);
        saveBtn.setPadding(0, 32, 0, 32);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // All three fields are trimmed; endpoint and model fall back to their defaults
                // when empty, while the token is stored as entered, so clearing the field clears
                // the stored token.
                String enteredToken = tokenEdit.getText().toString().trim();
                String enteredEndpoint = endpointEdit.getText().toString().trim();
                String enteredModel = modelEdit.getText().toString().trim();
                
                if (enteredEndpoint.isEmpty()) enteredEndpoint = DEFAULT_ENDPOINT;
                if (enteredModel.isEmpty()) enteredModel = DEFAULT_MODEL;

                // Writes every setting in one editor batch, including the theme and Matrix rain
                // values that may already be stored; the height percent is divided by 100.0f, so
                // 115 becomes 1.15f where integer division would give 1.
                prefs.edit()
                    .putString(PREF_THEME_NAME, selectedTheme[0])
                    .putString(PREF_TARGET_LANGUAGE, selectedLang[0])
                    .putBoolean(PREF_NUMBER_ROW, keyNumberRow[0])
                    .putBoolean(PREF_KEY_POPUP, keyPopup[0])
                    .putBoolean(PREF_GLIDE_ENABLED, glideEnabled[0])
                    .putBoolean(PREF_AUTO_CORRECTION, autoCorrect[0])
                    .putBoolean(PREF_SOUND_ENABLED, soundEnabled[0])
                    .putBoolean(PREF_SPACE_SWIPE_CURSOR, spaceSwipeCursor[0])
                    .putBoolean(PREF_MATRIX_RAIN_ENABLED, matrixRainEnabled[0])
                    .putFloat(PREF_KEYBOARD_HEIGHT_RATIO, selectedHeightMode[0] / 100.0f)
                    .putInt(PREF_HAPTIC_STRENGTH, selectedHaptic[0])
                    .putString(PREF_ONE_HANDED, selectedOneHanded[0])
                    .putString(PREF_DEEPSEEK_TOKEN, enteredToken)
                    .putString(PREF_AI_ENDPOINT, enteredEndpoint)
                    .putString(PREF_DEEPSEEK_MODEL, enteredModel)
                    .apply();
                    
                Toast.makeText(BridgeSettingsActivity.this, "Настройки сохранены!", Toast.LENGTH_SHORT).show();
                // The screen closes right after the toast; apply has already updated the in-memory
                // preferences, so readers in this process see the new values while the disk write
                // finishes.
                finish();
            }
        });
        mainLayout.addView(saveBtn);


        // The content view is set once, after every section has been added to mainLayout and
        // mainLayout has been placed in the ScrollView.
        scroll.addView(mainLayout);
        setContentView(scroll);
    }
}
