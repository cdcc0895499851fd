package com.veldano.restreamer;

import com.veldano.override.ProStream;
import com.veldano.server.stream.restreamer.IConnectorShell;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IClientBroadcastStream;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.codec.RTMP;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.stream.IProviderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection a restreamed stream publishes through. Like MPEGTSConnection it is an RTMP
 * connection with no socket: nothing is written to it.
 */
public class ConnectorShell extends RTMPConnection implements IConnectorShell {

    private static Logger log = LoggerFactory.getLogger(ConnectorShell.class);

    public ConnectorShell() {
        super(null);
    }

    /**
     * Connects a new shell to the scope and registers a broadcast stream for it under streamName. The
     * stream is returned unstarted, or null on failure.
     */
    public static IClientBroadcastStream Connect2(IScope scope, String streamName, Object[] params) {
        try {
            ConnectorShell shell = new ConnectorShell();
            if (!shell.connect(scope, params)) {
                log.warn("Connect to scope {} failed", scope);
                return null;
            }
            shell.setStateCode(RTMP.STATE_CONNECTED);
            // the scope's clientBroadcastStream, kept by the shell under stream id 1
            ProStream stream = (ProStream) shell.newBroadcastStream(shell.reserveStreamId(1));
            stream.setName(streamName);
            stream.setPublishedName(streamName);
            stream.setBroadcastStreamPublishName(streamName);
            stream.setRegisterJMX(false);
            IProviderService providerService = (IProviderService) scope.getContext().getBean(IProviderService.BEAN_NAME);
            if (providerService.registerBroadcastStream(scope, streamName, stream)) {
                shell.registerBasicScope(scope.getBroadcastScope(streamName));
                return stream;
            }
            log.warn("Stream registration failed for {}", streamName);
        } catch (Exception e) {
            log.warn("Exception connecting {}", streamName, e);
        }
        return null;
    }

    @Override
    public void write(Packet out) {
    }

    @Override
    public void writeRaw(IoBuffer out) {
    }

    @Override
    protected void onInactive() {
        close();
    }

}
