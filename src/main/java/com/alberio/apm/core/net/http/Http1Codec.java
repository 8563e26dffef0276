/*
 * Writes an HTTP/1.1 request and reads the response over the raw streams of one connection: byte
 * by byte for lines, in blocks for bodies. writeRequest builds the request line, header lines and
 * blank line into one string and flushes it in one write. readLine returns each line with its CRLF
 * still attached, and readResponseHeaders and the chunk parsers rely on that when they strip the
 * last two characters. The one buffer is reused by every readLine call, so a codec serves one
 * reader at a time.
 */
package com.alberio.apm.core.net.http;

import android.text.TextUtils;

import com.alberio.apm.core.n.HttpClient2;
import com.alberio.apm.core.n.Request2;
import com.alberio.apm.core.n.a.Util;
import com.alberio.apm.core.net.connection.RealConnection;
import com.alberio.apm.core.net.connection.StreamAllocator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

public final class Http1Codec {
    static final String     CRLF                   = "\r\n";
    static final int        CR                     = '\r';
    static final int        LF                     = '\n';
    static final String     SPACE                  = " ";
    static final String     VERSION                = "HTTP/1.1";
    static final String     COLON                  = ":";

    public static final String HOST             = "Host";
    public static final String CONNECTION       = "Connection";
    public static final String CONTENT_TYPE     = "Content-Type";
    public static final String CONTENT_LENGTH   = "Content-Length";
    public static final String TRANSFER_ENCODING= "Transfer-Encoding";
    public static final String KEEP_ALIVE       = "Keep-Alive";
    public static final String CLOSED           = "Closed";
    public static final String CHUNKED          = "chunked";
    public static final String HTTPS            = "https";
    public static final String HTTP             = "http";
    public static final String UTF_8            = "UTF-8";


    /**
     * Holds the line being read; a line longer than 10240 bytes, CRLF included, fails with an
     * IOException.
     */
    private final   ByteBuffer  buffer          = ByteBuffer.allocate(10240);

    private         HttpClient2     config;

    /**
     * The allocator that created this codec. writeRequest reads the route's proxy from its
     * connection, so that connection must be set before writing.
     */
    public          StreamAllocator streamAllocation;

    private         OutputStream        out;
    private         InputStream         input;


    public Http1Codec(final HttpClient2      config,
                      final StreamAllocator  streamAllocation,
                      final OutputStream     out,
                      final InputStream      input) {
        this.config                 = config;
        this.streamAllocation       = streamAllocation;
        this.out                    = out;
        this.input                  = input;
    }

    public final void writeRequest(final Request2 request,String requestLine)
            throws IOException
    {
        StringBuffer  rightReq = new StringBuffer();
        // write request line
        if(TextUtils.isEmpty(requestLine)) {
            final Proxy proxy = this.streamAllocation.getConnection().route.proxy;
            requestLine = RequestLines.requestLine(request, proxy != null ? proxy.type() : Proxy.Type.DIRECT);
            rightReq.append(requestLine);
            rightReq.append(CRLF);
        } else  {
            rightReq.append(requestLine);
            if (!requestLine.endsWith(CRLF))
                rightReq.append(CRLF);
        }

        // write request headers
        for(Map.Entry<String, String> next : request.headers.entrySet())
        {
            rightReq.append(next.getKey());
            rightReq.append(COLON);
            rightReq.append(SPACE);
            rightReq.append(next.getValue());

            rightReq.append(CRLF);
        }
        rightReq.append(CRLF);

        // getBytes without a charset encodes with the platform default.
        out.write(rightReq.toString().getBytes());
        out.flush();
    }

    /**
     * Reads until an LF directly follows a CR; a lone CR is kept as data and matching starts over.
     * Reaching the end of the stream first throws, so a partial line is never returned. For
     * example, the bytes "OK\r\n" return "OK\r\n".
     */
    public final String readLine()
            throws IOException
    {
        boolean foundCR = false;

        buffer.clear();
        // The mark at position 0 lets reset rewind to the start of the line when it is copied out.
        buffer.mark();
        byte b;

        while((b = ((byte)input.read())) != (byte) -1) {
            if (!buffer.hasRemaining())
                throw new IOException("Response line too long");
            buffer.put(b);

             if (b == CR) {
                 foundCR = true;
                 continue;
             }

            if (foundCR) {
                 if (b == LF) {
                     final byte[] bytes = new byte[buffer.position()];
                     buffer.reset();
                     buffer.get(bytes);
                     buffer.clear();
                     buffer.mark();
                     return new String(bytes,UTF_8);
                 } else {
                     foundCR = false;
                 }
            }
        }
        throw new IOException("Response read line error");
    }



    public final Map<String, String> readResponseHeaders()
            throws IOException
    {
        // Header names are case-insensitive: "Content-length" is found as "Content-Length".
        final Map<String, String> headers =    new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        String line;
        // Stops at the blank CRLF line that ends the header block. A line like "Content-Type:
        // text/html\r\n" stores "text/html". Lines without a colon, or starting with one, are
        // skipped, and a repeated name keeps its last value.
        while (!isBlankLine(line=readLine())) {
            int indexColon = -1;
            if ((indexColon = line.indexOf(COLON)) > 0)
                headers.put(line.substring(0,indexColon), line.substring(indexColon + 1, line.length() - 2).trim());
        }
        return headers;
    }

    /**
     * Blocks until exactly length bytes are read, looping over short reads; a read that yields no
     * bytes before the array is full throws "unexpected end of stream".
     */
    final byte[] readBytes(final int length) throws IOException {
        final byte[] bytes = new byte[length];
        int size = 0;
        int bytesRead;

        while (true) {
            if ((bytesRead = input.read(bytes, size,length-size)) > 0) {
                size += bytesRead;
                if(size == length )
                    return bytes;
                continue;
            }
            if(size < length)
                throw new IOException("unexpected end of stream");
        }
    }


    private int discardChunkedBody() throws IOException {
        int discardSize = 0;
        boolean lastChunkRead = false;
        int nextChunkSize = -1;

        while (true) {
            if (nextChunkSize < 0) {
                String nextSize = this.readLine();
                discardSize += nextSize.length();
                nextChunkSize = Integer.valueOf(nextSize.substring(0, nextSize.length() - 2), 16);
                lastChunkRead = nextChunkSize == 0;
            }
            else {
                int byteLength = nextChunkSize + 2;
                discardSize += byteLength + this.skipBytes(byteLength);
                nextChunkSize = -1;

                if (lastChunkRead) {
                    break;
                }
            }

        }
        return discardSize;
    }

    private int skipBytes(final int length) throws IOException {
        int read = 0;
        while (read < length) {
            read += this.readBytes(Math.min(length - read, 8192)).length;
        }
        return read;
    }

    private static boolean isBlankLine(final String s) {
        return TextUtils.equals(s, CRLF);
    }

    private void closeConnection() {
        RealConnection existing = this.streamAllocation.getConnection();
        if (existing != null) {
            Util.closeQuietly(existing.rawSocket);
        }
    }
}
