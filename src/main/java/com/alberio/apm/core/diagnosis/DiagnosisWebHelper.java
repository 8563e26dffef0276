/*
 * Runs a network diagnosis in a web view and reports each stage to the page. start() passes the
 * built-in listener to the shared DiagnosisManager2, and each listener callback posts a numbered
 * message to uiHandler on the main looper. dispatchMessage then either calls the matching
 * javascript: URL on the page at once or, while pageLoaded is false, appends the code to
 * pendingEvents. Each web client posts code 206 when a page finishes, and flushPendingEvents then
 * replays the queue in order through handleEvent. The fields result, healthy and pingWarning are
 * shared between the listener and both dispatch paths, and they decide which scripts run and what
 * text they carry. The page calls back through the javascript methods to show the report, run
 * again, open settings, cancel or copy the result.
 */
package com.alberio.apm.core.diagnosis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alberio.apm.core.ApmLog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * Javascript bridge and HTML report driver for network diagnostics.
 * It shows the progress of a diagnosis in a web view and loads the report detail page.
 *
 * The built-in DiagnosisListener turns diagnosis callbacks into handler messages, which
 * are forwarded to the page as javascript calls, or queued until the page has loaded.
 */
public final class DiagnosisWebHelper {

    /**
     * Message codes carried by uiHandler: 206 is the value both web clients post from
     * onPageFinished, and the 300–314 codes are posted by the listener for each diagnosis stage
     * and outcome.
     */
    private final static int MSG_PAGE_FINISHED = 206;
    private final static int MSG_SDK_START = 300;
    private final static int MSG_RESERVED_301 = 301;
    private final static int MSG_PRE_DETECT_START = 302;
    private final static int MSG_PRE_DETECT_FAILED = 303;
    private final static int MSG_NET_DETECT_START = 304;
    private final static int MSG_NET_DETECT_FAILED = 305;
    private final static int MSG_PING_DETECT_START = 306;
    private final static int MSG_PING_DETECT_FAILED = 307;
    private final static int MSG_PING_DETECT_WARNING = 308;
    private final static int MSG_PING_DETECT_END = 309;
    private final static int MSG_DOWNLOAD_PROBE_START = 310;
    private final static int MSG_DOWNLOAD_PROBE_END = 311;
    private final static int MSG_DOWNLOAD_PROBE_FAILED = 312;
    private final static int MSG_DOWNLOAD_PROBE_WARNING = 313;
    private final static int MSG_DETECT_SUCCESS = 314;

    /**
     * Appended after the highlighted failed-site count in the PROBE text built by
     * getDetectMessage.
     */
    private final static String WARNING_SUFFIX = "个站点探测异常，请查看报告详情。";

    /**
     * Events replayed to the page once it has finished loading.
     */
    final LinkedList<Integer> pendingEvents = new LinkedList<>();

    /**
     * Used for the clipboard, toasts, the settings intent and, in cancel, finishing the screen,
     * where it is cast to Activity.
     */
    private final Context context;
    final WebView webView;

    /**
     * The flag to record whether the page is loaded.
     */
    boolean pageLoaded = false;

    /**
     * Cleared when a detection step fails.
     */
    boolean healthy = true;

    /**
     * The flag to record whether the ping has warnings.
     * It selects the script called when the download probe ends.
     */
    boolean pingWarning = false;

    /**
     * Hold the most recent result for display which might not be success.
     */
    DiagnosisResult result;

    /**
     * To help build the report detail html template.
     */
    ReportHtmlBuilder reportBuilder;

    /**
     * Handler on the main looper that receives the diagnosis messages.
     */
    DiagnosisHandler uiHandler;

    /**
     * The core manager for provide a manual diagnostics.
     */
    public DiagnosisManager2 manager;

    /**
     * Initialize the class with the given args to start a diagnosis process.
     * The class can handle the messages in the cases:
     *  1. The page is not loaded;
     *  2. The page is already loaded.
     *
     * @param context the context, expected to be an Activity.
     * @param webView a web view to show the diagnosis progress and a report.
     */
    public DiagnosisWebHelper(Context context, WebView webView) {
        // The shared manager instance is fetched first; webView must be assigned before
        // initWebView runs, because initWebView configures this.webView and installs clients that
        // reach back into this helper.
        manager = DiagnosisManager2.InstanceHolder.get();
        this.webView = webView;
        this.context = context;
        reportBuilder = new ReportHtmlBuilder(context);
        initWebView();
    }

