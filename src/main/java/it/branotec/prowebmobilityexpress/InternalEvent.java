/*
 * Carries an action name with a map of string parameters and one untyped extra object; the map is
 * kept as passed, not copied.
 */
package it.branotec.prowebmobilityexpress;

import java.util.HashMap;

public class InternalEvent {
    public final HashMap<String, String> params;
    public final String action;
    public final Object object;

    public InternalEvent(HashMap<String, String> _params, String _action, Object _extra) {

        this.params = _params;
        this.action = _action;
        this.object = _extra;
    }
}
