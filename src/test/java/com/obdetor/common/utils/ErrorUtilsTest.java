/*
 * Tests ErrorUtils through what it leaves behind: ".err" record files in the app cache directory,
 * read back as UTF-8 JSON, and POST bodies captured by an in-process HttpServer that answers with
 * a chosen status. The @After hook stops that server so each test's port is freed.
 */
package com.obdetor.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The server's handler thread adds bodies while the test thread reads them, hence a
     * thread-safe list.
     */
    private final List<byte[]> posts = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private File[] cacheFiles(String ext) {
        return context.getCacheDir().listFiles((dir, name) -> name.endsWith(ext));
    }

    private JSONObject onlyRecord() throws Exception {
        File[] files = cacheFiles(".err");
        // Fails unless exactly one ".err" file exists, then parses it as JSON.
        assertEquals(1, files.length);
        return new JSONObject(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
    }

    private String startServer(int status) throws Exception {
        // Port 0 lets the OS pick a free port, which the returned URL reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            posts.add(exchange.getRequestBody().readAllBytes());
            // The content length of 2 matches the "OK" body written next.
            exchange.sendResponseHeaders(status, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
    }

    private void writeFile(String name, String content) throws Exception {
        Files.write(new File(context.getCacheDir(), name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void uncaughtExceptionSavesRecordAndCallsListener() throws Exception {
        Object[] heard = new Object[3];
        ErrorUtils.ErrorExceptionHandler handler = ErrorUtils.getExceptionHandler(context);
        // Captures the listener's three arguments to check that they are the context, thread and
        // exception passed to uncaughtException.
        handler.setOnExceptionListener((c, t, e) -> { heard[0] = c; heard[1] = t; heard[2] = e; });
        Thread thread = new Thread("crashed");
        RuntimeException ex = new RuntimeException("boom");

        handler.uncaughtException(thread, ex);

        JSONObject record = onlyRecord();
        assertTrue(record.getString("StackTrace").startsWith("java.lang.RuntimeException: boom\n"));
        // An uncaught crash is expected to store no ThreadName, and "Free" as Editon when no pro
        // or fet meta-data is set.
        assertFalse(record.has("ThreadName"));
        assertEquals("Free", record.getString("Editon"));
        assertArrayEquals(new Object[] { context, thread, ex }, heard);
    }

    @Test
    public void logErrorRecordsEditionAndMessageButNotForDebuggableApps() throws Exception {
        Bundle flags = new Bundle();
        flags.putBoolean("pro", true);
        flags.putBoolean("fet", true);
        // Sets both pro and fet meta-data on the shadowed package info, so manifest meta-data
        // lookups read both flags as true.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = flags;
        // getExceptionHandler is called before each logError, here after the meta-data change and
        // later after the debuggable change.
        ErrorUtils.getExceptionHandler(context);

        ErrorUtils.logError("worker", "msg", new IllegalStateException("bad"));

        JSONObject record = onlyRecord();
        assertEquals("Pro(FET)", record.getString("Editon"));
        assertEquals("worker", record.getString("ThreadName"));
        // The stored trace is expected to be the message, a newline, then the exception's trace.
        assertTrue(record.getString("StackTrace").startsWith("msg\njava.lang.IllegalStateException: bad\n"));

        // Removes the first record so the later zero-count check sees only what the debuggable run
        // writes.
        cacheFiles(".err")[0].delete();
        // With FLAG_DEBUGGABLE set, logError is expected to write no record.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ErrorUtils.getExceptionHandler(context);
        ErrorUtils.logError("worker", "msg", new IllegalStateException("bad"));
        assertEquals(0, cacheFiles(".err").length);
    }

    @Test
    public void reportErrorUploadsErrFilesZippedAndDeletesThem() throws Exception {
        writeFile("1.err", "one");
        writeFile("2.err", "two");
        // A non-".err" file that the report must leave in place.
        writeFile("keep.txt", "other");

        ErrorUtils.reportError(context, startServer(200));

        assertEquals(1, posts.size());
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(posts.get(0)))) {
            // Unzips the single captured POST body into name-to-content pairs to compare with the
            // two ".err" files.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(Map.of("1.err", "one", "2.err", "two"), entries);
        assertEquals(0, cacheFiles(".err").length);
        assertEquals(0, cacheFiles(".zip").length);
        assertTrue(new File(context.getCacheDir(), "keep.txt").exists());
    }

    @Test
    public void reportErrorKeepsFilesWhenRefusedAndSendsNothingWithoutThem() throws Exception {
        writeFile("1.err", "one");
        writeFile("2.err", "two");
        // Status 500 makes the upload count as refused: the body is still received once, but both
        // ".err" files must remain and no ".zip" may be left.
        String url = startServer(500);

        ErrorUtils.reportError(context, url);

        assertEquals(1, posts.size());
        assertEquals(2, cacheFiles(".err").length);
        assertEquals(0, cacheFiles(".zip").length);

        for (File file : cacheFiles(".err")) file.delete();
        // With no ".err" files left, a second report must send no request, so posts stays at one.
        ErrorUtils.reportError(context, url);
        assertEquals(1, posts.size());
    }
}
