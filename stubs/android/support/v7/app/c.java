package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's alert dialog under its shrunk name "c", with its builder
 * "c.a", which no published artifact holds. It keeps the members the app calls and builds the
 * dialog with the real {@link AlertDialog.Builder}.
 */
public class c extends AlertDialog {
    private c(Context context) {
        super(context);
    }

    /**
     * The builder's parameters that the app sets directly.
     */
    public static class Params {
        /** The context the dialog is built in. */
        public final Context a;
        /** The title. */
        public CharSequence f;
        /** The negative button's text; no negative button when null. */
        public CharSequence l;
        /** The negative button's listener. */
        public DialogInterface.OnClickListener n;

        Params(Context context) {
            a = context;
        }
    }

    /**
     * The builder.
     */
    public static class a {
        public final Params a;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            a = new Params(context);
        }

        /** Sets the content view. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** Adds the OK button with this listener. */
        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Sets the cancel listener. */
        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            Params p = this.a;
            AlertDialog.Builder builder = new AlertDialog.Builder(p.a);
            if (p.f != null) {
                builder.setTitle(p.f);
            }
            if (message != null) {
                builder.setMessage(message);
            }
            if (view != null) {
                builder.setView(view);
            }
            if (positiveListener != null) {
                builder.setPositiveButton(android.R.string.ok, positiveListener);
            }
            if (p.l != null) {
                builder.setNegativeButton(p.l, p.n);
            }
            if (cancelListener != null) {
                builder.setOnCancelListener(cancelListener);
            }
            return builder.create();
        }
    }
}
