/*
 * Stand-in for the media server's own kinds of stream source.
 */
package com.veldano.media;

public enum SourceType {
	MPEGTS
}
