/*
 * Shows a grid of Arabic phrases from the parallel lbl and txt arrays and the controls for a
 * floating popup run by MyService. The popup can be switched on or off, and its size, tray,
 * orientation and wapp options can be changed. All settings live in the "iHealth"
 * SharedPreferences, under the keys size, popv, popvm, tray, ori, wapp and language, which
 * MyService can read. popv() is the single switch for the service: it stops the service, may start
 * it again, and then inverts the popv flag. Calling it twice restarts the service with new
 * settings and leaves the flag unchanged. The overlay permission request returns through
 * onActivityResult, and the interstitial ad is loaded lazily by loadint().
 */
package arz.prayertimemalay.islamicmessages;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import arz.prayertimemalay.PrayerTimeSetting;
import arz.prayertimemalay.R;
import arz.prayertimemalay.islamicmessages.List.GridViewAdapter;
import arz.prayertimemalay.islamicmessages.List.ImageItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class MainActivity extends Activity  {
    /**
     * Set after an ad is shown; on the next onResume, loadint() requests a fresh ad and the flag
     * is cleared. Static, so it is shared by every instance of this activity.
     */
    static boolean adl=false;
    /**
     * Built over myitems, so items added through it are also added to that list.
     */
    GridViewAdapter floater;
    ArrayList<ImageItem> myitems = new ArrayList<ImageItem>();
    /**
     * lbl and txt are parallel arrays read by the same index, bounded by lbl.length, so txt needs
     * at least as many entries as lbl. MyService reads them too.
     */
    static String[] lbl = new String[]{"\u0627\u0644\u0633\u0644\u0627\u0645", "\u0648 \u0639\u0644\u064a\u0643\u0645",
            "\ufdfa", "\ufdfb", "\u0645\u062d\u0645\u062f", "\u0627\u0644\u0644\u0647", "\u0633 \u062a\u0639\u0627\u0644\u0649\u0670",
            "\u0627\u0645\u064a\u0646", "\u0628\u0633\u0645", "\u0623\u0633\u062a\u063a\u0641\u0631", "\u062c\u0632\u0627\u0643","\u0645\u0627 \u0634\u0627\u0621","\u0628\u0627\u0631\u0643","\u062a\u0648\u0643\u0644\u062a","\u0625\u0646 \u0634\u0627\u0621","\u0627\u0644\u062d\u0645\u062f","\u0633\u0628\u062d\u0627\u0646\u0647","\u0623\u0643\u0628\u0631","\u0646\u0639\u0648\u0630","\u0625\u0646\u0627 \u0644\u0644\u0647","\u0639\u0644\u064a\u0647 \u0633","\u0631 \u0639\u0646\u0647","\u0631 \u0639\u0646\u0647\u0645","\u0631 \u0639\u0646\u0647\u0627","\u0644\u0627 \u0625","\u0627\u0644\u0644\u0647 \u0623\u0639","\u0634\u0643\u0631\u0627","\u062c\u0645\u0639\u0629","\u0645\u0631\u062d\u0628\u0627"};
static String txt[]=new String[]{"\u0627\u0644\u0633\u0644\u0627\u0645 \u0639\u0644\u064a\u0643\u0645 \u0648 \u0631\u062d\u0645\u0629 \u0627\u0644\u0644\u0647 \u0648 \u0628\u0631\u0643\u0627\u062a\u0647","\u0648 \u0639\u0644\u064a\u0643\u0645 \u0627\u0644\u0633\u0644\u0627\u0645  \u0648\u0631\u062d\u0645\u0629 \u0627\u0644\u0644\u0647 \u0648\u0628\u0631\u0643\u0627\u062a\u0647","\ufdfa","\ufdfb\u0670","\u0645\u062d\u0645\u062f \u0631\u0633\u0648\u0644 \u0627\u0644\u0644\u0647 \ufdfa","\u0627\u0644\u0644\u0647 \ufdfb","\u0633\u0628\u062d\u0627\u0646\u0647 \u0648\u062a\u0639\u0627\u0644\u0649","\u0622\u0645\u064a\u0646 \u064a\u0627 \u0631\u0628 \u0627\u0644\u0639\u0627\u0644\u0645\u064a\u0646","\u0628\u0633\u0645 \u0627\u0644\u0644\u0647 \u0627\u0644\u0631\u062d\u0645\u0646  \u0627\u0644\u0631\u062d\u064a\u0645","\u0623\u0633\u062a\u063a\u0641\u0631 \u0627\u0644\u0644\u0647","\u062c\u0632\u0627\u0643 \u0627\u0644\u0644\u0647 \u062e\u064a\u0631\u0627","\u0645\u0627 \u0634\u0627\u0621 \u0627\u0644\u0644\u0647","\u0628\u0627\u0631\u0643 \u0627\u0644\u0644\u0647 \u0641\u064a\u0643\u0645","\u062a\u0648\u0643\u0644\u062a \u0639\u0644\u0649 \u0627\u0644\u0644\u0647 ","\u0625\u0646 \u0634\u0627\u0621 \u0627\u0644\u0644\u0647","\u0627\u0644\u062d\u0645\u062f \u0644\u0644\u0647","\u0633\u0628\u062d\u0627\u0646 \u0627\u0644\u0644\u0647","\u0627\u0644\u0644\u0647 \u0623\u0643\u0628\u0631","\u0646\u0639\u0648\u0630 \u0628\u0627\u0644\u0644\u0647","\u0625\u0646\u0627 \u0644\u0644\u0647 \u0648 \u0625\u0646\u0627 \u0625\u0644\u064a\u0647 \u0631\u0627\u062c\u0639\u0648\u0646","\u0639\u0644\u064a\u0647 \u0627\u0644\u0633\u0644\u0627\u0645","\u0631\u0636\u064a \u0627\u0644\u0644\u0647 \ufe97\ufecc\ufe8e\ufedf\ufbfd\u0670 \u0639\u0646\u0647","\u0631\u0636\u064a \u0627\u0644\u0644\u0647 \ufe97\ufecc\ufe8e\ufedf\ufbfd\u0670 \u0639\u0646\u0647\u0645","\u0631\u0636\u064a \u0627\u0644\u0644\u0647 \ufe97\ufecc\ufe8e\ufedf\ufbfd\u0670\u0639\u0646\u0647\u0627","\u0644\u0627 \u0625\u0644\u0647 \u0625\u0644\u0627 \u0627\u0644\u0644\u0647", "\u0627\u0644\u0644\u0647 \u0623\u0639\u0644\u0645","\u0634\u0643\u0631\u0627 \u062c\u0632\u064a\u0644\u0627","\u062c\u0645\u0639\u0629 \u0645\u0628\u0627\u0631\u0643\u0629","\u0645\u0631\u062d\u0628\u0627"};
    String subtxt[]=new String[]{"Formal greeting to a Muslim.\n\"May the peace, mercy, and blessings of Allah be upon you\"","Reply to the greeting\n\"And peace and mercy and blessings of Allah be upon you\""};
    /**
     * Request code for the overlay settings screen, matched in onActivityResult and
     * onRequestPermissionsResult.
     */
    private static final int OVERLAY_REQUEST = 1001;
    private static final String[] OVERLAY_PERMS={android.Manifest.permission.SYSTEM_ALERT_WINDOW};
    /**
     * Opened in onCreate with mode 0 (MODE_PRIVATE); each change is written with commit(), so it
     * is saved before the next line reads it back.
     */
    SharedPreferences preferences;
    private InterstitialAd mInterstitialAd;
    /**
     * Screen metrics from the application resources; every size below is a fraction of
     * heightPixels or widthPixels.
     */
    DisplayMetrics metrics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        preferences = getSharedPreferences("iHealth",0);

        metrics=this.getApplicationContext().getResources().getDisplayMetrics();
        setContentView(R.layout.activity_main);

        // Overlay drawing needs user approval only on API 23 and later; the answer comes back
        // through onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, OVERLAY_REQUEST);
            }
        }
          floater = new GridViewAdapter(this, R.layout.fimg_layout, myitems);

        ((GridView)findViewById(R.id.lists)).setAdapter(floater);
        ((GridView)findViewById(R.id.lists)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            }
        });
        // Third argument is float: heightPixels / scaledDensity / (size*2); fourth is int:
        // heightPixels / size. With 1920 px, scaledDensity 3 and size 15: 1920/3/30 ≈ 21.3 and
        // 1920/15 = 128.
        for(int i=0;i<lbl.length;i++) {
                 floater.add(new ImageItem(lbl[i], txt[i], metrics.heightPixels / metrics.scaledDensity/(preferences.getInt("size", 15)*2), metrics.heightPixels / preferences.getInt("size", 15)));
            }
        ((ImageView)findViewById(R.id.pop)).setImageResource(preferences.getBoolean("popv", false) ? R.drawable.cancel: R.drawable.circleg );
        // Invert the stored flag first so that popv() restores the previous popup state
        preferences.edit().putBoolean("popv", !preferences.getBoolean("popv", false)).commit();
        // With the flag pre-inverted, the service starts here when popvm is set or the stored popv
        // was true. The flag then flips back to its stored value, so the icon set above still
        // matches.
        popv(findViewById(R.id.pop));
        ((CheckBox)findViewById(R.id.switc1)).setChecked(preferences.getBoolean("tray",true));
        ((CheckBox)findViewById(R.id.switc2)).setChecked(!preferences.getBoolean("tray",true));
        ((CheckBox)findViewById(R.id.hor)).setChecked(preferences.getBoolean("ori",false));
        ((CheckBox)findViewById(R.id.ver)).setChecked(!preferences.getBoolean("ori",false));
        ((CheckBox)findViewById(R.id.wapp)).setChecked(preferences.getBoolean("wapp",false));
        {ViewGroup.LayoutParams params = ((SeekBar)findViewById(R.id.big)).getLayoutParams();
        // The bar is one tenth of the screen height tall and spans the width minus that height; on
        // 1920x1080 that is 192 by 888.
        params.height = metrics.heightPixels/10;
        params.width = metrics.widthPixels-metrics.heightPixels/10;
        ((SeekBar)findViewById(R.id.big)).setLayoutParams(params);
    }
    {ViewGroup.LayoutParams params = ((ImageView)findViewById(R.id.star)).getLayoutParams();
        // Square icons of height/15, 128 px on a 1920 px screen.
        params.height = metrics.heightPixels/15;
        params.width = params.height;
        ((ImageView)findViewById(R.id.star)).setLayoutParams(params);
    }
    {ViewGroup.LayoutParams params = ((ImageView)findViewById(R.id.share)).getLayoutParams();
        params.height = metrics.heightPixels/15;
        params.width = params.height;
        ((ImageView)findViewById(R.id.share)).setLayoutParams(params);
    }
    {ViewGroup.LayoutParams params = ((ImageView)findViewById(R.id.gett)).getLayoutParams();
        params.height = metrics.heightPixels/15;
        params.width = params.height;
        ((ImageView)findViewById(R.id.gett)).setLayoutParams(params);
    }

        ((SeekBar)findViewById(R.id.big)).setMax(3);
        ((SeekBar)findViewById(R.id.big)).setProgress((25-preferences.getInt("size", 15))/5);
        ((SeekBar)findViewById(R.id.big)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stored first because the padding, the service restart and the item sizes that
                // follow all read "size" back from preferences.
                preferences.edit().putInt("size", 25-(progress*5)).commit();

                // Centres an icon of height/size inside a height/10 box: with 1920 px and size 15,
                // (192-128)/2 = 32; size 10 gives 0, size 25 gives (192-76)/2 = 58.
                int off=((metrics.heightPixels /10)-metrics.heightPixels / preferences.getInt("size", 15))/2;
                ((ImageView)findViewById(R.id.swt)).setPadding(off, off, off, off);
                ((ImageView)findViewById(R.id.pop)).setPadding(off, off, off, off);
                // Two calls leave popv unchanged and restart the service so it picks up the new
                // size. With overlay permission granted, the service ends running when popv is
                // true or popvm is set.
                popv(findViewById(R.id.pop));
                popv(findViewById(R.id.pop));
                // Items are rebuilt rather than resized, so every cell gets the sizes computed
                // from the new value; setting the adapter again refreshes the grid.
                floater.clear();
                ((GridView) findViewById(R.id.lists)).setAdapter(floater);
                for(int i=0;i<lbl.length;i++) {
                    floater.add(new ImageItem(lbl[i], txt[i], metrics.heightPixels / metrics.scaledDensity/(preferences.getInt("size", 15)*2), metrics.heightPixels / preferences.getInt("size", 15)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The same padding formula as in the slider listener, applied once at start-up.
        int off=((metrics.heightPixels /10)-metrics.heightPixels / preferences.getInt("size", 15))/2;
        ((ImageView)findViewById(R.id.swt)).setPadding(off, off, off, off);
        ((ImageView)findViewById(R.id.pop)).setPadding(off, off, off, off);




        ((TextView)findViewById(R.id.rad1)).setHeight(metrics.heightPixels /20);
        ((TextView)findViewById(R.id.rad2)).setHeight(metrics.heightPixels /20);
        ((CheckBox)findViewById(R.id.hor)).setWidth(metrics.heightPixels /20);
        ((CheckBox)findViewById(R.id.ver)).setWidth(metrics.heightPixels /20);
        ((TextView)findViewById(R.id.wappp)).setWidth(metrics.heightPixels /20);

        ((TextView)findViewById(R.id.rad1)).setWidth(metrics.heightPixels /20);
        ((TextView)findViewById(R.id.rad2)).setWidth(metrics.heightPixels /20);


        {ViewGroup.LayoutParams params = ((ImageView)findViewById(R.id.hor1)).getLayoutParams();
        // Twice the width given to ver1 below.
        params.width = metrics.heightPixels*2 /20;

        ((ImageView)findViewById(R.id.hor1)).setLayoutParams(params);}

        {ViewGroup.LayoutParams params = ((ImageView)findViewById(R.id.ver1)).getLayoutParams();
        params.width = metrics.heightPixels /20;

        ((ImageView)findViewById(R.id.ver1)).setLayoutParams(params);}

        ((TextView)findViewById(R.id.wapx)).setText(tenable[preferences.getInt("language",0)]);
        // Created without a request; ads are only loaded by loadint().
        mInterstitialAd = new InterstitialAd(getApplicationContext());
        mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_unit_id1));
        // Failed loads are ignored, so show() later finds no ad and nothing is displayed.
        mInterstitialAd.setAdListener(new AdListener() {
    @Override
    public void onAdFailedToLoad(int errorCode) {
    }
});
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Forces the popup off: popv becomes false and the icon is reset. The service is stopped and
     * only started again when popvm is set, so it doesn't depend on the previous flag as popv()
     * does.
     */
    public void canc(View v)
    {
        preferences.edit().putBoolean("popv",false).commit();

        ((ImageView)findViewById(R.id.pop)).setImageResource(R.drawable.circleg);
        stopService(new Intent(MainActivity.this, MyService.class));
        if(preferences.getBoolean("popvm",false)) {
            startService(new Intent(MainActivity.this, MyService.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Only OVERLAY_REQUEST is handled, by one popv() call that toggles the popup flag.
        switch (requestCode) {
            case OVERLAY_REQUEST:
                popv(findViewById(R.id.pop));

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay settings screen answers here. Once drawing is allowed the flag is cleared so
        // that popv() turns the popup on.
        if (requestCode == OVERLAY_REQUEST && Settings.canDrawOverlays(this)) {
            preferences.edit().putBoolean("popv", false).commit();
            popv(findViewById(R.id.pop));
        }
    }

    Boolean OVERLAY = true;

    private boolean canDrawOverlay() {
        return (hasPermission(android.Manifest.permission.SYSTEM_ALERT_WINDOW));
    }

    private boolean hasPermission(String perm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (PackageManager.PERMISSION_GRANTED==checkSelfPermission(perm) || PackageManager.PERMISSION_GRANTED==checkSelfPermission(android.Manifest.permission.SYSTEM_ALERT_WINDOW));
        }

        return(false);
    }
    /**
     * Stops the service, starts it again when popvm is set or popv is false, then inverts popv and
     * picks the icon from the new value. The flip happens even when the settings screen was opened
     * instead, so the flag reflects the request and not a running service.
     */
    public void popv(View v)
    {stopService(new Intent(MainActivity.this, MyService.class));
if(preferences.getBoolean("popvm",false)|| !preferences.getBoolean("popv",false) ){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Without overlay permission the user is sent to settings, and onActivityResult starts the
        // popup once drawing is allowed.
        if (!Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, OVERLAY_REQUEST);
        } else {
            startService(new Intent(MainActivity.this, MyService.class));
        }
    } else {
        startService(new Intent(MainActivity.this, MyService.class));
    }
}
        // Read after the service decision, so the start condition used the old value.
        preferences.edit().putBoolean("popv",!preferences.getBoolean("popv",false)).commit();
        ((ImageView)findViewById(R.id.pop)).setImageResource(preferences.getBoolean("popv",false)? R.drawable.cancel:R.drawable.circleg);
    }

    /**
     * switc1 and switc2 act as a pair of radio buttons: tray is true only when switc1 was clicked,
     * and the two boxes are always set to opposite states.
     */
    public void  tray(View v) {
        preferences.edit().putBoolean("tray",v.getId()==R.id.switc1).commit();
        ((CheckBox)findViewById(R.id.switc1)).setChecked(preferences.getBoolean("tray",true));
        ((CheckBox)findViewById(R.id.switc2)).setChecked(!preferences.getBoolean("tray",true));

        // Two toggles restart the service with the new tray setting and leave popv as it was.
        popv(v);
         popv(v);

    }
    /**
     * Only gp1 sets ori to true; any other view that calls this sets it to false. The defaults in
     * the reads below are never used, because the value was just committed.
     */
    public void  selectori(View v) {


        if( v.getId()==R.id.gp1 ) {
            preferences.edit().putBoolean("ori",true).commit();
        }
        else{
            preferences.edit().putBoolean("ori",false).commit();
        }
        ((CheckBox)findViewById(R.id.hor)).setChecked(preferences.getBoolean("ori",true));
        ((CheckBox)findViewById(R.id.ver)).setChecked(!preferences.getBoolean("ori",true));

        // As in tray(), two calls restart the service with the new orientation and leave popv
        // unchanged.
        popv(v);
        popv(v);

    }
    /**
     * Flips the wapp flag and updates its box; unlike tray() and selectori(), it does not restart
     * the service.
     */
    public void  wapp(View v) {

        preferences.edit().putBoolean("wapp",!preferences.getBoolean("wapp",false)).commit();
        ((CheckBox)findViewById(R.id.wapp)).setChecked(preferences.getBoolean("wapp",false));

    }
    /**
     * Sends a fixed phrase and a store page address as plain text through a chooser with an empty
     * title.
     */
    public void sharethis(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/*");

        intent.putExtra(Intent.EXTRA_TEXT, "\u0645\u0627 \u0634\u0627\u0621 \u0627\u0644\u0644\u0647" + "\nApp:\nhttp://play.google.com/store/apps/details?id=arz.islamiceventmanager");
        startActivity(Intent.createChooser(intent, ""));

    }

    /**
     * Opens the store page with ACTION_VIEW, handled by whatever app accepts that address.
     */
    public void ratethis(View v) {
        final Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=arz.islamiceventmanager");
        final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(rateAppIntent);
    }


    /**
     * Labels for the wapx text, picked by the "language" preference index 0..10.
     */
    static String tenable[]={"Enable","\u062a\u0645\u0643\u064a\u0646","Mengaktifkan","Etkinle\u015ftirmek","Mengaktifkan","Wezesha","\u0cb8\u0c95\u0ccd\u0cb0\u0cbf\u0caf\u0c97\u0cc6\u0cc2\u0cb3\u0cbf\u0cb8\u0cbf","\u0d35\u0d47\u0d23\u0d02","\u0b9a\u0bc6\u0baf\u0bb2\u0bcd\u0baa\u0b9f\u0bc1\u0ba4\u0bcd\u0ba4\u0bc1","\u091a\u093e\u0932\u0942 \u0915\u0930\u0947\u0902","\u0641\u0639\u0627\u0644"};

    /**
     * Requests an ad only when none is loaded yet, so repeated calls don't replace a ready one;
     * the request lists two test devices.
     */
    private void loadint() {
        if (!mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("B1BC7C4CA3CDFD70BE9B59B509BAF98D").addTestDevice("ED4966BDA3F84D54F160FE79C862C11E").build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * loadAd is asynchronous, so an ad requested in this call is not ready for show() at once.
     * Setting adl makes onResume ask for the next ad.
     */
    public void letsh(View v) {
        loadint();
        mInterstitialAd.show();
        adl=true;
    }

    /**
     * Reloads an ad only after letsh() has run, then clears the flag so other resumes don't send
     * requests.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(adl)
        loadint();
        adl=false;
    }


    /**
     * Back closes this activity and opens PrayerTimeSetting instead of returning to the previous
     * screen. Other keys return false without calling super, so Activity's default key handling is
     * skipped.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            this.finish();
            MainActivity.this.startActivity(new Intent(MainActivity.this, PrayerTimeSetting.class));
            return true;
        }
        return false;
    }
}
