// Stand-in for the support library's notification compat builder, kept under the obfuscated names
// that the app calls; each member hands on to the framework's Notification.Builder.
package android.a.a.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class c {

    /** Builder: hands each call on to Notification.Builder. */
    public static class d {
        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Small icon. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Content title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Big-text style. */
        public d a(c_2 style) {
            builder.setStyle(style.style);
            return this;
        }

        /** Action button. */
        public d a(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        /** Content intent. */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }

        /** Accent colour. */
        public d b(int argb) {
            builder.setColor(argb);
            return this;
        }

        /** Content text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Priority. */
        public d c(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Ticker text. */
        public d c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }
    }

    /** Big-text style: hands on to Notification.BigTextStyle. */
    public static class c_2 {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public c_2 a(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }
}
