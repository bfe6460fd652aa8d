/*
 * Feeds a RecyclerView with chat rooms from the list datos. Each row is drawn either as a private
 * chat or as a normal room. A private chat fetches its participants by id and downloads any
 * missing avatars into Constants.APATHAVATAR. A normal room shows the creator's avatar or a
 * colored nick bubble, and both kinds show an unread-count badge. Tapping a row subscribes to the
 * room's messaging topic, opens MessagesList with the room's data as extras and finishes the
 * current activity. A long press asks to leave, then unsubscribes, posts the removal through
 * delComunicaciones, deletes the room's cached images and .bin file under Constants.APATHCHAT and
 * drops the row.
 */
package app.bramenex.bramenex.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.cert.CustomSSLSocketFactory;
import app.bramenex.bramenex.vars.Constants;
import app.bramenex.bramenex.vars.CustomRequest;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Every row root created in onCreateViewHolder gets this adapter as its click listener, and
 * onClick forwards those clicks to whatever listener setOnClickListener stored, if any.
 */
public class AdaptadorRooms extends RecyclerView.Adapter<AdaptadorRooms.RoomsViewHolder> implements View.OnClickListener {
    /**
     * Backing list read by position when binding and clicking, sized by getItemCount and shrunk in
     * place by the delete action. The constructor keeps the caller's list object, so a caller
     * holding the same list sees removals.
     */
    public ArrayList<Room> datos;
    /**
     * Null until the first onCreateViewHolder call; getParticipantes and downloadAvatar pass it
     * on, which works because a holder is always created before any bind.
     */
    private Context mContext;


    public AdaptadorRooms(ArrayList<Room> datos) {
        this.datos = datos;
    }

    //listener
    private View.OnClickListener listener;

    /**
     * Holds the views of both row variants, normalUser and specialUser; onBindViewHolder shows one
     * and hides the other. The click and long-click handlers are attached once here and find their
     * Room at event time.
     */
    public class RoomsViewHolder extends RecyclerView.ViewHolder {
        private TextView txtTitulo, txtCreador, txtUserPrivate, txtShopText, txtBossText, ultFecha;
        private LinearLayout layout1, boxMessages, specialUser, normalUser, creadorBox;
        private ImageView imgBossCreador, imgShop, imgBoss;
        private TextView txtCreadorSpecial, txtTituloSpecial, ultFechaSpecial, txtCountNew;

        /**
         * Each drawable field is rebound on every bind to the background of a view in this row, so
         * it only refers to the current row's views.
         */
        private GradientDrawable bgShape, bgShapeUser, bgShapeLayout1, bgShapeShop, bgShapeCreador;


