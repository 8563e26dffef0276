package com.alberio.muf.crashcatch;

/**
 * 采集异常回调接口，启动器将异常信息通过这个回调接口告知宿主应用。
 */
@SuppressWarnings("unused")
public interface CrashListener {

    /**
     * 返回Java端的异常信息。
     *
     * @param thread Java异常代码执行的线程
     * @param ex     java异常信息实体
     */
    void onUncaughtException(Thread thread, Throwable ex);

    /**
     * 提供C/C++端异常的日志串信息。
     *
     * @param msg 日志信息
     */
    void onNativeCrash(String msg);

    /**
     * Receives each message passed to CrashHandler.log while this listener is registered.
     */
    void onLog(String msg);
}
