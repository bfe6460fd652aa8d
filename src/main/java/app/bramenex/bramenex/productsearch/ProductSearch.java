/*
 * Runs a keyword product search screen: typing a keyword and pressing the keyboard's search action
 * or the search button stores it in keyword, hides the soft keyboard and calls upcSearcher, which
 * fetches JSON through Constants.Gett, turns each hit into a ProductResults row in datos and shows
 * the rows in a RecyclerView through AdaptadorProductResults. The request carries the email and
 * token held in MainActivity's static fields. upcSearcherOLD, amazonSearcherOLDXML and
 * amazonSearcherOLD parse other response shapes into the same list and view; amazonSearcherOLD
 * gets its URL from getUrlAPI, which signs an ItemSearch request. Every search reads keyword and
 * replaces datos and the adapter, and every method here returns to ProductsList by starting it,
 * finishing this activity and playing the left-slide animations.
 */
package app.bramenex.bramenex.productsearch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.productscan.SignedRequestsHelper;
import app.bramenex.bramenex.productslist.ProductsList;
import app.bramenex.bramenex.vars.Constants;

import com.android.volley.RequestQueue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class ProductSearch extends Activity{

    private String[] items;

    Button backButton;
    EditText keyProduct;
    ImageButton keySearch;

    /**
     * Search term shared by every searcher method and by getUrlAPI; it must be assigned from the
     * EditText before any of them runs, as both listeners do.
     */
    String keyword;

    String titleTmp;
    private RecyclerView recProductSearchView;
    /**
     * Rows for the current result list; each searcher assigns a new list before parsing, so rows
     * from one search never carry over into the next.
     */
    ArrayList<ProductResults> datos;

    RequestQueue queue;

    /**
     * These three values go to SignedRequestsHelper.getInstance in getUrlAPI, and ACCESS_KEY_ID is
     * also sent as the AWSAccessKeyId request parameter.
     */
    String ACCESS_KEY_ID = "";
    String SECRET_KEY = "";
    String ENDPOINT = "webservices.amazon.es";

    /**
     * Only binds views and listeners; no search runs until the user triggers one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_search);

        keyProduct = (EditText) findViewById(R.id.keyProduct);
        keySearch = (ImageButton) findViewById(R.id.keySearch);
        backButton = (Button) findViewById(R.id.backButton);
        // Same steps as onBackPressed: open ProductsList, finish this screen, then set the
        // transition so the switch uses the left animations.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i_products_list = new Intent(ProductSearch.this, ProductsList.class);
                startActivity(i_products_list);
                ProductSearch.this.finish();
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        });

        keyProduct.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action starts a search; Done, Next and other actions fall
                // through untouched.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword = keyProduct.getText().toString();
                    hidingTheKeyboard();
                    upcSearcher();
                }
                // Returning false leaves the action unconsumed, so the system still runs its
                // default handling after the search.
                return false;
            }
        });

        // The search button repeats the editor-action steps in the same order: capture the text,
        // hide the keyboard, search.
        keySearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyword = keyProduct.getText().toString();
                hidingTheKeyboard();
                upcSearcher();
            }
        });
    }

    /**
     * Hides the soft keyboard by handing the window token of whichever view currently has focus to
     * the input method manager, with flags 0.
     */
    public void hidingTheKeyboard(){
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Appends the URL-encoded email, keyword and token to Constants.urlGetItemSearch and passes it
     * to Constants.Gett with this activity as context. The reply must be a JSON object whose
     * "result" array holds objects with idProducto, titulo, descripcion and imgProducto; each
     * becomes one row, with the last four ProductResults fields set to empty strings. A result
     * array of three entries yields three rows.
     */
    public void upcSearcher(){
        ArrayList<String> arraylist = new ArrayList<String>();

        String text;
        try {
            // email and keyword are URL-encoded. token is appended exactly as MainActivity holds
            // it, already URL-encoded.
            text = Constants.Gett(Constants.urlGetItemSearch + "?email=" + Uri.encode(MainActivity.email) + "&keyword=" + URLEncoder.encode(keyword, "UTF-8") + "&token=" + MainActivity.token, this);

            // Assigned after the request text comes back and before parsing, so the JSONException
            // branch below appends to this fresh list.
            datos = new ArrayList<ProductResults>();

            JSONObject jsonObject = new JSONObject(text);

            // getString throws JSONException when a key is missing, so if the fourth element lacks
            // titulo, the first three rows stay in datos and the catch below appends its
            // placeholder after them.
            for (int i=0;i<jsonObject.getJSONArray("result").length();i++){
                datos.add(new ProductResults(jsonObject.getJSONArray("result").getJSONObject(i).getString("idProducto"), jsonObject.getJSONArray("result").getJSONObject(i).getString("titulo"), jsonObject.getJSONArray("result").getJSONObject(i).getString("descripcion"), jsonObject.getJSONArray("result").getJSONObject(i).getString("imgProducto"), "", "", "", ""));
            }

            // The view is looked up on every search and made visible, so it stays hidden until the
            // first search that reaches this point.
            recProductSearchView = (RecyclerView) findViewById(R.id.RecResultsView);
            recProductSearchView.setVisibility(View.VISIBLE);

            items = arraylist.toArray(new String[arraylist.size()]);

            // Fixed size tells the RecyclerView its own bounds do not change when the adapter's
            // contents do.
            recProductSearchView.setHasFixedSize(true);
            // A new adapter and a vertical, non-reversed layout manager are set on each search,
            // replacing whatever list was shown before.
            AdaptadorProductResults adapter = new AdaptadorProductResults(datos);
            recProductSearchView.setLayoutManager(new LinearLayoutManager(ProductSearch.this, LinearLayoutManager.VERTICAL, false));
            recProductSearchView.setAdapter(adapter);
        } catch (JSONException e1) {
            // Reached when the text is not a JSON object or an entry lacks one of the four keys; a
            // single row titled "Sin resultado" with image value "0" is appended and the list is
            // shown as usual.
            datos.add(new ProductResults("", "Sin resultado", "Prueba en otro momento", "0", "", "", "", ""));

            recProductSearchView = (RecyclerView) findViewById(R.id.RecResultsView);
            recProductSearchView.setVisibility(View.VISIBLE);

            items = arraylist.toArray(new String[arraylist.size()]);

            recProductSearchView.setHasFixedSize(true);
            AdaptadorProductResults adapter = new AdaptadorProductResults(datos);
            recProductSearchView.setLayoutManager(new LinearLayoutManager(ProductSearch.this, LinearLayoutManager.VERTICAL, false));
            recProductSearchView.setAdapter(adapter);
        } catch (Exception e1) {
            // Any other exception, such as one raised while encoding the keyword or from
            // Constants.Gett, only shows the connection-problem toast; the list on screen stays as
            // it was.
            Toast.makeText(this, R.string.toast_problemas_conexion, Toast.LENGTH_SHORT).show();
            e1.printStackTrace();
        }
    }

    /**
     * Parses a reply shaped as {"result": {"items": [...]}} and keeps at most ten items. Only
     * items with an "ean" become rows: ean is the id, " " + model followed by title is the display
     * title, title alone the description, the first image URL the picture and brand the sixth
     * field.
     */
    public void upcSearcherOLD(){
        String text;
        try {
            text = Constants.Gett(Constants.urlGetItemSearch+"?email=" + Uri.encode(MainActivity.email) + "&keyword=" + URLEncoder.encode(keyword, "UTF-8") + "&token=" + MainActivity.token, this);
            datos = new ArrayList<ProductResults>();

            ArrayList<String> arraylist = new ArrayList<String>();
            // A null, empty or "400000" reply counts as a failed lookup: a toast is shown and
            // neither datos nor the RecyclerView is touched.
            if(text == null || "".equals(text) || "400000".equals(text))
                Toast.makeText(this, R.string.toast_problemas_obtencion_resultados, Toast.LENGTH_SHORT).show();
            else{
                recProductSearchView = (RecyclerView) findViewById(R.id.RecResultsView);
                recProductSearchView.setVisibility(View.VISIBLE);

                JSONObject jsonObject = new JSONObject(text);
                jsonObject = jsonObject.getJSONObject("result");

                // Without an "items" key only the no-results toast appears, but the code below
                // still attaches an adapter over the empty datos, which clears the list.
                if(jsonObject.has("items")) {
                    int resultSize = 10;
                    // Caps the count at ten: 25 items gives 10, 4 items gives 4, and an empty
                    // array gives 0.
                    resultSize = jsonObject.getJSONArray("items").length() >= resultSize ? resultSize : jsonObject.getJSONArray("items").length();

                    // An empty items array produces the same "Sin resultado" placeholder row that
                    // upcSearcher uses.
                    if (resultSize==0) {
                        datos.add(new ProductResults("", "Sin resultado", "Prueba en otro momento", "0", "", "", "", ""));
                    }

                    for (int i = 0; i < resultSize; i++) {
                        JSONObject attributesI = jsonObject.getJSONArray("items").getJSONObject(i);

                        // Items lacking "ean" are skipped, so ten inspected items of which three
                        // have no ean produce seven rows.
                        if (attributesI.has("ean")) {

                            String nombre = "", img2 = "", Marca = "";

                            if (attributesI.has("title"))
                                nombre = attributesI.getString("title").toString();
                            // The image is read only when the array exists and is non-empty;
                            // otherwise img2 stays "".
                            if (attributesI.has("images") && attributesI.getJSONArray("images").length()>0)
                                img2 = attributesI.getJSONArray("images").getString(0).toString();

                            if (attributesI.has("brand"))
                                Marca = attributesI.getString("brand").toString();
                            String modelo = "";
                            if (attributesI.has("model"))
                                modelo = " " + attributesI.getString("model").toString();

                            datos.add(new ProductResults(attributesI.getString("ean"), modelo + nombre, nombre, img2, "", Marca, "", ""));

                        }
                    }
                }else{
                    Toast.makeText(this, R.string.toast_sinresultados, Toast.LENGTH_SHORT).show();
                }

                items = arraylist.toArray(new String[arraylist.size()]);

                recProductSearchView.setHasFixedSize(true);
                AdaptadorProductResults adapter = new AdaptadorProductResults(datos);
                recProductSearchView.setLayoutManager(new LinearLayoutManager(ProductSearch.this, LinearLayoutManager.VERTICAL, false));
                recProductSearchView.setAdapter(adapter);
            }
        } catch (Exception e1) {
            // Any failure, including a non-JSON reply or a missing "result" object, ends in the
            // connection-problem toast.
            Toast.makeText(this, R.string.toast_problemas_conexion, Toast.LENGTH_SHORT).show();
            e1.printStackTrace();
        }
    }

    /**
     * Same XML flow as amazonSearcherOLD, but it goes through the app's own search URL.
     */
    @Deprecated
    public void amazonSearcherOLDXML(){
        // Uri.encode writes a space as %20, while URLEncoder in the other searchers writes it as
        // +; the server receives the keyword in this form.
        String XMLResponse = Constants.GettXMLAmazon(Constants.urlGetItemSearch+"?email=" + Uri.encode(MainActivity.email) + "&keyword=" + Uri.encode(keyword) + "&token=" + MainActivity.token, this);

        datos = new ArrayList<ProductResults>();

        ArrayList<String> arraylist = new ArrayList<String>();
        try {
            // Any reply other than "400000" is handed to the XML converter; "400000" only shows
            // the results-problem toast.
            if(!"400000".equals(XMLResponse)) {
                recProductSearchView = (RecyclerView) findViewById(R.id.RecResultsView);
                recProductSearchView.setVisibility(View.VISIBLE);

                // org.json's XML converter nests elements as JSONObjects and turns repeated
                // sibling elements into a JSONArray, so one Item comes out as an object and
                // several come out as an array.
                JSONObject jsonObject = XML.toJSONObject(XMLResponse);

                // Without an Item element the no-results toast is shown, yet the adapter below is
                // still set over the empty list.
                if(jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").has("Item")) {
                    int resultSize = 10;
                    // TotalResults is read as text and capped at ten: "37" gives 10, "3" gives 3
                    // and "0" gives a loop that never runs.
                    resultSize = Integer.parseInt(jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getString("TotalResults")) > resultSize ? resultSize : Integer.parseInt(jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getString("TotalResults"));
                    for (int i = 0; i < resultSize; i++) {

                        // With exactly one result, Item is a single object rather than an array,
                        // so it is read with getJSONObject; the loop runs once.
                        if (resultSize == 1) {
                            JSONObject attributes = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("ItemAttributes");
                            if (attributes.has("EAN")) {
                                // A JSONException here shows the connection toast and returns at
                                // once, so the rows already parsed are never shown.
                                try {
                                    String upc = attributes.get("EAN").toString();
                                    String nombre = "";
                                    // The display name comes from Brand, else from Label, else
                                    // stays empty.
                                    if (attributes.has("Brand"))
                                        nombre = attributes.get("Brand").toString();
                                    else if (attributes.has("Label"))
                                        nombre = attributes.get("Label").toString();

                                    String modelo = "";
                                    if (attributes.has("Model"))
                                        modelo = " " + attributes.get("Model").toString();

                                    String titulo = "";
                                    if (attributes.has("Title"))
                                        titulo = attributes.get("Title").toString();

                                    String img = "";
                                    if (jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").has("LargeImage"))
                                        img = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("LargeImage").getString("URL").toString();

                                    // ProductGroup has no has() guard; if it is absent, get throws
                                    // and the catch above ends the method.
                                    String Tipo = attributes.get("ProductGroup").toString();
                                    String autor = "", isbn = "";
                                    // Only the groups "Libro" and "Música" fill autor, from Author
                                    // or Artist, and only "Libro" fills isbn; every other group
                                    // leaves both empty.
                                    if (Tipo.equals("Libro")) {
                                        if (attributes.has("Author"))
                                            autor = attributes.get("Author").toString();
                                        if (attributes.has("ISBN"))
                                            isbn = attributes.get("ISBN").toString();
                                    } else if (Tipo.equals("Música")) {
                                        if (attributes.has("Artist"))
                                            autor = attributes.get("Artist").toString();
                                    }

                                    // Arguments in order are EAN, name plus model, title, image
                                    // URL, product group, name, author and ISBN; Brand "B" with
                                    // Model "M" gives the display name "B M".
                                    datos.add(new ProductResults(upc, nombre + modelo, titulo, img, Tipo, nombre, autor, isbn));
                                } catch (JSONException e1) {
                                    Toast.makeText(this, R.string.toast_problemas_conexion, Toast.LENGTH_SHORT).show();
                                    e1.printStackTrace();
                                    return;
                                }
                            }
                        } else {
                            try {
                                // Several results arrive as an array indexed by i; entries without
                                // an EAN attribute are skipped, so fewer rows than resultSize can
                                // appear.
                                if (jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("ItemAttributes").has("EAN")) {
                                    JSONObject attributesI = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("ItemAttributes");
                                    String upcI = attributesI.get("EAN").toString();

                                    String img2 = "";
                                    if (jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).has("LargeImage"))
                                        img2 = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("LargeImage").getString("URL").toString();

                                    String nombre = "", Tipo = "", autor = "", isbn = "";
                                    if (attributesI.has("Brand"))
                                        nombre = attributesI.get("Brand").toString();
                                    else if (attributesI.has("Label"))
                                        nombre = attributesI.get("Label").toString();
                                    String tituloI = "";
                                    String modeloI = "";
                                    if (attributesI.has("Title"))
                                        tituloI = attributesI.get("Title").toString();
                                    if (attributesI.has("Model"))
                                        modeloI = " " + attributesI.get("Model").toString();
                                    // As in the single-result path, a missing ProductGroup raises
                                    // JSONException and the method returns without updating the
                                    // list.
                                    Tipo = attributesI.get("ProductGroup").toString();
                                    if (Tipo.equals("Libro")) {
                                        if (attributesI.has("Author"))
                                            autor = attributesI.get("Author").toString();

                                        if (attributesI.has("ISBN"))
                                            isbn = attributesI.get("ISBN").toString();
                                    } else if (Tipo.equals("Música")) {
                                        if (attributesI.has("Artist"))
                                            autor = attributesI.get("Artist").toString();
                                    }

                                    datos.add(new ProductResults(upcI, nombre + modeloI, tituloI, img2, Tipo, nombre, autor, isbn));
                                }
                            } catch (JSONException e1) {
                                Toast.makeText(this, R.string.toast_problemas_conexion, Toast.LENGTH_SHORT).show();
                                e1.printStackTrace();
                                return;
                            }
                        }

                    }
                }else{
                    Toast.makeText(this, R.string.toast_sinresultados, Toast.LENGTH_SHORT).show();
                }

                // The list is shown even when the loop added nothing, replacing any earlier
                // results.
                items = arraylist.toArray(new String[arraylist.size()]);

                recProductSearchView.setHasFixedSize(true);
                AdaptadorProductResults adapter = new AdaptadorProductResults(datos);
                recProductSearchView.setLayoutManager(new LinearLayoutManager(ProductSearch.this, LinearLayoutManager.VERTICAL, false));
                recProductSearchView.setAdapter(adapter);
            }else
                Toast.makeText(this, R.string.toast_problemas_obtencion_resultados, Toast.LENGTH_SHORT).show();
        } catch (JSONException e1) {
            Toast.makeText(this, R.string.toast_problemas_conexion, Toast.LENGTH_SHORT).show();
            e1.printStackTrace();
        }
    }

    /**
     * Gets a signing helper for ENDPOINT with the two keys and has it sign a map of ItemSearch
     * parameters, returning the signed URL. If getInstance throws, the string "Error" is returned
     * instead of a URL, and amazonSearcherOLD passes that string on to Constants.GettXML as it is.
     */
    @Deprecated
    public String getUrlAPI(){
        SignedRequestsHelper helper;
        try {
            helper = SignedRequestsHelper.getInstance(ENDPOINT, ACCESS_KEY_ID, SECRET_KEY);
        } catch (Exception e) {
            e.printStackTrace();
            return "Error";
        }
        String requestUrl = null;

        Map<String, String> params = new HashMap<String, String>();
        // The Images and ItemAttributes response groups supply the LargeImage and ItemAttributes
        // elements that the XML parsers read.
        params.put("Service", "AWSECommerceService");
        params.put("Operation", "ItemSearch");
        params.put("AWSAccessKeyId", ACCESS_KEY_ID);
        params.put("AssociateTag", "YOUR_ASSOCIATE_TAG");
        // keyword goes in unencoded here; the call to helper.sign below receives the whole map.
        params.put("Keywords", keyword);
        params.put("ResponseGroup", "Images,ItemAttributes");
        params.put("SearchIndex", "All");

        requestUrl = helper.sign(params);
        System.out.println("Signed URL: \"" + requestUrl + "\"");
        return requestUrl;
    }

    /**
     * super is not called; instead this screen is replaced by ProductsList with the same steps and
     * animations as the back button.
     */
    @Override
    public void onBackPressed() {
        Intent i_products_list = new Intent(ProductSearch.this, ProductsList.class);
        startActivity(i_products_list);
        ProductSearch.this.finish();
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Same XML flow as amazonSearcherOLDXML, but the URL comes from getUrlAPI and is fetched with
     * Constants.GettXML. Every field is read again from the root object, and there is no inner
     * try, so any JSONException falls to the single catch at the end, which shows a toast and
     * leaves the list unchanged.
     */
    public void amazonSearcherOLD(){
        String XMLResponse = Constants.GettXML(getUrlAPI(), this);

        datos = new ArrayList<ProductResults>();

        ArrayList<String> arraylist = new ArrayList<String>();
        try {
            // Only the literal "400000" is treated as a failed fetch; any other text, including an
            // empty one, goes to the XML converter.
            if(!"400000".equals(XMLResponse)) {
                recProductSearchView = (RecyclerView) findViewById(R.id.RecResultsView);
                recProductSearchView.setVisibility(View.VISIBLE);

                JSONObject jsonObject = XML.toJSONObject(XMLResponse);

                // The test is reversed compared with amazonSearcherOLDXML, but the outcome is the
                // same: a toast and then an empty list is shown.
                if(!jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").has("Item")) {
                    Toast.makeText(this, R.string.toast_sinresultados, Toast.LENGTH_SHORT).show();
                }else {
                    int resultSize = 10;
                    // Caps TotalResults at ten as above; a value of "1" selects the single-object
                    // branch.
                    resultSize = Integer.parseInt(jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getString("TotalResults")) > resultSize ? resultSize : Integer.parseInt(jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getString("TotalResults"));
                    for (int i = 0; i < resultSize; i++) {

                        if (resultSize == 1) {
                            if (jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("ItemAttributes").has("EAN")) {
                                String upc = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("ItemAttributes").get("EAN").toString();
                                String nombre = "";
                                if (jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("ItemAttributes").has("Brand"))
                                    nombre = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("ItemAttributes").get("Brand").toString();
                                else if (jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("ItemAttributes").has("Label"))
                                    nombre = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("ItemAttributes").get("Label").toString();
                                String modelo = "";
                                if (jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("ItemAttributes").has("Model"))
                                    modelo = " " + jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("ItemAttributes").get("Model").toString();
                                String titulo = "";
                                if (jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("ItemAttributes").has("Title"))
                                    titulo = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("ItemAttributes").get("Title").toString();

                                String img = "";
                                if (jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").has("LargeImage"))
                                    img = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("LargeImage").getString("URL").toString();

                                String Tipo = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("ItemAttributes").get("ProductGroup").toString();
                                String autor = "", isbn = "";
                                // Here Author and ISBN are read with get and no has() check, so a
                                // "Libro" item that lacks either throws and the whole search ends
                                // in the connection toast.
                                if (Tipo.equals("Libro")) {
                                    autor = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("ItemAttributes").get("Author").toString();
                                    isbn = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("ItemAttributes").get("ISBN").toString();
                                } else if (Tipo.equals("Música")) {
                                    autor = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONObject("Item").getJSONObject("ItemAttributes").get("Artist").toString();
                                }

                                datos.add(new ProductResults(upc, nombre + modelo, titulo, img, Tipo,nombre, autor, isbn));

                            }
                        } else {
                            // Multi-result entries are read by index from the Item array; an entry
                            // without EAN adds nothing.
                            if (jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("ItemAttributes").has("EAN")) {
                                String upcI = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("ItemAttributes").get("EAN").toString();

                                String img2 = "";
                                if (jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).has("LargeImage"))
                                    img2 = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("LargeImage").getString("URL").toString();

                                String nombre = "", Tipo = "", autor = "", isbn = "";
                                if (jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("ItemAttributes").has("Brand"))
                                    nombre = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("ItemAttributes").get("Brand").toString();
                                else if (jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("ItemAttributes").has("Label"))
                                    nombre = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("ItemAttributes").get("Label").toString();
                                String tituloI = "";
                                String modeloI = "";
                                if (jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("ItemAttributes").has("Title"))
                                    tituloI = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("ItemAttributes").get("Title").toString();
                                if (jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("ItemAttributes").has("Model"))
                                    modeloI = " " + jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("ItemAttributes").get("Model").toString();

                                Tipo = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("ItemAttributes").get("ProductGroup").toString();
                                if (Tipo.equals("Libro")) {
                                    // Same unguarded reads as the single-result branch: a book
                                    // entry without Author or ISBN aborts the parse for every
                                    // item.
                                    autor = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("ItemAttributes").get("Author").toString();
                                    isbn = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("ItemAttributes").get("ISBN").toString();
                                } else if (Tipo.equals("Música")) {
                                    autor = jsonObject.getJSONObject("ItemSearchResponse").getJSONObject("Items").getJSONArray("Item").getJSONObject(i).getJSONObject("ItemAttributes").get("Artist").toString();
                                }

                                datos.add(new ProductResults(upcI, nombre + modeloI, tituloI, img2, Tipo, nombre, autor, isbn));
                            }
                        }

                    }
                }

                // The adapter is attached even when no item had an EAN, which clears the visible
                // list.
                items = arraylist.toArray(new String[arraylist.size()]);

                recProductSearchView.setHasFixedSize(true);
                AdaptadorProductResults adapter = new AdaptadorProductResults(datos);
                recProductSearchView.setLayoutManager(new LinearLayoutManager(ProductSearch.this, LinearLayoutManager.VERTICAL, false));
                recProductSearchView.setAdapter(adapter);
            }else
                Toast.makeText(this, R.string.toast_problemas_obtencion_resultados, Toast.LENGTH_SHORT).show();
        } catch (JSONException e1) {
            Toast.makeText(this, R.string.toast_problemas_conexion, Toast.LENGTH_SHORT).show();
            e1.printStackTrace();
        }
    }
}
