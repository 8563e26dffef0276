package com.alberio.apm.core.diagnosis;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单个主机的 ping 结果。
 * lossRate is a percentage from 0 to 100; RTTs are in milliseconds. -1 means not measured.
 */
public final class PingResult implements JsonConvertible {

    /**
     * ping 的主机名或IP
     */
    public String host = "";

    /**
     * 丢包率 (%)
     */
    public int lossRate = -1;

    /**
     * 平均/最小/最大时延 (ms)
     */
    public int avgRtt = -1;
    public int minRtt = -1;
    public int maxRtt = -1;

    public PingResult() {
    }

    PingResult(String host) {
        this.host = host;
    }

    /**
     * At least one reply came back; an unmeasured result (-1) counts as unreachable.
     */
    public final boolean isReachable() {
        return lossRate >= 0 && lossRate < 100;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("host", host);
        object.put("loss", lossRate);
        object.put("avg", avgRtt);
        object.put("min", minRtt);
        object.put("max", maxRtt);
        return object;
    }

    @Override
    public final void fromJson(JSONObject json) {
        host = json.optString("host", "");
        lossRate = json.optInt("loss", -1);
        avgRtt = json.optInt("avg", -1);
        minRtt = json.optInt("min", -1);
        maxRtt = json.optInt("max", -1);
    }
}
