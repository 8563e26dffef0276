/*
 * Wraps one string in a final field, here the debug directory path.
 */
package com.alberio.apm.core.loader;

public final class StringHolder {
    public final String value;
    public StringHolder(String s) {
        this.value = s;
    }
}
