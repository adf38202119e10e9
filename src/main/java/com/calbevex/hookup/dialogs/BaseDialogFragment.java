package com.calbevex.hookup.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog without a title whose content is the layout in layout_res. Subclasses set layout_res,
 * call super.onCreateView and then look their views up in root.
 */
public class BaseDialogFragment extends DialogFragment {
    protected int layout_res = -1;
    protected View root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layout_res != -1) {
            root = inflater.inflate(layout_res, container, false);
        }
        return root;
    }
}
