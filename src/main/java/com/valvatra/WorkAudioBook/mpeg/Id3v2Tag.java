/*
 * Parses an ID3v2 tag just after its "ID3" marker, which hasTag consumes only on a match. read
 * takes the seven remaining header bytes and then reads the whole body, so the buffer moves past
 * the body even when the version is unsupported and nothing is parsed. For supported versions it
 * undoes unsynchronisation and skips any extended header. It then walks the frames, keeping text
 * from the artist, album, track and title frames and checking every offset and length with
 * checkFrameBounds. decodeText converts a frame payload using its leading encoding byte.
 */
package com.valvatra.WorkAudioBook.mpeg;

import com.valvatra.WorkAudioBook.text.BitReader;
import com.valvatra.WorkAudioBook.text.BufferUtils;
import com.valvatra.WorkAudioBook.text.ByteMath;
import com.valvatra.WorkAudioBook.text.FormatErrors;
import com.valvatra.WorkAudioBook.text.TextUtils2;

import java.nio.MappedByteBuffer;
import java.nio.charset.CharacterCodingException;

public final class Id3v2Tag {
    public String artist = "";
    public String album = "";
    public String track = "";
    public String title = "";
    public int version;
    public int revision;
    public boolean unsynchronised;
    public boolean extendedHeader;
    public boolean footer;
    public int size;

    public static boolean hasTag(MappedByteBuffer buffer) {
        if (buffer.remaining() < 3)
            return false;

        byte[] tag = new byte[3];
        buffer.get(tag);

        if (TextUtils2.matchesBytes("ID3", tag))
            return true;

        buffer.position(buffer.position() - 3);
        return false;
    }

    public void read(MappedByteBuffer buffer) throws Exception {
        // Header bytes after the marker: major version, revision, flags, then a four-byte
        // synchsafe body size.
        byte[] header = BufferUtils.readBytes(buffer, 7, "ID3v2 Header");

        version = ByteMath.toUnsignedInt(header[0]);
        revision = ByteMath.toUnsignedInt(header[1]);
        unsynchronised = (header[2] & 0x80) != 0;
        extendedHeader = (header[2] & 0x40) != 0;
        footer = (header[2] & 0x10) != 0;
        size = BitReader.readSynchsafeInt(header, 3);
        byte[] body = BufferUtils.readBytes(buffer, size, "ID3v2 Body");

        // Version 2 with the 0x40 flag, or any version other than 2 to 4, stops here with all
        // fields left empty.
        boolean supported = (version == 2 && !extendedHeader) || version == 3 || version == 4;
        if (!supported)
            return;

        int used = 0;
        int length = size;

        // Undo unsynchronisation: drop the 0x00 inserted after each 0xFF
        if (unsynchronised) {
            // Compacts in place: used never passes i, so writes never overtake unread bytes.
            // Example: FF 00 E0 becomes FF E0, and length drops by one.
            for (int i = 0; i < size; i++) {
                body[used] = body[i];
                used++;
                if (ByteMath.toUnsignedInt(body[used - 1]) == 0xFF && i + 1 < size && body[i + 1] == 0x00)
                    i++;
            }
            length = used;
            used = 0;
        }

        if (extendedHeader) {
            // In version 3 the four-byte size excludes itself, so 4 + size bytes are skipped.
            if (version == 3) {
                checkFrameBounds(length, used, 4);

                int extendedSize = BitReader.readInt(body, used);

                checkFrameBounds(length, used + 4, extendedSize);

                used += 4 + extendedSize;
            } else {
                checkFrameBounds(length, used, 4);

                // Here the synchsafe size counts its own four bytes; for example, a size of 10
                // skips 4 + 6 = 10 bytes.
                int extendedSize = BitReader.readSynchsafeInt(body, used) - 4;

                checkFrameBounds(length, used + 4, extendedSize);

                used += 4 + extendedSize;
            }
        }

        while (used < length) {
            // Version 2 frames use three-byte IDs and sizes with no flags; later versions use
            // four-byte IDs and sizes plus two flag bytes.
            if (version == 2) {
                String frameId = TextUtils2.decodeLatin1(body, used, 3);
                used += 3;

                if (frameId.equals(""))
                    break;

                checkFrameBounds(length, used, 3);
                // 24-bit big-endian frame size
                int frameSize = (ByteMath.toUnsignedInt(body[used]) << 16)
                        + (ByteMath.toUnsignedInt(body[used + 1]) << 8)
                        + ByteMath.toUnsignedInt(body[used + 2]);
                used += 3;

                checkFrameBounds(length, used, frameSize);

                // Slashes separating several artists become commas, so "A/B" reads "A, B".
                if (frameId.equals("TP1"))
                    artist = decodeText(body, used, frameSize).replace("/", ", ").trim();
                else if (frameId.equals("TAL"))
                    album = decodeText(body, used, frameSize).trim();
                else if (frameId.equals("TRK"))
                    track = decodeText(body, used, frameSize).trim();
                else if (frameId.equals("TT2"))
                    title = decodeText(body, used, frameSize).trim();

                used += frameSize;
            } else {
                String frameId = TextUtils2.decodeLatin1(body, used, 4);
                used += 4;

                if (frameId.equals(""))
                    break;

                checkFrameBounds(length, used, 4);

                int frameSize = 0;
                // Version 3 stores a plain 32-bit size, version 4 a synchsafe one.
                if (version == 3) {
                    frameSize = BitReader.readInt(body, used);
                } else {
                    frameSize = BitReader.readSynchsafeInt(body, used);
                }

                used += 4;

                checkFrameBounds(length, used, 2);
                // Only the second flag byte is read; a frame with any bit set there is stepped
                // over without decoding.
                byte flag2 = body[used + 1];
                used += 2;

                checkFrameBounds(length, used, frameSize);

                if (flag2 == 0) {
                    if (frameId.equals("TPE1"))
                        artist = decodeText(body, used, frameSize).replace("/", ", ").trim();
                    else if (frameId.equals("TALB"))
                        album = decodeText(body, used, frameSize).trim();
                    else if (frameId.equals("TRCK"))
                        track = decodeText(body, used, frameSize).trim();
                    else if (frameId.equals("TIT2"))
                        title = decodeText(body, used, frameSize).trim();
                }

                // Advancing by the size, even for ignored frames, keeps the walk aligned with the
                // next frame header.
                used += frameSize;
            }
        }

        if (footer) {
            BufferUtils.readBytes(buffer, 10, "ID3v2 Footer");
        }
    }

