package app.bramenex.bramenex.productcard;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.chat.RoomsList;
import app.bramenex.bramenex.photos.ShowImages;
import app.bramenex.bramenex.productslist.ProductsList;
import app.bramenex.bramenex.shortcutbadger.ShortcutBadger;
import app.bramenex.bramenex.uploads.Upload;
import app.bramenex.bramenex.uploads.UploadTicket;
import app.bramenex.bramenex.vars.Constants;
import app.bramenex.bramenex.vars.CustomRequest;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.google.firebase.messaging.FirebaseMessaging;
import com.scanlibrary.ScanActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class ProductCard extends Activity {



    View customView0, customView1, customView2;
    Button fotoButton, ticketButton, snButton;

    RelativeLayout serialCarousel, photoCarousel, ticketCarousel;
    EditText serialNumber;
    Button verifyButton;

    private ColumnasAdapter miAdapter;

    private static int NUM_COLUMNAS;
    static int REQUEST_CODE;


    private ViewPager columnas;

    static final int PICK_CONTACT_REQUEST = 1;
    private static final int PERMISSIONS_REQUESTS = 99;

    String urlPhoto = "", pathCrop;
    ImageView product_image, product_ticket;
    Button edit_image, edit_ticket;
    TextView product_info, nPreguntas, nConsejos, totPreguntas, totConsejos;
    LinearLayout product_edit_photo, product_edit_ticket, takePhotoButton, takeTicketButton, preguntas, consejos;
    RelativeLayout product_image_buttons, product_ticket_buttons;
    int widthImage, heightImage, widthTicket, heightTicket;

    String valido, empresa, distribuidor;

    String imageProduct;
    File mediaFileP = null, mediaFileT = null;
    RequestQueue queue;
    EditText product_title;
    public static String idBarcode;

    Button backButton;

    String email = MainActivity.email;
    HashMap<String,String> params = new HashMap<String,String>();
    String titleTmp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_card);

        Bundle extras = getIntent().getExtras();
        idBarcode = (String) extras.get("idBarcode");

        LayoutInflater inflater = getLayoutInflater();
        customView0 = inflater.inflate(R.layout.view_custom0, null);
        customView1 = inflater.inflate(R.layout.view_custom1, null);

        ticketCarousel = (RelativeLayout) customView1.findViewById(R.id.ticketCarousel);
        photoCarousel = (RelativeLayout) customView0.findViewById(R.id.photoCarousel);
        product_title = (EditText) findViewById(R.id.product_title);
        totPreguntas = (TextView) findViewById(R.id.totPreguntas);
        totConsejos = (TextView) findViewById(R.id.totConsejos);
        product_image = (ImageView) customView0.findViewById(R.id.product_image);
        product_ticket = (ImageView) customView1.findViewById(R.id.product_ticket);
        product_info = (TextView) findViewById(R.id.product_info);
        product_edit_photo = (LinearLayout) customView0.findViewById(R.id.product_edit_photo);
        product_edit_ticket = (LinearLayout) customView1.findViewById(R.id.product_edit_ticket);
        takePhotoButton = (LinearLayout) customView0.findViewById(R.id.takePhotoButton);
        takeTicketButton = (LinearLayout) customView1.findViewById(R.id.takeTicketButton);
        product_image_buttons = (RelativeLayout) customView0.findViewById(R.id.product_image_buttons);
        product_ticket_buttons = (RelativeLayout) customView1.findViewById(R.id.product_ticket_buttons);
        nPreguntas = (TextView) findViewById(R.id.nPreguntas);
        nConsejos = (TextView) findViewById(R.id.nConsejos);
        preguntas = (LinearLayout) findViewById(R.id.preguntas);
        consejos = (LinearLayout) findViewById(R.id.consejos);
        fotoButton = (Button) findViewById(R.id.fotoButton);
        ticketButton = (Button) findViewById(R.id.ticketButton);
        snButton = (Button) findViewById(R.id.snButton);
        edit_image = (Button) customView0.findViewById(R.id.edit_image);
        edit_ticket = (Button) customView1.findViewById(R.id.edit_ticket);

        getProducto();

        if ("true".equals(favorito)) {
            NUM_COLUMNAS = 3;
            customView2 = inflater.inflate(R.layout.view_custom2, null);
            serialCarousel = (RelativeLayout) customView2.findViewById(R.id.serialCarousel);
            serialNumber = (EditText) customView2.findViewById(R.id.serialNumber);
            verifyButton = (Button) customView2.findViewById(R.id.verifyButton);
            if ("true".equals(valido)) {
                NUM_COLUMNAS = 2;
            }
            else {
                findViewById(R.id.snButton).setVisibility(View.VISIBLE);
            }
            verifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String serialN = serialNumber.getText().toString();
                    String regURL = Constants.urlCheckFav + "?email=" + Uri.encode(email) + "&idProducto=" + idBarcode +"&serial=" + Uri.encode(serialN);
                    String response = Constants.Gett(regURL, v.getContext());
                    hidingTheKeyboard();

                    try {
                        JSONObject jObject = new JSONObject(response);
                        correcto = jObject.get("correcto").toString();

                        if (!correcto.equals("true") && !correcto.equals("false")){
                            ringDialog();
                        }
                        else {
                            if (correcto.equals("true")) {
                                ringDialog();
                            }
                            else {
                                Toast toast = Toast.makeText(v.getContext(), R.string.toast_numeroserie_incorrecto, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(v.getContext(), R.string.toast_problemas_conexion, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        else {
            NUM_COLUMNAS = 2;
        }

        miAdapter = new ColumnasAdapter();
        columnas = (ViewPager) findViewById(R.id.columnas);

        // Swiping between pages is disabled; pages change only through the tab buttons
        columnas.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        columnas.setAdapter(miAdapter);

        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductCard.this, ProductsList.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.right_in,R.anim.right_out);
            }
        });

        queue = Volley.newRequestQueue(this, hurlStack);

        getDimensions();

        if (extras.getString("pageProductCard") != null) {
            String page = (String) extras.get("pageProductCard");
            columnas.setCurrentItem(Integer.parseInt(page));
        }

        if ("0".equals(getNewRooms("pregunta"))){
            preguntas.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        else {
            preguntas.setBackgroundColor(Color.parseColor("#ffff00"));
        }

        if ("0".equals(getNewRooms("consejo"))){
            consejos.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        else {
            consejos.setBackgroundColor(Color.parseColor("#ffff00"));
        }


        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
                    if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                        String permissions[] = new String[]{Manifest.permission.CAMERA};
                        REQUEST_CODE = PERMISSIONS_REQUESTS;
                        requestPermissions(permissions, PERMISSIONS_REQUESTS);
                    } else {
                        REQUEST_CODE = PERMISSIONS_REQUESTS;
                        Intent intent = new Intent(ProductCard.this, ScanActivity.class);
                        intent.putExtra("selectContent", 4);
                        intent.putExtra("ruta", idBarcode + "_" + MainActivity.user + ".jpg");
                        intent.putExtra("ticket", "no");
                        startActivityForResult(intent, PICK_CONTACT_REQUEST);
                    }
                }
                else {
                    REQUEST_CODE = PERMISSIONS_REQUESTS;
                    Intent intent = new Intent(ProductCard.this, ScanActivity.class);
                    intent.putExtra("selectContent", 4);
                    intent.putExtra("ruta", idBarcode + "_" + MainActivity.user + ".jpg");
                    intent.putExtra("ticket", "no");
                    startActivityForResult(intent, PICK_CONTACT_REQUEST);
                }

            }
        });

        edit_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
                    if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                        String permissions[] = new String[]{Manifest.permission.CAMERA};
                        REQUEST_CODE = PERMISSIONS_REQUESTS;
                        requestPermissions(permissions, PERMISSIONS_REQUESTS);
                    } else {
                        REQUEST_CODE = PERMISSIONS_REQUESTS;
                        Intent intent = new Intent(ProductCard.this, ScanActivity.class);
                        intent.putExtra("selectContent", 4);
                        intent.putExtra("ruta", idBarcode + "_" + MainActivity.user + ".jpg");
                        intent.putExtra("ticket", "no");
                        startActivityForResult(intent, PICK_CONTACT_REQUEST);
                    }
                }
                else {
                    REQUEST_CODE = PERMISSIONS_REQUESTS;
                    Intent intent = new Intent(ProductCard.this, ScanActivity.class);
                    intent.putExtra("selectContent", 4);
                    intent.putExtra("ruta", idBarcode + "_" + MainActivity.user + ".jpg");
                    intent.putExtra("ticket", "no");
                    startActivityForResult(intent, PICK_CONTACT_REQUEST);
                }
            }
        });

        takeTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
                    if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                        String permissions[] = new String[]{Manifest.permission.CAMERA};
                        REQUEST_CODE = 102;
                        requestPermissions(permissions, PERMISSIONS_REQUESTS);
                    } else {
                        REQUEST_CODE = 102;
                        Intent intent = new Intent(ProductCard.this, ScanActivity.class);
                        intent.putExtra("selectContent", 4);
                        intent.putExtra("ruta", idBarcode + "_" + MainActivity.user + ".jpg");
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                }
                else {
                    REQUEST_CODE = 102;
                    Intent intent = new Intent(ProductCard.this, ScanActivity.class);
                    intent.putExtra("selectContent", 4);
                    intent.putExtra("ruta", idBarcode + "_" + MainActivity.user + ".jpg");
                    startActivityForResult(intent, REQUEST_CODE);
                }
            }
        });

        edit_ticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
                    if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                        String permissions[] = new String[]{Manifest.permission.CAMERA};
                        REQUEST_CODE = 102;
                        requestPermissions(permissions, PERMISSIONS_REQUESTS);
                    } else {
                        REQUEST_CODE = 102;
                        Intent intent = new Intent(ProductCard.this, ScanActivity.class);
                        intent.putExtra("selectContent", 4);
                        intent.putExtra("ruta", idBarcode + "_" + MainActivity.user + ".jpg");
                        startActivityForResult(intent, REQUEST_CODE);
                    }
                }
                else {
                    REQUEST_CODE = 102;
                    Intent intent = new Intent(ProductCard.this, ScanActivity.class);
                    intent.putExtra("selectContent", 4);
                    intent.putExtra("ruta", idBarcode + "_" + MainActivity.user + ".jpg");
                    startActivityForResult(intent, REQUEST_CODE);
                }
            }
        });

        preguntas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductCard.this, RoomsList.class);
                intent.putExtra("idP", idBarcode);
                intent.putExtra("titProd", product_title.getText().toString());
                intent.putExtra("tipo", "0");
                intent.putExtra("actype", "1");
                startActivity(intent);
                overridePendingTransition(R.anim.left_in,R.anim.left_out);
            }
        });
        consejos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductCard.this, RoomsList.class);
                intent.putExtra("idP", idBarcode);
                intent.putExtra("titProd", product_title.getText().toString());
                intent.putExtra("tipo", "1");
                intent.putExtra("actype", "1");
                startActivity(intent);
                overridePendingTransition(R.anim.left_in,R.anim.left_out);
            }
        });
        View.OnClickListener showImage = new View.OnClickListener() {
            public void onClick(View v) {
                boolean ticket = v == product_ticket;
                startActivity(new Intent(ProductCard.this, ShowImages.class).putExtra("tipoImagen", ticket ? "ticket" : "foto")
                        .putExtra("imagen", (ticket ? Constants.APATHTICK : Constants.APATHPROD) + idBarcode + "_" + MainActivity.user + ".jpg"));
            }
        };
        product_image.setOnClickListener(showImage);
        product_ticket.setOnClickListener(showImage);
        fotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (columnas.getCurrentItem() == 0) {
                    Log.d("1", "No pulses en el mismo sitio, por favor");
                }
                else {
                    columnas.setCurrentItem(0);
                    fotoButton.setBackgroundColor(Color.parseColor("#f3f3f3"));
                    ticketButton.setBackgroundColor(Color.parseColor("#d9d9d9"));
                    snButton.setBackgroundColor(Color.parseColor("#d9d9d9"));
                }
            }
        });
        ticketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (columnas.getCurrentItem() == 1) {
                    Log.d("1", "No pulses en el mismo sitio, por favor");
                }
                else {
                    columnas.setCurrentItem(1);
                    fotoButton.setBackgroundColor(Color.parseColor("#d9d9d9"));
                    ticketButton.setBackgroundColor(Color.parseColor("#f3f3f3"));
                    snButton.setBackgroundColor(Color.parseColor("#d9d9d9"));
                }
            }
        });
        snButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (columnas.getCurrentItem() == 2) {
                    Log.d("1", "No pulses en el mismo sitio, por favor");
                }
                else {
                    columnas.setCurrentItem(2);
                    fotoButton.setBackgroundColor(Color.parseColor("#d9d9d9"));
                    ticketButton.setBackgroundColor(Color.parseColor("#d9d9d9"));
                    snButton.setBackgroundColor(Color.parseColor("#f3f3f3"));
                }
            }
        });

        product_title = (EditText)findViewById(R.id.product_title);
        product_title.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (!titleTmp.equals(product_title.getText().toString())) {
                        editScan("producto", product_title.getText().toString());
                    }
                }
                return false;
            }
        });
    }

    public void hidingTheKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }



    String correcto;
    public void ringDialog() {
        final ProgressDialog ringProgressDialog3 = new ProgressDialog(this,R.style.MyProgressDialogStyle);
        ringProgressDialog3.setMessage("Número de serie correcto");
        ringProgressDialog3.setCancelable(true);
        ringProgressDialog3.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (correcto.equals(MainActivity.user)) {
                                FirebaseMessaging.getInstance().unsubscribeFromTopic(idBarcode);
                                FirebaseMessaging.getInstance().subscribeToTopic(idBarcode + "_" + correcto);
                            }

                            NUM_COLUMNAS = 2;
                            findViewById(R.id.snButton).setVisibility(View.GONE);
                            fotoButton.setBackgroundColor(Color.parseColor("#f3f3f3"));
                            columnas.setAdapter(miAdapter);
                            columnas.setCurrentItem(0);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ringProgressDialog3.dismiss();
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUESTS) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                if (REQUEST_CODE == PERMISSIONS_REQUESTS) {
                    Intent intent = new Intent(ProductCard.this, ScanActivity.class);
                    intent.putExtra("selectContent", 4);
                    intent.putExtra("ruta", idBarcode + "_" + MainActivity.user + ".jpg");
                    intent.putExtra("ticket", "no");
                    startActivityForResult(intent, PICK_CONTACT_REQUEST);
                }
                if (REQUEST_CODE == 102) {
                    Intent intent = new Intent(ProductCard.this, ScanActivity.class);
                    intent.putExtra("selectContent", 4);
                    intent.putExtra("ruta", idBarcode + "_" + MainActivity.user + ".jpg");
                    startActivityForResult(intent, REQUEST_CODE);
                }
            }
            else {
                Toast.makeText(this, R.string.toast_permisos_camera, Toast.LENGTH_LONG).show();
            }

        }
    }


    @Deprecated
    public String getNewRooms2(String tipoNews) {
        String regURL = Constants.urlGetCom + "?email=" + Uri.encode(MainActivity.email) + "&idProducto=" + idBarcode + "&tipo=" + tipoNews + "&token="+MainActivity.token;
        String response = Constants.Gett(regURL, this);
        String countNew = "0";
        int countNews = 0;

        try {
            JSONObject jObject = new JSONObject(response);

            for (int i = 0; i < jObject.getJSONArray("listacomunicaciones").length(); i++) {
                countNew = jObject.getJSONArray("listacomunicaciones").getJSONObject(i).getString("countNew");
                countNews += Integer.parseInt(countNew);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(countNews);
    }


    String titleProduct, productState, favorito;
    public String getNewRooms (String tipoNews) {
        String regURL = Constants.urlGetCom + "?email=" + Uri.encode(MainActivity.email) + "&idProducto=" + idBarcode + "&tipo=" + tipoNews + "&token="+MainActivity.token;
        String response = Constants.Gett(regURL, this);
        String countNew = "0";
        int countNews = 0;

        try {
            JSONObject jObject = new JSONObject(response);

            for (int i = 0; i < jObject.getJSONArray("listacomunicaciones").length(); i++){
                countNew = jObject.getJSONArray("listacomunicaciones").getJSONObject(i).getString("countNew");
                countNews += Integer.parseInt(countNew);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return String.valueOf(countNews);
    }

    private void getProducto() {
        if (email == null) {
            AccountManager manager = AccountManager.get(ProductCard.this);
            Account[] accounts = manager.getAccounts();
            for (Account account : accounts) {
                if ("com.google".equals(account.type)) {
                    String name = account.name;
                    int posAroba = name.indexOf("@");
                    if (posAroba > 0) {
                        email = name;
                        MainActivity.email = email;
                        break;
                    }
                }
            }
        }

        String regURL = Constants.urlGetProd + "?email=" + Uri.encode(email) + "&idProducto=" + idBarcode+"&token="+MainActivity.token;
        String response = Constants.Gett(regURL, this);

        try {
            JSONObject jObject = new JSONObject(response);
            JSONObject jProduct = jObject.getJSONObject("producto");

            product_title.setText(jProduct.get("producto").toString());
            totPreguntas.setText(jProduct.get("numPreguntas").toString());
            totConsejos.setText(jProduct.get("numConsejos").toString());
            favorito = jProduct.get("favorito").toString();
            valido = jProduct.get("valido").toString();
            empresa = jProduct.get("empresa").toString();
            distribuidor = jProduct.get("distribuidor").toString();

            File fileImage = new File(Constants.APATHPROD + idBarcode + "_"  + MainActivity.user + ".jpg");
            if (fileImage.exists()) {
                product_edit_photo.setVisibility(View.GONE);
                product_image.setVisibility(View.VISIBLE);
                product_image_buttons.setVisibility(View.VISIBLE);
                imageProduct = jProduct.get("pathFoto").toString();

                Glide.with(this).load(fileImage)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .signature(new StringSignature(String.valueOf(fileImage.lastModified())))
                        .override(1000, 1000)
                        .centerCrop()
                        .into(product_image);
            }
            File fileTicket = new File(Constants.APATHTICK + idBarcode + "_"  + MainActivity.user + ".jpg");
            if (fileTicket.exists()) {
                product_edit_ticket.setVisibility(View.GONE);
                product_ticket.setVisibility(View.VISIBLE);
                product_ticket_buttons.setVisibility(View.VISIBLE);
                pathCrop = jProduct.get("pathTicket").toString();

                Glide.with(this).load(fileTicket)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .signature(new StringSignature(String.valueOf(fileTicket.lastModified())))
                        .fitCenter()
                        .into(product_ticket);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ColumnasAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return NUM_COLUMNAS;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view = null;

            if (position == 0) {
                view=customView0;
            }
            else if (position == 1) {
                view=customView1;
            }
            else {
                view = customView2;
            }

            ((ViewPager) container).addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((RelativeLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((RelativeLayout) object);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    private void uploadPhoto() {
        class UploadPhoto extends AsyncTask<Void, Void, String> {
            ProgressDialog uploadingP;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                uploadingP = new ProgressDialog(ProductCard.this,R.style.MyProgressDialogStyle);
                uploadingP.setMessage("Uploading Product ...");
                uploadingP.show();
            }


            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
               uploadingP.dismiss();
            }

            @Override
            protected String doInBackground(Void... params) {
                Upload u = new Upload();
                return u.uploadVideo(mediaFileP.getAbsolutePath(), getApplicationContext());
            }

        }

        UploadPhoto uv = new UploadPhoto();
        uv.execute();
    }

    private void uploadTicket() {
        class uploadTicket extends AsyncTask<Void, Void, String> {
            ProgressDialog uploadingTicket;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                uploadingTicket = new ProgressDialog(ProductCard.this,R.style.MyProgressDialogStyle);
                uploadingTicket.setMessage("Uploading Ticket ...");
                uploadingTicket.show();
            }


            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                uploadingTicket.dismiss();
            }

            @Override
            protected String doInBackground(Void... params) {
                UploadTicket u = new UploadTicket();
                return u.uploadVideo(mediaFileT.getAbsolutePath(), getApplicationContext());
            }

        }

        uploadTicket uv = new uploadTicket();
        uv.execute();
    }

    public void editScan(String NameColumna, String valor) {

        params.put("columna", NameColumna);
        valor = valor.replaceAll("\"", "\\\"");
        params.put("valor", valor);
        params.put("email", email);
        params.put("idProducto", idBarcode);
        params.put("token", MainActivity.token);

        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, Constants.urlEdScan,
                params, null, null);

        queue.add(jsObjRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (data.getExtras() != null) {
                if (data.getExtras().get("photo") != null){
                    urlPhoto = data.getStringExtra("urlP");
                    product_edit_photo.setVisibility(View.GONE);
                    product_image.setVisibility(View.VISIBLE);
                    product_image_buttons.setVisibility(View.VISIBLE);

                    imageProduct = idBarcode + "_" + MainActivity.user + ".jpg";

                    Glide.with(this).load(new File(Constants.APATHPROD + imageProduct))
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .signature(new StringSignature(String.valueOf(new File (Constants.APATHPROD + imageProduct).lastModified())))
                            .override(1000, 1000)
                            .centerCrop()
                            .into(product_image);

                    mediaFileP = new File(Constants.APATHPROD + imageProduct);

                    uploadPhoto();

                    editScan("pathFoto", imageProduct);
                }
                else {
                    product_edit_ticket.setVisibility(View.GONE);
                    product_ticket.setVisibility(View.VISIBLE);
                    product_ticket_buttons.setVisibility(View.VISIBLE);
                    pathCrop = idBarcode + "_" + MainActivity.user + ".jpg";

                    Glide.with(this).load(new File(Constants.APATHTICK + pathCrop))
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .signature(new StringSignature(String.valueOf(new File(Constants.APATHTICK + pathCrop).lastModified())))
                            .fitCenter()
                            .into(product_ticket);

                    mediaFileT = new File(Constants.APATHTICK + pathCrop);

                    uploadTicket();

                    editScan("pathTicket", idBarcode + "_" + MainActivity.user + ".jpg");
                }
            }
        }
    }

    private void getDimensions() {
        product_image.measure(0, 0);
        widthImage = product_image.getMeasuredWidth();
        heightImage = product_image.getMeasuredHeight();

        product_ticket.measure(0, 0);
        widthTicket = product_ticket.getMeasuredWidth();
        heightTicket = product_ticket.getMeasuredHeight();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(ProductCard.this, ProductsList.class));
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    // ** Tool SSL **

    private SSLSocketFactory getSSLSocketFactory()
            throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = getResources().openRawResource(R.raw.epiempath);
        Certificate ca = cf.generateCertificate(caInput);
        caInput.close();

        KeyStore keyStore = KeyStore.getInstance("BKS");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        TrustManager[] wrappedTrustManagers = getWrappedTrustManagers(tmf.getTrustManagers());

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, wrappedTrustManagers, null);

        return sslContext.getSocketFactory();
    }

    // Accepts only the host names the server's certificate is for
    private static HostnameVerifier getHostnameVerifier() {
        return new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }

    private TrustManager[] getWrappedTrustManagers(TrustManager[] trustManagers) {
        final X509TrustManager originalTrustManager = (X509TrustManager) trustManagers[0];
        return new TrustManager[] { new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return originalTrustManager.getAcceptedIssuers();
            }
            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                originalTrustManager.checkClientTrusted(certs, authType);
            }
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                originalTrustManager.checkServerTrusted(certs, authType);
            }
        }};
    }

    public HurlStack hurlStack  = new HurlStack() {
        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) super.createConnection(url);
            try {
                httpsURLConnection.setSSLSocketFactory(getSSLSocketFactory());
                httpsURLConnection.setHostnameVerifier(getHostnameVerifier());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return httpsURLConnection;
        }
    };



    @Override
    public void onStop() {
        super.onStop();
        ShortcutBadger.applyCount(this, externalCount());
    }

    public int externalCount() {
        String regURL = Constants.urlGetMessagesCount + "?email=" + Uri.encode(MainActivity.email)+"&token="+MainActivity.token;
        String response = Constants.Gett(regURL, this);
        int count = 0;

        try {
            JSONObject jObject = new JSONObject(response);
            count = jObject.getInt("total");

        } catch (Exception e){
            e.printStackTrace();
        }

        return count;
    }

}
