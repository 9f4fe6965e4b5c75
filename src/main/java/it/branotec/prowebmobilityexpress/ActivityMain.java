/*
 * Hosts the logged-in operator's main screen: a toolbar with a navigation drawer, a drawer header
 * that shows the operator loaded from InnerDb by the code stored in Pref, and a content frame that
 * starts on FragmentHome. Logout and Google-id update requests go out through Connection. Their
 * replies come back as ConnectionEvents on the EventBus, which this activity subscribes to between
 * onStart and onStop. A successful logout marks the operator out in InnerDb and restarts at
 * ActivitySplashScreen, which checks again for an active operator. Back presses close the drawer
 * first, then leave from the home fragment, ask for confirmation on the OperazioniUtenza fragment,
 * and otherwise move through the fragment back stack.
 */
package it.branotec.prowebmobilityexpress;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;

public class ActivityMain extends AppCompatActivity
{
	/**
	 * Holds this activity for code inside anonymous classes and for the Connection and
	 * UpdateManager constructors.
	 */
	private Activity activity;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private LinearLayout mDraw;
	private ListView mDrawerList;

	private TextView descrizioneOperatore;
	private TextView codiceOperatore;

	private ImageView proweblogo;

	private Operatore currentOperatore;
	private InnerDb innerDb;
	private Pref pref;
	private UpdateManager updateManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		activity = this;
		innerDb = new InnerDb(activity);
		pref = new Pref(activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDraw = findViewById(R.id.left_drawer);

		// The two string resources are the accessibility descriptions the toggle announces when
		// the drawer opens and when it closes.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.action_settings, R.string.app_name) {

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// invalidateOptionsMenu makes the toolbar menu be rebuilt through
				// onCreateOptionsMenu each time the drawer finishes opening or closing.
				invalidateOptionsMenu();

			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu();
			}
		};
		// syncState is posted rather than called directly, so it runs after onCreate returns and
		// the drawer's restored open or closed state is in place; this keeps the toggle icon in
		// step with the drawer.
		mDrawerLayout.post(new Runnable() {

			@Override
			public void run() {
				mDrawerToggle.syncState();

			}
		});
		mDrawerLayout.addDrawerListener(mDrawerToggle);

		// This relies on Pref already holding the code written by ActivityLogin or
		// ActivitySplashScreen before this activity was started.
		currentOperatore = innerDb.getOperatore(pref.getLastOperatore());
		descrizioneOperatore = findViewById(R.id.draw_text_top_opname);
		codiceOperatore = findViewById(R.id.draw_text_top_opcode);
		descrizioneOperatore.setText("Operatore: " + currentOperatore.getDescrizione());
		codiceOperatore.setText("Codice Operatore: " + currentOperatore.getCodice());

		proweblogo = findViewById(R.id.photo_left_drawer);
		proweblogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the drawer logo shows the version code from Helper as a long toast.
				Toast.makeText(ActivityMain.this, "Codice di versione: " + Helper.getPrivateVersion(), Toast.LENGTH_LONG).show();
			}
		});

		initialize();
	}

	private void initialize()
	{
		// The screen always opens on the home fragment.
		selectItem(0);
	}

	/**
	 * Maps a tap on a drawer list row to selectItem with that row's position.
	 */
	private class DrawerItemClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selectItem(position);
		}

	}

	/**
	 * Position 0 shows FragmentHome tagged "home", and position 5 starts a logout. Positions 1, 2,
	 * 3, negative values and values above 5 return without touching the fragments.
	 */
	private void selectItem(int position) {


		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = null;
		String tag = "";
		if (position == 0) {
			fragment = new FragmentHome();
			tag = "home";
		} else if (position == 1) {
			return;
		} else if (position == 2) {
			return;
		} else if (position == 3) {
			return;
		} else if (position == 4) {

		} else if (position == 5) {
			logoutOperatore();
			return;
		} else {
			return;
		}



		// Popping the top entry before the replace keeps the back stack from growing. For example,
		// choosing home twice leaves one entry: the first call adds one, and the second pops it
		// and adds it again.
		fragmentManager.popBackStackImmediate();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, tag).addToBackStack(tag).commit();
		// Running the commit at once means findFragmentByTag in onBackPressed sees the new
		// fragment immediately, not after the next frame.
		fragmentManager.executePendingTransactions();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The drawer toggle gets the first chance at the tap, so the home or hamburger button
		// opens and closes the drawer and is not treated as a menu item.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if(item.getItemId() == R.id.logout) {
			logoutOperatore();
			return true;
		} else if(item.getItemId() == R.id.update) {
			// Each tap on the update item builds a new UpdateManager and starts a fresh update
			// check.
			updateManager = new UpdateManager(activity);
			updateManager.checkForUpdates();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void logoutOperatore()
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "logoutOperatore");
		// The logout uses the same operator code that Pref stored at login or at the splash
		// screen.
		params.put("codiceoperatore", pref.getLastOperatore());
		Connection connection = new Connection(params, "ExpressControl.php", activity, Act.LOGOUT_RESPONSE, true);
		connection.setProgressDescription(R.string.pd_logout);
		connection.go();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume()
	{
		Helper.resumeActivity();
		Log.d("Versione", Helper.getPrivateVersion() + "");
		// The flag is cleared only when the server answers success (see UPDATE_OPGOOGLEID below),
		// so the update request is sent again on every resume until that happens.
		if(Helper.needGoogleIdUpdate()) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("action", "updateOpIdGoogle");
			params.put("codiceoperatore", pref.getLastOperatore());
			params.put("opidgoogle", pref.getLastOpIdGoogle());
			new Connection(params, "ExpressControl.php", this, Act.UPDATE_OPGOOGLEID, false).go();
		}
		super.onResume();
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
	public void onBackPressed()
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The entry count is read before the branches run, and only the last branch uses it.
		int countFm = fragmentManager.getBackStackEntryCount();
		if(mDrawerLayout.isDrawerOpen(mDraw)) {
			mDrawerLayout.closeDrawer(mDraw);
		} else if(fragmentManager.findFragmentByTag("home")!=null && fragmentManager.findFragmentByTag("home").isVisible()) {
			finish();
		} else if(fragmentManager.findFragmentByTag("OperazioniUtenza")!=null && fragmentManager.findFragmentByTag("OperazioniUtenza").isVisible()) {
			// The confirmation dialog guards against leaving the OperazioniUtenza fragment by
			// accident. Only its confirm button carries on with the back action.
			final Dialog deactivate = new Dialog(this);
			deactivate.requestWindowFeature(Window.FEATURE_NO_TITLE);
			deactivate.setContentView(R.layout.confirmdialog);
			TextView ok = deactivate.findViewById(R.id.dialog_confirm_confirm);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deactivate.dismiss();
					// ActivityMain.super calls the framework's default back handling and skips
					// this override, so the confirm button cannot open the dialog again.
					ActivityMain.super.onBackPressed();
				}
			});
			TextView cancel = deactivate.findViewById(R.id.dialog_confirm_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deactivate.dismiss();
				}
			});
			deactivate.show();
		} else {
			// With two or more entries the top one is popped. With fewer, home is shown through
			// selectItem(0); for example, a single non-home entry is replaced by home.
			if (countFm >= 2) {
				fragmentManager.popBackStack();
			} else if (countFm < 2) {
				selectItem(0);
			} else {
				super.onBackPressed();
			}
		}
	}

	@Subscribe
	public void onConnectionEvent(ConnectionEvent connectionEvent)
	{
		try {
			// Only a "success" result logs the operator out locally and restarts the app; any
			// other logout result is ignored without a message.
			if(connectionEvent.action.equals(Act.LOGOUT_RESPONSE)) {
				String result = connectionEvent.response.getString("result");
				if(result.matches("success")) {
					Log.d("MainActivity", "Logout success");
					innerDb.logoutOperatore(pref.getLastOperatore());
					restartExpress();
				}
			} else if(connectionEvent.action.equals(Act.UPDATE_OPGOOGLEID)) {
				String result = connectionEvent.response.getString("result");
				if(result.matches("success")) {
					// Clearing the flag here stops onResume from sending the update again.
					Helper.setNeedGoogleIdUpdate(false);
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
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		// Unregistering before super.onStop ends event delivery before the framework finishes
		// stopping the activity.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	private void restartExpress()
	{
		// The restart goes through the splash screen, and finishing removes this screen from the
		// task, so Back cannot return to the logged-out operator.
		Intent intent = new Intent(this, ActivitySplashScreen.class);
		startActivity(intent);
		finish();
	}

}
