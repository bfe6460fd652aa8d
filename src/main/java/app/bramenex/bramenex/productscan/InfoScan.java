package app.bramenex.bramenex.productscan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.bramenex.bramenex.R;

/**
 * Help screen opened from "queCodigo": says what code to scan; its button or back returns to the
 * camera.
 */
public class InfoScan extends Activity {

    protected int texto() {
        return R.string.info_scan_texto;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_codigo);
        ((TextView) findViewById(R.id.infoTexto)).setText(texto());
        findViewById(R.id.infoVolver).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }
}
