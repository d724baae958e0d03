/*
 * Service that marks the hour by playing a sound or by speaking the time. A partial wake lock is
 * taken in onCreate and released in onDestroy, which keeps the device awake until stopSelf runs.
 * onStartCommand chooses typ and starts run on a new thread. Below 1000, run plays a raw sound
 * through MediaPlayer. Otherwise it starts TextToSpeech, whose onInit speaks the hour. Completion,
 * or a failed speech engine, shuts the player or engine down and stops the service.
 */
package pl.mb.montana;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

public class Pik extends Service implements Runnable,OnCompletionListener,OnInitListener,OnUtteranceCompletedListener
{
	
	/**
	 * Below 1000 this selects a sound (0 is the built-in chime); 1000 selects speech.
	 */
	private int typ=0;
	private static MediaPlayer mp;
	private static TextToSpeech tts;
	
	private PowerManager.WakeLock lock=null;
	
	@Override
	public IBinder onBind( Intent intent )
	{
		return(null);
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		System.out.println("PIK SERVICE CREATE");
		
		PowerManager serv=(PowerManager)getSystemService(POWER_SERVICE);
		lock=serv.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"montana_lock_houer");
		lock.acquire();
	}
	
	
	@Override
	public int onStartCommand( Intent intent,int flags,int startId )
	{
		if ( intent==null ) return(super.onStartCommand(intent,flags,startId));
		String akcja=intent.getAction();
		
		System.out.println("PIK SERVICE: "+akcja);
		
		if ( akcja==null ) return(super.onStartCommand(intent,flags,startId));
		// Otherwise typ comes from the "pl.mb.montana.sound" extra, defaulting to 0. With neither
		// the action nor extras, typ keeps its previous value.
		if ( akcja.startsWith("pl.mb.montana.soundh") )
		{
			// The prefix is 20 characters, so index 20 is the next one. For example,
			// "pl.mb.montana.soundh0" gives 0 (chime), and "pl.mb.montana.soundh1" gives 1000
			// (speech).
			if ( akcja.charAt(20)=='0' ) typ=0;
			else typ=1000;
		}
		else if ( intent.getExtras()!=null ) typ=intent.getExtras().getInt("pl.mb.montana.sound",0);

		System.out.println("Typ alarm:"+typ);
		new Thread(this).start();
		
		return(super.onStartCommand(intent,flags,startId));
	}
	

	@Override
	public void onDestroy()
	{
		System.out.println("PIK SERVICE DESTROY");
		if ( lock!=null ) lock.release();
			
		super.onDestroy();
	}
	

	@Override
	public void onUtteranceCompleted( String utteranceId )
	{
		if ( tts!=null )
		{
		  tts.stop();
		  tts.shutdown();
		  tts=null;
		}
		stopSelf();
	}
	

	@Override
	public void onInit( int status )
	{
		if ( status==TextToSpeech.SUCCESS )
		{
			String[] hours=getApplicationContext().getResources().getStringArray(R.array.houers);
			String msg=getApplicationContext().getResources().getString(R.string.is_houer);
			
			if ( hours!=null && msg!=null )
			{
				final Calendar c=Calendar.getInstance();
				String str=msg;
				// The array is indexed by hour 0–23, so at 14:05 the text uses hours[14].
				str+=" "+hours[c.get(Calendar.HOUR_OF_DAY)];
				
				System.out.println("SPEAK: "+str);
				
                tts.setOnUtteranceCompletedListener(this);
                
                final HashMap<String,String> pars=new HashMap<>();
                // The utterance id makes the engine call onUtteranceCompleted, which stops the
                // service.
                pars.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"test");
	               
                tts.speak(str,TextToSpeech.QUEUE_FLUSH,pars);
			}
		}
		else
		{
			// If initialization fails, the user is told, the engine is dropped and the service
			// stops.
			Toast.makeText(getApplicationContext(),R.string.no_tts,Toast.LENGTH_LONG).show();
			if ( tts!=null ) tts.shutdown();
			tts=null;
			stopSelf();
		}
	}

	
	@Override
	public void onCompletion( MediaPlayer mediaPlayer )
	{
		// Stopping the service leads to onDestroy, which releases the wake lock.
		mediaPlayer.release();
		stopSelf();		
	}

	
	@Override
	public void run()
	{
		if ( typ<1000 )
		{
		  if ( typ==0 )	mp=MediaPlayer.create(getApplicationContext(),R.raw.h);
		  else mp=MediaPlayer.create(getApplicationContext(),Montana.sounds[typ]);

			mp.setWakeMode(getApplicationContext(),PowerManager.PARTIAL_WAKE_LOCK);
		    mp.setOnCompletionListener(this);
		    mp.start();
		}
		else
		{
			// Speech continues asynchronously in onInit once the engine is ready.
			tts=new TextToSpeech(getApplicationContext(),this);
		}
	}

}
