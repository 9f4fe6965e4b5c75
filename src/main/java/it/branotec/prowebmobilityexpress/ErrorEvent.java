/*
 * Carries a failed call over EventBus: the parameters sent, the action name, and a readable error
 * message for subscribers to show.
 */
package it.branotec.prowebmobilityexpress;

import java.util.HashMap;

public class ErrorEvent {

    public final HashMap<String, String> params;
    public final String action;
    public final String message;

    public ErrorEvent(HashMap<String, String> params, String action, String message) {
        this.params = params;
        this.action = action;
        this.message = message;
    }
}
