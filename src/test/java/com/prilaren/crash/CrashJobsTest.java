/*
 * Drives the app's crash recorder and reads back what it saved to debug_crash_record.json in the
 * app's files directory. The tests crash the main thread through its uncaught-exception handler,
 * crash worker threads, or block the main thread until an ANR record appears. They then poll the
 * file with waitForRecord or ask CrashRecorder.queryRecords through query. As the predicates use
 * them, type 0 marks a crash carrying a crashKey and type 1 an ANR carrying an anrKey. Every wait
 * has a time limit, so a missing record fails the test instead of hanging it.
 */
package com.prilaren.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.crash.model.CrashRecord;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.prilaren.utils.FileUtil;
import com.prilaren.utils.JsonUtils;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Crash and ANR records, from the app's start. */
public class CrashJobsTest extends AppTest {

    @Test
    public void mainThreadCrashIsRecordedAndIgnoredOneIsSwallowed() throws Exception {
        Activity activity = AppDriver.launch();
        // The exception is built on the main thread, so the stack checked frame by frame below is
        // that thread's. The nanoTime suffix keeps this run's message apart from records that
        // earlier runs left in the file.
        RuntimeException crash = AppDriver.onMain(() -> new RuntimeException("crash " + System.nanoTime()));
        crashOnMain(crash);

        CrashRecord record = waitForRecord(r -> r.type == 0 && crash.getMessage().equals(r.crashKey.message), 15_000);
        assertEquals("java.lang.RuntimeException", record.crashKey.canonicalClassName);
        // The stored stack must match the thrown one in length and in its top frame, so a trimmed
        // or rebuilt trace fails here.
        assertEquals(crash.getStackTrace().length, record.crashKey.stack.length);
        assertEquals(crash.getStackTrace()[0].getMethodName(), record.crashKey.stack[0].getMethodName());
        assertEquals(1, record.count);

        // A window-add failure of this wording must be swallowed. The app keeps the same resumed
        // activity, and no crash record in the file carries this message.
        String ignored = "Unable to add window -- is your activity running? " + System.nanoTime();
        crashOnMain(new IllegalStateException(ignored));
        assertSame(activity, AppDriver.onMain(AppDriver::resumedActivity));
        for (CrashRecord r : readRecords()) {
            assertFalse(r.type == 0 && ignored.equals(r.crashKey.message));
        }
    }

    @Test
    public void blockedMainThreadIsRecordedAsAnr() throws Exception {
        AppDriver.launch();
        CountDownLatch release = new CountDownLatch(1);
        // Posting to the main looper makes the main thread itself run blockMainThread, stuck until
        // the latch opens or 30 s pass.
        new Handler(Looper.getMainLooper()).post(() -> blockMainThread(release));
        CrashRecord anr;
        try {
            // The latch is opened in finally, so the main thread is freed even when no ANR record
            // appears within 20 s. Without that, the AssertionError would leave it blocked for up
            // to 30 s.
            anr = waitForRecord(r -> r.type == 1 && hasFrame(r.anrKey.mainThreadStack, "blockMainThread"), 20_000);
        } finally {
            release.countDown();
        }
        // Lets the freed main thread catch up on its queue before the record's fields are checked.
        AppDriver.idle();
        assertEquals(AppDriver.context().getPackageName(), anr.anrKey.processName);
        assertFalse(anr.reported);
    }

