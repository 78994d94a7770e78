package com.valvatra.WorkAudioBook.mpeg;

import com.valvatra.WorkAudioBook.ExceptionLogger;
import com.valvatra.WorkAudioBook.text.BitReader;
import com.valvatra.WorkAudioBook.text.ByteMath;
import com.valvatra.WorkAudioBook.text.IntBlockList;
import com.valvatra.WorkAudioBook.text.ShortBlockList;
import com.valvatra.WorkAudioBook.text.ValueFilter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * A class for loading waveform graphs from MP3 files. It uses the
 * FrameHeader class to parse the stream and also reads the side information
 * of each frame, in order to get information about the total signal
 * amplitude in a given frame. Those values are kept something like peak
 * values. They are transformed to exponential scale and normalized, so they
 * represent an "amplitude-over-time diagram". In order to improve the
 * resulting graph, we use a 3-tap low-pass filter and a clipping by
 * clipFraction (5% by default).
 */
public final class Mp3Waveform {

    public static boolean verbose = false;
    
    /** What part of top samples to "clip" (i.e. not to take into account when displaying the waveform). */
    public static double clipFraction = 0.05;
    
    /** Name of the charset used to decode text metadata. */
    private static String charsetName = "";

    /** Decoder used, based on the charset chosen. */
    private static CharsetDecoder decoder = null;

    /**
     * Sets the charset used to decode text metadata. The name is also stored
     * in the cache, so a cache written with another charset is not valid.
     * A null or empty name leaves the current decoder unchanged.
     */
    public static void setCharset(String charsetName) {

        Mp3Waveform.charsetName = charsetName == null ? "" : charsetName;
        if (charsetName != null && !charsetName.equals("")) {

            // Charset.forName throws for an unknown or illegal name. The name has already been
            // stored by then, but the decoder keeps its previous value.
            Charset charset = Charset.forName(charsetName);
            decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        }
    }

    /** Returns the current decoder used for text metadata. */
    public static CharsetDecoder getDecoder() {
        return decoder;
    }

    /** Used to convert gain values into a nearly exponential scale for visualization of the audio wave. */
    private static final float[] dbTable = new float[256];

    static {

        for (int i = 0; i < 256; i++) {
            // Index 0 maps to 0; any other index i maps to 2^((i-210)/4), so each step of 4
            // doubles the value. For example, 206 gives 0.5, 210 gives 1.0 and 214 gives 2.0.
            dbTable[i] = (i == 0 ? 0 : (float)Math.pow(2.0, (i - 210.0f)/4.0f));
        }
    }

    /** Name of the file where this object was loaded from. */
    private String path;

    /** Size of the file where this object was loaded from. */
    private long size;

    /** Last modification time of the file where this object was loaded from. */
    private long lastModified;

    /** Time spent loading the file, in milliseconds. */
    private long loadTime;

    /** ID3v1 tag of this file. */
    private Id3v1Tag id3v1;

    /** ID3v2 tag of this file. */
    private Id3v2Tag id3v2;

    /** True iff the file was successfully loaded. */
    private boolean loaded;

    /** The first MP3 frame header found. All other frames should at least be "partly similar". */
    private FrameHeader header;

    /** Array of extracted peak values (i.e. gains). */
    private short[] gains;

    /** Array of extracted absolute frame positions of the corresponding gains element in the file. */
    private int[] positions;

    /** Collects the extracted peaks (i.e. gains) while loading. */
    private ShortBlockList peakList;

    /** Collects the extracted frame positions while loading. */
    private IntBlockList positionList;
    
    /** Notified when the loading fraction changes; may cancel the loading. */
    private ValueFilter progressListener;

    /** Absolute position in the file where the last progress update occurred. */
    private long lastProgressPos;

    /** Opens and loads the content of an MP3 file, to be later retrieved through accessors. */
    public static Mp3Waveform open(String path, boolean loadFrames, ValueFilter progressListener) throws IOException {

        // The object is returned even when no frame was found or loading was cancelled, so callers
        // must check isLoaded() before using the header, gains or positions.
        Mp3Waveform waveform = new Mp3Waveform();

        waveform.path = path;
        waveform.progressListener = progressListener;
        waveform.load(loadFrames);

        return waveform;
    }

    private Mp3Waveform() {
        // Instances are only created by open() and loadCache().
    }

    /** Returns the name of the file that was used to load this object. */
    public String getPath() {
        return path;
    }

