/*
 * Static helpers for decoding byte runs, scanning text and normalizing whitespace. The decode
 * methods turn zero-terminated byte runs into strings through shared decoders that replace bad
 * input instead of failing. The scanning methods return a char index or -1, and all of them share
 * one notion of space from isSpace and one of word character from isLetterOrMark. Forward scans
 * start at nStart and stop before nEnd, clamped to the text length; backward scans start just
 * before nStart and stop at nEnd, clamped to zero. findPhraseIgnoreCase builds on
 * trimAndCollapseSpaces and indexOfNonSpace, so one space in a phrase matches any run of spaces in
 * the text.
 */
package com.valvatra.WorkAudioBook.text;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.text.Collator;

public final class TextUtils2 {

    /**
     * All four decoders are built once and shared by every caller. With REPLACE set, malformed or
     * unmappable input yields replacement characters rather than an exception. A CharsetDecoder
     * keeps state while it decodes, so one decoder must not be used by two threads at once.
     */
    public static final CharsetDecoder latin1Decoder = Charset.forName("ISO-8859-1")
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    public static final CharsetDecoder utf8Decoder = Charset.forName("UTF-8")
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    public static final CharsetDecoder utf16beDecoder = Charset.forName("UTF-16BE")
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    public static final CharsetDecoder utf16leDecoder = Charset.forName("UTF-16LE")
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    /**
     * Uses the default locale at SECONDARY strength: strings that differ only in case compare
     * equal, while differing accents still count.
     */
    public static final Collator collator = Collator.getInstance();

    static {
        collator.setStrength(Collator.SECONDARY);
    }

    public static boolean isNullOrEmpty(String value) {
        return (value == null || value.length() == 0);
    }

