/*
 * Reads product barcodes from the camera and sends each accepted code down one of two paths:
 * straight to the product's chat rooms, or through a product lookup and a title dialog that
 * records the scan. The barcode processor accepts the first numeric code while flagScan is "0". It
 * pads the code to 13 digits into idB, stops the camera and runs existScan on the UI thread. When
 * existScan does not open the rooms, obtainAPIUPC fills the *Tmp fields, saves the photo and
 * registers the product. ringDialog then shows callingProduct, whose save button runs setScan and,
 * once that finishes, adviceProductUser. The detector thread, the UI thread and the helper threads
 * all share idB, sn, flagScan and the *Tmp fields.
 */
package app.bramenex.bramenex.productscan;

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
import android.widget.LinearLayout;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * As an Activity it is entered from other screens, and its back button and back key both lead to
 * ProductsList.
 */
public class ProductScan extends Activity{

    CameraSource cameraSource;
    SurfaceView cameraPreview;
    TextView queCodigo;
    RelativeLayout layoutBackListProd;
    /**
     * Both values are read from MainActivity's static fields once, when this object is
     * constructed, so a later reassignment of those fields is not seen here.
     */
    String email=MainActivity.email;
    String user=MainActivity.user;
    /**
     * Scan gate shared by the detector thread and the UI thread: "0" accepts the next detection
     * and "1" ignores detections until a failure path or a dialog button sets it back to "0".
     */
    String flagScan="0";
    Button searcher;
    JSONObject jsonExistCom;
    Button backListProd;
    /**
     * The last accepted detection; its displayValue is the source of idB.
     */
    Barcode idBarcode;
    /**
     * The 13-digit, zero-padded barcode string used as the product id in every request, topic name
     * and file name in this class.
     */
    String idB;
    File mediaFileP=null;
    String urlPhoto="";
    /**
     * Product data from the latest lookup, reset to empty at the start of each
     * obtainAPIUPC/obtainAPIOLD call so values from an earlier scan are not reused.
     */
    String titleTmp="";
    String imageTmp="";
    String typeTmp="";
    String brandTmp="";
    String authorTmp="";
    String ISBNTmp="";
    String ACCESS_KEY_ID="";
    String SECRET_KEY="";
    String ENDPOINT="webservices.amazon.es";
    /**
     * Product title fetched in launchRingDialogtoRooms and passed to RoomsList; it stays unchanged
     * when that fetch fails.
     */
    String titProd;
    /**
     * Text after the first comma of idB, or empty; it is sent as "serial" by setScan.
     */
    String sn;
    /**
     * Persisted counter read from MainActivity.prefes; callingProduct changes it from "0" to "1"
     * on the first saved scan.
     */
    String prodCount="0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_scan);

