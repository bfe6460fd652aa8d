/*
 * Starts the app: it takes the saved or device Google email and derives a URL-encoded token by
 * AES-encrypting that email. It then asks the server for the user, registering a new one through a
 * POST and asking again. Finally it forwards to the screen a notification named, or to the product
 * list, and finishes. The public static fields are the session that other screens read, so they
 * hold values only after onCreate has run. queue must be built before cargarUsuario because
 * registrar posts through it. The static maps outlive this activity and keep their entries while
 * the process lives.
 */
package app.bramenex.bramenex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import app.bramenex.bramenex.cert.CustomSSLSocketFactory;
import app.bramenex.bramenex.chat.MessagesList;
import app.bramenex.bramenex.productcard.ProductCard;
import app.bramenex.bramenex.productslist.ProductsList;
import app.bramenex.bramenex.sugerencias.SugerenciasList;
import app.bramenex.bramenex.vars.Constants;
import app.bramenex.bramenex.vars.CustomRequest;
import app.bramenex.bramenex.vars.LongInt;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher: signs the device's Google account in (registering it the first time), keeps the
 * session for the other screens, then opens the product list or the screen a notification names.
 */
public class MainActivity extends Activity {

    /**
     * Session values that other screens read through these static fields. email and token are also
     * saved in prefes, but user, nick and color come only from the server on each start.
     */
    public static String email;
    public static String user;
    public static String token;
    public static String nick;
    public static String color;
    /**
     * Volley queue whose HTTPS connections use the bundled-certificate socket factory. If building
     * that factory throws, the queue keeps its earlier value, which is null on a first start.
     */
    public static RequestQueue queue;
    public static SharedPreferences prefes;
    // Set when a message is deleted locally so the chat redraws on its next poll
    public static boolean deleted = false;
    // Users per product (time read, count)
    public static HashMap<String, LongInt> cacheUsuProd = new HashMap<>();
    public static HashMap<String, LongInt> cacheUsuProdYo = new HashMap<>();
    // Time when the product was last found with questions/advice (P) or without (N)
    public static HashMap<String, Long> cacheExPreP = new HashMap<>();
    public static HashMap<String, Long> cacheExPreN = new HashMap<>();
    public static HashMap<String, Long> cacheExConP = new HashMap<>();
    public static HashMap<String, Long> cacheExConN = new HashMap<>();

