package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.cocos.lib.JsbBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: plays the engine's and the game script's part. It starts AppActivity, sends each call of the file
 * that -Dcalls names (a line each: the method's name, then its JSON message) over the bridge, runs the main
 * looper until a reply comes back or the process is killed (at most 10 s), and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptExample {
    @Test
    public void run() throws Exception {
        LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
        JsbBridge.setScriptListener((method, msg) -> replies.add(method + " " + msg));
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            String[] call = line.trim().split("\\s+", 2);
            System.out.println("> " + line.trim());
            JsbBridge.callByScript(call[0], call.length > 1 ? call[1] : "");
            String reply = null;
            boolean killed = false;
            for (int i = 0; i < 100 && reply == null && !killed; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                reply = replies.poll(100, TimeUnit.MILLISECONDS);
                killed = ShadowProcess.wasKilled(Process.myPid());
            }
            for (; reply != null; reply = replies.poll()) System.out.println("< " + reply);
            for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("< started " + started.getAction() + " " + started.getData() + " " + started.getType());
            }
            if (killed) System.out.println("< process killed");
            ShadowProcess.clearKilledProcesses();
        }
    }
}
