/*
 * Displays a single image file from disk, whose path arrives in the launching intent's "imagen"
 * extra, and offers a back button that just finishes the activity. Glide decodes the file into the
 * image view. A share button is wired only when the "tipoImagen" extra equals "ticket"; for any
 * other value it is hidden.
 */
package app.bramenex.bramenex.photos;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.bramenex.bramenex.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;

public class ShowImages extends Activity {
    ImageView showImage;
    Button backButton;
    ImageButton shareButton;
    String imagen;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.show_images);

        // Both extras are read without checks, so the launching intent must carry "imagen" and
        // "tipoImagen" as strings.
        Bundle extras = getIntent().getExtras();
        imagen = extras.getString("imagen");

        showImage = findViewById(R.id.imagen);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Glide keys its disk-cached decoded result on the path plus the file's modification time,
        // so rewriting the file under the same name gives a new key instead of the cached picture.
        Glide
                .with(this)
                .load(new File(imagen))
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .signature(new StringSignature(String.valueOf(new File(imagen).lastModified()))) // Para que cada vez refresque porque en la miniatura mantiene el nombre.
                .into(showImage);

        shareButton = findViewById(R.id.shareButton);
        if (extras.getString("tipoImagen").equals("ticket")) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    // The share goes out as a file URI on the same path, declared as JPEG.
                    Uri photoURI = Uri.fromFile(new File(imagen));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                    ShowImages.this.startActivity(Intent.createChooser(shareIntent, "Compartir")); //Titulo del selector

                }
            });
        } else
            shareButton.setVisibility(View.GONE);
    }

    public void onBackPressed() {
        this.finish();
    }

}
