/*
 * Sets a window-insets listener that pads a view at the bottom by the navigation bar height,
 * keeping its content above the bar. The insets are returned unchanged to the rest of the view
 * tree.
 */
package pl.mb.montana;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class Helper {

    public static void setStopInset(View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public @NonNull WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat windowInsets) {
                // Left, top and right padding are set to zero, replacing any padding the view had.
                view.setPadding(0, 0, 0, windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
                return windowInsets;
            }
        });
    }
}
