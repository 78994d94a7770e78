/*
 * Appends crash reports and error entries to a text file in the external cache directory.
 * install() makes one shared instance the default uncaught-exception handler, keeps the handler it
 * replaced, and records the log directory and the version label used in every entry. Until
 * install() has run, logDirectory is null and nothing is written to the file, although
 * logException still sends its entry to logcat. uncaughtException, logException and logError
 * differ only in the level text of their first line and in what follows the header.
 */
package com.valvatra.WorkAudioBook;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.valvatra.WorkAudioBook.util.FileUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ExceptionLogger implements Thread.UncaughtExceptionHandler {

    /**
     * Can be called more than once. Comparing against the current default handler keeps a repeated
     * call from storing this handler as its own predecessor, which would make uncaughtException
     * call itself forever. The directory and the label are refreshed on every call.
     */
    public static void install(Activity activity) {
        if (handler == null) {
            handler = new ExceptionLogger();
        }
        if (Thread.getDefaultUncaughtExceptionHandler() != handler) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        logDirectory = FileUtils.getExternalCacheDirPath(activity);

        deviceInfo = AppVersion.getVersionLabel(activity);
    }

    private static Thread.UncaughtExceptionHandler handler;

    /**
     * The entry is written first, because the previous handler may end the process. If no handler
     * existed before install, the exception is only logged.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        writeLog(e, "Exception. Level: critical.");
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }
    private static Thread.UncaughtExceptionHandler previousHandler;

    /**
     * A null description is recorded as "[NULL]". The entry goes both to logcat under the tag
     * WorkAudioBookX and to the file.
     */
    public static void logException(Throwable e, String additionalDescription) {
        if (additionalDescription == null) {
            additionalDescription = "[NULL]";
        }
        additionalDescription = "Exception. Level: minor. Path: " + additionalDescription;
        Log.d("WorkAudioBookX", additionalDescription, e);
        writeLog(e, additionalDescription);
    }

    /**
     * Unlike logException, this writes only to the file and not to logcat.
     */
    public static void logError(String error, String additionalDescription) {
        if (additionalDescription == null) {
            additionalDescription = "[NULL]";
        }
        additionalDescription = "Error. Path: " + additionalDescription;
        writeError(error, additionalDescription);
    }

    private static String logDirectory;
    private static String deviceInfo;

    /**
     * Each call opens the file in append mode, writes one entry, and closes it; closing in finally
     * also flushes the buffered writer. Any failure, including a missing directory, is swallowed,
     * so logging never throws into the caller or into the uncaught handler.
     */
    private static void writeLog(Throwable e, String descriptionFirstLine) {
        if (logDirectory == null) return;
        try {
            // The file name is joined straight onto logDirectory, so that path needs to end with a
            // separator.
            PrintWriter printer = new PrintWriter(new BufferedWriter(new FileWriter(logDirectory + "exceptions_log.txt", true)));
            try {
                printer.println("====================");
                printer.println(descriptionFirstLine);
                printer.println("When: " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
                printer.println(deviceInfo + "; Android version: " + Build.VERSION.SDK_INT);

                // The outer exception is printed without a prefix. Each cause after it is headed
                // "Caused by: ", for example an IOException caused by an EOFException.
                String causedByPrefix = "";
                while (e != null) {
                    writeStackTrace(e, printer, causedByPrefix);

                    e = e.getCause();
                    causedByPrefix = "Caused by: ";
                }
                printer.println();
            } finally {
                printer.close();
            }
        } catch (Exception ex) {
            // Failures to write the log are ignored
        }
    }

    /**
     * Uses the same header as writeLog, followed by the error text on one line instead of a stack
     * trace.
     */
    private static void writeError(String error, String descriptionFirstLine) {
        if (logDirectory == null) return;
        try {
            PrintWriter printer = new PrintWriter(new BufferedWriter(new FileWriter(logDirectory + "exceptions_log.txt", true)));
            try {
                printer.println("====================");
                printer.println(descriptionFirstLine);
                printer.println("When: " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
                printer.println(deviceInfo + "; Android version: " + Build.VERSION.SDK_INT);
                printer.println("Error: " + error);
                printer.println();
            } finally {
                printer.close();
            }
        } catch (Exception ex) {
            // Failures to write the log are ignored
        }
    }

    /**
     * Prints the class name, then ": message" only when the message is non-null, then every stack
     * frame indented as "  at ...". Each cause's frames are printed in full, with no shortening of
     * shared frames.
     */
    private static void writeStackTrace(Throwable e, PrintWriter printer, String caption) {
        printer.print(caption + e.getClass().getName());
        if (e.getMessage() == null) {
            printer.println();
        } else {
            printer.println(": " + e.getMessage());
        }
        for (StackTraceElement stackTraceElement : e.getStackTrace()) {
            printer.println("  at " + stackTraceElement.toString());
        }
    }
}
