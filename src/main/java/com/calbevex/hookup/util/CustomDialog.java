/*
 * AlertDialog whose window background is made transparent, so only the dialog's own content view
 * draws a visible background.
 */
package com.calbevex.hookup.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

public class CustomDialog extends AlertDialog {

        public CustomDialog(Context context) {
            super(context);

            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