        public RoomsViewHolder(View itemView) {
            super(itemView);
            normalUser = (LinearLayout) itemView.findViewById(R.id.normalUser);
            specialUser = (LinearLayout) itemView.findViewById(R.id.specialUser);
            txtTitulo = (TextView) itemView.findViewById(R.id.LblTitulo);
            txtTituloSpecial = (TextView) itemView.findViewById(R.id.LblTituloSpecial);
            layout1 = (LinearLayout) itemView.findViewById(R.id.layout1);
            ultFecha = (TextView) itemView.findViewById(R.id.ultFecha);
            ultFechaSpecial = (TextView) itemView.findViewById(R.id.ultFechaSpecial);
            txtCreador = (TextView) itemView.findViewById(R.id.LblCreador);
            imgBossCreador = (ImageView) itemView.findViewById(R.id.LblBossCreador);
            imgShop = (ImageView) itemView.findViewById(R.id.LblShop);
            txtShopText = (TextView) itemView.findViewById(R.id.LblShopText);
            imgBoss = (ImageView) itemView.findViewById(R.id.LblBoss);
            txtBossText = (TextView) itemView.findViewById(R.id.LblBossText);
            txtUserPrivate = (TextView) itemView.findViewById(R.id.LblUserPrivate);
            boxMessages = (LinearLayout) itemView.findViewById(R.id.boxMessages);
            txtCountNew = (TextView) itemView.findViewById(R.id.LblCountNew);
            creadorBox = (LinearLayout) itemView.findViewById(R.id.creadorBox);

            // The Room is looked up by getAdapterPosition when the tap happens, not when the
            // holder was built, so the handler still targets the right room after earlier rows
            // were removed.
            layout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RoomsList.counter = 100;
                    String temp = datos.get(getAdapterPosition()).getIdCom();

                    Intent intent = new Intent(v.getContext(), MessagesList.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Subscribes to the topic named by the room id; the leave action unsubscribes
                    // from the same id.
                    FirebaseMessaging.getInstance().subscribeToTopic(temp);
                    intent.putExtra("roomId", temp);
                    intent.putExtra("titCom", datos.get(getAdapterPosition()).getTitCom());
                    intent.putExtra("titProd", datos.get(getAdapterPosition()).getTitleProd());
                    intent.putExtra("idProd", datos.get(getAdapterPosition()).getIdProd());
                    // tipo and actype come from static fields of RoomsList, not from the Room, so
                    // they are the same for every row.
                    intent.putExtra("tipo", RoomsList.tipo);
                    intent.putExtra("fecha", datos.get(getAdapterPosition()).getFecha());
                    intent.putExtra("creador", datos.get(getAdapterPosition()).getCreador());
                    intent.putExtra("colorC", datos.get(getAdapterPosition()).getColor());
                    intent.putExtra("nick", datos.get(getAdapterPosition()).getNick());
                    intent.putExtra("empresa", datos.get(getAdapterPosition()).getEmpresa());
                    intent.putExtra("distribuidor", datos.get(getAdapterPosition()).getDistribuidor());
                    intent.putExtra("descripcion", datos.get(getAdapterPosition()).getDescripcion());
                    intent.putExtra("actype", RoomsList.actype);

                    // The view's context is cast to Activity, so the row must be shown inside an
                    // Activity. overridePendingTransition is called after finish so the
                    // left_in/left_out animation applies to this switch.
                    v.getContext().startActivity(intent);

                    ((Activity) v.getContext()).finish();
                    ((Activity) v.getContext()).overridePendingTransition(R.anim.left_in, R.anim.left_out);
                }
            });

            // Shows a yes/no dialog; only the right button performs the leave. Returning true at
            // the end consumes the press, so no click follows it.
            layout1.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    datos.get(0).getTipoCom();

                    // Inflated with a null root because the AlertDialog, not a parent view, hosts
                    // this layout.
                    View infoDialog = LayoutInflater.from(v.getContext()).inflate(R.layout.info_dialog_twobutton, null);
                    TextView textinfo = infoDialog.findViewById(R.id.textDialog);
                    textinfo.setText(R.string.rooms_list_dialog);

                    ImageButton closeButton = infoDialog.findViewById(R.id.closeButton);
                    Button dialogButtonL = infoDialog.findViewById(R.id.dialogButtonL);
                    final Button dialogButtonR = infoDialog.findViewById(R.id.dialogButtonR);

                    dialogButtonR.setText(R.string.yes);
                    dialogButtonL.setText(R.string.no);


