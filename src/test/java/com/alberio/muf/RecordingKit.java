package com.alberio.muf;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test kit: records what MUF calls back (auth results, messages, report ends). Peer is a second
 * kit with its own simple name, for messages between kits.
 */
public class RecordingKit extends MUFKit {

    public final LinkedBlockingQueue<Object[]> auths = new LinkedBlockingQueue<>();
    public final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
    public final List<HashMap<String, Object>> reportEnds = new CopyOnWriteArrayList<>();

    protected RecordingKit(Context context, MUFKitConfig config) {
        super(context, config);
    }

    @Override
    protected void onAuthResponse(Boolean res, int retCode, String reason, String ecode, String ecodeTime,
                                  long customId, String customInfo) {
        auths.add(new Object[]{res, retCode, reason, ecode, ecodeTime});
    }

    @Override
    protected void recvMsg(String message) {
        messages.add(message);
    }

    @Override
    public void onReportEnd(int code, HashMap<String, Object> hashMap) {
        hashMap.put("code", code);
        reportEnds.add(hashMap);
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    /** KitBase.report(map) is protected: a kit reports its own files through it. */
    public void reportMap(HashMap<String, Object> map) {
        report(map);
    }

    /** Waits for the report end of the file whose name contains the text. */
    public HashMap<String, Object> awaitReportEnd(String fileNameContains, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            for (HashMap<String, Object> e : reportEnds) {
                if (String.valueOf(e.get("filePath")).contains(fileNameContains)) {
                    return e;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    public static class Peer extends RecordingKit {
        protected Peer(Context context, MUFKitConfig config) {
            super(context, config);
        }
    }
}
