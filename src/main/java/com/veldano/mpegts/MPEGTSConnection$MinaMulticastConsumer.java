package com.veldano.mpegts;

import java.io.IOException;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;

/**
 * Multicast consumer for the mina socket type; its consume only initializes the handler.
 */
public class MPEGTSConnection$MinaMulticastConsumer implements IMulticastConsumer {

    NioDatagramAcceptor acceptor;
    
    final MPEGTSConnection connection;

    public MPEGTSConnection$MinaMulticastConsumer(MPEGTSConnection cnx) {
    	this.connection = cnx;
    }

    @Override
    public void consume() {
        // The connection is always closed when this returns, whether init succeeds or fails.
        try {
            connection.handler.init(connection.stream);
        } catch (IOException e) {
            MPEGTSConnection.log.warn("Exception in consume", e);
        } finally {
			// close the connection
			connection.close();
        }
    }

    /**
     * Shutdown the consumer.
     */
    @Override
    public void stop() {
        if (acceptor != null) {
            // Unbinds before disposing; dispose(false) does not wait for the acceptor to finish.
            acceptor.unbind();
            acceptor.dispose(false);
            acceptor = null;
        }
        if (connection.handler != null) {
        	connection.handler.close();
            connection.handler = null;
        }		            
    }

    @Override
    public IoSession getIoSession() {
        // There is no session here, so the connection's getIoSession also returns null.
        return null;
    }

}
