/*
 * Draws a digital-watch face into a bitmap and pushes it to home-screen widgets, with four buttons
 * that switch among time, date, stopwatch and alarm modes. All state is static: the mode fields,
 * alarm settings, stopwatch start and stop times and the shared drawables are read by
 * updateMontana and drawManta and changed by Serv.onStartCommand when a button's PendingIntent
 * reaches the service. Serv is a foreground service whose own thread redraws each non-null Info
 * every speed milliseconds, so a mode change shows on the next tick. The provider callbacks
 * enqueue MontanaWork, restore or save the hourly-chime setting, and on disable release the
 * players and stop the service.
 */
package pl.mb.montana;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.Calendar;

/**
 * The provider callbacks only start work, load or save settings and tear down; all drawing is done
 * by the static methods, which Serv's thread calls.
 */
public class MontanaWidget extends AppWidgetProvider {

    /**
     * Display modes held in tryb; TIME is the resting mode that DATE and ALARM_SHOW fall back to
     * when licz runs out, and ALARM_SET lasts until button 3 leaves it.
     */
    public static final int TRYB_TIME = 1;
    public static final int TRYB_DATE = 2;
    public static final int TRYB_STOPER = 3;
    public static final int TRYB_ALARM_SHOW =  4;
    public static final int TRYB_ALARM_SET  =  5;
    /**
     * Values of tryb_alarm naming the alarm field being edited in TRYB_ALARM_SET: hours, minutes
     * or the on/off bell; 0 means none, so every field draws steadily.
     */
    public static final int TRYB_ALARM_H    =  100;
    public static final int TRYB_ALARM_M    =  101;
    public static final int TRYB_ALARM_O    =  102;

    /**
     * Channel id for the foreground notification; createChanel creates the channel under this id.
     */
    private static final String chanel_ID = "pl.mb.montana.service";

	/**
	 * Drawing state for one widget size. densProp 1 selects the MontanaWidget33 layout and any
	 * other value MontanaWidget22; dens is the display density times densProp, and bmp and canvas
	 * stay null until the first updateMontana call for this Info builds them.
	 */
	class Info{
		public float dens = 0;
		public float densProp;
		public float fs;
		public Bitmap bmp = null;
		public Canvas canvas = null;
	}

 
    /**
     * Day labels indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0.
     */
    static final String[] dni = {
        "SU",  "MO", "TU", "WE", "TH", "FR", "SA"
    };
    public static int tryb = TRYB_TIME;
    /**
     * Redraws left before DATE or ALARM_SHOW returns to TIME; set to 3 on entry. Each
     * updateMontana call decrements it, so with both widget sizes present it falls by two per
     * tick.
     */
    public static int licz = 0;
    /**
     * Selects montana2 instead of montana as the background; flipped by button 1.
     */
    public static boolean light = false;

    /**
     * Index into sounds of the next clip played in date mode; advanced after each play and wrapped
     * at sound_max.
     */
    private static int sound = 0;
    public static final int[] sounds = {
                    R.raw.m1,
                    R.raw.m2,
                    R.raw.m3,
                    R.raw.m4
        };
    public static final int sound_max_max = sounds.length;
    /**
     * How many entries of sounds are cycled through; starts at the full array length.
     */
    public static int sound_max = sound_max_max;
    

    /**
     * Alarm time, hours kept in 0..23 and minutes in 0..59 by wrapping whenever they are stepped
     * up or down.
     */
    private static int alarm_h=0;
    private static int alarm_m=0;
    private static int tryb_alarm=0;
    /**
     * Blink phase, flipped every loop tick while setting the alarm; when false, the field named by
     * tryb_alarm is left undrawn.
     */
    private static boolean alarm_set_show = true;
    /**
     * Bell index shown in the alarm modes, 0 or 1, toggled from the on/off field.
     */
    private static int alarm_on = 0;
    /**
     * Hourly chime setting 0..2, used as the bell index outside the alarm modes and by
     * updateAlarmH: 1 schedules soundh0, 2 soundh1, 0 nothing. saveProperties stores it.
     */
    private static int alarm_on_h = 0;

