// Stand-in for the support library's ViewConfigurationCompat: the framework ViewConfiguration call.
package android.support.v4.view;

import android.view.ViewConfiguration;

public final class ViewConfigurationCompat {

    public static int getScaledPagingTouchSlop(ViewConfiguration config) {
        return config.getScaledPagingTouchSlop();
    }
}
