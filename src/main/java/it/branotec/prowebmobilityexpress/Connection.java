package it.branotec.prowebmobilityexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one call to the web service. Results come back only through EventBus as ConnectionEvent or
 * ErrorEvent, with the constructor's tag as the action.
 */
public class Connection {
    private HashMap<String, String> params;
    private String currentUrl;
    private Context con;
    private ProgressDialog dialog;
    private ConnectionController CC;
    private Intent intent;
    private boolean needProgressIndicator, internetAvailable;
    private String requestTag;
    private int progressDescription;
    /**
     * Shared by every request: 60000 ms timeout, 0 retries and backoff multiplier 1, so each
     * request gets a single attempt of up to 60 seconds.
     */
    public static DefaultRetryPolicy rp = new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

    /**
     * Leaves params, context and intent unset, so only haltAll and haltByTag can be used on an
     * instance built this way.
     */
    public Connection(){
        CC = ConnectionController.getInstance();
    }

    /**
     * Connectivity is checked once, here, and is not checked again in go(). The caller's map is
     * changed in place and must be mutable. That same map is carried back in every event.
     */
    public Connection(HashMap<String, String> params, String URL, Context context, String tag, boolean needProgressIndicator){
        //Controllo connessione disponibile
        internetAvailable = Helper.isInternetAvailable(context);
        //Aggiungo a params la lingua locale (istaliano, inglese, ...), data e ora
        this.params = params;
        // Two-letter language code of the device, for example "it" or "en".
        this.params.put("language", Locale.getDefault().getLanguage());
        // Day-month-year, then hours and minutes on a 24-hour clock.
        this.params.put("datetime", Helper.getDate(System.currentTimeMillis(), "dd-MM-yyyy HH:mm"));

        //Costruisce l'URL completo del webservice da chiamare
        this.currentUrl = Helper.getDbLink() + URL;
        this.con = context;
        this.needProgressIndicator = needProgressIndicator;
        dialog = new ProgressDialog(context);
        dialog.setCancelable(true);
        CC = ConnectionController.getInstance();
        // The Intent only carries the tag as its action string. Subscribers match events on
        // intent.getAction().
        intent = new Intent(tag);
        // This default is what haltAll cancels. Call setRequestTag before go() to cancel a group
        // of requests on its own.
        requestTag = "GenericRequest";
        JSONObject test = new JSONObject(params);
        Log.d("Connection", "Test JSON: "+test);
    }

    //Permette di impostare il tag con cui la richiesta viene chiamata (utile per eliminare una specifica tipologia di richieste)
    public void setRequestTag(String tag){
        // Read when each request is queued, so both the redirect request and the service request
        // get the same tag.
        this.requestTag = tag;
    }

    //Setta l'id della stringa da mostrare sopra il ProgressIndicator
    public void setProgressDescription(int id){
        // Needs a valid string resource id whenever the progress indicator is on. The default of 0
        // makes getString in go() throw.
        this.progressDescription = id;
    }

    //Mostra un messagio di connessione internet assente
    public void notifyNoConnection() {
        Toast.makeText(con, "Connessione internet assente", Toast.LENGTH_LONG).show();
        // Posts an InternalEvent, not an ErrorEvent, so subscribers that only handle ErrorEvent
        // never see a missing connection.
        EventBus.getDefault().post(new InternalEvent(params, Act.NO_CONNECTION, null));
    }

    //Cancella tutte le richieste
    public void haltAll(){
        // Only requests that kept the default tag are cancelled. Requests given a custom tag stay
        // queued.
        CC.cancelPendingRequests("GenericRequest");
    }

    //Cancella le richieste con uno specifico tag
    public void haltByTag(String TAG){
        CC.cancelPendingRequests(TAG);
    }

    //Gestisce un errore di connessione effettuando un broadcast del messaggio di errore
    private void notifyError(VolleyError errorMessage){
        // The Volley message can be null, which then appears as "null" in the event and the log.
        EventBus.getDefault().post(new ErrorEvent(params, intent.getAction(), errorMessage.getMessage()));
        Log.e("Error", intent.getAction()+" - "+errorMessage.getMessage());
    }

    //Chiamata al webservice
    private void nextCall(){
        // Second step of go(). By now currentUrl has the server address from the redirect response
        // in front of it.
        if(!internetAvailable){
            notifyNoConnection();
        }else{
            // A non-null JSON body makes Volley send a POST. The params, including language and
            // datetime, are serialized at this point.
            JsonObjectRequest req = new JsonObjectRequest(currentUrl, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The dialog opened in go() stays up through both requests and is
                            // closed here, in an error listener, or on an error answer to the
                            // redirect.
                            if(dialog!=null){
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                            // A response without "result" is dropped and no event is posted,
                            // although the dialog is already closed.
                            if(response!=null) {
                                if (response.has("result")) {
                                    Log.d("ConnectionResponse", response.toString());
                                    try {
                                        // A "servererror" result needs "method" and "message". If
                                        // either is missing, the JSONException goes out as an
                                        // ErrorEvent. Any other result value goes out as a
                                        // ConnectionEvent.
                                        if(response.getString("result").equals("servererror")) {
                                            EventBus.getDefault().post(new ErrorEvent(params, intent.getAction(), "Server Error: "+response.getString("method")+" - "+response.getString("message")));
                                        }else{
                                            EventBus.getDefault().post(new ConnectionEvent(params, response, intent.getAction()));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        EventBus.getDefault().post(new ErrorEvent(params, intent.getAction(), e.getMessage()));
                                    }
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(dialog!=null){
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                            notifyError(error);
                        }
                    });
            req.setRetryPolicy(rp);
            CC.addToRequestQueue(req, requestTag);
        }
    }

    //vai a chiamare il ponte
    public void go(){
        if(!internetAvailable){
            notifyNoConnection();
        }else {
            // The dialog is shown before the redirect request and is not closed on its success
            // path. It is closed when the final call responds, or when any request fails or
            // answers an error.
            if(needProgressIndicator) {
                //Mostra l'indicatore di progresso con il messaggio scelto
                dialog.setMessage(con.getResources().getString(progressDescription));
                dialog.show();
            }
            //Costruisce la richiesta contattando il webservice e ottiene l'indirizzo del server
            JsonObjectRequest req = new JsonObjectRequest(Helper.getRedirectLink(), new JSONObject(), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if(response!=null){
                                if (response.has("result")) {
                                    Log.d("ConnectionResponse", response.toString());
                                    try {
                                        if(response.getString("result").equals("servererror")) {
                                            dialog.dismiss();
                                            EventBus.getDefault().post(new ErrorEvent(params, intent.getAction(), "Server Error: "+response.getString("method")+" - "+response.getString("message")));
                                        }else{
                                            //l'URL corretto viene settato e si chiama il webservice
                                            currentUrl = response.getString("ip").trim() + currentUrl;
                                            nextCall();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        dialog.dismiss();
                                        EventBus.getDefault().post(new ErrorEvent(params, intent.getAction(), e.getMessage()));
                                    }
                                }
                            }
                        } }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(dialog!=null){
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                            //Invia un broadcast relativo all'errore di connessione
                            notifyError(error);
                        }
                    }
            );
            // Same single-attempt policy and the same tag as the final call.
            req.setRetryPolicy(rp);
            //Invia la richiesta
            CC.addToRequestQueue(req, requestTag);
        }
    }
}
