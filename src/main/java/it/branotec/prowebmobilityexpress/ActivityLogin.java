/*
 * Runs operator login: it checks that the code and password fields are filled in, sends a
 * loginOperatore request to ExpressControl.php through Connection, and handles the reply that
 * arrives as a ConnectionEvent on the EventBus. The activity receives events only between onStart
 * and onStop, and it halts connections on every pause. On success it stores the operator in
 * InnerDb and the operator's code and description in Pref, then hands over to ActivityMain. The
 * "notfound" and "wrongpassword" results each open a PopIt dialog instead.
 */
package it.branotec.prowebmobilityexpress;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;

public class ActivityLogin extends AppCompatActivity
{
	/**
	 * Keeps a reference to this screen so the anonymous click listener can pass the activity to
	 * Connection, where a bare this would mean the listener.
	 */
	private Activity activity;
	private EditText codiceOperatore;
	private EditText password;
	private InnerDb innerDb;
	private Pref pref;
	private TextView loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		activity = this;
		innerDb = new InnerDb(activity);
		pref = new Pref(activity);
		initialize();
	}

	private void initialize()
	{
		codiceOperatore = findViewById(R.id.login_activity_codop_edittext);
		password = findViewById(R.id.login_activity_password_edittext);
		loginButton = findViewById(R.id.login_activity_loginbutton_textview);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The request is built only when both fields are non-empty, so an empty field
				// never reaches the server.
				if(fieldsReady()) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("action", "loginOperatore");
					params.put("codiceoperatore", codiceOperatore.getText().toString());
					params.put("password", password.getText().toString());
					// LOGIN_RESPONSE is the key that comes back as connectionEvent.action, and
					// onConnectionEvent matches on it.
					Connection connection = new Connection(params, "ExpressControl.php", activity, Act.LOGIN_RESPONSE, true);
					connection.setProgressDescription(R.string.pd_login);
					connection.go();
				}
			}
		});
		codiceOperatore.requestFocus();
	}

	private boolean fieldsReady()
	{
		boolean ready = true;
		// matches("") is a whole-string regex test that is true only for an empty string, so a
		// code of two spaces still counts as filled in.
		if(codiceOperatore.getText().toString().matches("")) {
			Toast.makeText(activity, "Inserire il codice operatore", Toast.LENGTH_SHORT).show();
			codiceOperatore.requestFocus();
			ready = false;
		} else if(password.getText().toString().matches("")) {
			Toast.makeText(activity, "Inserire la password", Toast.LENGTH_SHORT).show();
			password.requestFocus();
			ready = false;
		}
		return ready;
	}

	private void launchMainActivity()
	{
		Intent intent = new Intent(this, ActivityMain.class);
		startActivity(intent);
		// Finishing removes the login screen from the task, so pressing Back in ActivityMain does
		// not come back here.
		finish();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Helper.resumeActivity();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Helper.pauseActivity();
		// A throwaway Connection is built only so that haltAll can be called when the screen
		// pauses.
		Connection connection = new Connection();
		connection.haltAll();
	}

	@Subscribe
	public void onConnectionEvent(ConnectionEvent connectionEvent)
	{
		try {
			// Every ConnectionEvent posted while this screen is registered reaches this method, so
			// the action key filters out replies meant for other screens.
			if(connectionEvent.action.equals(Act.LOGIN_RESPONSE)) {
				String result = connectionEvent.response.getString("result");
				// The result must equal one of three exact strings; any other value, for example
				// "error", falls through all the branches and shows the user nothing.
				if(result.matches("success")) {
					Log.d("LoginActivity", "Login success");
					// The operator row is added only the first time this code logs in on the
					// device. Later logins reuse the row and only call loginOperatore.
					if (!innerDb.existOperatore(connectionEvent.response.getString("codiceoperatore"))) {
						innerDb.addOperatore(connectionEvent.response.getString("codiceoperatore"), connectionEvent.response.getString("descrizione"), connectionEvent.response.getString("password"));
					}
					innerDb.loginOperatore(connectionEvent.response.getString("codiceoperatore"));
					// The code and description saved here let ActivityMain look up the operator
					// through getLastOperatore.
					pref.setLastOperatore(connectionEvent.response.getString("codiceoperatore"));
					pref.setDescrizioneLastOperatore(connectionEvent.response.getString("descrizione"));
					launchMainActivity();
				} else if(result.matches("notfound")) {
					Log.d("LoginActivity", "Operatore not found");
					PopIt popIt = new PopIt(activity, "Operatore Inesistente", "Il codice inserito non corrisponde a nessun operatore");
					popIt.show();
				} else if(result.matches("wrongpassword")) {
					Log.d("LoginActivity", "Wrong password");
					PopIt popIt = new PopIt(activity, "Password Errata", "La password inserita non è corretta");
					popIt.show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Subscribe
	public void onErrorEvent(ErrorEvent errorEvent)
	{
		PopIt popIt = new PopIt(this, "Errore", errorEvent.action + ": " + errorEvent.message);
		popIt.show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registering in onStart and unregistering in onStop keeps the EventBus subscription
		// matched to the visible lifetime of the screen.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
}
