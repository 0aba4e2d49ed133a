package zeph.uring;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.VarHandle;

/**
 * One io_uring instance driven through the raw syscalls via the FFM API: the SQ ring, CQ ring and
 * SQE array are mapped into this process and read and written directly.
 */
public class IoUring implements AutoCloseable {

    // Syscall numbers: io_uring_setup and io_uring_enter are the same on x86_64 and aarch64.
    private static final long SYS_IO_URING_SETUP = 425;
    private static final long SYS_IO_URING_ENTER = 426;
    private static final long SYS_EVENTFD2 =
            System.getProperty("os.arch").equals("aarch64") ? 19 : 290;

    // Opcodes (enum io_uring_op)
    private static final byte OP_NOP = 0;
    private static final byte OP_ACCEPT = 13;
    private static final byte OP_CONNECT = 16;
    private static final byte OP_CLOSE = 19;
    private static final byte OP_READ = 22;
    private static final byte OP_SEND = 26;
    private static final byte OP_RECV = 27;

    private static final int SETUP_SQPOLL = 2;
    private static final int SQ_NEED_WAKEUP = 1;

    // mmap offsets for the three regions
    private static final long OFF_SQ_RING = 0L;
    private static final long OFF_CQ_RING = 0x8000000L;
    private static final long OFF_SQES = 0x10000000L;

    private static final int PROT_READ_WRITE = 0x1 | 0x2;
    private static final int MAP_SHARED_POPULATE = 0x01 | 0x8000;

    private static final int PARAMS_SIZE = 120;
    private static final int SQE_SIZE = 64;
    private static final int CQE_SIZE = 16;

    private static final VarHandle INT = ValueLayout.JAVA_INT.varHandle();

    private static final MethodHandle SETUP;
    private static final MethodHandle ENTER;
    private static final MethodHandle EVENTFD2;
    private static final MethodHandle WRITE;
    private static final MethodHandle CLOSE;
    private static final MethodHandle MMAP;
    private static final MethodHandle MUNMAP;

