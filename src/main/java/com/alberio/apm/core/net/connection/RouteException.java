package com.alberio.apm.core.net.connection;

import java.io.IOException;

/**
 * A failure to open a connection on a route. firstException is the first failure, lastException
 * the latest one.
 */
public final class RouteException extends RuntimeException {

    public final IOException firstException;

    public IOException lastException;

    public RouteException(IOException cause) {
        super(cause);
        this.firstException = cause;
        this.lastException = cause;
    }
}
