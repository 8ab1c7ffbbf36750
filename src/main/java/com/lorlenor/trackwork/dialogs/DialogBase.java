/*
 * Gives every dialog of the app the same look: DialogFragment subclasses get a title-less style in
 * onCreate and are resized in onStart, while plain AlertDialogs get the same sizing through the
 * static setDialog. Both paths end in setWidth.
 */
package com.lorlenor.trackwork.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs. The dialogs draw their own title row, so the window gets no title,
 * and every dialog, including the custom-view AlertDialogs passed to setDialog, takes the same
 * width.
 */
public class DialogBase extends DialogFragment {
    // Part of the screen width a dialog takes
    private static final float WIDTH_RATIO = 0.9f;

    /**
     * Sizes an AlertDialog with a custom view. Call it right after show(), when the window exists.
     */
    public static void setDialog(AlertDialog dialog) {
        setWidth(dialog);
    }

    private static void setWidth(Dialog dialog) {
        Window window = dialog.getWindow();
        DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
        // Width is the screen width times WIDTH_RATIO, cut to an int, e.g. 1080 px gives 972 and
        // 1081 px gives 972 (972.9 truncated); height follows the content.
        window.setLayout((int) (metrics.widthPixels * WIDTH_RATIO), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the activity theme's dialog theme
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment does not show as a dialog, and then no window exists
        // to resize.
        if (getDialog() != null) setWidth(getDialog());
    }
}
