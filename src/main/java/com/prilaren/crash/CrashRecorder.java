/*
 * Keeps crash and ANR records in memory, loaded from debug_crash_record.json in app files, and
 * merges repeats of the same failure into one counted record. Work runs on a single-thread
 * executor, so record updates, saves and queries run in the order they are submitted. Saving and
 * find-or-create are synchronized on the instance, so the list is never serialized while it is
 * being changed. Records have type 0 for a crash and type 1 for an ANR; each new occurrence
 * refreshes the time and clears reported.
 */
package com.prilaren.crash;

import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.crash.model.AnrKey;
import com.prilaren.crash.model.CrashKey;
import com.prilaren.crash.model.CrashRecord;
import com.prilaren.utils.AppContext;
import com.prilaren.utils.FileUtil;
import com.prilaren.utils.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CrashRecorder {

    private static final String TAG = CrashRecorder.class.getSimpleName();

    private static CrashRecorder instance;

    private ExecutorService executor;
    private List<CrashRecord> records;
    /**
     * Sorts newest first. For example, times 200 and 100 come out as 200, then 100.
     */
    private Comparator<CrashRecord> comparator = new Comparator<CrashRecord>() {
        @Override
        public int compare(CrashRecord o1, CrashRecord o2) {
            return Long.compare(o2.time, o1.time);
        }
    };

    private CrashRecorder() {
        // One thread means work runs in submission order, so a recordCrash is saved before a later
        // flush or query runs.
        executor = Executors.newFixedThreadPool(1);
        // Loading happens on whichever thread first calls getInstance.
        records = loadRecords();
    }

    public static synchronized CrashRecorder getInstance() {
        if (instance == null) {
            instance = new CrashRecorder();
        }
        return instance;
    }

    private List<CrashRecord> loadRecords() {
        try {
            File file = new File(AppContext.context.getFilesDir(), "debug_crash_record.json");
            // A missing file gives an empty list. A read or parse exception is printed and also
            // gives an empty list.
            if (!file.exists()) {
                return new LinkedList<>();
            }

            String json = FileUtil.readText(file.getPath());
            return JsonUtils.fromJson(json, new TypeReference<LinkedList<CrashRecord>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new LinkedList<>();
    }

    private synchronized boolean saveRecords() {
        try {
            // With no list, this reports success without touching the file.
            if (records == null) {
                return true;
            }

            File file = new File(AppContext.context.getFilesDir(), "debug_crash_record.json");
            String json = JsonUtils.toJson(records);
            return FileUtil.writeText(json, file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A null throwable is ignored. Otherwise the callback, if given, gets the save result on the
     * executor thread.
     */
    public void recordCrash(final Throwable throwable, final ResultCallback<Boolean> callback) {
        if (throwable == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // find record, if record is null, then new one
                findOrCreateCrashRecord(throwable);

                // write records
                boolean flag = saveRecords();
                Log.i(TAG, "run: recordCrash --> " + throwable.getClass().getSimpleName() + "  write --> " + flag);

                if (callback != null) {
                    callback.onResult(flag);
                }
            }
        });
    }

    private synchronized CrashRecord findOrCreateCrashRecord(Throwable throwable) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();

        String cname = throwable.getClass().getCanonicalName();
        String msg = throwable.getMessage();
        // getCanonicalName is null for anonymous and local classes, so "" is used, and a null
        // message becomes "" too.
        CrashKey crashKey = new CrashKey(cname == null ? "" : cname, msg == null ? "" : msg, stackTrace);
        CrashRecord record = null;
        for (CrashRecord item : records) {
            // Only type 0 (crash) records are compared; ANR records are skipped.
            if (item.type != 0) {
                continue;
            }

            if (item.crashKey != null && item.crashKey.matches(crashKey)) {
                record = item;
                break;
            }
        }

        // An unmatched failure is appended as a new record. A matched one is reused, so its count
        // grows.
        if (record == null) {
            record = new CrashRecord();
            record.crashKey = crashKey;
            records.add(record);
        }

        record.type = 0;
        record.time = System.currentTimeMillis();
        record.count++;
        // Each new occurrence makes the record unreported again, so it shows up in queries for
        // unreported records.
        record.reported = false;

        return record;
    }

    /**
     * A null stack trace is ignored, and a null process name is stored as "".
     */
    public void recordAnr(final String processName, final StackTraceElement[] stackTrace) {
        if (stackTrace == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                findOrCreateAnrRecord(processName == null ? "" : processName, stackTrace);
                //write records
                boolean flag = saveRecords();
                Log.i(TAG, "run: recordANR --> " + processName + "  write --> " + flag);
            }
        });
    }

    private synchronized CrashRecord findOrCreateAnrRecord(String processName, StackTraceElement[] stackTrace) {
        AnrKey anrKey = new AnrKey(processName, stackTrace);
        CrashRecord record = null;
        for (CrashRecord item : records) {
            // Only type 1 (ANR) records are compared.
            if (item.type != 1) {
                continue;
            }

            if (item.anrKey != null && item.anrKey.matches(anrKey)) {
                record = item;
                break;
            }
        }

        if (record == null) {
            record = new CrashRecord();
            record.anrKey = anrKey;
            records.add(record);
        }

        record.type = 1;
        record.time = System.currentTimeMillis();
        record.count++;
        record.reported = false;

        return record;
    }

    /**
     * Saves the current list without changing it, queued behind any pending records.
     */
    public void flush() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean flag = saveRecords();
                Log.i(TAG, "run: flush --> " + flag);
            }
        });
    }

    // 查询报告/未报告 的 crash 或者 ANR， reported: true 查询报告过的， false 查询未报告过的
    public synchronized void queryRecords(final ResultCallback<List<CrashRecord>> callback, final boolean reported, final boolean crash) {
        executor.execute(new Runnable() {
            @Override
            public void run() {

                List<CrashRecord> result;

                if (records == null)
                    result = new ArrayList<>( 1);
                else {
                    // 查询 crash 或者 ANR
                    result = new ArrayList<>();
                    for (CrashRecord record : records) {
                        // For example, reported=false with crash=false returns unreported records
                        // whose type is not 0, such as ANRs.
                        if (record.reported == reported && (record.type == 0) == crash) {
                            result.add(record);
                        }
                    }

                    // The result is a new list sorted newest first, but it holds the same record
                    // objects as the stored list.
                    Collections.sort(result, comparator);
                }

                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

}
