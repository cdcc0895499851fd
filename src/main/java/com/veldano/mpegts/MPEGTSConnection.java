/*
 * Takes in an MPEG-TS feed arriving over UDP multicast or unicast and republishes it as a live
 * broadcast stream in a server scope. start connects to a scope resolved from path, or to the
 * default scope, names the stream, picks a consumer by socket type and cast mode, registers the
 * stream as publisher and then hands its thread to the consumer. The consumer's receive loop
 * passes each datagram to the shared TSHandler. Consumer and connection share handler, stream and
 * lastRecvTime. Each consume ends by calling close, whose teardown runs once whichever thread gets
 * there first.
 */
package com.veldano.mpegts;

import com.veldano.io.JDKIoSession;
import com.veldano.media.SourceType;
import com.veldano.mpegts.plugin.TSIngestPlugin;
import com.veldano.mpegts.stream.TSHandler;
import com.veldano.override.ProStream;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.stream.mpegts.IMPEGTSConnection;
import com.veldano.util.ScopeUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.red5.codec.AACAudio;
import org.red5.codec.AVCVideo;
import org.red5.codec.IStreamCodecInfo;
import org.red5.codec.IVideoStreamCodec;
import org.red5.codec.StreamCodecInfo;
import org.red5.server.api.IConnection.Duty;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.service.IStreamSecurityService;
import org.red5.server.api.stream.IStreamPublishSecurity;
import org.red5.server.api.stream.IStreamService;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.codec.RTMP;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.stream.IProviderService;
import org.red5.server.stream.StreamService;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPEGTSConnection extends RTMPConnection implements IMPEGTSConnection {

    static Logger log = LoggerFactory.getLogger(MPEGTSConnection.class);

    /**
     * Read once at class load, so later log level changes don't turn the per-datagram offset
     * logging on or off.
     */
    static final boolean debugEnabled = log.isDebugEnabled();

    /**
     * Read in start: "mina" picks MinaMulticastConsumer for multicast and no consumer for unicast,
     * while any other value picks the JDK consumers; being static, it applies to every connection
     * started afterwards.
     */
    private static String socketImplType = "jdk";

    /**
     * Size in bytes of the receive buffer a JDK consumer allocates in consume;
     * DatagramSocket.receive cuts a longer datagram to this length.
     */
    static int datagramSize = 8192;

    /**
     * Milliseconds used both as the socket receive timeout and as the inactivity limit in isIdle;
     * with 8000, a feed silent for more than eight seconds ends the connection.
     */
    public static long socketIdleTimeout = 8000L;

    /**
     * Chooses binding groupName as a local unicast address or joining it as a multicast group, and
     * the u or m prefix of a generated stream name.
     */
    private boolean unicast;

    String groupName;
    int groupPort;

    /**
     * Together with video, decides which codec objects start attaches to the stream's codec info;
     * by default only AVC video is declared.
     */
    private boolean audio = false;

    private boolean video = true;

    private boolean listener;

    private boolean sender;

    /**
     * Millisecond timestamps; lastRecvTime is written by the consumer thread on every datagram and
     * read by isIdle, hence volatile.
     */
    private volatile long lastSendTime;

    volatile long lastRecvTime;

    private ICastConsumer consumer;

    /**
     * Shared with the consumer, which initialises it with stream and writes each datagram to it; a
     * consumer's stop closes it and sets it to null.
     */
    TSHandler handler = new TSHandler();

    private String streamName;

    ProStream stream;	    
	
	/**
	 * Lets close run its teardown once, though consume's finally, start and onInactive can all
	 * call it.
	 */
	private AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Refuses to build while the plugin runtime is not ready, and shuts down and drops the
	 * inherited scheduler so no scheduled work runs for this connection.
	 */
	public MPEGTSConnection() throws InstantiationException {
		super(null);
        // required the runtime is ready before MPEGTS connections can be made
        if (!VeldaNoPlugin.isReady()) {
        	throw new InstantiationException("Red5 Pro Server is not ready, yet");
        }
		// clear the Red5 scheduler
		if (scheduler != null) {
			log.debug("Scheduler being shutdown");
			scheduler.shutdown();
			scheduler = null;
		}
        // init last rec/send times
        lastRecvTime = lastSendTime = System.currentTimeMillis(); 
	}

	/**
	 * Calls the no-arg constructor first, so the readiness check and the clock setup still apply.
	 */
	public MPEGTSConnection(String groupName, int groupPort, boolean listener, boolean sender) throws InstantiationException {
		this();
		this.groupName = groupName;
		this.groupPort = groupPort;
		this.listener = listener;
		this.sender = sender;
	}

	/**
	 * Runs on the caller's thread; with a JDK consumer it blocks inside consume until the feed
	 * stops. The connection is set as thread-local current so scope connect and stream setup can
	 * find it, and cleared before the final close.
	 */
	public void start() {
		Red5.setConnectionLocal(this);
		if (StringUtils.isNotBlank(path)) {
			// get the target scope
			TSIngestPlugin plugin = (TSIngestPlugin) PluginRegistry.getPlugin(TSIngestPlugin.NAME);
			// Only the first global scope that resolves the path is connected to; a path that
			// resolves nowhere, or a failed connect, ends in close below.
			plugin.getServer().getGlobalScopes().forEachRemaining((base) -> {
				// Evaluated for every global scope; once a successful connect has set scope, the
				// check below skips the rest.
				IScope target = ScopeUtil.resolveScope(base, path);
				if (target == null || scope != null) {
					return;
				}
				log.info("Connecting to {}", target);
				if (connect(target, new Object[] {})){
					setStateCode(RTMP.STATE_CONNECTED);
				} else {
					setStateCode(RTMP.STATE_DISCONNECTING);
					log.warn("Connect to scope {} failed", target.getName());
					return;
				}				
			});
			// scope stays null when no global scope resolved the path, and a disconnecting state
			// marks a failed connect.
			if (scope == null || getStateCode() == RTMP.STATE_DISCONNECTING) {
				close();
				return;
			}
		} else {
			// when no application was referenced by name, we'll use the default scope
			if (connect(TSIngestPlugin.getDefaultScope(), new Object[] {})){
				setStateCode(RTMP.STATE_CONNECTED);
			} else {
				setStateCode(RTMP.STATE_DISCONNECTING);
				log.warn("Connect to scope {} failed", TSIngestPlugin.getDefaultScope().getName());
				return;
			}
		}
        // if didnt give a streamname, create one from group/port
		if (StringUtils.isBlank(streamName)) {
            if (unicast) {
                streamName = String.format("u%sp%d", groupName.replaceAll("\\.", ""), groupPort);
            } else {
                streamName = String.format("m%sp%d", groupName.replaceAll("\\.", ""), groupPort);
            }
		}
		long now = System.currentTimeMillis();
		if (listener) {
			// create consumer
            if (unicast) {
                // With mina and unicast no consumer is created, so the stream setup below is
                // skipped and the connection goes straight to close.
                if (!("mina".equals(socketImplType))) {
                	consumer = new JDKUnicastConsumer(this);
                }
            } else {
                if ("mina".equals(socketImplType)) {
                	consumer = new MinaMulticastConsumer(this);
                } else {
                	consumer = new JDKMulticastConsumer(this);
                }
            }
			// Resets the idle clock so time spent connecting isn't counted against
			// socketIdleTimeout.
			lastRecvTime = now;
		} 
		if (sender) {
			lastSendTime = now;
		}
		
		// Runs only when a consumer exists; any exception here is logged and control falls through
		// to close.
		Optional.ofNullable(consumer).ifPresent((consumer) -> {
            //load the stream
            try {
                log.info("Creating new mpegts flash stream {}/{}", scope.getName(), streamName);
                // A new stream object from the scope's context; name, scope and connection are set
                // on it before registerPublisher needs them.
                stream = (ProStream) scope.getContext().getBean("clientBroadcastStream");
                // store the stream name
                setAttribute(ConnectionAttributeKey.STREAM_NAME, streamName);
                //set the source type
                stream.setSourceType(SourceType.MPEGTS);
                //set the scope
                stream.setScope(scope);
                //set the stream name aka publish name
                //just like it looks, it needs to be before registering the publisher
                stream.setName(streamName);
                stream.setPublishedName(streamName);       
                // Stream id 1 matches the id that close passes to deleteStream.
                stream.setStreamId(1);
                // disable JMX
                stream.setRegisterJMX(false);
                //set the connection
                stream.setConnection(this);
                // Cast to the concrete class to reach the codec and has-audio/has-video setters.
                StreamCodecInfo codecInfo = (StreamCodecInfo) stream.getCodecInfo();
                if (audio) {
                    AACAudio audioCodec = new AACAudio();
                    codecInfo.setAudioCodec(audioCodec);
                    codecInfo.setHasAudio(true);
                }
                if (video) {
                    AVCVideo videoCodec = new AVCVideo();
                    videoCodec.setBufferInterframes(false);
                    codecInfo.setVideoCodec(videoCodec);
                    codecInfo.setHasVideo(true);
                }            
                // The stream starts and publishes only after registration and every security
                // handler allowed it, and only then does this connection take the publisher duty
                // that close checks.
                if (registerPublisher()) {
                	// this is live mpegts
                	stream.setLiveOnly(true);
                    //start it which starts the stats too
                    stream.start();
                    // start publishing
                    stream.startPublishing();
                	// mark the duty
            		setDuty(Duty.PUBLISHER);
            		// Unicast must bind before consume, because consume reads from the socket that
            		// bind creates.
            		if (unicast) {
                		((IUnicastConsumer) consumer).bind();    
            		}
                    // start the pump
            		consumer.consume();
            	} else {
        			// Nothing is consumed in this case; the close below ends the connection.
        			log.warn("Publisher registration failed for {}", streamName);
            	}
            } catch (Exception e) {
                log.warn("Exception getting stream instance", e);
            }			
		});
		// Cleared here because close sets and clears the connection-local itself.
		Red5.setConnectionLocal(null);
		// cleanup
		close();
	}	

   /**
     * Register the publisher for the incoming stream
     * 
     * @return true once registered, unless a publish security handler denies the stream
     */
    private boolean registerPublisher() {
    	// allowed once registered, unless a security handler denies it
    	boolean allowed = false;
        IProviderService providerService = (IProviderService) scope.getContext().getBean(IProviderService.BEAN_NAME);
        // The result is true only when the provider accepts the stream and each publish security
        // handler allows it; the first denial ends the loop. With no security service, or an empty
        // handler set, registration alone decides.
        if (providerService.registerBroadcastStream(scope, streamName, stream)) {
            log.debug("Stream registered: {}", stream.getPublishedName());
            allowed = true;
            // get IBroadcastScope to the scope so we can grab
            // attributes/parameters that relate to the broadcast stream
            IBroadcastScope bsScope = scope.getBroadcastScope(streamName);
            // Links the broadcast scope to this stream and records it as a basic scope of this
            // connection.
            bsScope.setClientBroadcastStream(stream);
            registerBasicScope(bsScope);
            log.debug("Scope: {} registered with connection: {}", bsScope.getPath(), getSessionId());
            // security model
            IStreamSecurityService security = (IStreamSecurityService) ScopeUtils.getScopeService(scope, IStreamSecurityService.class);
            if (security != null) {
                Set<IStreamPublishSecurity> handlers = security.getStreamPublishSecurity();
                for (IStreamPublishSecurity handler : handlers) {
                	// not really sure what source type to pass in here
                    allowed = handler.isPublishAllowed(scope, streamName, "live");
                    if (!allowed) {
                        break;
                    }
                }
            }
        }    
        return allowed;
    }	
	
    /**
     * Does nothing for this connection type.
     */
    @Override
    public void applyQoS(int streamId) {
    }

    @Override
    public Map<String, Object> getConnectParams() {
        // No connect parameters exist here; the returned empty map cannot be changed.
        return Collections.emptyMap();
    }

    public boolean isUnicast() {
        return unicast;
    }

    public void setUnicast(boolean unicast) {
        this.unicast = unicast;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getGroupPort() {
        return groupPort;
    }

    public void setGroupPort(int groupPort) {
        this.groupPort = groupPort;
    }

    public boolean isAudio() {
		return audio;
	}

	public void setAudio(boolean audio) {
		this.audio = audio;
	}

	public boolean isVideo() {
		return video;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}

	/**
	 * Returns the same value as getGroupName; getPort likewise returns groupPort.
	 */
	public String getGroup() {
        return groupName;
    }

    public int getPort() {
        return groupPort;
    }

    public boolean isListener() {
		return listener;
	}

	public void setListener(boolean listener) {
		this.listener = listener;
	}

	public boolean isSender() {
		return sender;
	}

	public void setSender(boolean sender) {
		this.sender = sender;
	}

	/**
	 * start resolves the target scope from this path; a blank path selects the plugin's default
	 * scope.
	 */
	public void setPath(String path) {
		this.path = path;
	}

    public String getStreamName() {
		return streamName;
	}

	/**
	 * Must be set before start to replace the generated u or m name.
	 */
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	@Override
    public IoSession getIoSession() {
        // Null until start creates a consumer, and again once close has stopped it.
        if (consumer != null) {
            return consumer.getIoSession();
        }
        return null;
    }

    /**
     * These wrappers turn each key into its string value and use the inherited string-keyed
     * attribute store.
     */
    public Object getAttribute(ConnectionAttributeKey key) {
        return getAttribute(key.value);
    }

    public String getStringAttribute(ConnectionAttributeKey key) {
        return (String) getAttribute(key.value);
    }

    public void setAttribute(ConnectionAttributeKey key, Object value) {
        setAttribute(key.value, value);
    }

    public boolean removeAttribute(ConnectionAttributeKey key) {
        return removeAttribute(key.value);
    }

    public boolean hasAttribute(ConnectionAttributeKey key) {
        return hasAttribute(key.value);
    }

    @Override
    public boolean isIdle() {
        // When both sender and listener are set, the receive check overwrites the send result.
        // Example: with the 8000 ms default, a listener whose last datagram came 8001 ms ago is
        // idle. An idle result also calls onInactive, so asking closes the connection.
        long now = System.currentTimeMillis();
        boolean isIdle = false;
        if (sender) {
            isIdle = ((now - lastSendTime) > socketIdleTimeout);
        }
        if (listener) {
            isIdle = ((now - lastRecvTime) > socketIdleTimeout);
        }
        if (isIdle) {
            log.info("Closing due to inactivity; last recv: {} last send: {}", (now - lastRecvTime), (now - lastSendTime));
            onInactive();
        }
        log.debug("isIdle? {}", isIdle);
        return isIdle;
    }
    
	@Override
	public boolean isConnected() {
		// Connecting and connected states both count as connected here.
		byte state = getState().getState();
		// Disconnecting counts as disconnected too; it is set on a failed connect and in close.
		return !(state == RTMP.STATE_DISCONNECTING || state == RTMP.STATE_DISCONNECTED);
	}

    public static void setSocketImplType(String type) {
        // Blank input keeps the current type; other input is lowercased, so "MINA" also selects
        // the mina path.
        if (StringUtils.isNotBlank(type)) {
            socketImplType = type.toLowerCase();
        }
    }

    public static void setDatagramSize(int size) {
        // Affects only consumers whose consume starts afterwards, since each allocates its buffer
        // there.
        MPEGTSConnection.datagramSize = size;
    }

    public static int getDatagramSize() {
        return datagramSize;
    }

    public static void setIdleTimeout(long timeout) {
        // Static: it changes the isIdle limit for every connection at once, but only sockets
        // created afterwards get the new receive timeout.
        socketIdleTimeout = timeout;
    }

    /**
     * Outgoing packets are discarded, as is raw output below; this connection only takes data in.
     */
    @Override
    public void write(Packet out) {
    }

    @Override
    public void writeRaw(IoBuffer out) {
    }

    /**
     * Reached from isIdle once the timeout has passed.
     */
    @Override
    protected void onInactive() {
        close();
    }

    /**
     * Order matters: the transport endpoint is disposed and the consumer stopped first, which
     * closes its socket and makes a receive blocked on the consume thread throw; that thread's
     * finally then calls close again and returns at the compareAndSet. Stream teardown runs with
     * this connection as the thread-local current one.
     */
    @Override
    public void close() {
		// set to closed if not already
        if (closed.compareAndSet(false, true)) {
        	// set as disconnected
            setStateCode(RTMP.STATE_DISCONNECTING);
            // dispose of endpoint
            MPEGTSTransport transport = TSIngestPlugin.getTransport();
            // Releases the transport endpoint kept for this group and port.
            if (transport != null) {
            	transport.disposeEndpoint(groupName, groupPort);
            }
    		// stop consumer if theres one
        	Optional.ofNullable(consumer).ifPresent((consumer) -> {
                consumer.stop();
                // Cleared so getIoSession returns null from now on.
                this.consumer = null;	
        	});
    		Red5.setConnectionLocal(this);
            // Only a connection whose start reached publishing holds the publisher duty, so stream
            // shutdown and deletion are skipped otherwise.
            if (Duty.PUBLISHER.equals(getDuty())) {
            	// get broadcast stream
                if (stream != null) {
                    IStreamCodecInfo codecInfo = stream.getCodecInfo();
                    if (codecInfo != null) {
                        if (codecInfo.hasVideo()) {
                            IVideoStreamCodec videoCodec = codecInfo.getVideoCodec();
                            log.info("Number of interframes at close: {}", videoCodec.getNumInterframes());
                            // reset the wait for keyframe for next publish-connection
                            videoCodec.reset();
                        }
                    }
                    // close stream
                    stream.close();
                    // set to null
                    stream = null;
                } 
            	// delete stream from scope service
				IStreamService streamService = (IStreamService) ScopeUtils.getScopeService(scope, IStreamService.class, StreamService.class);
				if (streamService != null) {
					// Id 1 matches the stream id set in start.
					streamService.deleteStream(this, 1);
				}
            }
    		// close base
    		super.close();
            Red5.setConnectionLocal(null);
        }
    }

    /**
     * Each key's value is the string name under which the attribute is stored on the connection.
     */
    public enum ConnectionAttributeKey { CONNECTION_TAG("mpegts.connection"), STREAM_NAME("streamName"), PUBLISH_ACTIVE("publish.active"), RECORDING_TYPE("record.type"), MULTICAST("multicast"), GROUP_NAME("groupName"), GROUP_PORT("groupPort");
        public final String value;

        private ConnectionAttributeKey(String value) {
            this.value = value;
        }
    }

    /**
     * Runs a blocking receive loop on a java.net MulticastSocket, on whichever thread calls
     * consume.
     */
    public static class JDKMulticastConsumer implements IMulticastConsumer {

        MulticastSocket socket;

        InetAddress group;

        final MPEGTSConnection connection;

        public JDKMulticastConsumer(MPEGTSConnection cnx) {
        	this.connection = cnx;
        }

        @Override
        public void consume() {
            try {
                // The handler is bound to the stream before the first datagram is written to it.
                connection.handler.init(connection.stream);
                // Bound to the port on all local addresses, then joined to groupName as a group.
                socket = new MulticastSocket(connection.groupPort);
                // receive throws after this many ms without data; that timeout is not a
                // SocketException, so it is logged by the Throwable branch and still ends in
                // close.
                socket.setSoTimeout((int) MPEGTSConnection.socketIdleTimeout);
                group = InetAddress.getByName(connection.groupName);
                socket.joinGroup(group);
                // One buffer is reused for every datagram, so each payload is copied into its own
                // array of the received length before the handler gets it, and the next receive
                // can't overwrite it.
                byte[] buf = new byte[MPEGTSConnection.datagramSize];
                DatagramPacket dgram = new DatagramPacket(buf, buf.length);
                while (!socket.isClosed()) {
                    socket.receive(dgram);                    
                    // Updated per datagram so isIdle on another thread sees the activity.
                    connection.lastRecvTime = System.currentTimeMillis();
                    byte[] data = new byte[dgram.getLength()];
                    if (MPEGTSConnection.debugEnabled) {
                        MPEGTSConnection.log.debug("Datagram offset: {} length: {}", dgram.getOffset(), dgram.getLength());
                    }
                    System.arraycopy(buf, dgram.getOffset(), data, 0, data.length);
                    connection.handler.write(data);
                }
            } catch (SocketException se) {
            	// stop closes the socket from another thread, which makes a blocked receive throw;
            	// a message containing "closed" is taken as that normal shutdown and logged only
            	// at debug level.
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
                // Nulled so a repeated stop skips the socket.
                socket = null;
            }
            // The handler belongs to the connection; closing and clearing it here means a repeated
            // stop skips it.
            if (connection.handler != null) {
                connection.handler.close();
                connection.handler = null;
            }
        }

        @Override
        public IoSession getIoSession() {
            // Wraps the current group and socket in a new session object on each call; before
            // consume runs, both are null.
            return new JDKIoSession(group, socket);
        }

    }

    /**
     * Receives datagrams on a socket bound to a local address and port; bind must run before
     * consume, as start ensures.
     */
    public static class JDKUnicastConsumer implements IUnicastConsumer {

        DatagramSocket socket;

        InetAddress address;

        final MPEGTSConnection connection;

        public JDKUnicastConsumer(MPEGTSConnection cnx) {
        	this.connection = cnx;
        }

        @Override
        public void bind() throws UnknownHostException, SocketException {
            address = InetAddress.getByName(connection.groupName);
            // Here groupName is the local address to bind to, not a group to join.
            socket = new DatagramSocket(connection.groupPort, address);
            socket.setSoTimeout((int) MPEGTSConnection.socketIdleTimeout);
        }

        @Override
        public void consume() {
            try {
                connection.handler.init(connection.stream);
                byte[] buf = new byte[MPEGTSConnection.datagramSize];
                DatagramPacket dgram = new DatagramPacket(buf, buf.length);
                // Same copy-and-write loop as the multicast consumer; any exception, including the
                // receive timeout or the socket being closed by stop, is logged as a warning and
                // ends in close.
                while (!socket.isClosed()) {
                    socket.receive(dgram);                    
                    connection.lastRecvTime = System.currentTimeMillis();
                    byte[] data = new byte[dgram.getLength()];
                    if (MPEGTSConnection.debugEnabled) {
                        MPEGTSConnection.log.debug("Datagram offset: {} length: {}", dgram.getOffset(), dgram.getLength());
                    }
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
                    // Errors from close or disconnect are ignored so the socket field is still
                    // cleared and the handler still closed.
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
            // Wraps the current address and socket in a new session object; both are null before
            // bind.
            return new JDKIoSession(address, socket);
        }

    }

    /**
     * Multicast consumer for the mina socket type; its consume initialises the handler with the
     * stream and its finally closes the connection, and stop releases any acceptor held in the
     * field.
     */
    public static class MinaMulticastConsumer implements IMulticastConsumer {

        NioDatagramAcceptor acceptor;

        final MPEGTSConnection connection;

        public MinaMulticastConsumer(MPEGTSConnection cnx) {
        	this.connection = cnx;
        }

        @Override
        public void consume() {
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
                acceptor.unbind();
                // dispose(false) returns without waiting for the acceptor's threads to end.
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
            // No session object is provided by this consumer.
            return null;
        }

    }

}
