/*
 * Shows the question and advice threads of one product in two tabs and lets the user open a new
 * thread in either. Thread lists come from Constants.Gett calls, whose text results are used right
 * away. They are parsed into Room rows in datos, which AdaptadorRooms shows in recView (tab 0) or
 * recView1 (tab 1). A new thread goes out as a Volley POST; its response triggers two push
 * notifications, a topic subscription and a local row insert. A Handler runs updateTimerThread,
 * which calls reload; reload rebuilds the list only when forced or when counts change. State is
 * shared through the static tipo, empresa, distribuidor and counter fields and through
 * MainActivity's statics (email, token, user and the per-product caches). In onCreate,
 * getComunicaciones must run before the distributor check and adviceProductUser, because it sets
 * the values they read.
 */
package app.bramenex.bramenex.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.cert.CustomSSLSocketFactory;
import app.bramenex.bramenex.notifications.Notifications;
import app.bramenex.bramenex.productcard.ProductCard;
import app.bramenex.bramenex.productslist.ProductsList;
import app.bramenex.bramenex.shortcutbadger.ShortcutBadger;
import app.bramenex.bramenex.vars.Constants;
import app.bramenex.bramenex.vars.CustomRequest;
import app.bramenex.bramenex.vars.LongInt;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import static app.bramenex.bramenex.MainActivity.encrypt;
import static app.bramenex.bramenex.vars.Constants.sdf2;
import static app.bramenex.bramenex.vars.Constants.sdfEE;
import static app.bramenex.bramenex.vars.Constants.urlExistCom;
import static app.bramenex.bramenex.vars.Constants.urlGetCom;
import static app.bramenex.bramenex.vars.Constants.urlGetEmpresaDistribuidor;
import static app.bramenex.bramenex.vars.Constants.urlGetLogos;
import static app.bramenex.bramenex.vars.Constants.urlGetMessagesCount;
import static app.bramenex.bramenex.vars.Constants.urlGetUsuario;
import static app.bramenex.bramenex.vars.Constants.urlSetCom;
import static app.bramenex.bramenex.vars.Constants.urlSetPost;

public class RoomsList extends Activity {


    /**
     * Shared Volley queue taken from MainActivity in onCreate; the send buttons and setPost add to
     * it, while listing, counting and lookups go through Constants.Gett instead.
     */
    RequestQueue queue;

    /**
     * Stays null when onCreate had to look the account up itself; adviceProductUser fills it on
     * its first call in that case.
     */
    String email;

    /**
     * One map reused by both send buttons; each send overwrites the same nine keys before queuing,
     * so it always holds the values of the last thread sent.
     */
    HashMap<String, String> paramsRooms = new HashMap();

    /**
     * recView lists questions (tab 0) and recView1 lists advice (tab 1); each gets a fresh adapter
     * and layout manager on every rebuild.
     */
    private RecyclerView recView;
    private RecyclerView recView1;

    /**
     * Header rows that adviceProductUser shows or hides together with their list.
     */
    private LinearLayout recView1Cab;
    private LinearLayout recViewCab;


    Button backButton;
    Button noPregButton;
    Button noConsButton;

    LinearLayout askBar;
    LinearLayout advBar;

    String titProd;
    TextView textProd;


    ImageView LblImage;
    TextView LblTituloC;
    TextView LblTituloP;

    LinearLayout noPreguntas;
    LinearLayout noConsejos;

    TabHost TbH;

    EditText textPregunta;
    ImageButton sendPregunta;

    EditText textConsejo;
    ImageButton sendConsejo;


    /**
     * Id of the last thread created on this screen, read from the POST response; setPost sends it
     * as the target thread.
     */
    String idCom = "";
    String usuario;
    String miColor;
    String nick;

    String stringDate;
    String dateString;
    Date date;
    SimpleDateFormat form;
    SimpleDateFormat postFormater;
    String newDateStr;


    /**
     * Countdown of forced rebuilds in reload; it is reset to 3 on create and on each send, so the
     * next four polls rebuild the list even if nothing changed.
     */
    int actualizar = 3;

    /**
     * Server type name matching tipo: "pregunta" for tab 0, "consejo" for tab 1; reload recomputes
     * it from the current tab.
     */
    String nomTipo = "pregunta";

    int countMess = 0;
    /**
     * Sum of countNew over the list at the last rebuild; reload compares each fresh sum against
     * it.
     */
    int countMessInicial = 0;

    /**
     * Current tab, 0 for questions and 1 for advice. It is static, so it carries into the next
     * RoomsList when that intent has no tipo extra.
     */
    public static int tipo = 0;

    /**
     * Static; set from the first listed thread or, for an empty question list, from
     * getEmpresaDistribuidor. It hides the input bars for that user and forms the suffix of the
     * second push topic.
     */
    public static String distribuidor = "";
    public static String empresa = "";


    /**
     * Rows of the visible tab. Every rebuild replaces the list and then wraps it in a new
     * adaptadorRooms, which is why the send handlers can insert into datos and notify
     * adaptadorRooms directly.
     */
    ArrayList<Room> datos = new ArrayList<Room>();

    AdaptadorRooms adaptadorRooms = new AdaptadorRooms(datos);

    View tabIndicator;
    View tabIndicator2;

    String fechaNow = "";
    String idBarcode;
    /**
     * Length of the last fetched thread list; adviceProductUser uses it to choose between showing
     * and hiding the list.
     */
    int totalesTipoCom;
    String numP;
    String numC;

    /**
     * "1" sends back navigation to ProductCard with the barcode; any other value sends it to
     * ProductsList.
     */
    public static String actype = "0";

