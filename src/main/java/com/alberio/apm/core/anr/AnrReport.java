/*
 * Holds one ANR record and converts it two ways: to a JSONObject for the backup file and to a
 * HashMap for upload. The private fromJson reads such an object back. Device and app fields are
 * public and can be set directly. The log text, abi, identifiers and runtime samples are
 * package-private and set by AnrLogStore.
 */
package com.alberio.apm.core.anr;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnrReport {
        public String packageName = "";
        public String timestamp = "";
        public String platform = "";
        public String model = "";
        /**
         * Both of these values are constants, so a report read back from JSON gets them without
         * their being stored.
         */
        public final String codec = "gzip";
        public String summary = "";
        public String appVersion = "";
        public String sdkVersion = "";
        public final String from = "app";

        /**
         * Left out of toMap; the uploaded map refers to the log only through the filePath entry
         * that AnrLogStore.reportRecord adds.
         */
        String anrLog = "";
        String abi = "";
        String imei = "";
        String imsi = "";

        String networkType = "";
        /**
         * -1 marks a missing sample; fromJson and restoreFromBak use the same default when the key
         * is absent.
         */
        double usedCpu = -1d;
        double usedMemory = -1d;
        String kitArray = "";
        String actionId = "";

        AnrReport() {
        }

        /**
         * Writes every stored field except codec, with the log under "anrlog" and CPU under
         * "usedCPU". These are the keys fromJson and restoreFromBak read back.
         */
        final JSONObject toJson() throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("packageName", this.packageName);
            json.put("timestamp", this.timestamp);
            json.put("platform", this.platform);
            json.put("model", this.model);
            json.put("summary", this.summary);
            json.put("appVersion", this.appVersion);
            json.put("sdkVersion", this.sdkVersion);
            json.put("from", this.from);
            json.put("anrlog", this.anrLog);
            json.put("abi", this.abi);
            json.put("imei", this.imei);
            json.put("imsi", this.imsi);
            json.put("networkType", this.networkType);
            // JSONObject.put with a double throws JSONException for NaN or infinity; that is the
            // case the throws clause covers.
            json.put("usedCPU", this.usedCpu);
            json.put("usedMemory", this.usedMemory);
            json.put("kitArray", this.kitArray);
            json.put("actionId", this.actionId);
            return json;
        }

        /**
         * Carries the same keys as toJson except "anrlog", plus "codec". The caller adds the
         * upload-specific entries to the returned map.
         */
        final HashMap<String, Object> toMap() {
            final HashMap<String, Object> map = new HashMap<>(22);
            map.put("packageName", packageName);
            map.put("timestamp", timestamp);
            map.put("platform", platform);
            map.put("model", model);
            map.put("codec", codec);
            map.put("summary", summary);
            map.put("appVersion", appVersion);
            map.put("sdkVersion", sdkVersion);
            map.put("from", from);
            map.put("abi", abi);
            map.put("imei", imei);
            map.put("imsi", imsi);
            map.put("networkType", networkType);
            map.put("usedCPU", usedCpu);
            map.put("usedMemory", usedMemory);
            map.put("kitArray", kitArray);
            map.put("actionId", actionId);
            return map;
        }


        /**
         * Returns null for null input or an object lacking packageName; other missing keys become
         * empty strings, or -1 for the two usage values.
         */
        private static AnrReport fromJson(final JSONObject json) {
            if (json == null) {
                return null;
            }
            if (!json.has("packageName")) {
                return null;
            }
            final AnrReport exceptionReport = new AnrReport();
            exceptionReport.packageName = json.optString("packageName");
            exceptionReport.timestamp = json.optString("timestamp");
            exceptionReport.platform = json.optString("platform");
            exceptionReport.model = json.optString("model");
            exceptionReport.summary = json.optString("summary");
            exceptionReport.appVersion = json.optString("appVersion");
            exceptionReport.sdkVersion = json.optString("sdkVersion");

            exceptionReport.anrLog = json.optString("anrlog");
            exceptionReport.abi = json.optString("abi");
            exceptionReport.imei = json.optString("encryptImei");
            exceptionReport.imsi = json.optString("imsi");
            exceptionReport.imei = json.optString("imei");
            exceptionReport.networkType = json.optString("networkType");
            exceptionReport.usedCpu = json.optDouble("usedCPU", -1d);
            exceptionReport.usedMemory = json.optDouble("usedMemory", -1d);
            exceptionReport.kitArray = json.optString("kitArray");
            exceptionReport.actionId = json.optString("actionId");
            return exceptionReport;
        }
    }
