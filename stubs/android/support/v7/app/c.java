/*
 * Stand-in for the obfuscated appcompat alert dialog (android.support.v7.app.c and its builder
 * c.a), which no served package holds under this name. The builder makes a framework
 * android.app.AlertDialog with the members the app calls.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * Sets the message.
         */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * Sets the content view.
         */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /**
         * Sets the positive button and its listener.
         */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /**
         * Sets the negative button and its listener.
         */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /**
         * Returns the builder unchanged.
         */
        public a a() {
            return this;
        }

        /**
         * Creates the dialog.
         */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
