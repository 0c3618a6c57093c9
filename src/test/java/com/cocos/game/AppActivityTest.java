/*
 * Runs AppActivity under Robolectric and drives it only through JsbBridge: each test calls
 * callByScript as the game script would, and the listener set in start queues every reply as
 * "method msg". Payment results are steered by swapping MiCommplatform's private static instance
 * by reflection, and update downloads come from a local HttpServer. Tests whose work finishes
 * later pump the main looper and wait on the queue, because replies and started activities appear
 * only after posted work runs.
 */
package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.cocos.lib.JsbBridge;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * A blocking queue lets tests wait with poll(timeout) for replies that arrive after
     * callByScript has returned.
     */
    private final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
    /**
     * Captured when the test object is built, before any setPlatform call, so stop can put the
     * original platform back into the process-wide static field.
     */
    private final MiCommplatform standIn = MiCommplatform.getInstance();
    private AppActivity activity;
    private HttpServer server;

    /** A channel SDK that pays with the code that a test gives. */
    static class PayingPlatform extends MiCommplatform {
        /**
         * Defaults to 0, which the payment test expects to produce a success reply.
         */
        int code;
        @Override
        public void miUniPay(Activity a, MiBuyInfo info, OnPayProcessListener l) { l.finishPayProcess(code); }
    }

    @Before
    public void start() {
        // Registered before the activity is built, so no reply sent during setup is lost.
        JsbBridge.setScriptListener((method, msg) -> replies.add(method + " " + msg));
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void stop() throws Exception {
        setPlatform(standIn);
        // Sign-in reads mi.uid globally, so leaving it set would make later tests sign in
        // successfully.
        System.clearProperty("mi.uid");
        // Only tests that called serve have a server; stop(0) ends it without delay.
        if (server != null) server.stop(0);
    }

    private static void setPlatform(MiCommplatform platform) throws Exception {
        // This is the field getInstance returns, so replacing it changes the platform every caller
        // sees.
        Field field = MiCommplatform.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, platform);
    }

    private static String error(String method, String msg) {
        // For example, error("updateApk", "x") gives updateApk {"success":"0","msg":"x"}; the
        // match relies on the JSON keeping insertion order, and msg is not escaped.
        return method + " {\"success\":\"0\",\"msg\":\"" + msg + "\"}";
    }

    private String serve(int length, HttpHandler body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // The length is declared up front, and closing the stream after the handler ends the
            // response.
            exchange.sendResponseHeaders(200, length);
            try (OutputStream out = exchange.getResponseBody()) { body.handle(exchange); }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
    }

    @Test
    public void signInRepliesAccountOrCancel() {
        JsbBridge.callByScript("androidChannelLogin", "");
        // With mi.uid unset the platform answers -12, which becomes the cancel reply.
        assertEquals(error("androidChannelLogin", "玩家取消登录"), replies.poll());

        System.setProperty("mi.uid", "1234567890");
        JsbBridge.callByScript("androidChannelLogin", "");
        // For uid 1234567890 the expected userName is "mi" plus the last six digits, "567890".
        assertEquals("androidChannelLogin {\"success\":\"1\",\"userName\":\"mi567890\",\"userId\":\"1234567890\"}",
                replies.poll());
    }

    @Test
    public void exitKillsProcess() {
        JsbBridge.callByScript("androidChannelExit", "");
        // The platform confirms exit, and the kill shows up in ShadowProcess.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void payRepliesByCode() throws Exception {
        String order = "{\"productName\":\"gold\",\"orderID\":\"A42\",\"cost\":6}";
        JsbBridge.callByScript("androidChannelPay", order);
        // The default platform answers -18003, which gives the generic failure message.
        assertEquals(error("androidChannelPay", "购买失败，请稍后再试"), replies.poll());

        PayingPlatform platform = new PayingPlatform();
        setPlatform(platform);
        JsbBridge.callByScript("androidChannelPay", order);
        assertEquals("androidChannelPay {\"success\":\"1\"}", replies.poll());
        // A successful payment also reports the order, logged as "A42 delivery=true".
        assertTrue(ShadowLog.getLogsForTag("MiCommplatform").get(0).msg.contains("A42 delivery=true"));

        platform.code = -18004;
        JsbBridge.callByScript("androidChannelPay", order);
        // Code -18004 maps to the user-cancelled message.
        assertEquals(error("androidChannelPay", "用户取消购买"), replies.poll());
    }

    @Test
    public void updateDownloadsAndInstalls() throws Exception {
        byte[] apk = new byte[5000];
        // The fixed seed gives the same 5000 bytes on every run.
        new Random(1).nextBytes(apk);
        String url = serve(apk.length, exchange -> exchange.getResponseBody().write(apk));
        JsbBridge.callByScript("updateApk", "{\"remoteApkUrl\":\"" + url + "\",\"forceUpdate\":true}");
        Intent install = null;
        // Up to 500 rounds of about 10 ms each: the main looper is idled so posted work runs,
        // until an install intent has been started.
        for (int i = 0; i < 500 && install == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            install = shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        assertNotNull(ShadowDialog.getLatestDialog());
        // The saved file must be byte-identical to the served bytes, and the install intent must
        // go through this provider authority.
        assertEquals("com.qw.pyqp.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getFilesDir(), "apkdownxxx/tcphz.apk").toPath()));
        // A forced update kills the process only after the looper advances 2 seconds, not as soon
        // as the installer starts.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void updateErrorsReply() throws Exception {
        // This message has no forceUpdate, and its error reply is already queued when the call
        // returns.
        JsbBridge.callByScript("updateApk", "{\"remoteApkUrl\":\"http://127.0.0.1/app.apk\"}");
        assertEquals(error("updateApk", "更新异常，请稍后再试"), replies.poll());

        int port;
        // Closing the socket frees the port, so the download connection is refused and the failure
        // reply comes asynchronously.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        JsbBridge.callByScript("updateApk", "{\"remoteApkUrl\":\"http://127.0.0.1:" + port + "/a.apk\",\"forceUpdate\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(error("updateApk", "未知异常,请稍后再试"), replies.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void updateCancelledWhenNotForced() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // Sends 2048 of the declared 4096 bytes and then blocks on the latch, keeping the download
        // in progress while the dialog is cancelled.
        String url = serve(4096, exchange -> {
            exchange.getResponseBody().write(new byte[2048]);
            exchange.getResponseBody().flush();
            try { cancelled.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
            exchange.getResponseBody().write(new byte[2048]);
        });
        JsbBridge.callByScript("updateApk", "{\"remoteApkUrl\":\"" + url + "\",\"forceUpdate\":false}");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the latch lets the server finish, while the cancel reply should already be
        // queued.
        cancelled.countDown();
        assertEquals(error("updateApk", "玩家取消更新"), replies.poll());
        // Gives the download thread time to finish; after a cancel, no install activity may be
        // started.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