        layoutBackListProd=(RelativeLayout)findViewById(R.id.layoutBackListProd);
        // Read on each creation, so a value committed by callingProduct shows up the next time
        // this screen opens.
        prodCount = MainActivity.prefes.getString("prodCount","0");
        cameraPreview=(SurfaceView)findViewById(R.id.camera_preview);
        // Must run after cameraPreview is assigned, because it resizes that view and registers the
        // surface callback on its holder.
        createCameraSource();
        backListProd=(Button)findViewById(R.id.backListProd);
        // Leaves for the product list and finishes this screen, so it is not kept on the back
        // stack.
        backListProd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ProductScan.this, ProductsList.class);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        });
        queCodigo=(TextView)findViewById(R.id.queCodigo);
        // Opens the help screen without finishing, so going back returns here and the surface
        // callback restarts the camera.
        queCodigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ProductScan.this, InfoScan.class);
                startActivity(i);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        });

    }

    public void launchRingDialogtoRooms() {
        final ProgressDialog ringProgressDialog = new ProgressDialog(this, R.style.MyProgressDialogStyle);
        ringProgressDialog.setMessage("Entrando en las salas del producto ...");
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.show();

        // The request and the five-second wait run off the UI thread, so the progress dialog can
        // stay visible meanwhile.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Asks the server for the product record; the reply must contain "producto" as
                    // an object that itself holds a "producto" value, which becomes titProd.
                    String stringJSON = Constants.Gett(Constants.urlGetProd + "?email=" + MainActivity.email + "&idProducto=" + idB + "&token=" + MainActivity.token,ProductScan.this);


                    JSONObject info = new JSONObject(stringJSON);
                    info=(info.getJSONObject("producto"));
                    titProd=info.get("producto").toString();

                    // Only reached when the request and parsing succeed. On any exception the wait
                    // is skipped, and titProd keeps its previous value (null on the first scan).
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
                // Runs whether or not the fetch failed, so RoomsList opens in either case with idB
                // and whatever titProd holds.
                ringProgressDialog.dismiss();
                Intent i = new Intent(ProductScan.this, RoomsList.class);
                i.putExtra("idP", idB);
                i.putExtra("titProd",titProd);
                i.putExtra("tipo","0");
                i.putExtra("actype","0");
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        }).start();
    }

    public void launchRingDialogtoCard() {
        final ProgressDialog ringProgressDialog2 = new ProgressDialog(this, R.style.MyProgressDialogStyle);
        ringProgressDialog2.setMessage("Entrando en la ficha del producto ...");
        ringProgressDialog2.setCancelable(true);
        ringProgressDialog2.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // A fixed five-second pause with no work, only there to keep the progress
                    // dialog on screen before ProductCard opens.
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
                ringProgressDialog2.dismiss();
                Intent i = new Intent(ProductScan.this, ProductCard.class);
                i.putExtra("idBarcode",idB);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        }).start();
    }

    public void launchRingDialogtoProductList() {
        final ProgressDialog ringProgressDialog3 = new ProgressDialog(this, R.style.MyProgressDialogStyle);
        ringProgressDialog3.setMessage("Entrando en el listado de Productos ...");
        ringProgressDialog3.setCancelable(true);
        ringProgressDialog3.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Same fixed five-second pause before the product list opens and this screen
                    // finishes.
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
                ringProgressDialog3.dismiss();
                Intent i = new Intent(ProductScan.this, ProductsList.class);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        }).start();
    }


    public void ringDialog(){
        final ProgressDialog ringProgressDialog3 = new ProgressDialog(this, R.style.MyProgressDialogStyle);
        ringProgressDialog3.setMessage("Cargando datos del Producto");
        ringProgressDialog3.setCancelable(true);
        ringProgressDialog3.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The delay runs on the background thread. callingProduct is then posted to
                    // the UI thread because it inflates and shows a dialog.
                    Thread.sleep(5000);

                    ProductScan.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // Reads titleTmp and imageTmp when the posted task runs, so it shows
                            // the values that obtainAPIUPC set before calling ringDialog.
                            callingProduct(titleTmp,imageTmp);

                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Dismissed right after posting, so the progress dialog may close before the title
                // dialog appears.
                ringProgressDialog3.dismiss();

            }
        }).start();
    }


    /**
     * Decides the branch for a new scan. Only the string value "true" in "respuesta" leads to the
     * rooms. Any other value, including a JSON boolean, goes on to the lookup. If the request or
     * parse fails, scanning resumes.
     */
    public void existScan(){
        // Uses the email field captured at construction and sends no token, unlike the other
        // lookups.
        String stringJSON = Constants.Gett(Constants.urlExistScan + "?email="+ email +"&idProducto="+idB,ProductScan.this);

        try {
            JSONObject info = new JSONObject(stringJSON);
            if (info.get("respuesta").equals("true")) {
                launchRingDialogtoRooms();
            } else {
                obtainAPIUPC();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The camera was stopped before existScan, so this failure path reopens the gate and
            // restarts the preview to allow another try.
            flagScan = "0";
            try {
                cameraSource.start(cameraPreview.getHolder());
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }

    @Deprecated
    public String getUrlAPIBORRABLE() {

        // Builds a signed lookup URL for the product web service. If the signer cannot be created,
        // the method returns the string "Error" instead of a URL.
        SignedRequestsHelper helper;
        try {
            helper = SignedRequestsHelper.getInstance(ENDPOINT, ACCESS_KEY_ID, SECRET_KEY);
        } catch (Exception e) {
            e.printStackTrace();
            return "Error";
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("Service", "AWSECommerceService");
        params.put("Operation", "ItemLookup");
        params.put("AWSAccessKeyId", ACCESS_KEY_ID);
        params.put("AssociateTag", "YOUR_ASSOCIATE_TAG");
        // idB is sent as an EAN item id, which matches the 13-digit padding done in the detector.
        params.put("ItemId", idB);
        params.put("IdType","EAN");
        params.put("ResponseGroup", "Images,ItemAttributes");
        params.put("SearchIndex","All");

        // The signer turns the parameter map into the request URL, which is printed and returned.
        String requestUrl = helper.sign(params);
        System.out.println("Signed URL: \"" + requestUrl + "\"");


        return requestUrl;

    }


    /**
     * Looks up product data for idB, registers it with setProductoReal, and ends in the title
     * dialog, even when no item was found. If the lookup fails, scanning resumes.
     */
    public void obtainAPIUPC() {

        // Consulta API UPC
        String stringJSON = Constants.Gett(Constants.urlGetItemSearch + "?email="+ MainActivity.email +"&idProducto="+ idB+ "&token=" + MainActivity.token,ProductScan.this);

        try {
            JSONObject info = new JSONObject(stringJSON);
            // Needs a "result" object. A missing key throws and ends in the catch, which resumes
            // scanning.
            info=(info.getJSONObject("result"));


            // Cleared before parsing so a scan with no items reaches the dialog with an empty
            // title and no photo name.
            titleTmp = "";
            imageTmp = "";
            typeTmp ="";
            brandTmp = "";
            authorTmp = "";
            ISBNTmp = "";

            // Only the first item is used; with an empty "items" array nothing is registered, but
            // ringDialog still runs.
            if (info.getJSONArray("items").length()>0){
                info=(info.getJSONArray("items").getJSONObject(0));

                titleTmp = (info.has("title")) ? info.getString("title").toString() : "";
                if (info.has("images") && info.getJSONArray("images").length() > 0) {
                    urlPhoto = info.getJSONArray("images").getString(0).toString();
                    // imageTmp is set after this call even when the download fails, because
                    // savePhotoInternet catches its own errors and shows only a toast.
                    savePhotoInternet();
                    imageTmp = idB + "_" + user + ".jpg";
                }

                // In this path typeTmp, authorTmp and ISBNTmp stay empty, so setProductoReal
                // always receives empty strings for them here.
                brandTmp = (info.has("brand")) ? info.getString("brand").toString() : "";

                setProductoReal(idB, titleTmp, typeTmp, brandTmp, authorTmp, ISBNTmp);

            }

            // Reached both with and without items. The title dialog follows after the five-second
            // progress dialog.
            ringDialog();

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




    @Deprecated
    public void obtainAPIOLD() {

        // Expects an XML body converted by org.json. When the helper returns "400000", parsing and
        // registration are skipped but the dialog is still shown.
        String XMLResponse = Constants.GettXMLAmazon(Constants.urlGetItemSearch + "?email="+ MainActivity.email +"&idProducto="+ idB+ "&token=" + MainActivity.token,ProductScan.this);

        try {
                titleTmp = "";
                imageTmp = "";
                typeTmp ="";
                brandTmp = "";
                authorTmp = "";
                ISBNTmp = "";
            if (!"400000".equals(XMLResponse)){
                JSONObject info = XML.toJSONObject(XMLResponse);
                if (info.getJSONObject("ItemLookupResponse").getJSONObject("Items").has("Item")) {
                    // org.json turns a repeated Item element into an array and a single one into
                    // an object. optJSONObject returns null for the array case, which picks the
                    // first branch.
                    JSONObject itemX = info.getJSONObject("ItemLookupResponse").getJSONObject("Items").optJSONObject("Item");
                    if (itemX == null) {
                        JSONArray itemsXX = info.getJSONObject("ItemLookupResponse").getJSONObject("Items").getJSONArray("Item");
                        itemX = itemsXX.getJSONObject(0);
                        JSONObject attributes = itemX.getJSONObject("ItemAttributes");
                        // getString throws when Title is absent, which ends in the JSONException
                        // catch rather than giving an empty title.
                        titleTmp = (attributes.getString("Title") != null) ? attributes.getString("Title").toString() : "";
                        if (info.getJSONObject("ItemLookupResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(0).has("LargeImage") && info.getJSONObject("ItemLookupResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(0).getJSONObject("LargeImage").getString("URL").length() > 0) {
                            urlPhoto = info.getJSONObject("ItemLookupResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(0).getJSONObject("LargeImage").getString("URL").toString();
                            savePhotoInternet();
                            imageTmp = idB + "_" + user + ".jpg";
                        }
                        brandTmp = (attributes.has("Brand")) ? attributes.getString("Brand").toString() : "";
                        typeTmp = attributes.getString("ProductGroup").toString();
                        // Author and ISBN are only read for the "Libro" product group, and Artist
                        // only for "Música"; other groups leave both empty.
                        if (typeTmp.equals("Libro")) {
                            authorTmp = (attributes.has("Author")) ? attributes.getString("Author").toString() : "";
                            ISBNTmp = (attributes.has("ISBN")) ? attributes.getString("ISBN").toString() : "";
                        } else if (typeTmp.equals("Música")) {
                            authorTmp = (attributes.has("Artist")) ? attributes.getString("Artist").toString() : "";
                        }
                    } else {
                        JSONObject attributes = info.getJSONObject("ItemLookupResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("ItemAttributes");

                        titleTmp = (attributes.has("Title")) ? attributes.getString("Title").toString() : "";
                        if (itemX.has("LargeImage")) {
                            urlPhoto = info.getJSONObject("ItemLookupResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("LargeImage").getString("URL").toString();
                            savePhotoInternet();
                            imageTmp = idB + "_" + user + ".jpg";

                        }
                        brandTmp = (attributes.has("Brand")) ? attributes.getString("Brand").toString() : "";
                        typeTmp = attributes.getString("ProductGroup").toString();
                        if (typeTmp.equals("Libro")) {
                            authorTmp = (attributes.has("Author")) ? attributes.getString("Author").toString() : "";
                            ISBNTmp = (attributes.has("ISBN")) ? attributes.getString("ISBN").toString() : "";
                        } else if (typeTmp.equals("Música")) {
                            authorTmp = (attributes.has("Artist")) ? attributes.getString("Artist").toString() : "";
                        }
                    }
                }

                // Registers the product for any non-"400000" response, even when no Item was
                // present and every field is empty.
                setProductoReal(idB, titleTmp, typeTmp, brandTmp, authorTmp, ISBNTmp);


            }

            ringDialog();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }




    public void setProductoReal(String idBarcode,String producto,String tipo, String marca,String autorProd,String isbn) {

        // The six fields are posted as form parameters to Constants.urlSetProducto.
        HashMap<String, String> hashProductoReal = new HashMap<>() ;

        hashProductoReal.put("idBarcode", idBarcode);
        hashProductoReal.put("producto",producto);
        hashProductoReal.put("tipo",tipo);
        hashProductoReal.put("marca", marca);
        hashProductoReal.put("autorProd", autorProd);
        hashProductoReal.put("isbn",isbn);
        // Both listener arguments are null, so the POST is queued on the shared MainActivity.queue
        // and its reply is never handled.
        final CustomRequest jsonObjectRequest = new CustomRequest(Request.Method.POST, Constants.urlSetProducto, hashProductoReal,
                null,
                null);

        RequestFuture.newFuture();
        MainActivity.queue.add(jsonObjectRequest);

    }




    public String callingProduct(String proposedTitle, final String pathFoto){
        LayoutInflater li = LayoutInflater.from(this);
        // The dialog layout supplies the prompt text, an editable title, a close button and two
        // action buttons.
        final View confirmDialog = li.inflate(R.layout.info_dialog_twobuttonandtext, null);

        //Defino las acciones para el AlertDialog
        TextView nameField = (TextView)confirmDialog.findViewById(R.id.textDialog);
        nameField.setText(R.string.add_titleproduct);

        final ImageButton closeButton = (ImageButton) confirmDialog.findViewById(R.id.closeButton);
        final EditText editDialog=(EditText)confirmDialog.findViewById(R.id.editDialog);
        Button dialogButtonL = (Button) confirmDialog.findViewById(R.id.dialogButtonL);
        Button dialogButtonR = (Button) confirmDialog.findViewById(R.id.dialogButtonR);
        dialogButtonR.setText(R.string.save);
        dialogButtonL.setText(R.string.exit);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertStyleProductList);

        alertDialogBuilder.setView(confirmDialog);
        // Not cancelable, so only the three buttons can close it, and each of them decides whether
        // scanning resumes.
        alertDialogBuilder.setCancelable(false);

        // Pre-filled with the looked-up title, which is empty when nothing was found.
        editDialog.setText(proposedTitle);

        final AlertDialog dialog = alertDialogBuilder.create();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // Without camera permission the click returns early and the dialog stays open,
                    // since the camera could not be restarted.
                    if (ActivityCompat.checkSelfPermission(ProductScan.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    dialog.cancel();
                    flagScan = "0";
                    // Reopens the gate and restarts the preview so the user can scan another code.
                    cameraSource.start(cameraPreview.getHolder());

                } catch (IOException ie) {
                    ie.printStackTrace();
                }

            }
        });

        dialogButtonR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // An empty title is replaced by the barcode. For example, idB "0000012345678"
                    // is saved as that product's name.
                    if (editDialog.getText().toString().isEmpty()){
                        Toast.makeText(getApplication().getApplicationContext(),R.string.toast_nombrevacio, Toast.LENGTH_SHORT).show();
                        editDialog.setText(idB);
                    }

                    // setScan sends the scan in the background, and its onPostExecute calls
                    // adviceProductUser once the server has stored it.
                    setScan(editDialog.getText().toString(),pathFoto);
                    overridePendingTransition(R.anim.left_in, R.anim.left_out);

                    // The rooms screen is opened at once while setScan is still running, so the
                    // two steps overlap.
                    launchRingDialogtoRooms();

                    // Marks that at least one product has been saved; commit writes synchronously
                    // before the dialog closes.
                    if (prodCount.equals("0")){
                        SharedPreferences.Editor editor = MainActivity.prefes.edit();
                        editor.putString("prodCount","1");
                        editor.commit();
                    }
                	dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        dialogButtonL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    if (ActivityCompat.checkSelfPermission(ProductScan.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    dialog.cancel();
                    flagScan = "0";
                    cameraSource.start(cameraPreview.getHolder());

                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        });

        dialog.show();

        // The returned string is not used by ringDialog; the dialog's effects happen through its
        // button listeners.
        return "Hola";
    }


    public void savePhotoInternet(){
        try {
            // Uses the same idB_user.jpg name that obtainAPIUPC stores in imageTmp, so pathFoto in
            // setScan names this file.
            String stringPath=Constants.APATHPROD+idB+"_"+user+".jpg";
            mediaFileP=new File(stringPath);

            URL url=new URL(urlPhoto);

            // Both streams are closed also when the copy fails.
            try (InputStream is=url.openConnection().getInputStream();
                 FileOutputStream os = new FileOutputStream(mediaFileP)) {
                // Copies the download in 512-byte chunks until read returns -1 at end of stream.
                byte[] buffer=new byte[512];
                int len=0;
                while ((len=is.read(buffer)) !=-1){
                    os.write(buffer,0,len);
                }
                os.flush();
            }
            // Also adds the saved file to the device gallery through MediaStore, using the file
            // name as both title and description.
            MediaStore.Images.Media.insertImage(this.getContentResolver(),
                    mediaFileP.getAbsolutePath(), mediaFileP.getName(), mediaFileP.getName()); //pone la imagen en galería
        }catch (Exception e){
            e.printStackTrace();
            // Errors are reported only by a toast; the caller is not told, so it carries on as if
            // the photo exists.
            Toast.makeText(this,R.string.toast_savefailed,Toast.LENGTH_SHORT).show();
        }

    }




    /**
     * Sends the scan (email, barcode, serial, title, photo name, token) from an AsyncTask, which
     * waits for the server's reply; the reply itself is not read.
     */
    private void setScan(final String producto,final String pathFoto) {

        // A local AsyncTask that captures producto and pathFoto; the server's reply is ignored, so
        // it can only signal that the call finished.
        class SetScan extends AsyncTask<Void, Void, String> {


            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

            // onPostExecute runs on the UI thread after doInBackground returns, including when the
            // request failed.
            adviceProductUser();

            }

            @Override
            protected String doInBackground(Void... params) {

                HashMap<String, String> conditions = new HashMap<>() ;
                conditions.put("email", email );
                conditions.put("idProducto", idB );
                conditions.put("serial", sn);
                conditions.put("producto", producto);
                conditions.put("pathFoto",pathFoto);
                conditions.put("token", MainActivity.token);

                // RequestFuture serves as both listener and error listener, so get below unblocks
                // on either outcome.
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                final CustomRequest jsonObjectRequestNoF = new CustomRequest(Request.Method.POST, Constants.urlSetScan, conditions,
                        future,
                        future);
                MainActivity.queue.add(jsonObjectRequestNoF);
                try {
                    // Blocks this worker thread until the request completes; a failure is only
                    // printed.
                    future.get();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return "hola";
            }


        }

        SetScan sc = new SetScan();
        sc.execute();
    }



    /**
     * Gets how many users have scanned idB, using a cache valid for 4 minutes (60000 * 4 = 240000
     * ms) and asking the server again after that, and acts on the answer through Firebase topics.
     */
    public void adviceProductUser() {
        // Defaults to "1", so if the server call fails the code still takes the branch that
        // subscribes to both topics.
        String response="1";

        // mirar el tiempo para ver si llama otra ver o no
        if (MainActivity.cacheUsuProd.get(idB)!=null
                && MainActivity.cacheUsuProd.get(idB).getTiempo() + (60000 * 4) > System.currentTimeMillis()) {
            response=MainActivity.cacheUsuProd.get(idB).getCuantos();

        } else {
            // Pregunta al servidor cuántos usuarios han escaneado el producto

            String stringJSON = Constants.Gett(Constants.urlGetUsuProdCount + "?idProducto="+ idB,ProductScan.this);
            try {
                JSONObject info = new JSONObject(stringJSON);
                // The reply's "respuesta" value is turned into a string, so a numeric 2 becomes
                // "2" and matches the checks below.
                response=  "" + info.get("respuesta");
                // Only a parsed reply is cached, stamped with the current time, which starts a new
                // four-minute window.
                MainActivity.cacheUsuProd.put(idB, new LongInt(System.currentTimeMillis(),response));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        try{
            // "1" subscribes to the idB+"C" and idB topics. "2" pushes a join notice to the
            // idB+"C" topic. "3" unsubscribes from idB+"C". Any other value does nothing.
            if ("1".equals(response)) {

                // Nuevo Producto escaneado
                // Suscribirse al topic de la ficha del producto
                FirebaseMessaging.getInstance().subscribeToTopic(idB + "C");
                // Suscribirse a la galería del producto
                FirebaseMessaging.getInstance().subscribeToTopic(idB);

            } else if ("2".equals(response)){

                // Aviso push a los escaneadores del código de barras
                JSONObject zoneNotifyI=null;
                zoneNotifyI= new JSONObject();

                zoneNotifyI.put("idBarcode",idB);
                zoneNotifyI.put("zoneNotify","PRODUCT_CARD");
                // The payload tells receivers to open the PRODUCT_CARD view for this barcode;
                // MainActivity.nick supplies the name in the message.
                Notifications.sendPushNotification(idB+"C",  "Nuevo miembro", MainActivity.nick + " se ha unido.", zoneNotifyI);

            } else if ("3".equals(response)){

                // Se deja de escanear
                FirebaseMessaging.getInstance().unsubscribeFromTopic(idB + "C");
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }


    private void createCameraSource(){

        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Screen size in pixels, used both for the preview view and for the requested camera
        // resolution.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        // The preview fills the full width but only half the screen height. For example, a
        // 1080×1920 screen gives a 1080×960 view.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                width, height/2);

        cameraPreview.setLayoutParams(layoutParams);
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this).build();
        cameraSource = new CameraSource.Builder(this,barcodeDetector)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(displaymetrics.widthPixels, displaymetrics.heightPixels)
                .build();

                cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        try{
                            // Without camera permission the preview is never started, and nothing
                            // here requests the permission.
                            if (ActivityCompat.checkSelfPermission(ProductScan.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            cameraSource.start(cameraPreview.getHolder());
                        }catch (IOException e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        // Stops capture when the surface goes away; surfaceCreated starts it again
                        // when the surface returns.
                        cameraSource.stop();
                    }
                });

                barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
                    @Override
                    public void release() {

                    }

                    @Override
                    public void receiveDetections(Detector.Detections<Barcode> detections) {

                        // The processor runs off the UI thread, which is why the camera work below
                        // is posted with runOnUiThread.
                        final SparseArray<Barcode> qrCodes = detections.getDetectedItems();

                        // The gate is set to "1" before anything else, so further frames are
                        // ignored while this code is handled.
                        if (qrCodes.size()>0 && flagScan.equals("0")){

                                flagScan="1";
                            // With several codes in one frame, only the one at index 0 is used.
                            idBarcode=qrCodes.valueAt(0);

                               // Non-numeric codes, including QR text, reopen the gate at once
                               // without stopping the camera.
                               if (isNumeric(idBarcode.displayValue)==false){
                                    // Código no numérico: se permite volver a escanear
                                    flagScan="0";
                            } else {

                             idB = idBarcode.displayValue;
                            // Rellena con ceros a la izquierda hasta 13 dígitos
                            while (idB.length()<13){
                                idB="0"+idB;
                            }

                            // sn takes the text after the first comma, for example "abc" from
                            // "123,abc", or is empty when there is no comma.
                            if (idB.indexOf(",")!=-1){
                                sn=idB.substring(idB.indexOf(",")+1);
                            }else{
                                sn="";
                            }
                            // The camera and the existScan lookup are handled on the UI thread,
                            // and the camera stays stopped until the dialog, a failed lookup or a
                            // navigation restarts or leaves it.
                            ProductScan.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    cameraSource.stop();

                                    existScan();

                                }
                            });
                        }
                        }
                    }
                });
    }



    @Override
    public void onBackPressed() {
        // Sends the user to the product list and finishes this screen instead of using the default
        // back behaviour.
        Intent ints = new Intent(this, ProductsList.class);

        startActivity(ints);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the camera and its barcode detector.
        cameraSource.release();
    }


    private boolean isNumeric(String str)
    {
        try
        {
            // Long.parseLong accepts an optional sign and at most a 64-bit value, so a 20-digit
            // code is reported as non-numeric.
            Long.parseLong(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

}
