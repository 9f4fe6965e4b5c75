/*
 * Checks a server for a newer private build and, if the user agrees, downloads the APK and opens
 * the system installer. checkForUpdates builds the request map and, when online, calls
 * checkPrivateVersion, which fetches a base address from Helper.getRedirectLink() into link. On
 * success nextCheck posts the map to that address plus Helper.getDbLink() plus
 * "ExpressControl.php" and compares the returned version with Helper.getPrivateVersion(). A higher
 * version leads to askUserForUpdate, whose confirm button runs UpdateControl to download, install
 * and then finish the activity. Because params and link are filled by earlier steps, the chain has
 * to start at checkForUpdates.
 */
package it.branotec.prowebmobilityexpress;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager
{
	/**
	 * Request body for nextCheck, rebuilt by checkForUpdates; nextCheck reads it without checking,
	 * so it relies on checkForUpdates having run first.
	 */
	private HashMap<String, String> params;
	private Activity ac;
	private Pref pref;
	private UpdateControl uc;
	/**
	 * Base address from the redirect response. It stays null until checkPrivateVersion succeeds,
	 * and both nextCheck and the download URL are built by prefixing it.
	 */
	private String link;

	public UpdateManager(Activity ac)
	{
		this.ac = ac;
		pref = new Pref(ac);
	}

	public void checkForUpdates()
	{
		Log.d("UpdateManager", "checkForUpdates() - Function started...");
		// A fresh map on each call keeps the body at exactly one "action" entry, however many
		// times the check runs.
		params = new HashMap<String, String>();
		params.put("action", "checkPrivateVersion");

		// When offline, no request is sent and the user only sees a toast.
		if (Helper.isInternetAvailable(ac))
		{
			checkPrivateVersion();
		}
		else
		{
			Log.d("UpdateManager", "CheckForUpdates(): Impossible to update version due to lack of connection");
			Toast.makeText(ac, "ProWeb Mobility Express è attualmente offline. Verificare la connessione internet e riprovare", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Public, but the download URL is built from link, so this needs a successful redirect lookup
	 * first. Otherwise the URL starts with the text "null".
	 */
	public void askUserForUpdate()
	{
		final Dialog changing = new Dialog(ac);
		changing.requestWindowFeature(Window.FEATURE_NO_TITLE);
		changing.setContentView(R.layout.confirmdialog);
		TextView title = changing.findViewById(R.id.dialog_confirm_header_textview);
		TextView message = changing.findViewById(R.id.dialog_confirm_body_textview);

		title.setText("Nuova versione disponibile");
		message.setText("E' disponibile una nuova versione dell'applicazione. Si desidera effettuare l'aggiornamento?");

		TextView ok = changing.findViewById(R.id.dialog_confirm_confirm);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A new task is made on every click because an AsyncTask instance can be executed
				// only once.
				uc = new UpdateControl(ac.getApplicationContext());
				uc.execute(link + Helper.getDbLink() + "express.apk");
				changing.dismiss();
			}
		});

		TextView cancel = changing.findViewById(R.id.dialog_confirm_cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				changing.dismiss();
			}
		});

		changing.show();
	}

	private void nextCheck()
	{
		Log.d("UpdateManager", "checkAppVersion() - Request started...");
		// Volley sends a JsonObjectRequest with a non-null body as a POST, so params travels as
		// the JSON body. The listeners run on the main thread, which lets them show toasts and the
		// dialog.
		JsonObjectRequest req = new JsonObjectRequest(link + Helper.getDbLink() + "ExpressControl.php", new JSONObject(params), new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				// Responses without a "result" key are ignored with no message to the user.
				if (response != null && response.has("result"))
				{
					try
					{
						Log.d("UpdateManager", "checkAppVersion() - Request finished - Response: " + response.getString("result") + " - Version: " + response.optInt("version"));

						// matches() tests the whole string as a regex, and "success" has no
						// special characters, so this is an exact comparison.
						if (response.getString("result").matches("success"))
						{
							// getInt throws JSONException if "version" is missing or not numeric,
							// and the catch below absorbs it. A server value of 12 against a local
							// 11 opens the dialog, while 11 against 11 shows "no updates".
							if (response.getInt("version") > Helper.getPrivateVersion())
							{
								askUserForUpdate();
							}
							else
								Toast.makeText(ac, "Non ci sono aggiornamenti disponibili", Toast.LENGTH_LONG).show();
						}
						else if (response.getString("result").matches("error"))
						{
							// The error branch only logs, and any other result value does nothing.
							Log.d("Express Connection", "checkAppVersion() Error - " + response.getString("method") + " - " + response.getString("message"));
						}

						VolleyLog.v("Response:%n %s", response.toString(4));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.e("Express Connection", "checkAppVersion() Volley Error - " + error.getMessage());
			}
		});

		// Timeout of 60000 ms with 0 retries, so one attempt can wait up to a minute before the
		// error listener fires.
		req.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		ConnectionController.getInstance().addToRequestQueue(req);
	}

	private void checkPrivateVersion()
	{
		Log.d("UpdateManager", "getRedirectLink() - Request started...");
		// An empty but non-null body still makes Volley send this as a POST.
		JsonObjectRequest req = new JsonObjectRequest(Helper.getRedirectLink(), new JSONObject(), new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject response)
			{
				if (response != null && response.has("result"))
				{
					try
					{
						Log.d("UpdateManager", "getRedirectLink() - Request finished - Response: " + response.getString("result"));

						if (response.getString("result").matches("success"))
						{
							// Trimmed so that stray whitespace from the server does not end up
							// inside the built URLs.
							link = response.getString("ip").trim();
							// Chaining the second request from this callback guarantees link is
							// set before nextCheck uses it.
							nextCheck();
						}
						else if (response.getString("result").matches("error"))
						{
							Log.d("Mobility Connection", "checkAppVersion() Error - " + response.getString("method") + " - " + response.getString("message"));
						}

						VolleyLog.v("Response:%n %s", response.toString(4));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				Log.e("Mobility Connection", "checkAppVersion() Volley Error - " + error.getMessage());
			}
		});

		req.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		ConnectionController.getInstance().addToRequestQueue(req);
	}


	/**
	 * Downloads the APK from the URL passed to execute and returns the saved path, or null on any
	 * exception; onPostExecute then starts the installer.
	 */
	private class UpdateControl extends AsyncTask<String, Void, String> {
		
		private ProgressDialog dialog;
		private Context context;
		private File apkFile;

		public UpdateControl(Context context)
		{
			this.context = context;
			// From Android 7 the installer reads the file through the FileProvider, so it can stay
			// in the app's own storage, where no other app can replace it.
			apkFile = new File(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getCacheDir() : Environment.getExternalStorageDirectory(), "express_update.apk");
		}
		
		@Override
		protected void onPreExecute() {
	        dialog = new ProgressDialog(ac);
	        // Not cancelable, so the user cannot dismiss it mid-download. Progress is a percentage
	        // from 0 to 100.
	        dialog.setCancelable(false);
	        dialog.setTitle("Download nuova versione in corso");
	        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        dialog.setProgress(0);
	        dialog.setMax(100);
	        dialog.show();
		}
		
		@Override
		protected String doInBackground(String... f_url) {
		    int count;
		    try {
		        URL url = new URL(f_url[0]);
		        URLConnection conection = url.openConnection();
		        // This connection only supplies the content length, and url.openStream below opens
		        // a second connection for the bytes. getContentLength returns -1 when the server
		        // sends no length.
		        conection.connect();
		        // getting file length
		        int lenghtOfFile = conection.getContentLength();

		        // input stream to read file - with 8k buffer
		        InputStream input = new BufferedInputStream(url.openStream(), 8192);
		        
		        //Cancello se esiste il file
		        if(apkFile.exists())
		        	apkFile.delete();
		        
		        // Output stream to write file
		        OutputStream output = new FileOutputStream(apkFile);

		        // Data is copied in chunks of at most 1024 bytes.
		        byte data[] = new byte[1024];

		        long total = 0;

		        // Progress is computed only when the length is known, using long arithmetic to
		        // avoid overflow. For example, 524288 of 2097152 bytes gives 524288*100/2097152 =
		        // 25.
		        while ((count = input.read(data)) != -1) {
		            total += count;
		            // publishing the progress....
		            if(lenghtOfFile > 0)
		            	dialog.setProgress((int) ((total * 100) / lenghtOfFile));
		            // writing data to file
		            output.write(data, 0, count);
		        }

		        // flushing output
		        output.flush();

		        // closing streams
		        output.close();
		        input.close();
		        // The path is returned only after the output is flushed and closed, so the
		        // installer never sees a partly written file.
		        return apkFile.getPath();
		    } catch (Exception e) {
		        Log.e("Error: ", e.getMessage());
		    }

		    return null;
		}
		
		@Override
		protected void onPostExecute(String apkPath) {
	        if(dialog.isShowing())
	        	dialog.dismiss();
			// A null path means doInBackground hit an exception, so no installer is launched.
			if (apkPath == null) {
				Toast.makeText(ac, "Download dell'aggiornamento non riuscito. Si prega di riprovare", Toast.LENGTH_LONG).show();
				return;
			}
			
			//Apro l'installer per aggiornare la versione
			Intent intent;
			
			//Android versione 7
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				// The authority string must match the one declared for the FileProvider, or
				// getUriForFile throws.
				Uri apkUri = FileProvider.getUriForFile(ac, context.getApplicationContext().getPackageName() + ".it.branotec.prowebmobilityexpress.provider", apkFile);
			    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			    intent.setData(apkUri);
			    // The read grant lets the installer open the content URI without storage
			    // permission.
			    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    // The result with request code 956 is delivered to ac's onActivityResult.
			    ac.startActivityForResult(intent, 956);
			}
			//Android vesione minori di 7
			else {
				Uri apkUri = Uri.fromFile(apkFile);
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
				// NEW_TASK is needed because context is the application context, not an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);  
			}
			
			// Runs after either installer launch, closing the calling activity.
			ac.finish();
		}
	}
}