                    final AlertDialog.Builder infoBuilder = new AlertDialog.Builder(v.getContext(), R.style.MyAlertStyleProductList);
                    final AlertDialog infoDialogs;
                    infoBuilder.setView(infoDialog);
                    // The dialog is created before the listeners are attached because each
                    // listener closes over infoDialogs to dismiss it.
                    infoDialogs = infoBuilder.create();

                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            infoDialogs.dismiss();
                        }
                    });

                    dialogButtonL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            infoDialogs.dismiss();
                        }
                    });
                    // Every step below reads getAdapterPosition again. All of those reads happen
                    // before datos.remove, so they all refer to the same room.
                    dialogButtonR.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            infoDialogs.dismiss();
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(datos.get(getAdapterPosition()).getIdCom());

                            // Private rooms, where descripcion is "PRIVADO", use the two-argument
                            // overload, which also posts a leave message carrying the product id
                            // before requesting removal.
                            if ("PRIVADO".equals(datos.get(getAdapterPosition()).getDescripcion())) {
                                delComunicaciones(datos.get(getAdapterPosition()).getIdCom(), datos.get(getAdapterPosition()).getIdProd());
                            } else {
                                delComunicaciones(datos.get(getAdapterPosition()).getIdCom());
                            }
                            /*PRIMERO ELIMINAMOS TODAS LAS IMÁGENES ASOCIADAS*/
                            try {
                                ArrayList<Messages> listResult;
                                Gson gson = new Gson();
                                //Recuperamos los datos y ponemos en una listResult
                                listResult = gson.fromJson((String) MessagesList.readFromFileSystem(datos.get(getAdapterPosition()).getIdCom()), new TypeToken<ArrayList<Messages>>() {
                                }.getType());

                                //recorremos la lista para saber qué imagenes hay que borrar
                                for (Messages xx : listResult) {
                                    // An empty pathFoto means the message has no image. isInside
                                    // refuses names that resolve outside APATHCHAT, so a pathFoto
                                    // such as "../x.png" deletes nothing.
                                    if (!"".equals(xx.getPathFoto()) && isInside(Constants.APATHCHAT, xx.getPathFoto()))
                                        new File(Constants.APATHCHAT + xx.getPathFoto()).delete();
                                }


                            } catch (java.lang.ClassCastException ex) {
                            }

                            // The room's stored messages live in idCom + ".bin"; for id "42" that
                            // is APATHCHAT + "42.bin", deleted only if it resolves inside
                            // APATHCHAT.
                            if (isInside(Constants.APATHCHAT, datos.get(getAdapterPosition()).getIdCom() + ".bin"))
                                new File(Constants.APATHCHAT + datos.get(getAdapterPosition()).getIdCom() + ".bin").delete();
                            // The item is removed from datos first; RecyclerView is then told to
                            // animate that position away.
                            datos.remove(getAdapterPosition());
                            notifyItemRemoved(getAdapterPosition());

                            //Ocultamos el header
                            if (datos.size() > 0) {
                                ((Activity) view.getContext()).findViewById(R.id.RecViewCab).setVisibility(View.GONE);
                                ((Activity) view.getContext()).findViewById(R.id.RecView1Cab).setVisibility(View.GONE);
                            }


                        }
                    });

                    infoDialogs.show();
                    return true;
                }
            });
        }
    }

    @Override
    public RoomsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.room, parent, false);
        mContext = parent.getContext();
        // The root's clicks go to this adapter's onClick and from there to the external listener.
        v.setOnClickListener(this);
        return new RoomsViewHolder(v);
    }



    @Override
    public void onBindViewHolder(final RoomsViewHolder holder, int position) {
        final String countNew;
        // Avatars are looked up by participant id, for example empresa "e1" maps to APATHAVATAR +
        // "e1.png".
        Room temp = datos.get(position);
        File avatarEmpresa = new File(Constants.APATHAVATAR + temp.getEmpresa() + ".png");
        File avatarDistribuidor = new File(Constants.APATHAVATAR + temp.getDistribuidor() + ".png");


        //Si es un chat privado
        if ("PRIVADO".equals(temp.getDescripcion())) {
            // Private rows get a fresh white drawable with a 2-pixel blue stroke on every bind, so
            // the style is not shared with normal rows that reuse this holder.
            holder.bgShapeLayout1 = new GradientDrawable();
            holder.bgShapeLayout1.setColor(Color.parseColor("#FFFFFF"));
            holder.bgShapeLayout1.setStroke(2, Color.parseColor("#3d85c6"));
            holder.layout1.setBackground(holder.bgShapeLayout1);
            holder.specialUser.setVisibility(View.VISIBLE);
            holder.normalUser.setVisibility(View.GONE);

            //Recuperamos empresa/distribuidor/usuario
            ArrayList<String> temp1 = getParticipantes(temp.getIdCom());
            empresa = temp1.get(0);
            //Intentamos buscar el avatar de la empresa
            if (!"".equals(empresa))
                downloadAvatar(empresa);

            distribuidor = temp1.get(1);
            if (!"".equals(distribuidor))
                downloadAvatar(distribuidor);
            usuario = temp1.get(2);
            colorEmpresa = temp1.get(3);
            colorDistribuidor = temp1.get(4);
            colorUsuario = temp1.get(5);

            nickEmpresa = temp1.get(6);
            nickDistribuidor = temp1.get(7);
            nickUsuario = temp1.get(8);

            // Builds the names of the other participants for the title. For example, when the user
            // is usuario, nickEmpresa is "e1" and nickDistribuidor is empty, the result is "Chat
            // Privado con e1". If the user matches none of the three, otherMembers keeps whatever
            // value the field already holds.
            if (empresa.equals(MainActivity.user)) {
                if (!"".equals(nickDistribuidor)) {
                    otherMembers = nickUsuario + " y " + nickDistribuidor;
                } else {
                    otherMembers = nickUsuario;
                }
            } else if (distribuidor.equals(MainActivity.user)) {
                otherMembers = nickEmpresa + " y " + nickUsuario;
            } else if (usuario.equals(MainActivity.user)) {
                if (!"".equals(nickDistribuidor)) {
                    otherMembers = nickEmpresa + " y " + nickDistribuidor;
                } else {
                    otherMembers = nickEmpresa;
                }
            }


            holder.txtTituloSpecial.setText("Chat Privado con " + otherMembers);
            holder.txtTituloSpecial.setTextColor(Color.parseColor("#3d85c6"));

            //Ahora colocamos la imagen de la empresa
            if (avatarEmpresa.exists()) {
                holder.imgBoss.setVisibility(View.VISIBLE);
                holder.txtBossText.setVisibility(View.GONE);
                Glide.with(holder.imgBoss.getContext())
                        .load(avatarEmpresa)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .signature(new StringSignature(String.valueOf(avatarEmpresa.lastModified())))
                        .transform(new CircleTransform(holder.imgBoss.getContext()))
                        .into(holder.imgBoss);
            } else {
                // Without an avatar file, an empresa that is present gets a white oval bubble with
                // black text showing the nick, or the "me" string for the current user. An empty
                // empresa hides the bubble with INVISIBLE, so it keeps its space.
                if (!"".equals(empresa)) {
                    holder.imgBoss.setVisibility(View.GONE);
                    holder.txtBossText.setVisibility(View.VISIBLE);

                    if (empresa.equals(MainActivity.user)) {
                        holder.txtBossText.setText(R.string.me);
                    } else {
                        holder.txtBossText.setText(nickEmpresa);

                    }

                    // The bubble's background from the layout is cast to GradientDrawable, so the
                    // layout must give that view a shape drawable; otherwise the cast throws.
                    holder.bgShape = (GradientDrawable) holder.txtBossText.getBackground();
                    holder.bgShape.setColor(Color.parseColor("#ffffff"));
                    holder.bgShape.setStroke(1, Color.parseColor("#000000"));
                    holder.bgShape.mutate();
                    holder.bgShape.setShape(GradientDrawable.OVAL);
                    holder.txtBossText.setTextColor(Color.parseColor("#000000"));
                } else {
                    //Cuando la empresa no existe
                    holder.txtBossText.setVisibility(View.INVISIBLE);
                }


            }

            //Ahora colocamos la imagen del distribuidor
            if (avatarDistribuidor.exists()) {
                holder.imgShop.setVisibility(View.VISIBLE);
                holder.txtShopText.setVisibility(View.GONE);
                Glide.with(holder.imgShop.getContext())
                        .load(avatarDistribuidor)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .signature(new StringSignature(String.valueOf(avatarDistribuidor.lastModified())))
                        .transform(new CircleTransform(holder.imgShop.getContext()))
                        .into(holder.imgShop);
            } else {
                if (!"".equals(distribuidor)) {
                    holder.imgShop.setVisibility(View.GONE);
                    holder.txtShopText.setVisibility(View.VISIBLE);

                    if (distribuidor.equals(MainActivity.user)) {
                        holder.txtShopText.setText(R.string.me);
                    } else {
                        holder.txtShopText.setText(nickDistribuidor);
                    }
                    holder.bgShapeShop = (GradientDrawable) holder.txtShopText.getBackground();
                    holder.bgShapeShop.setColor(Color.parseColor("#000000"));
                    holder.bgShapeShop.setStroke(1, Color.parseColor("#000000"));
                    holder.bgShapeShop.mutate();
                    holder.bgShapeShop.setShape(GradientDrawable.OVAL);
                    holder.txtShopText.setTextColor(Color.parseColor("#ffffff"));

                } else {
                    //Cuando el distribuídor no existe
                    holder.txtShopText.setVisibility(View.INVISIBLE);
                }


            }

            // The third participant is always shown as a text bubble, with no avatar lookup, in
            // the color returned by getParticipantes.
            if (usuario.equals(MainActivity.user)) {
                holder.txtUserPrivate.setText(R.string.me);
            } else {
                holder.txtUserPrivate.setText(nickUsuario);
            }

            holder.bgShapeUser = (GradientDrawable) holder.txtUserPrivate.getBackground();
            // colorUsuario comes without '#'. For example, "3d85c6" becomes "#3d85c6". Anything
            // parseColor cannot read throws IllegalArgumentException; an empty one (not read)
            // leaves the bubble as it is.
            if (!"".equals(colorUsuario)) {
                holder.bgShapeUser.setColor(Color.parseColor("#" + colorUsuario));
                holder.bgShapeUser.setStroke(1, Color.parseColor("#" + colorUsuario));
                holder.bgShapeUser.mutate();
                holder.bgShapeUser.setShape(GradientDrawable.OVAL);
            }

            holder.ultFechaSpecial.setText(temp.getLastFecha());

        } else {
            //Cuando es normal
            holder.specialUser.setVisibility(View.GONE);
            holder.normalUser.setVisibility(View.VISIBLE);
            holder.txtTitulo.setText(temp.getTitCom());
            // The count is compared as a string: "0" greys the title (#999999), and any other
            // value such as "3" draws it darker (#434343).
            if (!temp.getCountNew().equals("0")) {
                holder.txtTitulo.setTextColor(Color.parseColor("#434343"));
            } else {
                holder.txtTitulo.setTextColor(Color.parseColor("#999999"));
            }
            if (temp.getCreador().equals(MainActivity.user)) {
                holder.txtCreador.setText(R.string.me);
            } else {
                holder.txtCreador.setText(temp.getNick());
            }

            // The empresa check comes first, so when empresa and distribuidor are both the
            // creator, the empresa style wins. A creator who is neither gets a bubble in the
            // Room's own color.
            if (temp.getEmpresa().equals(temp.getCreador())) { //Es la empresa
                if (avatarEmpresa.exists()) {
                    holder.txtCreador.setVisibility(View.GONE);
                    holder.imgBossCreador.setVisibility(View.VISIBLE);
                    Glide.with(holder.imgBossCreador.getContext())
                            .load(avatarEmpresa)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .signature(new StringSignature(String.valueOf(avatarEmpresa.lastModified())))
                            .transform(new CircleTransform(holder.imgBossCreador.getContext()))
                            .into(holder.imgBossCreador);
                } else {
                    holder.txtCreador.setVisibility(View.VISIBLE);
                    holder.imgBossCreador.setVisibility(View.GONE);
                    holder.bgShape = (GradientDrawable) holder.txtCreador.getBackground();
                    holder.bgShape.setColor(Color.parseColor("#ffffff"));
                    holder.bgShape.setStroke(1, Color.parseColor("#000000"));
                    holder.bgShape.mutate();
                    holder.bgShape.setShape(GradientDrawable.OVAL);
                    holder.txtCreador.setTextColor(Color.parseColor("#000000"));

                }


            } else if (temp.getDistribuidor().equals(temp.getCreador())) { //es el distribuidor
                if (avatarDistribuidor.exists()) {
                    holder.txtCreador.setVisibility(View.GONE);
                    holder.imgBossCreador.setVisibility(View.VISIBLE);
                    Glide.with(holder.imgBossCreador.getContext())
                            .load(avatarDistribuidor)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .signature(new StringSignature(String.valueOf(avatarDistribuidor.lastModified())))
                            .transform(new CircleTransform(holder.imgBossCreador.getContext()))
                            .into(holder.imgBossCreador);
                } else {
                    holder.txtCreador.setVisibility(View.VISIBLE);
                    holder.imgBossCreador.setVisibility(View.GONE);
                    holder.bgShape = (GradientDrawable) holder.txtCreador.getBackground();
                    holder.bgShape.setColor(Color.parseColor("#000000"));
                    holder.bgShape.setStroke(1, Color.parseColor("#000000"));
                    holder.bgShape.mutate();
                    holder.bgShape.setShape(GradientDrawable.OVAL);
                    holder.txtCreador.setTextColor(Color.parseColor("#ffffff"));

                }
            } else {
                holder.txtCreador.setVisibility(View.VISIBLE);
                holder.imgBossCreador.setVisibility(View.GONE);
                holder.bgShape = (GradientDrawable) holder.txtCreador.getBackground();
                // getColor is a hex string without '#'. For example, "3d85c6" becomes "#3d85c6",
                // and a value parseColor cannot read throws IllegalArgumentException.
                holder.bgShape.setColor(Color.parseColor("#" + temp.getColor()));
                holder.bgShape.setStroke(1, Color.parseColor("#" + temp.getColor()));
                holder.bgShape.mutate();
                holder.bgShape.setShape(GradientDrawable.OVAL);
                holder.txtCreador.setTextColor(Color.parseColor("#ffffff"));
            }

            holder.ultFecha.setText(temp.getLastFecha());
        }
        // Badge for both branches. "0" selects the no-messages background with grey text, and any
        // other value selects the normal background with darker text.
        countNew = temp.getCountNew();
        if (countNew.equals("0")) {
            holder.txtCountNew.setBackgroundResource(R.drawable.button_listprod_nomessa);
            holder.txtCountNew.setTextColor(Color.parseColor("#999999"));
        } else {
            holder.txtCountNew.setBackgroundResource(R.drawable.button_listprod);
            holder.txtCountNew.setTextColor(Color.parseColor("#434343"));
        }
        holder.txtCountNew.setText(countNew);
    }


    /**
     * Used for private rooms. It first posts a leave notice to urlSetPost with the text " ha
     * dejado la sala" and user sent with the prefix "D_". It then drops the room from the four
     * caches and finally posts the removal to urlRmCom.
     */
    public void delComunicaciones(String idComunicacion, String idProducto) {

        // params is the shared field and is never cleared, so keys put by any earlier call stay in
        // the map.
        params.put("email", MainActivity.email);
        params.put("idComunicacion", idComunicacion);
        params.put("idProducto", idProducto);
        params.put("user", "D_" + MainActivity.user);
        params.put("color", MainActivity.color);
        params.put("nick", MainActivity.nick);
        params.put("token", MainActivity.token);
        params.put("texto", " ha dejado la sala");
        params.put("empresa", RoomsList.empresa);
        params.put("distribuidor", RoomsList.distribuidor);
        CustomRequest jsonRequest = new CustomRequest(Request.Method.POST, Constants.urlSetPost, params, null, null);
        MainActivity.queue.add(jsonRequest);
        //DEBEMOS ELIMINAR EL OBJETO QUE TIENE LA CACHE DESACTUALIZADA
        MainActivity.cacheExConN.remove(idComunicacion);
        MainActivity.cacheExConP.remove(idComunicacion);
        MainActivity.cacheExPreN.remove(idComunicacion);
        MainActivity.cacheExPreP.remove(idComunicacion);
        //borramos en BB.DD.
        params.put("idComunicacion", idComunicacion);
        params.put("email", MainActivity.email);
        params.put("token", MainActivity.token);
        CustomRequest jsonRequestA = new CustomRequest(Request.Method.POST, Constants.urlRmCom, params, null, null);
        MainActivity.queue.add(jsonRequestA);
    }

    /**
     * Used for non-private rooms. It only clears the four caches and posts the removal to
     * urlRmCom, without a leave notice. params may still carry keys from an earlier two-argument
     * call.
     */
    public void delComunicaciones(String idComunicacion) {
        //DEBEMUS ELIMINAR EL OBJETO QUE TIENE LA CACHE DESACTUALIZADA
        MainActivity.cacheExConN.remove(idComunicacion);
        MainActivity.cacheExConP.remove(idComunicacion);
        MainActivity.cacheExPreN.remove(idComunicacion);
        MainActivity.cacheExPreP.remove(idComunicacion);
        //borramos en BB.DD.
        params.put("idComunicacion", idComunicacion);
        params.put("email", MainActivity.email);
        params.put("token", MainActivity.token);
        CustomRequest jsonRequestA = new CustomRequest(Request.Method.POST, Constants.urlRmCom, params, null, null);
        MainActivity.queue.add(jsonRequestA);

    }

    @Override
    public int getItemCount() {
        return datos.size();
    }

    /**
     * Stores the listener that onClick forwards row-root clicks to; passing null stops forwarding.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick(v);
        }
    }

    /**
     * Fetches idArchivo + ".png" into APATHAVATAR only when no such file exists yet, so an
     * existing avatar is never refreshed here. Any failure is printed and the method returns
     * normally.
     */
    private void downloadAvatar(String idArchivo) {
        String mFileName;
        final int  mBUFFER_SIZE = 512;
        int iSize;
        URL mUrl;
        HttpsURLConnection con  = null;
        InputStream in;
        byte[] buffer;
        FileOutputStream fos;
        File yourFile;
        try {

            buffer  = new byte[mBUFFER_SIZE];
            // Rejects ids whose file name would resolve outside APATHAVATAR, such as "../x",
            // before any network access.
            if (!isInside(Constants.APATHAVATAR, idArchivo + ".png"))
                return;
            mFileName = Constants.APATHAVATAR + idArchivo +".png";
            yourFile = new File(mFileName);
            if (!yourFile.exists()) {
                mUrl = new URL("https://app.example/android/uploads/avatar/" + idArchivo + ".png");

                con = (HttpsURLConnection) mUrl.openConnection();
                con.setDoInput(true);
                con.setDoOutput(true);
                con.setUseCaches(false);
                // The request uses POST with output enabled, but no body is written before reading
                // the response.
                con.setRequestMethod("POST");

                // Uses the socket factory from CustomSSLSocketFactory built with mContext, so
                // mContext must already be set.
                con.setSSLSocketFactory(CustomSSLSocketFactory.getSSLSocketFactorySitest(mContext));
                in = con.getInputStream();
                fos = new FileOutputStream(yourFile);
                // Both streams are closed also when the copy fails, and the connection below.
                try (in; fos) {
                    //Read file to buffer
                    while(true)
                    {
                        // Copies in chunks of up to 512 bytes until read returns -1. For a
                        // 1300-byte avatar, reads could return 512, 512 and 276.
                        iSize = in.read(buffer);
                        if(iSize == -1) break;
                        fos.write(buffer, 0, iSize);
                    }
                    fos.flush();
                }

                // After the copy, the saved file is also registered with the device's MediaStore
                // image collection under its file name.
                MediaStore.Images.Media.insertImage(mContext.getContentResolver(), yourFile.getAbsolutePath(), yourFile.getName(), yourFile.getName());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is released whether the download succeeded, failed or was skipped,
            // because con stays null when no connection was opened.
            if (con != null) con.disconnect();
        }


    }

    /**
     * Resolves both paths canonically, so "..", "." and symbolic links are followed before
     * comparing. Any IOException counts as outside.
     */
    private static boolean isInside(String base, String name) {
        try {
            String dir = new File(base).getCanonicalPath();
            String path = new File(base + name).getCanonicalPath();
            // The trailing separator keeps sibling directories out. For example, with base
            // "/a/chat", the path "/a/chat2/x" fails because it does not start with "/a/chat/".
            return path.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns nine strings in a fixed order: ids of empresa, distribuidor and usuario at 0-2,
     * their colors at 3-5 and their nicks at 6-8. If the request or parsing fails partway, the
     * entries not read are empty.
     */
    public ArrayList getParticipantes(String id) {
        String params;
        String result1;
        ArrayList<String> misParticipantes = new ArrayList<>();

        // id and token are appended to the query string as they are, without URL encoding.
        params = "?idComunicacion=" + id + "&token=" + MainActivity.token;
        result1 = Constants.Gett(Constants.urlGetParticipantes + params, mContext);
        try {
            // A response that is not JSON, or lacks the participantes object, throws here before
            // anything is added, so all nine entries end up as empty strings.
            JSONObject jsonObj = new JSONObject(result1);
            JSONObject participantes = jsonObj.getJSONObject("participantes");
            misParticipantes.add(participantes.getString("empresa"));
            misParticipantes.add(participantes.getString("distribuidor"));
            misParticipantes.add(participantes.getString("usuario"));
            misParticipantes.add(participantes.getString("empresa_color"));
            misParticipantes.add(participantes.getString("distribuidor_color"));
            misParticipantes.add(participantes.getString("usuario_color"));
            misParticipantes.add(participantes.getString("empresa_nick"));
            misParticipantes.add(participantes.getString("distribuidor_nick"));
            misParticipantes.add(participantes.getString("usuario_nick"));
        } catch (final Exception e) {
            e.printStackTrace();


        }
        // Pads whatever was read to nine entries. For example, if "distribuidor_color" is missing,
        // four values were added before the throw and five empty strings follow.
        while (misParticipantes.size() < 9) {
            misParticipantes.add("");
        }


        return misParticipantes;
    }



    /**
     * A single map shared by both delComunicaciones overloads and never cleared between requests.
     */
    HashMap<String, String> params = new HashMap<>();
    /**
     * Participant data written by onBindViewHolder for private rows. These fields belong to the
     * adapter, not to a row, so each private bind overwrites the previous one's values.
     */
    String empresa, distribuidor, usuario, colorEmpresa, colorDistribuidor, colorUsuario, nickEmpresa, nickDistribuidor, nickUsuario, otherMembers;
}
