/*
 * Test fixtures on disk. write and copyMp3 create a named file in a folder, making any missing
 * parent folders first, and read returns a file's text with byte order marks removed.
 */
package com.valvatra.WorkAudioBook;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Writes the files that tests read: text and the spoken test MP3 (two phrases, a 1.2 s gap). */
public final class TestFiles {

    public static File write(File folder, String name, String text) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The text of a file written by FileUtils.writeTextFile, without its byte order mark. */
    public static String read(File file) throws IOException {
        // Every U+FEFF in the text is removed, not only a leading one.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\uFEFF", "");
    }

    /** "Hello there, my friend." from 0.3 s to 2.33 s, then "Good morning to you." from 3.53 s. */
    public static File copyMp3(File folder, String name) throws IOException {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        // The resource name is relative, so it resolves inside this class's package in the test
        // resources.
        try (InputStream in = TestFiles.class.getResourceAsStream("phrases.mp3")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
