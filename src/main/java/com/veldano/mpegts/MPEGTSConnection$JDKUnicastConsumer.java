package com.veldano.mpegts;

import com.veldano.io.JDKIoSession;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.mina.core.session.IoSession;

/**
 * Receives unicast datagrams on a JDK DatagramSocket bound to the local address groupName and port
 * groupPort.
 */
public class MPEGTSConnection$JDKUnicastConsumer implements IUnicastConsumer {

    DatagramSocket socket;

    InetAddress address;
    
    final MPEGTSConnection connection;

    public MPEGTSConnection$JDKUnicastConsumer(MPEGTSConnection cnx) {
    	this.connection = cnx;
    }

    @Override
    public void bind() throws UnknownHostException, SocketException {
        address = InetAddress.getByName(connection.groupName);
        // groupName is bound as the local address, so it must belong to this host.
        socket = new DatagramSocket(connection.groupPort, address);
        socket.setSoTimeout((int) MPEGTSConnection.socketIdleTimeout);
    }

    @Override
    public void consume() {
        try {
            connection.handler.init(connection.stream);
            byte[] buf = new byte[MPEGTSConnection.datagramSize];
            DatagramPacket dgram = new DatagramPacket(buf, buf.length);
            // The socket comes from bind; without it the loop throws and the connection closes.
            while (!socket.isClosed()) {
                // With no datagram inside the idle timeout, receive throws and the connection
                // closes.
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
        } catch (Throwable t) {
            MPEGTSConnection.log.warn("Exception in consume", t);
        } finally {
			// close the connection
			connection.close();
        }
    }

    @Override
    public void stop() {
        if (socket != null) {
            try {
                // Shutdown errors are ignored; the handler is closed and cleared afterwards.
                socket.close();
                socket.disconnect();
            } catch (Exception e) {
            }
            socket = null;
        }
        // stop handler
        if (connection.handler != null) {
            connection.handler.close();
            connection.handler = null;
        }
    }

    @Override
    public IoSession getIoSession() {
        return new JDKIoSession(address, socket);
    }

}