    /**
     * Configures the web view, its client, the javascript bridge and the message handler.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void initWebView() {
        //step1 init web view settings
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setAppCacheEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK serves any cached copy, even an expired one, before going to the
        // network.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);
        // JavaScript must be on: every progress update reaches the page as a javascript: URL, and
        // the page calls back through the bridge registered below.
        webSettings.setJavaScriptEnabled(true);
        //step2 init web client,set web client for webview
        WebViewClient webClient;
        // The WebResourceRequest overload of shouldOverrideUrlLoading exists only from API 24 (N),
        // so older devices get the client that overrides the String variant; both post code 206
        // and set pageLoaded when a page finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            webClient = new DiagnosisWebClientApi24(this);
        } else {
            webClient = new DiagnosisWebClientLegacy(this);
        }
        // Each client keeps navigation in this view by loading the URL itself and returning true.
        this.webView.setWebViewClient(webClient);
        //step3 init js
        this.webView.addJavascriptInterface(this, "webViewHelper");
        //step4 init diagnosis handler
        this.uiHandler = new DiagnosisHandler(Looper.getMainLooper(), this);
        return;
    }

    /**
     * Return the diagnosis detection listener for callbacks.
     *
     * @return the built-in detection listener.
     */
    private DiagnosisListener getListener() {
        // Returns the same anonymous listener instance that start and reDetect pass to the
        // manager.
        return this.listener;
    }

    /**
     * Called from onFinish to keep the final result for the report and copy actions.
     */
    private void setResult(DiagnosisResult result) {
        this.result = result;
    }

    /**
     * Start a manual diagnosis.
     * @return the value returned by the manager.
     */
    public final boolean start() {
        // Passes the built-in listener, so progress flows to uiHandler; the boolean comes straight
        // from runManualDiagnosis and is not checked here.
        return manager.runManualDiagnosis(listener);
    }

    /**
     * Stop the diagnosis.
     */
    private void stopDetection() {
        // Only asks the manager to cancel; page state and queued events are left as they are.
        manager.cancelDiagnosis();
    }

