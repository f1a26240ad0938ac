package ru.zalvatra.bridge.keyboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part under Robolectric. It starts the settings screen as Android does
 * (create, start, resume) on a phone-sized screen, prints its texts from top to bottom, a row of
 * side-by-side views on one line, and writes the whole scrolled content to
 * target/bridge-settings.png. Its name keeps it out of the normal test run; run it with
 * mvn -q test -Dtest=BridgeLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class BridgeLauncher {
    @Test
    public void start() throws Exception {
        BridgeSettingsActivity activity = Robolectric.buildActivity(BridgeSettingsActivity.class).setup().get();
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View content = scroll.getChildAt(0);
        print(content);

        Bitmap shot = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        Drawable background = scroll.getBackground();
        background.setBounds(0, 0, content.getWidth(), content.getHeight());
        background.draw(canvas);
        content.draw(canvas);
        try (OutputStream out = new FileOutputStream("target/bridge-settings.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/bridge-settings.png");
    }

    private static void print(View v) {
        boolean row = v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL;
        if (row) {
            StringBuilder line = new StringBuilder();
            collect(v, line);
            if (line.length() > 0) System.out.println(line.substring(3));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        } else if (v instanceof TextView) {
            System.out.println(text((TextView) v));
        }
    }

    private static void collect(View v, StringBuilder line) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), line);
        } else if (v instanceof TextView) {
            line.append(" | ").append(text((TextView) v).replace('\n', ' '));
        }
    }

    /** A field that holds no text shows its hint. */
    private static String text(TextView v) {
        boolean hint = v instanceof EditText && v.getText().length() == 0;
        return hint ? "[" + v.getHint() + "]" : v.getText().toString();
    }
}
