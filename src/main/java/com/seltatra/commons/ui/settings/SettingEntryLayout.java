/*
 * Horizontal settings row built in code. A vertical column with the title over the summary fills
 * the width, and subclasses append their own views after it, so those views sit at the right end.
 * The constructor reads android:title and android:summary from the XML attributes, and setEnabled
 * passes the state down to both texts.
 */
package com.seltatra.commons.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A settings row: a title and a summary, first set from the layout's android:title and android:summary. */
public class SettingEntryLayout extends LinearLayout {
    public final TextView title;
    public final TextView summary;

    public SettingEntryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        // Converts 16dp to pixels, for example 32 at density 2.0; the vertical padding is half of
        // that, 16.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 2, pad, pad / 2);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        title = new TextView(context);
        title.setTextSize(16);
        summary = new TextView(context);
        texts.addView(title);
        texts.addView(summary);
        // Width 0 with weight 1 gives the text column all the space left after the other children.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title, android.R.attr.summary});
        // Indexes 0 and 1 follow the order of the attribute array. An absent attribute gives null,
        // which leaves the text empty and hides the summary.
        setTitle(a.getText(0));
        setSummary(a.getText(1));
        // Recycling returns the array to the framework's pool, so it must not be read afterwards.
        a.recycle();
    }

    public CharSequence getTitle() {
        return title.getText();
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public CharSequence getSummary() {
        return summary.getText();
    }

    /** An empty summary is hidden. */
    public void setSummary(CharSequence text) {
        summary.setText(text);
        summary.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setSummarySelectable(boolean selectable) {
        summary.setTextIsSelectable(selectable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Child views do not follow the parent's enabled state by themselves, so each text is set
        // here to show the disabled look.
        title.setEnabled(enabled);
        summary.setEnabled(enabled);
    }
}
