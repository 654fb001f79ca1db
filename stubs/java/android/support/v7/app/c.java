/*
 * Stand-in for the Android support library's AlertDialog (under the short name the app's code
 * uses); its nested a_2 is the dialog builder, handing every call to the framework
 * android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {
    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Title from a string resource. */
        public a_2 a(int titleRes) {
            builder.setTitle(titleRes);
            return this;
        }

        /** Custom content view. */
        public a_2 a(View view) {
            builder.setView(view);
            return this;
        }

        /** Message text. */
        public a_2 b(String message) {
            builder.setMessage(message);
            return this;
        }

        /** Positive button, labelled OK. */
        public a_2 a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Negative button, labelled Cancel. */
        public a_2 b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a_2 a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog without showing it. */
        public AlertDialog c() {
            return builder.create();
        }
    }
}
