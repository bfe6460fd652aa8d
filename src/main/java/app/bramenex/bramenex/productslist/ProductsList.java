/*
 * Shows the signed-in user's products as a list fetched once when the screen is created, and
 * offers a floating menu to open the product scan, search or QR screens. A help stage kept in the
 * shared preference "firstStart" moves from "0" to "1" when the first help dialog is shown, then
 * to "2" when the menu is first opened and the second dialog is shown. The camera entries share
 * one permission request code, and the static REQUEST_CODE records which screen to open once
 * permission is granted. Each time the screen stops, an unread count is fetched and passed to
 * ShortcutBadger.
 */
package app.bramenex.bramenex.productslist;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.productqr.ProductQr;
import app.bramenex.bramenex.productscan.ProductScan;
import app.bramenex.bramenex.productsearch.ProductSearch;
import app.bramenex.bramenex.shortcutbadger.ShortcutBadger;
import app.bramenex.bramenex.vars.Constants;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProductsList extends Activity
{
    /**
     * Holds 99 for the product scan or 102 for the QR screen. It is set before the permission
     * request because the result always arrives with code 99 and has to be told apart here.
     */
    static int REQUEST_CODE;
    private static final int PERMISSIONS_REQUESTS = 99;
    private RecyclerView recProductsListView;
    ArrayList<Products> datos;
    /**
     * email and token are copied from MainActivity's static fields when the instance is built;
     * recargarShared may replace them in onCreate.
     */
    String email = MainActivity.email;
    String token = MainActivity.token;
    RequestQueue queue;
    private FloatingActionMenu menu;
    FloatingActionButton menuScan;
    FloatingActionButton menuFind;
    FloatingActionButton menuQR;
    private String[] items;
    /**
     * Help stage as stored in preferences: "0" nothing shown yet, "1" first dialog shown, "2" both
     * dialogs shown.
     */
    String firstStart = "0";
    SharedPreferences.Editor editor;
    private ImageButton firstProduct;
    Button omitir;
    Button omitir2;
    private LinearLayout noProductsList;
    /**
     * In-memory copy of the stage, read by the menu toggle listener.
     */
    String helpStart = "0";
    boolean click = false;



    ImageButton newProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.products_list);


        queue = Volley.newRequestQueue(this);

        // When the shared preferences are not set, recargarShared loads them first, so both
        // branches end with an editor and a stage read from the same file.
        if(MainActivity.prefes!=null){

            editor = MainActivity.prefes.edit();

            firstStart = MainActivity.prefes.getString("firstStart","0");
        }else{
            recargarShared();

            editor = MainActivity.prefes.edit();

            firstStart = MainActivity.prefes.getString("firstStart","0");

        }


        menu = (FloatingActionMenu) findViewById(R.id.menu);
        menu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // Only an opening toggle at stage "1" shows the second dialog. The stage is then
                // saved as "2", so it appears once.
                if (opened && helpStart.equals("1")){
                    info_dialog_help("2");
                    helpStart="2";
                    editor.putString("firstStart", "2");
                    editor.commit();
                }
            }
        });

        menuScan = (FloatingActionButton)findViewById(R.id.menuScan);
        menuScan.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // From API 23 the camera permission is granted at run time and must be checked.
                // Below that it is granted at install, so the scanner opens directly.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {

                    // Marshmallow+
                    if (ProductsList.this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        REQUEST_CODE = PERMISSIONS_REQUESTS;
                        ProductsList.this.requestPermissions(new String[]{Manifest.permission.CAMERA} , PERMISSIONS_REQUESTS);
                    } else {
                        REQUEST_CODE = PERMISSIONS_REQUESTS;
                        Intent scanneo = new Intent(ProductsList.this, ProductScan.class);
                        ProductsList.this.startActivity(scanneo);
                        ProductsList.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                    }
                } else {

                    REQUEST_CODE = PERMISSIONS_REQUESTS;
                    Intent scanneo = new Intent(ProductsList.this, ProductScan.class);
                    ProductsList.this.startActivity(scanneo);
                    ProductsList.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                }
            }
        });

        menuFind = (FloatingActionButton)findViewById(R.id.menuFind);
        menuFind.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent find = new Intent(ProductsList.this, ProductSearch.class);
                ProductsList.this.startActivity(find);
                ProductsList.this.overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        });

        menuQR = (FloatingActionButton)findViewById(R.id.menuQR);
        menuQR.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // Marshmallow+
                    if (ProductsList.this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // The request still uses code 99; only REQUEST_CODE marks it as a QR
                        // request, so both cases reach the same case in
                        // onRequestPermissionsResult.
                        REQUEST_CODE = 102;
                        ProductsList.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUESTS);
                    } else {
                        REQUEST_CODE = 102;
                        Intent scanneo = new Intent(ProductsList.this, ProductQr.class);
                        ProductsList.this.startActivity(scanneo);
                        ProductsList.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                    }
                } else {

                    REQUEST_CODE = 102;
                    Intent scanneo = new Intent(ProductsList.this, ProductQr.class);
                    ProductsList.this.startActivity(scanneo);
                    ProductsList.this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                }
            }
        });


        // The email is URI-encoded, while the token is appended to the query as it is.
        String result = Constants.Gett(Constants.urlGetProdUsu + "?email=" + Uri.encode(email) + "&token=" + token, this);
        datos = new ArrayList<Products>();
        JSONObject json;
        List<String> category = new ArrayList<String>();



        recProductsListView = (RecyclerView) findViewById(R.id.RecProductsListView);

        // On first run the first help dialog is shown and stage "1" is written with commit, which
        // writes synchronously before continuing.
        if(firstStart.equals("0")){
            helpStart="1";
            info_dialog_help("1");



            editor.putString("firstStart","1");
            editor.commit();
        }else{
            // A stored stage of "1" leaves the second dialog pending for the next menu opening.
            helpStart=firstStart;

        }

        // Any failure while parsing the response, such as a missing key or text that is not JSON,
        // is printed and told in a toast. The list view is then left in its layout's initial state.
        try{

            json = new JSONObject(result);

            // A list holding exactly one entry whose producto is "Sin productos" marks a user with
            // no products, so the list view is hidden. For example, two entries always go to the
            // else branch.
            if(json.getJSONArray("listaproductos").length()==1 && (json.getJSONArray("listaproductos").getJSONObject(0).getString("producto").equals("Sin productos"))){
                recProductsListView.setVisibility(View.GONE);
            }else{

                recProductsListView.setVisibility(View.VISIBLE);

                for (int i = 0; i <json.getJSONArray("listaproductos").length(); i++){
                    // Subscribes this device to a Firebase Cloud Messaging topic named by each
                    // product's idProducto, then adds a Products built from the id, the name, an
                    // empty string and countNew.
                    FirebaseMessaging.getInstance().subscribeToTopic(json.getJSONArray("listaproductos").getJSONObject(i).getString("idProducto") );

                    datos.add((new Products(json.getJSONArray("listaproductos").getJSONObject(i).getString("idProducto"), json.getJSONArray("listaproductos").getJSONObject(i).getString("producto"), "",json.getJSONArray("listaproductos").getJSONObject(i).getString("countNew"))));

                }

                items = category.toArray(new String[category.size()]);

                // Declares that item changes do not resize the RecyclerView, so it can skip a full
                // relayout when the adapter changes.
                recProductsListView.setHasFixedSize(true);
                AdaptadorProductsList adaptador = new AdaptadorProductsList(datos);


                recProductsListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                recProductsListView.addItemDecoration(new SimpleDividerItemDecorationPC(this));
                recProductsListView.setAdapter(adaptador);

            }




        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_problemas_conexion, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * An id of "1" shows the infostart layout, and any other id shows infostart2. Neither dialog
     * can be cancelled, so only its skip button closes it.
     */
    public void info_dialog_help(String id){
        AlertDialog.Builder mbuilder = null;

        AlertDialog alertaAyuda;

        LayoutInflater in = LayoutInflater.from(ProductsList.this);
        final View view2;

        if(id.equals("1")){

            view2 = in.inflate(R.layout.infostart, null);
            omitir = (Button)view2.findViewById(R.id.omitirButton);




            mbuilder = new AlertDialog.Builder(ProductsList.this, R.style.MyAlertStyleStartInfo);
            mbuilder.setView(view2);
            mbuilder.setCancelable(false);
            alertaAyuda = mbuilder.create();



            omitir.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        alertaAyuda.dismiss();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });



            alertaAyuda.show();
        }else{

            view2 = in.inflate(R.layout.infostart2, null);
            omitir2 = (Button)view2.findViewById(R.id.omitirButton2);




            mbuilder = new AlertDialog.Builder(ProductsList.this, R.style.MyAlertStyleStartInfo);
            mbuilder.setView(view2);
            mbuilder.setCancelable(false);
            alertaAyuda = mbuilder.create();
            // Only the second dialog asks for a window without a title.
            alertaAyuda.requestWindowFeature(Window.FEATURE_NO_TITLE);


            omitir2.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        alertaAyuda.dismiss();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });



            alertaAyuda.show();
        }


    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity, so
        // returning to the app shows this list again.
        moveTaskToBack(true);
    }

    /**
     * Reloads preferences, and the saved email, token and stage only when the preferences file
     * exists. Otherwise the fields keep their current values.
     */
    private void recargarShared(){
        File archTest=new File(getApplicationInfo().dataDir, "shared_prefs/MisPreferencias.xml");
        MainActivity.prefes = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        if(archTest.exists()) {

            email = MainActivity.prefes.getString("email", null);
            token = MainActivity.prefes.getString("token", null);
            firstStart = MainActivity.prefes.getString("firstStart", null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Only code 99 is handled. grantResults can be empty when the request is interrupted, and
        // that case is treated like a denial and shows the camera toast.
        switch (requestCode) {


            case PERMISSIONS_REQUESTS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    if (REQUEST_CODE == PERMISSIONS_REQUESTS) {
                        Intent scanneo = new Intent(this, ProductScan.class);
                        startActivity(scanneo);
                        this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                    }

                    if(REQUEST_CODE==102){
                        Intent scanneoQr = new Intent(this, ProductQr.class);
                        startActivity(scanneoQr);
                        this.overridePendingTransition(R.anim.right_in, R.anim.right_out);
                    }

                } else {
                    Toast.makeText(this, R.string.toast_permisos_camera, Toast.LENGTH_LONG).show();
                }
                return;
            }

        }
    }

    @Override
    public void onStop(){
        super.onStop();
        // The badge is refreshed on every stop with the current unread count. If the count cannot
        // be read, the badge is set to 0.
        ShortcutBadger.applyCount(this, externalCount());
    }

    /**
     * Reads "total" from the response. A response of {"total":3} returns 3, and any parse failure,
     * such as a missing key or text that is not JSON, returns 0.
     */
    public int externalCount(){

        String result = Constants.Gett(Constants.urlGetMessagesCount +"?email="+Uri.encode(email)+"&token="+token,this);
        int notOpened;

        try {
            JSONObject json = new JSONObject(result);

            notOpened=json.getInt("total");
        } catch (Exception e) {

            e.printStackTrace();
            notOpened=0;
        }

        return notOpened;
    }

}
