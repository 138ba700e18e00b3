/*
 * Copies the device's logcat output into a text file in a folder on external storage, using a
 * background thread. startRecordLog picks the target file through initialRecordLog and then starts
 * a thread that runs "logcat -v time" and appends each line plus CRLF to the file. stopRecordLog
 * clears the shared volatile flag and destroys the logcat process, which ends the read loop. All
 * state is static and shared by every caller. The output stream is opened on the first write and
 * stays in record_fos.
 */
package com.norvevia.jalacam.utils;

import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LogRecord {
    final static String TAG = "LogRecord";
    static File record_dir;
    static String pre_file_name = "";
    static String file_name = "";
    static FileOutputStream record_fos = null;
    static Thread t_record;
    static volatile boolean isRecordLog = false;
    static volatile Process record_process = null;
    static String folder_name = "Jalacam_LogRecord";
    static boolean enableLog = true;
    static String record_content = "";
    public static void initialRecordLog() {
        // Drops the previous stream reference so the next SaveLog opens the newly chosen file.
        record_fos = null;
        file_name = "";
        file_name = "/sdcard/" + folder_name + "/";
        record_dir = new File(file_name);
        if(false == record_dir.exists()) {
            // If the folder cannot be created, record_dir becomes null and isRecordLog is not set.
            // A reader thread started after this exits at once, unless the flag was already true.
            if(false == record_dir.mkdir()) {
                record_dir = null;
                Trace("Create " + file_name + "Folder fail");
                return ;
            }
        }
        Time time = new Time();
        time.setToNow();
        // Time.month is zero-based, hence the +1. The prefix ends in "." so that day 1 does not
        // match a day-11 name. If a file for today exists, the first match found by
        // checkTodayExistData is reused; otherwise a new file is named by date and time down to
        // the second.
        if(LogRecord.checkTodayExistData(record_dir, (time.year) + "-" + (time.month+1) + "-" + (time.monthDay) + ".")) {
            file_name += pre_file_name;
            record_dir = new File(file_name);
        } else {
            file_name +=  "/" + (time.year) + "-" + (time.month+1) + "-" + (time.monthDay) + "." + (time.hour) + "." + (time.minute) + "." + (time.second) + ".txt";
            record_dir = new File(file_name);
        }
        Trace("finish initial file_name = " + file_name);

        // Both loops in the reader thread check this flag, so it must be true before the thread
        // starts.
        isRecordLog = true;
    }

    public static void Trace(String m) {
        if(enableLog) {
            Log.e(TAG, m);
        }
    }

    public static boolean isRecordLogReady() {
        return isRecordLog;
    }

    /**
     * Opens the file in append mode on the first call and keeps the stream open. If opening fails,
     * this call writes nothing and the next call tries to open it again. The whole buffer is
     * written.
     */
    private static void SaveLog(byte[] buffer, int offset) {
        try {
            if (null == record_fos) {
                record_fos = new FileOutputStream(record_dir, true);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            if (record_fos != null) {
                record_fos.write(buffer);
            } else
                return;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static Runnable detectAvailableDNSThread = new Runnable() {
        public void run() {
            Process process = null;
            InputStream is = null;
            String line = null;
            BufferedReader bf = null;

            try {
                // The outer loop starts logcat again if its output ends while recording is still
                // on.
                while (isRecordLog) {
                    Trace("------Start Query------");
                    process = Runtime.getRuntime().exec("logcat -v time ");
                    record_process = process;
                    is = process.getInputStream();
                    bf = new BufferedReader(new InputStreamReader(is));
                    // The flag is checked before each line, so clearing it stops the loop after
                    // the current readLine returns.
                    while (isRecordLog && (line = bf.readLine()) != null) {
                        SaveLog(line.getBytes(), line.getBytes().length);
                        SaveLog("\r\n".getBytes(), "\r\n".getBytes().length);
                        // Keeps only the most recent line read.
                        record_content = line;
                    }
                    Trace("------------------------");
                }
            } catch (IOException e) {
                Trace("write log IO exception");
            } finally {
                try {
                    if (process != null) {
                        process.destroy();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (bf != null) {
                        bf.close();
                    }
                } catch (IOException e) {
                    Trace("closed log IO exception");
                }
            }
        }
    };

    public static void startRecordLog() {
        initialRecordLog();
        t_record = new Thread(detectAvailableDNSThread);
        if (t_record != null)
            t_record.start();
    }

    public static void stopRecordLog() {
        if (t_record != null)
            t_record.interrupt();
        // Clearing the flag ends both loops; destroying logcat ends a blocked read.
        isRecordLog = false;
        Process p = record_process;
        if (p != null)
            p.destroy();
    }

    /**
     * Returns true if any file name in the folder contains the given date, and stores the first
     * such name in pre_file_name as a side effect. It returns false, leaving pre_file_name
     * unchanged, when the folder is missing or has no match.
     */
    public static boolean checkTodayExistData(File fileFolder, final String date) {
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.contains(date)) {
                    return true;
                }
                return false;
            }
        };
        boolean result = false;
        if (!fileFolder.exists()) {
            return false;
        }
        String[] files = fileFolder.list(filter); // 把符合的檔案儲存成陣列
        if (files.length == 0) {
            result = false;
        } else {
            pre_file_name = files[0];
            result = true;
        }
        return result;
    }
}
