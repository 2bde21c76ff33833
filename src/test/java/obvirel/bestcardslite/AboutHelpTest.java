/*
 * Checks the About and Help screens under Robolectric by reading their text views and clicking
 * their buttons, then taking each intent the activity started from its shadow. Each click is
 * followed by one getNextStartedActivity call, so every check reads the intent of the click just
 * made and no other.
 */
package obvirel.bestcardslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {
    @Test
    public void aboutShowsVersionAndOpensEachLink() {
        // The version line is the label resource followed directly by the version name, with no
        // space between them.
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        String label = about.getString(R.string.about_version_label);
        assertEquals(label + "1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        // The support button must start a mail intent: SENDTO with a bare mailto URI, the address
        // as the first entry of EXTRA_EMAIL, and the subject from resources.
        about.findViewById(R.id.about_support).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(about.getString(R.string.about_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(about.getString(R.string.about_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The button for more apps opens a VIEW intent whose link contains the word developer.
        about.findViewById(R.id.about_more).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("developer"));

        // The join button must open a link on the vk.com site.
        about.findViewById(R.id.vkontakte_join_button).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("https://vk.com/"));
    }

    @Test
    public void helpShowsTheGivenTextOrTheGeneralOne() {
        // The help text is passed as a string resource id under the help_intent_data key.
        Intent intent = new Intent().putExtra("help_intent_data", R.string.klondike_help);
        BaseHelpActivity help = Robolectric.buildActivity(BaseHelpActivity.class, intent).setup().get();
        assertEquals(help.getString(R.string.klondike_help), ((TextView) help.findViewById(R.id.help_textView)).getText().toString());

        // Started without that extra, the screen falls back to the general help string.
        help = Robolectric.setupActivity(BaseHelpActivity.class);
        assertEquals(help.getString(R.string.help), ((TextView) help.findViewById(R.id.help_textView)).getText().toString());
    }
}
