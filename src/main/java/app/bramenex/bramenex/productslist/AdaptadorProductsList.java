/*
 * Shows the user's scanned products as RecyclerView rows and handles the actions on each row.
 * onBindViewHolder fills a row from its Products entry in datos, styles the message count and
 * loads a local photo or a fallback drawable. Each ProductsViewHolder wires its child views: a tap
 * opens ProductCard or RoomsList, button2 shows an info dialog built from two server responses,
 * and a long press confirms deletion through delProducts. mContext, used by delProducts and by the
 * info request, is captured in onCreateViewHolder. Row positions are read at click time through
 * getAdapterPosition.
 */
package app.bramenex.bramenex.productslist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.chat.Messages;
import app.bramenex.bramenex.chat.MessagesList;
import app.bramenex.bramenex.chat.RoomsList;
import app.bramenex.bramenex.productcard.ProductCard;
import app.bramenex.bramenex.vars.Constants;
import app.bramenex.bramenex.vars.CustomRequest;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The list passed in is stored by reference, so removals done here are seen by anyone else holding
 * the same list. The adapter is also its own row click listener and forwards those clicks to
 * listener.
 */
public class AdaptadorProductsList extends RecyclerView.Adapter<AdaptadorProductsList.ProductsViewHolder> implements View.OnClickListener {
    /**
     * Rows are removed from this list directly when a deletion is confirmed.
     */
    private ArrayList<Products> datos;
    /**
     * Null until the first onCreateViewHolder call, and after that the context of the parent
     * RecyclerView. delProducts and the info dialog pass it to Constants.Gett.
     */
    private Context mContext;
    private RecyclerView recProductsListView;
    private LinearLayout noProductsList;

    // Armo los parametros de la llamada al web service
    HashMap<String, String> params = new HashMap<String, String>();
    /**
     * Read once, when the adapter is constructed. delProducts uses this copy in the POST
     * parameters but reads MainActivity.email again for its GET URL.
     */
    String email = MainActivity.email;
    /**
     * Receives whole-row taps. While it is null, row taps do nothing.
     */
    private View.OnClickListener listener;

