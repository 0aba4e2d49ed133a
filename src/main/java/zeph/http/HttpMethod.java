package zeph.http;

/**
 * The request methods the server accepts; a request line with any other method is malformed.
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH, TRACE, CONNECT
}
