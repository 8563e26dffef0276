package com.alberio.apm.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.alberio.apm.agent.impl.instrumentation.WsWebViewChromeClient;
import com.alberio.apm.agent.impl.instrumentation.WsWebViewChromeX5Client;
import com.alberio.apm.core.config.ApmCore;
import com.alberio.apm.core.crypto.ReflectionUtils;
import com.alberio.apm.core.diagnosis.DiagnosisManager;
import com.alberio.apm.core.engine.ApmEngine;
import com.alberio.apm.core.network.ConnectionMonitor;
import com.alberio.muf.MUFEngine;

import java.lang.ref.WeakReference;
import java.util.Map;

/** Main interface class for apm function. */
public final class WsApm {

  /**
   * Only one instance per process; the first successful create fixes it.
   */
  private static WsApm instance = null;

  private Application application;

  /**
   * Option for log print.
   */
  public enum ApmLogType {
    NONE,
    ANDROID,
    MUF
  }

  /**
   * Configure the Apm Log print type.
   *
   * @param logType {@link ApmLogType logType}
   */
  public final void setLogType(ApmLogType logType) {
    ApmCore.getInstance().logType = logType;
  }

  public final ApmLogType getLogType() {
    return ApmCore.getInstance().logType;
  }

  /**
   * For example, "2.4.1.20210820".
   */
  public static String getVersion() {
    return BuildConfig.VERSION_NAME + "." + BuildConfig.VERSION_CODE;
  }

  /* Event listener. */
  public interface EventListener {
    /** Event code for exception when authentication. */
    int EVENT_AUTH = 0;

    /** Event code for notify when request config items. */
    int EVENT_REQUEST_CONFIG = 1;

    /** Event code for notify after applied config items. */
    int EVENT_APPLY_CONFIG = 2;

    /** Meta key. */
    String KEY_ERROR_CODE = "errorCode";

    String KEY_DESCRIPTION = "description";

    /** Error code for success. */
    int CODE_SUCCESS = 0;

    /** Error code for failed connect server. */
    int CODE_NET_ERROR = 1001;

    /** Error code for authentication failed. */
    int CODE_AUTH_ERROR = 2001;

    /** Error code for failed request the configuration items. */
    int CODE_REQ_CONFIG_ERROR = 3001;

    /** Error code for failed applied the configuration items. */
    int CODE_APPLY_CFG_FAIL = 3002;

    /**
     * Notify the event when the configuration item arrives or authentication failed.
     */
    void onEvent(int event, Map<String, Object> metaMap);
  }

  private WsApm(Application application) {
    this.application = application;
  }

  /**
   * Create instance.
   *
   * @param application     The application object.
   * @param key             The appkey.
   * @param secret          The appSecret.
   * @param apmOption       The option config.
   * @return A WsApm instance used to control apm running.
   */
  public static WsApm create(Application application,
                             String key, String secret, ApmOption apmOption) {
    // Later calls return the existing instance and ignore every argument, including key, secret
    // and option.
    if (instance == null) {
      if (null == application) {
        throw new IllegalArgumentException("application param must not be null.");
      }
      instance = new WsApm(application);

      ApmCore apmCore = ApmCore.getInstance();
      apmCore.application = application;
      apmCore.appKey = key;
      apmCore.appSecret = secret;
      // The option can be set only once in ApmCore. A null option means defaults.
      if (apmCore.apmOption != null) {
        ApmLog.e("[WSAPM]", "unable to reset apm option.");
      } else {
        apmCore.apmOption = apmOption == null ? new ApmOption() : apmOption;
      }
      ConnectionMonitor.register(application);
    }
    return instance;
  }

  /**
   * Set event listener for apm return message.
   *
   * @param eventListener {@link EventListener eventListener}
   */
  public final WsApm setEventListener(EventListener eventListener) {
    // The listener is held weakly. The caller must keep a strong reference, or callbacks stop once
    // it is collected.
    ApmCore.getInstance().eventListenerRef = new WeakReference<EventListener>(eventListener);
    return this;
  }

  /** Start Apm service. */
  public final WsApm start() {
    // start throws while isInstrumented returns false; the note in that method says the build
    // plugin replaces its body.
    if (!isInstrumented()) {
      throw new UnsupportedOperationException("detect error when start apm, please add \""
              + "apply plugin: 'wsapm.gradle.plugin'\" into build.gradle file.");
    }
    ApmEngine.getInstance(application).start2();
    return this;
  }

  private boolean isInstrumented() {
    // replace by gradle plugin
    return false;
  }

