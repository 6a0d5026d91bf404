/*
 * Stand-in for android-gif-drawable's GifImageView, whose decoder is Android-native code that
 * cannot load on this host: a plain ImageView, which shows a GIF's first frame.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
