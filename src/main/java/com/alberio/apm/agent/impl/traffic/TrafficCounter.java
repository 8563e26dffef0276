package com.alberio.apm.agent.impl.traffic;

import com.alberio.apm.agent.impl.utils.CrossProcessUtil;
import com.alberio.apm.core.ApmLog;
import com.twitter.hpack.Decoder;
import com.twitter.hpack.HeaderListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reads the plaintext of one connection as it is written and read. It finds each request and its
 * X-Ws-APM-Id header, in HTTP/1.x (one request at a time, id -1) or HTTP/2 (the stream id), and
 * reports response DATA and HEADERS frames per request. A connection that starts with neither (a
 * TLS handshake seen below the SSL layer, for one) is left alone.
 */
public final class TrafficCounter {

    /**
     * Per request: onRequestTag (the header's value, or one of the literals below) comes first and
     * onRequestStart right after it, once the request's header block is complete.
     */
    public interface TrafficListener {
        void onRequestStart(int httpRequestId);

        void onDataRead(int httpRequestId, int frameType, int flags, int length);

        void onRequestTag(String httpRequestTag, int httpRequestId);
    }

    /**
     * Handed over as these literals; the listener compares them by reference.
     */
    static final String TAG_NOT_FOUND = "request_id_not_found";
    static final String TAG_ERROR = "request_id_error";

    private static final int HTTP1_REQUEST_ID = -1;

    private static final String LOG_TAG = "WsSocketImpl";
    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final byte[] APM_ID_HEADER = CrossProcessUtil.APM_ID_HEADER.toLowerCase(Locale.US).getBytes(ASCII);
    private static final byte[] HTTP2_PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(ASCII);
    private static final Pattern REQUEST_LINE = Pattern.compile("[A-Z]+ \\S+ HTTP/1\\.\\d");

    private static final int PROTOCOL_UNKNOWN = 0;
    private static final int PROTOCOL_HTTP1 = 1;
    private static final int PROTOCOL_HTTP2 = 2;
    private static final int PROTOCOL_OTHER = 3;

    private static final int FRAME_DATA = 0;
    private static final int FRAME_HEADERS = 1;
    private static final int FRAME_SETTINGS = 4;
    private static final int FRAME_CONTINUATION = 9;
    private static final int FLAG_ACK = 0x1;
    private static final int FLAG_END_HEADERS = 0x4;
    private static final int FLAG_PADDED = 0x8;
    private static final int FLAG_PRIORITY = 0x20;
    private static final int SETTINGS_HEADER_TABLE_SIZE = 1;

    /**
     * Limits of what is kept to parse: one HTTP/1.x header block, one HTTP/2 frame payload.
     */
    private static final int MAX_HEADER_BYTES = 256 * 1024;
    private static final int MAX_KEPT_PAYLOAD = 256 * 1024;

    public TrafficListener listener;

    /**
     * Set by the first bytes written. Requests are parsed on the writing thread, responses on the
     * reading one.
     */
    private volatile int protocol = PROTOCOL_UNKNOWN;
    private int prefaceMatched;
    private boolean writeStopped;
    private boolean readStopped;

    private final Http1RequestParser http1Requests = new Http1RequestParser();
    private final Decoder hpackDecoder = new Decoder(MAX_HEADER_BYTES, 4096);
    private final FrameParser http2Requests = new FrameParser() {
        @Override
        boolean keepsPayload(int type) {
            return type == FRAME_HEADERS || type == FRAME_CONTINUATION;
        }

        @Override
        void onFrame(int type, int flags, int streamId, int length, byte[] payload) throws IOException {
            onRequestFrame(type, flags, streamId, length, payload);
        }
    };
    private final FrameParser http2Responses = new FrameParser() {
        @Override
        boolean keepsPayload(int type) {
            return type == FRAME_SETTINGS;
        }

        @Override
        void onFrame(int type, int flags, int streamId, int length, byte[] payload) {
            onResponseFrame(type, flags, streamId, length, payload);
        }
    };

