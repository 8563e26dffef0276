/*
 * Performs the HTTP/1.1 exchange at the end of the interceptor chain and records timings and
 * response facts on the call's collect bean. It writes the request, times the wait for the status
 * line and reads the headers. It then reads and discards the body, either a fixed Content-Length
 * or a chunked stream, keeping only its size. In every outcome the stream is finished through the
 * allocator, which closes the connection, and the returned Response2 carries status, body length
 * and headers.
 */
package com.alberio.apm.core.net.http;

import com.alberio.apm.core.n.Call2;
import com.alberio.apm.core.n.Interceptor2;
import com.alberio.apm.core.n.Response2;
import com.alberio.apm.core.net.connection.StreamAllocator;

import java.io.IOException;
import java.util.Map;

public final class CallServerInterceptor implements Interceptor2 {

    @Override
    public final Response2 intercept(final Chain chain) throws IOException {
        final InterceptorChain realChain = (InterceptorChain) chain;
        final Call2 call = realChain.call;
        final Http1Codec httpCodec = realChain.codec;
        final StreamAllocator streamAllocation = realChain.streamAllocation;

        // Null makes writeRequest build the request line from the request itself.
        String requestLine = null;
        int code = 0;
        String contentType = "";
        int contentLength = -1;

        long markMillis = System.currentTimeMillis();

        httpCodec.writeRequest(realChain.request, requestLine);

        // sendTime covers writing and flushing the request, waitTime the wait for the status line,
        // and recvTime the headers and body.
        long writeMillis = (System.currentTimeMillis() - markMillis);
        call.getCollectBean().sendTime = writeMillis;
        markMillis = System.currentTimeMillis();

        Map<String, String> headers;
        try {
            String statusLine = httpCodec.readLine();

            long readLineMillis = (System.currentTimeMillis() - markMillis);
            call.getCollectBean().waitTime = readLineMillis;
            markMillis = System.currentTimeMillis();

            headers = httpCodec.readResponseHeaders();

            if (headers.containsKey("Content-Length")) {
                contentLength = Integer.parseInt(headers.get("Content-Length"));
            }
            if (headers.containsKey("Content-Type")) {
                contentType = headers.get("Content-Type");
            }

            // A status line such as "HTTP/1.1 200 OK\r\n" splits on spaces, so the second field,
            // 200, is the code.
            String[] status = statusLine.split(" ");
            code = Integer.parseInt(status[1]);

            long headersMillis = (System.currentTimeMillis() - markMillis);
            call.getCollectBean().recvTime = headersMillis;
            call.getCollectBean().status = code;
            call.getCollectBean().contentType = contentType;

            boolean chunked = headers.containsKey("Transfer-Encoding")
                    ? headers.get("Transfer-Encoding").equalsIgnoreCase("chunked")
                    : false;

            // A positive Content-Length wins over chunked encoding. The body is skipped only for
            // non-HEAD responses with a code from 200 to 399 other than 304, so e.g. a 404 with a
            // body leaves that body unread.
            if (contentLength > 0 && !"HEAD"
                    .equals(chain.getRequest().method) && code >= 200 && code < 400 && code != 304) {
                skipBytes(httpCodec, contentLength);

            } else if (chunked && code != 304 && !"HEAD".equals(chain.getRequest().method)) {
                int nextChunkSize = -1;
                boolean lastChunkRead = false;

                int chunkedBodySize = 0;

                while (true) {
                    if (nextChunkSize < 0) {
                        String nextSize = httpCodec.readLine();
                        chunkedBodySize += nextSize.length();

                        // A size line arrives with its CRLF, which is cut before parsing as hex:
                        // "1a\r\n" gives 26, so 28 bytes, the data plus its CRLF, are skipped
                        // next. A size of 0 marks the last chunk, after which only two more bytes
                        // are skipped.
                        nextChunkSize = Integer.valueOf(nextSize.substring(0, nextSize.length() - 2),
                                16);
                        lastChunkRead = nextChunkSize == 0;
                    } else {
                        int byteLength = nextChunkSize + 2;
                        chunkedBodySize += skipBytes(httpCodec, byteLength);

                        nextChunkSize = -1;

                        if (lastChunkRead) {
                            break;
                        }
                    }
                }
                // The recorded length counts the size lines and the chunk bytes with their CRLFs,
                // not just the payload.
                contentLength = chunkedBodySize;
            }

            // Overwrites the header-only recvTime so that it spans headers and body.
            headersMillis = (System.currentTimeMillis() - markMillis);
            call.getCollectBean().recvTime = headersMillis;

        } catch (final IOException e) {
            // On failure the timing and any length known so far are still recorded, and the stream
            // is finished to close the connection before rethrowing.
            long errorHeadersMillis = (System.currentTimeMillis() - markMillis);
            call.getCollectBean().recvTime = errorHeadersMillis;
            call.getCollectBean().contentLength = contentLength;
            call.getCollectBean().remark = e.getMessage();
            streamAllocation.streamFinished(httpCodec);

            throw e;
        }
        call.getCollectBean().contentLength = contentLength;
        streamAllocation.streamFinished(httpCodec);

        return new Response2(code, contentLength, headers);
    }

    /**
     * Reads and drops exactly length bytes in pieces of at most 8192 and returns length; readBytes
     * throws if the stream ends early.
     */
    private static int skipBytes(final Http1Codec codec, final int length) throws IOException {
        int read = 0;
        while (read < length) {
            read += codec.readBytes(Math.min(length - read, 8192)).length;
        }
        return read;
    }
}
