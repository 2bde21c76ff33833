package app.cards;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import obvirel.bestcardslite.AboutActivity;
import obvirel.bestcardslite.R;

/**
 * Click router for the About screen. Hosts three actions:
 * <ul>
 *   <li>0 -- open a mail app addressed to the developer.</li>
 *   <li>1 -- open the developer's Google Play listing.</li>
 *   <li>any other -- open the developer's VK page.</li>
 * </ul>
 */
public final class AboutClickListener implements View.OnClickListener {
    /** Routing code passed to the constructor. */
    public final int action;
    /** Owning About activity (for context-bound intent launches). */
    public final AboutActivity activity;

    /**
     * Builds a click router for the given About screen and action code.
     *
     * @param activity about screen reference
     * @param action   routing code
     */
    public AboutClickListener(AboutActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * Routes the click by {@link #action}: mail intent, Google Play, or VK.
     *
     * @param v the tapped view (not used)
     */
    @Override
    public void onClick(View v) {
        // Any code other than 0 or 1, negatives included, opens the VK page.
        switch (action) {
            case 0:
                emailDeveloper();
                break;
            case 1:
                showMoreVersions();
                break;
            default:
                visitVkProfile();
                break;
        }
    }

    /**
     * Launches a mail app via {@code ACTION_SENDTO} with the developer's
     * address and the localized subject pre-filled. No-op if no mail app
     * can handle the intent.
     */
    private void emailDeveloper() {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // A bare mailto: URI limits ACTION_SENDTO to mail apps. The recipient goes in
            // EXTRA_EMAIL, which has to be a String array.
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { activity.getString(R.string.about_email) });
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.about_subject));
            // If no installed app handles the intent, ActivityNotFoundException is caught below.
            // The click then does nothing beyond printing the stack trace.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /** Opens the developer's Google Play listing. */
    private void showMoreVersions() {
        try {
            // A missing handler for the https link is caught, just as for the mail intent.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                   Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /** Opens the developer's VK page. */
    private void visitVkProfile() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                   Uri.parse("https://vk.com/example_developer")));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