    @Test
    public void recordsAreQueriedNewestFirstReportedOrNot() throws Exception {
        AppDriver.launch();
        String first = "first " + System.nanoTime();
        String second = "second " + System.nanoTime();
        crashOnWorker(new IllegalArgumentException(first));
        // The 20 ms gap gives the two crashes different times, so newest-first order puts second
        // before first.
        Thread.sleep(20);
        crashOnWorker(new IllegalArgumentException(second));

        // query(reported=false, crash=true) returns the unreported crashes. Because i1 > i2 >= 0,
        // both records must be present and second must come first.
        List<CrashRecord> unreported = query(false, true);
        int i1 = indexOf(unreported, first);
        int i2 = indexOf(unreported, second);
        assertTrue(i2 >= 0 && i1 > i2);
        for (int i = 1; i < unreported.size(); i++) {
            assertTrue(unreported.get(i - 1).time >= unreported.get(i).time);
        }
        // With crash set to false, only ANR records (type 1) may come back, whatever else the
        // store holds.
        for (CrashRecord r : query(false, false)) {
            assertEquals(1, r.type);
        }

        // the reporter marks what it sent and flushes
        unreported.get(i2).reported = true;
        CrashRecorder.getInstance().flush();
        // After the flush, second is found only among reported records, while first stays
        // unreported.
        assertTrue(indexOf(query(true, true), second) >= 0);
        assertEquals(-1, indexOf(query(false, true), second));
        assertTrue(indexOf(query(false, true), first) >= 0);
        // The reported flag must also reach the file, which waitForRecord re-reads for up to 15 s.
        CrashRecord saved = waitForRecord(r -> r.type == 0 && second.equals(r.crashKey.message) && r.reported, 15_000);
        assertNotNull(saved);
    }

    /**
     * What the VM does with an exception that leaves the main thread (Robolectric's looper would
     * keep it to itself): hands it to the thread's uncaught-exception handler on that thread.
     */
    private static void crashOnMain(Throwable throwable) {
        AppDriver.onMain(() -> Thread.currentThread().getUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), throwable));
    }

    private static void crashOnWorker(RuntimeException exception) throws InterruptedException {
        // An exception leaving a plain thread goes to the default uncaught-exception handler on
        // that thread. join returns only after that handler has finished.
        Thread worker = new Thread(() -> {
            throw exception;
        });
        worker.start();
        worker.join();
    }

    private static void blockMainThread(CountDownLatch release) {
        try {
            // The 30 s limit stops a latch that is never released from freezing the main thread
            // for good. An interrupt ends the wait early and sets the flag again.
            release.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static List<CrashRecord> query(boolean reported, boolean crash) throws InterruptedException {
        // queryRecords answers through a callback. The one-slot queue carries the list back, poll
        // waits up to 15 s, and a null result fails the test.
        BlockingQueue<List<CrashRecord>> result = new ArrayBlockingQueue<>(1);
        CrashRecorder.getInstance().queryRecords(result::add, reported, crash);
        List<CrashRecord> records = result.poll(15, TimeUnit.SECONDS);
        assertNotNull(records);
        return records;
    }

    private static int indexOf(List<CrashRecord> records, String message) {
        for (int i = 0; i < records.size(); i++) {
            // Records without a crashKey, such as ANRs, are skipped instead of matched.
            if (records.get(i).crashKey != null && message.equals(records.get(i).crashKey.message)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean hasFrame(StackTraceElement[] stack, String method) {
        for (StackTraceElement frame : stack) {
            if (frame.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /** Reads the file again while the recorder's worker is still writing it. */
    private static List<CrashRecord> readRecords() throws Exception {
        for (int attempt = 0; ; attempt++) {
            // A null read counts as an empty list of records.
            String json = FileUtil.readText(new File(AppDriver.context().getFilesDir(), "debug_crash_record.json").getPath());
            try {
                return json == null ? new ArrayList<>() : JsonUtils.fromJson(json, new TypeReference<List<CrashRecord>>() {
                });
            } catch (JsonProcessingException partial) {
                // Allows 51 reads spaced 20 ms apart, about 1 s, before a half-written file's
                // parse error is thrown on.
                if (attempt == 50) {
                    throw partial;
                }
                Thread.sleep(20);
            }
        }
    }

    private static CrashRecord waitForRecord(Predicate<CrashRecord> match, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The do-while reads the file at least once, even with no time left, then re-reads every
        // 100 ms until the deadline.
        do {
            for (CrashRecord r : readRecords()) {
                if (match.test(r)) {
                    return r;
                }
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no such record in debug_crash_record.json");
    }
}
