/*
 * Walks a view tree depth-first, clearing every background and image-view drawable, then detaching
 * each group's children so the tree stops holding them.
 */
package kr.co.briderix.iconix3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Lets a destroyed screen's images go: drops the backgrounds and images of a view tree and the
 * children of its view groups.
 */
public class RecycleUtils {
	public static void recursiveRecycle(View root) {
		root.setBackground(null);
		if (root instanceof ImageView)
			((ImageView)root).setImageDrawable(null);
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)root;
			for (int i = 0; i < group.getChildCount(); i++)
				recursiveRecycle(group.getChildAt(i));
			// Children are removed only after all have been visited, because removing inside the
			// loop would shift the indices and skip views.
			group.removeAllViews();
		}
	}
}
