package com.prinotra.android.YouFace;

import static org.robolectric.Shadows.shadowOf;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class H4ScratchTest {
    @Test
    public void t() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("REG " + shadowOf(app).getRegisteredReceivers().size());
        for (Object w : shadowOf(app).getRegisteredReceivers()) System.out.println("REG " + w);
        Intent i = new Intent(app, PushReceiver.class).putExtra("alarm_message", "hi");
        PendingIntent.getBroadcast(app, 12345, i, PendingIntent.FLAG_UPDATE_CURRENT).send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("BC " + shadowOf(app).getBroadcastIntents());
    }
}
