/*
 * Carries the host and URL lists a diagnosis uses, split into an auto set and a manual set, plus
 * two flags recording which sets were configured. Both setters normalise their input, drop
 * duplicates and replace the whole list for that set. Hosts are lower-cased, and URLs have their
 * scheme and host lower-cased. As a result the lists never hold entries that differ only in case.
 */
package com.alberio.apm.core.diagnosis;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class DiagnosisConfig {
    /**
     * Read directly by DiagnosisManager, where scheduled decides whether auto diagnosis gets
     * scheduled after configure.
     */
    final boolean scheduled;
    final boolean manual;
    final Context context;
    List<String> autoHosts;
    List<String> autoUrls;
    List<String> manualHosts;
    List<String> manualUrls;

    public DiagnosisConfig(Context context, boolean isScheduled, boolean isManual) {
        // Empty lists by default, so readers never see null when a set was not configured.
        autoHosts = Collections.emptyList();
        autoUrls = Collections.emptyList();
        manualHosts = Collections.emptyList();
        manualUrls = Collections.emptyList();
        scheduled = isScheduled;
        manual = isManual;
        this.context = context;

    }

    public final void setHostRules(boolean auto, String[] hosts) {
        // Null or empty input keeps the previous list; the elements themselves must be non-null
        // since each is lower-cased.
        if (hosts == null || hosts.length == 0) {
            return;
        }
        // Lower-cases the given array in place.
        for (int i = 0; i < hosts.length; i++) {
            hosts[i] = hosts[i].toLowerCase(Locale.US);
        }

        // Passing through a HashSet drops duplicates but loses the input order.
        Set<String> newHosts = new HashSet<String>();
        newHosts.addAll(Arrays.asList(hosts));
        if (auto) {
            autoHosts = new ArrayList<String>();
            autoHosts.addAll(newHosts);
        } else {
            manualHosts = new ArrayList<String>();
            manualHosts.addAll(newHosts);
        }
    }

    public final void setUrlRules(boolean auto, List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        for (int i = 0; i < urls.size(); i++) {
            urls.set(i, normalizeUrl(urls.get(i)));
        }
        Set<String> newUrls = new HashSet<String>();
        newUrls.addAll(urls);
        if (auto) {
            autoUrls = new ArrayList<String>(newUrls.size());
            autoUrls.addAll(newUrls);
        } else {
            manualUrls = new ArrayList<String>(newUrls.size());
            manualUrls.addAll(newUrls);
        }
    }

    private Context getContext() {
        return context;
    }

    /**
     * The include getters return the auto lists and the exclude getters the manual lists.
     */
    private List<String> getIncludeHosts() {
        return autoHosts;
    }

    private List<String> getIncludeUrls() {
        return autoUrls;
    }

    private List<String> getExcludeHosts() {
        return manualHosts;
    }

    private List<String> getExcludeUrls() {
        return manualUrls;
    }

    // Lower-cases the scheme and host, keeping the rest of the URL unchanged.
    private static String normalizeUrl(final String url) {
        Uri parsed = Uri.parse(url);
        if (parsed == null) {
            return url;
        }
        String scheme = parsed.getScheme();
        String authority = parsed.getHost();
        // URLs without a scheme or host, such as /path, are returned unchanged.
        if (scheme == null || authority == null) {
            return url;
        }
        String userInfo = parsed.getEncodedUserInfo();
        String userPrefix = userInfo == null ? "" : userInfo + "@";
        return scheme.toLowerCase(Locale.US) + "://" + userPrefix +
                authority.toLowerCase(Locale.US) +
                url.substring(scheme.length() + userPrefix.length() + authority.length() + 3);
    }
}
