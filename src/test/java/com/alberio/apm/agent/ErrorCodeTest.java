/*
 * Tests how exceptions map to numeric error codes in two ways. One test runs a table of expected
 * codes and throwables through NetworkErrorCodes.toErrorCode. The other makes a real request whose
 * body is abandoned partway through the read, then checks the HTTP record the SDK writes for it.
 */
package com.alberio.apm.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alberio.apm.agent.impl.instrumentation.WsURLConnectionInstrumentation;
import com.alberio.apm.agent.impl.instrumentation.io.WsCountingInputStream;
import com.alberio.apm.agent.impl.utils.NetworkErrorCodes;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

/** Error codes: NetworkErrorCodes.toErrorCode, and the 905 a record gets for a body left unread. */
@RunWith(RobolectricTestRunner.class)
public class ErrorCodeTest {

    @Test
    public void exceptionsMapToTheirCodes() {
        // Each row pairs the expected code with a throwable, and the mapping goes by message text
        // as well as by type. An IOException naming UnknownHostException gets 901, and one naming
        // ConnectException gets 902. The message "proxy failed: 918" gets 918, and a reset
        // SocketException gets 411. The message "timeout: 200", unlisted types and null all fall
        // to -1.
        Object[][] cases = {
                {901, new UnknownHostException("nowhere.invalid")},
                {901, new IOException("invoke method error because java.net.UnknownHostException: x")},
                {902, new ConnectException("Connection refused")},
                {902, new NoRouteToHostException("no route")},
                {902, new IOException("invoke method error because java.net.ConnectException: refused")},
                {903, new SocketTimeoutException("Read timed out")},
                {903, new ConnectTimeoutException("connect timed out")},
                {904, new ClientProtocolException("bad")},
                {904, new MalformedURLException("no protocol")},
                {907, new SSLHandshakeException("handshake")},
                {905, new WsCountingInputStream.ReadAbortException("closed early")},
                {411, new SocketException("recvfrom failed: ECONNRESET (Connection reset by peer)")},
                {918, new IOException("proxy failed: 918")},
                {-1, new IOException("timeout: 200")},
                {-1, new FileNotFoundException("http://127.0.0.1/missing")},
                {-1, new EOFException("end")},
                {-1, new IllegalStateException("state")},
                {-1, null},
        };
        for (Object[] c : cases) {
            // String.valueOf names the failing row in the assertion message, and it prints "null"
            // for the null case instead of throwing.
            assertEquals(String.valueOf(c[1]), c[0], NetworkErrorCodes.toErrorCode((Throwable) c[1]));
        }
    }

    @Test
    public void bodyLeftUnreadAtDisconnectIsRecordedAs905() throws Exception {
        HttpTarget.startApm(HttpTarget.CONFIG);
        String url = HttpTarget.url("/codes/slow");
        HttpURLConnection conn = (HttpURLConnection) WsURLConnectionInstrumentation.openConnection(new URL(url));
        InputStream in = conn.getInputStream();
        // The /slow handler sends its first five bytes and waits 150 ms before the rest. After
        // this one-byte read, the disconnect below leaves the remaining body unread, and the
        // record must report that as 905 in its code field.
        assertEquals('s', in.read());
        conn.disconnect();

        String[] record = HttpTarget.awaitRecord(url, 5);
        assertNotNull("no HTTP record for " + url + " in " + HttpTarget.records(), record);
        assertEquals("905", record[1]);
    }
}
