/*
 * Shows the app version, and after five taps on the developer credit stores RESTRICTED_MODE as
 * true in the app preferences and confirms with a toast.
 */
package br.com.lanbero.qfome.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanbero.qfome.R;
import br.com.lanbero.qfome.util.Util;

public class AboutActivity extends BaseActivity {

    /**
     * Taps left before the flag is written; this lives only as long as this activity instance, so
     * a recreated screen starts again at five.
     */
    private int countModeDev = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().hide();
        tintPurpleStatusBar();

        ((TextView) findViewById(R.id.version_app)).setText("Versão " + Util.getAppVersion());

        findViewById(R.id.developed_by).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countModeDev--;
                // Equality fires only on the fifth tap; later taps drive the count negative and
                // write nothing again.
                if (countModeDev == 0) {
                    SharedPreferences.Editor edit = Util.getPreferences(getApplicationContext()).edit();
                    edit.putBoolean("RESTRICTED_MODE", true);
                    edit.apply();
                    Toast.makeText(getApplicationContext(), "Modo restrito ativado", Toast.LENGTH_LONG).show();
                }
            }
        });

    }
}
