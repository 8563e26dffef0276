/*
 * Holds url-encoded form fields and renders them as one name=value&name=value string for a request
 * body. Builder encodes each name and value with its charset as they are added. build copies both
 * lists into read-only lists, so adding to the Builder afterwards does not change a body already
 * built.
 */
package com.alberio.apm.core.http;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Form可编码的Body
 */
public final class FormBody extends RequestBody2 {
    private final List<String> names;
    private final List<String> values;
    public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    FormBody(List<String> names, List<String> list) {
        // Copies before wrapping, so the body keeps its own fixed snapshot of the lists it was
        // given.
        this.names = Collections.unmodifiableList(new ArrayList(names));
        this.values = Collections.unmodifiableList(new ArrayList(list));
    }

    @Override
    public final String content() {
        // Pairs, url-encoded by the Builder, are joined as name=value with '&'. An empty form
        // yields "".
        StringBuilder buffer = new StringBuilder();
        int size = this.names.size();
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append('&');
            }
            buffer.append(this.names.get(i));
            buffer.append('=');
            buffer.append(this.values.get(i));
        }
        return buffer.toString();
    }

    public final static class Builder {
        private final List<String> names;
        private final List<String> values;
        private final Charset charset;

        public Builder() {
            this(null);
        }

        private Builder(String str) {
            this.names = new ArrayList();
            this.values = new ArrayList();
            // A null or empty charset name falls back to UTF-8; Charset.forName throws for an
            // unknown or unsupported name.
            this.charset = TextUtils.isEmpty(str) ? Charset.forName("UTF-8") : Charset.forName(str);
        }

        private Builder add(String str, String str2) {
            if (str == null) {
                throw new NullPointerException("name == null");
            } else if (str2 == null) {
                throw new NullPointerException("value == null");
            } else {
                try {
                    // URLEncoder turns spaces into '+' and reserved characters into %XX, so add("a
                    // b", "x&y") stores "a+b" and "x%26y", and content() later yields "a+b=x%26y".
                    this.names.add(URLEncoder.encode(str, this.charset.name()));
                    this.values.add(URLEncoder.encode(str2, this.charset.name()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return this;
            }
        }

        private FormBody build() {
            return new FormBody(this.names, this.values);
        }
    }
}
