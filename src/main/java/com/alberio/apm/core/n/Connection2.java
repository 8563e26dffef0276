package com.alberio.apm.core.n;

/**
 * The connection a chain carries once the connect step has opened one.
 */
public interface Connection2 {
}