    /**
     * Puts the separator only between values, never after the last. A null value adds nothing but
     * keeps its separators, so join(",", "a", null, "b") gives "a,,b", and no values give an empty
     * string.
     */
    public static String join(String separator, Object... values) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value != null) {
                result.append(value.toString());
            }
            if (i < values.length - 1) {
                result.append(separator);
            }
        }
        return result.toString();
    }

    /**
     * True only when the lengths are equal and each char equals ByteMath.toUnsignedInt of the byte
     * at the same position. No charset is involved, so each byte stands for exactly one char.
     */
    public static boolean matchesBytes(String value, byte[] bytes) {
        if (value.length() != bytes.length) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) != ByteMath.toUnsignedInt(bytes[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes the run starting at index with the given decoder, and the zero byte itself is never
     * part of the result. For data {5, 7, 0, 9}, index 0 and maxLength 10, the run is 2 bytes
     * long; with maxLength 1 it is 1 byte.
     */
    public static String decodeString(byte[] data, int index, int maxLength, CharsetDecoder decoder) throws CharacterCodingException {
        // Length up to the first zero byte, the end of data or maxLength
        int length = 0;
        while ((index + length) < data.length
                && length < maxLength
                && data[index + length] != 0) {
            length += 1;
        }
        // An index at or past the end of data, or a maxLength of zero or less, also lands here and
        // gives an empty string without touching the decoder.
        if (length == 0) {
            return "";
        }
        return decoder.decode(ByteBuffer.wrap(data, index, length)).toString();
    }

    public static String decodeLatin1(byte[] data, int index, int maxLength) throws CharacterCodingException {
        return decodeString(data, index, maxLength, latin1Decoder);
    }

    public static String decodeUtf8(byte[] data, int index, int maxLength) throws CharacterCodingException {
        return decodeString(data, index, maxLength, utf8Decoder);
    }

    /**
     * Reads aligned two-byte units from index, so a single zero byte inside a unit does not end
     * the string; only a unit whose two bytes are both zero does.
     */
    public static String decodeUtf16(byte[] data, int index, int maxLength, boolean bigEndian) throws CharacterCodingException {
        // Length in whole code units up to a two-byte zero terminator
        int length = 0;
        // Each step needs both bytes of the next unit inside data and inside maxLength. An odd
        // trailing byte is therefore dropped, and at most maxLength rounded down to even bytes are
        // read: maxLength 5 stops at length 4.
        while ((index + length + 1) < data.length
                && (length + 1) < maxLength
                && !(data[index + length] == 0 && data[index + length + 1] == 0)) {
            length += 2;
        }
        if (length == 0) {
            return "";
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data, index, length);
        // No byte-order mark is inspected; the caller's bigEndian flag alone picks the decoder.
        if (bigEndian) {
            return utf16beDecoder.decode(byteBuffer).toString();
        } else {
            return utf16leDecoder.decode(byteBuffer).toString();
        }
    }

    /**
     * Character.isWhitespace leaves out the no-break spaces U+00A0, U+2007 and U+202F, so they are
     * added here. Every scanner and the collapse routine then treat them as spaces.
     */
    public static boolean isSpace(char c) {
        if (Character.isWhitespace(c)) {
            return true;
        }
        if (c == '\u00A0') {
            return true;
        }
        if (c == '\u2007') {
            return true;
        }
        if (c == '\u202F') {
            return true;
        }
        return false;
    }

    /**
     * Counts every letter category and all three mark categories, so combining accents stay part
     * of a word. It tests one char at a time, so each half of a surrogate pair counts as neither.
     */
    public static boolean isLetterOrMark(char c) {
        int type = Character.getType(c);
        return (type == Character.UPPERCASE_LETTER
                || type == Character.LOWERCASE_LETTER
                || type == Character.TITLECASE_LETTER
                || type == Character.MODIFIER_LETTER
                || type == Character.OTHER_LETTER
                || type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK);
    }

    /**
     * Text within maxLength comes back unchanged. Longer text is cut so that the result, ellipsis
     * included, is exactly maxLength chars: "abcdefgh", 6, "..." gives "abc...". maxLength must be
     * at least the ellipsis length, or substring throws.
     */
    public static String ellipsize(String text, int maxLength, String ellipsis) {
        if (text.length() <= maxLength) {
            return text;
        }
        return text.substring(
                0,
                maxLength - ellipsis.length())
                + ellipsis;
    }

    /**
     * Finds target in text at or after nTextStart, comparing lowercased chars, and returns the
     * start and the exclusive end of the match, or null. The target is first trimmed and its space
     * runs are collapsed to one ' ', and each such space must match one or more spaces in the
     * text. For text "Hello   World" and target " hello world ", the match is (0, 13), with the
     * single space consuming three.
     */
    public static Pair<Integer, Integer> findPhraseIgnoreCase(String text, int nTextStart, String target) {
        target = TextUtils2.trimAndCollapseSpaces(target);
        target = target.toLowerCase();
        int nTargetLength = target.length();
        // A target that is empty or made only of spaces matches nothing.
        if (nTargetLength == 0) {
            return null;
        }

        int nTextLength = text.length();
        for (int nTextFrom = nTextStart; nTextFrom < nTextLength; nTextFrom += 1) {
            if (target.charAt(0) == Character.toLowerCase(text.charAt(nTextFrom))) {
                int nTextIndex = nTextFrom + 1;
                int nTargetIndex = 1;
                while (nTargetIndex < nTargetLength && nTextIndex < nTextLength) {
                    // indexOfNonSpace must move forward. A result equal to nTextIndex means no
                    // space is there, and -1 means only spaces remain, so either way the phrase
                    // fails at this start.
                    if (isSpace(target.charAt(nTargetIndex))) {
                        int nSkip = TextUtils2.indexOfNonSpace(text, nTextIndex);
                        if (nSkip == -1 || nSkip == nTextIndex) {
                            break;
                        }
                        nTextIndex = nSkip;
                    } else if (target.charAt(nTargetIndex) != Character.toLowerCase(text.charAt(nTextIndex))) {
                        break;
                    } else {
                        nTextIndex += 1;
                    }
                    nTargetIndex += 1;
                }
                // If the text runs out before the target is used up, nTargetIndex stays short and
                // the scan moves on to the next start.
                if (nTargetIndex >= nTargetLength) {
                    return new Pair<>(nTextFrom, nTextIndex);
                }
            }
        }

        return null;
    }

    /**
     * Appends count copies of c: setLength grows the builder, and the loop fills only the new
     * positions. A count of 0 leaves the builder as it is.
     */
    public static void padChars(StringBuilder builder, char c, int count) {
        int start = builder.length();
        builder.setLength(start + count);
        for (int index = start; index < builder.length(); index += 1) {
            builder.setCharAt(index, c);
        }
    }

    /**
     * First position at or after nStart that holds c, or -1; an nStart past the end simply finds
     * nothing.
     */
    public static int indexOfChar(String text, char c, int nStart) {
        for (int index = nStart; index < text.length(); index += 1) {
            if (text.charAt(index) == c) {
                return index;
            }
        }
        return -1;
    }

    /**
     * An empty pattern gives -1. nEnd is one past the last start at which the whole pattern still
     * fits, so the inner compare never reads past the text: text length 10 and pattern length 3
     * try starts 0 to 7.
     */
    public static int indexOfString(String text, String pattern, int nStart) {
        if (pattern.length() == 0) {
            return -1;
        }

        int nEnd = text.length() - pattern.length() + 1;
        char firstChar = pattern.charAt(0);
        for (int index = nStart; index < nEnd; index += 1) {
            if (text.charAt(index) == firstChar) {
                int subIndex = 1;
                for (; subIndex < pattern.length()
                        && text.charAt(index + subIndex) == pattern.charAt(subIndex);
                     subIndex += 1);
                if (subIndex == pattern.length()) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * nEnd is exclusive and clamped to the text length, so a large nEnd just means the end of the
     * text.
     */
    public static int indexOfCharBounded(String text, char c, int nStart, int nEnd) {
        nEnd = Math.min(text.length(), nEnd);
        for (int index = nStart; index < nEnd; index += 1) {
            if (text.charAt(index) == c) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The whole match must end by nEnd, not just start before it. For text "abcabc", pattern "bc",
     * nStart 2 and nEnd 5, only starts 2 and 3 are tried and the result is -1, because the match
     * at 4 would end at 6.
     */
    public static int indexOfStringBounded(String text, String pattern, int nStart, int nEnd) {
        if (pattern.length() == 0) {
            return -1;
        }

        nEnd = Math.min(text.length(), nEnd) - pattern.length() + 1;
        char firstChar = pattern.charAt(0);
        for (int index = nStart; index < nEnd; index += 1) {
            if (text.charAt(index) == firstChar) {
                int subIndex = 1;
                for (; subIndex < pattern.length() && text.charAt(index + subIndex) == pattern.charAt(subIndex); subIndex += 1) {
                }
                if (subIndex == pattern.length()) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Uses the same bounds as indexOfStringBounded, but compares each char pair after applying
     * Character.toLowerCase to both sides.
     */
    public static int indexOfStringIgnoreCase(String text, String pattern, int nStart, int nEnd) {
        if (pattern.length() == 0) {
            return -1;
        }

        nEnd = Math.min(text.length(), nEnd) - pattern.length() + 1;
        char firstChar = Character.toLowerCase(pattern.charAt(0));
        for (int index = nStart; index < nEnd; index += 1) {
            if (Character.toLowerCase(text.charAt(index)) == firstChar) {
                int subIndex = 1;
                for (; subIndex < pattern.length() && Character.toLowerCase(text.charAt(index + subIndex)) == Character.toLowerCase(pattern.charAt(subIndex)); subIndex += 1) {
                }
                if (subIndex == pattern.length()) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first position in range that holds any char of chars; a null or empty array
     * matches nothing and gives -1.
     */
    public static int indexOfAnyCharBounded(String text, char[] chars, int nStart, int nEnd) {
        if (chars == null) {
            return -1;
        }

        nEnd = Math.min(text.length(), nEnd);
        int count = chars.length;
        for (int index = nStart; index < nEnd; index += 1) {
            char elem = text.charAt(index);
            for (int subIndex = 0; subIndex < count; subIndex += 1) {
                if (elem == chars[subIndex]) {
                    return index;
                }
            }
        }
        return -1;
    }

    public static int indexOfNonSpace(String text, int nStart) {
        for (int n = nStart; n < text.length(); n += 1) {
            if (!TextUtils2.isSpace(text.charAt(n))) {
                return n;
            }
        }
        return -1;
    }

    public static int indexOfNonSpaceBounded(String text, int nStart, int nEnd) {
        nEnd = Math.min(text.length(), nEnd);
        for (int n = nStart; n < nEnd; n += 1) {
            if (!TextUtils2.isSpace(text.charAt(n))) {
                return n;
            }
        }
        return -1;
    }

    public static int indexOfNonLetter(String text, int nStart) {
        for (int n = nStart; n < text.length(); n += 1) {
            if (!TextUtils2.isLetterOrMark(text.charAt(n))) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Scans down from nStart - 1 to nEnd inclusive, with nEnd clamped at zero. For "ab  " with
     * nStart 4 and nEnd 0, indexes 3 and 2 are spaces, so 1 is returned.
     */
    public static int lastIndexOfNonSpaceBounded(String text, int nStart, int nEnd) {
        nEnd = Math.max(0, nEnd);
        for (int n = nStart - 1; n >= nEnd; n -= 1) {
            if (!TextUtils2.isSpace(text.charAt(n))) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Searches down from nStart - 1 to 0, so the char at nStart itself is never examined.
     */
    public static int lastIndexOfNonLetter(String text, int nStart) {
        for (int n = nStart - 1; n >= 0; n -= 1) {
            if (!TextUtils2.isLetterOrMark(text.charAt(n))) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Only ASCII '0' to '9' count; other Unicode digits do not.
     */
    public static int indexOfDigit(String text, int nStart) {
        for (int n = nStart; n < text.length(); n += 1) {
            char c = text.charAt(n);
            if (c >= '0' && c <= '9') {
                return n;
            }
        }
        return -1;
    }

    /**
     * Any char outside ASCII '0' to '9' ends the run, non-ASCII digits included.
     */
    public static int indexOfNonDigit(String text, int nStart) {
        for (int n = nStart; n < text.length(); n += 1) {
            char c = text.charAt(n);
            if (c < '0' || c > '9') {
                return n;
            }
        }
        return -1;
    }

    public static int indexOfSpace(String text, int nStart) {
        for (int n = nStart; n < text.length(); n += 1) {
            if (TextUtils2.isSpace(text.charAt(n))) {
                return n;
            }
        }
        return -1;
    }

    public static int indexOfSpaceBounded(String text, int nStart, int nEnd) {
        nEnd = Math.min(text.length(), nEnd);
        for (int n = nStart; n < nEnd; n += 1) {
            if (TextUtils2.isSpace(text.charAt(n))) {
                return n;
            }
        }
        return -1;
    }

    public static int indexOfLetter(String text, int nStart) {
        for (int n = nStart; n < text.length(); n += 1) {
            if (TextUtils2.isLetterOrMark(text.charAt(n))) {
                return n;
            }
        }
        return -1;
    }

    /**
     * nStart is exclusive here, so passing text.length() searches the whole string from its end.
     */
    public static int lastIndexOfSpace(String text, int nStart) {
        for (int n = nStart - 1; n >= 0; n -= 1) {
            if (TextUtils2.isSpace(text.charAt(n))) {
                return n;
            }
        }
        return -1;
    }

    public static int lastIndexOfSpaceBounded(String text, int nStart, int nEnd) {
        nEnd = Math.max(0, nEnd);
        for (int n = nStart - 1; n >= nEnd; n -= 1) {
            if (TextUtils2.isSpace(text.charAt(n))) {
                return n;
            }
        }
        return -1;
    }

    public static int lastIndexOfLetter(String text, int nStart) {
        for (int n = nStart - 1; n >= 0; n -= 1) {
            if (TextUtils2.isLetterOrMark(text.charAt(n))) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Stops at whichever comes first, a space or c, between nStart and the clamped nEnd.
     */
    public static int indexOfCharOrSpace(String text, char c, int nStart, int nEnd) {
        nEnd = Math.min(text.length(), nEnd);
        for (int n = nStart; n < nEnd; n += 1) {
            char elem = text.charAt(n);
            if (TextUtils2.isSpace(elem)) {
                return n;
            }
            if (elem == c) {
                return n;
            }
        }
        return -1;
    }

    /**
     * With chars null, only spaces end the scan; unlike indexOfAnyCharBounded, a null array does
     * not make this return -1 at once.
     */
    public static int indexOfAnyCharOrSpace(String text, char[] chars, int nStart) {
        for (int n = nStart; n < text.length(); n += 1) {
            char elem = text.charAt(n);
            if (TextUtils2.isSpace(elem)) {
                return n;
            }
            if (chars != null) {
                for (int n2 = 0; n2 < chars.length; n2 += 1) {
                    if (elem == chars[n2]) {
                        return n;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Same test as indexOfAnyCharOrSpace, but nEnd is exclusive and clamped to the text length.
     */
    public static int indexOfAnyCharOrSpaceBounded(String text, char[] chars, int nStart, int nEnd) {
        nEnd = Math.min(text.length(), nEnd);
        for (int n = nStart; n < nEnd; n += 1) {
            char elem = text.charAt(n);
            if (TextUtils2.isSpace(elem)) {
                return n;
            }
            if (chars != null) {
                for (int n2 = 0; n2 < chars.length; n2 += 1) {
                    if (elem == chars[n2]) {
                        return n;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Trims and collapses in one call: "  a \t b  " becomes "a b".
     */
    public static String trimAndCollapseSpaces(String text) {
        StringBuilder builder = new StringBuilder(text);
        collapseSpacesInBuilder(builder, true);
        return builder.toString();
    }

    /**
     * With bTrim false, each end keeps one space: "  a \t b  " becomes " a b ".
     */
    public static String collapseSpaces(String text, boolean bTrim) {
        StringBuilder builder = new StringBuilder(text);
        collapseSpacesInBuilder(builder, bTrim);
        return builder.toString();
    }

    /**
     * Rewrites the builder in place, reading at nIn and writing at nOut. nOut never passes nIn, so
     * no char is overwritten before it is read. Every run of space chars, tabs and no-break spaces
     * included, becomes one ' '.
     */
    public static void collapseSpacesInBuilder(StringBuilder builder, boolean bTrim) {
        // Without this return, an empty builder would reach the all-space branch, where
        // setCharAt(0) throws when bTrim is false.
        if (builder.length() == 0) {
            return;
        }

        int nIn = 0;
        while (nIn < builder.length()
                && isSpace(builder.charAt(nIn))) {
            nIn += 1;
        }
        // Input made only of spaces is emptied when trimming, and otherwise becomes a single ' '.
        if (nIn == builder.length()) {
            if (bTrim) {
                builder.setLength(0);
            } else {
                builder.setCharAt(0, ' ');
                builder.setLength(1);
            }
            return;
        }

        // A non-space must exist here, because all-space input has already returned, so nLast
        // stops on a real char.
        int nLast = builder.length() - 1;
        while (nLast >= 0
                && isSpace(builder.charAt(nLast))) {
            nLast -= 1;
        }

        int nOut = 0;
        // A leading run kept when bTrim is false is written as one space. nIn is at least 1 here,
        // so nOut stays behind it.
        if (nIn > 0
                && !bTrim) {
            builder.setCharAt(nOut, ' ');
            nOut += 1;
        }

        boolean bPrevSpace = false;
        while (nIn <= nLast) {
            if (isSpace(builder.charAt(nIn))) {
                if (!bPrevSpace) {
                    builder.setCharAt(nOut, ' ');
                    nOut += 1;
                    bPrevSpace = true;
                }
            } else {
                builder.setCharAt(nOut, builder.charAt(nIn));
                nOut += 1;
                bPrevSpace = false;
            }
            nIn += 1;
        }

        // Trailing spaces existed when nLast is before the end, and one ' ' is written for them.
        // nOut is at most nLast + 1 here, so the write stays inside the builder.
        if (nLast < (builder.length() - 1)
                && !bTrim) {
            builder.setCharAt(nOut, ' ');
            nOut += 1;
        }

        // Cutting to nOut drops the stale chars left beyond the compacted text.
        builder.setLength(nOut);
    }

}