    /** Returns the size of the file that was used to load this object. */
    public long getSize() {
        return size;
    }

    /** Returns this text from the ID3v2 tag, else from the ID3v1 tag, else an empty string. */
    public String getArtist() {

        if (id3v2 != null) {
            return id3v2.artist;
        }

        if (id3v1 != null) {
            return id3v1.artist;
        }

        return "";
    }

    /** Returns this text from the ID3v2 tag, else from the ID3v1 tag, else an empty string. */
    public String getAlbum() {

        if (id3v2 != null) {
            return id3v2.album;
        }

        if (id3v1 != null) {
            return id3v1.album;
        }

        return "";
    }

    /** Returns this text from the ID3v2 tag, else from the ID3v1 tag, else an empty string. */
    public String getTrack() {

        if (id3v2 != null) {
            return id3v2.track;
        }

        if (id3v1 != null) {
            return id3v1.track;
        }

        return "";
    }

    /** Returns this text from the ID3v2 tag, else from the ID3v1 tag, else an empty string. */
    public String getTitle() {

        if (id3v2 != null) {
            return id3v2.title;
        }

        if (id3v1 != null) {
            return id3v1.title;
        }

        return "";
    }

    /** Returns true if this object is "opened". */
    public boolean isLoaded() {

        return loaded;
    }

    /** Returns the header of the first frame loaded. All other frame should have at least the same "shape". */
    public FrameHeader getHeader() {

        return header;
    }

    /** Returns the total duration, calculated from the frame duration and the number of frames loaded. */
    public double getDurationSeconds() {
        
        // This needs a frame load; otherwise header and gains are null. For example, 1000 frames
        // of 0.026 s give 26 s.
        return header.getDuration()*gains.length;
    }

    /** Returns the normalized gains array, one value per frame. */
    public short[] getGains() {

        return gains;
    }

    /** Returns the positions array, stored similarly to the gains, but indexed identically. */
    public int[] getPositions() {

        return positions;
    }

    /**
     * Reads the ID3 tags and, if requested, the peak values from the MP3 file.
     */
    private void load(boolean loadFrames) throws IOException {

        long loadStart = System.currentTimeMillis();

        // Inspect the last modified time and the file size and note them.
        File originalFile = new File(path);
        size = originalFile.length();
        // FileChannel.map rejects sizes above Integer.MAX_VALUE, so longer files are read only up
        // to that length. The cap also keeps the int positions valid.
        if (size > Integer.MAX_VALUE) {
            size = Integer.MAX_VALUE;
        }
        lastModified = originalFile.lastModified();

        RandomAccessFile mpegFile = new RandomAccessFile(path, "r");
        try {
            // Obtain a channel to the file and load it as a memory mapped byte buffer.
            FileChannel channel = mpegFile.getChannel();
            try {
                MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);

                if (Id3v2Tag.hasTag(buffer)) {

                    id3v2 = new Id3v2Tag();
                    try {
                        id3v2.read(buffer);
                    }
                    catch (Exception x) {
                        ExceptionLogger.logException(x, path);
                        // A broken ID3v2 tag is dropped and the buffer is rewound, so the ID3v1
                        // check and the frame search start from byte 0.
                        id3v2 = null;
                        ((Buffer) buffer).position(0);
                    }
                }

                // An ID3v1 tag occupies the last 128 bytes. The position is saved and restored so
                // the frame search continues right after any ID3v2 tag.
                if (id3v2 == null && size > 128) {
                    // There is no ID3v2 tag. Look for ID3v1.
                    int position = buffer.position();
                    ((Buffer) buffer).position((int)(size - 128));
                    if (Id3v1Tag.hasTag(buffer)) {

                        id3v1 = new Id3v1Tag();
                        id3v1.read(buffer);
                    }
                    ((Buffer) buffer).position(position);
                }

                if (!loadFrames)
                    return;

                // Locate the first MPEG frame and look at its structure.
                // Determine how long it takes (in bytes) for each sample
                // and calculate the total number of samples.
                if (!findFirstFrame(buffer))
                    return;

                byte[] audioData = new byte[36];
                FrameInfo info = new FrameInfo();

                while (readFrame(buffer, audioData, info)) {
                    // A cancelled load returns here, so gains and positions stay null.
                    if (!reportProgress(buffer)) return;
                }
                computeGains();

                // Release the OS lock on the file.
            }
            finally {
                channel.close();
            }
        }
        finally {
            mpegFile.close();
        }