    /**
     * The HTTP/2 header block being read: its stream, whether it opens the stream, and the tag
     * found in it so far.
     */
    private int blockStreamId;
    private boolean blockOpensStream;
    private String blockTag;
    private int lastStreamId;
    private final HeaderListener headerListener = new HeaderListener() {
        @Override
        public void addHeader(byte[] name, byte[] value, boolean sensitive) {
            if (Arrays.equals(name, APM_ID_HEADER)) {
                blockTag = new String(value, ASCII).trim();
            }
        }
    };

    public void onWrite(byte[] data, int offset, int byteCount) {
        if (data == null || byteCount <= 0 || writeStopped) {
            return;
        }
        try {
            int end = offset + byteCount;
            int i = offset;
            if (protocol == PROTOCOL_UNKNOWN) {
                i = detectProtocol(data, offset, end);
            }
            if (protocol == PROTOCOL_HTTP1) {
                http1Requests.feed(data, i, end);
            } else if (protocol == PROTOCOL_HTTP2) {
                http2Requests.feed(data, i, end);
            }
        } catch (Throwable t) {
            writeStopped = true;
            if (protocol == PROTOCOL_HTTP2 && blockStreamId != 0) {
                notifyTag(TAG_ERROR, blockStreamId);
            }
            ApmLog.e(LOG_TAG, "request parse error: " + t);
        }
    }

    public void onRead(byte[] data, int byteCount) {
        if (data == null || byteCount <= 0 || readStopped) {
            return;
        }
        try {
            if (protocol == PROTOCOL_HTTP1) {
                // HTTP/1.x answers one request at a time: every byte read belongs to the current one.
                TrafficListener l = listener;
                if (l != null) {
                    l.onDataRead(HTTP1_REQUEST_ID, FRAME_DATA, 0, byteCount);
                }
            } else if (protocol == PROTOCOL_HTTP2) {
                http2Responses.feed(data, 0, byteCount);
            }
        } catch (Throwable t) {
            readStopped = true;
            ApmLog.e(LOG_TAG, "response parse error: " + t);
        }
    }

    /**
     * Matches the first bytes against the HTTP/2 connection preface. A mismatch hands the bytes
     * matched so far to the HTTP/1.x parser when they open like a request line (an upper-case
     * method), or else stops parsing. Returns where parsing goes on in data.
     */
    private int detectProtocol(byte[] data, int offset, int end) throws IOException {
        int i = offset;
        while (i < end && prefaceMatched < HTTP2_PREFACE.length) {
            if (data[i] != HTTP2_PREFACE[prefaceMatched]) {
                byte first = prefaceMatched > 0 ? HTTP2_PREFACE[0] : data[i];
                if (first >= 'A' && first <= 'Z') {
                    protocol = PROTOCOL_HTTP1;
                    http1Requests.feed(HTTP2_PREFACE, 0, prefaceMatched);
                } else {
                    protocol = PROTOCOL_OTHER;
                }
                return i;
            }
            prefaceMatched++;
            i++;
        }
        if (prefaceMatched == HTTP2_PREFACE.length) {
            protocol = PROTOCOL_HTTP2;
        }
        return i;
    }

    private void notifyTag(String tag, int requestId) {
        TrafficListener l = listener;
        if (l != null) {
            l.onRequestTag(tag, requestId);
        }
    }

    private void notifyRequest(String tag, int requestId) {
        TrafficListener l = listener;
        if (l != null) {
            l.onRequestTag(tag != null ? tag : TAG_NOT_FOUND, requestId);
            l.onRequestStart(requestId);
        }
    }

    /**
     * Every header block the client sends is decoded, so the decoder's table follows the client's
     * encoder. Only blocks that open a stream are requests; later ones on it are trailers.
     */
    private void onRequestFrame(int type, int flags, int streamId, int length, byte[] payload) throws IOException {
        int start = 0;
        int padding = 0;
        if (type == FRAME_HEADERS) {
            if ((flags & FLAG_PADDED) != 0) {
                padding = payload[0] & 0xFF;
                start = 1;
            }
            if ((flags & FLAG_PRIORITY) != 0) {
                start += 5;
            }
            if (length - start - padding < 0) {
                throw new IOException("bad HEADERS frame on stream " + streamId);
            }
            blockStreamId = streamId;
            blockOpensStream = streamId > lastStreamId;
            blockTag = null;
            if (blockOpensStream) {
                lastStreamId = streamId;
            }
        } else if (type != FRAME_CONTINUATION || streamId != blockStreamId) {
            return;
        }
        synchronized (hpackDecoder) {
            hpackDecoder.decode(new ByteArrayInputStream(payload, start, length - start - padding), headerListener);
            if ((flags & FLAG_END_HEADERS) == 0) {
                return;
            }
            hpackDecoder.endHeaderBlock();
        }
        int streamOfBlock = blockStreamId;
        blockStreamId = 0;
        if (blockOpensStream) {
            notifyRequest(blockTag, streamOfBlock);
        }
    }

