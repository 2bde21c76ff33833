/*
 * Shows one help text whose string resource id arrives in the help_intent_data extra, with
 * R.string.help used when the extra is absent.
 */
package obvirel.bestcardslite;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class BaseHelpActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_help_activity_layout);
        var textView = (TextView)findViewById(R.id.help_textView);
        textView.setText(getIntent().getIntExtra("help_intent_data", R.string.help));
    }
}
