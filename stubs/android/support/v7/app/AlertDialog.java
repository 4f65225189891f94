/*
 * Stand-in for the Android Support Library's AppCompat AlertDialog: its builder takes both the real member
 * names the stations call and the obfuscated ones (see c).
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends c {
    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends c.a<Builder> {
        public Builder(Context context) {
            super(context);
        }

        public Builder setMessage(CharSequence message) {
            return b(message);
        }

        public Builder setView(View view) {
            return a(view);
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            return a(listener);
        }

        public AlertDialog create() {
            return apply(new AlertDialog(context));
        }

        @Override
        public AlertDialog b() {
            return create();
        }
    }
}
