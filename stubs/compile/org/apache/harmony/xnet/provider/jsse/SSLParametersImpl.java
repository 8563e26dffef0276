// Compile-time stand-in for the SSLParametersImpl of the Harmony JSSE provider of Android below
// API 19 (org.apache.harmony.xnet.provider.jsse; not in the android-all jar compiled against).
// Written from WsSSLSocketFactory14's use of it; the device brings the real class.
// Compiled, removed from the classes before tests, never packaged.
package org.apache.harmony.xnet.provider.jsse;

/**
 * SSL settings of one socket. WsSSLSocketFactory14 finds the platform's instance by this type in a
 * socket factory's fields, or takes the default through getDefault(), and gives each socket a
 * copy made by clone(); both are reached by reflection.
 */
public class SSLParametersImpl implements Cloneable {

    static SSLParametersImpl getDefault() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }

    @Override
    protected Object clone() {
        throw new UnsupportedOperationException("compile-time stand-in");
    }
}
