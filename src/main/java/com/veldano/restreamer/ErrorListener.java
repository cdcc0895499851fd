package com.veldano.restreamer;

/**
 * Receives the outcome and the errors of an ErrorHandler.
 */
public interface ErrorListener {

    public void operationComplete(ErrorHandler errorHandler);

    public void noValidMedia(ErrorHandler errorHandler);

    public void unknownHostError(ErrorHandler errorHandler);

    public void streamError(ErrorHandler errorHandler);

}
