/*
 * Names the 32 H.264 NAL unit types in order of their numeric value, so each constant's ordinal
 * equals its type number.
 */
package com.veldano.mpegts.stream;

public enum NALUnitType {

    // 0
    Undefined,
    // 1-5
    CodedSlice, CodedSliceDataPartitionA,
    CodedSliceDataPartitionB, CodedSliceDataPartitionC, IDR,
    // 6-10
    SEI, SPS, PPS, AUD, END_OF_SEQ,
    // 11-15
    END_OF_STREAM, FILLER_DATA, SPS_EXT, SVC_PREFIX, SVC_SPS_SUBSET,
    // 16-20
    DEPTH_PARAM_SET, NAL17, NAL18, SVC_CodedSlice_AUX_NO_PARTITION, SVC_CodedSliceExt,
    // 21-23
    SVC_CodedSliceExt_DV_COMP, NAL22, NAL23,
    // 24-28
    STAP_A, STAP_B, NAL26, NAL27, FUA,
    // 29-31
    NAL29, SVC_PACSI, SVC_NI_MTAP;

    /**
     * Masks the low five bits, so any byte maps to a constant; for example, 0x65 gives 5, IDR.
     */
    public static NALUnitType getNalUnitType(byte nalUnitHeaderValue) {
        return NALUnitType.values()[nalUnitHeaderValue & 0x1F];
    }

}
