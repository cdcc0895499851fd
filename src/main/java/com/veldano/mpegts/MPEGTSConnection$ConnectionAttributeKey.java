package com.veldano.mpegts;

/**
 * Each constant's value is the plain string key under which the attribute is stored.
 */
public enum MPEGTSConnection$ConnectionAttributeKey { CONNECTION_TAG("mpegts.connection"), STREAM_NAME("streamName"), PUBLISH_ACTIVE("publish.active"), RECORDING_TYPE("record.type"), MULTICAST("multicast"), GROUP_NAME("groupName"), GROUP_PORT("groupPort"); 
public final String value;

private MPEGTSConnection$ConnectionAttributeKey(String value) {
    this.value = value;
}
}
