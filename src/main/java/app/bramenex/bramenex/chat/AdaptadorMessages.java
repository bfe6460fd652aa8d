/*
 * Binds each Messages entry to a row inflated from R.layout.message. A row shows a day header,
 * then either a notice line or a bubble with the author's nick or avatar, the text and the photo.
 * The adapter works on the caller's own list, so a long-press removal changes that same list.
 * Holders are recycled, so each bind sets every view's visibility and content again instead of
 * relying on the layout's starting state.
 */
package app.bramenex.bramenex.chat;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.bramenex.bramenex.MainActivity;
import app.bramenex.bramenex.R;
import app.bramenex.bramenex.photos.ShowImages;
import app.bramenex.bramenex.vars.Constants;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows of MessagesList. A tap on a photo opens it full screen; a long press removes the message
 * from this device only and sets MainActivity.deleted, so MessagesList.reload saves the list.
 */
public class AdaptadorMessages extends RecyclerView.Adapter<AdaptadorMessages.MessagesViewHolder> {
    /**
     * The same list object the caller passed in, not a copy; changes made by either side are seen
     * by the other.
     */
    private ArrayList<Messages> datos;

    public AdaptadorMessages(ArrayList<Messages> datos) {
        this.datos = datos;
    }

    public class MessagesViewHolder extends RecyclerView.ViewHolder {
        private TextView txtDia, txtNick, txtTexto, txtAviso;
        private ImageView imgAvatar, imgFoto;
        private LinearLayout messageBox;

        public MessagesViewHolder(View itemView) {
            super(itemView);
            txtDia = itemView.findViewById(R.id.LblDia);
            messageBox = itemView.findViewById(R.id.messageBox);
            imgAvatar = itemView.findViewById(R.id.LblAvatar);
            txtNick = itemView.findViewById(R.id.LblNick);
            imgFoto = itemView.findViewById(R.id.LblFoto);
            txtTexto = itemView.findViewById(R.id.LblTexto);
            txtAviso = itemView.findViewById(R.id.LblAviso);

            imgFoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), ShowImages.class);
                    // The path comes from the row's current position at tap time, because recycled
                    // holders move between rows.
                    intent.putExtra("imagen", Constants.APATHCHAT + datos.get(getAdapterPosition()).getPathFoto());
                    intent.putExtra("tipoImagen", "chat");
                    v.getContext().startActivity(intent);
                }
            });

            View.OnLongClickListener borrar = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The position is read at press time. notifyItemRemoved shifts the later rows
                    // up by one without rebinding the whole list.
                    int position = getAdapterPosition();
                    datos.remove(position);
                    notifyItemRemoved(position);
                    MainActivity.deleted = true;
                    return true;
                }
            };
            // The photo has its own click listener and so handles its own touches; it needs the
            // long press listener too, or a long press on it would not reach the row.
            itemView.setOnLongClickListener(borrar);
            imgFoto.setOnLongClickListener(borrar);
        }
    }

    @Override
    public MessagesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessagesViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.message, parent, false));
    }

    @Override
    public void onBindViewHolder(MessagesViewHolder holder, int position) {
        Messages m = datos.get(position);

        // dateState 1: this message starts a new day, shown as e.g. "Lunes 05/03/2018".
        holder.txtDia.setVisibility(m.getDateState() == 1 ? View.VISIBLE : View.GONE);
        // The text is set even when hidden. Only the first character is upper-cased, so fecha
        // needs at least one character or substring throws.
        holder.txtDia.setText(m.getFecha().substring(0, 1).toUpperCase() + m.getFecha().substring(1));

        // 3: message of the system user; 4: someone left the room (the text follows the nick).
        if (m.getDateState() == 3 || m.getDateState() == 4) {
            // A notice replaces the whole bubble, and the return skips author, text and photo
            // handling.
            holder.messageBox.setVisibility(View.GONE);
            holder.txtAviso.setVisibility(View.VISIBLE);
            holder.txtAviso.setText(m.getDateState() == 4 ? m.getNick() + m.getTexto() : m.getTexto());
            return;
        }
        // Reset here because a recycled holder may have shown a notice last.
        holder.txtAviso.setVisibility(View.GONE);
        holder.messageBox.setVisibility(View.VISIBLE);

        // Own messages are the ones whose author equals the user name loaded at start, and they
        // align to the end. If that name was never loaded, no message matches.
        boolean mine = m.getAutor().equals(MainActivity.user);
        ((LinearLayout) holder.itemView).setGravity(mine ? Gravity.END : Gravity.START);
        holder.txtNick.setText(mine ? holder.itemView.getContext().getString(R.string.me) : m.getNick());

        // The company's and the distributor's messages carry their avatar, or a white or black
        // bubble as in the rooms list; everyone else's nick goes in a bubble of their colour.
        boolean empresa = m.getAutor().equals(m.getEmpresa());
        // An author who is both company and distributor is treated as company, because empresa is
        // tested first below.
        boolean distribuidor = m.getAutor().equals(m.getDistribuidor());
        File avatar = new File(Constants.APATHAVATAR + m.getAutor() + ".png");
        // A company or distributor with no saved avatar file falls back to the nick bubble.
        if ((empresa || distribuidor) && avatar.exists()) {
            holder.txtNick.setVisibility(View.GONE);
            holder.imgAvatar.setVisibility(View.VISIBLE);
            // The file's modification time is part of the cache key, so a replaced avatar is
            // loaded again rather than served from Glide's cache.
            Glide.with(holder.imgAvatar.getContext()).load(avatar)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .signature(new StringSignature(String.valueOf(avatar.lastModified())))
                    .transform(new CircleTransform(holder.imgAvatar.getContext()))
                    .into(holder.imgAvatar);
        } else {
            holder.txtNick.setVisibility(View.VISIBLE);
            holder.imgAvatar.setVisibility(View.GONE);
            GradientDrawable bubble = new GradientDrawable();
            bubble.setCornerRadius(30);
            // For other authors, color is a hex value without '#'. A malformed value makes
            // parseColor throw.
            int color = empresa ? Color.WHITE : distribuidor ? Color.BLACK : Color.parseColor("#" + m.getColor());
            bubble.setColor(color);
            // The company's white bubble gets a black outline and black text. Every other bubble
            // has an outline in its own fill colour and white text.
            bubble.setStroke(1, empresa ? Color.BLACK : color);
            holder.txtNick.setBackground(bubble);
            holder.txtNick.setTextColor(empresa ? Color.BLACK : Color.WHITE);
        }

        // Line breaks arrive as a backslash followed by n and are turned into real ones. texto
        // must not be null.
        holder.txtTexto.setText(m.getTexto().replace("\\n", "\n"));
        // Photo-only messages hide the empty text view.
        holder.txtTexto.setVisibility("".equals(m.getTexto()) ? View.GONE : View.VISIBLE);

        // An empty pathFoto means no photo. Otherwise the file is read from the local chat folder
        // and cached by its modification time, like the avatar.
        if ("".equals(m.getPathFoto())) {
            holder.imgFoto.setVisibility(View.GONE);
        } else {
            File foto = new File(Constants.APATHCHAT + m.getPathFoto());
            holder.imgFoto.setVisibility(View.VISIBLE);
            Glide.with(holder.imgFoto.getContext()).load(foto)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .signature(new StringSignature(String.valueOf(foto.lastModified())))
                    .into(holder.imgFoto);
        }
    }

    @Override
    public int getItemCount() {
        return datos.size();
    }
}
