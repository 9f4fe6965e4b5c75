/*
 * Acts as the entry gate. On each resume it checks the camera and phone-state permissions and
 * requests them, along with two storage permissions, if either is missing. Once both are granted,
 * it sends the user to ActivityLogin when InnerDb has no active operator, or to ActivityMain after
 * saving that operator's code in Pref. Both routes finish this activity, and refusing the
 * permissions shows a toast and closes the app's screen.
 */
package it.branotec.prowebmobilityexpress;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class ActivitySplashScreen extends AppCompatActivity
{
	private Activity activity;
	private InnerDb innerDb;
	private Pref pref;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splashscreen);
		activity = this;
		innerDb = new InnerDb(activity);
		pref = new Pref(activity);
	}

	private void initialize()
	{

	}

	private void launchLoginActivity()
	{
		Intent intent = new Intent(this, ActivityLogin.class);
		startActivity(intent);
		finish();
	}

	private void launchMainActivity()
	{
		Intent intent = new Intent(this, ActivityMain.class);
		startActivity(intent);
		finish();
	}

	private void startCheck()
	{
		// Only camera and phone state are required to continue; the storage permissions are
		// requested but never checked.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			Operatore operatore = innerDb.getActiveOperatore();
			if(operatore==null) {
				launchLoginActivity();
			} else {
				// Saving the code lets ActivityMain load the same operator through
				// getLastOperatore.
				pref.setLastOperatore(operatore.getCodice());
				launchMainActivity();
			}
		} else {
			// Request code 2003 is the value onRequestPermissionsResult checks to recognise this
			// reply.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2003);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Helper.resumeActivity();
		// The check runs on every resume, including when the permission dialog closes and when the
		// user returns from the system settings.
		startCheck();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Helper.pauseActivity();
		Connection connection = new Connection();
		connection.haltAll();
	}

	@Override
	public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults){
		switch(permsRequestCode){
			case 2003:
				// The results follow the order of the request, so index 0 is camera and index 1 is
				// phone state. An empty array, as when the request is cancelled, makes both values
				// false, which leads to the toast and finish.
				boolean cameraAccepted = grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED;
				boolean readPhoneAccepted = grantResults.length > 1 && grantResults[1]==PackageManager.PERMISSION_GRANTED;
				if(cameraAccepted && readPhoneAccepted) {
					startCheck();
				} else {
					Toast.makeText(this, getResources().getString(R.string.splash_nopermission), Toast.LENGTH_LONG).show();
					finish();
				}
				break;
		}
	}
}
