#!/usr/bin/python3
# Stands in for an IP camera: an RTSP server on 127.0.0.1 (GStreamer's RTSP server)
# serving test video (H.264) and test audio (AAC or G.711 mu-law) over RTP, TCP interleaved or UDP.
#
# usage: /usr/bin/python3 rtsp_camera.py [port]   (default port 8554)
# mounts: /live/aac and /live/stream1  H.264 + AAC (MPEG4-GENERIC)
#         /live/pcmu                   H.264 + PCMU 8 kHz mono, 20 ms per RTP packet
# needs Debian's python3-gi gir1.2-gst-rtsp-server-1.0 gstreamer1.0-plugins-good
#       gstreamer1.0-plugins-ugly gstreamer1.0-plugins-bad
import sys

import gi

gi.require_version("Gst", "1.0")
gi.require_version("GstRtsp", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtsp, GstRtspServer

VIDEO = (
	"videotestsrc is-live=true pattern=ball ! video/x-raw,width=320,height=240,framerate=15/1 "
	"! x264enc tune=zerolatency speed-preset=ultrafast bitrate=300 key-int-max=30 threads=1 "
	"! video/x-h264,profile=baseline ! rtph264pay name=pay0 pt=96 config-interval=-1 aggregate-mode=none"
)

# AAC frames are 1024 samples (21.3 ms at 48 kHz): one AAC frame per RTP packet
AAC = (
	"audiotestsrc is-live=true wave=sine freq=440 samplesperbuffer=960 ! audio/x-raw,rate=48000,channels=1 "
	"! voaacenc bitrate=64000 ! rtpmp4gpay name=pay1 pt=97"
)

# 160 samples at 8 kHz: 20 ms per buffer and per RTP packet
PCMU = (
	"audiotestsrc is-live=true wave=sine freq=440 samplesperbuffer=160 ! audio/x-raw,rate=8000,channels=1 "
	"! mulawenc ! rtppcmupay name=pay1 pt=0 min-ptime=20000000 max-ptime=20000000"
)


def factory(audio):
	f = GstRtspServer.RTSPMediaFactory()
	f.set_launch("( %s %s )" % (VIDEO, audio))
	f.set_protocols(GstRtsp.RTSPLowerTrans.TCP | GstRtsp.RTSPLowerTrans.UDP)
	return f


def main():
	port = sys.argv[1] if len(sys.argv) > 1 else "8554"
	Gst.init(None)
	server = GstRtspServer.RTSPServer()
	server.set_address("127.0.0.1")
	server.set_service(port)
	mounts = server.get_mount_points()
	mounts.add_factory("/live/aac", factory(AAC))
	mounts.add_factory("/live/stream1", factory(AAC))
	mounts.add_factory("/live/pcmu", factory(PCMU))
	if server.attach(None) == 0:
		sys.exit("cannot listen on 127.0.0.1:%s" % port)
	print("camera on rtsp://127.0.0.1:%s/live/{aac,stream1,pcmu}" % port, flush=True)
	GLib.MainLoop().run()


if __name__ == "__main__":
	main()
