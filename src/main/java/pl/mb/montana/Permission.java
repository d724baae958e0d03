/*
 * Checks whether notifications, the foreground service and, on Android 12 and later, exact alarms
 * are allowed. It requests whatever is missing: permissions through a runtime dialog, and exact
 * alarms through the system settings screen.
 */
package pl.mb.montana;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Permission
{


    public static boolean granted(Context cnt)
    {
        int no_perm = ContextCompat.checkSelfPermission(cnt,Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED ? 1 : 0;
        int no_serv = ContextCompat.checkSelfPermission(cnt,Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED ? 1 : 0;
        // Below Android 12 this is always false, so the alarm settings screen is never opened
        // there.
        boolean alm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !((AlarmManager)cnt.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();

        if ( no_perm==0 && !alm && no_serv==0 ) return true;
        else
        {
            ArrayList<String> arr=new ArrayList<>();

            if ( no_perm!=0 || no_serv!=0 )
            {
                if ( no_perm != 0 ) arr.add(Manifest.permission.POST_NOTIFICATIONS);
                if ( no_serv != 0 ) arr.add(Manifest.permission.FOREGROUND_SERVICE);

                String[] a=new String[arr.size()];
                arr.toArray(a);

                // cnt must be an Activity here or the cast fails; the request code is 1.
                ActivityCompat.requestPermissions((Activity)cnt,a,1);
            }


            if ( alm )
            {
              Intent inte=new Intent();
              inte.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
              cnt.startActivity(inte);
            }

            // Requests complete asynchronously, so false only reports the state at call time, not
            // the user's answer.
            return false;
        }
    }

}
