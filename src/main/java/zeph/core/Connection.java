package zeph.core;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

/**
 * Represents a client connection managed by the event loop.
 * Each connection has its own Arena for buffer management.
 */
public class Connection implements AutoCloseable {
    /**
     * Size of each of the two native buffers, so every open connection holds 16 KiB of off-heap
     * memory until it is closed.
     */
    private static final int BUFFER_SIZE = 8192;

    private final int fd;
    private final long id;
    private final MemorySegment readBuffer;
    private final MemorySegment writeBuffer;
    private final Arena arena;
    private volatile boolean closed = false;

    // User data for state tracking
    private Object attachment;
    /** The part of the write buffer the last write still has to send. */
    private MemorySegment unsent;

    public Connection(int fd, long id, Arena parentArena) {
        this.fd = fd;
        this.id = id;
        // Each connection owns its arena, so closing it frees both buffers at once; any later
        // access to either buffer throws IllegalStateException.
        this.arena = Arena.ofShared();  // Shared for use across threads
        this.readBuffer = arena.allocate(BUFFER_SIZE);
        this.writeBuffer = arena.allocate(BUFFER_SIZE);
    }

    public int getFd() {
        return fd;
    }

    public long getId() {
        return id;
    }

    public MemorySegment getReadBuffer() {
        return readBuffer;
    }

    public MemorySegment getWriteBuffer() {
        return writeBuffer;
    }

    public MemorySegment getUnsent() {
        return unsent;
    }

    public void setUnsent(MemorySegment unsent) {
        this.unsent = unsent;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getAttachment() {
        return attachment;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    @Override
    public void close() {
        // The flag makes repeat calls do nothing, because closing an arena that is already closed
        // throws.
        if (!closed) {
            closed = true;
            arena.close();
        }
    }

    @Override
    public String toString() {
        return "Connection{fd=" + fd + ", id=" + id + ", closed=" + closed + "}";
    }
}
