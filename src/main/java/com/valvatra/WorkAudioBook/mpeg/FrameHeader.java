/*
 * Decodes a four-byte MPEG audio frame header kept in one int, pulling each field out by mask and
 * shift on every call, so nothing is cached and setHeader changes every later result. The version
 * and layer codes pick which bitrate and sample-rate table the index bits are looked up in. Those
 * values, with the samples-per-frame count, feed getFrameSize and getDuration. Check isValid
 * first: with a zero sample rate getDuration yields infinity and getFrameSize throws on its
 * integer division.
 */
package com.valvatra.WorkAudioBook.mpeg;

public final class FrameHeader {
    /**
     * Bitrates in kbit/s (getFrameSize multiplies by 1000), indexed by the four bitrate bits; the
     * zeros at index 0 and 15 make isValid reject the header.
     */
    private static final int[] bitrateMpeg1Layer1 =
            {
                    0, 32, 64, 96, 128, 160, 192, 224,
                    256, 288, 320, 352, 384, 416, 448, 0
            };
    private static final int[] bitrateMpeg1Layer2 =
            {
                    0, 32, 48, 56, 64, 80, 96, 112,
                    128, 160, 192, 224, 256, 320, 384, 0
            };
    private static final int[] bitrateMpeg1Layer3 =
            {
                    0, 32, 40, 48, 56, 64, 80, 96,
                    112, 128, 160, 192, 224, 256, 320, 0
            };
    private static final int[] bitrateMpeg2Layer1 =
            {
                    0, 32, 48, 56, 64, 80, 96, 112,
                    128, 144, 160, 176, 192, 224, 256, 0
            };
    private static final int[] bitrateMpeg2Layer23 =
            {
                    0, 8, 16, 24, 32, 40, 48, 56,
                    64, 80, 96, 112, 128, 144, 160, 0
            };
    /**
     * Indexed by the two sample-rate bits; index 3 gives 0, which isValid rejects.
     */
    private static final int[] sampleRatesMpeg1 = {44100, 48000, 32000, 0};
    private static final int[] sampleRatesMpeg2 = {22050, 24000, 16000, 0};
    private static final int[] sampleRatesMpeg25 = {11025, 12000, 8000, 0};
    private int header;

    public FrameHeader(int header) {
        this.header = header;
    }

    public int getHeader() {
        return header;
    }

    public void setHeader(int header) {
        this.header = header;
    }

    /**
     * Requires the top eleven bits all set, rejects version code 1 and layer code 0, and rejects
     * any header whose bitrate or sample-rate lookup gives 0.
     */
    public boolean isValid() {
        return (header & 0xFFE00000) == 0xFFE00000 && this.getVersion() != 1 && this.getLayer() != 0 && this.getBitrate() != 0 && this.getSampleRate() != 0;
    }

    public int getVersion() {
        return (header & 0x00180000) >>> 19;
    }

    public int getLayer() {
        return (header & 0x00060000) >>> 17;
    }

    /**
     * A cleared protection bit means a CRC follows the header.
     */
    public boolean hasCrc() {
        return (header & 0x00010000) == 0;
    }

    /**
     * Example: header 0xFFFB9064 has version 3, layer 1 and bitrate index 9, so the MPEG-1 Layer
     * III table gives 128.
     */
    public int getBitrate() {
        int version = getVersion();
        int layer = getLayer();
        int bitrateIndex = (header & 0x0000F000) >>> 12;

        if (version == 3) {
            if (layer == 3)
                return bitrateMpeg1Layer1[bitrateIndex];
            else if (layer == 2)
                return bitrateMpeg1Layer2[bitrateIndex];
            else if (layer == 1)
                return bitrateMpeg1Layer3[bitrateIndex];
        } else if (version == 2 || version == 0) {
            if (layer == 3)
                return bitrateMpeg2Layer1[bitrateIndex];
            else if (layer == 2 || layer == 1)
                return bitrateMpeg2Layer23[bitrateIndex];
        }
        return 0;
    }

    public int getSampleRate() {
        int version = getVersion();
        int sampleRateIndex = (header & 0x00000C00) >>> 10;

        if (version == 3)
            return sampleRatesMpeg1[sampleRateIndex];
        else if (version == 2)
            return sampleRatesMpeg2[sampleRateIndex];
        else if (version == 0)
            return sampleRatesMpeg25[sampleRateIndex];
        return 0;
    }

    public boolean isPadded() {
        return (header & 0x00000200) != 0;
    }

    public int getSamplesPerFrame() {
        int version = getVersion();
        int layer = getLayer();
        if (version == 3) {
            if (layer == 3)
                return 384;
            return 1152;
        } else {
            if (layer == 3)
                return 384;
            if (layer == 2)
                return 1152;
            return 576;
        }
    }

    public double getDuration() {
        return getSamplesPerFrame() / (double) getSampleRate();
    }

    public int getFrameSize() {
        int padding = this.isPadded() ? this.getLayer() == 3 ? 4 : 1 : 0;
        return getSamplesPerFrame() / 8 * (getBitrate() * 1000) / getSampleRate() + padding;
    }

    public int getChannelMode() {
        return (header & 0x000000C0) >>> 6;
    }

    /**
     * Bitrate is left out, so frames of a variable-bitrate stream still match.
     */
    public boolean isSameFormat(FrameHeader other) {
        return getVersion() == other.getVersion() && getLayer() == other.getLayer()
                && getSampleRate() == other.getSampleRate() && getChannelMode() == other.getChannelMode();
    }

    @Override
    public String toString() {
        return "Correct:" + isValid() + "; " +
                MpegVersionNames.describe(getVersion()) + "; " + LayerNames.describe(getLayer()) + "; "
                + "CRC:" + hasCrc() + "; " + "Bitrate:" + getBitrate() + "; "
                + "Frequency:" + getSampleRate() + "; " + "Padded:" + isPadded() + "; "
                + "FrameSize:" + getFrameSize() + "; " + ChannelMode.describe(getChannelMode()) + "; "
                + "Duration:" + getDuration();
    }
}
