/*
 * Shows the Montana view in a fixed portrait screen and keeps its state through recreation:
 * onSaveInstanceState stores the mode tryb and the c1 and c2 times as milliseconds, and onCreate
 * rebuilds them. Static preferences in the "MAIN" file are loaded before the layout is inflated,
 * then saved again on state save and on destroy. onCreate also places a medium-rectangle ad, asks
 * for missing permissions, creates the service notification channel and may prompt for a rating.
 * The menu leads to the help and about screens.
 */
package pl.mb.montana;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import java.util.Calendar;

import pl.mb.lib.rating.MyRating;

public class MontanaActivity extends AppCompatActivity implements OnClickListener
{
	
	Montana montana=null;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
	    super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Montana.loadPreference(this, getSharedPreferences("MAIN",MODE_PRIVATE));

		setContentView(R.layout.main);
		
		montana=findViewById(R.id.montana1);
		
		if ( savedInstanceState!=null )
		{
			// When no saved value exists, tryb falls back to TRYB_TIME.
			montana.tryb=savedInstanceState.getInt("t",Montana.TRYB_TIME);

			// A stored 0 means the time was null when it was saved, so the field is left
			// unchanged. Only a restored c1 restarts the stopwatch through stoperTime.
			long ms=savedInstanceState.getLong("c1",0);
			if ( ms!=0 )
			{
				montana.c1=Calendar.getInstance();
				montana.c1.setTimeInMillis(ms);
				montana.stoperTime();
			}

			ms=savedInstanceState.getLong("c2",0);
			if ( ms!=0 )
			{
				montana.c2=Calendar.getInstance();
				montana.c2.setTimeInMillis(ms);
			}
		}

		final AdView adview=new AdView(this);

		adview.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adview.setAdSize(AdSize.MEDIUM_RECTANGLE);

		((LinearLayout)findViewById(R.id.ads)).addView(adview);
		adview.loadAd(new AdManagerAdRequest.Builder().build());

		ActionBar ab=getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		Permission.granted(this);
		MontanaWidget.Serv.createChanel(this);
		MyRating.getInstance(this).build(R.string.app_name,R.mipmap.ic_launcher,0,Color.BLACK).ask();

		Helper.setStopInset(adview);
	}
	
	
	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		// Keys t, c1 and c2 must match those read in onCreate, and null times are written as 0.
		outState.putInt("t",montana.tryb);
		if ( montana.c1!=null ) outState.putLong("c1",montana.c1.getTimeInMillis());
		else outState.putLong("c1",0);
		if ( montana.c2!=null ) outState.putLong("c2",montana.c2.getTimeInMillis());
		else outState.putLong("c2",0);
		
		Montana.savePreference(this,getSharedPreferences("MAIN",MODE_PRIVATE));
		
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onClick( View v )
	{
		
	}	
	
	
	@Override
	protected void onDestroy()
	{		
		Montana.savePreference(this,getSharedPreferences("MAIN",MODE_PRIVATE));

		if ( montana!=null ) montana.release();
		
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu( Menu menu )
    {
	    MenuInflater inflater=getMenuInflater();
	    inflater.inflate(R.menu.menu,menu);
	    
	    return true;
    }
	
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Every branch returns true, so the item counts as handled even when its id matches none
		// of them.
		if ( item.getItemId()==android.R.id.home ) finish();
		else if ( item.getItemId()==R.id.item1 ) startActivity(new Intent(this,HelpActivity.class));
		else if ( item.getItemId()==R.id.item2 ) startActivity(new Intent(this,AboutActivity.class));
		
		
		return true;
	}

}
