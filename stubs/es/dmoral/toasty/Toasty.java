/*
 * Stand-in for Toasty (com.github.GrenderG:Toasty, not served here): only the called member,
 * custom(), which builds a toast showing the message in the text colour beside the icon, both on a
 * background of the tint colour (as the app calls it: with the icon, tinted).
 */
package es.dmoral.toasty;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public final class Toasty {
    private Toasty() {}

    public static Toast custom(Context context, CharSequence message, Drawable icon, int tintColor, int textColor,
            int duration, boolean withIcon, boolean shouldTint) {
        Toast toast = Toast.makeText(context, message, duration);
        LinearLayout layout = new LinearLayout(context);
        if (shouldTint) {
            layout.setBackgroundColor(tintColor);
        }
        if (withIcon) {
            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(icon);
            layout.addView(iconView);
        }
        TextView textView = new TextView(context);
        textView.setText(message);
        textView.setTextColor(textColor);
        layout.addView(textView);
        toast.setView(layout);
        return toast;
    }
}
