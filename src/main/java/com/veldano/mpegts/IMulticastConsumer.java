/*
 * Marks consumers that join a multicast group rather than binding unicast.
 */
package com.veldano.mpegts;

public interface IMulticastConsumer extends ICastConsumer {

}
