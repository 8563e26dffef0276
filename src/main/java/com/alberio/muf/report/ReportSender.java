package com.alberio.muf.report;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alberio.muf.MUFKit;
import com.alberio.muf.Utils;
import com.alberio.muf.auth.MufEngine;
import com.alberio.muf.auth.PathManager;
import com.alberio.muf.exception.KitNotRegisterException;
import com.alberio.muf.exception.ParameterException;
import com.alberio.muf.logging.MUFLog2;
import com.alberio.muf.network.HttpRequest2;
import com.alberio.muf.network.HttpResponse2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent queue of report files waiting to be uploaded.
 */
abstract class ReportSender {

    private int updateCount = 0;
    // number of update() calls between send attempts
    int sendInterval = 5;
    // failed attempts after which a file is dropped, 0 means retry forever
    int maxRetries = 5;

    boolean sending = false;
    List<String> queue;

    public synchronized void update() {
        updateCount++;
        if (updateCount % sendInterval != 0) {
            return;
        }

        try {
            trySendNext();
        } catch (Exception e) {
            e.printStackTrace();
            sending = false;
        }
    }

    abstract void save();

    void trySendNext() throws Exception {
        Context context = MufEngine.getContext();
        if (context == null) return;

        if (!Utils.canTryConnection(context)) {
            try {
                InetAddress.getByName("www.baidu.com");
            } catch (UnknownHostException e) {
                return;
            }
        }

        synchronized (ReportSender.this) {
            if (!sending && queue.size() > 0) {
                // skip sending once a crash has been flagged
                if (MufEngine.isCrashed.get()) {
                    return;
                }

                sending = true;
                String removed = queue.get(0);
                if (TextUtils.isEmpty(removed)) {
                    dequeue();
                    return;
                }

                ReportItem item = ReportItem.fromJson(removed);
                if (item == null) {
                    dequeue();
                    return;
                }

                sendReport(context, item);
            }
        }
    }

    public String getExtension(String file) {
        String[] split = file.split("\\.");
        return split[split.length - 1];
    }