    public AdaptadorProductsList(ArrayList<Products> datos) {
        this.datos = datos;
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the check. For
     * example, with base chat, a name like chat/../prod/a.jpg resolves outside chat and returns
     * false, so the caller skips the delete.
     */
    private static boolean isInsideChatFolder(File file) {
        try {
            String base = new File(Constants.APATHCHAT).getCanonicalPath();
            // The trailing separator stops a sibling folder whose name merely starts with the same
            // text, such as chat2 next to chat, from counting as inside.
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // If either path cannot be resolved, the file counts as outside and is left in place.
            return false;
        }
    }


    /**
     * Removes a product in two stages. First it cleans up local chat data for every room the
     * server lists for the product. Then, whatever happened in that cleanup, it queues a POST that
     * asks the server to drop the scan.
     */
    public void delProducts(String idProducto) {
        // Lista todas las salas en la que el producto está scaneado
        String url = Constants.urlGetComDelete + "?email=" + Uri.encode(MainActivity.email) + "&idProducto=" + idProducto + "&token=" + MainActivity.token;
        String response = Constants.Gett(url,mContext);
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // Recorro la lista de salas
            for(int idl = 0; idl < jsonResponse.getJSONArray("listacomunicaciones").length(); idl++){
                // Deja de emitir alarmas por esta sala
                FirebaseMessaging.getInstance().unsubscribeFromTopic(jsonResponse.getJSONArray("listacomunicaciones").getJSONObject(idl).getString("idComunicacion"));
                // Borra los archivos de la imagen que se encuentren en la sala
                // Abro el archivo local binario
                ArrayList<Messages> messages = new ArrayList<Messages>();
                // This inner try catches only ClassCastException, for example when the stored room
                // data is not a String. The room's .bin file is still deleted in that case. Any
                // other exception goes to the outer catch, which stops the remaining rooms and
                // skips the product-topic unsubscribe.
                try {
                    String binMessages = (String)MessagesList.readFromFileSystem(jsonResponse.getJSONArray("listacomunicaciones").getJSONObject(idl).getString("idComunicacion"));
                    Gson gson = new Gson();
                    messages = gson.fromJson(binMessages, new TypeToken<ArrayList<Messages>>(){}.getType());
                    for(Messages mess:messages) {
                        // Messages with an empty photo path have no image file to delete.
                        if(!"".equals(mess.getPathFoto())) {
                            // pathFoto is relative to APATHCHAT. The containment check decides
                            // whether the resolved file may be deleted.
                            File file = new File(Constants.APATHCHAT + mess.getPathFoto());
                            if (isInsideChatFolder(file)) {
                                file.delete();
                            }
                        }
                    }
                } catch (ClassCastException e) {
                    System.out.println("Class Cast Exc: es que está vacia");
                    e.printStackTrace();
                }
                // Borro la sala completa
                File file = new File(Constants.APATHCHAT + jsonResponse.getJSONArray("listacomunicaciones").getJSONObject(idl).getString("idComunicacion") + ".bin");
                if (isInsideChatFolder(file)) {
                    file.delete();
                }
            }
            // Reached only when every room was processed without an exception escaping to the
            // outer catch.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(idProducto);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Borro el producto scaneado (valido)
        params.put("idProducto",idProducto);
        params.put("email",email);
        params.put("token",MainActivity.token);

        // Carries idProducto, email and token as POST parameters to urlRmScan.
        CustomRequest jsObjRequest = new CustomRequest(
                Request.Method.POST,
                Constants.urlRmScan,
                params,
                null,
                null
                );

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // The request goes on the shared Volley queue and the method returns without waiting. The
        // caller therefore removes the row before the server answers.
        MainActivity.queue.add(jsObjRequest);
    }

    @Override
    public ProductsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for delProducts and the info dialog request, which run later from click handlers.
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.products_list_element, parent, false);
        // A tap on the row itself reaches this adapter's onClick, which hands it to listener.
        view.setOnClickListener(this);
        return new ProductsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ProductsViewHolder holder, int position) {
        Products productItem = datos.get(position);
        holder.txtTitulo.setText(productItem.getTit());
        String numMess = productItem.getNumMensajes();
        // The count is compared as text and must be non-null. Only the exact string "0" gets the
        // grey, no-messages style, so "00" is shown as active.
        if(numMess.equals("0")) {
            holder.mensajesNum.setBackgroundResource(R.drawable.button_listprod_nomessa);
            holder.mensajesNum.setTextColor(Color.parseColor("#999999"));
        } else {
            holder.mensajesNum.setBackgroundResource(R.drawable.button_listprod);
            holder.mensajesNum.setTextColor(Color.parseColor("#434343"));
        }
        holder.mensajesNum.setText(numMess);
        // The photo name combines the product id and the current user. For example, idP 123 and
        // user u give APATHPROD + "123_u.jpg".
        File file = new File(Constants.APATHPROD+productItem.getIdP()+"_"+MainActivity.user+".jpg");
        // Validate the file
        if (file.exists() && file.isFile()){
            // Keying the cache on lastModified makes Glide reload when the file is rewritten at
            // the same path. The image is decoded to 500x500 and center-cropped.
            Glide.with(holder.imageProduct.getContext()).load(file).diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .signature(new StringSignature(String.valueOf(file.lastModified())))
                    .override(500,500)
                    .centerCrop()
                    .into(holder.imageProduct);
        }else{
            Glide.with(holder.imageProduct.getContext()).load(R.drawable.box).into(holder.imageProduct);
        }
    }

    @Override
    public int getItemCount() {
        // One row for each entry in datos.
        return datos.size();
    }

    public void setOnClickListener(View.OnClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Row clicks are dropped until setOnClickListener has been called with a listener.
        if(listener != null){
            listener.onClick(view);
        }
    }

    /**
     * Inner, not static, so its listeners can reach datos, mContext, delProducts and
     * notifyItemRemoved of the enclosing adapter.
     */
    public class ProductsViewHolder extends RecyclerView.ViewHolder {

        private TextView txtTitulo,mensajesNum,lblTitulo;;
        private ImageView imageProduct,lblImage;
        private LinearLayout mensajesBlock;
        private Button button2;

        public ProductsViewHolder(View itemView) {
            super(itemView);
            // txtTitulo and lblTitulo both look up R.id.LblTitulo, so they are the same view.
            // imageProduct and lblImage are likewise the same view.
            txtTitulo = (TextView) itemView.findViewById(R.id.LblTitulo);
            imageProduct = (ImageView) itemView.findViewById(R.id.LblImage);
            mensajesNum = (TextView) itemView.findViewById(R.id.mensajesNum);
            lblTitulo = (TextView) itemView.findViewById(R.id.LblTitulo);
            lblImage = (ImageView) itemView.findViewById(R.id.LblImage);
            mensajesBlock = (LinearLayout) itemView.findViewById(R.id.mensajesBlock);
            recProductsListView = (RecyclerView) itemView.findViewById(R.id.RecProductsListView);
            button2 = (Button) itemView.findViewById(R.id.button2);

            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    // The info dialog needs two requests in sequence. The first takes the
                    // product's public fields by id alone. The second adds email and token and
                    // supplies the user's serial number. Any exception, including a missing key,
                    // ends the handler with a toast and no dialog is shown.
                    String url = Constants.urlGetProdReal + "?idProducto=" + datos.get(getAdapterPosition()).getIdP();
                    String response = Constants.Gett(url,mContext);
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        JSONObject productoJson = jsonResponse.getJSONObject("producto");
                        // getJSONObject and get throw when a key is absent, which sends control to
                        // the catch below.
                        String producto = productoJson.get("producto").toString();
                        String tipo = productoJson.get("tipo").toString();
                        String isbn = productoJson.get("isbn").toString();
                        String marca = productoJson.get("marca").toString();
                        String autor = productoJson.get("autor").toString();
                        // The product line always comes first. The lines added below depend on
                        // tipo.
                        String htmlStr = "<b>Producto:</b> "+producto;

                        // This second request adds the user's email and token. Only the serial
                        // field is taken from its response.
                        url = Constants.urlGetProd + "?idProducto=" +  datos.get(getAdapterPosition()).getIdP() + "&email=" +
                                Uri.encode(MainActivity.email) + "&token=" + MainActivity.token;
                        response = Constants.Gett(url,mContext);
                        jsonResponse = new JSONObject(response);
                        productoJson = jsonResponse.getJSONObject("producto");
                        String serial = productoJson.get("serial").toString();

                        // The labels depend on tipo. For "Libro": Autor, Marca, ISBN. For
                        // "Música": the same author and brand values are labelled Artista and
                        // Discográfica, and there is no ISBN. For any other type: Marca only.
                        // Empty fields are omitted. For example, tipo "Música" with autor "X" and
                        // an empty marca adds just the Artista line.
                        if(tipo.equals("Libro")) {
                            if (!autor.equals("")) {
                                htmlStr += "<br><b>Autor:</b> " + autor;
                            }
                            if (!marca.equals("")) {
                                htmlStr += "<br><b>Marca:</b> " + marca;
                            }
                            if (!isbn.equals("")) {
                                htmlStr += "<br><b>ISBN:</b> " + isbn;
                            }
                        } else if (tipo.equals("Música")) {
                            if (!autor.equals("")) {
                                htmlStr += "<br><b>Artista:</b> " + autor;
                            }
                            if (!marca.equals("")) {
                                htmlStr += "<br><b>Discográfica:</b> " + marca;
                            }
                        } else {
                            if (!marca.equals("")) {
                                htmlStr += "<br><b>Marca:</b> " + marca;
                            }
                        }
                        // The barcode shown is idP from the local list, not a value from either
                        // response.
                        htmlStr += "<br><b>Código de barras:</b> "+ datos.get(getAdapterPosition()).getIdP();
                        if (!serial.equals("")) {
                            htmlStr += "<br><b>Número de serie:</b> " + serial;
                        }

                        // Inflated with no parent, because the AlertDialog supplies the container
                        // through setView.
                        View diaView = LayoutInflater.from(view.getContext()).inflate(R.layout.product_info_dialog, null);
                        TextView textDialog = (TextView) diaView.findViewById(R.id.textDialog);
                        textDialog.setText(Html.fromHtml(htmlStr));
                        ImageButton closeButton = (ImageButton) diaView.findViewById(R.id.closeButton);

                        AlertDialog.Builder diaConst = new AlertDialog.Builder(view.getContext(),R.style.MyAlertStyleProductList);
                        diaConst.setView(diaView);
                        // The dialog is final so the close-button listener below can dismiss it.
                        final AlertDialog dialog = diaConst.create();
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(view.getContext(), R.string.toast_problemas_conexion, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            lblImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // En el Card Producto tomo el idP por Extra
                    Intent intent = new Intent(view.getContext(), ProductCard.class);
                    intent.putExtra("idBarcode", datos.get(getAdapterPosition()).getIdP());
                    view.getContext().startActivity(intent);
                    ((Activity)view.getContext()).overridePendingTransition(R.anim.left_in, R.anim.left_out);
                }
            });

            lblTitulo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // En el Card Producto tomo el idP por Extra
                    Intent intent = new Intent(view.getContext(), ProductCard.class);
                    intent.putExtra("idBarcode", datos.get(getAdapterPosition()).getIdP());
                    view.getContext().startActivity(intent);
                    ((Activity)view.getContext()).overridePendingTransition(R.anim.left_in, R.anim.left_out);
                }
            });

            mensajesBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on the message block opens the room list for this product. The extras
                    // are the id, the title, and the fixed values "0" for tipo and actype.
                    Intent intent = new Intent(view.getContext(), RoomsList.class);
                    intent.putExtra("idP", datos.get(getAdapterPosition()).getIdP());
                    intent.putExtra("titProd", datos.get(getAdapterPosition()).getTit());
                    intent.putExtra("tipo", "0");
                    intent.putExtra("actype", "0");
                    view.getContext().startActivity(intent);
                    ((Activity)view.getContext()).overridePendingTransition(R.anim.left_in, R.anim.left_out);
                }
            });

            // Long click
            lblImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    View confirmView = LayoutInflater.from(v.getContext()).inflate(R.layout.info_dialog_twobutton, null);
                    TextView textDialog = (TextView) confirmView.findViewById(R.id.textDialog);
                    textDialog.setText(R.string.rooms_list_delete);
                    ImageButton closeButtonD = (ImageButton) confirmView.findViewById(R.id.closeButton);
                    Button dialogButtonR = (Button) confirmView.findViewById(R.id.dialogButtonR);
                    Button dialogButtonL = (Button) confirmView.findViewById(R.id.dialogButtonL);
                    dialogButtonR.setText(R.string.yes);
                    dialogButtonL.setText(R.string.no);

                    AlertDialog.Builder aviso1 = new AlertDialog.Builder(v.getContext(),R.style.MyAlertStyleProductList);
                    aviso1.setView(confirmView);
                    final android.app.AlertDialog dialog1 = aviso1.create();
                    closeButtonD.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View bview) {
                            dialog1.dismiss();
                        }
                    });
                    dialogButtonR.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View bview) {
                            dialog1.dismiss();
                            // The id is read before the entry is removed from datos, so
                            // delProducts gets this row's product.
                            delProducts(datos.get(getAdapterPosition()).getIdP());
                            datos.remove(getAdapterPosition());
                            // Called after datos.remove, so the RecyclerView is told about a
                            // removal that has already happened in the data.
                            notifyItemRemoved(getAdapterPosition());
                        }
                    });
                    dialogButtonL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View bview) {
                            dialog1.dismiss();
                        }
                    });
                    dialog1.show();
                    // Returning true consumes the long press, so no ordinary click follows it on
                    // this view.
                    return true;
                }
            });

            lblTitulo.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    View confirmView = LayoutInflater.from(v.getContext()).inflate(R.layout.info_dialog_twobutton, null);
                    TextView textDialog = (TextView) confirmView.findViewById(R.id.textDialog);
                    textDialog.setText(R.string.rooms_list_delete);
                    ImageButton closeButtonD = (ImageButton) confirmView.findViewById(R.id.closeButton);
                    Button dialogButtonR = (Button) confirmView.findViewById(R.id.dialogButtonR);
                    Button dialogButtonL = (Button) confirmView.findViewById(R.id.dialogButtonL);
                    dialogButtonR.setText(R.string.yes);
                    dialogButtonL.setText(R.string.no);

                    AlertDialog.Builder aviso1 = new AlertDialog.Builder(v.getContext(),R.style.MyAlertStyleProductList);
                    aviso1.setView(confirmView);
                    final android.app.AlertDialog dialog1 = aviso1.create();
                    closeButtonD.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View bview) {
                            dialog1.dismiss();
                        }
                    });
                    dialogButtonR.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View bview) {
                            dialog1.dismiss();
                            delProducts(datos.get(getAdapterPosition()).getIdP());
                            datos.remove(getAdapterPosition());
                            notifyItemRemoved(getAdapterPosition());
                        }
                    });
                    dialogButtonL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View bview) {
                            dialog1.dismiss();
                        }
                    });
                    dialog1.show();
                    return true;
                }
            });

            mensajesBlock.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    View confirmView = LayoutInflater.from(v.getContext()).inflate(R.layout.info_dialog_twobutton, null);
                    TextView textDialog = (TextView) confirmView.findViewById(R.id.textDialog);
                    textDialog.setText(R.string.rooms_list_delete);
                    ImageButton closeButtonD = (ImageButton) confirmView.findViewById(R.id.closeButton);
                    Button dialogButtonR = (Button) confirmView.findViewById(R.id.dialogButtonR);
                    Button dialogButtonL = (Button) confirmView.findViewById(R.id.dialogButtonL);
                    dialogButtonR.setText(R.string.yes);
                    dialogButtonL.setText(R.string.no);

                    AlertDialog.Builder aviso1 = new AlertDialog.Builder(v.getContext(),R.style.MyAlertStyleProductList);
                    aviso1.setView(confirmView);
                    final android.app.AlertDialog dialog1 = aviso1.create();
                    closeButtonD.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View bview) {
                            dialog1.dismiss();
                        }
                    });
                    dialogButtonR.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View bview) {
                            dialog1.dismiss();
                            delProducts(datos.get(getAdapterPosition()).getIdP());
                            datos.remove(getAdapterPosition());
                            notifyItemRemoved(getAdapterPosition());
                        }
                    });
                    dialogButtonL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View bview) {
                            dialog1.dismiss();
                        }
                    });
                    dialog1.show();
                    return true;
                }
            });
        }
    }
}