    /**
     * Response DATA and HEADERS frames go to the listener. The server's header table size
     * setting bounds the table the client's encoder may use.
     */
    private void onResponseFrame(int type, int flags, int streamId, int length, byte[] payload) {
        if (type == FRAME_DATA || type == FRAME_HEADERS) {
            TrafficListener l = listener;
            if (l != null) {
                l.onDataRead(streamId, type, flags, length);
            }
        } else if (type == FRAME_SETTINGS && (flags & FLAG_ACK) == 0) {
            for (int i = 0; i + 6 <= length; i += 6) {
                int id = ((payload[i] & 0xFF) << 8) | (payload[i + 1] & 0xFF);
                long value = ((payload[i + 2] & 0xFFL) << 24) | ((payload[i + 3] & 0xFF) << 16)
                        | ((payload[i + 4] & 0xFF) << 8) | (payload[i + 5] & 0xFF);
                if (id == SETTINGS_HEADER_TABLE_SIZE) {
                    synchronized (hpackDecoder) {
                        hpackDecoder.setMaxHeaderTableSize((int) Math.min(value, Integer.MAX_VALUE));
                    }
                }
            }
        }
    }

    /**
     * Splits a byte stream into HTTP/2 frames, keeping the payload only of the types asked for.
     */
    private abstract static class FrameParser {
        private final byte[] header = new byte[9];
        private int headerRead;
        private int length;
        private int type;
        private int flags;
        private int streamId;
        private int payloadRead;
        private byte[] payload;

        abstract boolean keepsPayload(int type);

        abstract void onFrame(int type, int flags, int streamId, int length, byte[] payload) throws IOException;

        final void feed(byte[] data, int offset, int end) throws IOException {
            int i = offset;
            while (i < end) {
                if (headerRead < header.length) {
                    int n = Math.min(header.length - headerRead, end - i);
                    System.arraycopy(data, i, header, headerRead, n);
                    headerRead += n;
                    i += n;
                    if (headerRead < header.length) {
                        return;
                    }
                    length = ((header[0] & 0xFF) << 16) | ((header[1] & 0xFF) << 8) | (header[2] & 0xFF);
                    type = header[3] & 0xFF;
                    flags = header[4] & 0xFF;
                    streamId = ((header[5] & 0x7F) << 24) | ((header[6] & 0xFF) << 16)
                            | ((header[7] & 0xFF) << 8) | (header[8] & 0xFF);
                    payloadRead = 0;
                    payload = null;
                    if (keepsPayload(type)) {
                        if (length > MAX_KEPT_PAYLOAD) {
                            throw new IOException("frame too large to parse: " + length);
                        }
                        payload = new byte[length];
                    }
                } else {
                    int n = Math.min(length - payloadRead, end - i);
                    if (payload != null) {
                        System.arraycopy(data, i, payload, payloadRead, n);
                    }
                    payloadRead += n;
                    i += n;
                }
                if (payloadRead == length) {
                    headerRead = 0;
                    onFrame(type, flags, streamId, length, payload);
                }
            }
        }
    }

    /**
     * Follows HTTP/1.x requests: request line and headers line by line, then the body by
     * Content-Length or chunks, then the next request. After an Upgrade request the connection
     * speaks another protocol and is no longer read.
     */
    private final class Http1RequestParser {
        private static final int REQUEST_LINE_STATE = 0;
        private static final int HEADER = 1;
        private static final int BODY = 2;
        private static final int CHUNK_SIZE = 3;
        private static final int CHUNK_DATA = 4;
        private static final int CHUNK_END = 5;
        private static final int TRAILER = 6;
        private static final int DONE = 7;

