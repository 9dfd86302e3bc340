/*
 * Binds the views of the screen-selection layout: a header logo and profile, search and update
 * buttons, an update badge, a hero area with image, title, body and two dots, a message with a
 * retry button, and the screen RecyclerView. Both inflate overloads end in bind, which checks
 * fourteen child ids in alphabetical order and stops at the first one absent. The private
 * constructor means an instance only exists when every view was found. The root FrameLayout is
 * returned by getRoot and is not bound to a field of its own.
 */
package com.tortelio.studio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortelio.studio.tv.R;

public final class ActivityScreenSelectionBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final ImageView headerQmenuLogo;

    public final TextView heroBody;

    public final FrameLayout heroContainer;

    /**
     * Typed as plain View, like heroDotTwo and updateBadge. The layout may use any view class for
     * these, and callers get only View methods unless they cast.
     */
    public final View heroDotOne;

    public final View heroDotTwo;

    public final ImageView heroImage;

    public final TextView heroTitle;

    public final TextView message;

    public final ImageButton profileButton;

    public final Button retryButton;

    /**
     * Bound only as a RecyclerView. Its adapter and layout manager are not set here and are left
     * to the caller.
     */
    public final RecyclerView screenList;

    public final ImageButton searchButton;

    public final View updateBadge;

    public final ImageButton updateButton;

    private ActivityScreenSelectionBinding(FrameLayout rootView, ImageView headerQmenuLogo, TextView heroBody,
            FrameLayout heroContainer, View heroDotOne, View heroDotTwo, ImageView heroImage, TextView heroTitle,
            TextView message, ImageButton profileButton, Button retryButton, RecyclerView screenList,
            ImageButton searchButton, View updateBadge, ImageButton updateButton) {
        this.rootView = rootView;
        this.headerQmenuLogo = headerQmenuLogo;
        this.heroBody = heroBody;
        this.heroContainer = heroContainer;
        this.heroDotOne = heroDotOne;
        this.heroDotTwo = heroDotTwo;
        this.heroImage = heroImage;
        this.heroTitle = heroTitle;
        this.message = message;
        this.profileButton = profileButton;
        this.retryButton = retryButton;
        this.screenList = screenList;
        this.searchButton = searchButton;
        this.updateBadge = updateBadge;
        this.updateButton = updateButton;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * A null parent and false inflate the root on its own, with no parent layout params and no
     * attachment.
     */
    public static ActivityScreenSelectionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater never attaches, so a parent only shapes the root's layout params. When
     * attachToParent is true, addView attaches the root before binding, and the parent must then
     * be non-null.
     */
    public static ActivityScreenSelectionBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_screen_selection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityScreenSelectionBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.headerQmenuLogo;
            ImageView headerQmenuLogo = ViewBindings.findChildViewById(rootView, id);
            if (headerQmenuLogo == null) {
                break missingId;
            }

            id = R.id.heroBody;
            TextView heroBody = ViewBindings.findChildViewById(rootView, id);
            if (heroBody == null) {
                break missingId;
            }

            id = R.id.heroContainer;
            FrameLayout heroContainer = ViewBindings.findChildViewById(rootView, id);
            if (heroContainer == null) {
                break missingId;
            }

            id = R.id.heroDotOne;
            View heroDotOne = ViewBindings.findChildViewById(rootView, id);
            if (heroDotOne == null) {
                break missingId;
            }

            id = R.id.heroDotTwo;
            View heroDotTwo = ViewBindings.findChildViewById(rootView, id);
            if (heroDotTwo == null) {
                break missingId;
            }

            id = R.id.heroImage;
            ImageView heroImage = ViewBindings.findChildViewById(rootView, id);
            if (heroImage == null) {
                break missingId;
            }

            id = R.id.heroTitle;
            TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
            if (heroTitle == null) {
                break missingId;
            }

            id = R.id.message;
            TextView message = ViewBindings.findChildViewById(rootView, id);
            if (message == null) {
                break missingId;
            }

            id = R.id.profileButton;
            ImageButton profileButton = ViewBindings.findChildViewById(rootView, id);
            if (profileButton == null) {
                break missingId;
            }

            id = R.id.retryButton;
            Button retryButton = ViewBindings.findChildViewById(rootView, id);
            if (retryButton == null) {
                break missingId;
            }

            id = R.id.screenList;
            RecyclerView screenList = ViewBindings.findChildViewById(rootView, id);
            if (screenList == null) {
                break missingId;
            }

            id = R.id.searchButton;
            ImageButton searchButton = ViewBindings.findChildViewById(rootView, id);
            if (searchButton == null) {
                break missingId;
            }

            // The last three lookups, searchButton, updateBadge and updateButton, run only after
            // the eleven before them succeed. A layout missing an early id therefore never reports
            // these.
            id = R.id.updateBadge;
            View updateBadge = ViewBindings.findChildViewById(rootView, id);
            if (updateBadge == null) {
                break missingId;
            }

            id = R.id.updateButton;
            ImageButton updateButton = ViewBindings.findChildViewById(rootView, id);
            if (updateButton == null) {
                break missingId;
            }

            // The cast needs the layout root to be a FrameLayout. It runs after every lookup, so a
            // wrong root type gives ClassCastException, not a missing id message.
            return new ActivityScreenSelectionBinding((FrameLayout) rootView, headerQmenuLogo, heroBody, heroContainer,
                    heroDotOne, heroDotTwo, heroImage, heroTitle, message, profileButton, retryButton, screenList,
                    searchButton, updateBadge, updateButton);
        }
        // Reached only through a break. id holds the first absent view in lookup order, so with
        // heroImage and screenList both absent, only heroImage is named.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
