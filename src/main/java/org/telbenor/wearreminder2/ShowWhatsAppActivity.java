/*
 * Shows the full WhatsApp text, passed in the intent extra
 * "org.telbenor.wearreminder2.WhatsAppText", in a padded layout.
 */
package org.telbenor.wearreminder2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShowWhatsAppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_whatsapp_layout);
        adjustInset();
        TextView whatsAppText = findViewById(R.id.whatsAppText);
        whatsAppText.setText(getIntent().getStringExtra("org.telbenor.wearreminder2.WhatsAppText"));
    }

    private void adjustInset() {
        boolean isRound = getResources().getConfiguration().isScreenRound();
        if(isRound)
        {
            android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            // The padding scales with screen width on round screens: a 400-pixel-wide screen gives
            // (int) 58.59, or 58 pixels on each side.
            int inset = (int)(screenWidth * 0.146467f);
            LinearLayout layout_content = findViewById(R.id.layout_content);
            layout_content.setPadding(inset, inset, inset, inset);
        }
    }
}
