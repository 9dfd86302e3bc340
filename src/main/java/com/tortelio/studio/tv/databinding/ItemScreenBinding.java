package com.tortelio.studio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortelio.studio.tv.R;

/**
 * Binding for one screen card of the screen choice. The root has no id; it is the card itself.
 */
public final class ItemScreenBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final TextView orientationBadge;

    public final TextView previewPlaceholder;

    public final TextView screenName;

    public final ImageView screenPreview;

    public final TextView status;

    private ItemScreenBinding(FrameLayout rootView, TextView orientationBadge, TextView previewPlaceholder,
            TextView screenName, ImageView screenPreview, TextView status) {
        this.rootView = rootView;
        this.orientationBadge = orientationBadge;
        this.previewPlaceholder = previewPlaceholder;
        this.screenName = screenName;
        this.screenPreview = screenPreview;
        this.status = status;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ItemScreenBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemScreenBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_screen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemScreenBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.orientationBadge;
            TextView orientationBadge = ViewBindings.findChildViewById(rootView, id);
            if (orientationBadge == null) {
                break missingId;
            }

            id = R.id.previewPlaceholder;
            TextView previewPlaceholder = ViewBindings.findChildViewById(rootView, id);
            if (previewPlaceholder == null) {
                break missingId;
            }

            id = R.id.screenName;
            TextView screenName = ViewBindings.findChildViewById(rootView, id);
            if (screenName == null) {
                break missingId;
            }

            id = R.id.screenPreview;
            ImageView screenPreview = ViewBindings.findChildViewById(rootView, id);
            if (screenPreview == null) {
                break missingId;
            }

            id = R.id.status;
            TextView status = ViewBindings.findChildViewById(rootView, id);
            if (status == null) {
                break missingId;
            }

            return new ItemScreenBinding((FrameLayout) rootView, orientationBadge, previewPlaceholder, screenName,
                    screenPreview, status);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
