package services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while a live room is open (the room starts it in onCreate and stops it in onDestroy), so
 * the process keeps its priority while the room streams.
 */
public class StreamService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null, so the service can only be started, never bound.
        return null;
    }
}
