/*
 * Collects static helpers for files and storage: splitting path strings, testing whether a file
 * can be created or written, reading and writing whole text files through a FileChannel, copying
 * streams and assets to files, locating external storage roots, and querying free space. Several
 * methods branch on Build.VERSION.SDK_INT, using an older probe or StatFs call on older API levels
 * and a newer framework call otherwise. readTextFile and writeTextFile are paired around the UTF-8
 * byte order mark: the writer prepends it when charsetName is exactly "UTF-8", and the reader
 * strips it in the same case.
 */
package com.valvatra.WorkAudioBook.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.valvatra.WorkAudioBook.text.TextUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

public final class FileUtils {

    /**
     * Joins through File, so a separator is inserted only when needed, e.g. "/a" and "b" give
     * "/a/b".
     */
    public static String combinePath(String path1, String path2) {
        return new File(path1, path2).getPath();
    }

    /**
     * Tests by trying the real operation: an existing file reports canWrite, otherwise a file is
     * created and deleted again. Any exception, such as a missing parent directory, counts as not
     * writable.
     */
    public static boolean isWritable(String fileName) {
        try {
            File file = new File(fileName);
            if (file.exists()) {
                return file.canWrite();
            }
            if (!file.createNewFile()) {
                return false;
            }
            return file.delete();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Unlike isWritable, an existing file gives false here, because createNewFile will not replace
     * it.
     */
    public static boolean canCreateFile(String fileName) {
        try {
            File file = new File(fileName);
            if (!file.createNewFile()) {
                return false;
            }
            return file.delete();
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean fileExists(String fileName) {
        return new File(fileName).exists();
    }

    /**
     * Only '/' counts as a separator; a name without one is returned whole, e.g. "/a/b.mp3" gives
     * "b.mp3".
     */
    public static String getFileName(String fileName) {
        int lastSlash = fileName.lastIndexOf('/');
        if (lastSlash < 0) {
            return fileName;
        }

        return fileName.substring(lastSlash + 1);
    }

    /**
     * The result keeps the dot, e.g. "b.mp3" gives ".mp3"; with no dot the result is an empty
     * string.
     */
    public static String getExtension(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot < 0) {
            return "";
        }
        return fileName.substring(lastDot);
    }

    /**
     * Cuts at the last dot, e.g. "/a/b.mp3" gives "/a/b"; a path with no dot is returned
     * unchanged.
     */
    public static String removeExtension(String path) {
        int lastDot = path.lastIndexOf('.');
        if (lastDot < 0) {
            return path;
        }
        return path.substring(0, lastDot);
    }

    /**
     * Example: "/a/b" gives "/a/" withTrailingSlash, or "/a" without. "/b" or "b" gives "/" or "".
     */
    public static String getParentPath(String path, boolean withTrailingSlash) {
        int lastSlash = path.lastIndexOf('/');
        if (lastSlash <= 0) {
            return (withTrailingSlash ? "/" : "");
        }
        if (withTrailingSlash) {
            lastSlash++;
        }
        return path.substring(0, lastSlash);
    }

    /**
     * Climbs level parents. A level below 1 returns child itself, and climbing past the filesystem
     * root returns null, e.g. "/a/b" with level 3 gives null.
     */
    public static File getAncestorDir(File child, int level) {
        if (level < 1) {
            return child;
        }
        for (int i = 0; i < level; i++) {
            child = child.getParentFile();
            if (child == null) {
                return null;
            }
        }
        return child;
    }

    // the directory two levels above the app's external cache dir, with a trailing slash
    public static String getExternalAndroidDataDir(Activity activity) {
        // For a cache dir ending in "Android/data/<package>/cache", climbing two levels gives the
        // ".../Android/data/" directory.
        if (!Environment.getExternalStorageState().equals("mounted"))
            return null;
        File cacheDir = activity.getExternalCacheDir();
        if (cacheDir == null)
            return null;
        File dir = getAncestorDir(cacheDir, 2);
        if (dir == null)
            return null;
        return dir.getAbsolutePath() + "/";
    }

    /**
     * Returns null when external storage is not mounted or the system reports no cache dir;
     * otherwise the path ends with '/'.
     */
    public static String getExternalCacheDirPath(Activity activity) {
        if (!Environment.getExternalStorageState().equals("mounted"))
            return null;
        File cacheDir = activity.getExternalCacheDir();
        if (cacheDir == null)
            return null;
        return cacheDir.getAbsolutePath() + "/";
    }

    public static boolean isReadOnly(String filename) {
        File f = new File(filename);
        return !f.canWrite();
    }

    /**
     * A maxChars of 0 or less maps the whole file, capped at Integer.MAX_VALUE bytes. A positive
     * value caps the number of bytes mapped, so a multi-byte charset can return fewer characters
     * than maxChars.
     */
    public static String readTextFile(String fileName, String charsetName, int maxChars) throws IOException {
        File textFile = new File(fileName);
        int fileSize = (maxChars <= 0)
                ? (int) Math.min(textFile.length(), Integer.MAX_VALUE)
                : Math.min(
                ((int) Math.min(textFile.length(), Integer.MAX_VALUE)),
                maxChars
        );

        RandomAccessFile f = new RandomAccessFile(fileName, "r");
        try {
            FileChannel ch = f.getChannel();
            try {
                // Malformed or unmappable bytes, including a multi-byte sequence cut off at the
                // end of the mapped range, decode as "?" instead of throwing.
                MappedByteBuffer mbb = ch.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
                CharBuffer cb =
                        Charset.forName(charsetName)
                                .newDecoder()
                                .onMalformedInput(CodingErrorAction.REPLACE)
                                .onUnmappableCharacter(CodingErrorAction.REPLACE)
                                .replaceWith("?")
                                .decode(mbb);
                String result = cb.toString();
                // The BOM is removed only when the charset name is exactly "UTF-8", mirroring
                // writeTextFile.
                if (charsetName.equals("UTF-8") && result.length() > 0) {
                    // removing UTF8 BOM
                    if (result.charAt(0) == '\ufeff')
                        result = result.substring(1);
                }
                return result;
            } finally {
                // The channel is closed before the file, inner finally first, so both are released
                // even when mapping or decoding throws.
                ch.close();
            }
        } finally {
            f.close();
        }
    }

    public static void copyAsset(ContextWrapper ctx, String fromName, String toName) throws IOException {
        // The asset stream is closed here, because copyStream leaves closing the input to its
        // caller.
        InputStream stream = ctx.getAssets().open(fromName);
        try {
            copyStream(stream, toName);
        } finally {
            stream.close();
        }
    }

    private final static int BUF_SIZE = 32768;

    public static void copyStream(InputStream input, String fileOut) throws IOException {
        copyStreamBuffered(input, fileOut, BUF_SIZE);
    }

    /**
     * Copies until read returns 0 or -1. The output file is created or overwritten and is closed
     * in finally, while input stays open for the caller.
     */
    public static void copyStreamBuffered(InputStream input, String fileOut, int bufSize) throws IOException {
        FileOutputStream output = new FileOutputStream(fileOut);
        try {
            byte[] buff = new byte[bufSize];
            int count;
            while ((count = input.read(buff)) > 0) {
                output.write(buff, 0, count);
            }
        } finally {
            output.close();
        }
    }

    public static void writeTextFile(String fileName, String charsetName, String text) throws IOException {
        RandomAccessFile f = new RandomAccessFile(fileName, "rw");
        try {
            // Truncates first so that a shorter text leaves none of the old file's bytes behind.
            f.setLength(0);
            FileChannel ch = f.getChannel();
            try {
                // write file
                Charset cs = Charset.forName(charsetName);
                // Characters the charset cannot encode are dropped instead of raising an error.
                CharsetEncoder ce = cs.newEncoder()
                        .onMalformedInput(CodingErrorAction.IGNORE)
                        .onUnmappableCharacter(CodingErrorAction.IGNORE);
                ByteBuffer buff = ce.encode(CharBuffer.wrap(text));
                // These three bytes go before the text and match the BOM that readTextFile strips.
                if (charsetName.equals("UTF-8")) {
                    // write UTF8 BOM
                    byte[] bom = new byte[3];
                    bom[0] = (byte) 0xEF;
                    bom[1] = (byte) 0xBB;
                    bom[2] = (byte) 0xBF;
                    ByteBuffer bombuf = ByteBuffer.wrap(bom);
                    ch.write(bombuf);
                }
                ch.write(buff);
            } finally {
                ch.close();
            }
        } finally {
            f.close();
        }
    }

    /**
     * Below API 19 this checks known mount points; from 19 it derives storage roots from the
     * per-volume external cache dirs.
     */
    public static ArrayList<String> getStorageDirs(Context context) {
        if (Build.VERSION.SDK_INT < 19)
            return getStorageDirsLegacy();
        else
            return getExternalCacheDirList(context);
    }

    @SuppressLint("SdCardPath")
    private static ArrayList<String> getStorageDirsLegacy() {
        // Builds the list in this order: primary storage, storages named in environment variables,
        // then fixed fallback paths. Each is added only if it exists and is not already listed, so
        // a path reached from two sources appears once.
        ArrayList<String> res = new ArrayList<>();
        // Primary external storage
        String externalStorage = Environment.getExternalStorageDirectory().getPath();
        if (fileExists(externalStorage))
            res.add(externalStorage);

        // Secondary storages from environment variables
        String EXTERNAL_STORAGE2 = System.getenv("EXTERNAL_STORAGE2");
        if (!TextUtils2.isNullOrEmpty(EXTERNAL_STORAGE2) && !res.contains(EXTERNAL_STORAGE2) && fileExists(EXTERNAL_STORAGE2))
            res.add(EXTERNAL_STORAGE2);

        String EXTERNAL_ALT_STORAGE = System.getenv("EXTERNAL_ALT_STORAGE");
        if (!TextUtils2.isNullOrEmpty(EXTERNAL_ALT_STORAGE) && !res.contains(EXTERNAL_ALT_STORAGE) && fileExists(EXTERNAL_ALT_STORAGE))
            res.add(EXTERNAL_ALT_STORAGE);

        // separated by ":"
        String SECONDARY_STORAGE = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils2.isNullOrEmpty(SECONDARY_STORAGE)) {
            // Each ':'-separated entry is checked on its own; empty pieces from doubled separators
            // are skipped.
            for (String dir : SECONDARY_STORAGE.split(":"))
                if (!TextUtils2.isNullOrEmpty(dir) && !res.contains(dir) && fileExists(dir))
                    res.add(dir);
        }

        // A few Fallback for Third party Device ROMs
        String s = externalStorage + "/ext_sd";
        if (!res.contains(s) && fileExists(s))
            res.add(s);
        s = externalStorage + "/external_sd";
        if (!res.contains(s) && fileExists(s))
            res.add(s);
        if (!res.contains("/mnt/sdcard-ext") && fileExists("/mnt/sdcard-ext"))
            res.add("/mnt/sdcard-ext");
        if (!res.contains("/mnt/ext_card") && fileExists("/mnt/ext_card"))
            res.add("/mnt/ext_card");
        if (!res.contains("/mnt/extSdCard") && fileExists("/mnt/extSdCard"))
            res.add("/mnt/extSdCard");
        if (!res.contains("/mnt/sdcard2") && fileExists("/mnt/sdcard2"))
            res.add("/mnt/sdcard2");
        if (!res.contains("/mnt/sdcard/removable_sd") && fileExists("/mnt/sdcard/removable_sd"))
            res.add("/mnt/sdcard/removable_sd");
        return res;
    }

    @TargetApi(19)
    private static ArrayList<String> getExternalCacheDirList(Context context) {
        ArrayList<String> res = new ArrayList<>();
        // Entries can be null for volumes that are not available, so they are skipped below.
        File[] dirs = context.getExternalCacheDirs();
        for (int i = 0; i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir == null)
                continue;
            // Four levels above "<root>/Android/data/<package>/cache" is <root>, e.g.
            // "/storage/emulated/0/Android/data/p/cache" becomes "/storage/emulated/0".
            dir = getAncestorDir(dir, 4);
            if (dir != null)
                res.add(dir.getAbsolutePath());
        }
        return res;
    }


    /**
     * Handles three API bands. Below 19, rootPart is appended to every legacy root; 19 and 20 use
     * only the primary storage; 21 and above also add the media dirs of secondary volumes.
     */
    public static ArrayList<String> getStorageDirsWithSubdir(Context context, String rootPart) {
        if (Build.VERSION.SDK_INT < 19)
            return getStorageDirsLegacyWithSubdir(context, rootPart);
        else if (Build.VERSION.SDK_INT < 21)
            return getPrimaryStorageWithSubdir(context, rootPart);
        else
            return getStorageDirsLollipopWithSubdir(context, rootPart);
    }

    private static ArrayList<String> getStorageDirsLegacyWithSubdir(Context context, String rootPart) {
        ArrayList<String> res = getStorageDirs(context);
        for (int i = 0; i < res.size(); i++) {
            String s = res.get(i);
            res.set(i, combinePath(s, rootPart));
        }
        return res;
    }

    private static ArrayList<String> getPrimaryStorageWithSubdir(Context context, String rootPart) {
        ArrayList<String> res = new ArrayList<>();
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (fileExists(primary))
            res.add(combinePath(primary, rootPart));
        return res;
    }

    @TargetApi(21)
    private static ArrayList<String> getStorageDirsLollipopWithSubdir(Context context, String rootPart) {
        ArrayList<String> res = new ArrayList<>();
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        // primary is always first
        if (fileExists(primary))
            res.add(combinePath(primary, rootPart));
        // check all other external media
        File[] dirs = context.getExternalMediaDirs();
        // Starts at index 1 because index 0 is the primary volume's media dir, already covered by
        // the primary entry. Secondary dirs are added as they are, without rootPart, and only when
        // a ".testwrite" file can be created and deleted inside them.
        for (int i = 1; i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir == null)
                continue;
            primary = dir.getAbsolutePath();
            if (isWritable(combinePath(primary, ".testwrite")))
                res.add(primary);
        }
        return res;
    }

