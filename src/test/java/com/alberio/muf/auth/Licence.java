package com.alberio.muf.auth;

import android.content.Context;

import com.alberio.muf.MUFEngine;
import com.alberio.muf.MUFKit;
import com.alberio.muf.server.auth.AuthResult;

/**
 * Test code only: where a test begins behind the licence check. It registers the kit and hands
 * MUF the accepting AuthResult that the check would give a licensed app, before any app key is set.
 */
public final class Licence {

    private Licence() {
    }

    public static void accept(Context context, Class<? extends MUFKit> kit) throws Exception {
        MUFEngine.registKit(context, kit);
        MufEngine.applyConfig(AuthResult.parse("{\"code\":0,\"md5\":\"test\",\"configuration\":{\"kitList\":[{\"name\":\""
                + kit.getSimpleName() + "\",\"code\":0}]}}"));
    }
}
