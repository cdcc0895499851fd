package com.veldano.mpegts;

import com.veldano.io.JDKIoSession;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

import org.apache.mina.core.session.IoSession;

/**
 * Receives multicast datagrams on a JDK MulticastSocket and passes each one to the connection's TS
 * handler.
 */
public class MPEGTSConnection$JDKMulticastConsumer implements IMulticastConsumer {

    MulticastSocket socket;

    InetAddress group;
    
    final MPEGTSConnection connection;

    public MPEGTSConnection$JDKMulticastConsumer(MPEGTSConnection cnx) {
    	this.connection = cnx;;
    }

    @Override
    public void consume() {
        try {
            // The handler is given the stream before any datagram is read.
            connection.handler.init(connection.stream);
            socket = new MulticastSocket(connection.groupPort);
            // If no datagram arrives within the idle timeout, receive throws and the connection is
            // closed.
            socket.setSoTimeout((int) MPEGTSConnection.socketIdleTimeout);
            group = InetAddress.getByName(connection.groupName);
            socket.joinGroup(group);
            byte[] buf = new byte[MPEGTSConnection.datagramSize];
            DatagramPacket dgram = new DatagramPacket(buf, buf.length);
            while (!socket.isClosed()) {
                socket.receive(dgram);                    
                connection.lastRecvTime = System.currentTimeMillis();
                byte[] data = new byte[dgram.getLength()];
                if (MPEGTSConnection.debugEnabled) {
                    MPEGTSConnection.log.debug("Datagram offset: {} length: {}", dgram.getOffset(), dgram.getLength());
                }
                // Copied out because buf is reused by the next receive.
                System.arraycopy(buf, dgram.getOffset(), data, 0, data.length);
                connection.handler.write(data);
            }
        } catch (SocketException se) {
        	// Closing the socket from stop ends receive with this exception, so it is logged at
        	// debug only.
        	if (se.getMessage().contains("closed")) {
        		MPEGTSConnection.log.debug("Socket was closed during consume");
        	} else {
                MPEGTSConnection.log.warn("Exception in consume", se);
        	}
        } catch (Throwable t) {
            MPEGTSConnection.log.warn("Exception in consume", t);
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
        if (socket != null) {
            try {
                // Leaves the group before closing; errors during shutdown, such as leaving a group
                // never joined, are ignored and the socket is closed all the same.
                socket.leaveGroup(group);
            } catch (Exception e) {
            } finally {
                socket.close();
            }
            socket = null;
        }
        if (connection.handler != null) {
            connection.handler.close();
            connection.handler = null;
        }
    }

    @Override
    public IoSession getIoSession() {
        // A new wrapper is built on every call.
        return new JDKIoSession(group, socket);
    }

}