    // example: Android/media/com.example.android.apis
    public static String getAppMediaSubPath(Context ctx) {
        return "Android/media/" + ctx.getPackageName();
    }

    public static long getAvailableBytes(String path) {
        if (Build.VERSION.SDK_INT < 18)
            return getAvailableBytesLegacy(path);
        else
            return getAvailableBytesApi18(path);
    }

    /**
     * Both factors are widened to long before multiplying, so large volumes do not overflow int,
     * e.g. 2,000,000 blocks of 4096 bytes.
     */
    private static long getAvailableBytesLegacy(String path) {
        StatFs stat = new StatFs(path);
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    @TargetApi(18)
    private static long getAvailableBytesApi18(String path) {
        StatFs stat = new StatFs(path);
        return stat.getAvailableBytes();
    }

    /**
     * Below API 19 both paths are normalized first, so "/mnt/sdcard/x" and "/storage/sdcard/x"
     * compare equal; from 19 the comparison is exact string equality.
     */
    public static boolean isSamePath(String path1, String path2) {
        if (Build.VERSION.SDK_INT < 19)
            return normalizeSdcardPath(path1).equals(normalizeSdcardPath(path2));
        else
            return path1.equals(path2);
    }

    @SuppressLint("SdCardPath")
    public static String normalizeSdcardPath(String path) {
        // Removes the leading mount segment: "/mnt/sdcard/x" loses 4 characters and
        // "/storage/sdcard/x" loses 8, both giving "/sdcard/x". Other paths, and every path from
        // API 19 on, pass through unchanged.
        if (Build.VERSION.SDK_INT < 19) {
            if (path.startsWith("/mnt/sdcard/"))
                return path.substring(4);
            if (path.startsWith("/storage/sdcard/"))
                return path.substring(8);
            return path;
        } else {
            return path;
        }
    }
}