  /** Stop Apm service. */
  public final WsApm stop() {
    ApmEngine.getInstance(application).stop2();
    return this;
  }

  /**
   * Indicate the APM's running status.
   *
   * @return The status code.
   */
  public final boolean isStarted() {
    return ApmEngine.getInstance(application).isRunning();
  }

  /**
   * Customized to set the flag ID.
   *
   * @param customId The customized ID.
   */
  public final WsApm setCustomId(String customId) {
    // Null or empty becomes "", which is stored and forwarded. Over 256 characters, the call is
    // silently ignored and the previous value stays.
    if (TextUtils.isEmpty(customId)) {
      customId = "";
    }
    if (customId.length() > 256) {
      return this;
    }
    ApmCore.getInstance().customId = TextUtils.isEmpty(customId) ? "" : customId;

    // The call goes through reflection. A failure is only logged; the value already stored in
    // ApmCore stays.
    try {
      ReflectionUtils.invokeStaticMethod(MUFEngine.class, "setCustomId", new Object[]{customId},
          new Class[]{String.class});
    } catch (Exception e) {
      e.printStackTrace();
      ApmLog.e("ERROR", "setCustomId error: " + e.getMessage());
    }
    return this;
  }

  /**
   * Customized to set client information.
   *
   * @param customInfo Customized information.
   */
  public final WsApm setCustomInfo(String customInfo) {
    if (TextUtils.isEmpty(customInfo)) {
      customInfo = "";
    }
    // Same rules as setCustomId, with a 1024-character limit.
    if (customInfo.length() > 1024) {
      return this;
    }
    ApmCore.getInstance().customInfo = TextUtils.isEmpty(customInfo) ? "" : customInfo;

    try {
      ReflectionUtils.invokeStaticMethod(MUFEngine.class, "setCustomInfo", new Object[]{customInfo},
          new Class[]{String.class});
    } catch (Exception e) {
      e.printStackTrace();
      ApmLog.e("ERROR", "setCustomInfo error: " + e.getMessage());
    }
    return this;
  }

  public static void webViewInjectJavaScript(WebView webView, int flag) {
    WsWebViewChromeClient.injectScript(webView, flag);
  }

  public static void x5WebViewInjectJavaScript(Object webView, int flag) {
    if (null == webView) {
      return;
    }
    // The X5 class is looked up by name so its SDK is optional. A missing SDK or a different type
    // throws; a null webView does nothing.
    Class object = null;
    try {
      object = Class.forName("com.tencent.smtt.sdk.WebView");
    } catch (ClassNotFoundException e) {
      // ignored
    }
    if (null != object && object.isAssignableFrom(webView.getClass())) {
      WsWebViewChromeX5Client.injectScript(webView, flag);
    } else {
      throw new IllegalArgumentException(
          "error argument type, only support com.tencent.smtt.sdk.WebView.");
    }
  }

  public static void x5WebViewAddJavaScriptBridge(Object webView) {
    if (null == webView) {
      return;
    }
    // Same lookup and argument rules as x5WebViewInjectJavaScript.
    Class object = null;
    try {
      object = Class.forName("com.tencent.smtt.sdk.WebView");
    } catch (ClassNotFoundException e) {
      // ignored
    }
    if (null != object && object.isAssignableFrom(webView.getClass())) {
      WsWebViewChromeX5Client.x5WebViewAddJavaScriptBridge(webView);
    } else {
      throw new IllegalArgumentException(
          "error argument type, only support com.tencent.smtt.sdk.WebView.");
    }
  }

  /** Get Uuid. */
  public static String getUuid(Context context) {
    return MUFEngine.getUuid(context);
  }

  /**
   * Trigger a manual diagnosis for the activity.
   *
   * @param activity The event input activity.
   *
   * @return true if try diagnosis successfully, else return false.
   */
  public final boolean doManualDiagnosis(Activity activity) {
    return DiagnosisManager.InstanceHolder.get().diagnoseManually(activity);
  }

  /**
   * Trigger a manual diagnosis for the web view.
   *
   * @param context The context.
   * @param webView web view.
   *
   * @return true if try diagnosis successfully, else return false.
   */
  public final boolean doManualDiagnosis(
          Context context, WebView webView) {
    return DiagnosisManager.InstanceHolder.get().diagnoseWebView(context, webView);
  }


  /**
   * Try to start auto white screen diagnosis.
   *
   * @return true if try diagnosis successfully, else return false.
   */
  public final boolean doAutoDiagnosis() {
    return DiagnosisManager.InstanceHolder.get().startAutoDiagnosis();
  }
}
