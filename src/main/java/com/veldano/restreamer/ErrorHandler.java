package com.veldano.restreamer;

/**
 * A source of errors that are reported to an ErrorListener.
 */
public interface ErrorHandler {

}
