/*
 * Runs the app under Robolectric with native graphics, so real pixels are drawn. androidx start-up
 * is set up by hand. Then the activity is built and one widget of each size is added. The widget
 * service those additions ask for is built from the intent it was sent. Once its first drawing is
 * done, the screen is rendered into a bitmap and saved, and the two widget bitmaps are saved
 * beside it.
 */
package pl.mb.montana;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.startup.InitializationProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The README's start command, not a test: it opens the watch screen and one widget of each size
 * in the host, and writes their pictures under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MontanaStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Start-up is initialised through its provider, whose authority is the app id followed by
        // androidx-startup.
        Robolectric.setupContentProvider(InitializationProvider.class, "pl.mb.montana.androidx-startup");
        View screen = Robolectric.buildActivity(MontanaActivity.class).setup().get().getWindow().getDecorView();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.createWidget(MontanaWidget33.class, R.layout.main_w);
        widgets.createWidget(MontanaWidget22.class, R.layout.main_w22);
        Intent serv;
        // Adding widgets leads to the service start only after main-looper work has run, so the
        // looper is idled until a start request appears.
        while ((serv = shadowOf(app).getNextStartedService()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // create runs onCreate only; lastUpdate turning non-zero marks the first frame, and the
        // loop after this waits for it with no time limit.
        ServiceController<MontanaWidget.Serv> running = Robolectric.buildService(MontanaWidget.Serv.class, serv).create();
        while (MontanaWidget.lastUpdate == 0) Thread.sleep(10);

        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        save(shot, "montana-screen.png");
        save(MontanaWidget.info33.bmp, "montana-widget33.png");
        save(MontanaWidget.info22.bmp, "montana-widget22.png");
        running.destroy();
    }

    static void save(Bitmap b, String name) throws Exception {
        // Files go into target under the working directory, which must already exist, and the
        // absolute path is printed.
        File f = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(f);
    }
}
