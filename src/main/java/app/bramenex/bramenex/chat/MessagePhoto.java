package app.bramenex.bramenex.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.bramenex.bramenex.R;
import app.bramenex.bramenex.uploads.Upload;
import app.bramenex.bramenex.vars.Constants;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Takes a picture with the camera (or uses the one MessagesList saved as "IMG" + timeStamp +
 * ".jpg"), lets the user write a caption and, on send, uploads it to the server's chat folder
 * under a new name. The result gives that name as urlP and the caption as textP; back or a
 * cancelled picture ends without a result.
 */
public class MessagePhoto extends Activity {
    static final int CAMERA = 1;
    File picture;
    ImageView photo;
    EditText textPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_photo);
        photo = findViewById(R.id.photo);
        textPhoto = findViewById(R.id.textPhoto);

        String timeStamp = getIntent().getStringExtra("timeStamp");
        if (timeStamp != null) {
            picture = new File(Constants.APATHCHAT + "IMG" + timeStamp + ".jpg");
            showPicture();
        } else {
            timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            picture = new File(Constants.APATHCHAT + "IMG" + timeStamp + ".jpg");
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(getApplicationContext(), "com.scanlibrary.provider", picture);
            } else {
                fileUri = Uri.fromFile(picture);
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, CAMERA);
        }

        findViewById(R.id.sendPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored name must be new for every picture: everyone in the room downloads it
                // by that name.
                String name = UUID.randomUUID() + ".jpg";
                File stored = new File(Constants.APATHCHAT + name);
                picture.renameTo(stored);
                picture = stored;
                if (new Upload(Constants.CHAT).uploadVideo(stored.getAbsolutePath(), MessagePhoto.this) != null) {
                    Intent result = new Intent();
                    result.putExtra("urlP", name);
                    result.putExtra("textP", textPhoto.getText().toString());
                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    Toast.makeText(MessagePhoto.this, R.string.message_photo_failed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA) {
            if (resultCode == RESULT_OK) {
                showPicture();
            } else {
                finish();
            }
        }
    }

    private void showPicture() {
        Glide.with(this).load(picture).diskCacheStrategy(DiskCacheStrategy.NONE).into(photo);
    }
}
