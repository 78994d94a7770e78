/*
 * Reads the fixed 128-byte ID3v1 tag. hasTag consumes the three-byte marker only when it matches,
 * and read then takes the remaining 125 bytes and fills title, artist, album and, when the layout
 * carries one, the track number.
 */
package com.valvatra.WorkAudioBook.mpeg;

import com.valvatra.WorkAudioBook.text.ByteMath;
import com.valvatra.WorkAudioBook.text.TextUtils2;

import java.nio.MappedByteBuffer;
import java.nio.charset.CharacterCodingException;

public final class Id3v1Tag {
    public String artist = "";
    public String album = "";
    public String track = "";
    public String title = "";

    /**
     * Reads three bytes without checking what remains, so at least three must be available; on a
     * mismatch the position is restored.
     */
    public static boolean hasTag(MappedByteBuffer buffer) {
        byte[] tag = new byte[3];
        buffer.get(tag);
        if (TextUtils2.matchesBytes("TAG", tag))
            return true;
        buffer.position(buffer.position() - 3);
        return false;
    }

    public void read(MappedByteBuffer buffer) throws CharacterCodingException {
        // title, artist, album, year, comment, zero byte, track, genre
        byte[] chunk = new byte[30 + 30 + 30 + 4 + 30 + 1];
        buffer.get(chunk);
        title = decodeText(chunk, 0, 30).trim();
        artist = decodeText(chunk, 30, 30).trim();
        album = decodeText(chunk, 60, 30).trim();
        // A zero in the comment's next-to-last byte marks a track number in its last byte; the
        // signed test lets only 1 to 127 through.
        if (chunk[122] == 0 && chunk[123] > 0) {
            track = Integer.toString(ByteMath.toUnsignedInt(chunk[123]));
        }
    }

    private String decodeText(byte[] bytes, int start, int length) throws CharacterCodingException {
        if (Mp3Waveform.verbose) {
            return TextUtils2.decodeString(bytes, start, length, Mp3Waveform.getDecoder());
        } else
            return TextUtils2.decodeLatin1(bytes, start, length);
    }
}