    /**
     * Throws unless used and length are non-negative and used + length fits within size. Writing
     * the test as used > size - length avoids overflow when a size read from the data is huge.
     * Example: size 100, used 98, length 4 throws.
     */
    private void checkFrameBounds(int size, int used, int length) throws Exception {
        if (length < 0 || used < 0 || used > size - length)
            throw FormatErrors.formatError("ID3v2 Body");
    }

    private String decodeText(byte[] body, int used, int length) throws CharacterCodingException {
        if (length <= 0)
            return "";
        // The first payload byte names the encoding, and the text starts after it.
        int encoding = body[used];
        if (encoding == 0 && length > 0) {
            if (Mp3Waveform.verbose) {
                return TextUtils2.decodeString(body, used + 1, length - 1, Mp3Waveform.getDecoder());
            } else {
                return TextUtils2.decodeLatin1(body, used + 1, length - 1);
            }
        } else if (encoding == 1 && length >= 3) {
            // A byte-order mark picks the byte order, the flag meaning big-endian, so 01 FF FE 41
            // 00 decodes to "A"; without a mark the text is read little-endian.
            if (ByteMath.toUnsignedInt(body[used + 1]) == 0xFF && ByteMath.toUnsignedInt(body[used + 2]) == 0xFE)
                return TextUtils2.decodeUtf16(body, used + 3, length - 3, false);

            if (ByteMath.toUnsignedInt(body[used + 1]) == 0xFE && ByteMath.toUnsignedInt(body[used + 2]) == 0xFF)
                return TextUtils2.decodeUtf16(body, used + 3, length - 3, true);

            return TextUtils2.decodeUtf16(body, used + 1, length - 1, false);
        } else if (encoding == 2 && length > 0) {
            return TextUtils2.decodeUtf16(body, used + 1, length - 1, true);
        } else if (encoding == 3 && length > 0) {
            return TextUtils2.decodeUtf8(body, used + 1, length - 1);
        }
        // Unknown encodings and UTF-16 payloads shorter than three bytes give an empty string.
        return "";
    }
}