    private static boolean show_info = false;

    /**
     * Loaded once, on the first bitmap setup, and shared by both Infos because the fields are
     * static.
     */
    private static Drawable[] digits;
    private static Drawable csep;
    private static Drawable montana;
    private static Drawable montana2;

    private static Drawable[] alarmBells;

    /**
     * mp plays the short beep and mp2 the longer clips; playKlik stops and releases both before
     * any new sound starts.
     */
    static MediaPlayer mp = null;
    static MediaPlayer mp2 = null;

    /**
     * The widgets the service loop redraws; either may be null and is then skipped.
     */
    protected static Info info22;
    protected static Info info33;

    /**
     * Stopwatch start and stop times: c1 null means not started, c2 null means still running.
     */
    public static Calendar c1 = null;
    public static Calendar c2 = null;
    
    /**
     * Sleep between loop redraws in ms: 1000 normally, 50 while the stopwatch runs, 200 while
     * setting the alarm.
     */
    public static int speed = 1000; 
    
    public static float dens = 0;
    public static float densProp = 1;
    
    /**
     * Wall time of the last push to the widgets; onUpdate compares against it.
     */
    public static long lastUpdate = 0;
    
    
    /**
     * Builds fresh RemoteViews for one widget size, draws the current mode into that Info's bitmap
     * and pushes it to every instance of the matching provider. Digit values must stay under 100,
     * since drawManta indexes digits by their tens.
     */
    public static void updateMontana(Context  context , Info i) {

    	ComponentName compName ;
    	RemoteViews remoteViews ;
    	
    	if( i.densProp == 1){
    		compName = new ComponentName(context, MontanaWidget33.class);
    		remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.main_w);
    	}else{
    		compName = new ComponentName(context, MontanaWidget22.class);
    		remoteViews = new RemoteViews(context.getPackageName(),
    		    R.layout.main_w22);
    	}

        // First call for this Info: size its bitmap and label font and load the shared drawables;
        // later calls reuse all of them.
        if (i.bmp == null) {

	        final WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        final DisplayMetrics m = new DisplayMetrics(); 
	        w.getDefaultDisplay().getMetrics(m);
	        // Example: density 2.0 with densProp 1 gives dens 2.0, so the 150 by 67 bitmap below
	        // is 300 by 134 pixels.
	        i.dens = m.density * i.densProp;
	        System.out.println("DPI: " + dens);

	        i.bmp = Bitmap.createBitmap((int)(150*i.dens), (int)(67*i.dens), Bitmap.Config.RGB_565);   
	        i.canvas = new Canvas(i.bmp); 
	        
	        // Label size in pixels: 8 sp for the larger widget, 6 sp for the smaller one.
	        i.fs = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 
	        	  i.densProp == 1? 8:6, context.getResources().getDisplayMetrics()); 

	        
	        if( digits == null){
	        	digits = new Drawable[10];
	        	digits[0] = context.getResources().getDrawable(R.drawable.c0);
	        	digits[1] = context.getResources().getDrawable(R.drawable.c1);
	        	digits[2] = context.getResources().getDrawable(R.drawable.c2);
	        	digits[3] = context.getResources().getDrawable(R.drawable.c3);
	        	digits[4] = context.getResources().getDrawable(R.drawable.c4);
	        	digits[5] = context.getResources().getDrawable(R.drawable.c5);
	        	digits[6] = context.getResources().getDrawable(R.drawable.c6);
	        	digits[7] = context.getResources().getDrawable(R.drawable.c7);
	        	digits[8] = context.getResources().getDrawable(R.drawable.c8);
	        	digits[9] = context.getResources().getDrawable(R.drawable.c9);
	        }
	        if( montana == null){
	            final int width = w.getDefaultDisplay().getWidth();
	        	System.out.println("" + width);
	            montana = context.getResources().getDrawable(R.drawable.m5);
	        }
	        if( montana2 == null){
                montana2 = context.getResources().getDrawable(R.drawable.montana2);
	        }	        
	        if( csep == null){
                csep = context.getResources().getDrawable(R.drawable.csep);
	        }
	        if( alarmBells == null){
                alarmBells = new Drawable[3];
                alarmBells[0] = context.getResources().getDrawable(R.drawable.bel2);
                alarmBells[1] = context.getResources().getDrawable(R.drawable.bel);
                alarmBells[2] = context.getResources().getDrawable(R.drawable.bel3);
	        }
	        
