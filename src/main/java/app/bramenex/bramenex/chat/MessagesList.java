/*
 * Shows one chat room, keeps it current by polling the server, and sends text and photo messages.
 * onCreate reads the room from the launching intent, resolves the user and token if MainActivity
 * has none, lays out either the private or the normal header, reloads the cached message list from
 * a per-room .bin file and calls getMessages for anything newer. After that, the updateTimerThread
 * runnable calls reload() on a growing delay set by counter, which onResume, onStop and every send
 * reset. Shared state ties the methods together: messages and ids hold what is shown, fecha is the
 * timestamp cursor sent with every fetch, and params is one map reused by every POST.
 */
package app.bramenex.bramenex.chat;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import app.bramenex.bramenex.cert.CustomSSLSocketFactory;
import app.bramenex.bramenex.notifications.Notifications;
import app.bramenex.bramenex.shortcutbadger.ShortcutBadger;
import app.bramenex.bramenex.vars.Constants;
import app.bramenex.bramenex.vars.CustomRequest;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.github.silvestrpredko.dotprogressbar.DotProgressBar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance shows the room whose id arrives in the "roomId" extra; several fields are static,
 * so the values of the last opened room stay readable after this screen closes.
 */
public class MessagesList extends Activity {

    GradientDrawable bgShape;
    /**
     * Backgrounds taken from the label views and cast to GradientDrawable so fill, stroke and oval
     * shape can be recoloured per role; the casts in onCreate throw if the layout gives those
     * views any other kind of background.
     */
    GradientDrawable bgShapeCreador;
    GradientDrawable bgShapeEmpresaPrivate;
    GradientDrawable bgShapeDistribuidorPrivate;
    GradientDrawable bgShapeUsuarioPrivate;

    ImageView clipSendChat;
    public EditText textSendChat;
    ImageView sendMessage;
    Button backButton;
    TextView titleMessages;
    TextView titleProduct;
    TextView titleCreator;
    TextView titleUserPrivate;
    LinearLayout progressContainer;
    DotProgressBar progressBar3;

    private RecyclerView recMessagesView;
    /**
     * Room id. It names the cache file "<idCom>.bin", is the push topic subscribed to in setPost,
     * and is sent as idComunicacion in every request.
     */
    public static String idCom = "";
    public static String idProd;
    public static String titCom = "";

    RelativeLayout normalChat;
    LinearLayout privateChat;

    ImageView empresaImg;
    ImageView distribuidorImg;
    TextView empresaTxt;
    TextView distribuidorTxt;

    String colorEmpresa;
    String colorDistribuidor;

    String nickEmpresa;

    View view3;
    TextView textGo;

    public static String titProd;
    LinearLayout chatBar;

    RelativeLayout privateButton;

    int tipo;
    /**
     * Timestamp cursor in URL form, with "-" for "/" and "_" for spaces. It is sent as fecha so
     * the server returns only later entries, and getMessages and reload move it to the newest
     * message each time they add one.
     */
    public static String fecha;
    String creador;
    String colorC;
    String nick;
    public static String nickUsuario;
    public static String colorUsuario;
    String distribuidor;
    String empresa;
    public static String usuario;
    public static String descripcion;
    ImageView titleTheBoss;

    RequestQueue queue;

    /**
     * One map reused by setCache, removeCache, setPost and updateCom. Nothing in this class clears
     * it, so each request also carries every key an earlier call put in, with its latest value.
     */
    HashMap<String, String> params = new HashMap<String, String>();
    Date date;
    String stringDate;
    /**
     * Day label, in Constants.sdfEE form, of the last processed message; getMessages compares each
     * new message's label with it to decide whether a day change is marked.
     */
    String dateOld = "0000";
    /**
     * Marker stored with each message: 0 for the same day as the previous one, 1 for a new day, 3
     * when the author is "26", 4 when the author starts with "D". It is set before every
     * addMessage call, and both overloads read this field, not their dateState argument.
     */
    int diferentDate;

    String result;

    /**
     * "1" makes setPost send textPhoto and urlPhoto from the photo screen, "0" makes it send the
     * typed text with an empty pathFoto.
     */
    String flagPhotMessa = "0";
    String textPhoto;
    String urlPhoto;

    /**
     * Seconds until the next poll. It grows by one on every tick and polling stops at 50.
     * counterIni (3) is the value a send, an incoming typing signal or a non-empty fetch restores
     * it to, which shortens the wait again.
     */
    int counter = 3;
    int counterIni = 3;

    ArrayList<Messages> messages = new ArrayList<>();
    /**
     * Server ids already in messages. Both fetch loops skip an entry whose _id is listed here, so
     * rereading overlapping ranges adds nothing twice.
     */
    ArrayList<String> ids = new ArrayList<>();
    /**
     * Built on the initial empty list; onCreate builds it again after messages may have been
     * replaced by the cached list, so the adapter and the field share one list.
     */
    AdaptadorMessages adaptadorMessages = new AdaptadorMessages(messages);

    ImageView LblImage;
    Handler customHandler = null;
    Gson gson = new Gson();
    private static MessagesList messagesList;
    String email = MainActivity.email;
    String token = MainActivity.token;
    /**
     * True while the input holds non-blank text. The watcher posts setCache or removeCache only
     * when this flips, not on every keystroke.
     */
    boolean typingStarted = false;

    static int REQUEST_CODE;
    /**
     * Request code for the MessagePhoto screen; its result starts the photo send path in
     * onActivityResult. GALLERY (2) is the code for an image picked from the gallery.
     */
    static final int PICK_CONTACT_REQUEST = 1;
    String actype = "1";

    private static final String IMAGE_DIRECTORY = "/demonuts";
    private int GALLERY = 2;
    private static final int PERMISSIONS_REQUESTS = 100;

    String nickDistribuidor;
    String otherMembers;
    String fechaCom;

    /**
     * Separate map for the room-creation request in ringDialog, so its keys do not mix with the
     * message keys in params.
     */
    HashMap<String, String> paramsRooms = new HashMap<String, String>();

    /**
     * Keeps getIntent() in step with the latest intent. The extras are read only in onCreate, so
     * an intent delivered to a running instance changes nothing shown until the activity is
     * created again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Setting counter to 100 makes any tick that still runs skip reload(), and the pending tick is
     * removed. The launcher badge is then set from the server's count, which is a blocking request
     * made as the screen leaves.
     */
    @Override
    public void onStop() {
        super.onStop();
        counter = 100;
        customHandler.removeCallbacks(updateTimerThread);
        ShortcutBadger.applyCount(this, externalCount());
    }