    static {
        // Each descriptor here matches one that zeph.graal.ForeignRegistrationFeature registers.
        Linker linker = Linker.nativeLinker();
        SymbolLookup libc = linker.defaultLookup();
        MemorySegment syscall = libc.find("syscall").orElseThrow();
        SETUP = linker.downcallHandle(syscall, FunctionDescriptor.of(ValueLayout.JAVA_LONG,
                ValueLayout.JAVA_LONG, ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
                Linker.Option.firstVariadicArg(1));
        // sigsz is left out: the kernel reads it only when a signal mask is passed, and none is.
        ENTER = linker.downcallHandle(syscall, FunctionDescriptor.of(ValueLayout.JAVA_LONG,
                ValueLayout.JAVA_LONG, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT,
                ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.ADDRESS),
                Linker.Option.firstVariadicArg(1));
        EVENTFD2 = linker.downcallHandle(syscall, FunctionDescriptor.of(ValueLayout.JAVA_LONG,
                ValueLayout.JAVA_LONG, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
                Linker.Option.firstVariadicArg(1));
        WRITE = linker.downcallHandle(libc.find("write").orElseThrow(), FunctionDescriptor.of(
                ValueLayout.JAVA_LONG, ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
        CLOSE = linker.downcallHandle(libc.find("close").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
        MMAP = linker.downcallHandle(libc.find("mmap").orElseThrow(), FunctionDescriptor.of(
                ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_INT,
                ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_LONG));
        MUNMAP = linker.downcallHandle(libc.find("munmap").orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
    }

    private final int ringFd;
    private final int flags;
    private final int sqEntries;
    private final int cqEntries;
    private final int features;
    /**
     * Shared, so that closing it (which unmaps the regions) waits out or fails any access still
     * running on another thread instead of touching unmapped memory.
     */
    private final Arena arena;
    private final MemorySegment sqRing;
    private final MemorySegment cqRing;
    private final MemorySegment sqes;

    // Offsets of the shared words inside the rings
    private final long sqHeadOff;
    private final long sqTailOff;
    private final long sqFlagsOff;
    private final int sqMask;
    private final long cqHeadOff;
    private final long cqTailOff;
    private final int cqMask;
    private final long cqesOff;

    /**
     * SQEs handed out by getSqe; submit publishes this as the SQ tail.
     */
    private int sqeTail;
    private boolean closed;

    /**
     * Creates a ring without an SQPOLL thread setting.
     *
     * @param entries submission queue size (the kernel rounds it up to a power of two)
     * @param flags IORING_SETUP_* flags
     * @throws Exception if io_uring_setup or a mapping fails
     */
    public IoUring(int entries, int flags) throws Exception {
        this(entries, flags, 0, 0);
    }

    /**
     * Creates a ring; sqThreadCpu and sqThreadIdleMs apply with IORING_SETUP_SQPOLL.
     *
     * @param entries submission queue size
     * @param flags IORING_SETUP_* flags
     * @param sqThreadCpu CPU for the SQPOLL thread (used by the kernel only with IORING_SETUP_SQ_AFF)
     * @param sqThreadIdleMs idle time before the SQPOLL thread sleeps
     * @throws Exception if io_uring_setup or a mapping fails
     */
    public IoUring(int entries, int flags, int sqThreadCpu, int sqThreadIdleMs) throws Exception {
        this.flags = flags;
        this.arena = Arena.ofShared();
        int fd = -1;
        try {
            MemorySegment params = arena.allocate(PARAMS_SIZE, 8);
            params.set(ValueLayout.JAVA_INT, 8, flags);
            params.set(ValueLayout.JAVA_INT, 12, sqThreadCpu);
            params.set(ValueLayout.JAVA_INT, 16, sqThreadIdleMs);
            fd = (int) syscall((long) SETUP.invokeExact(SYS_IO_URING_SETUP, entries, params), "io_uring_setup");
            this.sqEntries = params.get(ValueLayout.JAVA_INT, 0);
            this.cqEntries = params.get(ValueLayout.JAVA_INT, 4);
            this.features = params.get(ValueLayout.JAVA_INT, 20);

            // struct io_sqring_offsets at 40, struct io_cqring_offsets at 80
            long sqArrayOff = params.get(ValueLayout.JAVA_INT, 40 + 24);
            this.sqRing = map(fd, sqArrayOff + 4L * sqEntries, OFF_SQ_RING);
            this.cqesOff = params.get(ValueLayout.JAVA_INT, 80 + 20);
            this.cqRing = map(fd, cqesOff + (long) CQE_SIZE * cqEntries, OFF_CQ_RING);
            this.sqes = map(fd, (long) SQE_SIZE * sqEntries, OFF_SQES);

            this.sqHeadOff = params.get(ValueLayout.JAVA_INT, 40);
            this.sqTailOff = params.get(ValueLayout.JAVA_INT, 40 + 4);
            this.sqMask = sqRing.get(ValueLayout.JAVA_INT, params.get(ValueLayout.JAVA_INT, 40 + 8));
            this.sqFlagsOff = params.get(ValueLayout.JAVA_INT, 40 + 16);
            this.cqHeadOff = params.get(ValueLayout.JAVA_INT, 80);
            this.cqTailOff = params.get(ValueLayout.JAVA_INT, 80 + 4);
            this.cqMask = cqRing.get(ValueLayout.JAVA_INT, params.get(ValueLayout.JAVA_INT, 80 + 8));

            // SQE slot i is always published through array entry i.
            for (int i = 0; i < sqEntries; i++) {
                sqRing.set(ValueLayout.JAVA_INT, sqArrayOff + 4L * i, i);
            }
            this.sqeTail = (int) INT.getAcquire(sqRing, sqTailOff);
            this.ringFd = fd;
        } catch (Throwable t) {
            arena.close();
            if (fd >= 0) {
                closeEventFd(fd);
            }
            if (t instanceof Exception e) {
                throw e;
            }
            throw new Exception("io_uring setup failed", t);
        }
    }

    private static long syscall(long result, String name) throws Exception {
        if (result < 0) {
            throw new Exception(name + "() failed: " + Socket.getLastError());
        }
        return result;
    }

    private MemorySegment map(int fd, long size, long offset) throws Throwable {
        MemorySegment addr = (MemorySegment) MMAP.invokeExact(MemorySegment.NULL, size,
                PROT_READ_WRITE, MAP_SHARED_POPULATE, fd, offset);
        if (addr.address() == -1L) {
            throw new Exception("mmap() failed: " + Socket.getLastError());
        }
        // The arena's close unmaps the region.
        return addr.reinterpret(size, arena, segment -> {
            try {
                int ignored = (int) MUNMAP.invokeExact(segment, size);
            } catch (Throwable t) {
                // Nothing more can be done while releasing.
            }
        });
    }

    /** @return the ring's file descriptor */
    public int getRingFd() {
        return ringFd;
    }

    /** @return the submission queue size the kernel chose */
    public int getSqEntries() {
        return sqEntries;
    }

    /** @return the completion queue size the kernel chose */
    public int getCqEntries() {
        return cqEntries;
    }

    /** @return the IORING_FEAT_* bits the kernel reported */
    public int getFeatures() {
        return features;
    }

    /**
     * Returns the next free submission entry, zeroed.
     *
     * @return the entry, or null when the queue is full
     */
    public MemorySegment getSqe() {
        int head = (int) INT.getAcquire(sqRing, sqHeadOff);
        if (sqeTail - head >= sqEntries) {
            return null;
        }
        MemorySegment sqe = sqes.asSlice((long) (sqeTail & sqMask) * SQE_SIZE, SQE_SIZE);
        sqeTail++;
        return sqe.fill((byte) 0);
    }

    private static void prepare(MemorySegment sqe, byte opcode, int fd, long addr, int len,
                                long off, long userData) {
        sqe.set(ValueLayout.JAVA_BYTE, 0, opcode);
        sqe.set(ValueLayout.JAVA_INT, 4, fd);
        sqe.set(ValueLayout.JAVA_LONG, 8, off);
        sqe.set(ValueLayout.JAVA_LONG, 16, addr);
        sqe.set(ValueLayout.JAVA_INT, 24, len);
        sqe.set(ValueLayout.JAVA_LONG, 32, userData);
    }

    private static long address(MemorySegment segment) {
        return segment == null ? 0L : segment.address();
    }

    /** Prepares a no-op, which completes with result 0. */
    public void prepareNop(MemorySegment sqe, long userData) {
        prepare(sqe, OP_NOP, -1, 0, 0, 0, userData);
    }

    /**
     * Prepares accept4 on a listening socket; addr and addrLen may be null.
     */
    public void prepareAccept(MemorySegment sqe, int fd, MemorySegment addr, MemorySegment addrLen,
                              int flags, long userData) {
        prepare(sqe, OP_ACCEPT, fd, address(addr), 0, address(addrLen), userData);
        sqe.set(ValueLayout.JAVA_INT, 28, flags);
    }

    /** Prepares a recv into buf. */
    public void prepareRecv(MemorySegment sqe, int fd, MemorySegment buf, int len, int flags, long userData) {
        prepare(sqe, OP_RECV, fd, buf.address(), len, 0, userData);
        sqe.set(ValueLayout.JAVA_INT, 28, flags);
    }

    /** Prepares a send from buf. */
    public void prepareSend(MemorySegment sqe, int fd, MemorySegment buf, int len, int flags, long userData) {
        prepare(sqe, OP_SEND, fd, buf.address(), len, 0, userData);
        sqe.set(ValueLayout.JAVA_INT, 28, flags);
    }

    /** Prepares a read at the given file offset. */
    public void prepareRead(MemorySegment sqe, int fd, MemorySegment buf, int len, long offset, long userData) {
        prepare(sqe, OP_READ, fd, buf.address(), len, offset, userData);
    }

    /** Prepares a close of fd. */
    public void prepareClose(MemorySegment sqe, int fd, long userData) {
        prepare(sqe, OP_CLOSE, fd, 0, 0, 0, userData);
    }

    /** Prepares a connect to the sockaddr in addr. */
    public void prepareConnect(MemorySegment sqe, int fd, MemorySegment addr, int addrLen, long userData) {
        prepare(sqe, OP_CONNECT, fd, addr.address(), 0, addrLen, userData);
    }

    /**
     * Publishes every prepared entry to the kernel by moving the SQ tail; no syscall.
     */
    public void submit() {
        INT.setRelease(sqRing, sqTailOff, sqeTail);
    }

    /**
     * Calls io_uring_enter.
     *
     * @param toSubmit entries to submit
     * @param minComplete completions to wait for
     * @param flags IORING_ENTER_* flags
     * @return the number of entries submitted
     * @throws Exception if the syscall fails
     */
    public int enter(int toSubmit, int minComplete, int flags) throws Exception {
        try {
            return (int) syscall((long) ENTER.invokeExact(SYS_IO_URING_ENTER, ringFd, toSubmit,
                    minComplete, flags, MemorySegment.NULL), "io_uring_enter");
        } catch (Exception e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception("io_uring_enter() failed", t);
        }
    }

    /**
     * @return the oldest unconsumed completion, or null when there is none
     */
    public MemorySegment peekCqe() {
        int head = cqRing.get(ValueLayout.JAVA_INT, cqHeadOff);
        int tail = (int) INT.getAcquire(cqRing, cqTailOff);
        if (head == tail) {
            return null;
        }
        return cqRing.asSlice(cqesOff + (long) (head & cqMask) * CQE_SIZE, CQE_SIZE);
    }

    /** Hands the completion returned by peekCqe back to the kernel. */
    public void advanceCq() {
        int head = cqRing.get(ValueLayout.JAVA_INT, cqHeadOff);
        INT.setRelease(cqRing, cqHeadOff, head + 1);
    }

    /** @return the completion's user_data */
    public static long getUserData(MemorySegment cqe) {
        return cqe.get(ValueLayout.JAVA_LONG, 0);
    }

    /** @return the completion's result: a count, an fd, or a negated errno */
    public static int getResult(MemorySegment cqe) {
        return cqe.get(ValueLayout.JAVA_INT, 8);
    }

    /** @return whether the ring was set up with IORING_SETUP_SQPOLL */
    public boolean isSqPollMode() {
        return (flags & SETUP_SQPOLL) != 0;
    }

    /**
     * @return whether the SQPOLL thread sleeps and needs IORING_ENTER_SQ_WAKEUP
     */
    public boolean needsWakeup() {
        // The tail store must be visible before the flags are read, or a wakeup can be missed.
        VarHandle.fullFence();
        return ((int) INT.getAcquire(sqRing, sqFlagsOff) & SQ_NEED_WAKEUP) != 0;
    }

    /**
     * Creates an eventfd.
     *
     * @return its file descriptor
     * @throws Exception if eventfd2 fails
     */
    public static int createEventFd(int initval, int flags) throws Exception {
        try {
            return (int) syscall((long) EVENTFD2.invokeExact(SYS_EVENTFD2, initval, flags), "eventfd2");
        } catch (Exception e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception("eventfd2() failed", t);
        }
    }

    /**
     * Adds the 8-byte counter value in eightBytes to the eventfd.
     *
     * @throws Exception if write fails
     */
    public static void writeEventFd(int fd, MemorySegment eightBytes) throws Exception {
        try {
            syscall((long) WRITE.invokeExact(fd, eightBytes, 8L), "write");
        } catch (Exception e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception("write() failed", t);
        }
    }

    /** Closes an eventfd (or any fd), ignoring errors. */
    public static void closeEventFd(int fd) {
        try {
            int ignored = (int) CLOSE.invokeExact(fd);
        } catch (Throwable t) {
            // Nothing to do on a failed close.
        }
    }

    /**
     * Unmaps the rings and closes the ring fd; later calls do nothing.
     */
    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            arena.close();
            closeEventFd(ringFd);
        }
    }
}
