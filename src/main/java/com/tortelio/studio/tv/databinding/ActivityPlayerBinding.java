/*
 * Binds the views of the player layout: connection alert and loading overlays, an update-required
 * panel with its button and progress bar, a native video layer, a refresh hint, a retry countdown
 * and a WebView. Both inflate overloads end in bind. bind checks each child id in a fixed order
 * and stops at the first one absent, which makes a partly bound instance impossible. The root
 * FrameLayout is exposed both through getRoot and as the playerRoot field.
 */
package com.tortelio.studio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortelio.studio.tv.R;

public final class ActivityPlayerBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final LinearLayout connectionAlert;

    public final FrameLayout connectionLoading;

    public final TextView connectionMessage;

    public final TextView connectionTitle;

    public final FrameLayout nativeVideoLayer;

    /**
     * Same object as rootView, because the root of the layout carries this id. bind takes it by
     * cast rather than by lookup.
     */
    public final FrameLayout playerRoot;

    public final TextView refreshHint;

    public final TextView retryCountdown;

    public final Button updateNowButton;

    public final ProgressBar updateProgress;

    public final LinearLayout updateRequired;

    public final TextView updateRequiredMessage;

    public final WebView webView;

    private ActivityPlayerBinding(FrameLayout rootView, LinearLayout connectionAlert, FrameLayout connectionLoading,
            TextView connectionMessage, TextView connectionTitle, FrameLayout nativeVideoLayer,
            FrameLayout playerRoot, TextView refreshHint, TextView retryCountdown, Button updateNowButton,
            ProgressBar updateProgress, LinearLayout updateRequired, TextView updateRequiredMessage,
            WebView webView) {
        this.rootView = rootView;
        this.connectionAlert = connectionAlert;
        this.connectionLoading = connectionLoading;
        this.connectionMessage = connectionMessage;
        this.connectionTitle = connectionTitle;
        this.nativeVideoLayer = nativeVideoLayer;
        this.playerRoot = playerRoot;
        this.refreshHint = refreshHint;
        this.retryCountdown = retryCountdown;
        this.updateNowButton = updateNowButton;
        this.updateProgress = updateProgress;
        this.updateRequired = updateRequired;
        this.updateRequiredMessage = updateRequiredMessage;
        this.webView = webView;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * A null parent and false mean the root is inflated on its own, with no parent layout params,
     * and is attached to nothing.
     */
    public static ActivityPlayerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation never attaches, so a non-null parent only supplies layout params for the root.
     * When attachToParent is true, addView attaches it before binding, and the parent must then be
     * non-null.
     */
    public static ActivityPlayerBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Fails fast with the resource name of the first absent view, for example
     * "com.tortelio.studio.tv:id/webView". A layout edit that drops or renames an id then shows up at
     * inflation rather than as a later null dereference.
     */
    public static ActivityPlayerBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.connectionAlert;
            LinearLayout connectionAlert = ViewBindings.findChildViewById(rootView, id);
            if (connectionAlert == null) {
                break missingId;
            }

            id = R.id.connectionLoading;
            FrameLayout connectionLoading = ViewBindings.findChildViewById(rootView, id);
            if (connectionLoading == null) {
                break missingId;
            }

            id = R.id.connectionMessage;
            TextView connectionMessage = ViewBindings.findChildViewById(rootView, id);
            if (connectionMessage == null) {
                break missingId;
            }

            id = R.id.connectionTitle;
            TextView connectionTitle = ViewBindings.findChildViewById(rootView, id);
            if (connectionTitle == null) {
                break missingId;
            }

            id = R.id.nativeVideoLayer;
            FrameLayout nativeVideoLayer = ViewBindings.findChildViewById(rootView, id);
            if (nativeVideoLayer == null) {
                break missingId;
            }

            // ViewBindings.findChildViewById searches only below the root's children, so a lookup
            // could never return the root itself. The root is used directly instead. This step
            // sets no id. If the root is not a FrameLayout, the cast throws ClassCastException
            // before the remaining seven lookups run.
            FrameLayout playerRoot = (FrameLayout) rootView;

            id = R.id.refreshHint;
            TextView refreshHint = ViewBindings.findChildViewById(rootView, id);
            if (refreshHint == null) {
                break missingId;
            }

            id = R.id.retryCountdown;
            TextView retryCountdown = ViewBindings.findChildViewById(rootView, id);
            if (retryCountdown == null) {
                break missingId;
            }

            id = R.id.updateNowButton;
            Button updateNowButton = ViewBindings.findChildViewById(rootView, id);
            if (updateNowButton == null) {
                break missingId;
            }

            id = R.id.updateProgress;
            ProgressBar updateProgress = ViewBindings.findChildViewById(rootView, id);
            if (updateProgress == null) {
                break missingId;
            }

            id = R.id.updateRequired;
            LinearLayout updateRequired = ViewBindings.findChildViewById(rootView, id);
            if (updateRequired == null) {
                break missingId;
            }

            id = R.id.updateRequiredMessage;
            TextView updateRequiredMessage = ViewBindings.findChildViewById(rootView, id);
            if (updateRequiredMessage == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // rootView and playerRoot are passed the same object, so getRoot() and playerRoot can
            // be used interchangeably.
            return new ActivityPlayerBinding((FrameLayout) rootView, connectionAlert, connectionLoading,
                    connectionMessage, connectionTitle, nativeVideoLayer, playerRoot, refreshHint, retryCountdown,
                    updateNowButton, updateProgress, updateRequired, updateRequiredMessage, webView);
        }
        // id still holds the value that failed. For example, with refreshHint absent, the five
        // earlier lookups pass and the message names refreshHint even if webView is missing too.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
