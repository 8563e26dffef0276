/*
 * Pairs a domain policy with either a ready HTTP proxy or a host pattern: ProxyRouter keeps
 * pattern entries as rules and returns proxy entries as match results. enabled copies the policy's
 * accelerate flag.
 */
package com.alberio.apm.core.loader;

import com.alberio.apm.core.config2.AppConfig.DomainPolicy;

import java.net.Proxy;
import java.util.regex.Pattern;

public final class ProxyConfig {
    public final Proxy proxy;
    public final DomainPolicy rule;
    public final boolean enabled;
    final Pattern pattern;

    ProxyConfig(Proxy proxy, DomainPolicy rule) {
        this.proxy = proxy;
        this.rule = rule;
        this.enabled = rule.accelerate;
        this.pattern = null;
    }

    ProxyConfig(Pattern pattern, DomainPolicy rule) {
        this.proxy = null;
        this.rule = rule;
        this.enabled = rule.accelerate;
        this.pattern = pattern;
    }
}
