// Compile-time stand-in for the SSLParametersImpl of the old conscrypt bundled in Android API
// 19-26 (com.android.org.conscrypt; public there, package-private in the android-all jar compiled
// against). Written from WsSSLSocketFactory's use of it; the device brings the real class.
// Compiled, removed from the classes before tests, never packaged.
package com.android.org.conscrypt;

/**
 * SSL settings of one socket. WsSSLSocketFactory finds the platform's instance by this type in a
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
