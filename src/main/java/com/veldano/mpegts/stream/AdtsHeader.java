/*
 * Holds the fields of one parsed ADTS frame and builds the four-byte audio config packet from
 * them.
 */
package com.veldano.mpegts.stream;

import com.veldano.media.codec.AACCodec;

class AdtsHeader {

    public long timestamp;

    public int mpegVersion;

    public int layer;

    public int protectionAbsent;

    public int audioObjectType;

    public int samplingFrequencyIndex;

    public int channels;

    public int payloadLength;

    public int headerLength;

    public byte[] payload;

    public int getSampleRate() {
        if (samplingFrequencyIndex < AACCodec.AAC_SAMPLERATES.length) {
            return AACCodec.AAC_SAMPLERATES[samplingFrequencyIndex];
        } else {
            return 0;
        }
    }

    /**
     * Byte 0 is 0xaf and byte 1 stays 0. Bytes 2 and 3 pack a 5-bit object type, a 4-bit frequency
     * index and a 4-bit channel count, so type 2, index 4 and 2 channels give 0x12 0x10.
     */
    public byte[] buildHeader() { // AudioSpecificConfig
        byte[] ash = new byte[4];
        ash[0] = (byte) 0xaf;
        ash[2] = (byte) ((audioObjectType << 3) | ((samplingFrequencyIndex >> 1) & 0x07));
        ash[3] = (byte) (((samplingFrequencyIndex & 1) << 7) | ((channels & 0x0F) << 3));
        return ash;
    }

    @Override
    public String toString() {
        return String.format("AdtsHeader[ length:%d, offset:%d, time:%d, channels:%d, fi:%d]", payloadLength, headerLength, timestamp, channels, getSampleRate());
    }

}
