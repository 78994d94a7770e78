package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

/**
 * STAND-IN for the book server that the download screens talk to, which cannot be had here. It
 * serves the books found in a folder, one subfolder a book:
 * <ul>
 * <li>{@code GET /books}: the catalogue, one line a book, 20 tab-separated fields;</li>
 * <li>{@code GET /books?id=N}: the chapter list of book N, one line a chapter, 9 fields;</li>
 * <li>{@code GET /files/<folder>/<file>}: a file of a book, with its exact length.</li>
 * </ul>
 * Lines end in CRLF. A book's chapters are its MP3 files, in name order; a chapter's subtitles are
 * the .srt/.html/.htm/.txt file of the same name, its notes {@code <name>.Notes.txt}. An optional
 * {@code book.txt} holds title=, author=, language=, level= and genre= lines. Sizes and durations
 * are read from the files.
 * <p>
 * Run: {@code java stubs/bookserver/bookserver/BookServer.java <books folder> [port]}.
 */
public final class BookServer {
    private static final String[] SUBTITLE_EXTENSIONS = {".srt", ".html", ".htm", ".txt"};

    private final File root;
    private final HttpServer server;

    private BookServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/books", this::serveList);
        server.createContext("/files/", this::serveFile);
    }

    /** Starts serving the books under root on localhost:port. */
    public static BookServer start(File root, int port) throws IOException {
        BookServer bookServer = new BookServer(root, port);
        bookServer.server.start();
        return bookServer;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        start(new File(args[0]), port);
        System.out.println("Serving the books of " + args[0] + " at http://localhost:" + port + "/books");
    }

    private File[] books() {
        File[] books = root.listFiles(File::isDirectory);
        if (books == null) return new File[0];
        Arrays.sort(books);
        return books;
    }

    private static File[] chapters(File book) {
        File[] chapters = book.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3"));
        Arrays.sort(chapters);
        return chapters;
    }

    private static String baseName(File file) {
        return file.getName().substring(0, file.getName().lastIndexOf('.'));
    }

    private static File subtitles(File chapter) {
        for (String extension : SUBTITLE_EXTENSIONS) {
            File file = new File(chapter.getParentFile(), baseName(chapter) + extension);
            if (file.isFile()) return file;
        }
        return null;
    }

    private static File notes(File chapter) {
        File file = new File(chapter.getParentFile(), baseName(chapter) + ".Notes.txt");
        return file.isFile() ? file : null;
    }

    private String filesUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/files/";
    }

    private void serveList(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        File[] books = books();
        StringBuilder text = new StringBuilder();
        if (query == null) {
            for (int i = 0; i < books.length; i++) text.append(bookLine(i + 1, books[i], filesUrl()));
        } else {
            int number = query.startsWith("id=") ? Integer.parseInt(query.substring(3)) : 0;
            if (number < 1 || number > books.length) {
                send(exchange, 404, "No such book".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File[] chapters = chapters(books[number - 1]);
            for (int i = 0; i < chapters.length; i++) text.append(chapterLine(i + 1, chapters[i]));
        }
        send(exchange, 200, text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String bookLine(int number, File book, String url) throws IOException {
        Properties info = new Properties();
        File infoFile = new File(book, "book.txt");
        if (infoFile.isFile()) {
            try (InputStream in = new FileInputStream(infoFile)) {
                info.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        File[] chapters = chapters(book);
        long size = 0;
        double duration = 0;
        // A book has subtitles or notes only when each of its chapters has that file.
        boolean hasSubs = chapters.length > 0, hasNotes = chapters.length > 0;
        for (File chapter : chapters) {
            size += chapter.length();
            duration += Mp3Duration.of(chapter);
            hasSubs &= subtitles(chapter) != null;
            hasNotes &= notes(chapter) != null;
        }
        String[] fields = {
            Integer.toString(number), book.getName(), info.getProperty("title", book.getName()),
            info.getProperty("author", ""), info.getProperty("language", "en"), info.getProperty("level", "ue"),
            info.getProperty("genre", ""), "",
            url, hasSubs ? url : "", "1", "", hasNotes ? url : "", "", hasNotes ? url : "", "", "",
            Integer.toString(chapters.length), Long.toString(size), Long.toString(Math.round(duration))
        };
        return String.join("\t", fields) + "\r\n";
    }

    private static String chapterLine(int index, File chapter) {
        String folder = chapter.getParentFile().getName() + "/";
        File subtitles = subtitles(chapter);
        File notes = notes(chapter);
        String[] fields = {
            Integer.toString(index), baseName(chapter), Long.toString(chapter.length()), "1",
            folder + chapter.getName(), "",
            subtitles == null ? "" : folder + subtitles.getName(),
            notes == null ? "" : folder + notes.getName(), ""
        };
        return String.join("\t", fields) + "\r\n";
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(root, path);
        boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type",
                status == 200 && exchange.getRequestURI().getPath().startsWith("/books")
                        ? "text/plain; charset=utf-8" : "application/octet-stream");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sums the durations of the MPEG audio frames of a file, after any ID3v2 tag. */
    static final class Mp3Duration {
        private static final int[][] BITRATES = { // kbit/s by [MPEG-1 ? 0 : 1][index], layer III
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0}};
        private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

        static double of(File file) throws IOException {
            byte[] data = Files.readAllBytes(file.toPath());
            int pos = 0;
            if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
                pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
            }
            double seconds = 0;
            while (pos + 4 <= data.length) {
                int header = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
                int version = (header >> 19) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
                int layer = (header >> 17) & 3;   // 1 layer III
                int bitrate = (header >> 12) & 15;
                int rate = (header >> 10) & 3;
                if ((header & 0xffe00000) != 0xffe00000 || version == 1 || layer != 1 || rate == 3
                        || BITRATES[version == 3 ? 0 : 1][bitrate] == 0) {
                    pos++;
                    continue;
                }
                int sampleRate = SAMPLE_RATES[rate] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                int samples = version == 3 ? 1152 : 576;
                int length = samples / 8 * BITRATES[version == 3 ? 0 : 1][bitrate] * 1000 / sampleRate + ((header >> 9) & 1);
                seconds += (double) samples / sampleRate;
                pos += length;
            }
            return seconds;
        }
    }
}
