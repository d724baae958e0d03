/*
 * Tests what MontanaActivity does at launch. It asks for the notification and foreground-service
 * permissions and for exact-alarm access, and creates the service notification channel without
 * replacing one that already exists. It puts an ad banner in place and hands rating prompts to
 * MyRating. The rating library keeps the time of its next prompt in the rating preferences under
 * next. The tests move that time into the past to make a prompt due, then check how each button
 * moves it.
 */
package pl.mb.montana;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import pl.mb.lib.rating.MyRating;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    /** Days are counted on the calendar: a change of summer time moves them by an hour. */
    static final double HOUR = 61 * 60 * 1000;
    Application app;
    /**
     * The rating library's preferences, where next holds the epoch millisecond at which the prompt
     * is next due.
     */
    SharedPreferences rating;

    @Before
    public void setUp() throws Exception {
        // MyRating is a singleton of the process: each test's app gets its own.
        java.lang.reflect.Field f = MyRating.class.getDeclaredField("rating");
        // The field is private, so access must be lifted before it is cleared.
        f.setAccessible(true);
        f.set(null, null);
        app = RuntimeEnvironment.getApplication();
        rating = app.getSharedPreferences("rating", Context.MODE_PRIVATE);
    }

    MontanaActivity start() {
        // setup runs create, start, resume and visible, so permission requests, started activities
        // and dialogs have all happened by the time this returns.
        return Robolectric.buildActivity(MontanaActivity.class).setup().get();
    }

    @Test
    public void permissionsAreAskedUntilGranted() {
        // With exact alarms refused, the activity must send the user to the system screen that
        // grants them.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MontanaActivity a = start();
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Request code 1 must ask for the notification and foreground-service permissions, in that
        // order.
        assertEquals(1, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.FOREGROUND_SERVICE),
                Arrays.asList(asked.requestedPermissions));
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(Permission.granted(a));

        // Granting both permissions and allowing exact alarms must make the next launch ask for
        // nothing and open nothing.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.FOREGROUND_SERVICE);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Queued activity starts are cleared so the null check below sees only the second launch.
        shadowOf(a).clearNextStartedActivities();
        a = start();
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(Permission.granted(a));
    }

    @Test
    public void startCreatesTheServiceChannelOnceAndShowsTheBanner() {
        MontanaActivity a = start();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same channel id is expected on the widget service's foreground notification in
        // WidgetTest.
        NotificationChannel c = nm.getNotificationChannel("pl.mb.montana.service");
        assertEquals(app.getString(R.string.chanel_service_name), c.getName().toString());
        assertEquals(app.getString(R.string.chanel_service_desc), c.getDescription());
        // The first child of the ads container must be an AdView.
        assertTrue(((LinearLayout) a.findViewById(R.id.ads)).getChildAt(0) instanceof AdView);

        // After the channel is replaced under another name, a second launch must keep that name
        // rather than write its own.
        nm.createNotificationChannel(new NotificationChannel("pl.mb.montana.service", "renamed", NotificationManager.IMPORTANCE_LOW));
        start();
        assertEquals("renamed", nm.getNotificationChannel("pl.mb.montana.service").getName().toString());
    }

    BottomSheetDialog dueAsk() {
        // Setting next one second in the past makes the prompt due; commit stores it before the
        // launch reads it.
        rating.edit().putLong("next", System.currentTimeMillis() - 1000).commit();
        start();
        // Yields null when no dialog was shown; a dialog of any other type makes the cast throw.
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstAskOnlySchedulesThenRateOpensTheStoreForGood() {
        // A first launch shows nothing and only sets next five days ahead; this activity is
        // destroyed for the check further down.
        Robolectric.buildActivity(MontanaActivity.class).setup().destroy();
        assertNull(ShadowDialog.getLatestDialog());
        // Five days, within 61 minutes either way.
        assertEquals(5 * DAY, rating.getLong("next", 0) - System.currentTimeMillis(), HOUR);

        BottomSheetDialog d = dueAsk();
        assertTrue(d.isShowing());
        // The prompt shows on the screen that asked, not on the first one, which is gone.
        assertFalse(((Activity) ((ContextWrapper) d.getContext()).getBaseContext()).isDestroyed());
        assertEquals(app.getString(R.string.app_name), ((TextView) d.findViewById(pl.mb.lib.myrating.R.id.tvAppName)).getText());
        assertEquals(app.getString(pl.mb.lib.myrating.R.string.rating_msg), ((TextView) d.findViewById(pl.mb.lib.myrating.R.id.tvMsg)).getText());
        assertNotNull(((android.widget.ImageView) d.findViewById(pl.mb.lib.myrating.R.id.ivApp)).getDrawable());

        // button is the rate action: it must close the dialog and open this package's store page.
        d.findViewById(pl.mb.lib.myrating.R.id.button).performClick();
        assertFalse(d.isShowing());
        assertEquals("market://details?id=pl.mb.montana", shadowOf(app).getNextStartedActivity().getDataString());
        // After rating, a due time must no longer bring the prompt back.
        ShadowDialog.reset();
        dueAsk();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void laterAsksAgainFiveDaysFurtherEachTimeUpToAHundred() {
        start();
        // The first launch sets 5 days; each later press of button2 sets five days times the
        // count, capped at 20. So press 2 expects 10 days, and presses 20 and 21 both expect 100.
        for (int week = 2; week <= 21; week++) {
            dueAsk().findViewById(pl.mb.lib.myrating.R.id.button2).performClick();
            assertEquals(Math.min(week, 20) * 5 * DAY, rating.getLong("next", 0) - System.currentTimeMillis(), HOUR);
        }
    }
}
