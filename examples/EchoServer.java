import zeph.core.EventLoop;

/**
 * Echo server on zeph.core.EventLoop: every byte a client sends comes back to it.
 * Usage: EchoServer PORT
 */
public class EchoServer {
    public static void main(String[] args) throws Exception {
        EventLoop[] loop = new EventLoop[1];
        loop[0] = new EventLoop("0.0.0.0", Integer.parseInt(args[0]), 256,
                (conn, data) -> loop[0].write(conn, data));
        loop[0].run();
    }
}
