package com.taltatia.mortar;

import android.app.Dialog;
import android.util.SparseArray;

/**
 * Dialogs registered by id; MortarGameActivity.onCreateDialog shows them for ids it does not
 * build itself.
 */
public class MortarDialog
{
    public static final SparseArray<Dialog> sDialogs = new SparseArray<>();
}
