package zeph.uring;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.VarHandle;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Low-level socket operations using libc via FFM API.
 */
public class Socket {

    // =========================================================================
    // Socket Constants (from <sys/socket.h>, <netinet/in.h>, <netinet/tcp.h>)
    // =========================================================================

    // Address families
    public static final int AF_INET = 2;
    /**
     * These numbers are the Linux values. Other platforms number several of these constants
     * differently.
     */
    public static final int AF_INET6 = 10;

    // Socket types
    public static final int SOCK_STREAM = 1;
    public static final int SOCK_DGRAM = 2;
    /**
     * On Linux these share bit values with the O_ flags, so they can be ORed straight into the
     * socket type.
     */
    public static final int SOCK_NONBLOCK = 0x00000800;  // O_NONBLOCK
    public static final int SOCK_CLOEXEC = 0x00080000;   // O_CLOEXEC

    // Socket options - Level
    public static final int SOL_SOCKET = 1;

    // Socket options - Option names
    public static final int SO_REUSEADDR = 2;
    public static final int SO_REUSEPORT = 15;
    public static final int SO_KEEPALIVE = 9;

    // TCP options
    public static final int IPPROTO_TCP = 6;
    public static final int TCP_NODELAY = 1;

    // For accept4()
    public static final int ACCEPT4_NONBLOCK = 0x00000800;  // SOCK_NONBLOCK
    public static final int ACCEPT4_CLOEXEC = 0x00080000;   // SOCK_CLOEXEC

    // =========================================================================
    // Struct Layouts
    // =========================================================================

