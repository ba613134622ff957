/*
 * Runs downloads and an upload through GameEngine against a local HttpServer. The server sends
 * fixed JSON, XML and zip bodies, a 404 for unknown paths, a cut-off body for /short, and records
 * POSTs to /upload. Tests start a download, poll getDownloadProgress until it finishes or fails,
 * then call private ScriptBridge decoding, parsing and unzip methods by reflection. setUp boots
 * the engine and starts the server on a free loopback port. tearDown releases the /short handler,
 * closes the downloader and stops the server.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import adapter.AdaDownloader;
import adapter.AdaResource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import common.BlendState;

import engine.detail.Variant;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloads and uploads through GameEngine and AdaDownloader, from an HTTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Covers a number, a non-ASCII string, an array holding true, null, a fraction and an empty
     * array, a nested object, and a null value.
     */
    private static final String JSON = "{\"n\":1,\"name\":\"h\u00e9llo\",\"l\":[true,null,2.7,[]],\"c\":{\"d\":\"e\"},\"z\":null}";
    private GameEngine game;
    private HttpServer http;
    private String url;
    /**
     * Holds the /short handler open until a test counts down. tearDown counts down too, so no
     * handler thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on a server thread and read by the test after progress reaches 100.
     */
    private String uploadQuery;
    private byte[] uploadBody;

    @Before
    public void setUp() throws Exception {
        game = EngineScriptsTest.Host.boot();
        // Port 0 lets the system choose a free port; the url is built from the bound port once the
        // server starts.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each request its own thread, so a /short handler blocked on the
        // latch stalls no other request.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every request body is read so an upload's bytes can be captured before the reply.
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/upload") && exchange.getRequestMethod().equals("POST")) {
                uploadQuery = exchange.getRequestURI().getRawQuery();
                uploadBody = body;
                reply(exchange, 200, "ok".getBytes());
            } else if (path.equals("/text.json")) {
                reply(exchange, 200, JSON.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/text.xml")) {
                reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><r><a>\u00e9</a><b/><d>t<e/></d></r>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/pack.zip")) {
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    out.putNextEntry(new ZipEntry("d/f.txt"));
                    out.write("unzipped".getBytes());
                }
                reply(exchange, 200, zip.toByteArray());
            } else if (path.equals("/short")) {
                // Announces 100 bytes, sends 10, then breaks off.
                exchange.sendResponseHeaders(200, 100);
                exchange.getResponseBody().write(new byte[10]);
                exchange.getResponseBody().flush();
                try {
                    // The handler waits here, leaving the client with 10 of the 100 announced
                    // bytes.
                    release.await();
                } catch (InterruptedException e) {
                }
                exchange.close();
            } else {
                // An unknown path gets 404 with a one-byte body, which the client must report as
                // an error.
                reply(exchange, 404, new byte[1]);
            }
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @After
    public void tearDown() {
        release.countDown();
        game.closeDownloader();
        http.stop(0);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // The loop ends when read returns -1 at end of stream, or 0.
        for (int n; (n = in.read(chunk)) > 0;) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        // The content length is sent before the body; closing the stream ends the response.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Polls getDownloadProgress as a script does until it reaches 100, State_Error or until. */
    private int progress(int until) throws InterruptedException {
        // Progress may never fall and must stay under 100 until it is done. 500 polls 10 ms apart
        // give up after about five seconds.
        int last = AdaDownloader.State_Doing;
        for (int i = 0; i < 500; i++) {
            int p = game.getDownloadProgress();
            if (p == 100 || p == AdaDownloader.State_Error || p == until) {
                return p;
            }
            assertTrue(last + " then " + p, p >= last && p < 100);
            last = p;
            Thread.sleep(10);
        }
        throw new AssertionError("stuck at " + last);
    }

    private Object bridge(String name, String arg) throws Exception {
        // These methods are private and take one String, so they are looked up by name and run on
        // the current state.
        Method m = ScriptBridge.class.getDeclaredMethod(name, String.class);
        m.setAccessible(true);
        return m.invoke(game.getCurrentState(), arg);
    }

    @Test
    public void downloadedContentIsSavedUnzippedDecodedAndParsed() throws Exception {
        game.startDownload(url + "/text.json");
        // Straight after the start, before any reply, the state is State_Doing.
        assertEquals(AdaDownloader.State_Doing, game.getDownloadProgress());
        assertEquals(100, progress(100));
        assertEquals(JSON, bridge("decodeText", "UTF-8"));
        Variant json = (Variant) bridge("parseJsonText", "UTF-8");
        // Object members become key-value pairs and null becomes jsnull; 2.7 prints as 2.
        assertEquals("[[n,1],[name,h\u00e9llo],[l,[true,jsnull,2,[]]],[c,[[d,e]]],[z,jsnull]]", json.toString());
        // The key stays a string and the number a number.
        Variant pair = (Variant) json.getArray().get(0);
        assertEquals(3, ((Variant) pair.getArray().get(0)).getType());
        assertEquals(2, ((Variant) pair.getArray().get(1)).getType());
        // saveFile writes the downloaded bytes, and they are read back byte for byte.
        assertTrue(ScriptBridge.saveFile(game.getDownloadContent(), "saved.json"));
        assertArrayEquals(game.getDownloadContent(), readAll(AdaResource.getFileContent("saved.json")));
        // A folder that does not exist makes saveFile return false instead of throwing.
        assertFalse(ScriptBridge.saveFile(game.getDownloadContent(), "no-such-folder/saved.json"));

        game.startDownload(url + "/text.xml");
        assertEquals(100, progress(100));
        assertEquals("[[a,\u00e9],[b],[d,[[e]]]]", bridge("parseXmlText", "UTF-8").toString());

        game.startDownload(url + "/pack.zip");
        assertEquals(100, progress(100));
        // Entries go under the given prefix with their own paths kept, so d/f.txt lands at
        // out/d/f.txt.
        assertEquals(true, bridge("unzipDownload", "out/"));
        assertEquals("unzipped", new String(readAll(AdaResource.getFileContent("out/d/f.txt"))));

        // A restart leaves no downloader behind.
        game.restart();
        // After a restart the progress is State_Unknow and the content is null.
        assertEquals(AdaDownloader.State_Unknow, game.getDownloadProgress());
        assertNull(game.getDownloadContent());
    }

    @Test
    public void failedDownloadsReportTheErrorState() throws Exception {
        game.startDownload(url + "/missing");
        assertEquals(AdaDownloader.State_Error, progress(100));

        game.startDownload(url + "/short");
        // Progress stops at 10 while the server holds: 10 of the 100 announced bytes, that is, 10
        // percent.
        assertEquals(10, progress(10));
        release.countDown();
        // Once released, the connection closes short and is reported as an error with no content
        // kept.
        assertEquals(AdaDownloader.State_Error, progress(100));
        assertNull(game.getDownloadContent());
    }

    @Test
    public void anUploadPostsTheFileWithItsSizeTimeAndToken() throws Exception {
        byte[] file = {1, 2, 3, 0, 5};
        AdaResource.setFileContent("up.bin", file, false);
        long before = System.currentTimeMillis();
        game.startDownload(url + "/upload?user=1");
        // The upload follows a startDownload to the upload URL. Its query gains size, time and
        // token after the existing user=1.
        game.uploadFile("up.bin");
        assertEquals(100, progress(100));
        assertEquals("ok", new String(game.getDownloadContent()));
        assertArrayEquals(file, uploadBody);
        Matcher m = Pattern.compile("user=1&size=5&time=(\\d+)&token=(\\w+)").matcher(uploadQuery);
        assertTrue(uploadQuery, m.matches());
        long time = Long.parseLong(m.group(1));
        assertTrue(time >= before && time <= System.currentTimeMillis());
        // The token is the md5 of "size=5&time=" plus the time and the UploadKey setting, so the
        // server can check it.
        assertEquals(BlendState.md5("size=5&time=" + time + Settings.getString("UploadKey")), m.group(2));
    }
}
