/*
 * Base for sendable bodies: content() is the text written, and attempt counts retries.
 */
package com.alberio.apm.core.http;

/**
 * Request抽象类
 */
public abstract class RequestBody2 {

    protected int attempt;

    /**
     * 内容
     */
    public abstract String content();
}
