/*
 * Holds one settings row whose public fields Gson fills by name. getTitle and getSummary return
 * the stored texts as they are.
 */
package interactive;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/** One configured settings row: title, summary, icon (a drawable's name) and the link it opens. */
public class SettingItem {
    public String title;
    public String summary;
    public String icon;
    public String url;

    public CharSequence getTitle(Context context) {
        return title;
    }

    public CharSequence getSummary(Context context) {
        return summary;
    }

    /** The app's drawable of that name, or null. */
    public Drawable getIcon(Context context) {
        // getIdentifier returns 0 when no drawable of that name exists in the app's package, so an
        // unknown or absent name gives null instead of throwing.
        int id = icon == null ? 0 : context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        return id == 0 ? null : context.getDrawable(id);
    }

    public void open(Context context) {
        // Opens the link with a view intent, handled by whichever app takes the URL's scheme.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