        private int state = REQUEST_LINE_STATE;
        private final StringBuilder line = new StringBuilder();
        private int headerBytes;
        private long remaining;
        private String tag;
        private boolean chunked;
        private boolean upgrade;

        void feed(byte[] data, int offset, int end) {
            int i = offset;
            while (i < end && state != DONE) {
                if (state == BODY || state == CHUNK_DATA) {
                    int n = (int) Math.min(remaining, end - i);
                    remaining -= n;
                    i += n;
                    if (remaining == 0) {
                        state = (state == BODY) ? REQUEST_LINE_STATE : CHUNK_END;
                    }
                    continue;
                }
                byte b = data[i++];
                if (b != '\n') {
                    if (++headerBytes > MAX_HEADER_BYTES) {
                        fail("header block too large");
                        return;
                    }
                    line.append((char) (b & 0xFF));
                    continue;
                }
                int len = line.length();
                if (len > 0 && line.charAt(len - 1) == '\r') {
                    line.setLength(len - 1);
                }
                String text = line.toString();
                line.setLength(0);
                onLine(text);
            }
        }

        private void onLine(String text) {
            // Only header and trailer lines add up to a block.
            if (state != HEADER && state != TRAILER) {
                headerBytes = 0;
            }
            switch (state) {
                case REQUEST_LINE_STATE:
                    // Empty lines between requests are allowed and skipped.
                    if (REQUEST_LINE.matcher(text).matches()) {
                        tag = null;
                        remaining = 0L;
                        chunked = false;
                        upgrade = false;
                        state = HEADER;
                    } else if (!text.isEmpty()) {
                        fail("not a request line: " + text);
                    }
                    break;
                case HEADER:
                    if (text.isEmpty()) {
                        endHeaders();
                    } else {
                        onHeader(text);
                    }
                    break;
                case CHUNK_SIZE:
                    int semicolon = text.indexOf(';');
                    String size = (semicolon >= 0 ? text.substring(0, semicolon) : text).trim();
                    try {
                        remaining = Long.parseLong(size, 16);
                    } catch (NumberFormatException e) {
                        // The request was reported already; only the following ones are lost.
                        state = DONE;
                        ApmLog.w(LOG_TAG, "request parse stopped: bad chunk size " + text);
                        break;
                    }
                    state = remaining > 0 ? CHUNK_DATA : TRAILER;
                    break;
                case CHUNK_END:
                    state = CHUNK_SIZE;
                    break;
                case TRAILER:
                    if (text.isEmpty()) {
                        state = REQUEST_LINE_STATE;
                        headerBytes = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        private void onHeader(String text) {
            int colon = text.indexOf(':');
            if (colon <= 0) {
                return;
            }
            String name = text.substring(0, colon).trim();
            String value = text.substring(colon + 1).trim();
            if (name.equalsIgnoreCase(CrossProcessUtil.APM_ID_HEADER)) {
                tag = value;
            } else if (name.equalsIgnoreCase("Content-Length")) {
                try {
                    remaining = Long.parseLong(value);
                } catch (NumberFormatException e) {
                    fail("bad Content-Length: " + value);
                }
            } else if (name.equalsIgnoreCase("Transfer-Encoding")) {
                chunked = value.toLowerCase(Locale.US).contains("chunked");
            } else if (name.equalsIgnoreCase("Upgrade")) {
                upgrade = true;
            }
        }

        private void endHeaders() {
            headerBytes = 0;
            notifyRequest(tag, HTTP1_REQUEST_ID);
            if (upgrade) {
                state = DONE;
            } else if (chunked) {
                state = CHUNK_SIZE;
            } else if (remaining > 0) {
                state = BODY;
            } else {
                state = REQUEST_LINE_STATE;
            }
        }

        /**
         * The request cannot be followed: its tag is reported as an error and the rest of what is
         * written is not read.
         */
        private void fail(String reason) {
            state = DONE;
            ApmLog.w(LOG_TAG, "request parse stopped: " + reason);
            notifyTag(TAG_ERROR, HTTP1_REQUEST_ID);
        }
    }
}
