/*
 * Background worker that starts MontanaWidget.Serv as a foreground service. It sets the update
 * action when the work carries any input data. Any failure is printed, and the work still reports
 * success.
 */
package pl.mb.montana;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MontanaWork  extends Worker
{
	Context cnt;

	public MontanaWork( @NonNull Context context, @NonNull WorkerParameters workerParams )
	{
		super(context,workerParams);
		
		cnt=context;
	} 

	
	@Override
	public Result doWork()
	{ 
		try
		{
		  Intent i=new Intent(cnt,MontanaWidget.Serv.class);
		  if ( getInputData().size()>0 ) i.setAction("pl.mb.montana.update");
		  
		  ContextCompat.startForegroundService(cnt,i);
		}
		catch ( Throwable e ) { e.printStackTrace(); }
		
		return Result.success();
	}
}
