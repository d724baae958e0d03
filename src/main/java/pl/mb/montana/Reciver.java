package pl.mb.montana;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Reciver extends BroadcastReceiver
{

	/**
	 * Hands the alarm to Pik with the same action and extras, which pick the sound.
	 */
	@Override
	public void onReceive( Context context,Intent intent )
	{
		Intent servIntent=new Intent(context,Pik.class);
		servIntent.setAction(intent.getAction());
		if ( intent.getExtras()!=null ) servIntent.putExtras(intent.getExtras());

		context.startService(servIntent);
	}

}
