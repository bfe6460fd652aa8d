/*
 * Activity that lists the suggestion communications for one product. onCreate reads the product id
 * and title from the intent, then calls getComunicaciones. That method fetches the list with the
 * user's email and token and fills datos with one Manual per entry. Only after it returns is an
 * AdaptadorManuals built over datos and attached to the RecyclerView. The back button opens
 * ProductCard for the same product id and finishes this activity.
 */
package app.bramenex.bramenex.sugerencias;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.productcard.ProductCard;
import app.bramenex.bramenex.vars.Constants;

import com.android.volley.RequestQueue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class ManualsList extends Activity{
    SimpleDateFormat form, postFormater;
    Date date;
    String dateString, stringDate,newDateStr,idBarcode;
    ArrayList<Manual> datos;
    private RecyclerView recManualsView;
    String email = MainActivity.email;
    AdaptadorManuals adaptadorManuals = new AdaptadorManuals(datos);
    /**
     * Static, so it is shared by all instances, and each onCreate overwrites it with the current
     * product's title.
     */
    public static String titProd;
    TextView textProd;
    RequestQueue queue;
    Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manuals_list);

        // The starting intent must carry extras, with "idP" and "titProd"; getExtras returns null
        // when there are none.
        Bundle bundle = getIntent().getExtras();
        idBarcode = bundle.getString("idP");
        titProd = bundle.getString("titProd");

        queue = MainActivity.queue;

        textProd = (TextView) findViewById(R.id.textProd);
        textProd.setText(titProd);

        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pageProductCard = new Intent(ManualsList.this, ProductCard.class);
                pageProductCard.putExtra("idBarcode",idBarcode);
                startActivity(pageProductCard);
                // finish follows startActivity, so the product card replaces this list rather than
                // stacking above it.
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        });

        // This must run before the adapter is built, because it is what assigns datos.
        getComunicaciones();
        recManualsView = (RecyclerView) findViewById(R.id.RecManualsView);
        recManualsView.setHasFixedSize(true);

        AdaptadorManuals manuals = new AdaptadorManuals(datos);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        recManualsView.setLayoutManager(layoutManager);
        recManualsView.setAdapter(manuals);
    }

    public void getComunicaciones(){
        // The response string returned by Gett is parsed immediately below, using the query
        // tipo=sugerencia for this product, email and token.
        String response = Constants.Gett(Constants.urlGetCom + "?email=" + Uri.encode(email) +"&idProducto="+idBarcode+"&tipo=sugerencia&token="+MainActivity.token, ManualsList.this);
        // datos is replaced before parsing, so on an error the list keeps only the entries parsed
        // so far, which may be none.
        datos = new ArrayList<>();
        JSONObject fres = null;
        try {
            fres = new JSONObject(response);
            for (int i = 0; i < fres.getJSONArray("listacomunicaciones").length(); i++) {

                // lastFecha is normalised by turning slashes into dashes and underscores into
                // spaces, so a value shaped yyyy/MM/dd_HH:mm:ss matches the yyyy-MM-dd HH:mm:ss
                // pattern. A value that does not match makes parse throw, and control jumps to the
                // catch.
                dateString = fres.getJSONArray("listacomunicaciones").getJSONObject(i).getString("lastFecha").replaceAll("/", "-").replaceAll("_", " ");
                form = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                date = form.parse(dateString);
                postFormater = new SimpleDateFormat("EEEE dd-MM-yyyy");
                newDateStr = Constants.sdfEE.format(Constants.sdf2.parse(fres.getJSONArray("listacomunicaciones").getJSONObject(i).getString("lastFecha").replaceAll("/", "-").replaceAll("_", " ")));
                // Upper-cases only the first character and keeps the rest; an empty string would
                // throw here.
                stringDate = newDateStr.substring(0, 1).toUpperCase() + newDateStr.substring(1);

                // The Manual gets the raw lastFecha rather than the formatted one. It also gets
                // the product id and title of this screen and countNew as its last argument.
                datos.add(new Manual(fres.getJSONArray("listacomunicaciones").getJSONObject(i).getString("idComunicacion"), fres.getJSONArray("listacomunicaciones").getJSONObject(i).getString("fecha"), fres.getJSONArray("listacomunicaciones").getJSONObject(i).getString("lastFecha"), fres.getJSONArray("listacomunicaciones").getJSONObject(i).getString("titulo"), idBarcode, titProd, fres.getJSONArray("listacomunicaciones").getJSONObject(i).getString("countNew")));
            }
        } catch (Exception e) {
            // Any JSON or date error stops the loop; the user is told the list could not be read.
            e.printStackTrace();
            Toast.makeText(this, R.string.toast_problemas_conexion, Toast.LENGTH_LONG).show();
        }
        adaptadorManuals = new AdaptadorManuals(datos);
    }
}
