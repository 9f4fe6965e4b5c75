/*
 * Shows a full-screen camera dialog that previews on a SurfaceView, takes a photo, stamps it with
 * the date and time, and saves it as a PNG. Creating the surface runs prepareCamera, which opens
 * the camera, picks the size and modes, and starts the preview; surfaceDestroyed releases the
 * camera. The shoot button autofocuses and then takes a picture, and pictureCallback rotates,
 * stamps, shows and keeps the result. The save label runs SalvaFoto, which deletes the photo being
 * replaced, writes the new file and posts its path on the EventBus before closing the dialog.
 */
package it.branotec.prowebmobilityexpress;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ScattaPhotoDialog extends DialogFragment implements
        SurfaceHolder.Callback {

    private Dialog dialog;
    /**
     * Set from getArguments in onCreateView; SalvaFoto reads its scope and whom keys, so arguments
     * have to be supplied before the dialog is shown.
     */
    private Bundle bndl;

    /**************** UI ***************/
    private Button scatta;
    private TextView salvaFoto;
    private SurfaceView cameraSurface;
    private ImageView anteprimaScatto;
    private SurfaceHolder surfaceHolder;

    /************** Camera  ***************/
    private Camera camera;

    /**************Async *****************************/
    private ProgressDialog pdiag;

    /**************Foto *****************************/
    private Bitmap currentBitmap;
    /**
     * All three are set together in pictureCallback, as is currentBitmap above, which stays null
     * until the first shot. dateTimeFoto (dd-MM-yyyy HH:mm:ss) is drawn on the image and sent with
     * the saved path. dateFoto (ddMMyyyy) and timeFoto (HHmm) form the file name.
     */
    private String dateFoto, timeFoto, dateTimeFoto;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.dialog_scattaphoto, container, false);
        bndl = getArguments();
        scatta = rootView.findViewById(R.id.scattaphoto_dialog_scatta_button);
        salvaFoto = rootView.findViewById(R.id.scattaphoto_dialog_salvafoto_textview);
        cameraSurface = rootView.findViewById(R.id.scattaphoto_dialog_fotosurface_surfaceview);
        anteprimaScatto = rootView.findViewById(R.id.scattaphoto_dialog_anteprima_imageview);

        // Receives the JPEG bytes, because it is passed as the third argument of takePicture.
        pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Bitmap bm = BitmapFactory.decodeByteArray(data,0,data.length);
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                // Rotating by 90 swaps the sides, so a 1024x768 shot becomes a 768x1024 bitmap.
                Bitmap dest = Bitmap.createBitmap(bm,0,0,bm.getWidth(),bm.getHeight(),matrix,true);

                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                SimpleDateFormat sdfData = new SimpleDateFormat("ddMMyyyy");
                SimpleDateFormat sdfTime = new SimpleDateFormat("HHmm");

                dateTimeFoto = sdf.format(Calendar.getInstance().getTime());
                dateFoto = sdfData.format(Calendar.getInstance().getTime());
                timeFoto = sdfTime.format(Calendar.getInstance().getTime());

                // stamp the date and time on the picture
                Canvas cs = new Canvas(dest);
                Paint tPaint = new Paint();
                tPaint.setTextSize(48);
                tPaint.setColor(Color.BLUE);
                tPaint.setStyle(Paint.Style.FILL);


                cs.drawBitmap(dest, 0f, 0f, null);
                // measureText returns the width of "yY" at 48 px, which is used here as a vertical
                // offset. The text baseline sits that far plus 15 px below the top edge, at x =
                // 20, so the glyphs are not cut off at the top.
                float height = tPaint.measureText("yY");
                cs.drawText(dateTimeFoto, 20f, height+15f, tPaint);


                // A later shot overwrites currentBitmap, so the save label always stores the most
                // recent stamped picture.
                anteprimaScatto.setImageBitmap(dest);
                currentBitmap = dest;
                // The camera stops its preview after takePicture, so it is restarted here to allow
                // another shot.
                camera.startPreview();
            }
        };
        surfaceHolder = cameraSurface.getHolder();
        // The fragment receives the surface callbacks, so the camera is opened only once the
        // surface exists.
        surfaceHolder.addCallback(this);
        // Only older platforms need this for a camera preview; newer ones set the type themselves
        // and ignore the call.
        surfaceHolder
                .setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);


        shutterCallback = new Camera.ShutterCallback() {

            @Override
            public void onShutter() {
                Log.i("Log", "onShutter'd");
            }
        };

        jpegCallback = new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {


                try {
                    FileOutputStream outStream = null;

                    // Write to SD Card
                    outStream = new FileOutputStream(String.format(
                            "/sdcard/%d.jpg", System.currentTimeMillis()));
                    outStream.write(data);
                    outStream.close();
                    Log.d("Log", "onPictureTaken - wrote bytes: "
                            + data.length);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Log.d("Log", "onPictureTaken - jpeg");

            }
        };




        //-------------------------------------------------------------------
        scatta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs the camera opened in surfaceCreated; the picture is taken in
                // mAutoFocusTakePictureCallback once focusing ends.
                camera.autoFocus(mAutoFocusTakePictureCallback);

            }
        });

        salvaFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a shot there is nothing to save, and the date and time strings used in
                // the file name are still unset.
                if(currentBitmap == null){
                    Toast.makeText(getActivity(),"Nessuna foto scattata",Toast.LENGTH_LONG).show();
                }else {
                    // A new task is made on every click because an AsyncTask instance can run only
                    // once.
                    SalvaFoto savep = new SalvaFoto();
                    savep.execute(currentBitmap);
                }
            }
        });





        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature is removed here because requestFeature has to run before the window
        // gets its content view.
        dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // getDialog is null when the fragment is embedded rather than shown as a dialog; otherwise
        // the window is made to fill the screen in both directions.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }


    // takes the picture whether or not focusing succeeded
    private Camera.AutoFocusCallback mAutoFocusTakePictureCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                // Shutter and raw callbacks are null, so only pictureCallback receives data.
                camera.takePicture(null, null, pictureCallback);
                Log.i("tap_to_focus", "success!");
            } else {
                camera.takePicture(null, null, pictureCallback);
                Log.i("tap_to_focus", "fail!");
            }
        }
    };

    Camera.ShutterCallback shutterCallback;
    /**
     * Assigned in onCreateView, which runs before any button click can start a focus.
     */
    Camera.PictureCallback pictureCallback;
    Camera.PictureCallback jpegCallback;

    // Camere Methods--------------------------------

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width,
                                int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        // Opening waits for the surface because setPreviewDisplay in prepareCamera needs a ready
        // holder.
        prepareCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // Frees the camera for other apps; prepareCamera opens it again if the surface is created
        // anew.
        camera.release();
        camera = null;

    }


    private void prepareCamera() {
        // Any camera still held is released first, because Camera.open throws while the camera is
        // in use.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // With no id, Camera.open opens the first back-facing camera.
        camera = Camera.open();
        Camera.Parameters params = camera.getParameters();

        // The list must be non-empty or get(0) throws; entry 0 is the fallback when no width is in
        // range.
        List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
        Camera.Size optimalPictureSize = supportedPictureSizes.get(0);

        // first supported picture size with a width between 601 and 1024
        for(int i =0; i<supportedPictureSizes.size(); i++){
            Log.d("CameraSizes","Width: "+supportedPictureSizes.get(i).width+" Height: "+supportedPictureSizes.get(i).height+" Prog: "+i);
            // For example, widths listed as 4160, 1920, 1024, 800 select the 1024 entry. Widths
            // 4160 and 3264 both fail the test, so entry 0 is kept.
            if(supportedPictureSizes.get(i).width < 1025 && supportedPictureSizes.get(i).width > 600){
                optimalPictureSize = supportedPictureSizes.get(i);
                break;
            }
        }

        params.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);

        params.setFlashMode("auto");

        List<String> FocusModes = camera.getParameters().getSupportedFocusModes();
        // The modes come from a fresh getParameters call. Continuous-picture focus is used when
        // listed; otherwise single autofocus is used, which the shoot button triggers anyway.
        boolean isFocusSet = (FocusModes != null && FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE));
        if(isFocusSet) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }else{
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        params.setExposureCompensation(0);

        params.setPictureFormat(ImageFormat.JPEG);
        params.setJpegQuality(100);
        params.setRotation(0);

        // None of the settings above take effect until they are written back here.
        camera.setParameters(params);
        try {
            camera.setPreviewDisplay(surfaceHolder);
            // Only the on-screen preview is turned; setRotation(0) leaves captured JPEGs
            // unrotated, which is why pictureCallback rotates the bitmap by 90.
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (Exception exception) {
            Log.e("ProvaCamera", "init_camera: " + exception);
        }
    }

    /**Save image to sdcard**/
    /** Create a File for saving an image or video */
    private  File getOutputMediaFile(){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + "/Android/data/"
                + getActivity().getPackageName()
                + "/Files");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // doInBackground checks for this null before writing anything.
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }
        // Create a media file name
        final String mImageName= Helper.getSessioneAttivitaMisuratore().utposiz+"_"+dateFoto+"_"+timeFoto+".png";
        // The name is utposiz, dateFoto and timeFoto joined by underscores, as in
        // <utposiz>_<ddMMyyyy>_<HHmm>.png. Two saves in the same minute for the same session get
        // the same path, and FileOutputStream overwrites the earlier file.
        File mediaFile;
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
        return mediaFile;
    }

    /**
     * Shows a blocking progress dialog, deletes the photo being replaced, writes the bitmap, then
     * reports the path and timestamp and closes this dialog. If the bitmap cannot be written, it
     * says so and the dialog stays open.
     */
    private class SalvaFoto extends AsyncTask<Bitmap, Integer, Void> {

        /**
         * The map passes through all three steps. onPreExecute adds whom, but only in the
         * sostituzione case. doInBackground adds photopath and datetimephoto only after a
         * successful write. onPostExecute treats a missing photopath as failure and otherwise
         * posts the whole map.
         */
        private HashMap<String, String> hm;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //visualizza progress dialog
            pdiag = new ProgressDialog(getActivity());
            // Cannot be cancelled, so the user cannot leave while the file is being written.
            pdiag.setCancelable(false);
            pdiag.setMessage("Salvataggio foto in corso...");

            pdiag.show();
            hm = new HashMap<String, String>();
            //se il chiamante ha la chiave scope può essere solo con valore "sostituzione"
            //quindi vuol dire che si sta sostituendo o la foto del nuovo misuratore o la foto dell'ultima lettura
            //in caso contrario cancellare la sola foto dell'ultima lettura
            if (bndl.getString("scope") != null && bndl.getString("scope").equals("sostituzione")) {
                hm.put("whom", bndl.getString("whom"));
                if (bndl.getString("whom").equals("fotoultimalettura") && Helper.getSessioneAttivitaMisuratore().photoPath!=null) {
                    Helper.deletePhoto(Helper.getSessioneAttivitaMisuratore().photoPath);
                }
                if (bndl.getString("whom").equals("fotonuovalettura") && Helper.getSessioneAttivitaMisuratore().photoPathNuovoMisuratore!=null) {
                    Helper.deletePhoto(Helper.getSessioneAttivitaMisuratore().photoPathNuovoMisuratore);
                }

            } else if (Helper.getSessioneAttivitaMisuratore().photoPath != null) {
                Helper.deletePhoto(Helper.getSessioneAttivitaMisuratore().photoPath);
            }
        }

        @Override
        protected Void doInBackground(Bitmap... bitmapPhoto) {
            File pictureFile = getOutputMediaFile();
            if (pictureFile == null){
                Log.d("FotoLettura",
                        "Error creating media file, check storage permissions: ");
            }else {
                try {
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    // PNG is lossless, so the quality value 90 has no effect; only the first
                    // bitmap passed to execute is written.
                    bitmapPhoto[0].compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.close();
                } catch (FileNotFoundException e) {
                    Log.d("FotoLettura", "File not found: " + e.getMessage());
                    // Clearing the file sends control to the early return below, so no path is put
                    // in hm.
                    pictureFile = null;
                } catch (IOException e) {
                    Log.d("FotoLettura", "Error accessing file: " + e.getMessage());
                    pictureFile = null;
                }
            }
            // Nothing is reported for a photo that was not written; onPostExecute tells the user.
            if (pictureFile == null)
                return null;
            hm.put("photopath",pictureFile.getPath());
            hm.put("datetimephoto",dateTimeFoto);
            Log.d("FotoLettura","Fotopath: "+pictureFile.getPath());
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            //notifica e modifica elementi UI e chiudi pd
            if (!hm.containsKey("photopath")) {
                pdiag.dismiss();
                Toast.makeText(getActivity(), "Salvataggio foto non riuscito", Toast.LENGTH_LONG).show();
                return;
            }
            // Subscribers receive hm with Act.PHOTO_TAKEN and read the saved file from photopath
            // and the stamp from datetimephoto.
            EventBus.getDefault().post(new InternalEvent(hm, Act.PHOTO_TAKEN, null));

            pdiag.dismiss();
            // Dismissing removes the view, which destroys the surface, so surfaceDestroyed
            // releases the camera.
            dismiss();
            Log.d("SalvaFoto","Done");
        }
    }



}
