/*
 * Holds the settings for one network diagnosis run: the URLs to probe, a fallback host list, an
 * Android Context, a manual flag, the probe strategy and the DiagnosisResult that collects
 * findings. Values are gathered in the nested Builder, whose defaults and input checks decide what
 * reaches the config. build() then copies each Builder field into a new instance, so the config
 * holds the Builder's own list objects, not copies.
 */
package com.alberio.apm.core.diagnosis;

import android.content.Context;

import com.alberio.apm.core.diagnosis.probe.Observer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DiagnosisConfig2 {
    /**
     * 待检测的URLs
     */
    public List<String> urls;
    /**
     * 兜底域名列表
     */
    public List<String> fallbackHosts;

    /**
     * Android context
     */
    public Context context;

    /**
     * 是否手动诊断
     */
    public boolean manual;

    /**
     * 检测策略。
     */
    Observer.Provider strategy;

    /**
     * 诊断结果
     */
    public DiagnosisResult diagnosis;

    /**
     * Four fixed hosts. setFallbackHosts installs them whenever a caller's list is null or its
     * size differs from this array's length.
     */
    private static final String[] DEFAULT_HOSTS = {
            "m.baidu.com",
            "xw.qq.com",
            "main.m.taobao.com",
            "m.jd.com"
    };

    /**
     * Only Builder.build() calls this, so anything not set keeps the Builder defaults: empty URL
     * and host lists, a NOOP-based strategy, manual false, and null context and diagnosis.
     */
    private DiagnosisConfig2(Builder builder) {
        urls = builder.urls;
        fallbackHosts = builder.fallbackHosts;
        context = builder.context;
        manual = builder.manual;
        strategy = builder.strategy;
        diagnosis = builder.diagnosis;
    }

    private List<String> getUrls() {
        return urls;
    }

    private List<String> getFallbackHosts() {
        return fallbackHosts;
    }

    private Context getContext() {
        return context;
    }

    private boolean isManual() {
        return manual;
    }

    private Observer.Provider getStrategy() {
        return strategy;
    }


    private DiagnosisResult getDiagnosis() {
        return diagnosis;
    }

    public static final class Builder {
        /**
         * Starts as an immutable empty list so the config never holds null URLs; setUrls keeps
         * this by mapping null back to an empty list.
         */
        List<String> urls = Collections.emptyList();
        /**
         * 兜底域名列表
         */
        List<String> fallbackHosts = Collections.emptyList();

        /**
         * Android context
         */
        Context context;

        /**
         * 是否手动诊断
         */
        boolean manual;

        /**
         * 检测策略。
         */
        Observer.Provider strategy = Observer.providerOf(Observer.NOOP);

        /**
         * 诊断结果
         */
        DiagnosisResult diagnosis;

        Builder() {

        }

        /**
         * 设置观察者。
         *
         * @param observer 观察者
         * @return builder
         */
        public final Builder setStrategy(Observer observer) {
            // The observer is wrapped through Observer.providerOf, like the NOOP default, so
            // strategy always holds a Provider.
            this.strategy = Observer.providerOf(observer);
            return this;
        }

        /**
         * Null becomes an empty list. Any other list, even an empty one, is kept by reference, so
         * later changes by the caller show in the built config.
         */
        public final Builder setUrls(List<String> urls) {
            if (urls == null) {
                this.urls = Collections.emptyList();
            } else {
                this.urls = urls;
            }
            return this;
        }

        public final Builder setFallbackHosts(List<String> fallbackHosts) {
            // Only a non-null list with exactly four entries is kept. For example, three hosts,
            // five hosts or null all install the four defaults. Without this call the field stays
            // the empty list above, not the defaults.
            if (fallbackHosts == null || fallbackHosts.size() != DEFAULT_HOSTS.length) {
                this.fallbackHosts = Arrays.asList(DEFAULT_HOSTS);
            } else {
                this.fallbackHosts = fallbackHosts;
            }
            return this;
        }

        private Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        private Builder setManual(boolean manual) {
            this.manual = manual;
            return this;
        }

        private Builder setDiagnosis(DiagnosisResult diagnosisResult) {
            this.diagnosis = diagnosisResult;
            return this;
        }

        /**
         * Each call creates a new config that shares the Builder's current lists and result
         * object.
         */
        final DiagnosisConfig2 build() {
            return new DiagnosisConfig2(this);
        }

        private static List urlsOf(Builder builder) {
            return builder.urls;
        }

        private static List fallbackHostsOf(Builder builder) {
            return builder.fallbackHosts;
        }

        private static Context contextOf(Builder builder) {
            return builder.context;
        }

        private static boolean manualOf(Builder builder) {
            return builder.manual;
        }

        private static Observer.Provider strategyOf(Builder builder) {
            return builder.strategy;
        }

        private static DiagnosisResult diagnosisOf(Builder builder) {
            return builder.diagnosis;
        }
    }
}
