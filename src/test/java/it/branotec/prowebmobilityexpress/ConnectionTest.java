/*
 * Exercises Connection against the ExpressStub web service and collects every ConnectionEvent and
 * ErrorEvent posted on the default EventBus into one shared list, asserting on the first entry.
 * The instance registers before each test and unregisters after it, so events from one test never
 * reach another. The cases cover a tagged success answer, a server error answer, redirect answers
 * that must close the progress dialog, and haltAll dropping only requests that keep the default
 * tag.
 */
package it.branotec.prowebmobilityexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import expressstub.ExpressStub;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ConnectionTest extends AppTest {

    /**
     * Filled by both subscriber methods in arrival order; every test reads index 0 as the first
     * answer, so it must be empty when a request starts.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onConnectionEvent(ConnectionEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent event) {
        events.add(event);
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds a request for the given action on ExpressControl.php with the application as context,
     * tagged "tag." + action (for example "tag.checkPrivateVersion"), which the assertions then
     * compare with event.action.
     */
    private Connection connection(String action) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", action);
        return new Connection(params, "ExpressControl.php", RuntimeEnvironment.getApplication(), "tag." + action, false);
    }

    @Test
    public void callsTheServiceAtTheRedirectedAddressAndTagsTheAnswer() throws Exception {
        connection("checkPrivateVersion").go();
        // Answers arrive asynchronously, so the test waits until one of the subscribers has added
        // an event.
        waitFor("answer", () -> !events.isEmpty());
        ConnectionEvent event = (ConnectionEvent) events.get(0);
        assertEquals("tag.checkPrivateVersion", event.action);
        assertEquals(2, event.response.getInt("version"));
        // Only "action" was put into the map, so language and datetime must have been added by
        // Connection before sending.
        assertTrue(event.params.containsKey("language") && event.params.containsKey("datetime"));
    }

    @Test
    public void serverErrorAnswerBecomesAnErrorEvent() {
        // ExpressStub answers any action outside its known set with result servererror, method set
        // to the action and a message, which becomes an ErrorEvent text starting "Server Error:
        // azioneSconosciuta - ".
        connection("azioneSconosciuta").go();
        waitFor("answer", () -> !events.isEmpty());
        ErrorEvent event = (ErrorEvent) events.get(0);
        assertEquals("tag.azioneSconosciuta", event.action);
        assertTrue(event.message, event.message.startsWith("Server Error: azioneSconosciuta - "));
    }

    @Test
    public void redirectErrorOrAnswerWithoutIpClosesTheDialogAndBecomesAnErrorEvent() throws Exception {
        ActivityLogin login = follow(launch(true), ActivityLogin.class);
        // Two redirect answers are tried: a servererror from the redirect itself, and a success
        // that carries no "ip" field; each must end as an ErrorEvent.
        for (String answer : new String[] {"{\"result\":\"servererror\",\"method\":\"redirect\",\"message\":\"fermo\"}", "{\"result\":\"success\"}"}) {
            // start stops any running server and rereads the data file, so each pass begins from
            // fresh data with the normal handlers.
            HttpServer server = ExpressStub.start(ExpressStub.PORT);
            // The default /redirect handler is removed so the replacement can send the fixed
            // answer of this pass instead of the usual success with an ip.
            server.removeContext("/redirect");
            server.createContext("/redirect", x -> {
                // The length in chars is used as the byte count, which only matches because both
                // answers are plain ASCII.
                x.sendResponseHeaders(200, answer.length());
                x.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
                x.close();
            });
            // Cleared so that index 0 belongs to this pass and not to the previous answer.
            events.clear();
            HashMap<String, String> params = new HashMap<>();
            params.put("action", "checkPrivateVersion");
            // Unlike connection(), this request runs on the login activity with true as last
            // argument and a progress description, so a dialog is involved whose state is checked
            // after the error.
            Connection connection = new Connection(params, "ExpressControl.php", login, "tag.redirect", true);
            connection.setProgressDescription(R.string.pd_getutenza);
            connection.go();
            waitFor("answer to " + answer, () -> !events.isEmpty());
            assertEquals("tag.redirect", ((ErrorEvent) events.get(0)).action);
            // After the error the latest dialog must be closed, otherwise the progress dialog
            // would stay on screen.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void haltAllCancelsRequestsOfTheDefaultTagOnly() throws Exception {
        connection("checkPrivateVersion").go();
        Connection tagged = connection("checkPrivateVersion");
        // Moving this request to the tag "Altro" takes it out of reach of haltAll.
        tagged.setRequestTag("Altro");
        tagged.go();
        // haltAll is called on a fresh Connection, so the cancellation works across instances
        // rather than on one request.
        new Connection().haltAll();
        waitFor("tagged answer", () -> !events.isEmpty());
        // The pause gives a cancelled request the time to post an event had it not been dropped; a
        // count of exactly 1 then proves only the "Altro" request answered.
        Thread.sleep(300);
        waitFor("idle", () -> true);
        assertEquals(1, events.size());
    }
}