    /**
     * Seconds of delay for the next poll, grown by one on each run; polling stops once it reaches
     * 50. Typing in either box sets it to 3, so the next gap posted is short.
     */
    public static int counter = 10;
    /**
     * Static Handler on the UI thread that runs updateTimerThread; each send replaces it with a
     * new Handler.
     */
    public static Handler customHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rooms_list);

        // Without a cached email, take the first account of type com.google whose name has an @
        // after its first character, then load the profile. If none matches, cargarUsuario gets
        // null. In this branch the email field stays null until adviceProductUser fills it.
        if (MainActivity.email==null){
            Account[] accounts = AccountManager.get(this).getAccounts();
            for (Account account : accounts) {
                if ("com.google".equals(account.type)) {
                    if (account.name.indexOf("@")>0){
                        MainActivity.email = account.name;
                        break;
                    }
                }
            }
            cargarUsuario(MainActivity.email);
        }else{
            email = MainActivity.email;
            usuario = MainActivity.user;
            miColor = MainActivity.color;
            nick = MainActivity.nick;
        }

        // getExtras() must return a bundle, since the lookups follow without a null check; idP is
        // the product id used in every request and cache key here.
        Bundle parametros = this.getIntent().getExtras();
        idBarcode = parametros.getString("idP");
        titProd = parametros.getString("titProd");

        // After the first immediate run the next poll waits 20 s, and the first four polls rebuild
        // unconditionally.
        counter = 20;
        actualizar = 3;

        // Integer.parseInt throws on a non-numeric tipo extra; without the extra, the static tipo
        // from the previous screen stays.
        if (parametros.getString("tipo") != null) {
            tipo = Integer.parseInt(parametros.getString("tipo"));
        }

        if (parametros.getString("actype")!=null) {
            actype = parametros.getString("actype");
        }

        queue = MainActivity.queue;

        // Posting with zero delay on this thread's Handler runs the first reload only after
        // onCreate returns, by which time TbH has the tabs reload reads.
        customHandler = new Handler();
        try {
            customHandler.postDelayed(updateTimerThread, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LblImage    = findViewById(R.id.LblImage);

        noPregButton    = findViewById(R.id.noPregButton);
        noConsButton    = findViewById(R.id.noConsButton);

        LblTituloP      = findViewById(R.id.LblTituloP);
        LblTituloC      = findViewById(R.id.LblTituloC);

        noPreguntas = findViewById(R.id.noPreguntas);
        noConsejos = findViewById(R.id.noConsejos);

        recView   = findViewById(R.id.RecView);
        recView1  = findViewById(R.id.RecView1);

        recViewCab = findViewById(R.id.RecViewCab);
        recView1Cab = findViewById(R.id.RecView1Cab);

        askBar = findViewById(R.id.askBar);
        advBar = findViewById(R.id.advBar);


        // Opens the system share chooser with a plain-text invitation; noConsButton below does
        // exactly the same.
        noPregButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(android.content.Intent.EXTRA_SUBJECT, "BRAMENEX");
                    share.putExtra(android.content.Intent.EXTRA_TEXT, "\nBramenex - Chat de tus productos\n"+"https://play.google.com/store/apps/details?id=app.bramenex.bramenex \n\n");
                    startActivity(Intent.createChooser(share, "Elige"));
                }
                catch(Exception e){
                    Log.e(">>>", "Error: "+e);
                }
            }
        });

        noConsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(android.content.Intent.EXTRA_SUBJECT, "BRAMENEX");
                    share.putExtra(android.content.Intent.EXTRA_TEXT, "\nBramenex - Chat de tus productos\n"+"https://play.google.com/store/apps/details?id=app.bramenex.bramenex \n\n");
                    startActivity(Intent.createChooser(share, "Elige"));
                }
                catch(Exception e){
                    Log.e(">>>", "Error: "+e);
                }
            }
        });

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The poller is stopped before leaving so it does not keep calling reload for a
                // finished screen; this is the same path as onBackPressed.
                customHandler.removeCallbacks(updateTimerThread);
                Intent i;
                switch (actype) {
                    case "1":
                        i = new Intent(RoomsList.this, ProductCard.class);
                        i.putExtra("idBarcode", idBarcode);
                        break;
                    default:
                        i = new Intent(RoomsList.this, ProductsList.class);
                        break;
                }
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });

        textProd = findViewById(R.id.textProd);
        textProd.setText(titProd);

        TbH = findViewById(R.id.tabHost);
        // TabHost requires setup() before any tab is added when it is found by id in a layout.
        TbH.setup();

        if(tipo==1) {
            nomTipo = "consejo";
        }
        // Loads the opening tab before the tabs exist. This also sets empresa, distribuidor and
        // totalesTipoCom, which the next two steps read.
        getComunicaciones(nomTipo, tipo);

        // The product's distributor sees no input bars. If usuario is null, equals returns false
        // and the bars stay visible.
        if (distribuidor.equals(usuario)){
            askBar.setVisibility(View.GONE);
            advBar.setVisibility(View.GONE);
        }
        adviceProductUser(tipo, totalesTipoCom);

        // Each tab gets a custom_tab indicator; the tags tab1 and tab2 are the strings
        // onTabChanged compares.
        TabHost.TabSpec specPreguntas = TbH.newTabSpec("tab1");
        specPreguntas.setContent(R.id.preguntas);
        tabIndicator= LayoutInflater.from(RoomsList.this).inflate(R.layout.custom_tab, TbH.getTabWidget(), false);
        TextView title = tabIndicator.findViewById(R.id.title);
        title.setText(R.string.rooms_list_preguntas);
        specPreguntas.setIndicator(tabIndicator);

        TabHost.TabSpec specConsejos = TbH.newTabSpec("tab2");
        specConsejos.setContent(R.id.consejos);
        tabIndicator2= LayoutInflater.from(RoomsList.this).inflate(R.layout.custom_tab, TbH.getTabWidget(), false);
        TextView title2 = tabIndicator2.findViewById(R.id.title);
        title2.setText(R.string.rooms_list_consejos);
        specConsejos.setIndicator(tabIndicator2);

        TbH.addTab(specPreguntas);
        TbH.addTab(specConsejos);

        // Paints every tab grey and then the current one white; onTabChanged repeats this on each
        // switch so only the selected tab stands out.
        for (int i=0; i<TbH.getTabWidget().getChildCount(); i++) {
            TbH.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#d9d9d9"));
            ((TextView) TbH.getTabWidget().getChildAt(i).findViewById(R.id.title)).setTextColor(Color.parseColor("#666666"));
        }
        TbH.getTabWidget().getChildAt(TbH.getCurrentTab()).setBackgroundColor(Color.parseColor("#ffffff"));
        ((TextView) TbH.getTabWidget().getChildAt(TbH.getCurrentTab()).findViewById(R.id.title)).setTextColor(Color.parseColor("#666666"));

        TbH.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                for (int i=0; i<TbH.getTabWidget().getChildCount(); i++) {
                    TbH.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#d9d9d9"));
                    ((TextView) TbH.getTabWidget().getChildAt(i).findViewById(R.id.title)).setTextColor(Color.parseColor("#666666"));
                }
                TbH.getTabWidget().getChildAt(TbH.getCurrentTab()).setBackgroundColor(Color.parseColor("#ffffff"));
                ((TextView) TbH.getTabWidget().getChildAt(TbH.getCurrentTab()).findViewById(R.id.title)).setTextColor(Color.parseColor("#666666"));

                // Switching tabs sets the static tipo and refetches that tab's list and
                // empty-state view; reload later reads the tab from TbH itself.
                if("tab1".equals(s)) {
                    tipo = 0;
                    getComunicaciones("pregunta", tipo);
                    adviceProductUser(tipo, totalesTipoCom);
                } else if ("tab2".equals(s)){
                    tipo = 1;
                    getComunicaciones("consejo", tipo);
                    adviceProductUser(tipo, totalesTipoCom);
                }
            }
        });

        textPregunta    = findViewById(R.id.textPregunta);
        sendPregunta    = findViewById(R.id.sendPregunta);

        // Any edit sets counter to 3, so the gap posted by the next poll drops to 3 s; the gap
        // already posted is not shortened.
        textPregunta.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                counter = 3;
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        sendPregunta.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {

                // A new Handler starts another immediate poll, and actualizar is reset so the next
                // four polls rebuild the list.
                customHandler = new Handler();
                try {
                    customHandler.postDelayed(updateTimerThread, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                actualizar = 3;

                // Drops this product's cached existence and count entries, so the
                // adviceProductUser call below asks the server instead of reusing answers up to
                // four minutes old.
                MainActivity.cacheExPreN.remove(idBarcode);
                MainActivity.cacheExPreP.remove(idBarcode);
                MainActivity.cacheUsuProd.remove(idBarcode);
                MainActivity.cacheUsuProdYo.remove(idBarcode);

                // Empty text only restarts polling and clears the caches; nothing is sent.
                if(!textPregunta.getText().toString().equals("")) {

                    counter = 3;

                    // Form fields of the new thread; tipo goes as the capitalised word here, while
                    // the GET queries use the lower-case name.
                    paramsRooms.put("email",email);
                    paramsRooms.put("idProducto",idBarcode);
                    paramsRooms.put("titulo",textPregunta.getText().toString());
                    paramsRooms.put("descripcion","");
                    paramsRooms.put("tipo","Pregunta");
                    paramsRooms.put("creador", MainActivity.user);
                    paramsRooms.put("color", miColor);
                    paramsRooms.put("nick", nick);
                    paramsRooms.put("token", MainActivity.token);

                    // The response must carry idComunicacion; without it, get throws and the catch
                    // below skips the pushes and the local row.
                    CustomRequest myReq = new CustomRequest(Request.Method.POST, urlSetCom, paramsRooms, new Response.Listener<JSONObject>() {
                        public void onResponse(JSONObject response) {
                            try {
                                idCom = response.get("idComunicacion").toString();

                                // Push payload; fecha uses sdf2, while the local row shows the
                                // sdfEE form of the same instant.
                                JSONObject params = new JSONObject();
                                Date date = new Date();
                                fechaNow = sdfEE.format(date).toString();

                                params.put("roomId",idCom);
                                params.put("titCom",textPregunta.getText().toString());
                                params.put("idProd",idBarcode);
                                params.put("titProd",titProd);
                                params.put("tipo",0);
                                params.put("fecha",sdf2.format(date).toString());
                                params.put("creador",MainActivity.user);
                                params.put("colorC",miColor);
                                params.put("nick",nick);
                                params.put("descripcion","");
                                params.put("zoneNotify","MESSAGES_LIST");

                                // Two pushes go out, one to the product's topic and one to the
                                // topic idBarcode_distribuidor; then the device joins the new
                                // thread's own topic idCom.
                                Notifications.sendPushNotification(idBarcode,
                                        "Una nueva pregunta",
                                        nick+" pregunta:  \""+textPregunta.getText().toString() + "\"",
                                        params
                                );

                                Notifications.sendPushNotification(idBarcode+"_"+distribuidor,
                                        "Una nueva pregunta",
                                        nick+" pregunta:  \""+textPregunta.getText().toString() + "\"",
                                        params
                                );

                                FirebaseMessaging.getInstance().subscribeToTopic(idCom);

                                // textPregunta is read here, before it is cleared two lines down.
                                // The row goes to position 0 of the same datos that the current
                                // adapter wraps, so notifyItemInserted(0) shows it before the next
                                // poll rebuilds the list.
                                datos.add(0, new Room(idCom,"",fechaNow,textPregunta.getText().toString(),"","0",titProd, 0, idBarcode, usuario, miColor, "1", MainActivity.nick, empresa, distribuidor, ""));

                                textPregunta.setText("");
                                hidingTheKeyboard();

                                adaptadorRooms.notifyItemInserted(0);
                                recView.scrollToPosition(0);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The text stays in the box, so the user can send it again.
                            Toast.makeText(RoomsList.this, R.string.toast_problemas_conexion, Toast.LENGTH_SHORT).show();
                        }
                    });

                    RequestFuture.newFuture();
                    queue.add(myReq);

                    // Runs right after queuing, before the POST answers, with a total of 1. The
                    // list is shown once the now uncached existence check reports a thread.
                    adviceProductUser(0, 1);
                }
            }
        });

        textConsejo    = findViewById(R.id.textConsejo);
        sendConsejo    = findViewById(R.id.sendConsejo);

        textConsejo.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                counter = 3;
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Same flow as sendPregunta for the advice tab: tipo 1, the "Consejo" form value, the
        // advice caches cleared, advice wording in the pushes and recView1 scrolled to the new
        // row.
        sendConsejo.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {

                customHandler = new Handler();
                try {
                    customHandler.postDelayed(updateTimerThread, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                actualizar = 3;

                MainActivity.cacheExConN.remove(idBarcode);
                MainActivity.cacheExConP.remove(idBarcode);
                MainActivity.cacheUsuProd.remove(idBarcode);
                MainActivity.cacheUsuProdYo.remove(idBarcode);

                if(!textConsejo.getText().toString().equals("")) {

                    counter = 3;

                    paramsRooms.put("email",email);
                    paramsRooms.put("idProducto",idBarcode);
                    paramsRooms.put("titulo",textConsejo.getText().toString());
                    paramsRooms.put("descripcion","");
                    paramsRooms.put("tipo","Consejo");
                    paramsRooms.put("creador", MainActivity.user);
                    paramsRooms.put("color", miColor);
                    paramsRooms.put("nick", nick);
                    paramsRooms.put("token", MainActivity.token);

                    CustomRequest myReq = new CustomRequest(Request.Method.POST, urlSetCom, paramsRooms, new Response.Listener<JSONObject>() {
                        public void onResponse(JSONObject response) {
                            try {
                                idCom = response.get("idComunicacion").toString();

                                JSONObject params = new JSONObject();

                                Date date = new Date();
                                fechaNow = sdfEE.format(date).toString();

                                params.put("roomId",idCom);
                                params.put("titCom",textConsejo.getText().toString());
                                params.put("idProd",idBarcode);
                                params.put("titProd",titProd);
                                params.put("tipo",1);
                                params.put("fecha",sdf2.format(date).toString());
                                params.put("creador",MainActivity.user);
                                params.put("colorC",miColor);
                                params.put("nick",nick);
                                params.put("descripcion","");
                                params.put("zoneNotify","MESSAGES_LIST");

                                Notifications.sendPushNotification(idBarcode,
                                        "Un nuevo consejo",
                                        nick+" aconseja: \""+textConsejo.getText().toString() + "\"",
                                        params
                                );

                                Notifications.sendPushNotification(idBarcode+"_"+distribuidor,
                                        "Un nuevo consejo",
                                        nick+" aconseja: \""+textConsejo.getText().toString() + "\"",
                                        params
                                );

                                FirebaseMessaging.getInstance().subscribeToTopic(idCom);

                                datos.add(0, new Room(idCom,"",fechaNow,textConsejo.getText().toString(),"","0",titProd, 1, idBarcode, usuario, miColor, "1", MainActivity.nick, empresa, distribuidor, ""));

                                textConsejo.setText("");
                                hidingTheKeyboard();

                                adaptadorRooms.notifyItemInserted(0);
                                recView1.scrollToPosition(0);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The text stays in the box, so the user can send it again.
                            Toast.makeText(RoomsList.this, R.string.toast_problemas_conexion, Toast.LENGTH_SHORT).show();
                        }
                    });

                    queue.add(myReq);

                    adviceProductUser(1, 1);
                }
            }
        });

        // Shows the tab matching tipo. Selecting tab 1 changes the tab, fires onTabChanged and
        // refetches the advice list; for tab 0 the tab is already current, so no change event
        // fires.
        TbH.setCurrentTab(tipo);

    }

    // Polls the rooms with a growing delay until the counter reaches 50
    private Runnable updateTimerThread = new Runnable() {

        public void run() {
            // The next run is posted before the check, using the current counter as seconds.
            // Example from onCreate: the first run posts 20 s and counter becomes 21, then gaps of
            // 21 s, 22 s and so on follow. The run that posts 49 s lifts counter to 50, skips
            // reload and cancels that just-posted run.
            customHandler.postDelayed(this, (counter++)*1000);

            if(counter<50) {
                System.out.println("TIME:"+ System.currentTimeMillis());
                reload();
            } else {
                customHandler.removeCallbacks(updateTimerThread);
            }

            System.out.println("FIN DE RUNABLE:"+ System.currentTimeMillis());
        }

    };

    /**
     * Chooses for the given tab between its list with header and its empty-state panel with a
     * message, based on a per-product count from the server and on existComunicaciones.
     */
    public void adviceProductUser(int tipo, int totalesTipoCom) {

        String cuantos;
        // A cached count younger than 120000 ms (two minutes) is reused; otherwise it is fetched
        // and cached with the current time.
        if (MainActivity.cacheUsuProdYo.get(idBarcode)==null || MainActivity.cacheUsuProdYo.get(idBarcode).getTiempo()+120000<=System.currentTimeMillis()) {

            // Only when onCreate left email null: scan the com.google accounts, stopping at the
            // first name with an @ after its first character. If none has one, the last com.google
            // name read is kept. The request token is then derived from that email.
            if (email==null) {
                Account[] accounts = AccountManager.get(RoomsList.this).getAccounts();
                for (Account account : accounts) {
                    if ("com.google".equals(account.type)) {
                        email = account.name;
                        if (email.indexOf("@")>0) {
                            MainActivity.email = email;
                            break;
                        }
                    }
                }
                // The key is the email repeated and cut to 16 characters
                String pass = email;
                // Example: a 6-character email grows to 12, then 18 characters, and the first 16
                // are kept. That string, Constants.initVector and the email go to
                // MainActivity.encrypt, and the URL-encoded result becomes the shared token.
                while(pass.length()<17){
                    pass += this.email;
                }
                pass = pass.substring(0, 16);
                try {
                    MainActivity.token = URLEncoder.encode(encrypt(pass, Constants.initVector, this.email), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // cuantos defaults to "1", so a failed request or bad JSON takes the count-"1" branch
            // and nothing is cached.
            String cuan = Constants.Gett(Constants.urlGetUsuProdCount+"?idProducto="+idBarcode+"&email="+email+"&token="+MainActivity.token, this);
            cuantos = "1";
            try {
                JSONObject result_usuProCount = new JSONObject(cuan);
                cuantos = result_usuProCount.get("respuesta") + "";
                MainActivity.cacheUsuProdYo.put(idBarcode, new LongInt(System.currentTimeMillis(), cuantos));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            cuantos = MainActivity.cacheUsuProdYo.get(idBarcode).getCuantos();
        }

        try {
            // Count "1": the current tab's list is hidden and both empty panels are shown first.
            // If threads exist, that tab's panel is hidden again and its list shown only when
            // totalesTipoCom is above zero.
            if ("1".equals(cuantos)) {
                if (tipo==0){
                    recViewCab.setVisibility(View.GONE);
                    recView.setVisibility(View.GONE);
                } else {
                    recView1Cab.setVisibility(View.GONE);
                    recView1.setVisibility(View.GONE);
                }

                noPreguntas.setVisibility(View.VISIBLE);
                noConsejos.setVisibility(View.VISIBLE);

                if (tipo==0) {
                    // With no question threads, the panel stays visible and gets the
                    // unico_usuario_preguntas text rather than sinpreguntas.
                    if (existComunicaciones("pregunta").equals("false")) {
                        LblTituloP.setText(R.string.unico_usuario_preguntas);
                    } else {
                        noPreguntas.setVisibility(View.GONE);
                        if (totalesTipoCom==0){
                            recViewCab.setVisibility(View.GONE);
                            recView.setVisibility(View.GONE);
                        } else {
                            recViewCab.setVisibility(View.VISIBLE);
                            recView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (existComunicaciones("consejo").equals("false")) {
                        LblTituloC.setText(R.string.unico_usuario_consejos);
                    } else {
                        noConsejos.setVisibility(View.GONE);
                        if (totalesTipoCom==0){
                            recView1Cab.setVisibility(View.GONE);
                            recView1.setVisibility(View.GONE);
                        } else {
                            recView1Cab.setVisibility(View.VISIBLE);
                            recView1.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                // Other counts: with no threads, the list is hidden and the panel shows
                // sinpreguntas or sinconsejos; with threads, the result matches the count-"1"
                // path.
                if (tipo==0) {
                    if (existComunicaciones("pregunta").equals("false")) {
                        recViewCab.setVisibility(View.GONE);
                        recView.setVisibility(View.GONE);
                        noPreguntas.setVisibility(View.VISIBLE);
                        LblTituloP.setText(R.string.sinpreguntas);
                    } else {
                        noPreguntas.setVisibility(View.GONE);
                        if (totalesTipoCom==0){
                            recViewCab.setVisibility(View.GONE);
                            recView.setVisibility(View.GONE);
                        } else {
                            recViewCab.setVisibility(View.VISIBLE);
                            recView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (existComunicaciones("consejo").equals("false")) {
                        recView1Cab.setVisibility(View.GONE);
                        recView1.setVisibility(View.GONE);
                        noConsejos.setVisibility(View.VISIBLE);
                        LblTituloC.setText(R.string.sinconsejos);
                    } else {
                        noConsejos.setVisibility(View.GONE);
                        if (totalesTipoCom==0){
                            recView1Cab.setVisibility(View.GONE);
                            recView1.setVisibility(View.GONE);
                        } else {
                            recView1Cab.setVisibility(View.VISIBLE);
                            recView1.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers "true" or "false" from two per-product caches, one positive and one negative, each
     * valid for 240000 ms. An expired entry is removed and the server is asked. Example: a
     * positive entry stored 3 minutes ago returns "true" with no request; at 5 minutes it is
     * dropped and the server is asked again.
     */
    public String existComunicaciones(String tipo) {

        String existeComunicacion = "false";

        // The positive cache is checked first, so when both hold fresh entries, "true" wins.
        if ("pregunta".equals(tipo)) {
            if (MainActivity.cacheExPreP.get(idBarcode)!=null){
                if (MainActivity.cacheExPreP.get(idBarcode)+240000 > System.currentTimeMillis()) {
                    existeComunicacion = "true";
                    return existeComunicacion;
                } else {
                    MainActivity.cacheExPreP.remove(idBarcode);
                }
            }

            if (MainActivity.cacheExPreN.get(idBarcode)!=null) {
                if (MainActivity.cacheExPreN.get(idBarcode)+240000 > System.currentTimeMillis()) {
                    existeComunicacion = "false";
                    return existeComunicacion;
                } else {
                    MainActivity.cacheExPreN.remove(idBarcode);
                }
            }

            // Only a respuesta of "true" goes to the positive cache; any other text is cached as
            // negative but still returned unchanged. If the parse fails, nothing is cached and
            // "false" is returned.
            String result_existPre = Constants.Gett(urlExistCom+"?idProducto=" + idBarcode + "&tipo=" + tipo, this);

            try {
                JSONObject result_existPreF = new JSONObject(result_existPre);
                existeComunicacion = result_existPreF.get("respuesta").toString();
                if ("true".equals(existeComunicacion)) {
                    MainActivity.cacheExPreP.put(idBarcode, System.currentTimeMillis());
                } else {
                    MainActivity.cacheExPreN.put(idBarcode, System.currentTimeMillis());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {

            // Any tipo other than "pregunta" uses the advice caches.
            if (MainActivity.cacheExConP.get(idBarcode)!=null) {
                if (MainActivity.cacheExConP.get(idBarcode)+240000 > System.currentTimeMillis()) {
                    existeComunicacion = "true";
                    return existeComunicacion;
                } else {
                    MainActivity.cacheExConP.remove(idBarcode);
                }
            }

            if (MainActivity.cacheExConN.get(idBarcode)!=null) {
                if (MainActivity.cacheExConN.get(idBarcode)+240000 > System.currentTimeMillis()) {
                    existeComunicacion = "false";
                    return existeComunicacion;
                } else {
                    MainActivity.cacheExConN.remove(idBarcode);
                }
            }

            String result_existC = Constants.Gett(urlExistCom+"?idProducto=" + idBarcode + "&tipo=" + tipo, this);

            try {
                JSONObject result_existCF = new JSONObject(result_existC);
                existeComunicacion = result_existCF.get("respuesta").toString();
                if ("true".equals(existeComunicacion)) {
                    MainActivity.cacheExConP.put(idBarcode, System.currentTimeMillis());
                } else {
                    MainActivity.cacheExConN.put(idBarcode, System.currentTimeMillis());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        return existeComunicacion;
    }

    @Deprecated
    public String existComunicaciones2(String tipo){
        String result_exist = Constants.Gett(urlExistCom+"?idProducto=" + idBarcode + "&tipo=" + tipo, this );

        String existeComunicacion = "false";

        try {
            JSONObject result_existF = new JSONObject(result_exist);
            existeComunicacion = result_existF.get("respuesta").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return existeComunicacion;
    }

    public void hidingTheKeyboard() {
        // getCurrentFocus() must not be null here; both callers run this right after clearing
        // their text box, which still holds focus.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

    @Deprecated
    public String getNewRooms(String tipo) {
        String result = Constants.Gett(urlGetCom+"?email="+MainActivity.email+"&idProducto="+idBarcode+"&tipo="+tipo+"&token="+MainActivity.token, this );

        datos = new ArrayList<Room>();

        int total = 0;
        try {
            JSONObject result_get = new JSONObject(result);

            for (int i=0; i<result_get.getJSONArray("listacomunicaciones").length(); i++) {
                if (!result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("countNew").equals("0")){
                    total++;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(total);
    }

    @Deprecated
    public void setPost(String textoPost){
        // Sends a post with the given text into thread idCom, with the user's nick, colour and
        // token, and passes no response or error listener.
        HashMap<String, String> paramsPost = new HashMap();

        paramsPost.put("email",MainActivity.email);
        paramsPost.put("idComunicacion",idCom);
        paramsPost.put("texto",textoPost);
        paramsPost.put("pathFoto","");
        paramsPost.put("user",usuario);
        paramsPost.put("color",miColor);
        paramsPost.put("nick",nick);
        paramsPost.put("token", MainActivity.token);

        CustomRequest myReq = new CustomRequest(Request.Method.POST, urlSetPost, paramsPost, null, null);
        RequestFuture<JSONObject> future = RequestFuture.newFuture();

        queue.add(myReq);

        try {
            JSONObject responseJSON = future.get(0, TimeUnit.SECONDS);

        } catch (Exception e) {

        }
    }

    @Deprecated
    public void getComunicaciones(String tipo, String tipoNum) {
        String result = Constants.Gett(urlGetCom+"?email="+MainActivity.email+"&idProducto="+idBarcode+"&tipo="+tipo+"&token="+MainActivity.token, this );

        datos = new ArrayList<Room>();

        try {
            JSONObject result_get = new JSONObject(result);

            numP = result_get.get("numPre").toString();

            numC = result_get.get("numCon").toString();

            totalesTipoCom = result_get.getJSONArray("listacomunicaciones").length();

            for (int i=0; i<totalesTipoCom; i++){

                dateString = result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("lastFecha").replaceAll("_", " ");
                form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = form.parse(dateString);
                postFormater = new SimpleDateFormat("EEEE dd-MM-yyyy");
                Date initDate = sdf2.parse(result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("lastFecha").replaceAll("_", " "));
                newDateStr = sdfEE.format(initDate);
                stringDate = newDateStr.substring(0, 1).toUpperCase() + newDateStr.substring(1);

                datos.add(new Room(
                        result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("idComunicacion"),
                        result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("fecha"),
                        stringDate,
                        result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("titulo"),
                        "",
                        "",
                        titProd,
                        Integer.parseInt(tipoNum),
                        idBarcode,
                        result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("creador"),
                        result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("color"),
                        result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("countNew"),
                        result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("nick")
                ));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        adaptadorRooms = new AdaptadorRooms(datos);

        if(tipoNum.equals("0")) {
            recView.setHasFixedSize(true);
            recView.setAdapter(adaptadorRooms);
            recView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recView.setItemAnimator(new DefaultItemAnimator());
        }
        if(tipoNum.equals("1")){
            recView1.setHasFixedSize(true);
            recView1.setAdapter(adaptadorRooms);
            recView1.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recView1.setItemAnimator(new DefaultItemAnimator());
        }
    }

    /**
     * Fetches one tab's threads and rebuilds them into datos and a new adapter, attached to
     * recView for 0 or recView1 for 1; any other tipoNum leaves both views alone. It also
     * refreshes numP, numC and totalesTipoCom.
     */
    public void getComunicaciones(String tipo, int tipoNum) {
        String result = Constants.Gett(urlGetCom+"?email="+MainActivity.email+"&idProducto="+idBarcode+"&tipo="+tipo+"&token="+MainActivity.token, this );

        datos = new ArrayList<Room>();

        try {
            JSONObject result_get = new JSONObject(result);

            numP = result_get.get("numPre").toString();

            numC = result_get.get("numCon").toString();

            totalesTipoCom = result_get.getJSONArray("listacomunicaciones").length();

            // An empty question list has no row to read the company and distributor from, so they
            // are looked up separately, and each avatar is downloaded when its name is not blank.
            if(totalesTipoCom==0 && tipoNum==0){
                // When the lookup fails, the list is empty and get(0) throws. The catch below then
                // leaves empresa and distribuidor as they were and still attaches the empty
                // adapter.
                ArrayList empresaDistribuidor = getEmpresaDistribuidor(email, idBarcode);
                empresa = (String) empresaDistribuidor.get(0);
                if (!"".equals(empresa)) {
                    downloadAvatar(empresa);
                }

                distribuidor = (String) empresaDistribuidor.get(1);
                if (!"".equals(distribuidor)) {
                    downloadAvatar(distribuidor);
                }
            } else {
                for (int i = 0; i < totalesTipoCom; i++) {

                    // lastFecha arrives with _ between date and time. After the swap it is parsed
                    // by sdf2 and shown through sdfEE with the first letter upper-cased. A value
                    // that the fixed pattern cannot parse throws and ends the loop, keeping the
                    // rows already added.
                    dateString = result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("lastFecha").replaceAll("_", " ");
                    form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    date = form.parse(dateString);
                    postFormater = new SimpleDateFormat("EEEE dd-MM-yyyy");
                    Date initDate = sdf2.parse(result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("lastFecha").replaceAll("_", " "));
                    newDateStr = sdfEE.format(initDate);
                    stringDate = newDateStr.substring(0, 1).toUpperCase() + newDateStr.substring(1);

                    datos.add(new Room(
                            result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("idComunicacion"),
                            result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("fecha"),
                            stringDate,
                            result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("titulo"),
                            "",
                            "",
                            titProd,
                            tipoNum,
                            idBarcode,
                            result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("creador"),
                            result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("color"),
                            result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("countNew"),
                            result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("nick"),
                            result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("empresa"),
                            result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("distribuidor"),
                            result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("descripcion")
                    ));
                    // Only the first row's company and distributor are kept in the static fields.
                    if (i==0) {
                        empresa = result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("empresa");
                        distribuidor = result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("distribuidor");
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new adapter per fetch makes adaptadorRooms wrap the list just built, which the send
        // handlers rely on.
        adaptadorRooms = new AdaptadorRooms(datos);

        if(tipoNum==0) {
            recView.setHasFixedSize(true);
            recView.setAdapter(adaptadorRooms);
            recView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recView.setItemAnimator(new DefaultItemAnimator());
        } else {
            if(tipoNum==1){
                recView1.setHasFixedSize(true);
                recView1.setAdapter(adaptadorRooms);
                recView1.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                recView1.setItemAnimator(new DefaultItemAnimator());
            }
        }
    }

    @Override
    public void onBackPressed() {
        customHandler.removeCallbacks(updateTimerThread);
        Intent i;
        switch (actype) {
            case "1":
                i = new Intent(RoomsList.this, ProductCard.class);
                i.putExtra("idBarcode", idBarcode);
                break;
            default:
                i = new Intent(RoomsList.this, ProductsList.class);
                break;
        }
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Poll step: refetches the current tab and returns early when nothing changed; otherwise it
     * rebuilds datos, refreshes the empty-state view and attaches a new adapter.
     */
    public void reload(){
        // Row count before the fetch, compared with the new total both to detect new threads and
        // to decide whether to scroll to the top.
        int actual = datos.size();
        // Reads the tab from TbH, so it needs the tabs built in onCreate.
        tipo = TbH.getCurrentTab();
        int totales = 0;
        nomTipo = (tipo==0) ? "pregunta":"consejo";
        String result = Constants.Gett(urlGetCom+"?email="+MainActivity.email+"&idProducto="+idBarcode+"&tipo="+nomTipo+"&token="+MainActivity.token, this);

        try {

            JSONObject result_get = new JSONObject(result);

            numP = result_get.get("numPre").toString();

            numC = result_get.get("numCon").toString();

            totalesTipoCom = result_get.getJSONArray("listacomunicaciones").length();

            int mensajes = 0;

            // Sum of countNew over all threads. A non-numeric value throws and jumps to the catch,
            // so datos keeps the previous rows.
            for (int i=0; i<totalesTipoCom; i++) {
                mensajes = mensajes + Integer.parseInt(result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("countNew"));
            }
            totales = totalesTipoCom;

            // After the first forced refreshes, only rebuild when something changed
            if (actualizar--<0 && countMessInicial==mensajes && actual==totales) {
                // Example starting from actualizar 3: the checks see 3, 2, 1 and 0, none below
                // zero, so four polls rebuild. From the fifth poll on, a rebuild happens only if
                // the unread sum or the thread count changed.
                return;
            } else {
                countMessInicial = mensajes;
            }

            // A fresh list is built so the new adapter below does not share rows with the one it
            // replaces.
            datos = new ArrayList<Room>();

            for (int i=0; i<totalesTipoCom; i++) {
                dateString = result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("lastFecha").replaceAll("_"," ");
                form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = form.parse(dateString);
                postFormater = new SimpleDateFormat("EEEE dd-MM-yyyy");
                Date initDate = sdf2.parse(result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("lastFecha").replaceAll("_", " "));
                newDateStr = sdfEE.format(initDate);
                stringDate = newDateStr.substring(0, 1).toUpperCase() + newDateStr.substring(1);
                datos.add(
                        new Room(
                                result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("idComunicacion"),
                                result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("fecha"),
                                stringDate,
                                result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("titulo"),
                                "",
                                "",
                                titProd,
                                tipo,
                                idBarcode,
                                result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("creador"),
                                result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("color"),
                                result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("countNew"),
                                result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("nick"),
                                result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("empresa"),
                                result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("distribuidor"),
                                result_get.getJSONArray("listacomunicaciones").getJSONObject(i).getString("descripcion")
                        )
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when the loop above failed, using whatever totalesTipoCom was last set.
        adviceProductUser(tipo, totalesTipoCom);

        adaptadorRooms = new AdaptadorRooms(datos);
        if(tipo==0) {
            recView.setHasFixedSize(true);
            recView.setAdapter(adaptadorRooms);
            recView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recView.setItemAnimator(new DefaultItemAnimator());
            // A grown list animates one insertion at the top and scrolls there; otherwise the new
            // adapter just shows the rebuilt list.
            if (datos.size()>actual) {
                adaptadorRooms.notifyItemInserted(0);
                recView.scrollToPosition(0);
            }
        } else {
            recView1.setHasFixedSize(true);
            recView1.setAdapter(adaptadorRooms);
            recView1.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recView1.setItemAnimator(new DefaultItemAnimator());
            if (datos.size()>actual) {
                adaptadorRooms.notifyItemInserted(0);
                recView1.scrollToPosition(0);
            }
        }
    }

    @Deprecated
    private void downloadAvatar(String nombreLogo) {
        try {

            File logoF = new File(Constants.APATHAVATAR + nombreLogo + ".png");

            if (logoF.exists()){
                return;
            }

            URL url0 = new URL("https://avatars.example/android/uploads/avatar/" + nombreLogo + ".png");
            // HTTPS POST with caching off, using the socket factory from CustomSSLSocketFactory
            // for this connection.
            HttpsURLConnection connection = (HttpsURLConnection) url0.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setSSLSocketFactory(CustomSSLSocketFactory.getSSLSocketFactorySitest(this));
            connection.connect();

            // Both streams and the connection are closed also when the copy fails.
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(logoF)) {
                // Copies 512 bytes at a time until read returns -1 at end of stream.
                byte data[] = new byte[512];

                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
            } finally {
                connection.disconnect();
            }

            // insertImage adds a copy of the file to the device's MediaStore images, using the
            // file name as both title and description.
            MediaStore.Images.Media.insertImage(getContentResolver(), logoF.getAbsolutePath(), logoF.getName(), logoF.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public void downloadAvatar()
    {
        String result = Constants.Gett(urlGetLogos, this);
        try {
            JSONObject logosF = new JSONObject(result);

            StringTokenizer logos = new StringTokenizer(logosF.get("logos").toString(), ",");

            while (logos.hasMoreTokens()) {
                String nombreLogo = logos.nextToken();

                File logoF = new File(Constants.APATHAVATAR + nombreLogo + ".png");

                if (logoF.exists()) {
                    continue;
                }

                URL url0 = new URL("https://avatars.example/android/uploads/avatar/" + nombreLogo + ".png");
                HttpURLConnection connection = (HttpURLConnection) url0.openConnection();
                connection.connect();

                // Both streams and the connection are closed also when the copy fails.
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream output = new FileOutputStream(logoF)) {
                    byte data[] = new byte[512];

                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                } finally {
                    connection.disconnect();
                }

                MediaStore.Images.Media.insertImage(getContentResolver(), logoF.getAbsolutePath(), logoF.getName(), logoF.getName());
            }

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Loads the profile for email into MainActivity's static user, colour and nick and into this
     * screen's fields, then derives the token the same way as adviceProductUser. The GET sends the
     * token MainActivity held before this call.
     */
    public void cargarUsuario(String email) {
        String result = Constants.Gett(urlGetUsuario+"?email="+email+"&token="+MainActivity.token, this);

        try {
            JSONObject usuario = new JSONObject(result).getJSONObject("usuario");

            // A failed request or missing field throws here, before any assignment, leaving the
            // profile fields and token unchanged.
            MainActivity.user   = usuario.getString("nombre");
            MainActivity.color  = usuario.getString("color");
            MainActivity.nick   = usuario.getString("nick");

            this.usuario = MainActivity.user;
            this.miColor = MainActivity.color;
            this.nick = MainActivity.nick;
            // The key is the email repeated and cut to 16 characters
            String pass = email;
            while(pass.length()<17){
                pass += email;
            }
            pass = pass.substring(0, 16);
            MainActivity.token = URLEncoder.encode(encrypt(pass, Constants.initVector, email), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a list with empresa then distribuidor from the empresaDistribuidor object. A failed
     * request or parse returns an empty list; if only distribuidor is missing, the list holds just
     * empresa.
     */
    public ArrayList getEmpresaDistribuidor(String email, String idProducto){
        String result = Constants.Gett(urlGetEmpresaDistribuidor+"?email="+email+"&idProducto="+idProducto+"&token="+MainActivity.token, this);

        ArrayList empresaDistribuidor = new ArrayList();

        try {
            JSONObject empresaDistribuidorTemp = new JSONObject(result).getJSONObject("empresaDistribuidor");

            empresaDistribuidor.add(empresaDistribuidorTemp.getString("empresa"));
            empresaDistribuidor.add(empresaDistribuidorTemp.getString("distribuidor"));


        } catch (Exception e) {
            e.printStackTrace();
        }

        return empresaDistribuidor;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each time the screen stops, the launcher badge is set to the server's unread total, and
        // onStop waits for Constants.Gett to return it.
        ShortcutBadger.applyCount(this, externalCount());
    }

    /**
     * Returns the total field of the messages-count response; a null, empty or unparsable answer
     * gives 0.
     */
    public int externalCount() {

        int totalMensajes = 0;

        String result2 = Constants.Gett(urlGetMessagesCount + "?email=" + MainActivity.email + "&token=" + MainActivity.token, this);

        try {
            if (result2 != null && !result2.equals("")) {
                JSONObject result_get2 = new JSONObject(result2);
                totalMensajes = result_get2.getInt("total");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalMensajes;
    }

}