    /**
     * Layout of struct sockaddr_in (IPv4 address).
     * <pre>
     * struct sockaddr_in {
     *     short sin_family;      // AF_INET
     *     unsigned short sin_port;   // port in network byte order
     *     struct in_addr sin_addr;   // IPv4 address (4 bytes)
     *     char sin_zero[8];          // padding to match sockaddr size
     * };
     * </pre>
     */
    public static final StructLayout SOCKADDR_IN_LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_SHORT.withName("sin_family"),
            ValueLayout.JAVA_SHORT.withName("sin_port"),
            ValueLayout.JAVA_INT.withName("sin_addr"),
            MemoryLayout.sequenceLayout(8, ValueLayout.JAVA_BYTE).withName("sin_zero")
    ).withName("sockaddr_in");

    /**
     * Layout of struct sockaddr_in6 (IPv6 address).
     * <pre>
     * struct sockaddr_in6 {
     *     short sin6_family;         // AF_INET6
     *     unsigned short sin6_port;  // port in network byte order
     *     unsigned int sin6_flowinfo;
     *     struct in6_addr sin6_addr; // IPv6 address (16 bytes)
     *     unsigned int sin6_scope_id;
     * };
     * </pre>
     */
    public static final StructLayout SOCKADDR_IN6_LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_SHORT.withName("sin6_family"),
            ValueLayout.JAVA_SHORT.withName("sin6_port"),
            ValueLayout.JAVA_INT.withName("sin6_flowinfo"),
            MemoryLayout.sequenceLayout(16, ValueLayout.JAVA_BYTE).withName("sin6_addr"),
            ValueLayout.JAVA_INT.withName("sin6_scope_id")
    ).withName("sockaddr_in6");

    // =========================================================================
    // libc Method Handles
    // =========================================================================

    private static final Linker LINKER = Linker.nativeLinker();
    /**
     * The default lookup resolves the libc symbols below by name.
     */
    private static final SymbolLookup LIBC = Linker.nativeLinker().defaultLookup();

    /**
     * socket, bind, listen, close and setsockopt return -1 and leave the cause in errno, which
     * they capture as the call left it: the runtime may change errno before a later read.
     */
    private static final Linker.Option CAPTURE_ERRNO = Linker.Option.captureCallState("errno");
    private static final StructLayout CALL_STATE = Linker.Option.captureStateLayout();
    private static final VarHandle ERRNO = CALL_STATE.varHandle(MemoryLayout.PathElement.groupElement("errno"));
    /** One capture segment per thread, reused by each call instead of allocated anew. */
    private static final ThreadLocal<MemorySegment> CALL_STATE_SEGMENT =
            ThreadLocal.withInitial(() -> Arena.ofAuto().allocate(CALL_STATE));

    // socket(int domain, int type, int protocol) -> int
    private static final MethodHandle socket_mh;

    // bind(int sockfd, const struct sockaddr *addr, socklen_t addrlen) -> int
    private static final MethodHandle bind_mh;

    // listen(int sockfd, int backlog) -> int
    private static final MethodHandle listen_mh;

    // close(int fd) -> int
    private static final MethodHandle close_mh;

    // setsockopt(int sockfd, int level, int optname, const void *optval, socklen_t optlen) -> int
    private static final MethodHandle setsockopt_mh;

    // fcntl(int fd, int cmd, ...) -> int  (for F_SETFL)
    private static final MethodHandle fcntl_mh;

    // htons(uint16_t hostshort) -> uint16_t
    private static final MethodHandle htons_mh;

    // htonl(uint32_t hostlong) -> uint32_t
    private static final MethodHandle htonl_mh;

    // inet_pton(int af, const char *src, void *dst) -> int
    private static final MethodHandle inet_pton_mh;

    // __errno_location() -> int*
    private static final MethodHandle errno_location_mh;

    // strerror(int errnum) -> char*
    private static final MethodHandle strerror_mh;

    static {
        // A missing symbol makes orElseThrow throw. That failure is rethrown as
        // ExceptionInInitializerError, so the class fails to load and later uses get
        // NoClassDefFoundError.
        try {
            socket_mh = LINKER.downcallHandle(
                    LIBC.find("socket").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,   // domain
                            ValueLayout.JAVA_INT,   // type
                            ValueLayout.JAVA_INT),  // protocol
                    CAPTURE_ERRNO
            );

            bind_mh = LINKER.downcallHandle(
                    LIBC.find("bind").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,   // sockfd
                            ValueLayout.ADDRESS,    // addr
                            ValueLayout.JAVA_INT),  // addrlen
                    CAPTURE_ERRNO
            );

            listen_mh = LINKER.downcallHandle(
                    LIBC.find("listen").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,   // sockfd
                            ValueLayout.JAVA_INT),  // backlog
                    CAPTURE_ERRNO
            );

            close_mh = LINKER.downcallHandle(
                    LIBC.find("close").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT),  // fd
                    CAPTURE_ERRNO
            );

            setsockopt_mh = LINKER.downcallHandle(
                    LIBC.find("setsockopt").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,   // sockfd
                            ValueLayout.JAVA_INT,   // level
                            ValueLayout.JAVA_INT,   // optname
                            ValueLayout.ADDRESS,    // optval
                            ValueLayout.JAVA_INT),  // optlen
                    CAPTURE_ERRNO
            );

            // fcntl is variadic, so the third argument is marked variadic and passed by the C
            // variadic convention. Every call must supply it, even F_GETFL.
            fcntl_mh = LINKER.downcallHandle(
                    LIBC.find("fcntl").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,   // fd
                            ValueLayout.JAVA_INT,   // cmd
                            ValueLayout.JAVA_INT),  // arg (variadic)
                    Linker.Option.firstVariadicArg(2)
            );

            // Java shorts are signed, but a port such as 65535 passes through as (short) -1 with
            // the same 16 bits.
            htons_mh = LINKER.downcallHandle(
                    LIBC.find("htons").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_SHORT,
                            ValueLayout.JAVA_SHORT)
            );

            htonl_mh = LINKER.downcallHandle(
                    LIBC.find("htonl").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT)
            );

            inet_pton_mh = LINKER.downcallHandle(
                    LIBC.find("inet_pton").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,   // af
                            ValueLayout.ADDRESS,    // src
                            ValueLayout.ADDRESS)    // dst
            );

            // __errno_location is the glibc accessor for the calling thread's errno.
            errno_location_mh = LINKER.downcallHandle(
                    LIBC.find("__errno_location").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.ADDRESS)
            );

            strerror_mh = LINKER.downcallHandle(
                    LIBC.find("strerror").orElseThrow(),
                    FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.JAVA_INT)
            );

        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
    }

    // Helper to get last error
    static String getLastError() {
        try {
            // invokeExact needs argument and result types that match the descriptor exactly, hence
            // the casts here and (short) port elsewhere. A mismatch throws
            // WrongMethodTypeException.
            MemorySegment errnoPtr = (MemorySegment) errno_location_mh.invokeExact();
            // The returned pointer has zero length; reinterpret it to read the int
            int errno = errnoPtr.reinterpret(4).get(ValueLayout.JAVA_INT, 0);
            MemorySegment msgPtr = (MemorySegment) strerror_mh.invokeExact(errno);
            // The read is capped at 256 bytes. A message with no NUL inside that bound throws and
            // ends up as "unknown".
            String msg = msgPtr.reinterpret(256).getString(0);
            return errno + " (" + msg + ")";
        } catch (Throwable t) {
            // Error formatting never throws, so it can be used inside other error paths.
            return "unknown";
        }
    }

    // =========================================================================
    // Socket Operations
    // =========================================================================

    /**
     * Create a socket.
     *
     * @param domain AF_INET or AF_INET6
     * @param type SOCK_STREAM (can be ORed with SOCK_NONBLOCK, SOCK_CLOEXEC)
     * @param protocol 0 for default
     * @return the socket file descriptor
     * @throws Exception if socket creation fails
     */
    public static int socket(int domain, int type, int protocol) throws Exception {
        try {
            MemorySegment state = CALL_STATE_SEGMENT.get();
            int fd = (int) socket_mh.invokeExact(state, domain, type, protocol);
            // An exception thrown here is caught by the catch below and becomes the cause of the
            // outer "socket() failed" exception. listen, close and setOption behave the same way.
            if (fd < 0) {
                throw new Exception("socket() failed with error: " + (int) ERRNO.get(state, 0L));
            }
            return fd;
        } catch (Throwable t) {
            throw new Exception("socket() failed", t);
        }
    }

    /**
     * Create a TCP socket suitable for server use.
     * Uses AF_INET, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC.
     *
     * @return the socket file descriptor
     * @throws Exception if socket creation fails
     */
    public static int createServerSocket() throws Exception {
        // Non-blocking and close-on-exec are set atomically at creation, with no separate fcntl.
        int sockType = SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC;
        return socket(AF_INET, sockType, 0);
    }

    /**
     * Bind a socket to an IPv4 address and port.
     *
     * @param sockfd the socket file descriptor
     * @param ip the IPv4 address (e.g., "0.0.0.0" for any)
     * @param port the port number
     * @param arena the arena for memory allocation
     * @throws Exception if bind fails
     */
    public static void bind(int sockfd, String ip, int port, Arena arena) throws Exception {
        // Create sockaddr_in
        MemorySegment addr = arena.allocate(SOCKADDR_IN_LAYOUT);
        // Zeroing also clears sin_zero, which bind expects to be zero.
        addr.fill((byte) 0); // Zero out

        // Set family = AF_INET
        addr.set(ValueLayout.JAVA_SHORT, 0, (short) AF_INET);

        // Set port (convert to network byte order)
        short networkPort;
        try {
            networkPort = (short) htons_mh.invokeExact((short) port);
        } catch (Throwable t) {
            throw new Exception("htons() failed", t);
        }
        // Offset 2 is sin_port. On a little-endian host, port 8080 (0x1F90) is stored as bytes 1F
        // 90.
        addr.set(ValueLayout.JAVA_SHORT, 2, networkPort);

        // Set address
        if (ip.equals("0.0.0.0")) {
            // Any address
            addr.set(ValueLayout.JAVA_INT, 4, 0);
        } else {
            // Parse IP address using inet_pton for correct byte order
            try (Arena tempArena = Arena.ofConfined()) {
                // Allocates a NUL-terminated copy that is freed when the try block closes.
                MemorySegment ipStr = tempArena.allocateFrom(ip);
                // The slice aliases bytes 4..7 of addr, so inet_pton writes sin_addr in place.
                MemorySegment addrSlice = addr.asSlice(4, 4);
                int result = (int) inet_pton_mh.invokeExact(AF_INET, ipStr, addrSlice);
                // inet_pton returns 1 on success, 0 for an unparsable string and -1 for an
                // unsupported family.
                if (result != 1) {
                    throw new Exception("Invalid IP address: " + ip);
                }
            } catch (Throwable t) {
                // This also catches the "Invalid IP address" exception above, which then becomes
                // the cause of this one.
                throw new Exception("inet_pton() failed", t);
            }
        }

        try {
            // addrlen is the 16-byte sockaddr_in size.
            MemorySegment state = CALL_STATE_SEGMENT.get();
            int result = (int) bind_mh.invokeExact(state, sockfd, addr, (int) SOCKADDR_IN_LAYOUT.byteSize());
            if (result < 0) {
                int errno = (int) ERRNO.get(state, 0L);
                String msg = ((MemorySegment) strerror_mh.invokeExact(errno)).reinterpret(256).getString(0);
                throw new Exception("bind() failed: " + errno + " (" + msg + ")" + " (sockfd=" + sockfd
                        + ", port=" + port + ")");
            }
        } catch (Throwable t) {
            // The bind() failure built above is rethrown unchanged. Other throwables, including
            // invokeExact errors, are wrapped instead.
            if (t instanceof Exception && t.getMessage() != null && t.getMessage().startsWith("bind()")) {
                throw (Exception) t;
            }
            throw new Exception("bind() failed", t);
        }
    }

    /**
     * Start listening on a socket.
     *
     * @param sockfd the socket file descriptor
     * @param backlog the maximum length of the pending connections queue
     * @throws Exception if listen fails
     */
    public static void listen(int sockfd, int backlog) throws Exception {
        try {
            MemorySegment state = CALL_STATE_SEGMENT.get();
            int result = (int) listen_mh.invokeExact(state, sockfd, backlog);
            if (result < 0) {
                throw new Exception("listen() failed with error: " + (int) ERRNO.get(state, 0L));
            }
        } catch (Throwable t) {
            throw new Exception("listen() failed", t);
        }
    }

    /**
     * Close a socket.
     *
     * @param fd the file descriptor to close
     * @throws Exception if close fails
     */
    public static void close(int fd) throws Exception {
        try {
            MemorySegment state = CALL_STATE_SEGMENT.get();
            int result = (int) close_mh.invokeExact(state, fd);
            if (result < 0) {
                throw new Exception("close() failed with error: " + (int) ERRNO.get(state, 0L));
            }
        } catch (Throwable t) {
            throw new Exception("close() failed", t);
        }
    }

    /**
     * Set a socket option.
     *
     * @param sockfd the socket file descriptor
     * @param level the protocol level (SOL_SOCKET, IPPROTO_TCP, etc.)
     * @param optname the option name (SO_REUSEADDR, etc.)
     * @param value the option value (1 for true)
     * @param arena the arena for memory allocation
     * @throws Exception if setsockopt fails
     */
    public static void setOption(int sockfd, int level, int optname, int value, Arena arena) throws Exception {
        // Allocated in the caller's arena, so each call holds 4 bytes until that arena closes.
        MemorySegment optval = arena.allocate(ValueLayout.JAVA_INT);
        optval.set(ValueLayout.JAVA_INT, 0, value);

        try {
            MemorySegment state = CALL_STATE_SEGMENT.get();
            int result = (int) setsockopt_mh.invokeExact(state, sockfd, level, optname, optval,
                    (int) ValueLayout.JAVA_INT.byteSize());
            if (result < 0) {
                throw new Exception("setsockopt() failed with error: " + (int) ERRNO.get(state, 0L));
            }
        } catch (Throwable t) {
            throw new Exception("setsockopt() failed", t);
        }
    }

    /**
     * Linux fcntl command numbers and flag bit.
     */
    private static final int F_GETFL = 3;
    private static final int F_SETFL = 4;
    private static final int O_NONBLOCK = 0x0800;

    /**
     * Set a socket to non-blocking mode.
     *
     * @param fd the file descriptor
     * @throws Exception if the operation fails
     */
    public static void setNonBlocking(int fd) throws Exception {
        try {
            // Get current flags
            int flags = (int) fcntl_mh.invokeExact(fd, F_GETFL, 0);
            if (flags < 0) {
                throw new Exception("fcntl(F_GETFL) failed");
            }
            // Set O_NONBLOCK
            int result = (int) fcntl_mh.invokeExact(fd, F_SETFL, flags | O_NONBLOCK);
            if (result < 0) {
                throw new Exception("fcntl(F_SETFL) failed");
            }
        } catch (Throwable t) {
            throw new Exception("setNonBlocking() failed", t);
        }
    }

    /**
     * Set SO_REUSEADDR on a socket.
     *
     * @param sockfd the socket file descriptor
     * @param arena the arena for memory allocation
     * @throws Exception if setsockopt fails
     */
    public static void setReuseAddr(int sockfd, Arena arena) throws Exception {
        // Only bind calls made after this are affected, so call it before bind.
        setOption(sockfd, SOL_SOCKET, SO_REUSEADDR, 1, arena);
    }

    /**
     * Set SO_REUSEPORT on a socket (allows multiple processes to bind to same port).
     *
     * @param sockfd the socket file descriptor
     * @param arena the arena for memory allocation
     * @throws Exception if setsockopt fails
     */
    public static void setReusePort(int sockfd, Arena arena) throws Exception {
        // Must be set before bind on every socket sharing the port.
        setOption(sockfd, SOL_SOCKET, SO_REUSEPORT, 1, arena);
    }

    /**
     * Set TCP_NODELAY on a socket (disables Nagle's algorithm).
     *
     * @param sockfd the socket file descriptor
     * @param arena the arena for memory allocation
     * @throws Exception if setsockopt fails
     */
    public static void setTcpNoDelay(int sockfd, Arena arena) throws Exception {
        setOption(sockfd, IPPROTO_TCP, TCP_NODELAY, 1, arena);
    }

    /**
     * Create a client socket suitable for non-blocking connect.
     * Uses AF_INET, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC.
     *
     * @return the socket file descriptor
     * @throws Exception if socket creation fails
     */
    public static int createClientSocket() throws Exception {
        int sockType = SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC;
        return socket(AF_INET, sockType, 0);
    }

    /**
     * Create a sockaddr_in for the given IP and port.
     * Port and address are stored in network byte order.
     *
     * @param arena the arena for memory allocation
     * @param ip the IPv4 address string
     * @param port the port number
     * @return the sockaddr_in memory segment
     * @throws Exception if IP conversion fails
     */
    public static MemorySegment createSockAddr(Arena arena, String ip, int port) throws Exception {
        MemorySegment addr = arena.allocate(SOCKADDR_IN_LAYOUT);
        addr.fill((byte) 0);

        // Set family = AF_INET
        addr.set(ValueLayout.JAVA_SHORT, 0, (short) AF_INET);

        // Set port (convert to network byte order)
        short networkPort;
        try {
            networkPort = (short) htons_mh.invokeExact((short) port);
        } catch (Throwable t) {
            throw new Exception("htons() failed", t);
        }
        addr.set(ValueLayout.JAVA_SHORT, 2, networkPort);

        // Parse IP address using inet_pton for correct byte order
        try (Arena tempArena = Arena.ofConfined()) {
            MemorySegment ipStr = tempArena.allocateFrom(ip);
            MemorySegment addrSlice = addr.asSlice(4, 4);
            int result = (int) inet_pton_mh.invokeExact(AF_INET, ipStr, addrSlice);
            if (result != 1) {
                throw new Exception("Invalid IP address: " + ip);
            }
        } catch (Throwable t) {
            // Exceptions, including "Invalid IP address", pass through unchanged. Only other
            // throwables are wrapped.
            if (t instanceof Exception) throw (Exception) t;
            throw new Exception("inet_pton() failed", t);
        }

        // The returned segment is valid only while the caller's arena is open.
        return addr;
    }

    /**
     * Get the size of the sockaddr_in structure in bytes.
     * @return the size (16 bytes)
     */
    public static int getSockAddrInSize() {
        // 2+2+4+8 = 16 bytes.
        return (int) SOCKADDR_IN_LAYOUT.byteSize();
    }

    /**
     * Resolve a hostname to an IP address string.
     * Uses Java's InetAddress.getByName() for DNS resolution.
     *
     * @param hostname the hostname or IP address to resolve
     * @return the IP address as a string (e.g., "127.0.0.1")
     * @throws Exception if resolution fails
     */
    public static String resolveHost(String hostname) throws Exception {
        try {
            // An IP literal is parsed without a lookup. A hostname may resolve to an IPv6 address,
            // whose string the AF_INET helpers here reject.
            InetAddress addr = InetAddress.getByName(hostname);
            return addr.getHostAddress();
        } catch (UnknownHostException e) {
            throw new Exception("Failed to resolve hostname: " + hostname, e);
        }
    }

    /**
     * Set SO_KEEPALIVE on a socket.
     *
     * @param sockfd the socket file descriptor
     * @param arena the arena for memory allocation
     * @throws Exception if setsockopt fails
     */
    public static void setKeepAlive(int sockfd, Arena arena) throws Exception {
        // Takes effect with the kernel's keepalive timing, since no interval options are set here.
        setOption(sockfd, SOL_SOCKET, SO_KEEPALIVE, 1, arena);
    }
}
