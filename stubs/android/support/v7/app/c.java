/*
 * Stand-in for the Android Support Library's AppCompat AlertDialog under its obfuscated name, over the
 * framework's AlertDialog. Its builder a: b(message), a(positive listener), b(negative listener),
 * a(cancel listener), a(view), a() (cancelable) and b() (create).
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {
    protected c(Context context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    public static class a<B extends a<B>> {
        protected final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener, negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable;

        public a(Context context) {
            this.context = context;
        }

        public B a() {
            cancelable = true;
            return (B) this;
        }

        public B b(CharSequence message) {
            this.message = message;
            return (B) this;
        }

        public B a(View view) {
            this.view = view;
            return (B) this;
        }

        public B a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return (B) this;
        }

        public B b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return (B) this;
        }

        public B a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return (B) this;
        }

        public c b() {
            return apply(new c(context));
        }

        protected <D extends c> D apply(D dialog) {
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            if (cancelable) {
                dialog.setCancelable(true);
            }
            return dialog;
        }
    }
}
