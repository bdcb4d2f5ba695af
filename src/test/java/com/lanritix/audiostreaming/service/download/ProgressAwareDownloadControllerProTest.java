/*
 * Tests the download controller against an in-process HttpServer on a free local port that serves
 * 200,000 seeded random bytes. The file can be served whole or from a Range offset, held at the
 * halfway point behind a latch, or cut off at halfway. Each test starts a download, then polls the
 * status string in the controller's tracking dictionary while idling the Robolectric main looper.
 * It compares the file written under Downloads with the served bytes. The last test leaves the
 * stream URL empty, so the controller must first call the API lookup route on the same server.
 */
package com.lanritix.audiostreaming.service.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritix.audiostreaming.dto.DownloadDTO;
import com.lanritix.audiostreaming.service.http.LanritixAudioService;
import com.lanritix.audiostreaming.service.http.LanritixProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ProgressAwareDownloadControllerProTest {

    private static final int SIZE = 200_000;
    private final byte[] data = new byte[SIZE];
    /**
     * Holds /gated responses at halfway until the pause test opens it; tearDown opens it too, so
     * no handler thread stays blocked.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Written on server threads and read on the test thread, hence volatile. It records the Range
     * header of the latest file request, or null when the request had none.
     */
    private volatile String lastRange;
    private ProgressAwareDownloadControllerPro controller;

    @Before
    public void setUp() throws IOException {
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(data);
        // Port 0 lets the system choose a free port; base is built from the actual port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a held /gated handler block without stopping other requests, such as
        // the resume, from being served.
        server.setExecutor(Executors.newCachedThreadPool());
        // Whole file, or its tail from a "bytes=N-" Range.
        server.createContext("/file", ex -> serve(ex, false, false));
        // Stops after the first half until the gate opens (Range requests are not held).
        server.createContext("/gated", ex -> serve(ex, true, false));
        // Sends the first half and closes the connection.
        server.createContext("/drop", ex -> serve(ex, false, true));
        // The API's stream lookup for episode ep5.
        server.createContext("/media/episode/ep5/stream", ex -> {
            // The stream lookup answers with JSON whose streamUrl points at /file on this same
            // server; base is read when a request arrives, by which time setUp has set it.
            byte[] body = ("{\"streamUrl\":\"" + base + "/file\"}").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = new ProgressAwareDownloadControllerPro(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The gate opens before stop, so any handler still held can finish before the server shuts
        // down.
        gate.countDown();
        server.stop(0);
    }

    private void serve(HttpExchange ex, boolean hold, boolean drop) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        lastRange = range;
        // Every non-digit is stripped from the header, so "bytes=100000-" parses as 100000; with
        // no Range header the download starts from byte 0.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        // A ranged reply names its tail, for example "bytes 100000-199999/200000", is sent with
        // status 206 and has length SIZE - from.
        if (range != null) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (SIZE - 1) + "/" + SIZE);
        ex.sendResponseHeaders(range == null ? 200 : 206, SIZE - from);
        OutputStream out = ex.getResponseBody();
        try {
            // Only a request from byte 0 is held or dropped, so a resume sent with a Range header
            // is served straight through.
            if (from == 0 && (hold || drop)) {
                out.write(data, 0, SIZE / 2);
                out.flush();
                if (drop) {
                    ex.close();
                    return;
                }
                // Once the gate opens, or after 10 s, the second half is written on the same
                // response.
                gate.await(10, TimeUnit.SECONDS);
                from = SIZE / 2;
            }
            out.write(data, from, SIZE - from);
            ex.close();
        } catch (Exception e) {
            ex.close();
        }
    }

    /**
     * Builds the DTO from JSON as an episode with a SIMPLECAST provider, then sets the stream URL,
     * which may be null.
     */
    private DownloadDTO dto(String id, String streamUrl) throws IOException {
        DownloadDTO dto = new ObjectMapper().readValue("{\"downloadId\":\"" + id
                + "\",\"playableType\":\"episode\",\"providerType\":\"SIMPLECAST\"}", DownloadDTO.class);
        dto.setStreamUrl(streamUrl);
        return dto;
    }

    private String status(String id) {
        return controller.getDownloadTrackingDictionary().get(id).get("status");
    }

    /**
     * A finished download is expected at Downloads/<downloadId>.mp3 under the app's external files
     * directory.
     */
    private File file(String id) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Downloads"), id + ".mp3");
    }

    /**
     * Checks up to 500 times, 20 ms apart, about 10 s in all. The main looper is idled each round
     * so work posted to it runs. The assertion fails if the condition still does not hold.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadRunsToFinishedAndPlaysFromItsFile() throws Exception {
        String index = controller.downloadPlayable(dto("ep1", base + "/file")).getString("index");
        // DOWNLOADING is already set when downloadPlayable returns, with no waiting.
        assertEquals("DOWNLOADING", status("ep1"));
        await(() -> "FINISHED".equals(status("ep1")));
        assertEquals("100", controller.getDownloadTrackingDictionary().get("ep1").get("progress"));
        assertTrue(controller.checkIfEpisodeExist("ep1"));
        assertArrayEquals(data, Files.readAllBytes(file("ep1").toPath()));
        // The media loader service maps a finished download id to the absolute path of its file.
        assertEquals(file("ep1").getAbsolutePath(), controller.getProgressAwareMediaLoaderService().getStreamFile("ep1"));
        // A complete download (state 5) is downloaded again under a new task.
        assertNotEquals(index, controller.downloadPlayable(dto("ep1", base + "/file")).getString("index"));
    }

    @Test
    public void pauseThenResumeEndsWithWholeFile() throws Exception {
        String index = controller.downloadPlayable(dto("ep2", base + "/gated")).getString("index");
        // A file of exactly half the size means the server is now holding the rest at the gate.
        await(() -> file("ep2").length() == SIZE / 2);
        controller.pauseEpisodeDownload(index);
        // The gate opens only after pause, so the first request cannot finish the file before the
        // pause takes effect.
        gate.countDown();
        ShadowLooper.idleMainLooper();
        assertEquals("PAUSED", status("ep2"));
        // A paused download gets no new task; its own index comes back.
        assertEquals(index, controller.downloadPlayable(dto("ep2", base + "/gated")).getString("index"));
        controller.resumeEpisodeDownload(index);
        await(() -> "FINISHED".equals(status("ep2")));
        // The resume asked for the tail from the halfway byte, "bytes=100000-", instead of
        // starting over.
        assertEquals("bytes=" + SIZE / 2 + "-", lastRange);
        assertArrayEquals(data, Files.readAllBytes(file("ep2").toPath()));
    }

    @Test
    public void removeDeletesFileAndMarksEntry() throws Exception {
        DownloadDTO dto = dto("ep3", base + "/file");
        String index = controller.downloadPlayable(dto).getString("index");
        await(() -> "FINISHED".equals(status("ep3")));
        // The first remove succeeds and leaves the entry WAITING. Removing the same index again
        // returns false and marks it FAILED.
        assertTrue(controller.removeEpisodeDownload(index, dto));
        assertFalse(controller.checkIfEpisodeExist("ep3"));
        assertEquals("WAITING", status("ep3"));
        assertFalse(controller.removeEpisodeDownload(index, dto));
        assertEquals("FAILED", status("ep3"));
    }

    @Test
    public void droppedConnectionMarksFailed() throws Exception {
        // /drop closes after half the bytes, and the download must end FAILED.
        controller.downloadPlayable(dto("ep4", base + "/drop"));
        await(() -> "FAILED".equals(status("ep4")));
    }

    @Test
    public void downloadWithoutStreamUrlAsksTheApi() throws Exception {
        // The static API settings are saved and restored in finally, so a failure here cannot
        // leave them pointing at this server.
        String scheme = LanritixProperties.scheme, host = LanritixProperties.integrationsHost;
        LanritixProperties.scheme = "http";
        LanritixProperties.integrationsHost = "127.0.0.1:" + server.getAddress().getPort();
        LanritixAudioService.getInstance().setUserToken("token");
        DownloadDTO dto = dto("ep5", null);
        try {
            controller.downloadPlayable(dto);
        } finally {
            LanritixProperties.scheme = scheme;
            LanritixProperties.integrationsHost = host;
        }
        // The DTO's stream URL is filled from the lookup by the time downloadPlayable returns, so
        // it is checked before any waiting.
        assertEquals(base + "/file", dto.getStreamUrl());
        await(() -> "FINISHED".equals(status("ep5")));
        assertArrayEquals(data, Files.readAllBytes(file("ep5").toPath()));
    }

}
