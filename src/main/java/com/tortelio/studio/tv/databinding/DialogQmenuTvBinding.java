/*
 * Binds the views of a dialog layout: an eyebrow, a title and a message as text, plus a primary
 * and a secondary button, all under a LinearLayout root. Both inflate overloads end in bind. bind
 * finds each child by id in a fixed order and builds the instance only when all five exist;
 * otherwise it throws at once with the missing id's name.
 */
package com.tortelio.studio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortelio.studio.tv.R;

public final class DialogQmenuTvBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView dialogEyebrow;

    public final TextView dialogMessage;

    public final Button dialogPrimary;

    public final Button dialogSecondary;

    public final TextView dialogTitle;

    private DialogQmenuTvBinding(LinearLayout rootView, TextView dialogEyebrow, TextView dialogMessage,
            Button dialogPrimary, Button dialogSecondary, TextView dialogTitle) {
        this.rootView = rootView;
        this.dialogEyebrow = dialogEyebrow;
        this.dialogMessage = dialogMessage;
        this.dialogPrimary = dialogPrimary;
        this.dialogSecondary = dialogSecondary;
        this.dialogTitle = dialogTitle;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * A null parent and false mean the root is inflated on its own and attached nowhere, which
     * leaves attaching it to the caller.
     */
    public static DialogQmenuTvBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation never attaches, so a non-null parent only supplies layout params for the root.
     * When attachToParent is true, addView attaches it before binding, and the parent must then be
     * non-null.
     */
    public static DialogQmenuTvBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_qmenu_tv, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogQmenuTvBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.dialogEyebrow;
            TextView dialogEyebrow = ViewBindings.findChildViewById(rootView, id);
            if (dialogEyebrow == null) {
                break missingId;
            }

            id = R.id.dialogMessage;
            TextView dialogMessage = ViewBindings.findChildViewById(rootView, id);
            if (dialogMessage == null) {
                break missingId;
            }

            id = R.id.dialogPrimary;
            Button dialogPrimary = ViewBindings.findChildViewById(rootView, id);
            if (dialogPrimary == null) {
                break missingId;
            }

            id = R.id.dialogSecondary;
            Button dialogSecondary = ViewBindings.findChildViewById(rootView, id);
            if (dialogSecondary == null) {
                break missingId;
            }

            id = R.id.dialogTitle;
            TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
            if (dialogTitle == null) {
                break missingId;
            }

            // The cast needs the layout root to be a LinearLayout. It is reached only after all
            // five lookups pass, so a wrong root gives ClassCastException.
            return new DialogQmenuTvBinding((LinearLayout) rootView, dialogEyebrow, dialogMessage, dialogPrimary,
                    dialogSecondary, dialogTitle);
        }
        // Only a break gets here. id names the first missing view: with dialogPrimary and
        // dialogTitle both absent, the message names dialogPrimary.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