    private static String parseTimestamp(String timestamp) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss.SSS", Locale.CHINA);
        Date result = sdf.parse(timestamp);
        return String.valueOf(result != null ? result.getTime() : 0L);
    }

    private boolean isKnownType(String type) {
        return "muf-debug".contentEquals(type)
                || "muf-crash".contentEquals(type)
                || "muf-crash-v2".contentEquals(type)
                || "muf-access".contentEquals(type)
                || "muf-start".contentEquals(type);
    }

    public boolean addReport(String url, String filePath, String type, String kitName, String libName, boolean isNdk, boolean ignoreJavaCrash, long timestamp, JSONObject data, String kitClass) {
        if (data == null) {
            data = new JSONObject();
        }

        try {
            data.put("type", type);
            if (!TextUtils.isEmpty(kitName)) { data.put("kitName", kitName); }
            if (!TextUtils.isEmpty(libName)) { data.put("libName", libName); }
            data.put("isNdk", isNdk);
            data.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return addReportFile(url, filePath, ignoreJavaCrash, data, kitName, kitClass);
    }

    public boolean addReportFile(String url, String filePath, boolean deleteFile, JSONObject data, String kitName, String kitClass) {
        if (TextUtils.isEmpty(url)) {
            MUFLog2.logErrorWithTag("MUF.Report", "report url is empty.");
            return false;
        }
        if (TextUtils.isEmpty(filePath)) {
            MUFLog2.logErrorWithTag("MUF.Report", "filePath is empty.");
            return false;
        }
        File reportFile = new File(filePath);
        if (!(reportFile.exists() && reportFile.isFile())) {
            MUFLog2.logErrorWithTag("MUF.Report", kitClass + " file not exist");
            return false;
        }

        try {

            MUFLog2.logInDebug("MUF.Report", kitClass + " length " + reportFile.length() + " " + ZIPFILE_SIZE);

            return splitAndEnqueue(url, filePath, data, reportFile, kitName, kitClass);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            save();

            MUFLog2.logDebug("MUF.Report", kitClass + " add report end");
            if (deleteFile) {
                MufEngine.addToDelete(filePath, kitClass);
            }
        }
    }

    private final static int ZIPFILE_SIZE = 10 * 1024 * 1024;

    /**
     * 将大文件分割成小文件进行上报
     * @param url   上报的地址
     * @param filePath  逻辑原文件路径
     * @param data  上报的额外数据
     * @param reportFile    待上报的文件
     * @param kitName   Kit名称
     * @param kitClass  上报标识
     * @return 是否成功加入上报队列
     */
    private boolean splitAndEnqueue(String url, String filePath, JSONObject data, File reportFile, String kitName, String kitClass) {
        FileInputStream in = null;
        byte[] buf = new byte[ZIPFILE_SIZE];
        int len;
        int total = (int) (reportFile.length()/ZIPFILE_SIZE) + 1;
        int seq = 1;
        long curr = System.currentTimeMillis();
        ArrayList<String> logs = new ArrayList<>();


        try {
            in = new FileInputStream(filePath);
            String type = data.optString("type");
            logs.add("url : " + url);
            logs.add("filePath : " + filePath);
            if (data.has("kitName")) {
                logs.add("kitName : " + data.optString("kitName"));
                logs.add("libName : " + data.optString("libName"));
            }
            while ((len = in.read(buf)) != -1) {
                if (seq > total) break;
                synchronized (ReportSender.class) {
                    try {
                        String zip = getReportDir() + reportFile.getName() + curr + "_" + seq +".gz";
                        Utils.createFile(zip);
                        logs.add("gzip : " + zip);

                        FileOutputStream fos = new FileOutputStream(zip);

                        GZIPOutputStream gzos = null;
                        try {
                            gzos = new GZIPOutputStream(fos);
                            gzos.write(buf, 0, len);
                            gzos.close();
                            fos.close();
                        } finally {
                            Utils.safeClose(gzos);
                            Utils.safeClose(fos);
                        }

                        ReportItem item = new ReportItem(url, zip, data, kitName, kitClass);
                        if ("muf-debug".contentEquals(type) || "muf-access".contentEquals(type)) {
                            item.put("total", total);
                            item.put("index", seq);
                        }
                        if (!data.has("timestamp") && "muf-debug".contentEquals(type)) { // 上报的日志
                            addTimestamp(item, type, filePath);
                        }
                        queue.add(item.toJson().toString());

                        MUFLog2.logDebug("MUF.Report", kitClass + " add report success " + zip, logs);
                        seq++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }

                }
            }

            return true;
        } catch (Throwable t) {
            logs.add("exception : " + t.getMessage());
            MUFLog2.logErrorListWithTag("MUF.Report", kitClass + " add report error", logs);
            MUFLog2.logErrorStackTrace(t);
        } finally {
            Utils.safeClose(in);
        }
        return false;
    }

    private static void addTimestamp(ReportItem item, String type, String id) {
        if ("muf-debug".equals(type)) {
            String timestamp = String.valueOf(MufEngine.getStartTime());

            int index;
            if ((index = id.lastIndexOf("/")) >= 0) {
                String filename = id.substring(index + 1);

                try {
                    timestamp = parseTimestamp(filename.substring(0, 21));
                } catch (Exception e) {
                    timestamp = String.valueOf(MufEngine.getStartTime());
                }
            }

            item.put("timestamp", timestamp);
        }
    }

    /**
     * 上传队列中的一个上报文件
     * @param context  context
     * @param details  需要上报的事件
     */
    protected void sendReport(Context context, @NonNull final ReportItem details) throws KitNotRegisterException, ParameterException {
        MUFLog2.logInfoWithTag("MUF.Report", details.id + " onReport file " + details.filePath);

        if (TextUtils.isEmpty(details.filePath)) {
            dequeue();
            return;
        }
        File reportFile = new File(details.filePath);
        if (!(reportFile.exists() && reportFile.isFile())) {
            MUFLog2.logDebug("MUF.Report", details.id + " file not exist " + details.filePath);
            dequeue();
            return;
        }

        Map<String, Object> paramMap = toParamMap(details.data);
        paramMap.put(reportFile.getName(), reportFile);
        String uri = buildUrl(details.url, paramMap, details.id);

        HttpRequest2 request = HttpRequest2.createMultiForm(context, HttpRequest2.HttpMethod.POST, uri, new HttpResponse2.ResponseCallback() {
            @Override
            public void onSuccess(int code, HttpResponse2 response) {
                try {
                    notifyKit(code, details);
                    final String result = response.getString();

                    ArrayList<String> logs = new ArrayList<String>() {{
                        add("KitName : " + details.kit);
                        add("file : " + details.filePath);
                        add("code : " + code);
                        add("result " + result);
                    }};
                    MUFLog2.logDebug("MUF.Report", details.id + " report success" + details.filePath, logs);
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    // we need to mark this file as delete
                    synchronized (ReportSender.this) {
                        MufEngine.addToDelete(details.filePath, details.id);
                        ReportSender.this.dequeue();
                        ReportSender.this.sending = false;
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                ArrayList<String> logs = new ArrayList<String>() {{
                    add("KitName : " + details.kit);
                    add("file : " + details.filePath);
                    add("code : " + code);
                    add("message : " + message);
                }};
                MUFLog2.logErrorListWithTag("MUF.Report", details.id + " report file error", logs);
                synchronized (ReportSender.this) {
                    if (ReportSender.this.handleFailure()) {
                        notifyKit(code, details);
                    }

                    ReportSender.this.sending = false;
                }
            }
        }, paramMap);
        request.setConnectTimeout(5 * 1000);
        request.setReadTimeout(5 * 1000);
        request.setNoProxy(true);
        request.setHeaders(getHeaders());
        request.execute();
    }

    private Map<String, String> getHeaders() {
        Map<String, String> map = new HashMap<>(3);
        map.put("Content-type", "multipart/form-data; boundary=00content0boundary00");
        map.put("Accept-Encoding", "gzip, deflate");
        map.put("Connection", "close");

        return map;
    }

    private Map<String, Object> toParamMap(JSONObject jsonObject) {
        Map<String, Object> result = new HashMap<>(16);
        if (jsonObject == null) return result;
        Iterator iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            try {
                Object object = jsonObject.get(key);
                if (object instanceof String) {
                    String value = (String) object;
                    if (value.contains("\n") || value.contains("\t")) {
                        value = value.replaceAll("\r\n", "\u0002")
                                .replaceAll("\n", "\u0002")
                                .replaceAll("\r", "\u0002")
                                .replaceAll("\t", "    ");
                    }
                    result.put(key, value);
                } else {
                    result.put(key, object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private String buildUrl(@NonNull String server, @NonNull Map<String, Object> params, String kitName) {
        List<String> list = new ArrayList<>();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value == null) continue;
            list.add(key + " " + value.toString());
        }
        MUFLog2.logInDebug("MUF.Report", kitName + " report item", list);

        return server;
    }

    private void notifyKit(int code, ReportItem item) {
        if (code != 200) {
            MUFLog2.logErrorWithTag("MUF.Report", item.id + " onReportEnd " + item.kit + " " + code);
        }

        if (TextUtils.isEmpty(item.kit)) {
            return;
        }

        MUFKit kit = MufEngine.getKit(item.kit);
        if (kit != null) {
            kit.onReportEnd(code, item.toKitMap());
        } else {
            MUFLog2.logErrorWithTag("MUF.Report", item.id + " onReportEnd error, getKit null.");
        }
    }

    private void dequeue() {
        synchronized (ReportSender.this) {
            if (queue.size() > 0) {
                String removed = queue.remove(0);
                try {
                    ReportItem item = ReportItem.fromJson(removed);
                    MUFLog2.logDebug("MUF.Report", (item != null ? item.id : null) + " queue remove " + removed);
                } catch (JSONException e) {
                    MUFLog2.logErrorStackTrace(e);
                }
                save();
            }
            sending = false;
        }
    }

    private boolean handleFailure() {
        boolean ignoreFile = false;
        synchronized (ReportSender.this) {
            if (queue.size() > 0) {
                String str = queue.get(0);
                if (TextUtils.isEmpty(str)) {
                    queue.remove(0);
                    ignoreFile = true;
                } else {
                    queue.remove(0);
                    try {
                        ReportItem item = ReportItem.fromJson(str);
                        if (item == null) {
                            return true;
                        }

                        item.count++;

                        if (maxRetries > 0) {
                            if (item.count < maxRetries) {
                                queue.add(item.toJson().toString());
                            } else {
                                MufEngine.addToDelete(item.filePath, item.id);
                                ignoreFile = true;
                            }
                        } else {
                            queue.add(item.toJson().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        save();
                    }
                }
            }
            save();
        }
        return ignoreFile;
    }


    private String getReportDir() {
        String dir = PathManager.getBaseDirSlash() + "/report/";
        File file = new File(dir);

        if (!file.exists()) {
            if (!file.mkdirs()) {
                MUFLog2.logErrorWithTag("MUF.Report", "mkdirs fail : " + file.getAbsolutePath());
            }
        }

        return dir.replaceAll("//", "/");
    }
}
