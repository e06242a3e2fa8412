package su.galnora.easygate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Opens MainActivity after the device boots when autostart is on. The receiver that MainActivity
 * registers lives only as long as the activity, so at boot only this one, declared in the
 * manifest, receives BOOT_COMPLETED.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // MainActivity keeps its settings with getPreferences, in the file named after it.
        if(!context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getBoolean("autoStart", false)) return;
        Intent i = new Intent(context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i.putExtra("StartUp", ""));
    }
}
