package com.alberio.apm.core.n.a;

public abstract class NamedRunnable implements Runnable {
    protected final String name;

    /**
     * The name is formatted once here, so later changes to args do not affect it.
     */
    public NamedRunnable(String format, Object... args) {
        this.name = Util.format(format, args);
    }

    // Runs execute() under this runnable's name, then restores the thread's previous name
    @Override
    public void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(this.name);

        try {
            this.execute();
        } finally {
            Thread.currentThread().setName(oldName);
        }
    }

    protected abstract void execute();
}
