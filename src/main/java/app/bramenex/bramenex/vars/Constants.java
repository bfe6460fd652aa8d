/*
 * Holds the server endpoints, built when the class loads by appending script names to PATH, along
 * with the upload base URLs, the app's folders under external storage, shared date formats and
 * three blocking GET helpers. Each helper checks for an active network and lifts StrictMode for
 * the calling thread so it may do network work there. Each reads the whole body line by line and
 * reports failures through sentinel strings rather than exceptions. Gett requires a JSON object
 * and uses CustomSSLSocketFactory. GettXMLAmazon returns raw text over the same TLS setup. GettXML
 * uses the platform's default connection handling.
 */
package app.bramenex.bramenex.vars;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StrictMode;
import android.widget.Toast;

import app.bramenex.bramenex.R;
import app.bramenex.bramenex.cert.CustomSSLSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Constants {
    public static final String CHAT = "https://files.example/android/uploads/chat/";
    public static final String PRODUCTS = "https://files.example/android/uploads/products/";
    public static final String SUGERENCIAS = "https://files.example/android/uploads/sugerencias/";
    public static final String AVATAR = "https://files.example/android/uploads/avatar/";
    /**
     * Read once when the class initializes. The final url* constants below are concatenated from
     * it at that point, so changing PATH later does not change them.
     */
    static String PATH = "https://api.example/";
    public static String TICKETS = "https://files.example/android/uploads/tickets/";
    public static final String urlEdCom = PATH + "updateComunicacion.jsp";
    public static final String urlEdScan = PATH + "editScan.jsp";
    public static final String urlEdUsu = PATH + "editUsuario.jsp";
    public static final String urlExistScan = PATH + "existScan.jsp";
    public static final String urlExistCom = PATH + "existComunicaciones.jsp";
    public static final String urlGetEmpresaDistribuidor = PATH + "getEmpresaDistribuidor.jsp";
    public static final String urlGetLogos = PATH + "getLogos.jsp";
    public static final String urlGetProdUsu = PATH + "getProductosUsuario.jsp";
    public static final String urlGetMessages = PATH + "getMessages.jsp";
    public static final String urlGetMessagesCount = PATH + "getMessagesCount.jsp";
    public static final String urlGetCom = PATH + "getComunicaciones.jsp";
    public static final String urlGetComDelete = PATH + "getComunicacionesDelete.jsp";
    public static final String urlGetProd = PATH + "getProducto.jsp";
    public static final String urlGetUsuario = PATH + "getUsuario.jsp";
    public static final String urlGetUsuProdCount = PATH + "getUsuarioProductoCount.jsp";
    public static final String urlGetManuals = PATH + "getManuals.jsp";
    public static final String urlGetProdReal = PATH + "getProductoReal.jsp";
    public static final String urlGetParticipantes = PATH + "getParticipantes.jsp";
    public static final String urlGetItemSearch = PATH + "getItemSearchJson.jsp";
    public static final String urlSetCom = PATH + "setComunicacion.jsp";
    public static final String urlSetScan = PATH + "setScan.jsp";
    public static final String urlSetUsu = PATH + "setUsuario.jsp";
    public static final String urlSetPost = PATH + "setPost.jsp";
    public static final String urlSetProducto = PATH + "setProducto.jsp";
    public static final String urlSetResponse = PATH + "setResponse.jsp";
    public static final String urlSetCache = PATH + "setCache.jsp";
    public static final String urlSetSPAM = PATH + "setSpam.jsp";
    public static final String urlCheckFav = PATH + "checkFavorito.jsp";
    public static final String urlRmScan = PATH + "rmScan.jsp";
    public static final String urlRmCom = PATH + "rmComunicacion.jsp";
    public static final String urlRmCache = PATH + "rmCache.jsp";
    /**
     * Resolved when the class loads, from the external storage root. Every path ends in '/', so
     * callers append file names directly, as SugerenciasList does with APATHCHAT + name.
     */
    public static String APATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Bramenex/";
    public static String APATHAVATAR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Bramenex/Avatar/";
    public static String APATHPROD = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Bramenex/Product/";
    public static String APATHBCQR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Bramenex/Bcqr/";
    public static String APATHCHAT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Bramenex/Chat/";
    public static String APATHTICK = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Bramenex/Ticket/";


    public static String initVector = "INIT_VECTOR_0000";
    /**
     * Shared static formatters using the device locale. SimpleDateFormat keeps internal state
     * while parsing, so use each one from one thread at a time. sdf reads the '/'-and-space form
     * that SugerenciasList rebuilds from server dates. sdfEE produces a weekday-plus-date label.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    public static SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    public static SimpleDateFormat sdfEE = new SimpleDateFormat("EEEE dd/MM/yyyy", Locale.getDefault());

    /**
     * Para hacer Get y recibir información
     */
    public static final String Gett(String link, Context context) {
        // Possible results: the body re-serialized as JSON on success, or '400' after any
        // IOException, which includes an HTTP error status because getInputStream then throws. It
        // returns the no-connection text when offline, and null for any other failure, such as a
        // malformed URL or a body that is not a JSON object.
        String response = null;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // permitAll is set on the calling thread and stays in force after return, so network
            // I/O on the main thread no longer raises NetworkOnMainThreadException there.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL url;
            HttpsURLConnection urlConnection = null;
            try {
                url = new URL(link);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setSSLSocketFactory(CustomSSLSocketFactory.getSSLSocketFactory(context));
                // Sends the request and waits for the status line; the code itself is discarded.
                urlConnection.getResponseCode();
                BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    // readLine strips line breaks, so the body is joined into one line, which does
                    // not change how JSON parses.
                    total.append(line);
                }
                r.close();

                // Parsing and re-serializing rejects a body that is not a single JSON object,
                // because the JSONException leaves response null. It also returns the object in
                // compact form.
                response = new JSONObject(total.toString()).toString();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // The only catch that toasts and returns early. The finally block still
                // disconnects before '400' reaches the caller.
                Toast.makeText(context, R.string.toast_host_desconocido, Toast.LENGTH_LONG).show();
                return "400";
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        } else {
            Toast.makeText(context, R.string.toast_problemas_red, Toast.LENGTH_LONG).show();
            response = "No hay conexion a internet";
        }
        return response;
    }


    /**
     * Same connectivity check and TLS setup as Gett, but it returns the body as raw text. Any
     * exception, an HTTP error status included, yields '400000' with no toast.
     */
    public static final String GettXMLAmazon(String link, Context context) {
        String response = null;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL url;
            HttpsURLConnection urlConnection = null;
            try {
                url = new URL(link);
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setSSLSocketFactory(CustomSSLSocketFactory.getSSLSocketFactory(context));
                urlConnection.getResponseCode();
                BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                r.close();

                response = total.toString(); //devuelve el xml sin formatear

            } catch (Exception e) {
                e.printStackTrace();
                response = "400000";
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        } else {
            Toast.makeText(context, R.string.toast_problemas_red, Toast.LENGTH_LONG).show();
            response = "No hay conexion a internet";
        }
        return response;
    }



    /**
     * Like GettXMLAmazon, but it opens the link with the platform's default connection handling,
     * so both http and https links work. No custom socket factory is applied.
     */
    public static final String GettXML(String link, Context context) {
        String response = null;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL url;
            HttpURLConnection urlConnection = null;
            try {
                url = new URL(link);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.getResponseCode();
                BufferedReader r = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder total = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                r.close();

                response = total.toString(); //devuelve el xml sin formatear

            } catch (Exception e) {
                e.printStackTrace();
                response = "400000";
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        } else {
            Toast.makeText(context, R.string.toast_problemas_red, Toast.LENGTH_LONG).show();
            response = "No hay conexion a internet";
        }
        return response;
    }
}
