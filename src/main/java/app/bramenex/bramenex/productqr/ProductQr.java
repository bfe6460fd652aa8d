/*
 * Runs a camera preview that scans QR or Data Matrix codes of the form serial=…&idProducto=…, then
 * sends the user to the product's chat rooms or to a dialog that names and saves a new scan. The
 * detector callback sets flagScan to "1" and hands off to existScan on the UI thread. A product
 * already scanned goes to RoomsList; otherwise obtainReal fetches a title and photo URL,
 * savePhotoInternet stores the photo, and ringDialog opens callingProduct after a delay. Saving
 * posts the scan through setScan, whose completion runs adviceProductUser to manage Firebase topic
 * subscriptions by member count. The barcode id and serial live in idB and sn and are shared by
 * every step, and paths that abandon a scan reset flagScan to "0" and restart the camera.
 */
package app.bramenex.bramenex.productqr;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.chat.RoomsList;
import app.bramenex.bramenex.notifications.Notifications;
import app.bramenex.bramenex.productcard.ProductCard;
import app.bramenex.bramenex.productslist.ProductsList;
import app.bramenex.bramenex.vars.Constants;
import app.bramenex.bramenex.vars.CustomRequest;
import app.bramenex.bramenex.vars.LongInt;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductQr extends Activity {
    RelativeLayout layoutBackListProd;
    TextView queCodigo;
    String dataQr;
    Barcode idBarcode;
    /**
     * Scan gate shared with the detector thread: "0" accepts the next detected code, and "1"
     * ignores detections while one is being handled.
     */
    String flagScan = "0";
    Button backListProd;

    /**
     * Product id taken from the scanned code; the requests, file name and Firebase topics for the
     * current scan are all built from it.
     */
    String idB;
    /**
     * Serial from the scanned code, sent with the scan and used for the favourite check when
     * non-empty.
     */
    String sn;
    /**
     * Copied from MainActivity when the activity is constructed, so a later change there is not
     * seen here.
     */
    String email = MainActivity.email;
    CameraSource cameraSource;
    SurfaceView cameraPreview;
    Button searcher;
    JSONObject jsonExistCom;
    File mediaFileP = null;
    /**
     * Photo source URL that savePhotoInternet downloads; obtainReal or obtainAPIUPC sets it just
     * before the download.
     */
    String urlPhoto = "";
    String titProd;
    String user = MainActivity.user;
    /**
     * Title and image file name handed to the naming dialog by ringDialog; the other Tmp fields
     * are filled only by obtainAPIUPC.
     */
    String titleTmp = "";
    String imageTmp = "";
    String typeTmp = "";
    String brandTmp = "";
    String authorTmp = "";
    String ISBNTmp = "";
    String ACCESS_KEY_ID = "";
    String SECRET_KEY = "";
    String ENDPOINT = "webservices.amazon.es";
    /**
     * First-scan marker from preferences: "0" until a named scan is saved, then "1".
     */
    String prodCount = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_qr);

        layoutBackListProd = findViewById(R.id.layoutBackListProd);

        prodCount = MainActivity.prefes.getString("prodCount", "0");
        cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);
        // Sets up the detector and registers surface callbacks; the camera itself starts only once
        // the preview surface is created.
        createCameraSource();

        backListProd = findViewById(R.id.backListProd);
        backListProd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back navigation opens the product list explicitly and finishes this screen
                // instead of returning to whatever launched it.
                Intent i1 = new Intent(ProductQr.this, ProductsList.class);
                startActivity(i1);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        });

        queCodigo = findViewById(R.id.queCodigo);
        queCodigo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i2 = new Intent(ProductQr.this, InfoQr.class);
                startActivity(i2);
                overridePendingTransition(R.anim.left_in,R.anim.left_out);
            }
        });
    }

    // Dialogo de espera antes de entrar en las salas del producto
    public void launchRingDialogtoRooms() {
        // The title fetch and a fixed 5-second wait run off the UI thread. If the request or parse
        // fails, the error is swallowed and RoomsList still opens with titProd as it last was, or
        // null if it was never set.
        final ProgressDialog ringProgressDialog = new ProgressDialog(ProductQr.this, R.style.MyProgressDialogStyle);
        ringProgressDialog.setMessage("Entrando en las salas del producto ...");
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The request carries email, idB and token, and the title is read from
                    // producto.producto in the reply.
                    String response = Constants.Gett(Constants.urlGetProd+"?email="+MainActivity.email+"&idProducto="+idB + "&token=" + MainActivity.token, ProductQr.this);

                    JSONObject jsonRoot = new JSONObject(response);
                    JSONObject jsonData = jsonRoot.getJSONObject("producto");
                    titProd = jsonData.get("producto").toString();

                    Thread.sleep(5000);
                } catch (Exception e) {
                }
                ringProgressDialog.dismiss();

                // RoomsList receives the product id, its title and two further extras, both fixed
                // at "0".
                Intent i = new Intent(ProductQr.this, RoomsList.class);
                i.putExtra("idP", idB);
                i.putExtra("titProd", titProd);
                i.putExtra("tipo", "0");
                i.putExtra("actype", "0");
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        }).start();
    }
    /**
     * Shows a progress dialog for 5 seconds on a background thread, then opens ProductCard for idB
     * and finishes this screen.
     */
    public void launchRingDialogtoCard() {
        final ProgressDialog ringProgressDialog = new ProgressDialog(ProductQr.this, R.style.MyProgressDialogStyle);
        ringProgressDialog.setMessage("Entrando en la ficha del producto ...");
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
                ringProgressDialog.dismiss();

                Intent i = new Intent(ProductQr.this, ProductCard.class);
                i.putExtra("idBarcode", idB);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        }).start();
    }
    /**
     * Same 5-second wait, ending in the product list instead.
     */
    public void launchRingDialogtoProductList() {
        final ProgressDialog ringProgressDialog = new ProgressDialog(ProductQr.this, R.style.MyProgressDialogStyle);
        ringProgressDialog.setMessage("Entrando en el listado de Productos ...");
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
                ringProgressDialog.dismiss();

                Intent i = new Intent(ProductQr.this, ProductsList.class);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        }).start();
    }
    /**
     * Waits 5 seconds off the UI thread, then posts callingProduct onto the UI thread, since the
     * naming dialog has to be built there. titleTmp and imageTmp are read when the post runs.
     */
    public void ringDialog() {
        final ProgressDialog ringProgressDialog = new ProgressDialog(this, R.style.MyProgressDialogStyle);
        ringProgressDialog.setMessage("Cargando datos del Producto");
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(5000);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            callingProduct(titleTmp, imageTmp);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The progress dialog is dismissed right after the post, not after the naming
                // dialog shows.
                ringProgressDialog.dismiss();
            }
        }).start();
    }

    /**
     * Runs on the UI thread from the detector handoff and asks the server whether this email has
     * already scanned idB.
     */
    public void existScan() {
        // Only email and idB are sent here, without the token.
        String response = Constants.Gett(Constants.urlExistScan+"?email="+email+"&idProducto="+idB, this);
        try {
            JSONObject jsonRoot = new JSONObject(response);
            // Only the string "true" counts as an earlier scan and goes straight to the rooms; any
            // other value, including a JSON boolean, fetches the product instead. If the request
            // or parse fails, neither happens and scanning resumes.
            if (jsonRoot.get("respuesta").equals("true")) {
                //Navegar a las salas
                launchRingDialogtoRooms();
            } else {
                obtainReal();
            }
        } catch (Exception e) {
            e.printStackTrace();
            flagScan = "0";
            try {
                cameraSource.start(cameraPreview.getHolder());
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * Looks up the product's stored title, downloads its photo and schedules the naming dialog;
     * the server's "isbn" field is used as the photo URL.
     */
    public void obtainReal() {
        String response = Constants.Gett(Constants.urlGetProdReal+"?idProducto="+idB, this);
        try {
            JSONObject jsonRoot = new JSONObject(response);

            JSONObject jsonData = jsonRoot.getJSONObject("producto");
            titleTmp = jsonData.get("producto").toString();
            urlPhoto = jsonData.get("isbn").toString();
            savePhotoInternet();
            // The name matches the file savePhotoInternet writes: for example, idB "777" and user
            // "u1" give "777_u1.jpg". savePhotoInternet handles its own failures, so the name is
            // set and the dialog opens even when no photo was saved.
            imageTmp = idB + "_" + user + ".jpg";


            ringDialog();
        } catch (Exception e) {
            // No product to name: scanning resumes
            e.printStackTrace();
            flagScan = "0";
            try {
                cameraSource.start(cameraPreview.getHolder());
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }

    }

    /**
     * Alternative lookup through an item search. It clears every Tmp field first so nothing from
     * an earlier scan leaks in, then takes only the first item and fills title, first image and
     * brand, while type, author and ISBN stay empty.
     */
    public void obtainAPIUPC() {

        String response = Constants.Gett(Constants.urlGetItemSearch + "?email=" + MainActivity.email + "&idProducto=" + idB + "&token=" + MainActivity.token, this);

        try {

            JSONObject jsonRoot = new JSONObject(response);
            JSONObject jsonItems = jsonRoot.getJSONObject("result");
            titleTmp = "";
            imageTmp = "";
            typeTmp = "";
            brandTmp = "";
            authorTmp = "";
            ISBNTmp = "";

            // With no items the product is not posted, but ringDialog still opens the naming
            // dialog with an empty title.
            if (jsonItems.getJSONArray("items").length() > 0 ) {
                JSONArray jsonArrayItems = jsonItems.getJSONArray("items");
                JSONObject jsonItem = jsonArrayItems.getJSONObject(0);
                if (jsonItem.has("title"))
                    titleTmp = jsonItem.getString("title").toString();

                if (jsonItem.has("images")) {
                    if (jsonItem.getJSONArray("images").length() > 0 ) {

                        urlPhoto = jsonItem.getJSONArray("images").getString(0).toString();
                        savePhotoInternet();
                        imageTmp = idB + "_" + user + ".jpg";
                    }
                }
                if (jsonItem.has("brand"))
                    brandTmp = jsonItem.getString("brand").toString();

                // Registers the found product on the server before the dialog appears.
                setProductoReal(idB,titleTmp,typeTmp,brandTmp,authorTmp,ISBNTmp);
            }
            ringDialog();
        } catch (Exception e) {
            // A failed request or parse only prints the trace, and no dialog opens.
            e.printStackTrace();
        }

    }

   /**
    * Posts the product fields to the product endpoint, passing null for both callbacks, so nothing
    * here reacts to the reply; the request just joins the shared Volley queue.
    */
   public void setProductoReal(String idBarcode,String producto, String tipo, String marca, String autorProd, String isbn) {
       //Creamos una lista con los datos que mandaremos al servidor
       HashMap<String, String> params = new HashMap<String, String>();
       params.put("idBarcode", idBarcode);
       params.put("producto", producto);
       params.put("tipo", tipo);
       params.put("marca", marca);
       params.put("autorProd", autorProd);
       params.put("isbn", isbn);

       CustomRequest postCodeRequest = new CustomRequest(Request.Method.POST, Constants.urlSetProducto, params, null, null);

       RequestFuture<JSONObject> future = RequestFuture.newFuture();

       // Cola peticiones
       MainActivity.queue.add(postCodeRequest);
   }

    /**
     * Builds the non-cancelable naming dialog, prefilled with the product title. Its close and
     * exit buttons resume scanning, and its save button stores the scan and heads for the rooms.
     * The returned string is fixed, and ringDialog ignores it.
     */
    public String callingProduct(String producto, String pathFoto) {
        LayoutInflater factory = LayoutInflater.from(this);
        View dialogView = factory.inflate(R.layout.info_dialog_twobuttonandtext, null);
        final TextView titRooms = (TextView) dialogView.findViewById(R.id.textDialog);
        titRooms.setText(R.string.add_titleproduct);
        final ImageButton close_viewTouch = (ImageButton) dialogView.findViewById(R.id.closeButton);

        final EditText editDialog = (EditText) dialogView.findViewById(R.id.editDialog);
        final Button dialogButtonL = (Button) dialogView.findViewById(R.id.dialogButtonL);
        final Button saveRooms = (Button) dialogView.findViewById(R.id.dialogButtonR);
        saveRooms.setText(R.string.save);
        dialogButtonL.setText(R.string.exit);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProductQr.this,
                R.style.MyAlertStyleProductList);
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);
        editDialog.setText(producto);
        final AlertDialog dialog = alertDialogBuilder.create();
        close_viewTouch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cerrar el dialogo y volver a escanear
                try {
                    // Without camera permission the click returns before cancelling, so the dialog
                    // stays open.
                    if (ActivityCompat.checkSelfPermission(ProductQr.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    dialog.cancel();
                    // Resetting the flag before the restart lets a code in the next frame through.
                    flagScan = "0";

                    cameraSource.start(cameraPreview.getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        saveRooms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Guardamos el escaneo con el nombre indicado
                try {
                    // An empty name is replaced by the barcode id after a toast: for example, an
                    // empty field with idB "777" saves as "777".
                    if ((editDialog.getText().toString().isEmpty())) {
                        Toast.makeText(getApplication().getApplicationContext(), R.string.toast_nombrevacio, Toast.LENGTH_SHORT).show();
                        editDialog.setText(idB);
                    }
                    // pathFoto is the local file name from imageTmp, not a full path; setScan
                    // posts in the background, and this click goes on without waiting.
                    setScan(editDialog.getText().toString(),pathFoto);
                    // The favourite check runs only when the code carried a non-empty serial.
                    if (sn != null && !"".equals(sn)) {
                        String response = Constants.Gett(Constants.urlCheckFav+"?email="+email+"&idProducto="+idB+"&serial="+sn, getApplication().getApplicationContext());
                        JSONObject jsonRoot = new JSONObject(response);
                        String checkfav = jsonRoot.get("correcto").toString();
                    }

                    overridePendingTransition(R.anim.left_in, R.anim.left_out);
                    // adviceProductUser runs from setScan once the server has stored the scan.
                    launchRingDialogtoRooms();
                    // The marker is written once, and commit saves it synchronously.
                    if (prodCount.equals("0")) {
                        SharedPreferences.Editor editor = MainActivity.prefes.edit();
                        editor.putString("prodCount", "1");
                        editor.commit();
                    }
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialogButtonL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cerrar el dialogo y volver a escanear
                try {
                    // Same permission guard as the close button.
                    if (ActivityCompat.checkSelfPermission(ProductQr.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    dialog.cancel();
                    flagScan = "0";
                    cameraSource.start(cameraPreview.getHolder());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();

        return "Hola";
    }

    // Descarga la foto del producto y la guarda en la galeria
    public void savePhotoInternet() {
        InputStream input;
        try {
            mediaFileP = new File(Constants.APATHPROD + idB + "_" + user + ".jpg");
            // The directory is found by resolving a probe file name inside it, so both sides go
            // through the same canonical resolution.
            File prodDir = new File(Constants.APATHPROD + "_").getCanonicalFile().getParentFile();
            File prodParent = mediaFileP.getCanonicalFile().getParentFile();
            // An idB carrying path separators or ".." that resolves outside the product directory
            // gives a different parent and aborts before any download.
            if (prodParent == null || !prodParent.equals(prodDir)) {
                throw new IOException("Invalid product image path");
            }
            URL url = new URL(urlPhoto);
            // The connection opens and the copy runs on the calling thread, which on the scan path
            // is the UI thread.
            input = url.openConnection().getInputStream();
            // Both streams are closed also when the copy fails.
            try (input; FileOutputStream output = new FileOutputStream(mediaFileP)) {
                // Copies in 512-byte chunks until read reports end of stream with -1, writing only
                // the bytes actually read.
                byte[] buffer = new byte[512];
                int bytesRead = 0;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                output.flush();
            }
            // The gallery entry uses the file name as both title and description.
            MediaStore.Images.Media.insertImage(getContentResolver(), mediaFileP.getAbsolutePath(), mediaFileP.getName(), mediaFileP.getName());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_savefailed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * doInBackground waits for the server's reply to the POST, so onPostExecute, and with it
     * adviceProductUser, counts the users with this scan stored.
     */
    private void setScan(final String producto, final String pathFoto) {
        class SetScan extends AsyncTask<Void, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                adviceProductUser();
            }
            @Override
            protected String doInBackground(Void... v) {
                //Creamos una lista con los datos que mandaremos al servidor
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("email",email);
                params.put("idProducto",idB);
                params.put("serial",sn);
                params.put("producto",producto);
                params.put("pathFoto",pathFoto);
                params.put("token", MainActivity.token);

                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                // The same future serves as success and error listener, so get() returns on a
                // reply and throws on a failure.
                CustomRequest postCodeRequest = new CustomRequest(Request.Method.POST, Constants.urlSetScan, params, future, future);

                // Cola peticiones
                MainActivity.queue.add(postCodeRequest);
                try {
                    // Blocks the background thread until the reply. An error is caught here, so
                    // onPostExecute, and adviceProductUser with it, still runs.
                    future.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "hola";
            }
        }
        SetScan confirm = new SetScan();
        confirm.execute();
    }

    // Cuenta los usuarios del producto (cache de 4 minutos) y gestiona las suscripciones y avisos
    public void adviceProductUser() {
        String cuantos = "1";
        // A cache entry is used for 4 minutes (4 × 60000 = 240000 ms); an older one is refetched.
        if(MainActivity.cacheUsuProd.get(idB)!=null //Miramos de ver si la cache existe ya.
                && (MainActivity.cacheUsuProd.get(idB).getTiempo() + (60000*4)) > System.currentTimeMillis()) { // 4 minutos
            cuantos = MainActivity.cacheUsuProd.get(idB).getCuantos();
        } else {
            // A missing or old entry triggers a fetch; if it fails, nothing is cached and the
            // count stays "1".
            String response = Constants.Gett(Constants.urlGetUsuProdCount + "?idProducto=" + idB, this);
            try {
                JSONObject jsonRoot = new JSONObject(response);
                // The reply is turned into a string by concatenation, so a numeric 2 compares as
                // "2" below.
                cuantos = jsonRoot.get("respuesta") + "";
                // The entry stores the fetch time, which the 4-minute check above compares
                // against.
                MainActivity.cacheUsuProd.put(idB, new LongInt(System.currentTimeMillis(), cuantos));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // The count picks the action: the first member subscribes to topics idB and idB+"C",
            // the second notifies topic idB+"C" that this nick joined, the third unsubscribes from
            // idB+"C", and any other count does nothing. Example: idB "777" with a count of "2"
            // pushes to topic "777C".
            if ("1".equals(cuantos)) { //primero
                FirebaseMessaging.getInstance().subscribeToTopic(idB+"C");
                FirebaseMessaging.getInstance().subscribeToTopic(idB);
            } else if ("2".equals(cuantos)) { // Si es 2 mandar notificacion.
                JSONObject message = new JSONObject();
                message.put("idBarcode",idB);
                message.put("zoneNotify","PRODUCT_CARD");
                Notifications.sendPushNotification(idB+"C",  "Nuevo miembro", MainActivity.nick + " se ha unido.", message);
            } else if ("3".equals(cuantos)) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(idB+"C");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the preview and barcode pipeline: the preview is set to full width and half the
     * display height, the detector accepts only QR and Data Matrix, and the camera requests a
     * preview at full display size with autofocus.
     */
    private void createCameraSource() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        RelativeLayout.LayoutParams cameraPos = new RelativeLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels/2);
        cameraPreview.setLayoutParams(cameraPos);

        // Formatos de codigo que reconoce el detector
        final BarcodeDetector barcodeDetector =
                new BarcodeDetector.Builder(this)
                        .setBarcodeFormats(Barcode.QR_CODE | Barcode.DATA_MATRIX)
                        .build();

        // creating camerasource
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
                .build();

        // Camera start and stop follow the preview surface's lifecycle.
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {

            public void surfaceCreated(SurfaceHolder holder) {

                try {

                    // Without camera permission the surface is created but the camera never
                    // starts, so no detections arrive.
                    if (ActivityCompat.checkSelfPermission(ProductQr.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    cameraSource.start(cameraPreview.getHolder());

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stopping keeps the source reusable; release happens in onDestroy.
                cameraSource.stop();
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }
        });


        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // This callback runs on the detector's thread for every frame. flagScan "0" means
                // ready; switching it to "1" lets only the first barcode of one frame through
                // until a dialog button or a failed lookup sets it back to "0".
                if (barcodes.size() > 0 && flagScan.equals("0")) {
                    flagScan = "1";
                    idBarcode =  barcodes.valueAt(0);

                    // displayValue is the decoded text of the first barcode in the frame.
                    dataQr = idBarcode.displayValue;
                    int posId = dataQr.indexOf("idProducto=");
                    int posSn = dataQr.indexOf("serial=");
                    // El codigo debe llevar serial= antes de idProducto=
                    if (posId > -1 && posSn > -1 && posId > posSn) {
                        // Parsing relies on serial= coming first. idB is everything after
                        // "idProducto=" to the end of the text, and sn runs from "serial=" to the
                        // first "&" after it. Example:
                        // "serial=AB12&idProducto=777" gives sn "AB12" and idB "777".
                        idB = dataQr.substring(dataQr.indexOf("idProducto=")+"idProducto=".length());
                        sn = dataQr.substring(dataQr.indexOf("serial=")+"serial=".length(), dataQr.indexOf("&", posSn));
                        // Camera and dialog work goes through the UI thread, since this callback
                        // is not on it. On this path flagScan stays "1"; scanning resumes through
                        // the naming dialog's buttons, or when the product cannot be looked up.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stopping the camera ends preview and detection while the lookup
                                // runs.
                                cameraSource.stop();
                                existScan();
                            }
                        });
                    } else {
                        // Any other text stops the camera and shows an incompatibility dialog on
                        // the UI thread. This covers "idProducto=777&serial=AB12", where the id
                        // comes first, and any code missing either key.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cameraSource.stop();
                                LayoutInflater factory = LayoutInflater.from(ProductQr.this);
                                View dialogView = factory.inflate(
                                        R.layout.info_dialog_onebutton, null);
                                final TextView titRooms = (TextView) dialogView.findViewById(R.id.textDialog);
                                titRooms.setText("BRAMENEX CODE (QR) no compatible");
                                final Button dialogButton = (Button) dialogView.findViewById(R.id.dialogButton);
                                dialogButton.setText(R.string.ok);
                                final ImageButton close_viewTouch = (ImageButton) dialogView.findViewById(R.id.closeButton);

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                        ProductQr.this, R.style.MyAlertStyleProductList);
                                alertDialogBuilder.setView(dialogView);
                                alertDialogBuilder.setCancelable(false);

                                final AlertDialog dialog = alertDialogBuilder.create();
                                // Neither back nor an outside touch closes it, so one of its two
                                // buttons must.
                                dialog.setCanceledOnTouchOutside(false);
                                close_viewTouch.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        try {
                                            cameraSource.start(cameraPreview.getHolder());
                                            // flagScan returns to "0" only once the camera has
                                            // restarted without an IOException.
                                            flagScan = "0";
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                dialogButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        try {
                                            cameraSource.start(cameraPreview.getHolder());
                                            flagScan = "0";
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Back opens the product list explicitly, the same as the on-screen back button.
     */
    public void onBackPressed() {
        Intent i1 = new Intent(ProductQr.this, ProductsList.class);
        startActivity(i1);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the camera and its barcode detector.
        cameraSource.release();
    }

    /**
     * Accepts any text Long.parseLong can parse: "123" and "-5" give true, while "12a", an empty
     * string, null or a value beyond the long range give false.
     */
    private boolean isNumeric(String str) {
        try
        {
            Long.parseLong(str);
            return true;
        }
        catch (NumberFormatException e){
            return false;
        }
    }
}
