/*
 * Static wrappers for building a notification channel and for the typed startForeground call.
 * createChannel needs API 26 (O) per its annotation, so callers must check the version first, and
 * noop does nothing.
 */
package pl.mb.montana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class NotificationApiHelper
{
    public static void noop() {}

    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String id, CharSequence name, int level)
    {
        return new NotificationChannel(id,name,level);
    }

    public static void startForeground(MontanaWidget.Serv serv, int id, Notification not,int type)
    {
        serv.startForeground(id,not,type);
    }

}