    // Colours for new users, without '#' as the screens add it
    private static final String[] COLORES = {"3d85c6", "e06666", "6aa84f", "e69138", "8e7cc3", "45818e"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Private preferences file. email and token are written to it below, so later starts skip
        // the account lookup.
        prefes = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        try {
            // Every request on this queue goes through HurlStack with the custom socket factory.
            // Any failure while building it is only printed.
            queue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(null, CustomSSLSocketFactory.getSSLSocketFactory(this)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Creates the app's storage folders before any screen writes to them. mkdirs leaves
        // existing folders as they are, and its result is not checked.
        for (String carpeta : new String[]{Constants.APATH, Constants.APATHAVATAR, Constants.APATHPROD,
                Constants.APATHBCQR, Constants.APATHCHAT, Constants.APATHTICK}) {
            new File(carpeta).mkdirs();
        }

        // A saved email wins over the device accounts, so the same identity is used on every
        // start.
        email = prefes.getString("email", null);
        if (email == null) {
            // Takes the first Google account whose name has an '@' after at least one character.
            // registrar later cuts the name part at that '@'.
            for (Account account : AccountManager.get(this).getAccountsByType("com.google")) {
                if (account.name.indexOf("@") > 0) {
                    email = account.name;
                    break;
                }
            }
        }
        // With no usable account there is no identity to sign in with, so the activity ends here
        // and no screen is opened.
        if (email == null) {
            Toast.makeText(this, R.string.toast_sin_cuenta, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The key is the email repeated and cut to 16 characters
        String pass = email;
        // Example: a 9-character email grows to 18 characters and is then cut to 16, while a
        // 20-character email is only cut. With an ASCII email the 16 characters give a 16-byte
        // AES-128 key.
        while (pass.length() < 17) {
            pass += email;
        }
        pass = pass.substring(0, 16);
        try {
            // The key and the fixed Constants.initVector never change for one email, so that email
            // always yields the same token. URL-encoding is needed because the Base64 text can
            // hold '+', '/', '=' and line breaks, and the token goes into query strings.
            token = URLEncoder.encode(encrypt(pass, Constants.initVector, email), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // commit writes synchronously, so both values are stored before the first server call.
        prefes.edit().putString("email", email).putString("token", token).commit();

        // true allows one registration if the server does not know this email.
        cargarUsuario(true);
    }

    /**
     * Loads the user; one the server does not know is registered first when registrar is true.
     */
    private void cargarUsuario(boolean registrar) {
        try {
            JSONObject json = new JSONObject(Constants.Gett(Constants.urlGetUsuario + "?email=" + email + "&token=" + token, this));
            // Only the first call may register. After a successful POST, registrar calls back with
            // false, so a reply still lacking 'usuario' does not start another registration.
            // getJSONObject then throws, the error is printed, and abrir runs with the fields left
            // unset.
            if (registrar && !json.has("usuario")) {
                registrar();
                return;
            }
            JSONObject usuario = json.getJSONObject("usuario");
            user = usuario.getString("nombre");
            nick = usuario.getString("nick");
            color = usuario.getString("color");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after a successful or failed load. On the registration path it runs later, from the
        // second call.
        abrir();
    }

    /**
     * Registers the email with its name part as name and nick and a colour from the list.
     */
    private void registrar() {
        String nombre = email.substring(0, email.indexOf("@"));
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("nombre", nombre);
        params.put("nick", nombre);
        // The hash keeps one email on the same colour. The remainder lies in -5..5 and Math.abs
        // maps it into 0..5; for example, a hash of -13 gives -1 and index 1. Taking abs after %
        // avoids the negative value Math.abs returns for Integer.MIN_VALUE.
        params.put("color", COLORES[Math.abs(email.hashCode() % COLORES.length)]);
        params.put("token", token);
        // Volley delivers both callbacks on the main thread after the POST ends. A success goes on
        // to load the user, and a failure ends the activity.
        queue.add(new CustomRequest(Request.Method.POST, Constants.urlSetUsu, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                cargarUsuario(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, R.string.toast_host_desconocido, Toast.LENGTH_LONG).show();
                finish();
            }
        }));
    }

    /**
     * Opens the screen a tapped notification names (extra zoneNotify), else the product list.
     */
    private void abrir() {
        // The launch intent carries the notification's extras. Without zoneNotify, or with any
        // other value, the product list opens.
        Intent notificacion = getIntent();
        String zona = notificacion.getStringExtra("zoneNotify");
        Intent intent;
        if ("PRODUCT_CARD".equals(zona)) {
            // Every notification extra is copied to the product card.
            intent = new Intent(this, ProductCard.class).putExtras(notificacion);
        } else if ("MESSAGES_LIST".equals(zona)) {
            intent = new Intent(this, MessagesList.class).putExtras(notificacion);
            // The push does not carry the product's company and distributor, which the chat needs
            try {
                // Extra server call to fill the two extras. If it fails, the chat still opens
                // without them.
                JSONObject ed = new JSONObject(Constants.Gett(Constants.urlGetEmpresaDistribuidor + "?email=" + email
                        + "&idProducto=" + notificacion.getStringExtra("idProd") + "&token=" + token, this)).getJSONObject("empresaDistribuidor");
                intent.putExtra("empresa", ed.getString("empresa"));
                intent.putExtra("distribuidor", ed.getString("distribuidor"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("SUGERENCIAS_LIST".equals(zona)) {
            String idCom = notificacion.getStringExtra("idCom");
            String idB = notificacion.getStringExtra("idB");
            intent = new Intent(this, SugerenciasList.class);
            intent.putExtra("idC", idCom);
            intent.putExtra("idB", idB);
            intent.putExtra("fecha", notificacion.getStringExtra("fecha"));
            intent.putExtra("titProd", notificacion.getStringExtra("titProd"));
            // The thread's title is not in the push: it is read from the product's suggestion threads
            try {
                JSONArray lista = new JSONObject(Constants.Gett(Constants.urlGetCom + "?email=" + email + "&idProducto=" + idB
                        + "&tipo=sugerencia&token=" + token, this)).getJSONArray("listacomunicaciones");
                // Each matching id overwrites tituloSug, so with duplicates the last one wins.
                // With no match the extra is not set.
                for (int i = 0; i < lista.length(); i++) {
                    if (lista.getJSONObject(i).getString("idComunicacion").equals(idCom)) {
                        intent.putExtra("tituloSug", lista.getJSONObject(i).getString("titulo"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            intent = new Intent(this, ProductsList.class);
        }
        // finish takes this launcher off the back stack, so back from the opened screen does not
        // return here.
        startActivity(intent);
        finish();
    }

    /* ************************************************
     *                  ENCRYPTING
     * ************************************************ */
    public static String encrypt(String key, String initVector, String value) {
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
}
