/*
 * Draws a floating window over other apps, built once in onCreate and removed in onDestroy.
 * MainActivity.lbl gives each cell's label and the same index of MainActivity.txt gives the phrase
 * it sends. A round button shows or hides a scroll container holding the cells. Tapping a cell
 * copies its phrase to the clipboard and, when the preference allows, also shares it with an
 * ACTION_SEND intent. One orientation flag lays out both the cells and the whole popup as a row or
 * as a column.
 */
package arz.prayertimemalay.islamicmessages;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import arz.prayertimemalay.R;

/**
 * The floating popup: MainActivity's phrases in a window over other apps. "size", "ori" and
 * "tray" are read when it starts; "wapp" is read at each tap.
 */
public class MyService extends Service {
    /**
     * Kept after onCreate because send reads "wapp" from it at each tap, so a change to that flag
     * takes effect while the popup is open.
     */
    SharedPreferences preferences;
    WindowManager windowManager;
    /**
     * Root of the overlay, kept so onDestroy can remove the same view it added.
     */
    LinearLayout popup;

    /**
     * Only started, never bound, so binding is refused with null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("iHealth", 0);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // size divides the screen height. With the default 15 on a 1920 px tall screen, each cell
        // and the button are 128 px tall.
        int size = preferences.getInt("size", 15);
        boolean row = preferences.getBoolean("ori", false);

        // The phrases sit in a row or a column that scrolls, behind one button that folds them.
        LinearLayout phrases = new LinearLayout(this);
        phrases.setOrientation(row ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // lbl and txt are read at the same index, so txt must have at least as many entries as
        // lbl.
        for (int i = 0; i < MainActivity.lbl.length; i++) {
            // Copied into a final local so each click listener keeps its own phrase.
            final String text = MainActivity.txt[i];
            TextView cell = (TextView) LayoutInflater.from(this).inflate(R.layout.fimg_layout, phrases, false);
            cell.setText(MainActivity.lbl[i]);
            // Sized as MainActivity sizes its grid cells.
            cell.setTextSize(metrics.heightPixels / metrics.scaledDensity / (size * 2));
            cell.setHeight(metrics.heightPixels / size);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send(text);
                }
            });
            phrases.addView(cell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The scroll container must match the orientation so that the overflowing side scrolls.
        // Both types accept a single child, which is why the cells share one LinearLayout.
        final ViewGroup scroller = row ? new HorizontalScrollView(this) : new ScrollView(this);
        scroller.addView(phrases);
        // With "tray" false the popup starts folded, showing only the button.
        scroller.setVisibility(preferences.getBoolean("tray", true) ? View.VISIBLE : View.GONE);

        ImageView button = new ImageView(this);
        button.setImageResource(R.drawable.circleg);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GONE rather than INVISIBLE, so the WRAP_CONTENT window shrinks to the button
                // when folded.
                scroller.setVisibility(scroller.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        popup = new LinearLayout(this);
        popup.setOrientation(row ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // The button is square, one cell height on each side.
        popup.addView(button, new LinearLayout.LayoutParams(metrics.heightPixels / size, metrics.heightPixels / size));
        popup.addView(scroller);

        // Android O and later need TYPE_APPLICATION_OVERLAY for a window over other apps, and
        // TYPE_PHONE serves below that. FLAG_NOT_FOCUSABLE leaves key input with the app
        // underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        windowManager.addView(popup, params);
    }

    /**
     * Copies a phrase to the clipboard and, with "wapp" set, also sends it to WhatsApp.
     */
    void send(String text) {
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("phrase", text));
        if (preferences.getBoolean("wapp", false)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage("com.whatsapp");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // A Service has no task of its own, so starting an activity from it needs NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // WhatsApp is not installed: the phrase stays on the clipboard.
            }
        }
    }

    @Override
    public void onDestroy() {
        // Without this, the overlay window would outlive the service and stay on screen.
        windowManager.removeView(popup);
        super.onDestroy();
    }
}
