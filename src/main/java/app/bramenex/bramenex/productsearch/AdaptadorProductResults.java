/*
 * Shows product search results as RecyclerView rows with title, description and image, and lets
 * the user add a result to their own products. A row's add button opens a yes/no dialog; on yes, a
 * blocking GET asks the server whether this user already has the product. If so the product's room
 * list opens; otherwise a naming dialog appears and the product record is posted at once. Saving
 * the name downloads and uploads the photo if there is one, posts the scan, opens the rooms, and,
 * after the scan task finishes, adjusts Firebase topic subscriptions. mContext is first set in
 * onCreateViewHolder, so every dialog and request path needs a view holder to have been created.
 */
package app.bramenex.bramenex.productsearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.chat.RoomsList;
import app.bramenex.bramenex.notifications.Notifications;
import app.bramenex.bramenex.productcard.ProductCard;
import app.bramenex.bramenex.productslist.ProductsList;
import app.bramenex.bramenex.uploads.Upload;
import app.bramenex.bramenex.vars.Constants;
import app.bramenex.bramenex.vars.CustomRequest;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Also acts as the click listener of every row view, forwarding each click to an optional outside
 * listener.
 */
public class AdaptadorProductResults extends RecyclerView.Adapter<AdaptadorProductResults.ProductResultsViewHolder> implements View.OnClickListener {
    private ArrayList<ProductResults> datos;
    private Context mContext;
    private LinearLayout noProductsList;
    /**
     * email, user and prodCount are read from MainActivity when the adapter is built, so later
     * changes there are not seen by this instance.
     */
    String email = MainActivity.email;
    String user = MainActivity.user;
    /**
     * Defaults to "0" when nothing is stored; callingProduct stores "1" after the first save.
     */
    String prodCount=MainActivity.prefes.getString("prodCount", "0");
    /**
     * Photo file name sent with the scan; empty when the result has no image.
     */
    String imageTmp;
    String titProd;
    /**
     * Written by savePhotoInternet and read by the upload task, so the save must run before
     * uploadPhoto.
     */
    File mediaFileP;
    JSONObject jsonExistCom;
    private RecyclerView recProductsListView;
    /**
     * Outside listener; onClick ignores clicks while it is null.
     */
    private View.OnClickListener listener;
    HashMap<String,String> params = new HashMap<>();

    /**
     * Holds one row's views. The add button looks up its item with getAdapterPosition at click
     * time, so it acts on the row's current item, not the one present when the holder was made.
     */
    public class ProductResultsViewHolder extends RecyclerView.ViewHolder {
        private TextView titulo;
        private TextView descripcion;
        private ImageView imagen;
        private ImageButton addProduct;

