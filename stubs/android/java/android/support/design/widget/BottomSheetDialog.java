// Stand-in for the design support library's BottomSheetDialog: a plain framework Dialog.
package android.support.design.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * Shows as a plain dialog, unlike the library's, which slides up as a bottom sheet.
 */
public class BottomSheetDialog extends Dialog {
    public BottomSheetDialog(Context context) {
        super(context);
    }
}
