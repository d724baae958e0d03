/*
 * Drives the watch face of MontanaActivity with taps at fixed dp points, then reads back its state
 * fields, drawn pixels and scheduled alarms. The four zones stand for the watch's light, A, mode
 * and B controls. Each tap is a single ACTION_UP scaled by the display density. Native graphics
 * are on, so digits can be recognised by their colour in DIGITS. Montana.light is static, so it is
 * reset before each activity is built. Each activity is destroyed after its test.
 */
package pl.mb.montana;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;


import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchScreenTest {
    /**
     * Points in dp: the light and A zones share y 205, and the mode and B zones share y 280.
     */
    static final int[] LIGHT = {55, 205}, A = {255, 205}, MODE = {55, 280}, B = {255, 280};
    /**
     * ARGB colour of each digit from 0 to 9, indexed by the digit; a drawn digit is identified by
     * this colour at a sample point.
     */
    static final int[] DIGITS = {0xFF000000, 0xFFB22222, 0xFF006400, 0xFF00008B, 0xFF8B4513,
            0xFF800080, 0xFF007B7B, 0xFFD2691E, 0xFF556B2F, 0xFFC71585};

    ActivityController<MontanaActivity> controller;
    /**
     * The watch view of the current activity; it must be read again after a recreate or a new
     * activity.
     */
    Montana montana;

    @Before
    public void start() {
        // A 100 ms clip with no preparation delay lets sound previews start at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // light is static and would otherwise carry over from an earlier test.
        Montana.light = false;
        controller = Robolectric.buildActivity(MontanaActivity.class).setup();
        montana = controller.get().montana;
    }

    @After
    public void stop() {
        controller.destroy();
    }

    void tap(int[]... zones) {
        // dp are turned into pixels: at density 2 the point {55, 205} becomes 110, 410.
        float d = montana.getResources().getDisplayMetrics().density;
        for (int[] z : zones)
            montana.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, z[0] * d, z[1] * d, 0));
    }

    Bitmap draw() {
        // The bitmap has the view's laid-out size, so pixel coordinates match view coordinates.
        Bitmap b = Bitmap.createBitmap(montana.getWidth(), montana.getHeight(), Bitmap.Config.ARGB_8888);
        montana.draw(new Canvas(b));
        return b;
    }

    int pixel(Bitmap b, int xdp, int ydp) {
        float d = montana.getResources().getDisplayMetrics().density;
        // The cast truncates, so the sample can fall up to a pixel left of or above the exact dp
        // point.
        return b.getPixel((int) (xdp * d), (int) (ydp * d));
    }

    ScheduledAlarm alarm(String action) {
        AlarmManager am = (AlarmManager) montana.getContext().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        // Null when no scheduled alarm carries that action.
        return null;
    }

    @Test
    public void clockShowsHoursAndMinutesAndRedrawsEverySecond() throws Exception {
        // A new watch starts in time mode.
        assertEquals(Montana.TRYB_TIME, montana.tryb);
        Calendar c = Calendar.getInstance();
        Bitmap b = draw();
        int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
        // If the minute rolled over during the draw, the digit checks are skipped rather than
        // compared with a stale time.
        if (m == Calendar.getInstance().get(Calendar.MINUTE)) {
            // Hour tens, hour units, minute tens and minute units are sampled at x 110, 128, 161
            // and 180 dp; at 09:47 these expect DIGITS[0], [9], [4] and [7].
            assertEquals(DIGITS[h / 10], pixel(b, 110, 240));
            assertEquals(DIGITS[h % 10], pixel(b, 128, 240));
            assertEquals(DIGITS[m / 10], pixel(b, 161, 240));
            assertEquals(DIGITS[m % 10], pixel(b, 180, 240));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After 1.3 seconds the main looper has work queued again, which shows a redraw is posted
        // about every second.
        Thread.sleep(1300);
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void lightZoneTogglesTheLitFace() {
        // The pixel at 90, 205 dp must change when the face is lit.
        int plain = pixel(draw(), 90, 205);
        tap(LIGHT);
        assertTrue(Montana.light);
        assertNotEquals(plain, pixel(draw(), 90, 205));
        tap(LIGHT);
        assertFalse(Montana.light);
    }

    @Test
    public void dateShowsForThreeRedraws() {
        tap(A);
        assertEquals(Montana.TRYB_DATE, montana.tryb);
        Calendar c = Calendar.getInstance();
        Bitmap b = draw();
        int day = c.get(Calendar.DAY_OF_MONTH), month = c.get(Calendar.MONTH) + 1;
        // Day tens take the first digit place and month units the last; on 5 December these expect
        // DIGITS[0] at 110 and DIGITS[2] at 180.
        assertEquals(DIGITS[day / 10], pixel(b, 110, 240));
        assertEquals(DIGITS[month % 10], pixel(b, 180, 240));
        // The date lasts for a count of redraws: it is still shown after the second draw and back
        // to time after the third.
        draw();
        assertEquals(Montana.TRYB_DATE, montana.tryb);
        draw();
        assertEquals(Montana.TRYB_TIME, montana.tryb);
    }

    @Test
    public void stopwatchStartsStopsResetsAndSurvivesRecreation() {
        // MODE enters the stopwatch; the first A sets the start time c1 and the second the stop
        // time c2.
        tap(MODE);
        assertEquals(Montana.TRYB_STOPER, montana.tryb);
        tap(A);
        assertNotNull(montana.c1);
        assertNull(montana.c2);
        tap(A);
        assertNotNull(montana.c2);
        long c1 = montana.c1.getTimeInMillis(), c2 = montana.c2.getTimeInMillis();

        // recreate destroys and rebuilds the activity, and both times must reach the new view
        // unchanged.
        controller.recreate();
        montana = controller.get().montana;
        assertEquals(Montana.TRYB_STOPER, montana.tryb);
        assertEquals(c1, montana.c1.getTimeInMillis());
        assertEquals(c2, montana.c2.getTimeInMillis());

        // B clears both times, and MODE then returns to the clock.
        tap(B);
        assertNull(montana.c1);
        assertNull(montana.c2);
        tap(MODE);
        assertEquals(Montana.TRYB_TIME, montana.tryb);
    }

    Calendar expected(int h, int m) {
        // Today at h:m:00; milliseconds stay at the current value, which is why assertAlarmAt
        // compares whole seconds.
        Calendar e = Calendar.getInstance();
        e.set(Calendar.HOUR_OF_DAY, h);
        e.set(Calendar.MINUTE, m);
        e.set(Calendar.SECOND, 0);
        return e;
    }

    /** The next h:m to come: today's, or tomorrow's once today's has passed. */
    Calendar next(int h, int m) {
        Calendar e = expected(h, m);
        // At 10:00, for example, next(2, 2) gives 02:02 tomorrow.
        if (e.before(Calendar.getInstance())) e.add(Calendar.DATE, 1);
        return e;
    }

    void assertAlarmAt(Calendar e, ScheduledAlarm a) {
        assertNotNull(a);
        // Both sides are cut to whole seconds, since expected keeps the current milliseconds.
        assertEquals(e.getTimeInMillis() / 1000, a.triggerAtTime / 1000);
        // The wake-up alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
    }

    @Test
    public void alarmIsSetFieldByFieldAndArmedDaily() throws Exception {
        // The first B shows the alarm and the second enters setting.
        tap(B);
        assertEquals(Montana.TRYB_ALARM_SHOW, montana.tryb);
        tap(B);
        assertEquals(Montana.TRYB_ALARM_SET, montana.tryb);
        // With fresh settings at 0:00, A raises and B lowers the current field and MODE moves to
        // the next. Three A and one B give hour 2, two A give minute 2, A arms the alarm, and the
        // last MODE returns to the clock.
        tap(A, A, A, B, MODE, A, A, MODE, A, MODE);
        assertEquals(Montana.TRYB_TIME, montana.tryb);

        Calendar e = next(2, 2);
        ScheduledAlarm a = alarm("pl.mb.montana.sound");
        assertAlarmAt(e, a);
        Intent i = shadowOf(a.operation).getSavedIntent();
        // The alarm's intent goes to Reciver with a sound extra, the path AlarmDeliveryTest
        // follows from there.
        assertEquals(Reciver.class.getName(), i.getComponent().getClassName());
        assertTrue(i.hasExtra("pl.mb.montana.sound"));

        // Entering setting again, passing hour and minute and pressing A on the third field
        // disarms the alarm.
        tap(B, B, MODE, MODE, A, MODE);
        assertNull(alarm("pl.mb.montana.sound"));

        // Leaving the screen while a field blinks ends the blinking.
        tap(B, B);
        WidgetTest.await(WatchScreenTest::looping);
        // Destroying the activity must end the blinking loop within the await limit.
        controller.destroy();
        WidgetTest.await(() -> !looping());
        // A new activity replaces the destroyed one so the After method has a live controller to
        // destroy.
        controller = Robolectric.buildActivity(MontanaActivity.class).setup();
    }

    /** Whether a watch's timer is in one of its loops, which sleep between redraws. */
    static boolean looping() {
        // getAllStackTraces is a snapshot, so a loop caught between sleeps reads false; callers
        // poll through await.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getName().equals("Montana")
                && Arrays.stream(t.getValue()).anyMatch(e -> e.getMethodName().equals("sleep")));
    }

    @Test
    public void alarmFieldsWrapBothWaysAndAPassedTimeGoesToTomorrow() {
        // B lowers the hour from 0 to 23 and the minute from 0 to 59, and A arms the alarm: 23:59,
        // today unless already past.
        tap(B, B, B, MODE, B, MODE, A, MODE);
        Calendar e = next(23, 59);
        assertAlarmAt(e, alarm("pl.mb.montana.sound"));

        // A wraps the hour from 23 to 0 and the minute from 59 to 0, and the armed field is left
        // as it is. Today's 00:00 is already past, so tomorrow's is expected.
        tap(B, B, A, MODE, A, MODE, MODE);
        e = expected(0, 0);
        e.add(Calendar.DATE, 1);
        assertAlarmAt(e, alarm("pl.mb.montana.sound"));
    }

    @Test
    public void chimeCyclesOffChimeSpokenAndArmsTheHourlyAlarm() {
        // loadPreference starts with the chime on (1); two turns reach spoken, a third off.
        tap(A, MODE);
        // Turning on the spoken hour must ask at once for a service with the soundh1 action and
        // schedule that action.
        assertEquals("pl.mb.montana.soundh1", shadowOf(controller.get()).getNextStartedService().getAction());
        ScheduledAlarm a = alarm("pl.mb.montana.soundh1");
        assertNotNull(a);
        assertNull(alarm("pl.mb.montana.soundh0"));
        // The first trigger is the next whole hour: at 14:37:12 it is 15:00:00.000.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        next.add(Calendar.HOUR_OF_DAY, 1);
        assertEquals(next.getTimeInMillis(), a.triggerAtTime);
        // 3,600,000 ms is one hour.
        assertEquals(3600000L, a.interval);

        // The next turn switches the chime off: no service start, and neither hourly alarm is
        // left.
        tap(MODE);
        assertNull(shadowOf(controller.get()).getNextStartedService());
        assertNull(alarm("pl.mb.montana.soundh0"));
        assertNull(alarm("pl.mb.montana.soundh1"));

        // The turn after that brings back the plain chime with the soundh0 action.
        tap(MODE);
        assertEquals("pl.mb.montana.soundh0", shadowOf(controller.get()).getNextStartedService().getAction());
        assertNotNull(alarm("pl.mb.montana.soundh0"));
    }

    @Test
    public void soundPreviewPlaysTheNextSound() {
        // After A, B must start a sound preview on mp2, and another B must switch to a different
        // data source.
        tap(A, B);
        assertTrue(montana.mp2.isPlaying());
        Object first = shadowOf(montana.mp2).getDataSource();
        tap(B);
        assertTrue(montana.mp2.isPlaying());
        assertNotEquals(first, shadowOf(montana.mp2).getDataSource());
    }

    @Test
    public void settingsAreSavedAndLoaded() {
        // This sets hour 1, minute 59 and the alarm armed, as in the wrap test; then A, MODE moves
        // the chime from 1 to 2, as in the chime test.
        tap(B, B, A, MODE, B, MODE, A, MODE, A, MODE);
        // Destroying the activity is expected to write the settings to the MAIN preferences.
        controller.destroy();
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("MAIN", 0);
        assertEquals(1, p.getInt("alarm_h", -1));
        assertEquals(59, p.getInt("alarm_m", -1));
        assertEquals(1, p.getInt("alarm_on", -1));
        assertEquals(2, p.getInt("alarm_on_h", -1));
        // ver is compared as an exact string.
        assertEquals("1.17", p.getString("ver", null));

        // The new activity must use the edited values: an alarm at 7:30, and no chime alarm when
        // alarm_on_h is 0.
        p.edit().putInt("alarm_h", 7).putInt("alarm_m", 30).putInt("alarm_on_h", 0).commit();
        controller = Robolectric.buildActivity(MontanaActivity.class).setup();
        montana = controller.get().montana;
        Calendar e = next(7, 30);
        assertAlarmAt(e, alarm("pl.mb.montana.sound"));
        assertNull(alarm("pl.mb.montana.soundh0"));
    }

    @Test
    public void menuOpensHelpAndAboutAndUpCloses() {
        MontanaActivity a = controller.get();
        // item1 must open help, item2 about, and the home item must finish the screen.
        shadowOf(a).clickMenuItem(R.id.item1);
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.item2);
        Intent about = shadowOf(a).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        HelpActivity h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // The full help text must appear in one of the help screen's text views.
        assertTrue(shownText(h.getWindow().getDecorView()).contains(h.getString(R.string.help_txt)));
        AboutActivity ab = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertTrue(shownText(ab.getWindow().getDecorView()).contains(ab.getString(R.string.ver)));

        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    static String shownText(android.view.View v) {
        // Collects each TextView's text depth first, one per line; views of other kinds add
        // nothing.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                s.append(shownText(((android.view.ViewGroup) v).getChildAt(i))).append('\n');
        return s.toString();
    }
}
