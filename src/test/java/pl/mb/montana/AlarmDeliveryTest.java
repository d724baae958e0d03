/*
 * Tests, under Robolectric, the path an alarm broadcast takes. Reciver forwards it to the Pik
 * service with the same action and sound extra. Pik is then expected either to play a raw sound
 * through MediaPlayer while holding a wake lock, or to speak the current hour with TextToSpeech.
 * setUp makes each fake player report a short clip and collects its shadow in players, so
 * playedResource can tell which resource started. Each test calls deliver first, and the tests
 * report TextToSpeech initialisation by hand through its shadow's listener.
 */
package pl.mb.montana;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmDeliveryTest {
    Application app;
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo(100, 0) means a 100 ms duration with no preparation delay, so a clip ends well
        // within the one-second idleFor in the first test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Players are collected in creation order, so players.get(0) is the first player Pik
        // created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Sends the alarm broadcast to Reciver and runs the Pik it starts. */
    ServiceController<Pik> deliver(String action, Integer sound) {
        Intent alarm = new Intent(app, Reciver.class).setAction(action);
        if (sound != null) alarm.putExtra("pl.mb.montana.sound", sound);
        app.sendBroadcast(alarm);
        // Broadcasts are dispatched on the main looper, so it must be idled before Reciver has run
        // and asked for Pik.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Pik.class.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
        // With no sound both sides are null and the extra goes unchecked; otherwise the forwarded
        // extra must equal it, and -1 would mean it was lost.
        assertEquals(sound, sound == null ? null : started.getIntExtra("pl.mb.montana.sound", -1));
        // startCommand(0, 1) gives no flags and start id 1, the first start of this service
        // instance.
        return Robolectric.buildService(Pik.class, started).create().startCommand(0, 1);
    }

    int playedResource() throws InterruptedException {
        // WidgetTest.await polls up to 1000 times, 10 ms apart, until the first player has reached
        // STARTED.
        WidgetTest.await(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        return players.get(0).getSourceResId();
    }

    @Test
    public void alarmPlaysTheChosenSoundUnderAWakeLockAndStopsWhenDone() throws Exception {
        ServiceController<Pik> pik = deliver("pl.mb.montana.sound", 2);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Sound extra 2 selects entry 2 of Montana.sounds.
        assertEquals(Montana.sounds[2], playedResource());

        // One second covers the 100 ms clip, after which Pik is expected to have stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(pik.get()).isStoppedBySelf());
        pik.destroy();
        // The wake lock is checked as released once the service is destroyed.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void soundZeroAndTheChimeActionPlayTheChime() throws Exception {
        deliver("pl.mb.montana.sound", 0).destroy();
        assertEquals(R.raw.h, playedResource());
        // Clearing the list makes players.get(0) the second delivery's player.
        players.clear();
        // The soundh0 action, sent with no extra, must play the same h resource as sound 0.
        deliver("pl.mb.montana.soundh0", null).destroy();
        assertEquals(R.raw.h, playedResource());
    }

    @Test
    public void spokenHourSaysTheHour() throws Exception {
        // HOUR_OF_DAY runs 0 to 23 and indexes the houers array, so at 14:xx entry 14 is expected.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        deliver("pl.mb.montana.soundh1", null);
        WidgetTest.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The listener is invoked with SUCCESS by hand, standing in for the engine finishing its
        // start.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Expected speech is the is_houer string, one space, then the word for the hour.
        assertEquals(app.getString(R.string.is_houer) + " " + app.getResources().getStringArray(R.array.houers)[hour],
                shadowOf(tts).getLastSpokenText());
        // The spoken hour must not create any MediaPlayer.
        assertTrue(players.isEmpty());
    }

    @Test
    public void withoutSpeechTheNoTtsToastShows() throws Exception {
        ServiceController<Pik> pik = deliver("pl.mb.montana.soundh1", null);
        WidgetTest.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A failed init must show the no_tts toast, shut the engine down and stop the service.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(app.getString(R.string.no_tts), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(tts).isShutdown());
        assertTrue(shadowOf(pik.get()).isStoppedBySelf());
    }
}