            Intent activeIntent = new Intent(context, Serv.class);
            activeIntent.setAction("pl.mb.montana_1");
            PendingIntent pendingIntent = PendingIntent.getService(
            			context, 0, activeIntent, 
            			PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.imageButton1, pendingIntent);
            //
            activeIntent = new Intent(context, Serv.class);
            activeIntent.setAction("pl.mb.montana_2");
            pendingIntent = PendingIntent.getService(
            		context, 0, activeIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.imageButton3, pendingIntent);
            //
            activeIntent = new Intent(context, Serv.class);
            activeIntent.setAction("pl.mb.montana_3");
            pendingIntent = PendingIntent.getService(
            		context, 0, activeIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.imageButton7, pendingIntent);

            //
            activeIntent = new Intent(context, Serv.class);
            activeIntent.setAction("pl.mb.montana_4");
            pendingIntent = PendingIntent.getService(
            		context, 0, activeIntent, PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.imageButton9, pendingIntent);
            
         }
        
        final Calendar c = Calendar.getInstance();
        if(tryb == TRYB_TIME){
        	drawManta(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), i);

        } else if(tryb == TRYB_DATE){
        	
        	// Day then month, with 1 added because Calendar months start at 0; the seconds pair
        	// shows 00.
        	drawManta(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH)+1, 0, i);
        	// With licz at 3, the date stays for three redraws before time returns.
        	if (--licz == 0){
        		tryb = TRYB_TIME;
        	}
        	
        }else if(tryb == TRYB_STOPER){
            if(c1 == null){
            	// Not started yet, so the face shows 00:00 00.
            	drawManta(0, 0, 0, i);
            }else{
            	Calendar end = null;
            	// Stopped: measure up to the stop time; running: up to now. Cloning leaves c2
            	// itself unchanged.
            	if (c2 != null){
            		end =(Calendar)c2.clone();
            	}
            	if(end == null) end = Calendar.getInstance();
            	long tt = end.getTimeInMillis() - c1.getTimeInMillis();
            	// One hour or more shows hours, minutes and seconds; under an hour the three pairs
            	// shift to minutes, seconds and hundredths.
            	long h = (long)((tt / 1000.0 / 60.0 / 60.0));
            	long m;
            	long s;
            	// Example: 3,725,000 ms gives h 1, leaving 125,000; m 2, leaving 5,000; s 5, shown
            	// as 01:02 05.
            	if( h > 0 ){
               		tt = tt - h*1000*60*60;
            		m = (long)(tt / 1000.0 / 60.0);
               		tt = tt - m*1000*60;
            		s = (long)(tt / 1000.0 );
            	}else{
            		// under an hour: minutes, seconds and hundredths
            		h = (int)((tt / 1000.0 / 60.0));
               		// Example: 125,340 ms gives 2 minutes, leaving 5,340; 5 seconds, leaving 340;
               		// 34 hundredths, shown as 02:05 34.
               		tt = tt - h*1000*60;
            		m = (int)(tt / 1000.0 );
               		tt = tt - m*1000;
            		s = (int)(tt / 10.0);
            	}
        	drawManta((int)h, (int)m, (int)s, i);
            }
        }else if(tryb == TRYB_ALARM_SHOW){
        	// Seconds of -1 leave the small pair blank; this display also lasts licz redraws, like
        	// the date.
        	drawManta(alarm_h, alarm_m, -1, i);
        	if (--licz == 0){
        		tryb = TRYB_TIME;
        	}
        }else if(tryb == TRYB_ALARM_SET){
        	drawManta(alarm_h, alarm_m, -1, i);
        }
        

        

        // Puts the finished bitmap into the face view.
        remoteViews.setImageViewBitmap(R.id.imageButton5, i.bmp);

        
        //
        Intent activeIntent = new Intent(context, Serv.class);
        // Each button sends Serv its own action; since the actions differ, these PendingIntents
        // stay separate even though all use request code 0.
        activeIntent.setAction("pl.mb.montana_1");
        PendingIntent pendingIntent = PendingIntent .getService(
        		context, 0, activeIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.imageButton1, pendingIntent);
        //
        activeIntent = new Intent(context, Serv.class);
        activeIntent.setAction("pl.mb.montana_2");
        pendingIntent = PendingIntent .getService(
        		context, 0, activeIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.imageButton3, pendingIntent);
        //
        activeIntent = new Intent(context, Serv.class);
        activeIntent.setAction("pl.mb.montana_3");
        pendingIntent = PendingIntent .getService(
        		context, 0, activeIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.imageButton7, pendingIntent);
        //
        activeIntent = new Intent(context, Serv.class);
        activeIntent.setAction("pl.mb.montana_4");
        pendingIntent = PendingIntent .getService(
        		context, 0, activeIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.imageButton9, pendingIntent);
        //
        activeIntent = new Intent(context, Serv.class);
        activeIntent.setAction("pl.mb.montana_0");
        pendingIntent = PendingIntent .getService(
        		context, 0, activeIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.imageButton2, pendingIntent);
        //
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Replaces the views of every instance of the chosen provider in one call.
        appWidgetManager.updateAppWidget(compName, remoteViews);
        
        lastUpdate = System.currentTimeMillis();
        
    }

    /**
     * Paints the background, pair h0, separator, pair m0, the small pair s0 unless it is -1, the
     * weekday row and a bell onto i.canvas. Positions are in units of a 150 by 67 face, scaled by
     * setDrawable; each value must be 0..99 because its tens digit indexes digits.
     */
    public static void drawManta(int h0,int m0,int s0, Info i) {
    	
    	// Background first, so every later layer paints over it.
    	if( light) setDrawable(i, montana2, 0,0,150,67);
    	else setDrawable(i, montana, 0,0,150,67);
    	
    	if(light) montana2.draw(i.canvas);
    	else montana.draw(i.canvas);
        //
    	if( tryb_alarm != TRYB_ALARM_H || alarm_set_show){
        	int h = h0;
        	// Example: h0 14 gives tens 1, drawn first, then units 4.
        	int n = (int) Math.floor(h / 10.0);
        	setDrawable(i, digits[n], 23,28,40,56);
        	digits[n].draw(i.canvas);
        	h =  h - n * 10;
        	setDrawable(i, digits[h], 42,28,59,56);
        	digits[h].draw(i.canvas);
    	}
    	setDrawable(i, csep, 57,28,74,56);
    	csep.draw(i.canvas);
        //
    	if( tryb_alarm != TRYB_ALARM_M || alarm_set_show){
        	int m = m0;
        	int n = (int) Math.floor(m / 10.0);
        	setDrawable(i, digits[n], 72,28,91,56);
        	digits[n].draw(i.canvas);
        	m = m - n * 10;
        	setDrawable(i, digits[m], 93,28,110,56);
        	digits[m].draw(i.canvas);
    	}
      //
    	if(s0 > -1){
        	int s = s0;
        	int n = (int) Math.floor(s / 10.0);
            setDrawable(i, digits[n], 112,35,124,55);
            digits[n].draw(i.canvas);
            s = s - n * 10;
            setDrawable(i, digits[s], 124,35,136,55);
            digits[s].draw(i.canvas);
    	}
        //
       Paint pp = new Paint();
       pp.setColor(Color.rgb(51, 51, 51));
       pp.setTextSize(i.fs);
       
        final Calendar c = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so dw falls in 0..6.
        final int dw = c.get(Calendar.DAY_OF_WEEK)-1;

        pp.setColor(Color.rgb(147, 147, 147));
	   	// All days are drawn grey, then today's label is drawn again in black at the same spot;
	   	// labels sit 17 units apart starting at x 15 (larger) or 13 (smaller).
	   	for (int n = 0; n < dni.length; n++) {
	        if(i.densProp == 1){
		         i.canvas.drawText(dni[n], i.dens * 15 + n*17* i.dens, i.dens * 20, pp);
	        }else{
		         i.canvas.drawText(dni[n], i.dens * 13 + n*17* i.dens, i.dens * 20, pp);
	        }
	   	}
        pp.setColor(Color.BLACK);
        if(i.densProp == 1){
	         i.canvas.drawText(dni[dw], i.dens * 15 + dw*17* i.dens, i.dens * 20, pp);
        }else{
	         i.canvas.drawText(dni[dw], i.dens * 13 + dw*17* i.dens, i.dens * 20, pp);
        }
        //
    	if( tryb_alarm != TRYB_ALARM_O || alarm_set_show){
        	// In the alarm modes the bell shows whether the alarm is on (index 0 or 1); otherwise
        	// it shows the hourly chime setting (0..2).
        	if (tryb == TRYB_ALARM_SHOW || tryb == TRYB_ALARM_SET){

                setDrawable(i, alarmBells[alarm_on], 130,14,140,24);
                alarmBells[alarm_on].draw(i.canvas);
        		
        	}else{
                setDrawable(i, alarmBells[alarm_on_h], 130,14,140,24);
        		alarmBells[alarm_on_h].draw(i.canvas);
        	}
    	}
    	
    }

    /**
     * Converts face units to pixel bounds by multiplying by dens and truncating; at dens exactly 1
     * the units are used as they are. Example: dens 2.0 maps 23,28,40,56 to 46,56,80,112. The
     * drawables are shared, so bounds are set right before each draw.
     */
    public static void setDrawable(Info i, Drawable b, int x1, int y1, int x2, int y2){
        if (i.dens == 1.0) {
            b.setBounds(x1, y1, x2, y2);
        }else{
            b.setBounds((int) (x1 * i.dens), (int) (y1 * i.dens), (int) (x2* i.dens),  (int) (y2 * i.dens));
        	
        }
    	
    }
    
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        System.out.println("START");
            WorkRequest myWork = new OneTimeWorkRequest.Builder(MontanaWork.class)
                            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                            .build();
            WorkManager.getInstance(context).enqueue(myWork);
        loadProperties(context);
    }
    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        System.out.println("WIDGET UPDATE");    
        if(System.currentTimeMillis() - lastUpdate >= 1000){    
                final Data.Builder data = new Data.Builder().putString("action","update");
                WorkRequest myWork = new OneTimeWorkRequest.Builder(MontanaWork.class)
                                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                .setInputData(data.build())
                                .build();
                WorkManager.getInstance(context).enqueue(myWork);
	    }
    }
    
    @Override
    public void onDisabled(Context context) {
        if(mp2 != null){
            if (mp2.isPlaying())
                    mp2.stop();
            mp2.release();
            mp2 = null;
        }
        if(mp != null){
            if (mp.isPlaying())
                    mp.stop();
            mp.release();
            mp = null;
        }
            
            
        System.out.println("STOP");
        context.stopService(new Intent(context, Serv.class));
        saveProperties(context);
        super.onDisabled(context);
    }
    
    /**
     * Foreground service that owns the redraw thread and handles every button action. run is
     * volatile because onDestroy sets it on the main thread while the loop thread reads it.
     */
    public static class Serv extends Service implements Runnable, MediaPlayer.OnErrorListener {
    	private volatile boolean run = true;
    	/**
    	 * Whether the loop redraws; the _off action clears it and _on sets it again.
    	 */
    	private boolean update = true;
    	private ScreanReciver screenReceiver;
    	
		@Override
		public void onCreate() {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                startForeground(1, getNotification(),
                                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
 	           }else{
                startForeground(1, getNotification());
 	           }
			MontanaWidget.speed = 1000;
			System.out.println("START Serv");
		    Thread tt = new Thread(this);
		    tt.start();
		}

		@Override
		public void onDestroy() {
			// The loop ends after its current sleep, up to speed ms later. The screen receiver is
			// let go of now, while the service still holds it; the thread then finds none.
			run = false;
			unregisterScreenReceiver();
			System.out.println("STOP Serv");
			super.onDestroy();
		}

		/**
		 * Called from onDestroy and from the thread's end; the lock and the cleared field make the
		 * second call do nothing.
		 */
		private synchronized void unregisterScreenReceiver() {
			if( screenReceiver != null) getBaseContext().unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}

		@Override
    	public IBinder onBind(Intent arg0) {
    		return null;
    	}
    	
		@Override
		public void run() {
	          
	        try{
	            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	            filter.addAction(Intent.ACTION_SCREEN_OFF);
	            screenReceiver = new ScreanReciver();
	            getBaseContext().registerReceiver(screenReceiver, filter);
	            
	            //
	            while(run){
	            	//
	            	if(update){
	            		if(info22 != null) MontanaWidget.updateMontana(getApplicationContext(), info22);
	            		if(info33 != null) MontanaWidget.updateMontana(getApplicationContext(), info33);
	            	}
	                // blink the edited field while setting the alarm
	            	if(tryb == TRYB_ALARM_SET) alarm_set_show = !alarm_set_show;
	                //
	            	try{
	            		// speed is read again on every pass, so a new value takes effect after the
	            		// current sleep.
	            		Thread.sleep(speed);
	            	}catch(Exception e){
	            		Log.e("Srv", "thread sleep", e);
	            	}
	            }
	    	}catch(Exception e){
	    		Log.e("Srv", "thread", e);
	    	}finally{
	    		unregisterScreenReceiver();
	    	}
	    	stopSelf();
		}

        /**
         * Cancels both hourly chime alarms, then if alarm_on_h is 1 or 2 schedules a repeating
         * RTC_WAKEUP broadcast to Reciver with action soundh0 or soundh1, first at the next full
         * hour and then every hour.
         */
        public void updateAlarmH(){
            
            //remove old alarm
            Intent intent = new Intent(getApplicationContext(), Reciver.class); 
            intent.setAction("pl.mb.montana.soundh0");
            // Cancel matches the target and action, so rebuilding the same intent with request
            // code 0 finds an alarm set earlier.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 
                                        PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            intent.setAction("pl.mb.montana.soundh1");
            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 
                                PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pendingIntent);

            if( alarm_on_h > 0){
            	System.out.println("ALARM_ON_H: " + alarm_on_h);
                intent = new Intent(getApplicationContext(), Reciver.class); 
                if(alarm_on_h == 1){
                    intent.setAction("pl.mb.montana.soundh0");
                }else{
                    intent.setAction("pl.mb.montana.soundh1");
                }
                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 
                                    PendingIntent.FLAG_IMMUTABLE);
                // Example: at 14:37:12 the minutes, seconds and millis are zeroed to 14:00:00,
                // then one hour is added, giving 15:00:00.
                Calendar data = Calendar.getInstance();
                data.set(Calendar.MINUTE, 0);
                data.set(Calendar.SECOND, 0);
                data.set(Calendar.MILLISECOND, 0);
                data.add(Calendar.HOUR_OF_DAY, 1);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
                            data.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pendingIntent);
                                System.out.println("SET HOUER SOUND: " + data.get(Calendar.HOUR_OF_DAY) + ":" + data.get(Calendar.MINUTE) + ":" + data.get(Calendar.SECOND) + ". " + alarm_on_h);
            }
        }
        		
        
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {

			if( intent != null){
				String action = intent.getAction();
				System.out.println("Serv: " + action);
            	if (action != null){
                    // _0 changes nothing, but still reaches the redraw check below.
                    if(action.equals("pl.mb.montana_0")){
                    	
                    }
                    else if(action.equals("pl.mb.montana_1")) {
                    	// Button 1 flips the background and silences any sound.
                    	light = !light;
                    	playKlik(getApplicationContext(), false);
                    }
                    else if(action.equals("pl.mb.montana_2")) {
                    	// Button 2: in time mode shows the date for 3 redraws; in the stopwatch
                    	// the first press starts it at 50 ms ticks and any later press moves the
                    	// stop time to now; in alarm setting it steps the edited field up with
                    	// wrap. Only the stopwatch case beeps.
                    	boolean pikni = true;
                		if( tryb == TRYB_TIME ){
                			tryb = TRYB_DATE;
                			licz = 3;
                			pikni = false;
                		}else if( tryb == TRYB_STOPER ){
                			if( c1 == null ){
                				c1 = Calendar.getInstance();
                				speed = 50;
                			}else {
                				c2 = Calendar.getInstance();
                				speed = 1000;
                			}
                		}else{
                			if( tryb == TRYB_ALARM_SET){
                				if( tryb_alarm == TRYB_ALARM_H){
                					alarm_h++;
                					if( alarm_h > 23 ) alarm_h = 0;
                				}else if( tryb_alarm == TRYB_ALARM_M){
                					alarm_m++;
                					if( alarm_m > 59 ) alarm_m= 0;
                				}else{ // TRYB_ALARM_O
                    				if (alarm_on == 1) 	alarm_on = 0;
                    					else 	  		alarm_on = 1;
                				}
                			}
                			pikni = false;
                		}
                    	playKlik(getApplicationContext(), pikni);
                    }
                    else if(action.equals("pl.mb.montana_3")) {
                		// Button 3: time goes to stopwatch; alarm setting advances hours, minutes,
                		// on/off, then back to time; date cycles the hourly chime 0, 1, 2, 0, with
                		// a preview and a reschedule; any other mode returns to time.
                		if( tryb == TRYB_TIME ){
                			tryb = TRYB_STOPER;
                		}else if( tryb == TRYB_ALARM_SET ){
                			if( tryb_alarm == TRYB_ALARM_H){
                				tryb_alarm = TRYB_ALARM_M;
                			}else if( tryb_alarm == TRYB_ALARM_M){
                				tryb_alarm = TRYB_ALARM_O;
                			}else{
                				tryb_alarm = 0;
                				tryb = TRYB_TIME;
                				speed = 1000;
                			}
                		}else if( tryb == TRYB_DATE ){

                        	// hourly chime
                            alarm_on_h++;
                            if( alarm_on_h > 2) alarm_on_h = 0;
                            //sound 
                            if(alarm_on_h > 0){
                                // Preview: setting 1 sends soundh0 and 2 sends soundh1 to Pik, the
                                // same suffixes the hourly alarms use.
                                Intent pikIntent = new Intent(getApplicationContext(), Pik.class);
                                pikIntent.setAction("pl.mb.montana.soundh" + (alarm_on_h-1));
                                getApplicationContext().startService(pikIntent);
                            }
                            updateAlarmH();
                            
                		}else{
                			tryb = TRYB_TIME;
            				tryb_alarm = 0;
            				speed = 1000;
                		}
                    	playKlik(getApplicationContext(), false);
                    }
                    else if(action.equals("pl.mb.montana_4")) {
                		// Button 4: resets the stopwatch with a beep; in date plays the next clip;
                		// time goes to the alarm display for 3 redraws; the display goes to hour
                		// setting at 200 ms ticks; in setting it steps the field down with wrap or
                		// toggles on/off.
                		if( tryb == TRYB_STOPER ){
                			speed = 1000;
                			c1 = null;
                			c2 = null;
                        	playKlik(getApplicationContext(), true);
                		}else if( tryb == TRYB_DATE ){
                        	// playKlik releases the previous clip's player before mp2 is replaced.
                        	playKlik(getApplicationContext(), false);
                        	
                        	System.out.println("SOUND: " +  sound);
                        	
                        	mp2 = MediaPlayer.create(getApplicationContext(), MontanaWidget.sounds[sound]);
                            mp2.setOnErrorListener(this);
                            mp2.start();
                            // Example: with sound_max 4, sound runs 0, 1, 2, 3, then back to 0.
                            sound++;
                            if(sound > sound_max-1){
                                sound = 0;
                            }
                		}else if( tryb == TRYB_TIME ){
                			tryb = TRYB_ALARM_SHOW;
                			licz = 3;
                        	playKlik(getApplicationContext(), false);
                		}else if( tryb == TRYB_ALARM_SHOW ){
                			tryb = TRYB_ALARM_SET;
                			tryb_alarm = TRYB_ALARM_H; 
                			speed = 200;
                        	playKlik(getApplicationContext(), false);
                		}else if( tryb == TRYB_ALARM_SET ){
                			if( tryb_alarm == TRYB_ALARM_H){
                				alarm_h--;
                				if( alarm_h < 0 ) alarm_h = 23;
                			}else if( tryb_alarm == TRYB_ALARM_M){
                				alarm_m--;
                				if( alarm_m < 0 )alarm_m = 59;
                			}
                			else{
                				if (alarm_on == 1 )	alarm_on = 0;
                				else alarm_on = 1;
                			}
                        	playKlik(getApplicationContext(), false);
                		}
                    }else if(action.equals("pl.mb.montana_on")) {
                    	update = true;
                    }else if(action.equals("pl.mb.montana_off")) {
                    	update = false;
                    }
            	//
                    if(run == false){
                    	if(info22 != null) MontanaWidget.updateMontana(getApplicationContext(), info22);
                    	if(info33 != null) MontanaWidget.updateMontana(getApplicationContext(), info33);
                    }
                }
            }	
			
			
			return super.onStartCommand(intent, flags, startId);
		}

		/**
		 * Stops, releases and clears both players, then plays the pik beep in mp if longM is set;
		 * with longM false it only silences.
		 */
		public static void playKlik(Context c, boolean longM){
            if(mp2 != null){
                if (mp2.isPlaying())
                        mp2.stop();
                mp2.release();
                mp2 = null;
            }
            if(mp != null){
                if (mp.isPlaying())
                        mp.stop();
                mp.release();
                mp = null;
            }
            if(longM){
                mp = MediaPlayer.create(c, R.raw.pik);
                mp.start();
            }
		}
		
        /**
         * Notification for startForeground; tapping it opens MontanaActivity.
         */
        public Notification getNotification(){
        	
            Intent notificationIntent = new Intent(this, MontanaActivity.class);
            PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 
            		PendingIntent.FLAG_IMMUTABLE);
        	return new NotificationCompat.Builder(this, chanel_ID).
        			setSmallIcon(R.drawable.ic_small).
                	setTicker("text").setWhen(System.currentTimeMillis()).
                	setContentTitle(getString(R.string.app_name)).
                	setContentIntent(intent).build();
        }
        
        /**
         * Creates the service's low-importance channel on Android O and later, only if it is not
         * there yet, so repeated calls do nothing.
         */
        public static void createChanel(Context c){
        	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
        		NotificationManager mNotificationManager =
        		        (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        		NotificationChannel mChannel = mNotificationManager.getNotificationChannel(chanel_ID);
        		if( mChannel == null){
	                int importance = NotificationManager.IMPORTANCE_LOW;
	                mChannel = new NotificationChannel(chanel_ID, c.getString(R.string.chanel_service_name), importance);
	            	mChannel.setDescription(c.getString(R.string.chanel_service_desc));
	                mNotificationManager.createNotificationChannel(mChannel);
        		}
        	}        	
        }
        

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
	        System.out.println("MP: " + what + ", "  + extra);
			return false;
		}
    }    
    
   
    @Override
    public void onReceive(Context context, Intent intent){
            System.out.println("ON RECIVE: " + intent.getAction());
            super.onReceive(context, intent);
    }

    
    
    /**
     * Restores settings from the private MAIN preferences; with nothing saved, info is true and
     * the hourly chime is 0, off.
     */
    public void loadProperties(Context context){
        SharedPreferences prefs = context.getSharedPreferences("MAIN", Context.MODE_PRIVATE);
        show_info = prefs.getBoolean("info", true);
        alarm_on_h = prefs.getInt("alarm_on_h", 0);
    }
    /**
     * Writes the same two keys; commit writes them synchronously, before onDisabled returns.
     */
    public void saveProperties(Context context){
        SharedPreferences.Editor prefsEdit;
        prefsEdit = context.getSharedPreferences("MAIN", Context.MODE_PRIVATE).edit();
        prefsEdit.putBoolean("info", show_info);
        prefsEdit.putInt("alarm_on_h", alarm_on_h);
        
        prefsEdit.commit();
    }

}
