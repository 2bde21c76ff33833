/*
 * Fills the about screen with the installed version name and wires three click targets to one
 * listener type, told apart by index 0, 1 and 2.
 */
package obvirel.bestcardslite;

import app.cards.AboutClickListener;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity {

    public static final int DEFAULT_INDEX = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity_layout);
        var textView = (TextView) findViewById(R.id.about_version);
        // If the package lookup fails, the stack trace is printed and the version text stays as
        // laid out.
        try {
            textView.append(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        textView = (TextView) findViewById(R.id.about_support);
        textView.setOnClickListener(new AboutClickListener(this, 0));
        textView = (TextView) findViewById(R.id.about_more);
        textView.setOnClickListener(new AboutClickListener(this, 1));
        ((Button) findViewById(R.id.vkontakte_join_button)).setOnClickListener(new AboutClickListener(this, 2));
    }
}
