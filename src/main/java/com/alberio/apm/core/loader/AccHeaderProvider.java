/*
 * Builds the extra headers for a request: a map holding one header whose value is the device uuid
 * from ApmCore, or null when the URL is empty.
 */
package com.alberio.apm.core.loader;

import android.text.TextUtils;

import com.alberio.apm.core.config.ApmCore;

import java.util.HashMap;
import java.util.Map;

public final class AccHeaderProvider {
    public static final String HEADER_NAME =
            new String(new byte[]{88, 45, 77, 65, 65, 45, 68, 105, 115, 112, 108, 97, 121, 45, 73, 68});

    public static Map<String, String> buildHeaders(String url) {
        if (TextUtils.isEmpty(url))
            return null;

        Map<String, String> extraHeaders = new HashMap<>(3);
        extraHeaders.put(HEADER_NAME, ApmCore.getInstance().getDeviceInfo().uuid);

        return extraHeaders;
    }
}
