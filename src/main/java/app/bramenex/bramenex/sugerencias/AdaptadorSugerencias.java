/*
 * Binds each Sugerencias item to a card that shows its title, text, date, a position counter and
 * an optional photo and video. The photo is loaded from a local file under Constants.APATHCHAT.
 * The video is streamed from a fixed uploads URL by its file name. An empty photo or video path
 * hides the matching view, and a non-empty one shows it again on recycled holders.
 */
package app.bramenex.bramenex.sugerencias;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import app.bramenex.bramenex.R;
import app.bramenex.bramenex.productcard.ProductCard;
import app.bramenex.bramenex.vars.Constants;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.util.ArrayList;

public class AdaptadorSugerencias extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Replaced on every bind that has a video, so it holds the controller of the most recently
     * bound video.
     */
    MediaController mediaController;

    private ArrayList<Sugerencias> sugerencias;

    public AdaptadorSugerencias(ArrayList<Sugerencias> sugerencias) {
        this.sugerencias = sugerencias;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View sugerenciasView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sugerencias, parent, false);

        // There is only one view type, so every row gets a MyNormalViewHolder.
        return new MyNormalViewHolder(sugerenciasView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final Sugerencias item = sugerencias.get(position);
        // The cast always holds, because onCreateViewHolder creates only MyNormalViewHolder
        // instances.
        final MyNormalViewHolder myNormalViewHolder = (MyNormalViewHolder) holder;
        Context contextImg = myNormalViewHolder.imageSugerencia.getContext();
        Context contextVideo = myNormalViewHolder.videoSugerencia.getContext();

        // Only items whose link is "ticket" make the media area open the product card for their
        // barcode; the others clear the listener a recycled holder may keep.
        if (item.getLink().equals("ticket")){
            myNormalViewHolder.mediaSugerencia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent pageProductCard = new Intent(view.getContext(), ProductCard.class);
                    pageProductCard.putExtra("idBarcode",item.getIdB());
                    pageProductCard.putExtra("pageProductCard","1");
                    view.getContext().startActivity(pageProductCard);
                }
            });
        } else {
            myNormalViewHolder.mediaSugerencia.setOnClickListener(null);
        }
        if(item.getPathFoto().equals("")){
            myNormalViewHolder.imageSugerencia.setVisibility(View.GONE);
        }else {
            myNormalViewHolder.imageSugerencia.setVisibility(View.VISIBLE);
            // The Glide cache signature is the file's last-modified time, so a rewritten file gets
            // a new key and is not served from the old cached result. A missing file reports 0 for
            // this time.
            Glide.with(contextImg).load(Constants.APATHCHAT+item.getPathFoto()).diskCacheStrategy(DiskCacheStrategy.RESULT).signature(new StringSignature(String.valueOf(new File(Constants.APATHCHAT+item.getPathFoto()).lastModified()))).into(myNormalViewHolder.imageSugerencia);
        }

        if(item.getPathVideo().equals("")){
            myNormalViewHolder.videoSugerencia.setVisibility(View.GONE);
        } else {
            myNormalViewHolder.videoSugerencia.setVisibility(View.VISIBLE);
            // Only the file name comes from the item; the server path is fixed here.
            Uri uri = Uri.parse("https://test.app.example/android/uploads/sugerencias/"+item.getPathVideo());
            myNormalViewHolder.videoSugerencia.setVideoURI(uri);
            // Playback is positioned at 100 ms before anything is played.
            myNormalViewHolder.videoSugerencia.seekTo(100);
            // A new controller is created for each bind and tied to this holder's VideoView, so
            // play controls act on this row's video.
            mediaController = new MediaController(contextVideo);
            mediaController.setMediaPlayer(myNormalViewHolder.videoSugerencia);
            myNormalViewHolder.videoSugerencia.setMediaController(mediaController);
            myNormalViewHolder.videoSugerencia.requestFocus();
        }

        myNormalViewHolder.tituloSugerencia.setText(item.getTitleSug());
        myNormalViewHolder.textSugerencia.setText(item.getTexto().replaceAll("\\n","\\\n"));
        myNormalViewHolder.txtTiempo.setText(item.getFecha());
        // The addition runs left to right, so position+1 is summed as a number before the text is
        // joined; position 0 of 3 items shows "1 de 3".
        myNormalViewHolder.numberSugerencias.setText(position+1 + " de "+getItemCount());
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids follow the slots rather than the items when the
        // list changes.
        return position;
    }

    @Override
    public int getItemCount() {
        return sugerencias.size();
    }

    /**
     * Caches the card's child views once per holder so binds do not look them up again.
     */
    public class MyNormalViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout1;
        LinearLayout mediaSugerencia;
        LinearLayout TimeFavLinear;
        TextView tituloSugerencia;
        TextView textSugerencia;
        TextView txtTiempo;
        TextView numberSugerencias;
        ImageView imageSugerencia;
        VideoView videoSugerencia;

        public MyNormalViewHolder(View view) {
            super(view);
            layout1 = (LinearLayout) view.findViewById(R.id.layout1);
            tituloSugerencia = (TextView) view.findViewById(R.id.tituloSugerencia);
            textSugerencia = (TextView) view.findViewById(R.id.textoSugerencia);
            imageSugerencia = (ImageView) view.findViewById(R.id.imageSugerencia);
            videoSugerencia = (VideoView) view.findViewById(R.id.videoSugerencia);
            txtTiempo = (TextView) view.findViewById(R.id.LblTiempo);
            TimeFavLinear = (LinearLayout) view.findViewById(R.id.TimeFavLinear);
            numberSugerencias = (TextView) view.findViewById(R.id.numberSugerencias);
            mediaSugerencia = (LinearLayout) view.findViewById(R.id.mediaSugerencia);
        }
    }
}
