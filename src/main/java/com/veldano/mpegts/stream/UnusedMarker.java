/*
 * Declares an empty package-private class with no members.
 */
package com.veldano.mpegts.stream;

class UnusedMarker {
}
