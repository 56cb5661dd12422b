/*
 * An immutable value object holding campaign parameters, read from a nested "growth_scenario" JSON
 * object and written back as a flat object with colon-separated keys. fromJSON parses the input
 * string; getJson and toString serialize the fields.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DfnGrowthEventParam implements IDataModel {
    public final String campaignId;
    public final int campaignRevisionNo;
    public final String stepId;
    public final String cycleTime;

    public DfnGrowthEventParam(String campaignId, int campaignRevisionNo, String stepId, String cycleTime) {
        this.campaignId = campaignId;
        this.campaignRevisionNo = campaignRevisionNo;
        this.stepId = stepId;
        this.cycleTime = cycleTime;
    }

    /**
     * Any failure, including invalid JSON or a missing "growth_scenario" object, returns null, so
     * callers must check the result. A missing campaign id stays "", while a missing step id or
     * cycle time becomes null and a missing revision becomes -1.
     */
    public static DfnGrowthEventParam fromJSON(String param) {
        try {
            JSONObject growthObject = new JSONObject(param);
            JSONObject growthScenario = growthObject.getJSONObject("growth_scenario");

            String campaignId = growthScenario.optString("abx_gf_campaign_id");
            int campaignRevisionNo = growthScenario.optInt("abx_gf_campaign_revision_no", -1);
            String stepId =  (growthScenario.optString("abx_gf_step_id").equals("")) ? null : growthScenario.optString("abx_gf_step_id");
            String cycleTime = (growthScenario.optString("abx_gf_cycle_time").equals("")) ? null : growthScenario.optString("abx_gf_cycle_time");
            return new DfnGrowthEventParam(campaignId, campaignRevisionNo, stepId, cycleTime);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("abx:gf:campaign_id", campaignId);
        // In org.json, putting a null value removes the key, so a null cycleTime or stepId is
        // simply left out of the output.
        json.put("abx:gf:cycle_time", cycleTime);
        json.put("abx:gf:step_id", stepId);
        // -1 is the "not given" sentinel from fromJSON: a revision of 3 is written out, while -1
        // omits the key.
        if (campaignRevisionNo != -1) {
            json.put("abx:gf:campaign_revision_no", campaignRevisionNo);
        }

        return json;
    }

    @Override
    public String toString() {
        try {
            return this.getJson().toString();
        } catch (JSONException e) {
            // A serialization failure yields an empty string instead of an exception.
            return "";
        }
    }
}
