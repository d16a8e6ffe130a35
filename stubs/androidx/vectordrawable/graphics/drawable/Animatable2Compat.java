// Stand-in for androidx.vectordrawable's Animatable2Compat, a type that Glide's GifDrawable names.
package androidx.vectordrawable.graphics.drawable;

import android.graphics.drawable.Animatable;

public interface Animatable2Compat extends Animatable {
}
