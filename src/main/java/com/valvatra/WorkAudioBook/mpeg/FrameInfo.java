/*
 * Pairs an offset with a FrameHeader; the default all-zero header fails isValid.
 */
package com.valvatra.WorkAudioBook.mpeg;

public final class FrameInfo {
    public int offset = 0;
    public FrameHeader header = new FrameHeader(0);
}
