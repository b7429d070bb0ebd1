/*
 * ImageView whose performClick runs the normal click handling but always reports the click as
 * handled by returning true.
 */
package info.zenberex.fwe.buradomi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LoadingView extends ImageView {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        super.performClick();

        return true;
    }
}
