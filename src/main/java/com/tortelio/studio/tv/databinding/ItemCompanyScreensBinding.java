/*
 * Binds the views of one list item layout: a title, a count text, a logo image and a nested
 * RecyclerView under a LinearLayout root. Both inflate overloads end in bind. bind looks up the
 * four children in a fixed order and throws naming the first one absent, so an instance always
 * holds all four views.
 */
package com.tortelio.studio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortelio.studio.tv.R;

public final class ItemCompanyScreensBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView companyCount;

    public final ImageView companyLogo;

    public final RecyclerView companyScreenList;

    public final TextView companyTitle;

    private ItemCompanyScreensBinding(LinearLayout rootView, TextView companyCount, ImageView companyLogo,
            RecyclerView companyScreenList, TextView companyTitle) {
        this.rootView = rootView;
        this.companyCount = companyCount;
        this.companyLogo = companyLogo;
        this.companyScreenList = companyScreenList;
        this.companyTitle = companyTitle;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemCompanyScreensBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is never told to attach, so a non-null parent only shapes the root's layout
     * params. When attachToParent is true, addView attaches the root before binding, and a null
     * parent then fails at addView.
     */
    public static ItemCompanyScreensBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_company_screens, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemCompanyScreensBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.companyCount;
            TextView companyCount = ViewBindings.findChildViewById(rootView, id);
            if (companyCount == null) {
                break missingId;
            }

            id = R.id.companyLogo;
            ImageView companyLogo = ViewBindings.findChildViewById(rootView, id);
            if (companyLogo == null) {
                break missingId;
            }

            id = R.id.companyScreenList;
            RecyclerView companyScreenList = ViewBindings.findChildViewById(rootView, id);
            if (companyScreenList == null) {
                break missingId;
            }

            id = R.id.companyTitle;
            TextView companyTitle = ViewBindings.findChildViewById(rootView, id);
            if (companyTitle == null) {
                break missingId;
            }

            // The cast needs the layout root to be a LinearLayout. It runs only after every lookup
            // succeeds.
            return new ItemCompanyScreensBinding((LinearLayout) rootView, companyCount, companyLogo, companyScreenList,
                    companyTitle);
        }
        // Only a break reaches this. id holds the first absent view, so if companyLogo and
        // companyTitle are both missing, only companyLogo is reported.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
