package pl.mb.montana;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreanReciver extends BroadcastReceiver
{

	/**
	 * Tells MontanaWidget.Serv to stop drawing while the screen is off and to resume when it is on.
	 */
	@Override
	public void onReceive( Context context,Intent intent )
	{
		Intent servIntent=new Intent(context,MontanaWidget.Serv.class);
		if ( Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) ) servIntent.setAction("pl.mb.montana_off");
		else servIntent.setAction("pl.mb.montana_on");

		context.startService(servIntent);
	}

}
