/*
 * Turns incoming Firebase data messages into one generic, localized notification that opens
 * MainActivity. Each message must pass several gates: push enabled, notifications allowed, an
 * "eventId" of the expected form, route "notifications", and an id not already seen. Seen ids
 * persist in the shared "recent" preference, capped at 50. onNewToken saves tokens only while push
 * is enabled; unregister clears that "registration" key.
 */
package dev.belvario.workspace;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import unnamed.BigTextStyle;
import unnamed.Equality;
import unnamed.IncomingMessage;
import unnamed.Lists;
import unnamed.NotificationBuilder;
import unnamed.NotificationAccess;
import unnamed.NotificationChecks;
import unnamed.StringMap;
import unnamed.StringOps;

public final class PrevoziMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(IncomingMessage message) {
        // Drops the message when push is disabled in preferences or the user has turned
        // notifications off.
        if (!NativePushStore.isEnabled(this)
                || !NotificationChecks.areEnabled(new NotificationAccess(this).manager)) {
            return;
        }

        Map<String, String> data = message.data;
        // Without a prepared map, it builds one from the raw bundle. It keeps only String values
        // and drops keys that Firebase reserves (google.*, gcm.*, from, message_type,
        // collapse_key). It caches the result on the message so later reads reuse it.
        if (data == null) {
            BaseBundle rawData = message.rawData;
            StringMap filtered = new StringMap();
            for (String key : rawData.keySet()) {
                Object current = rawData.get(key);
                if (current instanceof String) {
                    String value = (String) current;

                    if (!key.startsWith("google.")
                            && !key.startsWith("gcm.")
                            && !key.equals("from")
                            && !key.equals("message_type")
                            && !key.equals("collapse_key")) {
                        filtered.put(key, value);
                    }
                }
            }
            message.data = filtered;
            data = filtered;
        }

        Map<String, String> map = new HashMap(data);
        // Messages without an eventId are dropped before any state is read or written.
        String id = map.get("eventId");
        if (id == null) {
            return;
        }

        SharedPreferences prefs = getSharedPreferences("belvario_native_push", Context.MODE_PRIVATE);
        // The "recent" value holds ids separated by "|"; empty segments, including those from an
        // empty string, are skipped.
        String stored = prefs.getString("recent", "");
        Iterable<String> parts = StringOps.splitByStrings(
                stored != null ? stored : "",
                new String[]{"|"});
        List ids = new ArrayList();
        for (String part : parts) {
            if (part.length() > 0) {
                ids.add(part);
            }
        }
        // Keep the 49 most recent event ids so the list stays at 50 after adding this one.
        int size = ids.size();
        List recent;
        // For example, 60 stored ids keep indexes 11 to 59, the last 49, while 30 ids are all
        // kept.
        if (49 >= size) {
            recent = Lists.copyOf(ids);
        } else {
            List tail = new ArrayList(49);
            for (int i = size - 49; i < size; i++) {
                tail.add(ids.get(i));
            }
            recent = tail;
        }

        boolean enabled = NativePushStore.isEnabled(this)
                && NotificationChecks.areEnabled(new NotificationAccess(this).manager);
        if (!enabled) {
            return;
        }
        String route = map.get("route");
        if (route == null) route = "";
        // Only the "notifications" route shows anything; other routes return without recording the
        // id.
        if (!route.equals("notifications")) {
            return;
        }

        Pattern pattern = Pattern.compile(
                "^(pv_notifications|pv_activity_alerts):[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$");
        // An id of the wrong form, or one already in the recent list, is a duplicate or invalid
        // delivery and stops here.
        if (!pattern.matcher(id).matches() || recent.contains(id)) {
            return;
        }

        // Records the id before posting, so a later redelivery of the same event is skipped even
        // if posting fails.
        prefs
                .edit()
                .putString(
                        "recent",
                        Lists.joinToString(
                                Lists.plus(recent, id),
                                "|",
                                null,
                                null,
                                null,
                                62))
                .apply();

        // Ensures the channel chosen below exists, because a notification on a missing channel is
        // not shown on API 26 and above.
        NativePushStore.createChannels(this);

        String lang = map.get("lang");
        String text;
        // The "de" and "en" values pick fixed texts; a missing or other lang value uses the
        // default text.
        if (Equality.areEqual(lang, "de")) {
            text = "Neue Aktivit\u00e4t in Ihrem Transport-\u004b\u006f\u006e\u0074\u006f. \u00d6ffnen Sie die App f\u00fcr Details.";
        } else if (Equality.areEqual(lang, "en")) {
            text = "New activity in your Transport account. Open the app for details.";
        } else {
            text = "Nova aktivnost na Transport nalogu. Otvorite aplikaciju za detalje.";
        }

        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward to receive the action
        // instead of stacking a new one.
        Intent intent = new Intent(this, MainActivity.class)
                .setAction("OPEN_BELVARIO_NOTIFICATIONS")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
        // notification. FLAG_IMMUTABLE satisfies the mutability flag required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                41,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String silentFlag = map.get("silent");
        // Only the exact string "true" selects the silent channel; any other value, or none,
        // alerts.
        boolean silent = Equality.areEqual(silentFlag, "true");
        NotificationBuilder builder = new NotificationBuilder(
                this,
                silent ? "belvario_silent" : "belvario_alerts");
        builder.notification.icon = R.drawable.ic_stat_belvario;
        builder.contentTitle = NotificationBuilder.styled("Prevozi");
        builder.contentText = NotificationBuilder.styled(text);
        BigTextStyle style = new BigTextStyle();
        style.bigText = NotificationBuilder.styled(text);
        builder.setStyle(style);
        builder.contentIntent = pendingIntent;
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        // Priority affects only devices below API 26; from API 26 the channel importance decides.
        builder.priority = silent
                ? Notification.PRIORITY_DEFAULT
                : Notification.PRIORITY_HIGH;
        // Private visibility hides the text on a secure lock screen.
        builder.visibility = Notification.VISIBILITY_PRIVATE;
        builder.onlyAlertOnce = silent;
        Notification notification = builder.build();

        // A SecurityException from posting is dropped; the message then ends without a
        // notification while its id stays recorded.
        try {
            new NotificationAccess(this).post(notification);
        } catch (SecurityException unused) {
        }
    }

    @Override
    public void onNewToken(String token) {
        token.getClass();

        // A token that arrives while push is disabled is discarded; its stored presence counts as
        // active push in unregister.
        if (NativePushStore.isEnabled(this)) {
            getSharedPreferences("belvario_native_push", Context.MODE_PRIVATE)
                    .edit()
                    .putString("registration", token)
                    .apply();
        }
    }
}
