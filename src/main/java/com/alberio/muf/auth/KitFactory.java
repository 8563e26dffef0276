package com.alberio.muf.auth;

import android.content.Context;

import com.alberio.muf.MUFKit;
import com.alberio.muf.MUFKitConfig;
import com.alberio.muf.logging.MUFLog2;

import java.lang.reflect.Constructor;

/**
 * Builds kits through their (Context, config) constructor, which may be private.
 */
final class KitFactory {

    private KitFactory() {
    }

    /**
     * Uses the first two-argument constructor that takes the context and accepts the config (any
     * config type for null). Returns null when there is none or it throws.
     */
    static MUFKit createKit(Context context, Class<? extends MUFKit> kitClass, MUFKitConfig kitConfig) {
        try {
            for (Constructor<?> constructor : kitClass.getDeclaredConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                if (types.length != 2 || !types[0].isAssignableFrom(context.getClass())
                        || !MUFKitConfig.class.isAssignableFrom(types[1])) {
                    continue;
                }
                if (kitConfig != null && !types[1].isInstance(kitConfig)) {
                    continue;
                }
                constructor.setAccessible(true);
                return (MUFKit) constructor.newInstance(context, kitConfig);
            }
            MUFLog2.logError("createKit error, no (Context, MUFKitConfig) constructor in " + kitClass.getName());
        } catch (Throwable e) {
            MUFLog2.logError("createKit error, " + kitClass.getName());
            MUFLog2.logErrorStackTrace(e);
        }
        return null;
    }
}
