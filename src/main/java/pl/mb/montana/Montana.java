/*
 * Draws a fixed-size digital watch face from bitmap digits and runs it as a small state machine:
 * tryb selects what the digits show (clock, date, stopwatch, alarm view, alarm edit), and tap
 * zones on the face act as its buttons. A java.util.Timer posts a redraw to the UI thread every
 * second, and the stopwatch and alarm-edit modes add their own loops on that same timer thread for
 * faster refresh and blinking. Alarm settings, sound choice, light and the drawables are static,
 * so every instance shares them. loadPreference and savePreference move the alarm fields to and
 * from SharedPreferences. updateAlarm and updateAlarmH turn those fields into AlarmManager
 * broadcasts to Reciver, and release() stops the timer and the media players.
 */
package pl.mb.montana;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class Montana extends View {
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0.
	 */
	static final String dni[] = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
	/**
	 * Toggled by the top-left tap zone; when true, drawManta lays montana2 over the digit window.
	 */
	public static boolean light = false;
	
	/**
	 * Index into sounds of the next sample previewed in date mode; it wraps from sound_max_max-1
	 * back to 0 and is also sent as the extra of the daily alarm broadcast.
	 */
	private static int sound = 0;
	public static final int[] sounds = new int[] { 
		R.raw.m1, R.raw.m2, R.raw.m3, R.raw.m4, R.raw.m5, R.raw.m6, R.raw.m7
	};
	public static final int sound_max_max = sounds.length;
	
	/**
	 * Alarm time, kept within 0..23 and 0..59 by the wrap-around in onTouchEvent.
	 */
	private static int alarm_h = 0;
	private static int alarm_m = 0;
	/**
	 * Field being edited: 0 for none, or TRYB_ALARM_H, TRYB_ALARM_M or TRYB_ALARM_O; while
	 * alarm_set_show is false the selected field is not drawn, which makes it blink.
	 */
	private static int tryb_alarm = 0;
	private static boolean alarm_set_show = true;
	/**
	 * Daily alarm switch, 0 or 1; besides gating updateAlarm it indexes bellIcons in the alarm
	 * modes.
	 */
	private static int alarm_on = 0;
	/**
	 * Hourly chime setting that cycles 0, 1, 2: 0 is off, while 1 and 2 pick the soundh0 or
	 * soundh1 broadcast; the value also indexes bellIcons outside the alarm modes.
	 */
	public static int alarm_on_h = 1;
	
	/**
	 * Loaded once by the first constructor and reused by later instances.
	 */
	private static Drawable[] digitIcons;
	private static Drawable montana;
	private static Drawable montana2;
	private static Drawable csep;
	private static Drawable bellIcons[];
	
	/**
	 * Digit window in 320x480 design units; the first constructor scales it in place by density,
	 * and odrysuj invalidates only this area.
	 */
	private static Rect rect = new Rect(82, 201, 232, 268);
	private static float dens = 1.0f;
	public static final int TRYB_TIME = 1;
	public static final int TRYB_DATE = 2;
	public static final int TRYB_STOPER = 3;
	public static final int TRYB_ALARM_SHOW = 4;
	public static final int TRYB_ALARM_SET = 5;
	/**
	 * These three are values for tryb_alarm, not for tryb.
	 */
	public static final int TRYB_ALARM_H = 100;
	public static final int TRYB_ALARM_M = 101;
	public static final int TRYB_ALARM_O = 102;
	public int tryb = TRYB_TIME;
	public static boolean show_news = false;
	
	/**
	 * Redraws left before date or alarm-show mode falls back to time; onDraw decrements it once
	 * per draw.
	 */
	public int licz = 0;
	Timer tim;
	/**
	 * mp plays the click sounds and mp2 the sample preview; each is released before it is
	 * replaced.
	 */
	MediaPlayer mp = null;
	MediaPlayer mp2 = null;
	
	/**
	 * Stopwatch start (c1) and stop (c2) instants: c1 null means reset, and c1 set with c2 null
	 * means running.
	 */
	public Calendar c1 = null;
	public Calendar c2 = null;
	Paint paint;
	private static float fontSize;
	
	public Montana(Context context, AttributeSet attrs) {
		super(context, attrs);
		
        if (digitIcons == null) {
        	digitIcons = new Drawable[10];
        	digitIcons[0]=getResources().getDrawable(R.drawable.c0);
        	digitIcons[1]=getResources().getDrawable(R.drawable.c1);
        	digitIcons[2]=getResources().getDrawable(R.drawable.c2);
        	digitIcons[3]=getResources().getDrawable(R.drawable.c3);
        	digitIcons[4]=getResources().getDrawable(R.drawable.c4);
        	digitIcons[5]=getResources().getDrawable(R.drawable.c5);
        	digitIcons[6]=getResources().getDrawable(R.drawable.c6);
        	digitIcons[7]=getResources().getDrawable(R.drawable.c7);
        	digitIcons[8]=getResources().getDrawable(R.drawable.c8);
        	digitIcons[9]=getResources().getDrawable(R.drawable.c9);
        }
        // Density and the rect scaling run only on the first construction, because rect is static
        // and scaling it twice would enlarge it again.
        if (montana == null) {
    		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    		int w = wm.getDefaultDisplay().getWidth();
    		DisplayMetrics met = new DisplayMetrics();
    		wm.getDefaultDisplay().getMetrics(met);
    		dens = met.density;
    		System.out.println(w+", "+dens);
    		rect.left=(int)(rect.left*dens);
    		rect.right=(int)(rect.right*dens);
    		rect.top=(int)(rect.top*dens);
    		rect.bottom=(int)(rect.bottom*dens);
		    	montana=getResources().getDrawable(R.drawable.montana);
		    	System.out.println("SMOL");
		}
        if (montana2 == null)
    		montana2=getResources().getDrawable(R.drawable.montana2);
        if (csep == null)
	    	csep=getResources().getDrawable(R.drawable.csep);
        if (bellIcons == null) {
        	bellIcons = new Drawable[3];
        	bellIcons[0]=getResources().getDrawable(R.drawable.bel2);
        	bellIcons[1]=getResources().getDrawable(R.drawable.bel);
        	bellIcons[2]=getResources().getDrawable(R.drawable.bel3);
        }

		// All tasks of this view share this single timer thread, so a task that loops delays the
		// one-second tick.
		tim = new Timer("Montana");
		TimerTask ta = new TimerTask() {
			public void run() {
				// post moves the redraw onto the UI thread, since the timer task runs on its own
				// thread.
				Montana.this.post(new Runnable() {
					public void run() {
						Montana.this.odrysuj();
					}
				});
			}
		};
		tim.schedule(ta, 1000, 1000);
		// Reschedules both alarms from the static fields as they currently stand.
		updateAlarm();
		updateAlarmH();
		// 9 sp converted to pixels, so the weekday labels follow the user's font scale.
		fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9, getResources().getDisplayMetrics());
	    paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setTextSize(fontSize);
	}
	/**
	 * Cancels the daily alarm, then schedules it again for the next alarm_h:alarm_m when alarm_on
	 * is 1. The PendingIntent used to cancel only needs to match by action and component, because
	 * extras do not count when intents are matched.
	 */
	public void updateAlarm() {
		Intent alarmIntent = new Intent(getContext(), Reciver.class);
		alarmIntent.setAction("pl.mb.montana.sound");
		PendingIntent sender =
				PendingIntent.getBroadcast(getContext(), 0, alarmIntent, 
						PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am =
			(AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		if (alarm_on == 1) {
			alarmIntent = new Intent(getContext(), Reciver.class);
			alarmIntent.setAction("pl.mb.montana.sound");
			
			alarmIntent.putExtra("pl.mb.montana.sound", sound);
			// FLAG_UPDATE_CURRENT replaces the stored extra, so the broadcast carries the current
			// sound.
			sender =
					PendingIntent.getBroadcast(getContext(), 0, alarmIntent, 
							PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			
			Calendar cal = Calendar.getInstance();
	    	Calendar calendar = Calendar.getInstance();
	    	calendar.set(Calendar.HOUR_OF_DAY, alarm_h);
	    	calendar.set(Calendar.MINUTE, alarm_m);
	    	calendar.set(Calendar.SECOND, 0);
	    	// Example: at 22:10 with the alarm at 07:30, today's 07:30 has passed, so the first
	    	// trigger is tomorrow at 07:30.
	    	if (calendar.before(cal)) {
	    		calendar.add(Calendar.DATE, 1);
	    	}
			
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY,
					sender);
		}
	}
	
	/**
	 * Cancels both hourly actions, since either one could be scheduled, then schedules the one
	 * that alarm_on_h selects. The daily alarm also uses request code 0, and the different actions
	 * keep these PendingIntents apart from it.
	 */
	public void updateAlarmH() {
		Intent aIntent = new Intent(getContext(), Reciver.class);
		aIntent.setAction("pl.mb.montana.soundh0");
		PendingIntent sender =
					PendingIntent.getBroadcast(getContext(), 0, aIntent, 
							PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am =
			(AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		// The same Intent is reused with the other action to build the second PendingIntent to
		// cancel.
		aIntent.setAction("pl.mb.montana.soundh1");
		sender =
				PendingIntent.getBroadcast(getContext(), 0, aIntent, 
						PendingIntent.FLAG_IMMUTABLE);
		am.cancel(sender);
		if (alarm_on_h > 0) {
			System.out.println("ALARM_ON_H: "+alarm_on_h);
			Intent alarmIntent = new Intent(getContext(), Reciver.class);
			if (alarm_on_h == 1)
				alarmIntent.setAction("pl.mb.montana.soundh0");
			else
				alarmIntent.setAction("pl.mb.montana.soundh1");
			sender =
					PendingIntent.getBroadcast(getContext(), 0, alarmIntent, 
							PendingIntent.FLAG_IMMUTABLE);
			
			Calendar cal = Calendar.getInstance();
	    	// Rounds down to the hour and adds one: at 14:37:12 the first chime is set for
	    	// 15:00:00.000, and it repeats every hour after that.
	    	Calendar calendar = Calendar.getInstance();
	    	calendar.set(Calendar.MINUTE, 0);
	    	calendar.set(Calendar.SECOND, 0);
	    	calendar.set(Calendar.MILLISECOND, 0);
	    	calendar.add(Calendar.HOUR_OF_DAY, 1);
			
			am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
			AlarmManager.INTERVAL_HOUR, sender);
			
			System.out.println("SET HOUER SOUND: "+calendar.get(Calendar.HOUR_OF_DAY)+":"+calendar.get(Calendar.MINUTE)+":"+calendar.get(Calendar.SECOND)+". "+alarm_on_h);
		}
	}
	/**
	 * Defaults are 0, 0, 0 and 1. show_news becomes true whenever the stored version differs from
	 * R.string.ver, and that includes the case where no version has been stored yet.
	 */
	public static void loadPreference(Context cont, SharedPreferences p) {
		alarm_h = p.getInt("alarm_h", 0);
    	alarm_m = p.getInt("alarm_m", 0);
    	alarm_on = p.getInt("alarm_on", 0);
    	alarm_on_h = p.getInt("alarm_on_h", 1);
		String v = p.getString("ver", "");
		String vv = cont.getResources().getString(R.string.ver);
		show_news = !v.equals(vv);
	}
	/**
	 * commit writes synchronously; storing the current version makes the next loadPreference leave
	 * show_news false.
	 */
	public static void savePreference(Context cont, SharedPreferences p) {
    	SharedPreferences.Editor ee = p.edit();
        ee.putInt("alarm_h", alarm_h);
        ee.putInt("alarm_m", alarm_m);
    	ee.putInt("alarm_on", alarm_on);
    	ee.putInt("alarm_on_h", alarm_on_h);
    	String vv = cont.getResources().getString(R.string.ver);
		ee.putString("ver", vv);
        ee.commit();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always 320x480 design units scaled by density, ignoring the parent's constraints; at
		// density 1.5 that gives 480x720 pixels.
		setMeasuredDimension((int)(320*dens), (int)(480*dens));
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
	    Paint p = new Paint();
        p.setColor(Color.BLUE);
	    canvas.drawRect(0, 0, getWidth(), getHeight(), p);
        
	    Calendar cal = Calendar.getInstance();
	    
		if (tryb == TRYB_TIME) {
	    	drawManta(canvas, cal.get(Calendar.HOUR_OF_DAY), 
	    			cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	    } else if (tryb == TRYB_DATE) {
	    	// Calendar.MONTH counts from 0, hence the +1; the third pair shows 00.
	    	drawManta(canvas, cal.get(Calendar.DAY_OF_MONTH), 
	    			cal.get(Calendar.MONTH)+1, 0);
	    	// licz starts at 3, so the date stays up for three redraws, about three timer ticks
	    	// unless taps cause extra draws.
	    	if (--licz == 0)
	    		tryb = TRYB_TIME;
	    } else if (tryb == TRYB_STOPER) {
	    	if (c1 == null)
	    		drawManta(canvas, 0, 0, 0);
	    	else {
	    		Calendar cc2;
	    		if (c2 != null)
	    			cc2 = (Calendar)c2.clone();
	    		else
	    			cc2 = null;
	    		
	    		long d1 = c1.getTimeInMillis();
	    		// While the stopwatch runs (c2 null) the elapsed time is measured up to now; once
	    		// it is stopped, up to c2.
	    		long d2 = (cc2 == null) ? Calendar.getInstance().getTimeInMillis() : 
	    			cc2.getTimeInMillis();
	    		
	    		// below an hour: minutes, seconds, hundredths; above: hours, minutes, seconds
	    		int min, sec, milisec;
	    		// Under an hour, 75345 ms gives 1 min, 15 s and 345 ms, shown as 01:15 34. Over an
	    		// hour, 3725000 ms gives 1 h, 2 min, 5 s, shown as 01:02 05, with min, sec and
	    		// milisec then holding hours, minutes and seconds.
	    		long czas = d2-d1;
    			min = (int) (czas/(3600.0*1000.0D));
	    		if (min > 0) {
	    			czas = czas-(min * 3600 * 1000);
    				sec = (int) (czas/(60.0*1000.0D));
	    			milisec = (int)(czas-(sec * 60 * 1000));
	    			milisec = (int) (milisec/(1000.0D));
	    		} else {
	    			min = (int) (czas/(60.0*1000.0D));
	    			czas = czas-(min * 60 * 1000);
	    			sec = (int) (czas/(1000.0D));
	    			milisec = (int)(czas-(sec * 1000));
	    			milisec = (int) (milisec/(10.0D));
	    		}
	    		
		    	drawManta(canvas, min, sec, milisec);
	    	}
	    } else if (tryb == TRYB_ALARM_SHOW) {
	    	// -1 hides the seconds pair.
	    	drawManta(canvas, alarm_h, alarm_m, -1);	    	
	    	if (--licz == 0)
	    		tryb = TRYB_TIME;
	    } else if (tryb == TRYB_ALARM_SET) {
	    	drawManta(canvas, alarm_h, alarm_m, -1);
	    }
	}
	/**
	 * Maps design coordinates to pixels by density; at density 1 they pass through unchanged.
	 */
	public static void setDrawable(Drawable d, int x, int y, int x1, int y1) {
		if (dens == 1.0f)
			d.setBounds(x, y, x1, y1);
		else
			d.setBounds((int)(x*dens), (int)(y*dens),
				(int)(x1*dens), (int)(y1*dens));
	}
	/**
	 * Draws three two-digit pairs. c1 and c2 must lie in 0..99 so that each digit index falls in
	 * 0..9, and a c3 of -1 leaves the small third pair out.
	 */
	public void drawManta(Canvas canvas, int c1, int c2, int c3) {
	    setDrawable(montana, 0, 0, 320, 480);
	    montana.draw(canvas);
	    
	    if (light) {
	    	setDrawable(montana2, 82, 201, 232, 268);
		    montana2.draw(canvas);
	    }

	    // At density 1 the first pair spans 105-122 and 124-141, the separator 139-156, the second
	    // pair 154-173 and 175-192, and the small pair 194-218, set 7 lower; liczbaX is the gap
	    // between digits.
	    int x = (int)(105*dens), y = (int)(228*dens), 
	    	dx = (int)(17*dens), dy = (int)(28*dens),
	    	s1x = (int)(12*dens), s1y = (int)(20*dens),
	    	liczbaX = 2, s1ys = (int)(7*dens);

	    if (tryb_alarm != TRYB_ALARM_H || alarm_set_show) {
	    	int tens = (int)Math.floor(c1/10.0D);
	    	
		    digitIcons[tens].setBounds(x, y, x+dx, y+dy);
		    digitIcons[tens].draw(canvas);

		    int units = c1-tens*10;
		    digitIcons[units].setBounds(x+dx+liczbaX, y, x+dx+dx+liczbaX, y+dy);
		    digitIcons[units].draw(canvas);
	    }
		csep.setBounds(x+dx*2, y, x+dx*3, y+dy);
	    csep.draw(canvas);
	    if (tryb_alarm != TRYB_ALARM_M || alarm_set_show) {
	    	int tens = (int)Math.floor(c2/10.0D);
	    	
		    digitIcons[tens].setBounds(x+dx*3-liczbaX, y, x+dx*4, y+dy);
		    digitIcons[tens].draw(canvas);
	    	
		    int units = c2-tens*10;
		    digitIcons[units].setBounds(x+dx*4+liczbaX, y, x+dx*5+liczbaX, y+dy);
		    digitIcons[units].draw(canvas);
	    }
	    if (c3 > -1) {
	    	int tens = (int)Math.floor(c3/10.0D);
	    	
		    digitIcons[tens].setBounds(x+dx*5+4, y+s1ys, x+dx*5+4+s1x, y+s1ys+s1y);
		    digitIcons[tens].draw(canvas);
	    	
		    int units = c3-tens*10;
		    digitIcons[units].setBounds(x+dx*5+4+s1x, y+s1ys, x+dx*5+4+s1x*2, y+s1ys+s1y);
		    digitIcons[units].draw(canvas);
	    }

		paint.setColor(Color.rgb(147, 147, 147));
	    Calendar cal = Calendar.getInstance();
		// On a Wednesday DAY_OF_WEEK is 4, so pos is 3 and "WE" is drawn again in black at x 146
		// design units, over its grey copy.
		int pos = cal.get(Calendar.DAY_OF_WEEK)-1;
	    for (int i=0; i<dni.length; i++)
	    	canvas.drawText(dni[i], (int)((17*i*dens)+95*dens), (int)(222*dens), paint);
		// Black stays on paint, so the DATE label below is black as well.
		paint.setColor(Color.BLACK);
	    canvas.drawText(dni[pos], (int)((17*pos*dens)+95*dens), (int)(222*dens), paint);
	    
	    if (tryb == TRYB_DATE) {
		    canvas.drawText("DATE", (int)(195*dens), (int)(232*dens), paint);
	    }
	    if (tryb_alarm != TRYB_ALARM_O || alarm_set_show) {
		    // In the alarm modes the bell shows the daily switch alarm_on; in every other mode it
		    // shows the hourly setting alarm_on_h.
		    if (tryb == TRYB_ALARM_SHOW || tryb == TRYB_ALARM_SET)
		    	setDrawable(bellIcons[alarm_on], 212, 212, 222, 222);
		    else
		    	setDrawable(bellIcons[alarm_on_h], 212, 212, 222, 222);
		    
		    if (tryb == TRYB_ALARM_SHOW || tryb == TRYB_ALARM_SET)
	    		bellIcons[alarm_on].draw(canvas);
		    else
		    	bellIcons[alarm_on_h].draw(canvas);
	    }
	}
	
	/**
	 * Stops and releases both players first, so a new click never overlaps an old sound; with
	 * false it only stops what is playing.
	 */
	public void playKlik(boolean fast) {
		if (mp2 != null) {
	    	if (mp2.isPlaying())
	    		mp2.stop();
	    	mp2.release();
	    	mp2 = null;
		}
		if (mp != null) {
	    	if (mp.isPlaying())
	    		mp.stop();
	    	mp.release();
	    	mp = null;
		}
	    if (fast) {
	    	mp = MediaPlayer.create(getContext(), R.raw.pik);
	    	// MediaPlayer.create returns null when it cannot build a player, hence the check.
	    	if (mp != null)
	    		mp.start();
	    }
	}
	
	public void playKlik2() {
		playKlik(false);
	    mp = MediaPlayer.create(getContext(), R.raw.h);
	    if (mp != null)
	    	mp.start();
	}
	
	/**
	 * Loops on the timer thread, redrawing every 10 ms so the hundredths advance, until a tap sets
	 * c2 or c1 is cleared; while it loops, the one-second tick waits.
	 */
	public void stoperTime() {
		TimerTask ta = new TimerTask() {
			public void run() {
				while (c2==null && c1!=null) {
					Montana.this.post(new Runnable() {
						public void run() {
							Montana.this.odrysuj();
						}
					});
				    try {
						Thread.sleep(10);
					} catch (Exception e) {}
				}
				if (tim != null)
					tim.purge();
			}
		};
		tim.schedule(ta, 10);
	}
	
	public void alarmTime() {
		TimerTask ta = new TimerTask() {
			public void run() {
				// Toggles alarm_set_show every 200 ms for as long as the alarm is being edited,
				// which makes the field being edited blink. Like the stopwatch loop, it occupies
				// the Timer thread until tryb changes or release() clears tim.
				while (tryb == TRYB_ALARM_SET && tim != null) {
					Montana.this.post(new Runnable() {
						public void run() {
							alarm_set_show = !alarm_set_show;
							Montana.this.odrysuj();
						}
					});
				    try {
						Thread.sleep(200);
					} catch (Exception e) {}
				}
				if (tim != null)
					tim.purge();
			}
		};
		tim.schedule(ta, 200);
	}
	
	/**
	 * Acts only on ACTION_UP, and returns true for every event, since consuming ACTION_DOWN is
	 * what delivers the later ACTION_UP. There are four zones in design units: left x 20-90 and
	 * right x 220-290, top y 170-240 and bottom y 240-320. The bounds are exclusive, so a tap at
	 * exactly y 240 matches no zone.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			
			int x1_m = (int)(90*dens), y1_g = (int)(170*dens), y1_d = (int)(240*dens);
			int x1_m2 = (int)(220*dens), x1_m2_d = (int)(290*dens), y1_g2 = (int)(240*dens), y1_d2 = (int)(320*dens);

			if (event.getX() > (int)(20*dens) && event.getY() > y1_g && event.getX() < x1_m && event.getY() < y1_d) {
				
				playKlik(false);
				light=!light;
				Montana.this.odrysuj();
			} else if (event.getX() > x1_m2 && event.getY() > y1_g && event.getX() < x1_m2_d && event.getY() < y1_d) {
				// In the top-right zone, time mode shows the date, stopwatch mode starts or stops,
				// alarm edit increments, and other modes do nothing.
				if (tryb == TRYB_TIME) {
					tryb = TRYB_DATE;
					licz = 3;
					Montana.this.odrysuj();
					playKlik(false);
				} else if (tryb == TRYB_STOPER) {
					// The first press stores the start and launches the fast loop. Later presses
					// store c2 as the stop instant, which ends the loop; a further press moves c2
					// to the new instant, still measured from c1.
					if (c1 == null) {
						c1 = Calendar.getInstance();
						stoperTime();
					} else
						c2 = Calendar.getInstance();
					Montana.this.odrysuj();
					playKlik(true);
				} else if (tryb == TRYB_ALARM_SET) {
					if (tryb_alarm == TRYB_ALARM_H) {
						// The hour wraps from 23 to 0 and the minute from 59 to 0; in the O field
						// the daily switch flips instead.
						alarm_h++;
						if (alarm_h > 23)
							alarm_h = 0;
					} else if (tryb_alarm == TRYB_ALARM_M) {
						alarm_m++;
						if (alarm_m > 59)
							alarm_m = 0;
					} else if (alarm_on == 1)
						alarm_on = 0;
					else
						alarm_on = 1;
					playKlik(false);
				}
			} else if (event.getX() > (int)(20*dens) && event.getY() > y1_g2 && event.getX() < x1_m && event.getY() < y1_d2) {
				playKlik(false);
				// In the bottom-left zone, time mode goes to the stopwatch, alarm edit steps H, M,
				// O and then exits, date mode cycles the hourly chime, and any other mode returns
				// to time.
				if (tryb == TRYB_TIME) {
					tryb = TRYB_STOPER;
					Montana.this.odrysuj();
				} else if (tryb == TRYB_ALARM_SET) {
					if (tryb_alarm == TRYB_ALARM_H)
						tryb_alarm = TRYB_ALARM_M;
					else if (tryb_alarm == TRYB_ALARM_M)
						tryb_alarm = TRYB_ALARM_O;
					else {
						// Only leaving the last field reschedules the daily alarm. Setting
						// tryb_alarm to 0 keeps every field drawn, whatever value the blink left
						// in alarm_set_show.
						tryb_alarm = 0;
						tryb = TRYB_TIME;
						updateAlarm();
					}
					Montana.this.odrysuj();
				} else if (tryb == TRYB_DATE) {
					// Cycles 1, 2, 0, 1; a nonzero value starts Pik with the matching soundh
					// action before the hourly alarm is rescheduled.
					alarm_on_h++;
					if (alarm_on_h > 2)
						alarm_on_h = 0;
					odrysuj();
					if (alarm_on_h > 0) {
						Intent servIntent = new Intent(getContext(), Pik.class);
						servIntent.setAction("pl.mb.montana.soundh"+(alarm_on_h-1));
						getContext().startService(servIntent);
					}
					updateAlarmH();

				} else {
					// Leaving the stopwatch keeps c1 and c2, so a running stopwatch keeps its loop
					// and its time until it is shown again.
					tryb = TRYB_TIME;
					tryb_alarm = 0;
					Montana.this.odrysuj();
				}
			} else if (event.getX() > x1_m2 && event.getY() > y1_g2 && event.getX() < x1_m2_d && event.getY() < y1_d2) {
				
				if (tryb == TRYB_STOPER) {
					// Clearing both resets the display to 00:00 00 and ends a running refresh
					// loop.
					c1 = null;
					c2 = null;
					Montana.this.odrysuj();
					playKlik(true);
				} else if (tryb == TRYB_DATE) {
					playKlik(false);
					
				    if (mp2 != null) {
				    	if (mp2.isPlaying())
				    		mp2.stop();
				    	mp2.release();
				    	mp2 = null;
				    }
				    // Plays sounds[sound], then advances the index; with seven samples, index 6
				    // wraps to 0.
				    mp2 = MediaPlayer.create(getContext(), sounds[sound]);
				    mp2.start();
					sound++;
					if (sound > sound_max_max-1)
						sound = 0;
				} else if (tryb == TRYB_TIME) {
					// Shows the alarm for three redraws; a second tap while it is up starts
					// editing at the hour field.
					tryb = TRYB_ALARM_SHOW;
					licz = 3;
					Montana.this.odrysuj();
					playKlik(false);
				} else if (tryb == TRYB_ALARM_SHOW) {
					tryb = TRYB_ALARM_SET;
					tryb_alarm = TRYB_ALARM_H;
					this.odrysuj();
					alarmTime();
					playKlik(false);
				} else if (tryb == TRYB_ALARM_SET) {
					if (tryb_alarm == TRYB_ALARM_H) {
						// Decrementing wraps the other way: hour 0 goes to 23 and minute 0 to 59.
						alarm_h--;
						if (alarm_h < 0)
							alarm_h = 23;
					} else if (tryb_alarm == TRYB_ALARM_M) {
						alarm_m--;
						if (alarm_m < 0)
							alarm_m = 59;
					} else if (alarm_on == 1)
						alarm_on = 0;
					else
						alarm_on = 1;
					playKlik(false);
				}
			}
		}	
		return true;
	}
	public void odrysuj() {
		// Marks only the digit window as dirty; the weekday labels and the bell also lie inside
		// rect.
		invalidate(rect);
    }
	/**
	 * Call it once, when the view is done: clearing c1 and nulling tim end the stopwatch and blink
	 * loops, both players are released, and the cancelled timer is left null.
	 */
	public void release() {
		c1 = null;
		c2 = null;
	    if (mp2 != null) {
	    	if (mp2.isPlaying())
	    		mp2.stop();
	    	mp2.release();
	    	mp2 = null;
	    }
	    if (mp != null) {
	    	if (mp.isPlaying())
	    		mp.stop();
	    	mp.release();
	    	mp = null;
	    }
		tim.purge();
		tim.cancel();
		tim=null;
	}
}
