/*
 * Stand-in for HtmlTextView, which no registry here serves: a TextView that shows HTML through
 * android.text.Html.
 */
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

public class HtmlTextView extends TextView {

    public HtmlTextView(Context context) {
        super(context);
    }

    public void setHtmlFromString(String html, Html.ImageGetter imageGetter) {
        // Links here cannot be tapped: HtmlTextView also sets a link movement method, and this
        // does not.
        setText(Html.fromHtml(html, imageGetter, null));
    }

    /** Leaves remote images out: the text shows without them. */
    public static class RemoteImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            return null;
        }
    }
}
