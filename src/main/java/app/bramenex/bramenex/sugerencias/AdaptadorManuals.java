/*
 * Shows a list of Manual entries as title rows in a RecyclerView and handles taps on them. A tap
 * opens SugerenciasList and passes the entry's ids, date and titles as extras. A long press asks
 * for confirmation. It then deletes the entry by posting to the server, removing its local .bin
 * file and dropping it from the list. The adapter keeps the ArrayList reference it was given, so
 * removals here also change the caller's list.
 */
package app.bramenex.bramenex.sugerencias;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.vars.Constants;
import app.bramenex.bramenex.vars.CustomRequest;

import com.android.volley.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AdaptadorManuals extends RecyclerView.Adapter<AdaptadorManuals.ManualsViewHolder> implements View.OnClickListener {

    private ArrayList<Manual> Datos;
    private android.view.View.OnClickListener listener;

    /**
     * Shared by every delManuales call. The same three keys are overwritten each time, so the map
     * holds the values of the last deleted entry.
     */
    HashMap<String, String> params = new HashMap<String, String>();

    public AdaptadorManuals(ArrayList<Manual> Datos) {
        this.Datos = Datos;
    }

    @Override
    public  ManualsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing false for attachToRoot leaves attaching the row to the RecyclerView itself.
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.manual, viewGroup, false);
        // Every row forwards whole-row clicks to this adapter's onClick, which passes them on to
        // the registered listener.
        itemView.setOnClickListener(this);
        return new ManualsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ManualsViewHolder ManualsViewHolder, int position) {
        Manual Datos1 = Datos.get(position);
        ManualsViewHolder.bindManual(Datos1);
    }

    public class ManualsViewHolder extends RecyclerView.ViewHolder {

        private TextView txtTitulo;
        private RelativeLayout manualLayout;

        public ManualsViewHolder(View itemView) {
            super(itemView);

            txtTitulo = (TextView)itemView.findViewById(R.id.LblTitulo);
            manualLayout = (RelativeLayout)itemView.findViewById(R.id.manualLayout);
            manualLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than at bind time, so it still
                    // points at the right entry after earlier rows were removed.
                    String idCom = Datos.get(getAdapterPosition()).getIdCom();
                    String fecha = Datos.get(getAdapterPosition()).getFecha();
                    String idB = Datos.get(getAdapterPosition()).getIdB();
                    String titleP = Datos.get(getAdapterPosition()).getTitleP();
                    Intent intent = new Intent(view.getContext(), SugerenciasList.class);
                    intent.putExtra("idC", idCom);
                    intent.putExtra("fecha", fecha);
                    intent.putExtra("idB", idB);
                    intent.putExtra("titProd", titleP);
                    // The title extra comes from the text on screen, which bindManual set from
                    // getTit.
                    intent.putExtra("tituloSug", txtTitulo.getText().toString());
                    view.getContext().startActivity(intent);
                    // The cast requires the row to live in an Activity context, because the slide
                    // transition can only be set on an Activity.
                    Activity activity = (Activity) view.getContext();
                    activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
                }
            });

            manualLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The view is inflated with a null parent because the dialog supplies its
                    // container once setView is called.
                    View dialogView = LayoutInflater.from(view.getContext()).inflate(R.layout.info_dialog_twobutton,null);
                    TextView textDialog = (TextView) dialogView.findViewById(R.id.textDialog);
                    textDialog.setText(R.string.manuals_list_delete);
                    ImageButton closeButton = (ImageButton) dialogView.findViewById(R.id.closeButton);
                    Button leftButton = (Button) dialogView.findViewById(R.id.dialogButtonL);
                    Button rightButton = (Button) dialogView.findViewById(R.id.dialogButtonR);
                    rightButton.setText(R.string.yes);
                    leftButton.setText(R.string.no);

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext(),R.style.MyAlertStyleProductList);
                    dialogBuilder.setView(dialogView);
                    final AlertDialog alertDialog = dialogBuilder.create();

                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });

                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                            // The id is read before Datos.remove, because after removal the same
                            // position refers to the next entry.
                            delManuales(Datos.get(getAdapterPosition()).getIdCom());
                            File file = new File(Constants.APATHCHAT+Datos.get(getAdapterPosition()).getIdCom()+".bin");
                            file.delete();

                            Datos.remove(getAdapterPosition());
                            notifyItemRemoved(getAdapterPosition());
                        }
                    });

                    leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                    // Returning true consumes the long press, so the normal click handler does not
                    // also open the entry.
                    return true;
                }
            });
        }

        public void bindManual(Manual t){
            txtTitulo.setText(t.getTit());
            // nuevo holds the server's countNew value. Any value other than "0" switches the title
            // to the normal weight; "0" sets the bold weight back, as holders are recycled.
            if (!t.getNuevo().equals("0")) {
                txtTitulo.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            } else {
                txtTitulo.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            }
        }
    }

    /**
     * Queues a POST to Constants.urlRmCom with the entry id and the email and token from
     * MainActivity, then deletes the entry's cached file APATHCHAT + id + ".bin".
     */
    public void delManuales(final String idComunicacion){

        params.put("idComunicacion",idComunicacion);
        params.put("email",MainActivity.email);
        params.put("token", MainActivity.token);

        CustomRequest jsObjRequest = new CustomRequest(Request.Method.POST, Constants.urlRmCom, params, null, null);
        MainActivity.queue.add(jsObjRequest);
        File file = new File(Constants.APATHCHAT+idComunicacion+".bin");
        // File.delete returns false without throwing when the file does not exist, so entries
        // without a cache file are handled.
        file.delete();
    }

    @Override
    public int getItemCount() {
        return Datos.size();
    }

    public void setOnClickListener(View.OnClickListener listener){
        this.listener = listener;
    }

    /**
     * Clicks are dropped when no listener has been set through setOnClickListener.
     */
    @Override
    public void onClick(View view) {
        if (listener != null){
            listener.onClick(view);
        }
    }
}
