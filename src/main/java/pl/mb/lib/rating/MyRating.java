/*
 * Shows a bottom-sheet prompt asking the user to rate the app, keeping its timing in the "rating"
 * shared preferences. ask() shows the sheet only when toShow() allows it. The rate button opens
 * the store page and sets the "rate" flag. The other button calls later(), which pushes the due
 * time back by a growing step from nextRate().
 */
package pl.mb.lib.rating;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Calendar;

import pl.mb.lib.myrating.R;

public class MyRating implements View.OnClickListener {
    private int appIcon = R.drawable.ic_gplay;
    private int appName = R.string.rating_no;
    private int appAsk = R.string.rating_msg;
    private int color;
    public Context cnt;
    private Dialog dialog;
    private SharedPreferences sp;
    /**
     * A single instance, created by the first getInstance call and reused after that, so the
     * settings from build and the test flag carry over to later callers.
     */
    private static MyRating rating;
    private boolean test = false;

    private MyRating(Context context) {
        cnt = context;
        sp = cnt.getSharedPreferences("rating", Context.MODE_PRIVATE);

    }

    public static MyRating getInstance(Context c) {
        if (rating == null) rating = new MyRating(c);
        // The prompt shows on the screen that asks now, not on one that may be gone.
        rating.cnt = c;
        return rating;
    }

    /**
     * Returns true only when the app is not yet rated and now has reached "next". On the first
     * check no time is stored, so one is scheduled and the prompt waits: "week" becomes 1 and
     * "next" is set five days ahead.
     */
    private boolean toShow() {
        boolean b = sp.getBoolean("rate", false);

        if (!b) {
            long l = sp.getLong("next", 0);
            if (l == 0) {
                l = nextRate();
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("next", l);
                editor.commit();
            }
            Calendar c = Calendar.getInstance();
            if (c.getTimeInMillis() < l) b = true;
        }
        return !b;
    }

    /**
     * Counts postponements in "week", capped at 20, and returns now plus five days per count. The
     * gap grows 5, 10, 15 days and so on, up to 100 days; the third call gives 15 days.
     */
    private long nextRate() {
        int x = sp.getInt("week", 0);
        x++;
        if (x > 20) x = 20;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("week", x);
        editor.commit();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, x * 5);
        return c.getTimeInMillis();
    }

    private void rate() {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("rate", true);
        editor.commit();
    }

    private void later() {
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("next", nextRate());
        editor.commit();
    }



    private void show() {
        BottomSheetDialog dialog = new BottomSheetDialog(cnt, R.style.RatingTheme);
        // Not cancelable, so the sheet closes only through one of its two buttons.
        dialog.setCancelable(false);

        LayoutInflater layoutInflater = LayoutInflater.from(cnt);
        View view = layoutInflater.inflate(R.layout.rating_dialog, null);

        ImageView imageView = view.findViewById(R.id.imageView);
        imageView.setColorFilter(color);

        TextView tv = view.findViewById(R.id.tvAppName);
        tv.setText(appName);

        tv = view.findViewById(R.id.tvMsg);
        tv.setText(appAsk);

        ImageView prof = view.findViewById(R.id.ivApp);
        prof.setImageResource(appIcon);

        Button btn = view.findViewById(R.id.button);
        btn.setTextColor(color);
        btn.setOnClickListener(this);
        btn = view.findViewById(R.id.button2);
        btn.setOnClickListener(this);

        dialog.setContentView(view);
        this.dialog = dialog;
        dialog.show();
    }

    /**
     * Ids of zero or below keep the defaults, but color is always replaced; it tints the top image
     * and the rate button text.
     */
    public MyRating build(int name, int iconRes, int msg, int color) {
        if (name > 0) this.appName = name;
        if (iconRes > 0) this.appIcon = iconRes;
        if (msg > 0) this.appAsk = msg;
        this.color = color;
        return this;
    }


    public void ask() {
        // With the test flag set, toShow is skipped, so the prompt shows on every call and no due
        // time is stored.
        if (test || toShow()) show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button) {
            dialog.dismiss();
            try {
                System.out.println(cnt.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + cnt.getPackageName()));
                cnt.startActivity(intent);
                // Set only after startActivity returns. If it throws, the flag stays unset and
                // "next" stays past, so the next ask shows the prompt again.
                rate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            later();
            dialog.dismiss();
        }
    }

    public MyRating test() {
        test = true;
        return this;
    }
}
