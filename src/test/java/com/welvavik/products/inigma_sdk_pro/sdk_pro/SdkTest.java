/*
 * Runs the scanner SDK classes on the JVM under Robolectric. It covers SDK's licence refusal and
 * result forwarding, WatchDog's one-shot timer, and CHttp when a newer request overlaps an older
 * one. The CHttp tests use a local HttpServer whose handler sleeps for the number of milliseconds
 * in the query. Osservatore turns each observer callback into a string in a blocking queue. Tests
 * can therefore wait with poll timeouts for calls from other threads and check that no further
 * call comes. The CHttp tests read the tothread field to wake a request's timeout thread early by
 * interrupting it.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Rect;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    /** What the SDK hands its observer, one entry per call. */
    static class Osservatore implements SDK.Observer {
        /**
         * Unbounded and thread-safe, so callbacks from any thread can add entries while the test
         * waits in poll. poll gives null when nothing arrives in time.
         */
        final BlockingQueue<String> eventi = new LinkedBlockingQueue<String>();
        public void OnDecode(int type, int mode, byte[] content) { eventi.add("decode " + type + " " + mode + " " + new String(content)); }
        public void OnError(int code) { eventi.add("error " + code); }
    }

    /** A local server that answers "/?N" after N milliseconds with the body N. */
    static HttpServer lento() throws Exception {
        // Port 0 lets the system pick a free port on loopback, and the tests read it back through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool runs each exchange on its own thread. With no executor, exchanges run one
        // at a time on the dispatcher thread, so a 2000 ms reply would hold back a 300 ms one.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            // For /?300 the query is "300", so the handler sleeps 300 ms and then replies 200 with
            // the 3-byte body 300.
            String ms = ex.getRequestURI().getQuery();
            // An interrupted sleep ends early, and the reply still goes out.
            try { Thread.sleep(Long.parseLong(ms)); } catch (InterruptedException e) { }
            ex.sendResponseHeaders(200, ms.length());
            ex.getResponseBody().write(ms.getBytes());
            ex.close();
        });
        server.start();
        return server;
    }

    @Test
    public void sdkRefusesToScanWithoutLicenceButPassesADecodedSymbolToItsObserver() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Grants these permissions on the shadow application, so any check of them inside SDK sees
        // them as granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET);
        Osservatore o = new Osservatore();
        SDK sdk = new SDK(activity, o);
        assertFalse(sdk.IsLicenseValid());

        // A refused start returns null and reaches the observer as Error_LicenseNotAcquired. poll
        // waits up to 10 s in case that call comes on another thread.
        assertNull(sdk.StartScanning(new Rect(0, 0, 480, 800), SDK.Decode_EAN13, SDK.Flash_Off, 45));
        assertEquals("error " + SDK.Observer.Error_LicenseNotAcquired, o.eventi.poll(10, TimeUnit.SECONDS));
        assertFalse(sdk.IsScanning());

        // an empty frame asks for the next one and tells the observer nothing
        sdk.OnDecodingResults(0, 0, null);
        // engine type 4 (EAN-13) reaches the observer as Type_EAN13
        sdk.OnDecodingResults(4, 0, "8001234001018".getBytes());
        assertEquals("decode " + SDK.Observer.Type_EAN13 + " " + SDK.Observer.Mode_NOFUNC + " 8001234001018",
                o.eventi.poll(10, TimeUnit.SECONDS));
        // No further call may follow, in particular none for the empty frame.
        assertNull(o.eventi.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void watchDogFiresOnceAfterItsTimeUnlessStoppedFirst() throws Exception {
        final AtomicInteger scaduti = new AtomicInteger();
        final CountDownLatch scaduto = new CountDownLatch(1);
        WatchDog wd = new WatchDog();
        wd.Start(1, new WatchDog.Observer() {
            public void OnTimeout() { scaduti.incrementAndGet(); scaduto.countDown(); }
        });
        assertTrue(scaduto.await(5, TimeUnit.SECONDS));
        // Waits past the first firing to catch a second one. The count staying at 1 shows the
        // timer fires once.
        Thread.sleep(1200);
        assertEquals(1, scaduti.get());

        wd.Start(1, new WatchDog.Observer() {
            public void OnTimeout() { scaduti.incrementAndGet(); }
        });
        // Stop comes straight after Start, and 1300 ms later the count is still 1, so the stopped
        // timer did not call its observer.
        wd.Stop();
        Thread.sleep(1300);
        assertEquals(1, scaduti.get());
    }

    @Test
    public void anEarlierRequestsTimeoutLeavesTheNewerDownloadToReport() throws Exception {
        HttpServer server = lento();
        BlockingQueue<String> risultati = new LinkedBlockingQueue<String>();
        // Each report from CHttp lands here. A null result is recorded as "null" so it can be told
        // apart from a body.
        CHttp http = new CHttp(data -> risultati.add(data == null ? "null" : new String(data)));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/?";
        http.Request(url + "2000");
        // tothread is read before the second Request, because after it the field holds the newer
        // request's timeout thread.
        Thread scadenza = http.tothread;
        http.Request(url + "300");
        // the first request's timeout wakes while the newer download still runs
        scadenza.interrupt();
        // Only the first report is taken, and it must be the 300 ms body, so the stale timeout
        // reported nothing.
        assertEquals("300", risultati.poll(3, TimeUnit.SECONDS));
        // stop(0) closes the server at once, without waiting for exchanges still sleeping.
        server.stop(0);
    }

    @Test
    public void aCancelledDownloadLeavesTheNewerRequestsTimeoutToReport() throws Exception {
        HttpServer server = lento();
        BlockingQueue<String> risultati = new LinkedBlockingQueue<String>();
        CHttp http = new CHttp(data -> risultati.add(data == null ? "null" : new String(data)));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/?";
        // The 5000 ms request follows at once, and the test expects it to cancel the 100 ms one.
        http.Request(url + "100");
        http.Request(url + "5000");
        Thread scadenza = http.tothread;
        // 600 ms is long enough for the 100 ms reply to come back, and that reply must not be
        // reported.
        Thread.sleep(600);
        // the newer request's timeout wakes after the cancelled download has ended
        scadenza.interrupt();
        // The first report must be the timeout's null, not "100".
        assertEquals("null", risultati.poll(3, TimeUnit.SECONDS));
        server.stop(0);
    }
}
