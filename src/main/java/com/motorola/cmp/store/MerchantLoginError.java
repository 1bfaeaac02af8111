package com.motorola.cmp.store;

import android.content.Context;

import com.motorola.cmp.common.dialog.ErrorDialog;

/**
 * Displays an error message meant for errors during login to a shop.
 */
@Deprecated
public class MerchantLoginError extends ErrorDialog {
    
    /**
     * Only the message is set here; title, icon and buttons are whatever ErrorDialog provides.
     */
    public MerchantLoginError(Context context, String msg) {
        super(context);
        
        setMessage(msg);
    }
    
}
