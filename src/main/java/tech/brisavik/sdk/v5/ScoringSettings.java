/*
 * Carries scoring configuration: a gib session id, log and target URLs, a customer id, capability
 * names and string attributes. fromJson builds an instance from a server response, reading every
 * field except the session id from its gib_sb object. Setters let callers replace any field
 * afterwards.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoringSettings implements Serializable{
    private String gibSid;
    private String logUrl;
    private String targetUrl;
    private String customerId;
    private List capabilities;
    private Map attributes;

    /**
     * Any JSONException, such as a missing required key, is logged and makes this method return
     * null instead of a partial object.
     */
    static ScoringSettings fromJson(JSONObject response) {
        try {
            ScoringSettings result = new ScoringSettings();
            // gibSid is not read from JSON here; only setGibSID fills it.
            result.gibSid = null;
            // The collections start empty, so the NonNull getters return empty collections when
            // gib_sb or its arrays are absent.
            result.capabilities = new ArrayList<>();
            result.attributes = new HashMap<>();
            if(response.has("gib_sb")) {
                JSONObject gibSettings;
                JSONObject gibSb = gibSettings = response.getJSONObject("gib_sb");
                // customer_id and target_url are required inside gib_sb; if either is missing,
                // getString throws and the whole parse returns null.
                result.customerId = gibSettings.getString("customer_id");
                result.targetUrl = gibSettings.getString("target_url");
                // Checking both has and isNull lets an absent or JSON-null log_url leave logUrl
                // null instead of throwing.
                if (gibSb.has("log_url") && !gibSettings.isNull("log_url")) {
                    result.logUrl = gibSettings.getString("log_url");
                }
                if (gibSettings.has("enableCapability") && !gibSettings.isNull("enableCapability")) {
                    JSONArray jsonArray = gibSettings.getJSONArray("enableCapability");
                    // Order is kept; for example, ["a","b"] yields capabilities a then b.
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        result.capabilities.add(jsonArray.getString(i));
                    }
                }
                if (gibSettings.has("setAttribute") && !gibSettings.isNull("setAttribute")) {
                    JSONArray jsonArray = gibSettings.getJSONArray("setAttribute");
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject setAttributeObject = jsonArray.getJSONObject(i);
                        // A repeated key keeps the later value; for example, two entries with key
                        // k keep the second value.
                        result.attributes.put(setAttributeObject.getString("key"), setAttributeObject.getString("value"));
                    }
                }
            }
            return result;
        } catch (JSONException e) {
            Logger.logErrorWithThrowable("ScoringSettings", "Cannot parse scoring settings", e);
            return null;
        }
    }

    @Nullable
    public String getGibSID() {
        return gibSid;
    }

    public void setGibSID(@Nullable String gibSID) {
        this.gibSid = gibSID;
    }

    @Nullable
    public String getLogUrl() {
        return logUrl;
    }

    public void setLogUrl(@Nullable String logUrl) {
        this.logUrl = logUrl;
    }

    @NonNull
    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(@NonNull String targetUrl) {
        this.targetUrl = targetUrl;
    }

    @NonNull
    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(@NonNull String customerId) {
        this.customerId = customerId;
    }

    @NonNull
    public List<String> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(@NonNull List<String> capabilities) {
        this.capabilities = capabilities;
    }

    @NonNull
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(@NonNull Map<String, String> attributes) {
        this.attributes = attributes;
    }

}
