/*
 * Activity base class whose onSearchRequested returns false, turning off search.
 */
package kr.co.briderix.iconix3;

import android.app.Activity;

public class NoSearchActivity extends Activity {
	   @Override
		public boolean onSearchRequested()
		{
	        return false;
	    }
}
