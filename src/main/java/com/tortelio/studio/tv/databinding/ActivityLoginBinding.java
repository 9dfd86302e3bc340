/*
 * Binds the views of the login layout so callers reach them as typed fields instead of repeated
 * findViewById calls. Both inflate overloads end in bind. bind looks up the email and password
 * fields, the error text, the login button and the progress bar under the root. Because the
 * constructor is private, every instance comes from a bind call in which all five views were
 * found.
 */
package com.tortelio.studio.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tortelio.studio.tv.R;

public final class ActivityLoginBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final EditText email;

    public final TextView error;

    public final Button loginButton;

    public final EditText password;

    public final ProgressBar progress;

    private ActivityLoginBinding(LinearLayout rootView, EditText email, TextView error, Button loginButton,
            EditText password, ProgressBar progress) {
        this.rootView = rootView;
        this.email = email;
        this.error = error;
        this.loginButton = loginButton;
        this.password = password;
        this.progress = progress;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * A null parent and false mean the root is inflated on its own, gets no layout params from a
     * parent and is attached to nothing.
     */
    public static ActivityLoginBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is always told not to attach, so a non-null parent only supplies layout params
     * for the root. When attaching is asked for, addView does it before binding. attachToParent
     * true needs a non-null parent, since addView is called on it.
     */
    public static ActivityLoginBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityLoginBinding bind(View rootView) {
        // Each lookup records its id so a missing view can be reported by name.
        int id;
        missingId: {
            id = R.id.email;
            EditText email = ViewBindings.findChildViewById(rootView, id);
            if (email == null) {
                break missingId;
            }

            id = R.id.error;
            TextView error = ViewBindings.findChildViewById(rootView, id);
            if (error == null) {
                break missingId;
            }

            id = R.id.loginButton;
            Button loginButton = ViewBindings.findChildViewById(rootView, id);
            if (loginButton == null) {
                break missingId;
            }

            id = R.id.password;
            EditText password = ViewBindings.findChildViewById(rootView, id);
            if (password == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            // The cast needs the layout root to be a LinearLayout. It runs only after all five
            // lookups succeed, so a wrong root type shows up as ClassCastException, not as a
            // missing id.
            return new ActivityLoginBinding((LinearLayout) rootView, email, error, loginButton, password, progress);
        }
        // Reached only through a break, with id holding the first absent view in lookup order. For
        // example, if email and password are both missing, only the email id is named.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
