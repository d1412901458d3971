/*
 * Tests the logger's limits against a log server that can be stopped or replaced. The burst test
 * counts how many of 300 fast sends survive throttling. The store test fills the hits2 table of
 * lopital.db directly to reach the 2000-hit cap with one expired hit. The two dispatch tests make
 * an upload fail or get an empty 204 answer, then check the status report sent by the next
 * successful dispatch. stopServer and the raw socket listener both work by repointing LogLib's
 * server property, so each test sets it back before its final dispatch.
 */
package com.htc.studio.software.BDILogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.htc.studio.bdi.log.BDIPayload;
import com.htc.studio.bdi.log.Event;
import com.htc.studio.software.BDILogger.Loglib.LogLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The logger's rules: throttling, the store's limits, failed dispatches. */
@RunWith(RobolectricTestRunner.class)
public class LoggerRulesTest extends LoggerTestBase {

    @Test
    public void burstBeyond240LogsIsThrottledAndReported() throws Exception {
        Tracker tracker = BDILogger.getInstance(app).getTracker();
        for (int i = 0; i < 300; i++) {
            tracker.send(BDILogBuilder.createEvent("tap", "click", "burst", null).build());
        }
        BDILogger.getInstance().dispatchLog();
        // 40 hits an upload; the store dispatches again until it is empty.
        await("an empty store", () -> storedHits() == 0);
        int sent = server.getEvents("tap").size();
        // At least 240 sends pass, and some of the 300 are refused.
        assertTrue("sent " + sent, sent >= 240 && sent < 300);
        BDIPayload report = server.getEvents("_StatusReport").get(0);
        // The report counts each refused send; 250 sent would give "50".
        assertEquals(String.valueOf(300 - sent), attr(report, "TokenNotAvailableCount"));
    }

    @Test
    public void fullStoreDropsOldestAndStaleHitsAreDeleted() throws Exception {
        stopServer(); // uploads fail, so the hits stay where the test can count them
        // The store has opened the database before the raw inserts, which use OPEN_READWRITE and
        // so need the file to exist already.
        PersistentStore store = (PersistentStore) ULoggerServiceManager.getInstance(app).getStore();
        assertEquals(0, store.getNumStoredHits());
        long now = System.currentTimeMillis();
        byte[] filler = new BDIPayload.Builder()
                .event(new Event.Builder().category("filler").action("a").build()).build().toByteArray();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("lopital.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // All 2000 inserts are committed in a single transaction.
        db.beginTransaction();
        // 29L keeps the product in long: 29 × 86,400,000 = 2,505,600,000 ms, past the int limit.
        insertHit(db, now - 29L * 24 * 3600 * 1000, filler); // older than 28 days
        for (int i = 0; i < 1999; i++) {
            insertHit(db, now, filler);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        // The new install log is the first hit stored: the stale hit goes, leaving room for it.
        Tracker tracker = BDILogger.getInstance(app).getTracker();
        // Starting the logger removed the one stale hit and stored the new-install log: 2000 - 1 +
        // 1 = 2000.
        assertEquals(2000, storedHits());
        assertEquals(0, count("hit_time < ?", now - 28L * 24 * 3600 * 1000));
        // Full: the oldest hit (id 2, the first filler) makes room.
        tracker.send(BDILogBuilder.createEvent("button", "click", "crop", null).build());
        assertEquals(2000, storedHits());
        // Row 1 was the stale hit and is already gone, so the oldest row left is row 2.
        assertEquals(0, count("hit_id = ?", 2));
        // The deletion made for a full store is counted in the internal status report preferences.
        assertEquals(1, app.getSharedPreferences("BDILoggerInternalStatusReport", 0).getInt("CountDeleteHitIfFull", 0));
    }

    @Test
    public void failedDispatchKeepsHitsUntilOneSucceeds() throws Exception {
        BDILogger.getInstance(app).getTracker().send(BDILogBuilder.createEvent("button", "click", "crop", null).build());
        stopServer();
        BDILogger.getInstance().dispatchLog();
        // The failed upload leaves both the new-install log and the event stored.
        assertEquals(2, storedHits());

        server.stop(); // again: puts back LogLib's URLs of before the test
        // A fresh server on a new port, answering with the default policy.
        server = startServer("0.0", true);
        dispatchAndAwait("button", 1);
        BDIPayload report = server.getEvents("_StatusReport").get(0);
        // The failure is counted once, and its result travels in the report of the later
        // successful dispatch.
        assertEquals("1", attr(report, "DispatchFailCount"));
        assertEquals("-2", attr(report, "DispatchResult"));
        // The retry sends the new-install log once, not twice.
        assertEquals(1, server.getEvents("_new install").size());
        assertEquals(0, storedHits());
    }

    @Test
    public void anUploadAnsweredWithNoBodyKeepsItsStatusAndIsHungUp() throws Exception {
        BDILogger.getInstance(app).getTracker().send(BDILogBuilder.createEvent("button", "click", "crop", null).build());
        drain();
        // An ephemeral loopback port with a backlog of 1, since a single upload connection is
        // expected.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(LogLib.LOG_SERVER_PROPERTY, "http://127.0.0.1:" + listener.getLocalPort());
            BDILogger.getInstance().dispatchLog();
            try (Socket upload = listener.accept()) {
                // A hang fails the read after 5 s instead of blocking the test.
                upload.setSoTimeout(5000);
                InputStream in = upload.getInputStream();
                int length = 0;
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        // "content-length:" is 15 characters long, so substring(15) is the value.
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                // The whole body is read before answering, so the request is complete when the
                // reply goes out.
                in.readNBytes(length);
                upload.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".getBytes("US-ASCII"));
                // The sender's own client is shut down once the answer is read.
                assertEquals(-1, in.read());
            }
        }
        // Back to the working server, so the stored hits can go out.
        System.setProperty(LogLib.LOG_SERVER_PROPERTY, server.getLogUrl());
        dispatchAndAwait("button", 1);
        // The report carries the 204 of the previous upload.
        assertEquals("204", attr(server.getEvents("_StatusReport").get(0), "DispatchResult"));
    }

    private static String readLine(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        // Stops at a line feed or at end of stream; trim() drops the carriage return, so both a
        // blank header line and end of stream give "" and end the header loop.
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            line.append((char) c);
        }
        return line.toString().trim();
    }

    /** Stops the server, leaving LogLib pointed at its closed port: uploads fail. */
    private void stopServer() {
        String url = server.getLogUrl();
        server.stop();
        // stop() puts back LogLib's earlier URLs, so the closed server's URL, read first, is set
        // again afterwards.
        System.setProperty(LogLib.LOG_SERVER_PROPERTY, url);
    }

    private static void insertHit(SQLiteDatabase db, long time, byte[] payload) {
        ContentValues values = new ContentValues();
        values.put("hit_time", time);
        values.put("hit_payload", payload);
        db.insert("hits2", null, values);
    }

    private int count(String where, long arg) throws Exception {
        // Drains first, so sends still queued are counted.
        drain();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("lopital.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM hits2 WHERE " + where, new String[] {String.valueOf(arg)})) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }
}
