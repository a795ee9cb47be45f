/*
 * Runs the library the way a host app would and prints what it produces. A receiver prints the
 * extras of each threat broadcast. After start, the code waits for the worker and the main looper,
 * then prints the flag buffer's bytes in binary and the progress bits in hex. Stop and shutdown
 * follow at the end.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zallador.talsec.security.SecurityManager;
import com.zallador.talsec_security.security.api.TalsecConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * An app that starts the library, as a host app would; Robolectric stands in for the device.
 * Run it with {@code mvn -B test -Dtest=ExampleApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TalsecConfig config = new TalsecConfig(
                app.getPackageName(),
                new String[]{"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="},
                "security@example.com");

        // The library's broadcast action is hidden in its code and decodes to "" in this build.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                StringBuilder text = new StringBuilder("threat reported:");
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        // Each extra is printed as [key]="value"; for example, an extra x holding
                        // 3 appends [x]="3".
                        text.append(" [").append(key).append("]=\"").append(extras.get(key)).append('"');
                    }
                }
                System.out.println(text);
            }
        }, new IntentFilter(""));

        SecurityManager security = SecurityManager.getInstance(app, config);
        security.start();
        // Waits up to two minutes for an empty task on the engine's worker. Idling the main looper
        // afterwards delivers the posted broadcasts to the receiver above.
        security.engine.worker.submit(() -> { }).get(2, TimeUnit.MINUTES);
        shadowOf(Looper.getMainLooper()).idle();

        ByteBuffer flags = security.getBuffer();
        StringBuilder bits = new StringBuilder();
        while (flags.hasRemaining()) {
            // Masking with 0xff makes the byte unsigned, and padding to eight places with spaces
            // that are then turned into zeros gives a fixed-width bit string; for example, 5
            // prints as 00000101. The loop consumes the buffer's remaining bytes.
            bits.append(' ').append(String.format("%8s", Integer.toBinaryString(flags.get() & 0xff)).replace(' ', '0'));
        }
        System.out.println("flag bytes:" + bits);
        System.out.println("checks done (progress bits): 0x" + Integer.toHexString(security.engine.monitor.flags));

        security.stop();
        security.shutdown();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
