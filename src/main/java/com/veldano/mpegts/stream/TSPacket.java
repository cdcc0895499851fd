/*
 * Holds one 188-byte MPEG-TS packet together with its PID, continuity counter and arrival time in
 * milliseconds. Packets sort by PID, then continuity counter, then arrival, and equality requires
 * all three to match. writeObject and readObject move only the 188 raw bytes, and readObject
 * rejects data that does not start with the sync byte.
 */
package com.veldano.mpegts.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class TSPacket implements Serializable, Comparable<TSPacket> {

    private static final long serialVersionUID = -8838315365361574469L;

    public static final byte TS_SYNC = (byte) 'G';

    private long arrival;

    private int pid;

    private int continuityCount;

    public final byte[] buffer;

    /**
     * Copies exactly 188 bytes from the start of slice, whatever its position; ByteBuffer.get
     * throws BufferUnderflowException if fewer than 188 lie before its limit.
     */
    public TSPacket(int pid, int continuityCount, ByteBuffer slice) {
        arrival = System.currentTimeMillis();
        buffer = new byte[188];
        this.pid = pid;
        this.continuityCount = continuityCount;
        slice.position(0);
        slice.get(buffer);
    }

    public long getArrival() {
        return arrival;
    }

    public int getPid() {
        return pid;
    }

    public int getContinuityCount() {
        return continuityCount;
    }

    /**
     * Overwrites the packet bytes with the first 188 bytes of b, which must hold at least that
     * many.
     */
    public void addBuffer(byte[] b) {
        System.arraycopy(b, 0, buffer, 0, buffer.length);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public long getAge() {
        return System.currentTimeMillis() - arrival;
    }

    @Override
    public int compareTo(TSPacket tsp) {
        // The weights make the PID decide first, then the continuity counter, with arrival
        // breaking ties: a lower counter but a later arrival gives -3 + 1 = -2, which is still
        // negative.
        int result = 0;
        if (this.pid != tsp.pid) {
            if (this.pid < tsp.pid) {
                result -= 5;
            } else if (this.pid > tsp.pid) {
                result += 5;
            }
        }
        if (result == 0) {
            if (this.continuityCount != tsp.continuityCount) {
                if (this.continuityCount < tsp.continuityCount) {
                    result -= 3;
                } else if (this.continuityCount > tsp.continuityCount) {
                    result += 3;
                }
            }
            if (this.arrival < tsp.arrival) {
                result -= 1;
            } else if (this.arrival > tsp.arrival) {
                result += 1;
            }

        }
        return result;

    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines arrival and PID only; equal packets match in all three fields, so their hashes
        // still agree.
        result = prime * result + (int) (arrival ^ (arrival >>> 32));
        result = prime * result + pid;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TSPacket other = (TSPacket) obj;
        if (pid != other.pid) {
            return false;
        }
        if (continuityCount != other.continuityCount) {
            return false;
        }
        if (arrival != other.arrival) {
            return false;
        }
        return true;
    }

    /**
     * Only the packet bytes are written, not the PID, counter or arrival.
     */
    public void writeObject(ObjectOutputStream out) throws IOException {
        out.write(buffer);
    }

    public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int offset = 0;
        // Loops because one read may return fewer bytes than asked, and stops once all 188 bytes
        // are in place.
        do {
            int read = in.read(buffer, offset, buffer.length - offset);
            if (read < 0) {
                throw new EOFException("End of stream before full packet");
            }
            offset += read;
        } while (offset < 188);
        if (buffer[0] != TS_SYNC) {
            throw new IOException("Sync byte not found");
        }
    }

    public static TSPacket build(int pid, int cc, ByteBuffer slice) {
        return new TSPacket(pid, cc, slice);
    }

    @Override
    public String toString() {
        return "TSPacket [pid=" + Integer.toHexString(pid) + ", continuityCount=" + continuityCount + ", arrival=" + arrival + "]";
    }

}
