/*
 * A ClientHandler whose callbacks for completion, errors, and playback begin and end all do
 * nothing. FeedRequestHandler holds one in its public static client field as the default, so feeds
 * it opens report their events to no handler unless that field is replaced.
 */
package com.veldano.restreamer.ipcam;

import com.veldano.restreamer.ErrorHandler;
import com.veldano.restreamer.ipcam.feeds.model.ClientHandler;
import com.veldano.restreamer.ipcam.feeds.model.IFeed;

final class NoOpClientHandler implements ClientHandler {

    /** {@inheritDoc} */
    @Override
    public void operationComplete(ErrorHandler errorHandler) {
    }

    /** {@inheritDoc} */
    @Override
    public void noValidMedia(ErrorHandler errorHandler) {

    }

    /** {@inheritDoc} */
    @Override
    public void unknownHostError(ErrorHandler errorHandler) {

    }

    /** {@inheritDoc} */
    @Override
    public void streamError(ErrorHandler errorHandler) {

    }

    /** {@inheritDoc} */
    @Override
    public void playbackBegin(IFeed feed) {
    }

    /** {@inheritDoc} */
    @Override
    public void playbackEnd(IFeed feed) {
    }
    
}
