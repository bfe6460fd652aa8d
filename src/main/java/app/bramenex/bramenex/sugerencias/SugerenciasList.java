/*
 * Shows the suggestion messages of one communication as a horizontal list of cards that snap into
 * place. onCreate reads the ids, date and titles from the launching Intent and loads the list
 * cached as a JSON string in APATHCHAT/<idCom>.bin. getSugerencias then fetches newer messages
 * synchronously, appends them and downloads missing photos. When anything arrived, it rewrites the
 * cache and posts the newest date back through updateCom. Only then is the adapter built, so it
 * shows cached and new items together. Both photo downloaders refuse names whose canonical path
 * leaves the chat folder.
 */
package app.bramenex.bramenex.sugerencias;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.cert.CustomSSLSocketFactory;
import app.bramenex.bramenex.vars.Constants;
import app.bramenex.bramenex.vars.CustomRequest;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class SugerenciasList extends Activity{
    private RecyclerView recSugerenciasView;
    /**
     * Reused by every updateCom call, which overwrites the same four keys each time.
     */
    HashMap<String, String> params = new HashMap<String, String>();
    /**
     * Set from the Intent extras in onCreate. Because they are static, they hold the values of the
     * most recently created instance, and getSugerencias and updateCom read them from there.
     */
    public static String idCom, idB;
    Date date;
    /**
     * Date sent to the server as the point to fetch from. It starts as the extra with '/' turned
     * to '-' and ' ' to '_'. After new messages arrive it is replaced by the last stored message's
     * fecha.
     */
    String fecha;
    String dateOld = "0000";
    Button backButton;
    String stringDate;
    int nuevo;
    RequestQueue queue;
    /**
     * Starts empty so the list is usable even when no cache exists. onCreate may replace it with
     * the cached list, and getSugerencias appends to it.
     */
    ArrayList<Sugerencias> sugerencias = new ArrayList<>();
    Gson gson = new Gson();
    String titProd, tituloSug;
    TextView titleProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sugerencias_list);
        queue = MainActivity.queue;

        Bundle bundle = getIntent().getExtras();
        idCom = bundle.getString("idC");
        fecha = bundle.getString("fecha");
        // Turns a value like 'a/b c' into 'a-b_c', the same form getSugerencias sends in its fecha
        // query parameter.
        fecha = fecha.replaceAll("/", "-");
        fecha = fecha.replaceAll(" ", "_");
        idB = bundle.getString("idB");
        titProd = bundle.getString("titProd");
        tituloSug = bundle.getString("tituloSug");

        titleProduct = findViewById(R.id.titleProduct);

        titleProduct.setText(titProd);


        backButton = (Button) findViewById(R.id.backButton);
        // Returns to ManualsList for the same product, with idB passed as idP. It finishes this
        // activity so Back does not come here again.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SugerenciasList.this, ManualsList.class);
                intent.putExtra("idP", idB);
                intent.putExtra("titProd", titProd);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });




        recSugerenciasView = (RecyclerView) findViewById(R.id.RecSugerenciasView);
        recSugerenciasView.setHasFixedSize(true);
        // Makes a horizontal swipe settle on the nearest card instead of stopping between two.
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recSugerenciasView);

        // When the cache file is missing or unreadable, readFromFileSystem returns a bare Object.
        // The String cast then throws ClassCastException, and the catch keeps the empty initial
        // list.
        try {
            sugerencias = gson.fromJson((String) readFromFileSystem(idCom), new TypeToken<ArrayList<Sugerencias>>(){}.getType());
        } catch (ClassCastException e) {
            System.out.println("Class Cast Exc: es que está vacia");
            e.printStackTrace();
        }

        // Must run before the adapter is built. The fetch is synchronous on this thread, so the
        // adapter created next already receives the merged list.
        getSugerencias();

        AdaptadorSugerencias adaptadorSugerencias = new AdaptadorSugerencias(sugerencias);

        recSugerenciasView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        recSugerenciasView.setItemAnimator(new DefaultItemAnimator());
        recSugerenciasView.scrollToPosition(0);
        recSugerenciasView.setAdapter(adaptadorSugerencias);

    }


    /**
     * Obtiene todos los mensajes de una comunicación
     */
    private void getSugerencias() {
        String string;
        JSONObject json;
        // Blocking HTTPS GET on the UI thread; Gett lifts StrictMode to allow it. Gett can return
        // null, '400' or a no-connection text instead of JSON. Each of these makes new JSONObject
        // throw, the catch at the end swallows it, and only the cached items are shown.
        string = Constants.Gett(Constants.urlGetManuals + "?idComunicacion=" + idCom + "&email=" + Uri.encode(MainActivity.email) + "&fecha=" + fecha.replaceAll("/", "-").replaceAll(" ", "_") + "&token=" + MainActivity.token, this);
        try {
            json = new JSONObject(string);
            for (int i = 0; i < json.getJSONArray("listaMessages").length(); i++) {
                // The server date uses '-' and '_'. Swapping them back to '/' and ' ' makes it
                // match the 'yyyy/MM/dd HH:mm:ss' pattern of Constants.sdf. A parse failure ends
                // the rest of the loop through the outer catch, keeping the items added so far in
                // memory only.
                date = Constants.sdf.parse(json.getJSONArray("listaMessages").getJSONObject(i).getString("fecha").replaceAll("-", "/").replaceAll("_", " "));
                stringDate = Constants.sdfEE.format(date);
                new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
                if (dateOld.equals(stringDate)) {
                    nuevo = 0;
                    if (!json.getJSONArray("listaMessages").getJSONObject(i).getString("tipo").equals("null")) {
                        nuevo = 2;
                    }
                } else {
                    nuevo = 1;
                    if (!json.getJSONArray("listaMessages").getJSONObject(i).getString("tipo").equals("null")) {
                        nuevo = 2;
                    }
                }
                // The raw server fecha is stored rather than the parsed date, so the last item's
                // value can be sent back unchanged as the next fetch point.
                sugerencias.add(new Sugerencias(json.getJSONArray("listaMessages").getJSONObject(i).getString("_id"),
                        json.getJSONArray("listaMessages").getJSONObject(i).getString("texto"),
                        json.getJSONArray("listaMessages").getJSONObject(i).getString("pathFoto"),
                        json.getJSONArray("listaMessages").getJSONObject(i).getString("pathVideo"),
                        json.getJSONArray("listaMessages").getJSONObject(i).getString("fecha"),
                        json.getJSONArray("listaMessages").getJSONObject(i).getString("autor"),
                        json.getJSONArray("listaMessages").getJSONObject(i).getString("tipo"), tituloSug,
                        json.getJSONArray("listaMessages").getJSONObject(i).getString("link"), idB));
                // Photos already on disk are not fetched again. savePhotoChatInternet catches its
                // own errors, so a failed download does not stop the loop.
                if (!(new File(Constants.APATHCHAT + json.getJSONArray("listaMessages").getJSONObject(i).getString("pathFoto"))).exists()) {
                    savePhotoChatInternet(json.getJSONArray("listaMessages").getJSONObject(i).getString("pathFoto"));
                }
                dateOld = stringDate;
            }
            // Nothing is written or posted when the server returned no messages. Otherwise the
            // whole list, cached plus new, is saved as one JSON string, and the last item's fecha
            // becomes the new fetch point. For example, with 3 cached and 2 new items the cache
            // holds 5, and fecha is the 5th item's date.
            if (json.getJSONArray("listaMessages").length()>0) {
                saveToFileSystem(gson.toJson(sugerencias), idCom);
                fecha = sugerencias.get(sugerencias.size()-1).getFecha();
                updateCom(fecha);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Queues a POST of the id, email, date and token to urlEdCom on the shared MainActivity queue.
     * It returns at once, without waiting for the reply.
     */
    public void updateCom(String fecha) {
        params.put("idComunicacion", idCom);
        params.put("email", MainActivity.email);
        params.put("fecha", fecha);
        params.put("token", MainActivity.token);
        CustomRequest jsObjRequest;

        jsObjRequest = new CustomRequest(Request.Method.POST, Constants.urlEdCom, params, null, null);
        RequestFuture.newFuture();
        MainActivity.queue.add(jsObjRequest);
    }


    /**
     * Java-serializes the object to APATHCHAT/<filename>.bin, overwriting any earlier file;
     * getSugerencias passes a JSON String. Errors are printed and swallowed, so a failed write
     * leaves the old cache or none. Being static synchronized, it shares the class lock with
     * readFromFileSystem, so a read through that method never overlaps a write made here.
     */
    public static synchronized void saveToFileSystem(Object object, String filename) {
        try {
            File file = new File(Constants.APATHCHAT + filename + ".bin");
            ObjectOutputStream oos = new ObjectOutputStream(
                    new FileOutputStream(file));
            try {
                oos.writeObject(object);

                oos.flush();
            } finally {
                oos.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Returns the stored object, or a plain new Object() when the file is missing or reading
     * fails. Callers must check the type, as onCreate does by casting to String and catching
     * ClassCastException.
     */
    public static synchronized Object readFromFileSystem(String filename) {
        Object object = new Object();
        try {
            File file = new File(Constants.APATHCHAT + filename + ".bin");
            if (file.exists()) {
                // The file holds the list as a JSON string: no class is read from it.
                ObjectInputStream ois = new ObjectInputStream(
                        new FileInputStream(file)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException {
                        throw new InvalidClassException(desc.getName(), "not a cached list");
                    }
                };
                try {
                    object = ois.readObject();
                } finally {
                    ois.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return object;
    }


    /**
     * Same flow as the one-argument overload, but it opens the URL with a plain GET and without
     * the custom socket factory.
     */
    @Deprecated
    public void savePhotoChatInternet(String name, String idCom) {
        try {
            File filenew = new File(Constants.APATHCHAT + name);
            if (!isInsideChatFolder(filenew)) {
                throw new IOException("Ruta fuera de la carpeta de chat: " + name);
            }
            String url = Constants.SUGERENCIAS + name;
            URL url2 = new URL(url);
            URLConnection conexion = url2.openConnection();

            // Both streams are closed also when the copy fails.
            try (InputStream input = conexion.getInputStream();
                 FileOutputStream fileOutput = new FileOutputStream(filenew)) {
                byte[] buffer = new byte[512];
                int bufferLength = 0;

                while ((bufferLength = input.read(buffer)) != -1) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
                fileOutput.flush();
            }
            MediaStore.Images.Media.insertImage(getContentResolver(), filenew.getAbsolutePath(), filenew.getName(), filenew.getName());
        } catch (Exception e) {
            System.out.println("Empieza el PrintStack" + e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Descarga la foto de la sugerencia por la conexión SSL y la guarda en la galería
     */
    public void savePhotoChatInternet(String name) {
        try {
            File filenew = new File(Constants.APATHCHAT + name);
            // Canonical-path check. A name such as '../Avatar/a.jpg' resolves outside the chat
            // folder and ends in this IOException, which the catch swallows, so nothing is
            // downloaded or written.
            if (!isInsideChatFolder(filenew)) {
                throw new IOException("Ruta fuera de la carpeta de chat: " + name);
            }
            String url = Constants.SUGERENCIAS + name;
            URL url2 = new URL(url);

            // The cast requires an https URL, which SUGERENCIAS is. The request goes out as a POST
            // with no body written, using the socket factory from CustomSSLSocketFactory.
            HttpsURLConnection conexion = (HttpsURLConnection) url2.openConnection();
            conexion.setDoInput(true);
            conexion.setDoOutput(true);
            conexion.setUseCaches(false);
            conexion.setRequestMethod("POST");
            conexion.setSSLSocketFactory(CustomSSLSocketFactory.getSSLSocketFactorySitest(this));

            // Both streams and the connection are closed also when the copy fails.
            try (InputStream input = conexion.getInputStream();
                 FileOutputStream fileOutput = new FileOutputStream(filenew)) {
                // Copies in 512-byte chunks. read returns -1 only at end of stream, and a short
                // read writes just bufferLength bytes.
                byte[] buffer = new byte[512];
                int bufferLength = 0;

                while ((bufferLength = input.read(buffer)) != -1) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
                fileOutput.flush();
            } finally {
                conexion.disconnect();
            }
            // Also adds the saved file to the device's image gallery through MediaStore, using the
            // file name as both title and description.
            MediaStore.Images.Media.insertImage(getContentResolver(), filenew.getAbsolutePath(), filenew.getName(), filenew.getName());
        } catch (Exception e) {
            System.out.println("Empieza el PrintStack" + e.toString());
            e.printStackTrace();
        }
    }


    private static boolean isInsideChatFolder(File file) throws IOException {
        // The trailing separator stops a sibling folder such as .../Bramenex/ChatOld/ from passing
        // the prefix test. Canonical paths resolve '..' segments before the comparison.
        String base = new File(Constants.APATHCHAT).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
}
