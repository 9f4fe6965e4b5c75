/*
 * Carries a successful web-service reply over EventBus: the parameters sent, the JSON answer, and
 * the action name that subscribers match on.
 */
package it.branotec.prowebmobilityexpress;

import java.util.HashMap;

import org.json.JSONObject;

public class ConnectionEvent {

    public final HashMap<String, String> params;
    public final JSONObject response;
    public final String action;

    public ConnectionEvent(HashMap<String, String> params, JSONObject response, String action) {
        this.params = params;
        this.response = response;
        this.action = action;
    }
}
