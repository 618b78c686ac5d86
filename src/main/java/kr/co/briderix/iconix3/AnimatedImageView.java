/*
 * Only setImageResource starts the animation; an image set through setImageDrawable or
 * setImageBitmap is left as it is.
 */
package kr.co.briderix.iconix3;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image, when it is an animation-list, runs as soon as it is set; the frames
 * advance while the view is shown.
 */
public class AnimatedImageView extends ImageView {
	public AnimatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		// getDrawable returns what super just loaded from resId, and anything other than an
		// animation-list is shown unchanged.
		Drawable drawable = getDrawable();
		if (drawable instanceof AnimationDrawable)
			((AnimationDrawable)drawable).start();
	}
}