        loadTime = System.currentTimeMillis() - loadStart;
    }

    /**
     * Searches forward byte by byte for a valid frame header; if matchHeader is set,
     * it must also have the same format as the first header.
     */
    private boolean findFrame(MappedByteBuffer buffer, boolean matchHeader, FrameInfo info) {

        if (buffer.remaining() < 4) return false;

        info.offset = 0;
        // On success the buffer is left just past the 4 header bytes, and offset counts the bytes
        // skipped before the header.
        info.header.setHeader(buffer.getInt());

        // && binds tighter than ||. matchHeader uses the header field, so it is only valid after
        // findFirstFrame has set it.
        while (!info.header.isValid() || matchHeader && !header.isSameFormat(info.header)) {

            info.offset++;
            ((Buffer) buffer).position(buffer.position() - 3); // move 1 byte back and try again

            if (buffer.remaining() < 4) return false;
            info.header.setHeader(buffer.getInt());
        }

        return true;
    }

    /**
     * Use a simple algorithm to find the first valid sequence of 10 frames, assuming that they are the same "shape".
     * Position the buffer to the beginning of the first MPEG frame.
     */
    private boolean findFirstFrame(MappedByteBuffer buffer) {

        int expectedPosition = buffer.position();

        FrameInfo current = new FrameInfo();
        FrameInfo another = new FrameInfo();
        outerLoop: while (findFrame(buffer, false, current)) {

            // expectedPosition is the start of the current candidate frame. On any failure the
            // search restarts one byte after it.
            expectedPosition += current.offset;
            int frameSize = current.header.getFrameSize();
            // The 4 header bytes are already consumed. A stream with fewer than 11 complete frames
            // never loads.
            if (buffer.remaining() < frameSize - 4) {

                ((Buffer) buffer).position(++expectedPosition);
                continue;
            }
            ((Buffer) buffer).position(buffer.position() + frameSize - 4);

            // We found a supposedly correct frame header. Let's investigate how the 10 frames after this
            // one look like. If there is an error, go and continue searching again from where this frame started.
            for (int i = 0; i < 10; i++) {

                // Each following header must begin exactly where the previous frame ends (offset
                // 0) and keep the same format.
                if (!findFrame(buffer, false, another) || another.offset > 0 || !current.header.isSameFormat(another.header)) {
                    ((Buffer) buffer).position(++expectedPosition);
                    continue outerLoop;
                }

                frameSize = another.header.getFrameSize();
                if (buffer.remaining() < frameSize - 4) {
                    ((Buffer) buffer).position(++expectedPosition);
                    continue outerLoop;
                }
                ((Buffer) buffer).position(buffer.position() + frameSize - 4);
            }
            ((Buffer) buffer).position(expectedPosition); // position at the beginning of the first frame

            loaded = true;
            header = current.header;
            // Integer division happens before the 10% margin. For example, 1,000,000 / 418 gives
            // 2392, and 2392 * 1.1 gives 2631.
            int initialCapacity = (int)(size/header.getFrameSize()*1.1);
            peakList = new ShortBlockList(initialCapacity, 4000);
            positionList = new IntBlockList(initialCapacity, 4000);
            return true;
        }
        return false;
    }

    private boolean readFrame(MappedByteBuffer buffer, byte[] audioData, FrameInfo info) {

        if (!findFrame(buffer, true, info)) return false;

        FrameHeader frame = info.header;
        // This is the header start, since findFrame leaves the buffer 4 bytes past it.
        int startPos = buffer.position() - 4;
        int frameSize = frame.getFrameSize();
        // A truncated last frame ends the loop without adding a value.
        if (buffer.remaining() < frameSize - 4) return false;
        // 36 bytes hold the largest side information (32 bytes) plus a 2-byte CRC. The position
        // then jumps to the frame end regardless of how much was copied.
        buffer.get(audioData, 0, Math.min(frameSize - 4, audioData.length));
        ((Buffer) buffer).position(frameSize + startPos);

        // Read the 8-bit global gain of each granule and channel from the side information.
        int crcOffset = (frame.hasCrc() ? 2 : 0);
        int version = frame.getVersion();
        boolean mono = frame.getChannelMode() == 3;
        // Start bit within the side information, after the fields that precede the per-granule
        // blocks. Version 3 has two granules per frame, and other versions have one.
        int bitNum = (mono ? (version == 3 ? 18 : 9) : (version == 3 ? 20 : 10));
        short localMax = 0;
        for (int i = 0; i < (version == 3 ? 2 : 1); i++) {
            for (int j = 0; j < (mono ? 1 : 2); j++) {

                // The 8-bit global gain follows 21 bits in each granule/channel block. For
                // example, for version 3 stereo the first gain is at bit 41 (byte 5, bit 1); the
                // second is at bit 41 + 38 + 21 = 100 (byte 12, bit 4).
                bitNum += 21;
                short value = ByteMath.toUnsignedShort(BitReader.readBits(
                    audioData, crcOffset + bitNum/8, bitNum%8, 8));

                bitNum += (version == 3 ? 30 + 8 : 34 + 8);
                // These two values count as silent and never raise the peak.
                if (value == 210 || value == 255) {
                    value = 0;
                }
                if (value > localMax) {
                    localMax = value;
                }
            }
        }
        // localMax stays within 0..255, which computeGains relies on to index its 256-entry
        // histogram.
        peakList.add(localMax);
        positionList.add(startPos);

        return true;
    }

    private void computeGains() {

        gains = peakList.toArray();
        peakList = null;
        positions = positionList.toArray();
        positionList = null;

        int[] amounts = new int[256];
        for (short gain: gains) {
            amounts[gain]++;
        }
        short clipThreshold = 255;
        // For example, with 1000 frames and 5%, at most 50 frames are clipped. If 30 frames sit at
        // 255 and 40 at 254, the threshold stops at 254 and only the 30 frames are clipped.
        int maxClipped = (int)(gains.length*clipFraction);
        int currentAmount = 0;
        while (clipThreshold >= 0 && currentAmount + amounts[clipThreshold] <= maxClipped) {

            currentAmount += amounts[clipThreshold--];
        }

        for (int i = 0; i < gains.length; i++) {

            if (gains[i] > clipThreshold) {

                gains[i] = clipThreshold;
            }
        }

        float[] dbGains = new float[gains.length];
        // Convert the gains to a nearly exponential scale.
        for (int i = 0; i < gains.length; i++) {

            dbGains[i] = dbTable[gains[i]];
        }

        // Apply a 3-tap low pass filter to make our gains nicer.
        float max = 0;
        float previous = 0;
        for (int i = 0; i < dbGains.length; i++) {

            // The weights are 1/4, 1/2 and 1/4, using the unfiltered previous value saved below.
            // The first and last frames get 0 for their missing neighbour. For example, 0,4,0
            // becomes 1,2,1.
            float smoother = previous/4 + dbGains[i]/2 + (i < dbGains.length - 1 ? dbGains[i + 1]/4 : 0);
            previous = dbGains[i];
            dbGains[i] = smoother;
            if (smoother > max) {

                max = smoother;
            }
        }

        // When every gain is 0 the values stay 0, and the division is skipped.
        if (max > 0) {
            for (int i = 0; i < dbGains.length; i++) {

                // Results fall in 0..1000, where the loudest filtered frame gets 1000.
                gains[i] = (short)((dbGains[i]/max)*1000);
            }
        }
    }

    private boolean reportProgress(MappedByteBuffer buffer) {

        long pos = buffer.position();
        // A report happens each time the position crosses a 1,000,000-byte boundary. For example,
        // moving from 999,000 to 1,000,400 reports once.
        if (pos/1000000 - lastProgressPos/1000000 > 0) {

            if (progressListener != null) {
                if (!progressListener.accept(this, pos/(double)size)) {

                    // Cancelling drops the partial lists, so computeGains never runs.
                    loaded = false;
                    peakList = null;
                    positionList = null;
                    return false;
                }
            }
            lastProgressPos = pos;
        }
        return true;
    }

    public int estimateCacheSize() {

        int infoSize = path.length() + getTitle().length() + getArtist().length() + getAlbum().length() + getTrack().length();
        // 6 bytes per frame cover a 2-byte gain and a 4-byte position. The 1000 bytes cover the
        // fixed fields, and 10% is added as margin.
        infoSize = (int)((infoSize + gains.length*6 + 1000)*1.1);

        return infoSize;
    }

    public void saveCache(String folder) throws IOException {

        // folder is concatenated as is, so it must end with a separator. The frame fields must
        // have been loaded first.
        RandomAccessFile file = new RandomAccessFile(folder + "cached_main.dat", "rw");
        try {
            file.setLength(0);
            // The field order must match isCacheValid and loadCache, which read the fields back in
            // this order.
            file.writeInt(1);
            file.writeUTF(path);
            file.writeLong(size);
            file.writeLong(lastModified);
            file.writeUTF(charsetName);
            // The four texts are read back into an ID3v1 tag in the same order, so each getter
            // returns the same string after loadCache.
            file.writeUTF(getArtist());
            file.writeUTF(getAlbum());
            file.writeUTF(getTrack());
            file.writeUTF(getTitle());
            file.writeInt(header.getHeader());
            file.writeInt(gains.length);
        }
        finally {
            file.close();
        }

        file = new RandomAccessFile(folder + "cached_gains.dat", "rw");
        try {
            file.setLength(0);
            FileChannel channel = file.getChannel();
            try {
                // Mapping past the end of the emptied file grows it to exactly gains.length*2
                // bytes.
                ShortBuffer output = channel.map(FileChannel.MapMode.READ_WRITE, 0, gains.length*2).asShortBuffer();
                output.put(gains);
            }
            finally {
                channel.close();
            }
        }
        finally {
            file.close();
        }

        file = new RandomAccessFile(folder + "cached_positions.dat", "rw");
        try {
            file.setLength(0);
            FileChannel channel = file.getChannel();
            try {
                IntBuffer output = channel.map(FileChannel.MapMode.READ_WRITE, 0, gains.length*4).asIntBuffer();
                output.put(positions);
            }
            finally {
                channel.close();
            }
        }
        finally {
            file.close();
        }
    }

    public static boolean isCacheValid(String folder, String path) throws IOException {

        if (!new File(folder + "cached_main.dat").exists()) {
            return false;
        }

        int cacheVersion;
        String cachePath;
        long cacheSize;
        long cacheTime;
        String cacheCharsetName;

        RandomAccessFile file = new RandomAccessFile(folder + "cached_main.dat", "r");
        try {
            cacheVersion = file.readInt();
            cachePath = file.readUTF();
            cacheSize = file.readLong();
            cacheTime = file.readLong();
            cacheCharsetName = file.readUTF();
        }
        finally {
            file.close();
        }

        File currentFile = new File(path);

        // The cache matches only if it was written with the current static charset name, so
        // setCharset must be called first.
        return 1 == cacheVersion &&
            path.equals(cachePath) &&
            charsetName.equals(cacheCharsetName) &&
            currentFile.length() == cacheSize &&
            currentFile.lastModified() == cacheTime;
    }

    public static Mp3Waveform loadCache(String folder) throws IOException {

        Mp3Waveform waveform = new Mp3Waveform();
        // Cached tag texts always land in id3v1, whichever tag they originally came from.
        waveform.id3v1 = new Id3v1Tag();

        int length;
        RandomAccessFile file = new RandomAccessFile(folder + "cached_main.dat", "r");
        try {
            file.readInt(); // cache version
            waveform.path = file.readUTF();
            waveform.size = file.readLong();
            waveform.lastModified = file.readLong();
            file.readUTF(); // charset name
            waveform.id3v1.artist = file.readUTF();
            waveform.id3v1.album = file.readUTF();
            waveform.id3v1.track = file.readUTF();
            waveform.id3v1.title = file.readUTF();

            waveform.loaded = true;
            // The frame format is rebuilt from the raw header int saved by saveCache.
            waveform.header = new FrameHeader(file.readInt());
            length = file.readInt();
        }
        finally {
            file.close();
        }

        waveform.gains = new short[length];
        waveform.positions = new int[length];

        file = new RandomAccessFile(folder + "cached_gains.dat", "r");
        try {
            FileChannel channel = file.getChannel();
            try {
                ShortBuffer input = channel.map(FileChannel.MapMode.READ_ONLY, 0, length*2).asShortBuffer();
                input.get(waveform.gains);
            }
            finally {
                channel.close();
            }
        }
        finally {
            file.close();
        }

        file = new RandomAccessFile(folder + "cached_positions.dat", "r");
        try {
            FileChannel channel = file.getChannel();
            try {
                IntBuffer input = channel.map(FileChannel.MapMode.READ_ONLY, 0, length*4).asIntBuffer();
                input.get(waveform.positions);
            }
            finally {
                channel.close();
            }
        }
        finally {
            file.close();
        }

        return waveform;
    }
}