    /**
     * onResume runs after onCreate too, so this replaces the tick onCreate posted. The first poll
     * comes after 5 ms; the runnable then waits 5 s, 6 s, 7 s and so on, as counter grows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        counter = 5;
        customHandler.removeCallbacks(updateTimerThread);
        customHandler.postDelayed(updateTimerThread, 5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the launching intent through onNewIntent so it is stored with setIntent before
        // the extras below are read from getIntent().
        onNewIntent(getIntent());
        setContentView(R.layout.messages_list);
        textSendChat = (EditText) findViewById(R.id.textSendChat);
        clipSendChat = (ImageView) findViewById(R.id.clipSendChat);
        sendMessage = (ImageView) findViewById(R.id.sendMessage);
        titleProduct = (TextView) findViewById(R.id.titleProduct);
        titleTheBoss = (ImageView) findViewById(R.id.LblTheBoss);
        titleCreator = (TextView) findViewById(R.id.LblCreador);
        titleUserPrivate = (TextView) findViewById(R.id.LblUserPrivate);
        progressContainer = (LinearLayout) findViewById(R.id.progressContainer);
        progressBar3 = (DotProgressBar) findViewById(R.id.progressBar3);
        chatBar = (LinearLayout) findViewById(R.id.chatBar);
        privateButton = (RelativeLayout) findViewById(R.id.privateButton);
        normalChat = (RelativeLayout) findViewById(R.id.normalChat);
        privateChat = (LinearLayout) findViewById(R.id.privateChat);
        empresaImg = (ImageView) findViewById(R.id.empresaImg);
        distribuidorImg = (ImageView) findViewById(R.id.distribuidorImg);
        empresaTxt = (TextView) findViewById(R.id.empresaTxt);
        distribuidorTxt = (TextView) findViewById(R.id.distribuidorTxt);
        view3 = findViewById(R.id.view3);
        textGo = (TextView) findViewById(R.id.textGo);

        // Every Volley request from this screen goes through hurlStack, so its connections use the
        // socket factory built from the bundled certificate; the field is initialised when the
        // object is built, before onCreate runs.
        queue = Volley.newRequestQueue(this, hurlStack);

        // Coming straight from a notification, MainActivity may hold no email; recargarEmail picks
        // it from the device's Google account and rebuilds the token, and cargarUsuario then loads
        // the user name, colour and nick used by the requests below.
        if(email==null){
            email = recargarEmail();
            cargarUsuario(email);
        }
        Bundle extras = this.getIntent().getExtras();
        idCom = extras.getString("roomId");
        idProd = extras.getString("idProd");
        // When the launcher gave no product title, obtainTitleImage fetches it from the server
        // before the header is filled in.
        if (extras.getString("titProd")!=null) {
            titProd = extras.getString("titProd");
        } else {
            obtainTitleImage();
        }
        tipo = extras.getInt("tipo");
        fecha = extras.getString("fecha").replaceAll("/","-").replaceAll(" ","_");
        creador = extras.getString("creador");
        colorC = extras.getString("colorC");
        nick = extras.getString("nick");

        try {
            // dateOld gets the room date's day label, so the first fetched message shows a day
            // header only if it falls on another day. If parsing fails, dateOld keeps "0000".
            dateOld = Constants.sdfEE.format(Constants.sdf.parse(fecha.replaceAll("-","/").replaceAll("_"," ")));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        empresa = extras.getString("empresa");
        // The extras can carry the text "null"; it is turned into an empty string so the equality
        // checks and the empty-name guards below treat it as absent.
        if("null".equals(empresa)){empresa="";}
        if(!"".equals(empresa)) {
            downloadAvatar(empresa);
        }
        distribuidor = extras.getString("distribuidor");
        if("null".equals(distribuidor)){distribuidor="";}
        if(!"".equals(distribuidor)) {
            downloadAvatar(distribuidor);
        }
        descripcion = extras.getString("descripcion");

        // The button to open a private room shows only when the current user is the room's empresa
        // or distribuidor, the room is not private, and the creator is neither of those two, that
        // is, someone else asked the question.
        if( (MainActivity.user.equals(distribuidor) || MainActivity.user.equals(empresa)) &&
                !"PRIVADO".equals(descripcion) &&
                !creador.equals(empresa) &&
                !creador.equals(distribuidor))
        { //VOY A DISTRI O MATRIZ Y NO SOY EL CREADOR
            privateButton.setVisibility(View.VISIBLE);
        }

        // In a non-private room the distribuidor can read but gets no input bar.
        if(MainActivity.user.equals(distribuidor)&&
                !"PRIVADO".equals(descripcion))
        { //SOY DISTRI Y NO ES PRIVADO
            chatBar.setVisibility(View.GONE);
        }

        // In a private room the three participants come from the server, not from the extras;
        // getParticipantes pads its list to nine entries, so indexes 0 to 8 are valid even when
        // the request fails.
        if ("PRIVADO".equals(descripcion)) {
            normalChat.setVisibility(View.GONE);
            privateChat.setVisibility(View.VISIBLE);
            view3.setBackgroundColor(Color.parseColor("#3d85c6"));
            ArrayList<String> participantes = getParticipantes(idCom);
            empresa = participantes.get(0);
            if(!"".equals(empresa)){
                downloadAvatar(empresa);
            }
            distribuidor = participantes.get(1);
            if(!"".equals(distribuidor)){
                downloadAvatar(distribuidor);
            }
            usuario = participantes.get(2);
            colorEmpresa = participantes.get(3);
            colorDistribuidor = participantes.get(4);
            colorUsuario = participantes.get(5);

            nickEmpresa = participantes.get(6);
            nickDistribuidor = participantes.get(7);
            nickUsuario = participantes.get(8);

            // The title names the other members from the current user's point of view. For
            // example, when the user is the empresa and the distribuidor nick is empty, it is just
            // the usuario's nick. If the user is none of the three, otherMembers keeps its earlier
            // value, which is null the first time.
            if(MainActivity.user.equals(empresa)){
                if(!"".equals(nickDistribuidor)) {
                    otherMembers = nickUsuario + " y " + nickDistribuidor;
                } else {
                    otherMembers = nickUsuario;
                }
            } else if(MainActivity.user.equals(distribuidor)){
                otherMembers = nickEmpresa + " y " + nickUsuario;
            } else if(MainActivity.user.equals(usuario)){
                if(!"".equals(nickDistribuidor)) {
                    otherMembers = nickEmpresa + " y " + nickDistribuidor;
                } else {
                    otherMembers = nickEmpresa;
                }
            }
            titCom = "Chat Privado con " + otherMembers;

            // A cached avatar file is shown as a round image. Using its lastModified time as the
            // Glide signature makes a rewritten file load again instead of coming from Glide's
            // cache.
            final File fileAvE = new File(Constants.APATHAVATAR+empresa+".png");
            if(fileAvE.exists()){
                empresaImg.setVisibility(View.VISIBLE);
                Glide.with(this).load(fileAvE)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .signature(new StringSignature(String.valueOf(fileAvE.lastModified())))
                        .transform(new CircleTransform(empresaImg.getContext()))
                        .into(empresaImg);
            } else {
                // Without an avatar, a text circle is shown instead: the empresa as a white circle
                // with black text, the distribuidor below as a black circle with white text, and
                // the current user's own circle reads the "me" string.
                if(MainActivity.user.equals(empresa)){
                    empresaTxt.setText(R.string.me);
                } else {
                    empresaTxt.setText(nickEmpresa);
                }
                empresaTxt.setVisibility(View.VISIBLE);
                bgShapeEmpresaPrivate = (GradientDrawable)empresaTxt.getBackground();
                bgShapeEmpresaPrivate.setColor(Color.parseColor("#ffffff"));
                bgShapeEmpresaPrivate.setStroke(1, Color.parseColor("#000000"));
                bgShapeEmpresaPrivate.mutate();
                bgShapeEmpresaPrivate.setShape(GradientDrawable.OVAL);
                empresaTxt.setTextColor(Color.parseColor("#000000"));
            }

            final File fileAvD = new File(Constants.APATHAVATAR+distribuidor+".png");
            if(fileAvD.exists()){
                distribuidorImg.setVisibility(View.VISIBLE);
                Glide.with(this).load(fileAvD)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .signature(new StringSignature(String.valueOf(fileAvD.lastModified())))
                        .transform(new CircleTransform(distribuidorImg.getContext()))
                        .into(distribuidorImg);
            } else {
                if(MainActivity.user.equals(distribuidor)){
                    distribuidorTxt.setText(R.string.me);
                } else {
                    distribuidorTxt.setText(nickDistribuidor);
                }
                distribuidorTxt.setVisibility(View.VISIBLE);
                bgShapeDistribuidorPrivate = (GradientDrawable)distribuidorTxt.getBackground();
                bgShapeDistribuidorPrivate.setColor(Color.parseColor("#000000"));
                bgShapeDistribuidorPrivate.setStroke(1, Color.parseColor("#000000"));
                bgShapeDistribuidorPrivate.mutate();
                bgShapeDistribuidorPrivate.setShape(GradientDrawable.OVAL);
                distribuidorTxt.setTextColor(Color.parseColor("#FFFFFF"));
            }

            if(MainActivity.user.equals(usuario)){
                titleUserPrivate.setText(R.string.me);
            } else {
                titleUserPrivate.setText(nickUsuario);
            }
            bgShapeUsuarioPrivate = (GradientDrawable)titleUserPrivate.getBackground();
            // colorUsuario is a hex value stored without "#". An empty value leaves the layout's
            // own background, because Color.parseColor would throw on "#" alone.
            if(!"".equals(colorUsuario)) {
                bgShapeUsuarioPrivate.setColor(Color.parseColor("#"+colorUsuario));
                bgShapeUsuarioPrivate.setStroke(1, Color.parseColor("#"+colorUsuario));
                bgShapeUsuarioPrivate.mutate();
                bgShapeUsuarioPrivate.setShape(GradientDrawable.OVAL);
            }
        } else {
            // Normal room: the title comes from the extras, and the creator badge is styled by
            // role. It is the empresa's avatar or a white circle, the distribuidor's avatar or a
            // black circle, and for anyone else a circle in colorC.
            titCom = extras.getString("titCom");
            normalChat.setVisibility(View.VISIBLE);
            privateChat.setVisibility(View.GONE);

            final File fileAvCreador = new File(Constants.APATHAVATAR+creador+".png");
            if(MainActivity.user.equals(creador)){
                titleCreator.setText(R.string.me);
            } else {
                titleCreator.setText(nick);
            }
            if(empresa.equals(creador)){
                if(fileAvCreador.exists()){
                    titleCreator.setVisibility(View.GONE);
                    titleTheBoss.setVisibility(View.VISIBLE);
                    Glide.with(titleTheBoss.getContext()).load(fileAvCreador)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .signature(new StringSignature(String.valueOf(fileAvCreador.lastModified())))
                            .transform(new CircleTransform(titleTheBoss.getContext()))
                            .into(titleTheBoss);
                } else {
                    titleCreator.setVisibility(View.VISIBLE);
                    titleTheBoss.setVisibility(View.GONE);
                    bgShapeCreador = (GradientDrawable)titleCreator.getBackground();
                    bgShapeCreador.setColor(Color.parseColor("#ffffff"));
                    bgShapeCreador.setStroke(1, Color.parseColor("#000000"));
                    bgShapeCreador.mutate();
                    bgShapeCreador.setShape(GradientDrawable.OVAL);
                    titleCreator.setTextColor(Color.parseColor("#000000"));
                }
            } else if(distribuidor.equals(creador)) {
                if(fileAvCreador.exists()){
                    titleCreator.setVisibility(View.GONE);
                    titleTheBoss.setVisibility(View.VISIBLE);
                    Glide.with(titleTheBoss.getContext()).load(fileAvCreador)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .signature(new StringSignature(String.valueOf(fileAvCreador.lastModified())))
                            .transform(new CircleTransform(titleTheBoss.getContext()))
                            .into(titleTheBoss);
                } else {
                    titleCreator.setVisibility(View.VISIBLE);
                    titleTheBoss.setVisibility(View.GONE);
                    bgShapeCreador = (GradientDrawable)titleCreator.getBackground();
                    bgShapeCreador.setColor(Color.parseColor("#000000"));
                    bgShapeCreador.setStroke(1, Color.parseColor("#000000"));
                    bgShapeCreador.mutate();
                    bgShapeCreador.setShape(GradientDrawable.OVAL);
                    titleCreator.setTextColor(Color.parseColor("#ffffff"));
                }
            } else {
                titleCreator.setVisibility(View.VISIBLE);
                titleTheBoss.setVisibility(View.GONE);
                bgShapeCreador = (GradientDrawable)titleCreator.getBackground();
                bgShapeCreador.setColor(Color.parseColor("#"+colorC));
                bgShapeCreador.setStroke(1, Color.parseColor("#"+colorC));
                bgShapeCreador.mutate();
                bgShapeCreador.setShape(GradientDrawable.OVAL);
                titleCreator.setTextColor(Color.parseColor("#ffffff"));
            }
        }

        // actype is kept only to hand back to RoomsList; it stays "1" when the launcher gave none.
        if (extras.getString("actype")!=null) {
            actype = extras.getString("actype");
        }

        if (queue == null) {
            queue = Volley.newRequestQueue(this);
        }

        // The handler must exist before the first tick is posted, and before onResume and onStop,
        // which remove callbacks from it.
        customHandler = new Handler();
        try {
            customHandler.postDelayed(updateTimerThread, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setTitle(titCom);
        titleProduct.setText(titProd);

        LblImage = (ImageView) findViewById(R.id.LblImage);

        //BACKEVENTS
        privateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ringDialog creates the private room after a fixed wait and restarts this screen
                // on it.
                ringDialog();
            }
        });

        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Polling stops and the current list is written to the room cache before switching
                // to RoomsList, so reopening the room starts from what is shown now. onBackPressed
                // does the same steps.
                customHandler.removeCallbacks(updateTimerThread);
                saveToFileSystem(new Gson().toJson(messages), idCom);
                Intent intent = new Intent(MessagesList.this, RoomsList.class);
                intent.putExtra("idP", idProd);
                intent.putExtra("titProd", titProd);
                // tipo is passed as a String here, while onCreate reads it with getInt; RoomsList
                // reads its own extras.
                intent.putExtra("tipo", ""+tipo);
                intent.putExtra("actype", actype);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });

        titleMessages = (TextView) findViewById(R.id.titleMessages);
        if ("PRIVADO".equals(descripcion)) {
            titleMessages.setTextColor(Color.parseColor("#3d85c6"));
            titleMessages.setText("Chat Privado con " + otherMembers);
        } else {
            titleMessages.setText(titCom);
        }
        recMessagesView = (RecyclerView) findViewById(R.id.RecMessagesView);
        recMessagesView.setHasFixedSize(true);
        try{
            // The cache holds a JSON string written by saveToFileSystem. When the file is missing,
            // readFromFileSystem returns a plain Object, the String cast throws ClassCastException
            // before fromJson runs, and messages keeps its empty list.
            messages = gson.fromJson((String) readFromFileSystem(idCom), new TypeToken<ArrayList<Messages>>() {}.getType());
            for(Messages mess:messages){
                ids.add(mess.getIdMes());
            }
            if (messages.isEmpty()) {
            } else {
                // The cursor moves to the later of the room date and the last cached message,
                // compared as strings in the same "-" and "_" form. That way getMessages asks only
                // for what the cache lacks.
                String ultimaFecha=messages.get(messages.size()-1).getMillis().replaceAll("/","-").replaceAll(" ","_");
                if(fecha.compareTo(ultimaFecha)<1){
                    fecha = ultimaFecha;
                }
            }
        } catch(ClassCastException e) {
            dateOld = "0000";
            System.out.println("Class Cast Exc: es que está vacia");
            e.printStackTrace();
        }
        // getMessages adds to messages in place, and the adapter is built on that same list
        // afterwards, so it sees both cached and fetched entries.
        getMessages();
        adaptadorMessages = new AdaptadorMessages(messages);
        recMessagesView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recMessagesView.setItemAnimator(new DefaultItemAnimator());
        recMessagesView.scrollToPosition(messages.size() - 1);
        recMessagesView.setAdapter(adaptadorMessages);

        //Send messages
        clipSendChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // From Android 6 the camera permission is asked at run time;
                // onRequestPermissionsResult opens MessagePhoto once it is granted, and older
                // versions open it directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                        requestPermissions(new String[]{Manifest.permission.CAMERA},PERMISSIONS_REQUESTS);
                    } else {
                        Intent intent = new Intent(MessagesList.this, MessagePhoto.class);
                        startActivityForResult(intent, PICK_CONTACT_REQUEST);
                    }
                }else{
                    Intent intent = new Intent(MessagesList.this, MessagePhoto.class);
                    startActivityForResult(intent, PICK_CONTACT_REQUEST);

                }

            }
        });

        textSendChat.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty. The first real character hides the attach
                // icon and tells the server the user is typing; clearing the box brings the icon
                // back and withdraws the typing state.
                if(s.toString().trim().length() > 0 && !typingStarted) {
                    typingStarted = true;
                    Animation rightOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out);
                    clipSendChat.startAnimation(rightOut);
                    clipSendChat.setVisibility(View.GONE);
                    setCache();
                }
                else if(s.toString().trim().length() == 0 && typingStarted) {
                    typingStarted = false;
                    Animation zoomForwardIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_forward_in);
                    clipSendChat.startAnimation(zoomForwardIn);
                    clipSendChat.setVisibility(View.VISIBLE);
                    removeCache();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only text is not sent. After posting, counter goes back to
                // counterIni and reload() runs at once, so the new message shows without waiting
                // for the next tick.
                if(textSendChat.getText().toString().trim().length() > 0) {
                    hidingTheKeyboard();
                    flagPhotMessa="0";
                    setPost();
                    counter = counterIni; // Volvemos a apuntar al READ
                    reload();
                }
            }
        });
    }

    /**
     * Blocking lookup of the product title. If MainActivity has no email, it first takes the first
     * Google account whose name has an "@" after its first character, then loads the user, then
     * reads producto.producto from the product response into titProd.
     */
    public void obtainTitleImage() {
        if(MainActivity.email==null){
            AccountManager manager = AccountManager.get(this);
            Account[] accounts = manager.getAccounts();
            for(Account account: accounts){
                if("com.google".equals(account.type)){
                    if( account.name.indexOf("@") > 0 ) {
                        MainActivity.email = account.name;
                        break;
                    }
                }
            }
        }
        cargarUsuario(MainActivity.email);
        String urltesting = Constants.urlGetProd + "?email=" + MainActivity.email + "&idProducto=" + idProd + "&token=" + MainActivity.token;
        String result = Constants.Gett(urltesting, this);
        try {
            JSONObject jsonDat = new JSONObject(result);
            titProd =jsonDat.getJSONObject("producto").get("producto").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard of the view that has focus, which after a send is the input box.
     */
    public void hidingTheKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * First fetch after opening. It adds every entry from listaMessages whose _id is not in ids,
     * downloads any missing photo, and then stores the list and the room's last-read time. Any
     * parse or network failure is printed and leaves the list as far as it got.
     */
    private void getMessages() {
        String urltesting = null;
        urltesting = Constants.urlGetMessages + "?idComunicacion=" + idCom + "&email=" + MainActivity.email + "&fecha=" + fecha.replaceAll("/","-").replaceAll(" ","_") + "&token=" + MainActivity.token;
        String result = Constants.Gett(urltesting, this);
        try {
            JSONObject jsonRootObject = new JSONObject(result);
            for (int i = 0; i < jsonRootObject.getJSONArray("listaMessages").length(); i++) {
                if(!ids.contains(jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("_id"))) {
                    // An entry with author "null" is not shown. Only its date is kept, moving the
                    // cursor and fechaCom, which is reported to the server below when no real
                    // message exists.
                    if("null".equals(jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("autor"))){
                        fecha = jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("fecha").replaceAll("-","/").replaceAll("_"," ");
                        fechaCom = fecha;
                        continue;
                    }
                    date = Constants.sdf.parse(jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("fecha").replaceAll("-","/").replaceAll("_"," "));
                    stringDate = Constants.sdfEE.format(date);
                    if(dateOld.equals(stringDate)) {
                        diferentDate = 0;
                    } else {
                        diferentDate = 1;
                    }
                    // Author checks run after the day check, so "26" and any author starting with
                    // "D" replace the day marker; an author that is both "26" and starts with "D"
                    // cannot happen, so the order between the two does not matter.
                    if(jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("autor").equals("26")) {
                        diferentDate = 3;
                    }
                    if("D".equals(jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("autor").substring(0,1))) {
                        diferentDate = 4;
                    }
                    // Entries carrying an empresa field use the overload that also stores empresa
                    // and distribuidor.
                    if(jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).has("empresa")){
                        if( jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("empresa")!=null) {
                            addMessage(
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("_id"),
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("autor"),
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("texto"),
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("fecha"),
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("pathFoto"),
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("pathVideo"),
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("tipo"),
                                    diferentDate,
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("color"),
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("nick"),
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("empresa"),
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("distribuidor")
                            );
                        } else {
                            addMessage(
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("_id"),
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("autor"),
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("texto"),
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("fecha"),
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("pathFoto"),
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("pathVideo"),
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("tipo"),
                                    diferentDate,
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("color"),
                                    jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("nick")
                            );
                        }
                    } else {
                        addMessage(
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("_id"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("autor"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("texto"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("fecha"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("pathFoto"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("pathVideo"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("tipo"),
                                diferentDate,
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("color"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("nick")
                        );
                    }
                    // A message without a photo has an empty pathFoto, so the path is the chat
                    // folder itself; that exists, and nothing is downloaded. Otherwise the photo
                    // is fetched once into the folder.
                    File file = new File(Constants.APATHCHAT + jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("pathFoto"));
                    if(!file.exists()) {
                        savePhotoChatInternet(jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("pathFoto"));
                    }
                    dateOld = stringDate;
                    ids.add(jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("_id"));
                }
            }
            // When messages is still empty, only "null" entries came back, and their date is
            // reported. Otherwise the list is cached and both the server record and the cursor
            // move to the last message's time.
            if(jsonRootObject.getJSONArray("listaMessages").length()>0) {
                if (messages.isEmpty()) {
                    updateCom(fechaCom);
                } else {
                    saveToFileSystem(gson.toJson(messages), idCom);
                    updateCom(messages.get(messages.size()-1).getMillis());
                    fecha = messages.get(messages.size()-1).getMillis();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the server date after turning "-" and "_" back into "/" and spaces, and stores both
     * the day label (sdfEE) and the full timestamp (sdf). An unparsable date drops the message,
     * and the caller still adds its id to ids.
     */
    public void addMessage(String id, String autor, String texto, String fecha, String pathFoto, String pathVideo, String tipo, int dateState, String color, String nick) {
        try {
            date = Constants.sdf.parse(fecha.replaceAll("-","/").replaceAll("_"," "));
            messages.add(new Messages(
                    id,
                    autor,
                    texto,
                    Constants.sdfEE.format(date),
                    pathFoto,
                    pathVideo,
                    tipo,
                    diferentDate,
                    Constants.sdf.format(date),
                    color,
                    nick
            ));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the overload above, plus the empresa and distribuidor names carried by the message.
     */
    public void addMessage(String id, String autor, String texto, String fecha, String pathFoto, String pathVideo, String tipo, int dateState, String color, String nick, String empresa, String distribuidor) {
        try {
            date = Constants.sdf.parse(fecha.replaceAll("-","/").replaceAll("_"," "));
            messages.add(new Messages(
                    id,
                    autor,
                    texto,
                    Constants.sdfEE.format(date),
                    pathFoto,
                    pathVideo,
                    tipo,
                    diferentDate,
                    Constants.sdf.format(date),
                    color,
                    nick,
                    empresa,
                    distribuidor
            ));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the server this user is typing in the room; the other side's reload reads it back as
     * "escribiendo". Fire and forget, with no listener.
     */
    public void setCache() {
        params.put("idComunicacion", idCom);
        params.put("user", MainActivity.user);

        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST,
                Constants.urlSetCache, params, null, null);

        queue.add(jsObjRequest);
    }

    /**
     * Withdraws the typing state set by setCache.
     */
    public void removeCache() {
        params.put("idComunicacion", idCom);
        params.put("user", MainActivity.user);

        CustomRequest jsObjRequest = new CustomRequest(Method.POST,
                Constants.urlRmCache, params, null, null);

        queue.add(jsObjRequest);
    }

    /**
     * Sends the message, then a push to everyone subscribed to the room's topic; the sender
     * subscribes too, so later messages reach it. The text is sent with double quotes turned into
     * single quotes and each newline turned into the two characters backslash and n. For example,
     * a line break between "hi" and "there" arrives as hi\nthere.
     */
    public void setPost() {
        String queryTopic = idCom;
        FirebaseMessaging.getInstance().subscribeToTopic(queryTopic);
        params.put("email", MainActivity.email);
        params.put("idComunicacion", idCom);
        params.put("idProducto", idProd);
        params.put("user", MainActivity.user);
        params.put("color", MainActivity.color);
        params.put("nick", MainActivity.nick);
        if(empresa!=null) {params.put("empresa", empresa);}
        if(distribuidor!=null) {params.put("distribuidor", distribuidor);}

        if(flagPhotMessa.equals("1")) {
            params.put("texto", textPhoto.replaceAll("\"","'").replaceAll("\\n","\\\\n"));
            params.put("pathFoto", urlPhoto);
        } else {
            params.put("texto", textSendChat.getText().toString().replaceAll("\"","'").replaceAll("\\n","\\\\n"));
            params.put("pathFoto", "");
        }
        params.put("token", MainActivity.token);

        CustomRequest jsObjRequest = new CustomRequest(Method.POST,
                Constants.urlSetPost, params, null, null);
        queue.add(jsObjRequest);

        // Data the notification handler needs to reopen this room on the receiving device,
        // matching the extras onCreate reads.
        JSONObject zonePojo = new JSONObject();
        try {
            zonePojo.put("zoneNotify","MESSAGES_LIST");
            zonePojo.put("roomId",idCom);
            zonePojo.put("titCom",titCom);
            zonePojo.put("titProd",titProd);
            zonePojo.put("idProd",idProd);
            zonePojo.put("tipo",tipo);
            zonePojo.put("fecha",fecha);
            zonePojo.put("creador",creador);
            zonePojo.put("colorC",colorC);
            zonePojo.put("nick",MainActivity.nick);
            zonePojo.put("descripcion",descripcion);
            // For private rooms the push title becomes "Chat Privado". The field itself is
            // changed, so ringDialog and later pushes from this screen also use that title.
            if ("PRIVADO".equals(descripcion)) {
                titCom = "Chat Privado";
            }

            if(flagPhotMessa.equals("1")) {
                Notifications.sendPushNotification(queryTopic, titCom, textPhoto, zonePojo);
            } else {
                Notifications.sendPushNotification(queryTopic, titCom, textSendChat.getText().toString(), zonePojo);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing the box also fires the watcher, which resets typingStarted and calls
        // removeCache.
        textSendChat.setText("");
    }

    /**
     * Polling fetch, run by each tick and after each send. It shows the typing indicator when the
     * server reports "escribiendo", appends entries not yet in ids, caches the list, and notifies
     * the adapter. Errors are printed, and the adapter step still runs.
     */
    public void reload(){
        int previousSize = messages.size();
        String urltesting = null;
        urltesting = Constants.urlGetMessages + "?idComunicacion=" + idCom + "&email=" + MainActivity.email + "&user=" + MainActivity.user + "&fecha=" + fecha.replaceAll("/","-").replaceAll(" ","_") + "&token=" + MainActivity.token;
        result = Constants.Gett(urltesting, this);
        try {
            JSONObject jsonRootObject = new JSONObject(result);
            if("true".equals(jsonRootObject.getString("escribiendo"))) {
                progressContainer.setVisibility(View.VISIBLE);
                progressBar3.forceLayout();
                // Someone typing brings the poll delay back down to counterIni seconds, so the
                // reply is picked up quickly.
                counter = counterIni; // Volvemos a apuntar al READ
            } else {
                progressContainer.setVisibility(View.GONE);
            }
            for (int i = 0; i < jsonRootObject.getJSONArray("listaMessages").length(); i++) {
                if (!ids.contains(jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("_id"))) {
                    if("null".equals(jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("autor"))){continue;}
                    date = Constants.sdf.parse(jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("fecha").replaceAll("-","/").replaceAll("_"," "));
                    stringDate = Constants.sdfEE.format(date);
                    if(messages.isEmpty()) {
                        diferentDate = 1;
                    } else {
                        // Day headers compare each new message with the last message that existed
                        // before this poll (previousSize), not with a message added earlier in the
                        // same loop.
                        if(messages.get(previousSize-1).getFecha().equals(stringDate)) {
                            diferentDate = 0;
                        } else {
                            diferentDate = 1;
                        }
                    }
                    if(jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("autor").equals("26")) {
                        diferentDate = 3;
                    }
                    if("D".equals(jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("autor").substring(0,1))) {
                        diferentDate = 4;
                    }
                    if(jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).has("empresa") && jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("empresa")!=null){
                        addMessage(
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("_id"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("autor"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("texto"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("fecha"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("pathFoto"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("pathVideo"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("tipo"),
                                diferentDate,
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("color"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("nick"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("empresa"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("distribuidor")
                        );
                    } else {
                        addMessage(
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("_id"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("autor"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("texto"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("fecha"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("pathFoto"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("pathVideo"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("tipo"),
                                diferentDate,
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("color"),
                                jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("nick")
                        );
                    }
                    File file = new File(Constants.APATHCHAT + jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("pathFoto"));
                    if(!file.exists()) {
                        savePhotoChatInternet(jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("pathFoto"));
                    }
                    dateOld = stringDate;
                    ids.add(jsonRootObject.getJSONArray("listaMessages").getJSONObject(i).getString("_id"));
                }
            }

            // The cache is rewritten when entries arrived or when MainActivity.deleted is set, and
            // that flag is cleared here. The cursor moves only when entries arrived, and counter
            // is reset either way.
            if(jsonRootObject.getJSONArray("listaMessages").length()>0 || MainActivity.deleted) {
                saveToFileSystem(gson.toJson(messages), idCom);
                if(jsonRootObject.getJSONArray("listaMessages").length()>0) {
                    updateCom(messages.get(messages.size() - 1).getMillis());
                    fecha = messages.get(messages.size()-1).getMillis();
                }
                counter = counterIni;
                MainActivity.deleted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        adaptadorMessages = (AdaptadorMessages) recMessagesView.getAdapter();
        // Only growth is reported to the adapter, as one insert at the last position, followed by
        // a scroll to the bottom.
        if(messages.size()>previousSize) {
            adaptadorMessages.notifyItemInserted(messages.size()-1);
            recMessagesView.scrollToPosition(messages.size() - 1);
        }
    }

    /**
     * Downloads a chat photo by its server file name into the chat folder, using the socket
     * factory from CustomSSLSocketFactory, then adds a copy to the device's image gallery. Any
     * failure is printed and shown as a save-failed toast; a partly written file can remain.
     */
    public void savePhotoChatInternet(String photoPath){
        try  {
            File file = new File(Constants.APATHCHAT + photoPath);

            String connectionUrl = "https://chat-server.example/android/uploads/chat/" + photoPath;
            URL url = new URL(connectionUrl);
            HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setSSLSocketFactory(CustomSSLSocketFactory.getSSLSocketFactorySitest(this));

            // Both streams and the connection are closed also when the copy fails.
            try (InputStream is = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buffer = new byte[512];

                while (true) {
                    int end = is.read(buffer);
                    if(end != -1) {
                        fos.write(buffer,0,end);
                    } else {
                        break;
                    }
                }
                fos.flush();
            } finally {
                conn.disconnect();
            }

            MediaStore.Images.Media.insertImage( getContentResolver(), file.getAbsolutePath(), file.getName() , file.getName() );

        }catch (Exception e){
            System.out.println("Empieza el PrintStack"+e.toString());
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_savefailed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Older variant: the same download through a default connection, with actype added to the
     * failure toast.
     */
    @Deprecated
    public void savePhotoChatInternet(String photoPath, String actype){
        try  {
            File file = new File(Constants.APATHCHAT + photoPath);

            String connectionUrl = "https://chat-server.example/android/uploads/chat/" + photoPath;
            URL url = new URL(connectionUrl);
            // Both streams are closed also when the copy fails.
            try (InputStream is = url.openConnection().getInputStream();
                 FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buffer = new byte[512];

                while (true) {
                    int end = is.read(buffer);
                    if(end != -1) {
                        fos.write(buffer,0,end);
                    } else {
                        break;
                    }
                }
                fos.flush();
            }

            MediaStore.Images.Media.insertImage( getContentResolver(), file.getAbsolutePath(), file.getName() , file.getName() );

        }catch (Exception e){
            System.out.println("Empieza el PrintStack"+e.toString());
            e.printStackTrace();
            Toast.makeText(this, "Save Failed "+actype, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records on the server the time of the last message seen in this room, through the shared
     * params map.
     */
    public void updateCom(String fecha) {
        params.put("idComunicacion", idCom);
        params.put("email", MainActivity.email);
        params.put("fecha", fecha);
        params.put("token", MainActivity.token);

        CustomRequest jsonRequest = new CustomRequest(Method.POST,
                Constants.urlEdCom, params, null, null);
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        queue.add(jsonRequest);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Only the camera request from the attach icon is handled; a grant opens MessagePhoto, and
        // a denial shows a toast.
        if(requestCode==PERMISSIONS_REQUESTS){
            if(grantResults[0]== PackageManager.PERMISSION_GRANTED){
                Intent intent= new Intent(MessagesList.this, MessagePhoto.class);
                startActivityForResult(intent, PICK_CONTACT_REQUEST);

            }else{
                Toast.makeText(MessagesList.this,R.string.toast_permisos_camera, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // MessagePhoto returns the uploaded file's server name in "urlP" and its caption in
        // "textP". The file is downloaded into the chat folder here, so the reload below finds it
        // present and skips a second download.
        if (requestCode == PICK_CONTACT_REQUEST) {
            if (resultCode == RESULT_OK) {
                urlPhoto=intent.getStringExtra("urlP");
                textPhoto=intent.getStringExtra("textP");

                // Descargamos la foto enviada a la carpeta local del chat
                File file = new File(Constants.APATHCHAT + urlPhoto);
                try {
                    // Both streams are closed also when the copy fails.
                    try (InputStream iStream = new URL("https://chat-server.example/android/uploads/chat/" + urlPhoto).openConnection().getInputStream();
                         FileOutputStream output = new FileOutputStream(file)) {
                        byte[]           buffer = new byte[512];

                        while(true) {
                            int end = iStream.read(buffer);
                            if(end != -1) {
                                output.write(buffer,0,end);
                            } else {
                                break;
                            }
                        }
                        output.flush(); // flush any remaining chars in
                        // output buffers
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The flag makes setPost send the photo name and caption instead of the input box
                // text.
                flagPhotMessa="1";
                setPost();
                counter = counterIni; // Volvemos a apuntar al READ
                reload();
            }
        }
        // A gallery pick is written as a JPEG named IMG plus the yyyyMMdd_HHmmss time into the
        // chat folder, and MessagePhoto receives that time so it can open the same file.
        if (requestCode == GALLERY) {
            if (resultCode == RESULT_OK) {
                Uri contentURI = intent.getData();
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                try {
                    FileOutputStream out = new FileOutputStream(Constants.APATHCHAT + "IMG" + timeStamp + ".jpg");
                    out.write(convertImageToByte(contentURI));
                    out.close();
                    Intent intent2 = new Intent(MessagesList.this, MessagePhoto.class);
                    intent2.putExtra("timeStamp",timeStamp);
                    startActivityForResult(intent2, PICK_CONTACT_REQUEST);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Decodes the image behind the URI and recompresses it as JPEG at quality 100. Returns null on
     * an IOException.
     */
    public byte[] convertImageToByte(Uri uri){
        byte[] data = null;
        try {
            ContentResolver cr = getBaseContext().getContentResolver();
            InputStream inputStream = cr.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            data = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Writes the bitmap as a quality-90 JPEG named after the current time in milliseconds under
     * IMAGE_DIRECTORY on external storage, asks the media scanner to index it, and returns its
     * absolute path, or "" on an IOException.
     */
    public String saveImage(Bitmap myBitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File wallpaperDirectory = new File(
                Environment.getExternalStorageDirectory() + IMAGE_DIRECTORY);
        // have the object build the directory structure, if needed.
        if (!wallpaperDirectory.exists()) {
            wallpaperDirectory.mkdirs();
        }

        try {
            File f = new File(wallpaperDirectory, Calendar.getInstance()
                    .getTimeInMillis() + ".jpg");
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());

            MediaScannerConnection.scanFile(this,
                    new String[]{f.getPath()},
                    new String[]{"image/jpeg"}, null);
            fo.close();

            return f.getAbsolutePath();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return "";
    }

    /* *********************
    *   FILE SAVING INFO
    * ********************* */
    public static synchronized void saveToFileSystem(Object object, String filename) {
        try {
            File file = new File(Constants.APATHCHAT +filename+".bin");
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(object);
            oos.flush();
            oos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the object stored by saveToFileSystem, or a new plain Object when the file is
     * missing or cannot be read. Callers that cast the result must catch ClassCastException, as
     * onCreate does.
     */
    public static synchronized Object readFromFileSystem(String filename) {
        Object object = new Object();
        try {
            File file = new File(Constants.APATHCHAT+filename+".bin");
            if (!file.exists()) {
            } else {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
                object  = ois.readObject();
                ois.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }


    /* ****************************************
    *   CUSTOM HANDLER
    * **************************************** */
    private Runnable updateTimerThread = new Runnable() {

        // Reschedules itself before polling, so a failing reload does not stop the ticks. Each
        // tick waits counter seconds and then adds one; from 50 on it only keeps rescheduling,
        // with the waits still growing, until onResume or a send lowers counter again.
        public void run() {
            customHandler.postDelayed(this, (counter++)*1000);
            if(counter<50) {
                System.out.println("TIME:" + System.currentTimeMillis());
                reload();
            }
        }};

    /**
     * Same steps as the back button: stop polling, cache the list, return to RoomsList.
     */
    @Override
    public void onBackPressed() {
        customHandler.removeCallbacks(updateTimerThread);
        saveToFileSystem(new Gson().toJson(messages), idCom);
        Intent intent = new Intent(MessagesList.this, RoomsList.class);
        intent.putExtra("idP", idProd);
        intent.putExtra("titProd", titProd);
        intent.putExtra("tipo", ""+tipo);
        intent.putExtra("actype", actype);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Blocking fetch of the user with this email. It sets MainActivity's user, color and nick,
     * then rebuilds the token by AES-encrypting the email with a key made from the email itself
     * and URL-encoding the result.
     */
    public void cargarUsuario(String fixedemail) {
        String username = null;
        String rooturl = Constants.urlGetUsuario;
        String urltesting = rooturl + "?email="+fixedemail + "&token=" + MainActivity.token;
        String result = Constants.Gett(urltesting, this);
        try {
            JSONObject jsonRootObject = new JSONObject(result);
            JSONObject jsUser = jsonRootObject.getJSONObject("usuario");

            username = jsUser.getString("nombre");
            MainActivity.user = username;
            MainActivity.color = jsUser.getString("color");
            MainActivity.nick = jsUser.getString("nick");

            // ENCRIPTAMOS
            String key = "";
            // The key is the email repeated until it is 17 or more characters, then cut to 16. For
            // example, an 8-character email grows to 8, 16 and then 24 characters, and its first
            // 16 are kept, giving a 16-byte key when the characters are ASCII.
            while (key.length()<17) {
                key += fixedemail;
            }
            key = key.substring(0,16);
            MainActivity.token = URLEncoder.encode(MainActivity.encrypt(key, Constants.initVector, fixedemail), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Method to configure the HostnameVerifier, ONLY FOR THE CHAT.
    private HostnameVerifier getHostnameVerifier() {
        // Delegates every check to the platform's default verifier, so the host name must still
        // match the certificate.
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }

    // Method to configure the SSL Socket Factory, ONLY FOR THE CHAT.
    private SSLSocketFactory getSSLSocketFactory() throws CertificateException,
            KeyStoreException, IOException, NoSuchAlgorithmException,
            KeyManagementException {
        // Builds a TLS socket factory whose only trust anchor is the certificate in the raw
        // resource epiempath. The certificate is loaded into an empty in-memory BKS key store
        // under the alias "ca", a trust manager is derived from it, and that manager is wrapped
        // before the context is set up.
        String CERT_TYPE_X_509 = "X.509";
        String BKS = "BKS";
        String CERT_ALIAS = "ca";
        String TLS = "TLS";

        TrustManagerFactory tmf;

        // Loading CAs from an InputStream
        CertificateFactory cf = null;
        cf = CertificateFactory.getInstance(CERT_TYPE_X_509);

        InputStream cert = this.getResources().openRawResource(R.raw.epiempath);
        Certificate ca = cf.generateCertificate(cert);
        cert.close();

        // Creating a KeyStore containing our CAs
        KeyStore keyStore = null;

        keyStore = KeyStore.getInstance(BKS);

        keyStore.load(null, null);
        keyStore.setCertificateEntry(CERT_ALIAS, ca);

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

        tmf = TrustManagerFactory.getInstance(tmfAlgorithm);

        tmf.init(keyStore);

        // Creating an SSLSocketFactory that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance(TLS);

        TrustManager[] trustManagers = tmf.getTrustManagers();
        TrustManager[] wrappedTrustManagers = getWrappedTrustManagers(trustManagers);

        sslContext.init(null, wrappedTrustManagers, null);

        return sslContext.getSocketFactory();
    }

    // Wraps the trust manager built from the bundled CA
    private TrustManager[] getWrappedTrustManagers(TrustManager[] trustManagers) {
        // Assumes the factory's first manager is an X509TrustManager. Every check is forwarded to
        // it unchanged, so the wrapper accepts exactly what the bundled certificate accepts.
        final X509TrustManager originalTrustManager = (X509TrustManager) trustManagers[0];

        return new TrustManager[] { new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return originalTrustManager.getAcceptedIssuers();
            }

            public void checkClientTrusted(X509Certificate[] certs,
                                           String authType) throws CertificateException {
                originalTrustManager.checkClientTrusted(certs, authType);
            }

            public void checkServerTrusted(X509Certificate[] certs,
                                           String authType) throws CertificateException {
                originalTrustManager.checkServerTrusted(certs, authType);
            }
        }};
    }

    /**
     * Gives every Volley connection from this screen the factory and verifier above. The cast
     * needs https URLs, and if building the factory throws, the error is printed and the
     * connection goes ahead with the platform's default settings.
     */
    public HurlStack hurlStack = new HurlStack() {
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

    /**
     * Fetches a user's avatar into the avatar folder unless it is already there, then adds it to
     * the device gallery. It runs on the calling thread, which in onCreate is the main thread, and
     * failures are only printed.
     */
    private void downloadAvatar(String username) {
        try  {
            File file = new File(Constants.APATHAVATAR + username + ".png");
            if (file.exists()) {
                return;
            }

            String connectionUrl = "https://chat-server.example/android/uploads/avatar/" + username + ".png";
            URL url = new URL(connectionUrl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setSSLSocketFactory(CustomSSLSocketFactory.getSSLSocketFactorySitest(this));

            // Both streams and the connection are closed also when the copy fails.
            try (InputStream is = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buffer = new byte[512];

                while (true) {
                    int end = is.read(buffer);
                    if (end != -1) {
                        fos.write(buffer, 0, end);
                    } else {
                        break;
                    }
                }
                fos.flush();
            } finally {
                conn.disconnect();
            }

            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Picks the first Google account whose name has an "@" after its first character, stores it in
     * this activity's email field and in MainActivity.email, and rebuilds the token the same way
     * as cargarUsuario, using this class's encrypt.
     */
    private String recargarEmail() {
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccounts();
        for (Account account : accounts) {
            if ("com.google".equals(account.type)) {
                if (account.name.indexOf("@") > 0) {
                    MainActivity.email = email = account.name;
                    break;
                }
            }
        }
        String key = email;
        while (key.length() < 17) {
            key += email;
        }
        key = key.substring(0, 16);

        token = encrypt(key, Constants.initVector, email);
        try {
            MainActivity.token = token = URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return email;
    }

    /* ************************************************
    *                  ENCRYPTING
    * ************************************************ */
    public String encrypt(String key, String initVector, String value) {
        try {
            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            byte[] encrypted = cipher.doFinal(value.getBytes());
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /* ****************************************
    *               MODAL PRIVATE
    **************************************** */
    public void ringDialog() {
        final ProgressDialog ringProgressDialog = new ProgressDialog(MessagesList.this, R.style.MyProgressDialogStyle);
        ringProgressDialog.setMessage("Accediendo a la Sala Privada con " + nick);
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.show();

        new Thread(new Runnable(){
            public void run(){

                try {
                    Thread.sleep(5000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            paramsRooms.put("email", MainActivity.email);
                            paramsRooms.put("idProducto", MessagesList.idProd);
                            paramsRooms.put("titulo", titCom);
                            paramsRooms.put("descripcion", "PRIVADO");
                            paramsRooms.put("tipo", "Pregunta");
                            paramsRooms.put("usuario", MainActivity.user);
                            paramsRooms.put("creador", creador);
                            paramsRooms.put("color", MainActivity.color);
                            paramsRooms.put("nick", MainActivity.nick);
                            paramsRooms.put("empresa", empresa);
                            paramsRooms.put("distribuidor", distribuidor);
                            paramsRooms.put("token", MainActivity.token);

                            CustomRequest jsObjRequest = new CustomRequest(Method.POST,
                                    Constants.urlSetCom, paramsRooms, new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        String roomId = response.get("idComunicacion").toString();
                                        Intent intent = new Intent(MessagesList.this, MessagesList.class);

                                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent.putExtra("roomId", roomId);
                                        intent.putExtra("titCom", titCom);
                                        intent.putExtra("titProd", titProd);
                                        intent.putExtra("idProd", idProd);
                                        intent.putExtra("tipo",tipo);
                                        intent.putExtra("fecha",getFechaComunicacionPrivada(roomId));
                                        intent.putExtra("creador",MainActivity.user);
                                        intent.putExtra("colorC",MainActivity.color);
                                        intent.putExtra("nick",MainActivity.nick);
                                        intent.putExtra("empresa",empresa);
                                        intent.putExtra("distribuidor",distribuidor);
                                        intent.putExtra("descripcion","PRIVADO");
                                        intent.putExtra("actype", RoomsList.actype);
                                        finish();
                                        overridePendingTransition(R.anim.left_in, R.anim.left_out);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });

                            RequestFuture<JSONObject> future = RequestFuture.newFuture();
                            queue.add(jsObjRequest);
                        }
                    });
                }catch (Exception e) {
                    e.printStackTrace();
                }
                ringProgressDialog.dismiss();
            }
        }).start();
    }

    /**
     * Returns nine strings in fixed order: the empresa, distribuidor and usuario names, then their
     * colours, then their nicks. On any failure the missing tail is filled with empty strings, so
     * callers can index 0 to 8 safely.
     */
    public ArrayList getParticipantes(String idComunicacion){
        String rooturl = Constants.urlGetParticipantes;
        String urltesting = rooturl + "?idComunicacion="+idComunicacion + "&token=" + MainActivity.token;
        String result = Constants.Gett(urltesting, this);
        ArrayList<String> misParticipantes = new ArrayList<>();
        try {
            JSONObject jsonRootObject = new JSONObject(result);
            JSONObject jsParticipantes = jsonRootObject.getJSONObject("participantes");
            misParticipantes.add(jsParticipantes.getString("empresa"));
            misParticipantes.add(jsParticipantes.getString("distribuidor"));
            misParticipantes.add(jsParticipantes.getString("usuario"));
            misParticipantes.add(jsParticipantes.getString("empresa_color"));
            misParticipantes.add(jsParticipantes.getString("distribuidor_color"));
            misParticipantes.add(jsParticipantes.getString("usuario_color"));
            misParticipantes.add(jsParticipantes.getString("empresa_nick"));
            misParticipantes.add(jsParticipantes.getString("distribuidor_nick"));
            misParticipantes.add(jsParticipantes.getString("usuario_nick"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        while (misParticipantes.size() < 9) {
            misParticipantes.add("");
        }
        return misParticipantes;
    }

    /**
     * Blocking read of the "total" count for this email, used for the launcher badge; returns 0 if
     * the request or parse fails.
     */
    public int externalCount() {
        int result = 0;
        String rooturl = Constants.urlGetMessagesCount;
        String urltesting = rooturl + "?email=" + MainActivity.email + "&token=" + MainActivity.token;
        String myResult = Constants.Gett(urltesting, this);
        try {
            JSONObject jsonRootObject = new JSONObject(myResult);
            result = jsonRootObject.getInt("total");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks up the new private room among this user's rooms of type "pregunta" for the product and
     * returns its fecha. When no room matches or the request fails, a fixed fallback date string
     * is returned instead.
     */
    private String getFechaComunicacionPrivada(String roomId) {

        String result = Constants.Gett(Constants.urlGetCom + "?email="+MainActivity.email +
                "&idProducto="+idProd +
                "&tipo=pregunta" +
                "&token=" + MainActivity.token, this);

        try {
            JSONObject jsonRootObject = new JSONObject(result);
            for (int i = 0; i < jsonRootObject.getJSONArray("listacomunicaciones").length(); i++) {
                if(roomId.equals(jsonRootObject.getJSONArray("listacomunicaciones").getJSONObject(i).getString("idComunicacion"))){
                    return jsonRootObject.getJSONArray("listacomunicaciones").getJSONObject(i).getString("fecha");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "2018-01-00_12:00:00";
    }

    private void setPostChat(String message) {}
}