        public ProductResultsViewHolder(View itemView) {
            super(itemView);
            titulo = (TextView) itemView.findViewById(R.id.titulo);
            descripcion = (TextView) itemView.findViewById(R.id.descripcion);
            imagen = (ImageView) itemView.findViewById(R.id.imagen);
            addProduct = (ImageButton) itemView.findViewById(R.id.addProduct);
            addProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutInflater inflater=LayoutInflater.from(v.getContext());
                    View view1=inflater.inflate(R.layout.info_dialog_twobutton,null);
                    TextView title=(TextView)view1.findViewById(R.id.textDialog);
                    title.setText(R.string.product_results_add);
                    final ImageButton closeButton=(ImageButton)view1.findViewById(R.id.closeButton);
                    final Button cancelBut=(Button)view1.findViewById(R.id.dialogButtonL);
                    final Button aceptBut=(Button)view1.findViewById(R.id.dialogButtonR);
                    aceptBut.setText(R.string.yes);
                    cancelBut.setText(R.string.no);

                    AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(v.getContext(),R.style.MyAlertStyleProductList);
                    alertDialogBuilder.setView(view1);
                    final AlertDialog show=alertDialogBuilder.create();

                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            show.dismiss();
                        }
                    });
                    aceptBut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            show.dismiss();
                            // Gett returns the response body as a string and runs on the click
                            // thread. The email is URI-encoded; the product code is appended as
                            // is.
                            String existScan = Constants.Gett(Constants.urlExistScan+"?email="+Uri.encode(email)+"&idProducto="+datos.get(getAdapterPosition()).getCode(),mContext);
                            try {
                                JSONObject jsonExistCom = new JSONObject(existScan);
                                // get returns an Object, so only the string "true" matches; a JSON
                                // boolean true or any other value takes the add path.
                                if (jsonExistCom.get("respuesta").equals("true")){
                                    launchRingDialogtoRooms(datos.get(getAdapterPosition()).getCode());
                                    Toast.makeText(mContext, R.string.toast_producto_existente, Toast.LENGTH_SHORT).show();
                                }else{
                                    // The naming dialog is only shown here, while setProductoReal
                                    // posts the product record right away, before the user saves a
                                    // name, using the raw unpadded code.
                                    callingProduct(datos.get(getAdapterPosition()).getDescription(),datos.get(getAdapterPosition()).getImage(),datos.get(getAdapterPosition()).getCode());
                                    setProductoReal(datos.get(getAdapterPosition()).getCode(),datos.get(getAdapterPosition()).getDescription(),datos.get(getAdapterPosition()).getType(),datos.get(getAdapterPosition()).getBrand(),datos.get(getAdapterPosition()).getAuthorProd(),datos.get(getAdapterPosition()).getISBN());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    cancelBut.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            show.dismiss();
                        }
                    });
                    show.show();
                }
            });
        }
    }

    /**
     * Keeps the given list itself, so getItemCount and binding read its current contents.
     */
    public AdaptadorProductResults(ArrayList<ProductResults> datos) {
        this.datos = datos;
    }

    /**
     * Null type or brand become empty strings, while author and ISBN go as given. The request goes
     * on MainActivity's shared queue with no listeners, so its reply is not handled here.
     */
    public void setProductoReal(String idBarcode,String title,String type,String brand,String authorProd,String ISBN){
        HashMap<String,String> params = new HashMap<>();
        params.put("idBarcode",idBarcode);
        params.put("producto",title);
        if (type == null){
            params.put("tipo","");
        }else{
            params.put("tipo",type);
        }
        if (brand == null){
            params.put("marca","");
        }else{
            params.put("marca",brand);
        }
        params.put("autor",authorProd);
        params.put("isbn",ISBN);
        CustomRequest custRequest = new CustomRequest(Request.Method.POST,Constants.urlSetProducto,params,null,null);
        MainActivity.queue.add(custRequest);
    }

    /**
     * Shows a cancelable progress ring, then a background thread waits 5 seconds, opens
     * ProductsList and finishes the current screen. mContext must be an Activity because of the
     * cast.
     */
    public void launchRingDialogtoProductList() {
        final ProgressDialog ringProgressDialog3 = new ProgressDialog(mContext,R.style.MyProgressDialogStyle);
        ringProgressDialog3.setMessage("Entrando en el listado de Productos ...");
        ringProgressDialog3.setCancelable(true);
        ringProgressDialog3.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Let the progress ring for 5 seconds
                    Thread.sleep(5000);
                } catch (Exception e) {

                }
                ringProgressDialog3.dismiss();
                Intent i = new Intent(mContext, ProductsList.class);
                mContext.startActivity(i);
                ((Activity)mContext).finish();
                ((Activity)mContext).overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        }).start();
    }

    /**
     * Fetches the product title in the background before opening RoomsList. If the fetch or parse
     * throws, the 5-second wait is skipped, and titProd keeps its previous value, or null if never
     * set.
     */
    public void launchRingDialogtoRooms(final String idB) {
        final ProgressDialog ringProgressDialog = new ProgressDialog(mContext,R.style.MyProgressDialogStyle);
        ringProgressDialog.setMessage("Entrando en las salas del producto ...");
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The product id and token are appended without encoding.
                    String value = Constants.Gett(Constants.urlGetProd + "?email=" + Uri.encode(MainActivity.email) + "&idProducto=" + idB+"&token="+MainActivity.token,mContext);
                    JSONObject jsonProducto = new JSONObject(value);
                    jsonProducto = jsonProducto.getJSONObject("producto");
                    titProd = jsonProducto.get("producto").toString();
                    // Let the progress ring for 5 seconds
                    Thread.sleep(5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ringProgressDialog.dismiss();
                Intent i = new Intent(mContext, RoomsList.class);
                i.putExtra("idP",idB);
                i.putExtra("titProd",titProd);
                // tipo and actype are always sent as "0" from this screen.
                i.putExtra("tipo","0");
                i.putExtra("actype","0");
                mContext.startActivity(i);
                ((Activity)mContext).finish();
                ((Activity)mContext).overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        }).start();
    }

    /**
     * Same 5-second ring and screen change as the product-list variant, but it opens ProductCard
     * for the given barcode.
     */
    public void launchRingDialogtoCard(final String idB) {
        final ProgressDialog ringProgressDialog2 = new ProgressDialog(mContext,R.style.MyProgressDialogStyle);
        ringProgressDialog2.setMessage("Entrando en la ficha del producto ...");
        ringProgressDialog2.setCancelable(true);
        ringProgressDialog2.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Let the progress ring for 5 seconds
                    Thread.sleep(5000);
                } catch (Exception e) {

                }
                ringProgressDialog2.dismiss();
                Intent i = new Intent(mContext, ProductCard.class);
                i.putExtra("idBarcode", idB);
                mContext.startActivity(i);
                ((Activity)mContext).finish();
                ((Activity)mContext).overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        }).start();
    }

    /**
     * Shows a non-cancelable dialog prefilled with the description. The constant string is
     * returned as soon as the dialog is shown, before the user acts, so callers get no result from
     * it.
     */
    public String callingProduct(final String description, final String pathFoto, final String code) {
        LayoutInflater inflater=LayoutInflater.from(mContext);
        View v=inflater.inflate(R.layout.info_dialog_twobuttonandtext,null);
        TextView title=(TextView)v.findViewById(R.id.textDialog);
        title.setText(R.string.add_titleproduct);
        final ImageButton closeButton=(ImageButton)v.findViewById(R.id.closeButton);
        final EditText editDialog = (EditText)v.findViewById(R.id.editDialog);
        final Button cancelBut=(Button)v.findViewById(R.id.dialogButtonL);
        final Button aceptBut=(Button)v.findViewById(R.id.dialogButtonR);
        aceptBut.setText(R.string.save);
        cancelBut.setText(R.string.exit);

        AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(mContext,R.style.MyAlertStyleProductList);
        alertDialogBuilder.setView(v);
        alertDialogBuilder.setCancelable(false);

        editDialog.setText(description);
        // Worked example: code "4006381" (7 digits) gets six zeros and becomes "0000004006381";
        // codes with 13 or more characters pass unchanged. The padded value names the photo, the
        // scan and the rooms.
        String idB=code;

        // Pad the barcode with leading zeros up to 13 digits
        while (idB.length() < 13){
            idB = "0" + idB;
        }

        final AlertDialog show=alertDialogBuilder.create();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show.dismiss();
            }
        });
        // Anonymous listeners can only capture effectively final locals, and idB is reassigned in
        // the loop.
        final String finalIdB = idB;
        aceptBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // An empty name is replaced by the padded barcode before setScan reads the
                        // field, so the scan is never saved without a name.
                        if (editDialog.getText().toString().isEmpty()){
                            Toast.makeText(mContext, R.string.toast_nombrevacio, Toast.LENGTH_SHORT).show();
                            editDialog.setText(finalIdB);
                        }

                        // A null pathFoto throws here; the catch only logs it and the dialog stays
                        // open because dismiss is never reached.
                        if (pathFoto.equals("")){
                            imageTmp = "";
                        }else{
                            // The download runs on the click thread and finishes before
                            // uploadPhoto starts. imageTmp matches the file name savePhotoInternet
                            // builds.
                            savePhotoInternet(finalIdB,pathFoto);
                            imageTmp = finalIdB + '_' + user + ".jpg";
                            uploadPhoto();
                        }
                        setScan(editDialog.getText().toString(),imageTmp,finalIdB);
                        ((Activity)mContext).overridePendingTransition(R.anim.left_in, R.anim.left_out);
                        // Opened right after queuing the scan, without waiting for the upload or
                        // the scan reply.
                        launchRingDialogtoRooms(finalIdB);
                        if (prodCount.equals("0")){
                            SharedPreferences.Editor editor = MainActivity.prefes.edit();
                            editor.putString("prodCount","1");
                            editor.commit();
                        }
                        // Dismissed last, so any exception above leaves the dialog on screen.
                        show.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show.dismiss();
            }
        });
        show.show();
        return "Hola";
    }

    /**
     * Uploads mediaFileP in the background through Upload.uploadVideo, showing a progress dialog
     * until it returns. The returned string is only passed to onPostExecute, which just closes the
     * dialog.
     */
    private void uploadPhoto() {
        class UploadPhoto extends AsyncTask<Void, Void, String> {

            ProgressDialog uploadingP = new ProgressDialog(mContext,R.style.MyProgressDialogStyle);

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                uploadingP.setMessage("Uploading Product ...");
                uploadingP.show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                uploadingP.dismiss();
            }

            @Override
            protected String doInBackground(Void... voids) {
                Upload u = new Upload();
                return u.uploadVideo(mediaFileP.getAbsolutePath(), mContext);
            }
        }
        UploadPhoto uv = new UploadPhoto();
        uv.execute();
    }

    /**
     * Downloads url into the product folder as <idB>_<user>.jpg, copying 512 bytes at a time,
     * where idB is the padded barcode. On failure a toast is shown, but mediaFileP still points to
     * the intended path.
     */
    public void savePhotoInternet(String idB, String url){
        try {
            mediaFileP = new File(Constants.APATHPROD + idB + '_' + user + ".jpg");

            // Try-with-resources closes both streams even when reading fails.
            try (InputStream input = new URL(url).openConnection().getInputStream();
                 FileOutputStream output = new FileOutputStream(mediaFileP)) {
                byte[] buffer = new byte[512];
                int read = 0;

                // read returns -1 at end of stream, and only the bytes actually read are written,
                // so a short final chunk is copied exactly.
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }

                output.flush();
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(mContext,R.string.toast_savefailed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The POST is only queued in doInBackground, so onPostExecute runs once queuing ends, not when
     * the server replies.
     */
    private void setScan(final String producto, final String pathFoto,final String idB) {
        class SetScan extends AsyncTask<Void, Void, String> {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // adviceProductUser runs here, once the scan is queued.
                adviceProductUser(idB);
            }

            @Override
            protected String doInBackground(Void... voids) {

                // This local map hides the field of the same name.
                HashMap<String,String> params = new HashMap<>();
                params.put("email",email);
                params.put("idProducto",idB);
                params.put("producto",producto);
                params.put("pathFoto",pathFoto);
                params.put("token",MainActivity.token);

                CustomRequest custRequest = new CustomRequest(Request.Method.POST,Constants.urlSetScan,params,null,null);
                MainActivity.queue.add(custRequest);

                return "hola";
            }
        }
        SetScan ul = new SetScan();
        ul.execute();
    }

    /**
     * Blocking GET of a status for the product. "1" subscribes to two topics, idProducto + "C" and
     * idProducto (for "0000004006381": "0000004006381C" and "0000004006381"). "2" pushes a join
     * notice with the user's nick to the "C" topic. "3" unsubscribes from the "C" topic. Any other
     * reply changes nothing.
     */
    public void adviceProductUser(String idProducto){

        // Called from onPostExecute, so this request runs on the UI thread.
        String response = Constants.Gett(Constants.urlGetUsuProdCount + "?idProducto=" + idProducto,mContext);

        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.get("respuesta").equals("1")){
                FirebaseMessaging.getInstance().subscribeToTopic(idProducto + "C");
                FirebaseMessaging.getInstance().subscribeToTopic(idProducto);
            }else if(jsonResponse.get("respuesta").equals("2")){
                JSONObject data = new JSONObject();
                data.put("idBarcode",idProducto);
                data.put("zoneNotify", "PRODUCT_CARD");
                Notifications.sendPushNotification(idProducto + "C","Nuevo miembro",MainActivity.nick + " se ha unido.",data);
            }else if(jsonResponse.get("respuesta").equals("3")){
                FirebaseMessaging.getInstance().unsubscribeFromTopic(idProducto + "C");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public ProductResultsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every dialog, toast and request in this class uses this context.
        mContext = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_results_element, parent, false);
        // Row clicks go to this adapter's onClick and on to the outside listener.
        v.setOnClickListener(this);
        return new ProductResultsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ProductResultsViewHolder holder, int position) {
        final ProductResults articulo = datos.get(position);

        holder.titulo.setText(articulo.getTit());
        holder.descripcion.setText(articulo.getDescription());
        // Holders are recycled, so visibility is reset on each bind; otherwise a row that once
        // showed a "0" image would keep the button hidden.
        holder.addProduct.setVisibility(View.VISIBLE);
        // An empty image shows the box drawable, "0" shows the no-image drawable and hides the add
        // button, and anything else is loaded as a URL cropped to 500x500 with the transformed
        // result cached on disk. A null image throws here.
        if (articulo.getImage().equals("")){
            Glide.with(mContext).load(R.drawable.box).into(holder.imagen);
        }else if(articulo.getImage().equals("0")){
            Glide.with(mContext).load(R.drawable.no_imagen).into(holder.imagen);
            holder.addProduct.setVisibility(View.INVISIBLE);
        }else {
            Glide.with(mContext).load(articulo.getImage()).diskCacheStrategy(DiskCacheStrategy.RESULT).override(500,500).centerCrop().into(holder.imagen);
        }
    }

    @Override
    public int getItemCount() {
        return datos.size();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if(listener != null) {
            listener.onClick(v);
        }
    }
}
