/*
 * Empty subclass of BaseDialogFragment that adds nothing of its own.
 */
package com.calbevex.hookup.dialogs;

public class SelectDialog extends BaseDialogFragment {
}
