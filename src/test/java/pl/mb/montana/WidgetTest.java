/*
 * Tests the home-screen widgets. Adding them through the fake widget manager enqueues MontanaWork,
 * which is expected to start MontanaWidget.Serv. The service draws the 33 and 22 faces into
 * bitmaps shown by each widget's image view. The Launcher shadow passes an update sent for a whole
 * provider on to each of that provider's widget ids. setUp clears the start-up and WorkManager
 * statics and MontanaWidget's static state, re-runs start-up and adds one widget of each size. The
 * helpers let the work settle, build the service from its last start intent, and stop it, waiting
 * for its thread to end.
 */
package pl.mb.montana;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Launcher.class)
public class WidgetTest {
    /** The home screen's part: an update sent for a provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Each id of the provider gets the views; with no widgets the id array is empty and
            // nothing is updated.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    Application app;
    ShadowAppWidgetManager widgets;
    /**
     * Ids of the two widgets created in setUp.
     */
    int id33, id22;

    @Before
    public void setUp() throws Exception {
        // Start-up and WorkManager are kept in statics: each test's app starts them anew, as a
        // new process would.
        for (String f : new String[] {"androidx.startup.AppInitializer.sInstance",
                "androidx.work.impl.WorkManagerImpl.sDefaultInstance", "androidx.work.impl.WorkManagerImpl.sDelegatedInstance"}) {
            // Each entry is a class name and a static field joined at the last dot, split here;
            // for example AppInitializer's sInstance.
            java.lang.reflect.Field field = Class.forName(f.substring(0, f.lastIndexOf('.')))
                    .getDeclaredField(f.substring(f.lastIndexOf('.') + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Start-up runs again through its provider, against the statics just cleared.
        Robolectric.setupContentProvider(InitializationProvider.class, "pl.mb.montana.androidx-startup");
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Mode, light, stopwatch times and last drawing time are static on MontanaWidget and are
        // reset here for each test.
        MontanaWidget.tryb = MontanaWidget.TRYB_TIME;
        MontanaWidget.light = false;
        MontanaWidget.c1 = MontanaWidget.c2 = null;
        // lastUpdate 0 means nothing has been drawn yet; tests wait for it to change.
        MontanaWidget.lastUpdate = 0;
        id33 = widgets.createWidget(MontanaWidget33.class, R.layout.main_w);
        id22 = widgets.createWidget(MontanaWidget22.class, R.layout.main_w22);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, idling the main looper and sleeping 10 ms each time (about ten
        // seconds), then fails if done is still false.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    Intent nextStarted(Class<?> service) throws InterruptedException {
        // peek leaves the intent queued, so the get below takes the same one.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Runs the work that adding the widgets enqueued; returns what it last asked to start. */
    Intent settle() throws Exception {
        // Waits until each work item tagged with MontanaWork's class name has finished, whether it
        // succeeded, failed or was cancelled.
        await(() -> works().stream().allMatch(w -> w.getState().isFinished()));
        // The loop drains the start queue and keeps the last intent; if none was queued, i stays
        // null and the check below throws.
        Intent i = null;
        while (shadowOf(app).peekNextStartedService() != null) i = shadowOf(app).getNextStartedService();
        assertEquals(MontanaWidget.Serv.class.getName(), i.getComponent().getClassName());
        return i;
    }

    ServiceController<MontanaWidget.Serv> startServ() throws Exception {
        // create runs onCreate only; no start command is delivered here.
        return Robolectric.buildService(MontanaWidget.Serv.class, settle()).create();
    }

    Bitmap shown(int id) {
        // imageButton5 shows the drawn face; until it holds a bitmap drawable this yields null.
        ImageView v = widgets.getViewFor(id).findViewById(R.id.imageButton5);
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    List<WorkInfo> works() {
        try {
            // Blocks on the future for the work items tagged with MontanaWork's class name,
            // wrapping checked exceptions so lambdas can call it.
            return WorkManager.getInstance(app).getWorkInfosByTag(MontanaWork.class.getName()).get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void addingAWidgetStartsTheForegroundServiceThatDrawsBothSizes() throws Exception {
        ServiceController<MontanaWidget.Serv> serv = startServ();
        try {
            // The service must run in the foreground with a notification on the
            // pl.mb.montana.service channel.
            assertEquals("pl.mb.montana.service", shadowOf(serv.get()).getLastForegroundNotification().getChannelId());
            await(() -> shown(id33) != null && shown(id22) != null);
            float d = app.getResources().getDisplayMetrics().density;
            // The 33 face must be 150 dp wide and the 22 face 100 dp; at density 2 that is 300 and
            // 200 pixels.
            assertEquals((int) (150 * d), shown(id33).getWidth());
            assertEquals((int) (100 * d), shown(id22).getWidth());
        } finally {
            stop(serv);
        }
    }

    @Test
    public void screenOffPausesAndScreenOnResumesDrawing() throws Exception {
        ServiceController<MontanaWidget.Serv> serv = startServ();
        try {
            // The test waits for the first frame so that the pause below has a value to hold.
            await(() -> MontanaWidget.lastUpdate != 0);
            // ScreanReciver turns the screen broadcast into a start with the off action, which is
            // then fed to the running service by hand.
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            Intent off = nextStarted(MontanaWidget.Serv.class);
            assertEquals("pl.mb.montana_off", off.getAction());
            serv.withIntent(off).startCommand(0, 2);
            long paused = MontanaWidget.lastUpdate;
            // With no new drawing for 1.5 seconds, lastUpdate shows the loop has paused.
            Thread.sleep(1500);
            assertEquals(paused, MontanaWidget.lastUpdate);

            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            Intent on = nextStarted(MontanaWidget.Serv.class);
            assertEquals("pl.mb.montana_on", on.getAction());
            serv.withIntent(on).startCommand(0, 3);
            await(() -> MontanaWidget.lastUpdate != paused);
        } finally {
            stop(serv);
        }
    }

    /** Destroys the service, which lets go of the screen receiver at once, and waits for its thread to end. */
    void stop(ServiceController<MontanaWidget.Serv> serv) throws InterruptedException {
        serv.destroy();
        // The screen receiver must be unregistered by the time destroy returns.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver instanceof ScreanReciver));
        // Then the test waits until no thread has a frame in Serv, so no drawing thread outlives
        // it.
        await(() -> Thread.getAllStackTraces().values().stream().noneMatch(
                s -> Arrays.stream(s).anyMatch(e -> e.getClassName().equals(MontanaWidget.Serv.class.getName()))));
    }

    void press(MontanaWidget.Serv serv, int button) {
        widgets.getViewFor(id33).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(MontanaWidget.Serv.class.getName(), i.getComponent().getClassName());
        // Maps buttons to action suffixes: imageButton1 to 1, imageButton3 to 2, imageButton7 to
        // 3, and any other to 4.
        int n = button == R.id.imageButton1 ? 1 : button == R.id.imageButton3 ? 2 : button == R.id.imageButton7 ? 3 : 4;
        assertEquals("pl.mb.montana_" + n, i.getAction());
        // The clicked intent is passed straight to onStartCommand on a service that was never
        // created.
        serv.onStartCommand(i, 0, 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void buttonsDriveTheServiceModes() throws Exception {
        settle();
        // Without onCreate the drawing thread does not run: each frame is drawn here, as it would.
        MontanaWidget.Serv serv = Robolectric.buildService(MontanaWidget.Serv.class).get();
        // Draws a first frame for the 33 widget before the buttons are pressed.
        MontanaWidget.updateMontana(app, MontanaWidget.info33);
        int b1 = R.id.imageButton1, b3 = R.id.imageButton3, b7 = R.id.imageButton7, b9 = R.id.imageButton9;

        press(serv, b1);
        assertTrue(MontanaWidget.light);
        press(serv, b3);
        assertEquals(MontanaWidget.TRYB_DATE, MontanaWidget.tryb);
        // In date mode b7 must switch the chime to the soundh0 action, starting it and scheduling
        // its alarm; b9 then previews a sound.
        press(serv, b7);
        assertEquals("pl.mb.montana.soundh0", shadowOf(app).getNextStartedService().getAction());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals("pl.mb.montana.soundh0",
                shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        press(serv, b9);
        assertTrue(MontanaWidget.mp2.isPlaying());

        // Mode is put back to time by hand before the stopwatch run.
        MontanaWidget.tryb = MontanaWidget.TRYB_TIME;
        press(serv, b7);
        assertEquals(MontanaWidget.TRYB_STOPER, MontanaWidget.tryb);
        press(serv, b3);
        // speed is expected to be 50 while the stopwatch runs and 1000 once c2 is set.
        assertEquals(50, MontanaWidget.speed);
        press(serv, b3);
        assertNotNull(MontanaWidget.c2);
        assertEquals(1000, MontanaWidget.speed);
        press(serv, b9);
        assertNull(MontanaWidget.c1);
        press(serv, b7);
        assertEquals(MontanaWidget.TRYB_TIME, MontanaWidget.tryb);

        // Two b9 presses enter alarm setting, where speed is expected to be 200.
        press(serv, b9);
        press(serv, b9);
        assertEquals(MontanaWidget.TRYB_ALARM_SET, MontanaWidget.tryb);
        assertEquals(200, MontanaWidget.speed);
        // With b3 as A, b9 as B and b7 as MODE, starting from 0:00: b3, b3, b9 give hour 1, b9
        // gives minute 59, b3 arms the alarm, and the last b7 leaves setting.
        for (int b : new int[] {b3, b3, b9, b7, b9, b7, b3, b7}) press(serv, b);
        assertEquals(MontanaWidget.TRYB_TIME, MontanaWidget.tryb);
        // b9 in time mode shows the alarm, so the next frame draws 01:59.
        press(serv, b9);
        // Light is turned off so the digits are drawn in their plain colours.
        MontanaWidget.light = false;
        MontanaWidget.updateMontana(app, MontanaWidget.info33);
        Bitmap b = MontanaWidget.info33.bmp;
        float d = MontanaWidget.info33.dens;
        // Samples at x 30, 50, 80 and 100 dp on row 40 must read 0, 1, 5 and 9.
        assertEquals(0, digitAt(b.getPixel((int) (30 * d), (int) (40 * d))));
        assertEquals(1, digitAt(b.getPixel((int) (50 * d), (int) (40 * d))));
        assertEquals(5, digitAt(b.getPixel((int) (80 * d), (int) (40 * d))));
        assertEquals(9, digitAt(b.getPixel((int) (100 * d), (int) (40 * d))));
    }

    /** The digit whose colour is nearest: the widget's bitmap keeps 16 bits a pixel. */
    static int digitAt(int pixel) {
        // Squared RGB distance to each DIGITS colour, ignoring alpha; on a tie the lower digit
        // stays. For example, 0xFF000008 is 64 from black and 17161 from 0xFF00008B, so it reads
        // 0.
        int best = -1, dist = Integer.MAX_VALUE;
        for (int n = 0; n < 10; n++) {
            int c = WatchScreenTest.DIGITS[n], dr = (c >> 16 & 255) - (pixel >> 16 & 255),
                    dg = (c >> 8 & 255) - (pixel >> 8 & 255), db = (c & 255) - (pixel & 255);
            if (dr * dr + dg * dg + db * db < dist) {
                dist = dr * dr + dg * dg + db * db;
                best = n;
            }
        }
        return best;
    }

    @Test
    public void anUpdateAsksForTheWorkOnlyWhenTheLastDrawingIsOld() throws Exception {
        int before = works().size();
        // With a drawing from just now the update enqueues nothing; one from a second ago adds one
        // work item.
        MontanaWidget.lastUpdate = System.currentTimeMillis();
        widgets.getAppWidgetProviderFor(id33).onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id33});
        assertEquals(before, works().size());
        MontanaWidget.lastUpdate = System.currentTimeMillis() - 1000;
        widgets.getAppWidgetProviderFor(id33).onUpdate(app, AppWidgetManager.getInstance(app), new int[] {id33});
        assertEquals(before + 1, works().size());
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndKeepsTheSettings() throws Exception {
        SharedPreferences p = app.getSharedPreferences("MAIN", 0);
        // The settings are stored, read during onEnabled, then wiped; after onDisabled they must
        // be back, so the widget has kept and written them.
        p.edit().putBoolean("info", false).putInt("alarm_on_h", 2).commit();
        MontanaWidget provider = (MontanaWidget) widgets.getAppWidgetProviderFor(id33);
        provider.onEnabled(app);
        p.edit().clear().commit();

        provider.onDisabled(app);
        // onDisabled must ask for Serv to be stopped.
        assertEquals(MontanaWidget.Serv.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(p.getBoolean("info", true));
        assertEquals(2, p.getInt("alarm_on_h", -1));
    }
}
