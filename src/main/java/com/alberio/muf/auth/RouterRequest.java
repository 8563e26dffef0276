/*
 * Carries one message from a sender to a routed kit: built by the router, configured with the
 * chained setters, then sent with send. Delivery runs on the route's executor for this sender,
 * calls the kit's recvMsg and reports through the optional callback. A missing route or an
 * unregistered kit goes to onError.
 */
package com.alberio.muf.auth;

import android.support.annotation.NonNull;

import com.alberio.muf.MUFEngine;
import com.alberio.muf.MUFKit;

import java.util.concurrent.ExecutorService;

/**
 * 路由请求
 */
final class RouterRequest {

    /**
     * 发送方
     */
    private String url;

    /**
     * 接收方
     */
    private String path;

    /**
     * 请求内容
     */
    private String message;

    /**
     * Null when the receiver had no registered route.
     */
    private KitRoute route;

    private SendCallback callback;


    RouterRequest(@NonNull String sender, @NonNull String receive, KitRoute route) {
        this.url = sender;
        this.path = receive;
        this.route = route;
    }

    final RouterRequest setMessage(String message) {
        this.message = message;
        return this;
    }

    final RouterRequest setCallback(SendCallback callback) {
        this.callback = callback;
        return this;
    }


    /**
     * Returns immediately. The kit is looked up through MUFEngine.getKit by the route's class at
     * send time, and its recvMsg runs later on the sender's executor.
     */
    final void send() {
        if (route != null) {
            final MUFKit kit = MUFEngine.getKit(route.getKitClass());
            if (kit != null) {
                ExecutorService service = route.getThreadPool(url);
                // The message and callback fields are read when the task runs, not when send is
                // called.
                service.execute(new Runnable() {
                    @Override
                    public void run() {
                        kit.recvMsg(message);
                        if (callback != null) {
                            callback.onSuccess("send success");
                        } else {
                            sendError();
                        }

                    }
                });

            } else {
                sendError();
            }
        } else {
            sendError();
        }
    }

    private void sendError() {
        if (callback != null) {
            callback.onError("send error: No target found");
        }
    }

    interface SendCallback {
        void onSuccess(String info);

        void onError(String error);
    }

}