    /**
     * Load report detail html to the web view when the diagnosis is finished.
     * js call this method when it has finished.
     */
    @JavascriptInterface
    public final void reportToShowInHtml() {
        // Bridge methods are invoked on a WebView background thread, so the WebView work is posted
        // to uiHandler's main looper; with no handler the call does nothing.
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The builder reads result when the runnable runs, which is the last value
                    // stored by dispatchResult or onFinish and may describe a failed run.
                    reportBuilder.result = result;
                    String html = reportBuilder.getReportDetailHtml();
                    // Replaces the progress page with the report; the asset base URL lets relative
                    // references in the generated HTML resolve against the app's assets.
                    webView.loadDataWithBaseURL("file:///android_asset/report_detail.html", html,
                            "text/html", "UTF-8", null);
                }
            });
        }
    }

    /**
     * js call this method to re-detect
     */
    @JavascriptInterface
    public final void reDetect() {
        // Resetting pageLoaded makes every message of the new run queue until the reloaded page
        // posts 206; healthy and pingWarning return to their start values so the earlier run
        // cannot suppress showSuccess or select the ping-warning end script.
        pageLoaded = false;
        healthy = true;
        pingWarning = false;
        if(uiHandler != null) {
            // Drops messages still waiting from the earlier run so they cannot reach the new page;
            // a null token matches every callback and message.
            uiHandler.removeCallbacksAndMessages(null);
        }
        // The new run's onStart posts code 300, which loads the detection page again.
        manager.runManualDiagnosis(listener);
        return;
    }

    /**
     * js call this method to open settings
     */
    @JavascriptInterface
    public final void openSetting() {
        // Opens the system settings screen; with a null context nothing happens.
        if(context != null) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            context.startActivity(intent);
        }
        return;
    }

    @JavascriptInterface
    public final void cancel() {
        ApmLog.d("[WSDIAGNOSIS]", "cancel: js call cancel");
        // Cancels the shared manager's run before closing the screen.
        DiagnosisManager2.InstanceHolder.get().cancelDiagnosis();
        // context must be an Activity here, or the cast throws ClassCastException.
        if(context != null) {
            ((Activity)context).finish();
            listener = null;
        }
        return;
    }

    /**
     * Puts text on the primary clip with an empty label and shows a short confirmation toast.
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboard =
                (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip  = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this.context, "复制成功", Toast.LENGTH_SHORT).show();
        return;
    }

    /**
     * Copies the stored result for the user: its JSON text is UTF-8 encoded and Base64 encoded on
     * a single line (NO_WRAP); for example the text {} becomes e30=.
     */
    @JavascriptInterface
    public final void showCopyResult() {
        String text;
        try {
            // Uses the last result stored by dispatchResult or onFinish; toJson may throw
            // JSONException, handled below.
            text = this.result.toJson().toString();
            // An empty JSON string shows the failure toast instead of copying.
            if (!TextUtils.isEmpty(text)) {
                try {
                    byte[] bytes = text.getBytes("UTF-8");
                    text = Base64.encodeToString(bytes, Base64.NO_WRAP);
                } catch (UnsupportedEncodingException ignored) {
                    ;
                }
                copyToClipboard(text);
            } else {
                Toast.makeText(context, "复制失败", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            Toast.makeText(context, "复制失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Return a web client instance which is associated to the class itself.
     *
     * @return a client instance.
     */
    private WebViewClient createWebViewClient() {
        // Picks the client class by API level in the same way as initWebView, but only returns it
        // without installing it.
        WebViewClient webClient;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            webClient = new DiagnosisWebClientApi24(this);
        } else {
            webClient = new DiagnosisWebClientLegacy(this);
        }
        return  webClient;
    }

    /**
     * Stores the result before posting, so any getDetectMessage call made while handling this
     * message sees it; if uiHandler is null, neither the store nor the post happens.
     */
    private void dispatchResult(int resultCode, DiagnosisResult diagnosisResult) {
        if(uiHandler != null){
            this.result = diagnosisResult;
            // obtainMessage takes a pooled Message already targeted at uiHandler, and the result
            // travels in obj for the cases in dispatchMessage that read it.
            Message msg = uiHandler.obtainMessage();
            msg.what = resultCode;
            msg.obj = diagnosisResult;
            uiHandler.sendMessage(msg);
        }
        return;
    }

    /**
     * Runs on uiHandler's main looper. Each stage code either calls its page script now or, while
     * pageLoaded is false, is appended to pendingEvents for handleEvent to replay; code 300 always
     * loads the detection page and queues itself, and 206 flushes the queue. For example, 300, 302
     * and 304 arriving before the load are replayed after 206 as checkFirstStart, checkFirstStart
     * and checkSecondStart.
     */
    private void dispatchMessage(Message msg) {
        String scriptStr;
        String detectMsg;
        switch(msg.what) {
            case MSG_DETECT_SUCCESS:
                // healthy is read when this message is handled, after every earlier stage message
                // of the run, so any earlier failure or warning suppresses showSuccess.
                if (pageLoaded) {
                    webView.loadUrl("javascript:hideCancel()");
                    if (healthy) {
                        webView.loadUrl("javascript:showSuccess()");
                    }
                } else {
                    pendingEvents.addLast(MSG_DETECT_SUCCESS);
                }
                break;
            case MSG_PRE_DETECT_FAILED:
                if (pageLoaded) {
                    ApmLog.d("[WSDIAGNOSIS]", "onMessage: PRE_DETECT_FAILED_MSG");
                    // The message's own result replaces the stored one before getDetectMessage
                    // reads its PRE entry, and the text is placed inside the single-quoted script
                    // argument.
                    this.result = (DiagnosisResult) msg.obj;
                    detectMsg = this.getDetectMessage("PRE");
                    scriptStr = "javascript:checkFirstStartFailed('" + detectMsg + "')";
                    webView.loadUrl(scriptStr);
                } else {
                    // Only the code is queued; on replay the text comes from whatever result is
                    // stored when the queue is flushed.
                    pendingEvents.addLast(MSG_PRE_DETECT_FAILED);
                }
                break;
            case MSG_PRE_DETECT_START:
                if (pageLoaded) {
                    ApmLog.d("[WSDIAGNOSIS]", "onMessage: PRE_DETECT_START_MSG");
                    webView.loadUrl("javascript:checkFirstStart()");
                } else {
                    pendingEvents.addLast(MSG_PRE_DETECT_START);
                }
                break;
            case MSG_NET_DETECT_START:
                if (pageLoaded) {
                    ApmLog.d("[WSDIAGNOSIS]", "onMessage: NET_DETECT_START_MSG");
                    webView.loadUrl("javascript:checkSecondStart()");
                } else {
                    pendingEvents.addLast(MSG_NET_DETECT_START);
                }
                break;
            case MSG_SDK_START:
                // Loads the detection page and queues code 300 whatever pageLoaded is; the page's
                // finish then posts 206, which replays 300 as checkFirstStart.
                String html = reportBuilder.getNetworkDetectionHtml();
                webView.loadDataWithBaseURL("file:///android_asset/network_detection.html",
                        html, "text/html", "UTF-8", null);
                pendingEvents.addLast(MSG_SDK_START);
                ApmLog.d("[WSDIAGNOSIS]", "onMessage: SDK_START_MSG");
                break;
            case MSG_NET_DETECT_FAILED:
                if (pageLoaded) {
                    this.result = (DiagnosisResult) msg.obj;
                    detectMsg = this.getDetectMessage("NET");
                    scriptStr = "javascript:checkSecondStartFailed('" + detectMsg + "')";
                    webView.loadUrl(scriptStr);
                } else {
                    pendingEvents.addLast(MSG_NET_DETECT_FAILED);
                }
                break;
            case MSG_PING_DETECT_START:
                if (pageLoaded) {
                    ApmLog.d("[WSDIAGNOSIS]", "onMessage: PING_DETECT_START_MSG");
                    webView.loadUrl("javascript:checkThirdStart()");
                } else {
                    pendingEvents.addLast(MSG_PING_DETECT_START);
                }
                break;
            case MSG_PING_DETECT_FAILED:
                if (pageLoaded) {
                    this.result = (DiagnosisResult) msg.obj;
                    ApmLog.d("[WSDIAGNOSIS]", "onMessage: PING_DETECT_FAILED_MSG");
                    detectMsg = this.getDetectMessage("PING");
                    scriptStr = "javascript:checkThirdStartFailed('" + detectMsg + "')";
                    webView.loadUrl(scriptStr);
                } else {
                    pendingEvents.addLast(MSG_PING_DETECT_FAILED);
                }
                break;
            case MSG_PING_DETECT_WARNING:
                // onPingDone clears healthy before posting this code, so unless reDetect has reset
                // it in between, pingWarning becomes true here and later selects the ping-warning
                // end script for the download probe.
                if (!this.healthy && this.pingWarning == false) {
                    this.pingWarning = true;
                }
                if (pageLoaded) {
                    this.result = (DiagnosisResult) msg.obj;
                    ApmLog.d("[WSDIAGNOSIS]", "onMessage: PING_DETECT_WARNING_MSG");
                    detectMsg = this.getDetectMessage("PING");
                    scriptStr = "javascript:checkThirdStartWarning('" + detectMsg + "')";
                    webView.loadUrl(scriptStr);
                } else {
                    pendingEvents.addLast(MSG_PING_DETECT_WARNING);
                }
                break;
            case MSG_PING_DETECT_END:
                if (pageLoaded) {
                    this.result = (DiagnosisResult) msg.obj;
                    ApmLog.d("[WSDIAGNOSIS]", "onMessage: PING_DETECT_END_MSG");
                    webView.loadUrl("javascript:pingDetectEnd()");
                } else {
                    pendingEvents.addLast(MSG_PING_DETECT_END);
                }
                break;
            case MSG_DOWNLOAD_PROBE_START:
                if (pageLoaded) {
                    ApmLog.d("[WSDIAGNOSIS]", "onMessage:DOWNLOAD_PROBE_START_MSG");
                    webView.loadUrl("javascript:checkDownloadProbeStart()");
                } else {
                    pendingEvents.addLast(MSG_DOWNLOAD_PROBE_START);
                }
                break;
            case MSG_DOWNLOAD_PROBE_END:
                if (pageLoaded) {
                    ApmLog.d("[WSDIAGNOSIS]", "onMessage:DOWNLOAD_PROBE_END_MSG");
                    // pingWarning, set by an earlier 308 message of this run, chooses between the
                    // two end scripts.
                    if (this.pingWarning) {
                        webView.loadUrl("javascript:checkDownloadProbeEndWithPingWarning()");
                    } else {
                        webView.loadUrl("javascript:checkDownloadProbeEnd()");
                    }
                } else {
                    pendingEvents.addLast(MSG_DOWNLOAD_PROBE_END);
                }
                break;
            case MSG_DOWNLOAD_PROBE_FAILED:
                if (pageLoaded) {
                    this.result = (DiagnosisResult) msg.obj;
                    ApmLog.d("[WSDIAGNOSIS]", "onMessage: start DOWNLOAD_PROBE_FAILED_MSG");
                    // The PROBE text is built from the count in result.failedUrls rather than from
                    // a statusMap entry.
                    detectMsg = this.getDetectMessage("PROBE");
                    scriptStr = "javascript:checkDownloadProbeStartFailed('" + detectMsg + "')";
                    webView.loadUrl(scriptStr);
                } else {
                    pendingEvents.addLast(MSG_DOWNLOAD_PROBE_FAILED);
                }
                break;
            case MSG_DOWNLOAD_PROBE_WARNING:
                if (pageLoaded) {
                    this.result = (DiagnosisResult) msg.obj;
                    ApmLog.d("[WSDIAGNOSIS]", "onMessage: start DOWNLOAD_PROBE_WARNING_MSG");
                    detectMsg = this.getDetectMessage("PROBE");
                    scriptStr = "javascript:checkDownloadProbeStartWarning('" + detectMsg + "')";
                    webView.loadUrl(scriptStr);
                } else {
                    pendingEvents.addLast(MSG_DOWNLOAD_PROBE_WARNING);
                }
                break;
            // The web clients post this after onPageFinished, and pageLoaded is set on this same
            // main thread before the message is handled, so queued events replay before any
            // message posted later.
            case MSG_PAGE_FINISHED:
                flushPendingEvents();
                break;
            // Any other code is ignored.
            default:
                break;
        }
        return;
    }


    /**
     * Flush the pending events to the web view.
     * It guarantees the events in order.
     */
    final void flushPendingEvents() {
        // Each event is removed from the head before it is replayed, so events come out in arrival
        // order; handleEvent adds nothing to the list, so the loop ends once the list is empty.
        while(pendingEvents.isEmpty() == false) {
            int event = pendingEvents.removeFirst();
            handleEvent(event);
        }
        return;
    }

    /**
     * Replay a queued event to the web view.
     *
     * @param event the type of event to dispatch.
     */
    private void handleEvent(int event) {
        // Replays one queued code after pageLoaded has become true, so nothing is queued again.
        // Unlike dispatchMessage it takes no result from a message: getDetectMessage reads the
        // result stored most recently by dispatchResult or onFinish at flush time.
        String scriptStr;
        String detectMsg;
        switch(event) {
            // Code 300 was queued only so that the progress display starts once the page exists,
            // so it maps to checkFirstStart.
            case MSG_SDK_START:
                ApmLog.d("[WSDIAGNOSIS]","handlerEvent: SDK_START_MSG");
                webView.loadUrl("javascript:checkFirstStart()");
                break;
            case MSG_PRE_DETECT_START:
                ApmLog.d("[WSDIAGNOSIS]","handlerEvent: PRE_DETECT_START_MSG");
                webView.loadUrl("javascript:checkFirstStart()");
                break;
            case MSG_PRE_DETECT_FAILED:
                ApmLog.d("[WSDIAGNOSIS]","handlerEvent: PRE_DETECT_FAILED_MSG");
                detectMsg = this.getDetectMessage("PRE");
                scriptStr = "javascript:checkFirstStartFailed('" + detectMsg + "')";
                webView.loadUrl(scriptStr);
                break;
            case MSG_NET_DETECT_START:
                webView.loadUrl("javascript:checkSecondStart()");
                ApmLog.d("[WSDIAGNOSIS]","handlerEvent: NET_DETECT_START_MSG");
                break;
            case MSG_NET_DETECT_FAILED:
                ApmLog.d("[WSDIAGNOSIS]","handlerEvent: NET_DETECT_FAILED_MSG");
                detectMsg = getDetectMessage("NET");
                scriptStr = "javascript:checkSecondStartFailed('" + detectMsg + "')";
                webView.loadUrl(scriptStr);
                break;
            case MSG_PING_DETECT_START:
                webView.loadUrl("javascript:checkThirdStart()");
                ApmLog.d("[WSDIAGNOSIS]","handlerEvent:PING_DETECT_START_MSG");
                break;
            case MSG_PING_DETECT_FAILED:
                detectMsg = getDetectMessage("PING");
                scriptStr = "javascript:checkThirdStartFailed('" + detectMsg + "')";
                webView.loadUrl(scriptStr);
                ApmLog.d("[WSDIAGNOSIS]","handlerEvent:PING_DETECT_FAILED_MSG");
                break;
            case MSG_PING_DETECT_WARNING:
                // The same pingWarning rule as in dispatchMessage, applied at replay time.
                if (!this.healthy && this.pingWarning == false) {
                    this.pingWarning = true;
                }
                detectMsg = getDetectMessage("PING");
                ApmLog.d("[WSDIAGNOSIS]", "wHint " + detectMsg);
                scriptStr = "javascript:checkThirdStartWarning('" + detectMsg + "')";
                webView.loadUrl(scriptStr);
                ApmLog.d("[WSDIAGNOSIS]","handlerEvent:PING_DETECT_WARNING_MSG");
                break;
            case MSG_PING_DETECT_END:
                webView.loadUrl("javascript:checkThirdEnd()");
                break;
            case MSG_DOWNLOAD_PROBE_START:
                webView.loadUrl("javascript:checkDownloadProbeStart()");
                ApmLog.d("[WSDIAGNOSIS]","handlerEvent: DOWNLOAD_PROBE_START_MSG");
                break;
            case MSG_DOWNLOAD_PROBE_END:
                if(this.pingWarning) {
                    webView.loadUrl("javascript:checkDownloadProbeEndWithPingWarning()");
                } else {
                    webView.loadUrl("javascript:checkDownloadProbeEnd()");
                }
                ApmLog.d("[WSDIAGNOSIS]","handlerEvent: DOWNLOAD_PROBE_END_MSG");
                break;
            case MSG_DOWNLOAD_PROBE_FAILED:
                detectMsg = getDetectMessage("PROBE");
                scriptStr = "javascript:checkDownloadProbeStartFailed('" + detectMsg + "')";
                webView.loadUrl(scriptStr);
                break;
            case MSG_DOWNLOAD_PROBE_WARNING:
                detectMsg = getDetectMessage("PROBE");
                scriptStr = "javascript:checkDownloadProbeStartWarning('" + detectMsg + "')";
                webView.loadUrl(scriptStr);
                break;
            // healthy is read at flush time, after all earlier queued codes of the run have been
            // replayed.
            case MSG_DETECT_SUCCESS:
                webView.loadUrl("javascript:hideCancel()");
                if(this.healthy) {
                    webView.loadUrl("javascript:showSuccess()");
                }
                break;
        }
        return;
    }

    /**
     * Builds the text shown for a stage. For PRE, NET and PING it is that key's statusMap message,
     * or empty if the entry is absent. For PROBE it is the failed-URL count in a warning span plus
     * WARNING_SUFFIX; for example, 2 URLs give <span class="warning">2</span> followed by the
     * suffix, and zero gives empty text. A null result gives an empty string, and statusMap must
     * be non-null whenever result is set.
     */
    final String getDetectMessage(String key) {
        String messageStr = "";
        if(result != null) {
            Map<String, DiagnosisResult.StatusInfo> statusMap = result.statusMap;
            ApmLog.d("[WSDIAGNOSIS]", "getDetectMsg: " + statusMap.size());
            if("PROBE".equals(key) == false) {
                DiagnosisResult.StatusInfo statusInfo = statusMap.get(key);
                if(statusInfo != null) {
                    messageStr = statusInfo.message;
                }
            } else {
                String warningTemplate = "<span class=\"warning\">%d</span>";
                int failedSiteCount = result.failedUrls.size();
                if(failedSiteCount > 0) {
                    // Locale.US keeps the count in ASCII digits whatever the device locale.
                    messageStr = String.format(Locale.US,warningTemplate, failedSiteCount) + WARNING_SUFFIX;
                } else {
                    ApmLog.d("[WSDIAGNOSIS]", "getDetectMsg: end");
                }
            }
        }
        return  messageStr;
    }

    /**
     * A message handler to create a message queue and handle the diagnosis message.
     */
    final static class DiagnosisHandler extends Handler {

        /**
         * A weak reference, so queued messages do not keep the helper, and with it the WebView and
         * context, reachable; once the helper is collected, messages are dropped.
         */
        private final WeakReference<DiagnosisWebHelper> owner;

        DiagnosisHandler(Looper looper, DiagnosisWebHelper holder) {
            super(looper);
            owner= new WeakReference<>(holder);
        }

        @Override
        public final void handleMessage(Message msg) {
            DiagnosisWebHelper helper = owner.get();
            if(helper != null) {
                helper.dispatchMessage(msg);
            }
        }
    }

    /**
     * Create and hold a listener instance for diagnosis.
     */
    private DiagnosisListener listener = new DiagnosisListener() {

        // The listener is built by the field initializer, before the constructor body runs, so
        // start can use it; its callbacks use uiHandler, which initWebView sets during
        // construction, and start messages carry no result.
        @Override
        public final void onStart() {
            uiHandler.sendEmptyMessage(MSG_SDK_START);
        }

        @Override
        public final void onPrepare() {
            uiHandler.sendEmptyMessage(MSG_PRE_DETECT_START);
        }

        @Override
        public final void onResult(DiagnosisResult result) {
            // A start code above 1000 marks the preparation step as failed: for example, 1001
            // clears healthy and posts 303, while 1000 or less posts nothing.
            if (result.startCode > 1000) {
                healthy = false;
                dispatchResult(MSG_PRE_DETECT_FAILED, result);
            }
        }

        @Override
        public final void onProbeBegin() {
            uiHandler.sendEmptyMessage(MSG_NET_DETECT_START);
        }

        @Override
        public final void onProbeStep(DiagnosisResult result) {
            // The same pattern with a threshold of 2000: 2001 clears healthy and posts 305, while
            // 2000 posts nothing.
            if(result.settingCode > 2000) {
                healthy = false;
                dispatchResult(MSG_NET_DETECT_FAILED, result);
            }
        }

        @Override
        public final void onPingStart() {
            uiHandler.sendEmptyMessage(MSG_PING_DETECT_START);
        }

        @Override
        public final void onPingDone(DiagnosisResult result) {
            // 3001 is a failure (307), any larger code a warning (308), and anything lower, for
            // example 3000, a normal end (309); both the failure and the warning clear healthy.
            if(result.pingCode == 3001) {
                healthy = false;
                dispatchResult(MSG_PING_DETECT_FAILED, result);
            } else if(result.pingCode > 3001) {
                healthy = false;
                dispatchResult(MSG_PING_DETECT_WARNING, result);
            } else {
                dispatchResult(MSG_PING_DETECT_END, result);
            }
        }

        @Override
        public final void onDownloadStart() {
            uiHandler.sendEmptyMessage(MSG_DOWNLOAD_PROBE_START);
        }

        @Override
        public final void onDownloadDone(DiagnosisResult result) {
            // Any failed URL, even a single one, clears healthy and posts 312 with the result; an
            // empty list posts 311.
            if(result.failedUrls.size() > 0) {
                healthy = false;
                dispatchResult(MSG_DOWNLOAD_PROBE_FAILED, result);
            } else {
                dispatchResult(MSG_DOWNLOAD_PROBE_END, result);
            }
        }

        @Override
        public final void onFinish(DiagnosisResult result) {
            // The result is stored directly as well, so it is kept even when uiHandler is null and
            // dispatchResult stores and posts nothing.
            setResult(result);
            // Every run ends here, failed or not: the cancel button is hidden, and success is
            // shown only if healthy.
            dispatchResult(MSG_DETECT_SUCCESS, result);
        }
    };
}
