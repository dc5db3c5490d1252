/*
 * Drives native push registration for the web layer through one dispatch command keyed by an
 * action string. Enabling follows a fixed chain: validate the config, ask for notification
 * permission on Android 13 and later, wait for any pending reset, then store the config. After
 * that it enables NativePushStore and fetches a messaging token and then an installation id. All
 * state lives in the preferences returned by NativePushStore.getPreferences. Access to the queue
 * of pending unlinks is synchronized on NativePushStore.INSTANCE. The asynchronous steps settle
 * the invoke only if the stored owner has not changed meanwhile.
 */
package dev.belvario.workspace;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;

import app.tauri.PermissionState;
import app.tauri.annotation.Command;
import app.tauri.annotation.Permission;
import app.tauri.annotation.PermissionCallback;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;

import unnamed.AppInstance;
import unnamed.AsyncResultSource;
import unnamed.CallbackExecutors;
import unnamed.CollectionBuilders;
import unnamed.EmptyLists;
import unnamed.Equality;
import unnamed.Failures;
import unnamed.InstallationIds;
import unnamed.InstallationIdsApi;
import unnamed.NotificationAccess;
import unnamed.NotificationChecks;
import unnamed.PlayServicesAvailability;
import unnamed.StringOps;
import unnamed.TaskImpl;
import unnamed.Tasks;
import unnamed.TokenFetch;

@TauriPlugin(
    permissions = {
        @Permission(
            alias = "notifications",
            strings = {Manifest.permission.POST_NOTIFICATIONS}
        )
    }
)
public final class NativePushPlugin extends Plugin {
    private final Activity activity;

    public NativePushPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Command()
    public void dispatch(Invoke invoke) {
        PushArgs args = invoke.parseArgs(PushArgs.class);
        // A null action throws here, because a string switch cannot take null.
        switch (args.getAction()) {
            case "status" -> invoke.resolve(status());
            case "enable" -> {
                PushOptions options = args.getConfig();
                if (options == null || !valid(options)) {
                    invoke.reject("native_push_config_invalid");
                    return;
                }
                if (android.os.Build.VERSION.SDK_INT >= 33 &&
                    getPermissionState("notifications") != PermissionState.GRANTED) {
                    requestPermissionForAlias(
                        "notifications",
                        invoke,
                        "notificationPermissionResult"
                    );
                    return;
                }
                enable(invoke, options);
            }
            case "disable" -> {
                NativePushStore.INSTANCE.unregister(activity);
                invoke.resolve(status());
            }
            case "refresh" -> {
                // Refresh does nothing but report status when push is disabled. If system
                // notifications were turned off, it unregisters instead of registering again.
                if (!NativePushStore.isEnabled(activity)) {
                    invoke.resolve(status());
                    return;
                }
                if (!NotificationChecks.areEnabled(new NotificationAccess(activity).manager)) {
                    NativePushStore.INSTANCE.unregister(activity);
                    invoke.resolve(status());
                    return;
                }
                register(invoke);
            }
            case "pendingUnlinks" -> {
                JSObject result = new JSObject();
                var pending = new JSONArray();
                // Each queued unlink is returned as an {installation, owner} object in the
                // "pending" array.
                for (var unlink : NativePushStore.INSTANCE.getPendingUnlinks(activity)) {
                    JSObject item = new JSObject();
                    item.put("installation", unlink.installation);
                    item.put("owner", unlink.owner);
                    pending.put(item);
                }
                result.put("pending", pending);
                invoke.resolve(result);
            }
            case "ackUnlink" -> {
                PushOptions unlink = args.getConfig();
                if (unlink == null) {
                    invoke.reject("native_push_invalid_pending");
                    return;
                }
                String installation = unlink.getInstallation();
                String owner = unlink.getOwner();
                // This lock is the same one used for the capacity check in enableAfterReset, so
                // queue reads and rewrites do not interleave. An invalid acknowledgement throws
                // instead of rejecting, so the error leaves dispatch as an exception.
                synchronized (NativePushStore.INSTANCE) {
                    NativePushUnlink acknowledged = new NativePushUnlink(installation, owner);
                    if (!NativePushUnlinks.isValid(acknowledged)) {
                        throw new IllegalArgumentException("native_push_invalid_pending");
                    }
                    SharedPreferences preferences = NativePushStore.getPreferences(activity);
                    String stored = preferences.getString("pendingUnlinks", "");
                    Iterable<NativePushUnlink> pending = NativePushUnlinks.parse(stored);
                    // Corrupt stored data reads as an empty queue, so the rewrite below clears it.
                    if (pending == null) pending = EmptyLists.LIST;
                    SharedPreferences.Editor editor = preferences.edit();
                    ArrayList<NativePushUnlink> remaining = new ArrayList<>();
                    // Every entry equal to the acknowledged pair is dropped, including duplicates,
                    // and the others are kept in order.
                    for (NativePushUnlink item : pending) {
                        if (!Equality.areEqual(item, acknowledged)) {
                            remaining.add(item);
                        }
                    }
                    editor.putString("pendingUnlinks", NativePushUnlinks.serialize(remaining));
                    // A disabled installation that was just unlinked gets a fresh id
                    if (!NativePushStore.isEnabled(activity)
                        && Equality.areEqual(preferences.getString("installation", ""), installation)
                        && Equality.areEqual(preferences.getString("owner", ""), owner)) {
                        // The old owner is removed along with the new id, so the rotated
                        // installation has no owner.
                        editor.putString("installation", UUID.randomUUID().toString()).remove("owner");
                    }
                    // commit() is synchronous. The queue rewrite and any id rotation are saved
                    // together or reported as a failure.
                    if (!editor.commit()) {
                        throw new IllegalStateException("native_push_pending_save_failed");
                    }
                }
                invoke.resolve(new JSObject());
            }
            case "consumeClick" -> {
                SharedPreferences preferences = NativePushStore.getPreferences(activity);
                // The flag is read and then cleared, so a click is reported once; later calls
                // return false until it is set again.
                boolean clicked = preferences.getBoolean("clicked", false);
                preferences.edit().remove("clicked").apply();
                JSObject result = new JSObject();
                result.put("clicked", clicked);
                invoke.resolve(result);
            }
            default -> invoke.reject("native_push_action_invalid");
        }
    }

    @PermissionCallback
    private void notificationPermissionResult(Invoke invoke) {
        if (getPermissionState("notifications") != PermissionState.GRANTED) {
            invoke.reject("push_not_allowed");
            return;
        }
        PushArgs args = invoke.parseArgs(PushArgs.class);
        var options = args.getConfig();
        // The options are re-validated after the permission grant, because the arguments are
        // re-parsed from the invoke.
        if (options == null || !valid(options)) {
            invoke.reject("native_push_config_invalid");
            return;
        }
        enable(invoke, options);
    }

    private void enable(Invoke invoke, PushOptions options) {
        if (!NotificationChecks.areEnabled(new NotificationAccess(activity).manager)) {
            invoke.reject("push_not_allowed");
            return;
        }
        if (PlayServicesAvailability.INSTANCE.checkAvailability(activity, PlayServicesAvailability.MIN_VERSION_CODE) != 0) {
            invoke.reject("google_play_services_unavailable");
            return;
        }
        SharedPreferences preferences = NativePushStore.getPreferences(activity);
        // When a reset is pending, enabling waits for ensureRegistered to complete. Only a
        // successful result continues; a failure rejects with native_push_reset_pending.
        if (preferences.getBoolean("resetPending", false)) {
            NativePushStore.INSTANCE.ensureRegistered(activity).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    enableAfterReset(invoke, options);
                    return;
                }
                invoke.reject("native_push_reset_pending");
            });
            return;
        }
        enableAfterReset(invoke, options);
    }

    private void enableAfterReset(Invoke invoke, PushOptions options) {
        boolean hasCapacity;
        synchronized (NativePushStore.INSTANCE) {
            // At most 31 pending unlinks may exist. With 32 queued, enabling is refused until some
            // are acknowledged.
            hasCapacity = NativePushStore.INSTANCE.getPendingUnlinks(activity).size() < 32;
        }
        if (!hasCapacity) {
            invoke.reject("native_push_unlink_pending");
            return;
        }
        // apply() updates the in-memory preferences at once, so NativePushStore.enable and
        // register see these values before the disk write finishes.
        NativePushStore.getPreferences(activity).edit()
            .putString("appId", options.getAppId())
            .putString("apiKey", options.getApiKey())
            .putString("projectId", options.getProjectId())
            .putString("senderId", options.getSenderId())
            .putString("owner", options.getOwner())
            .putString("language", options.getLanguage())
            .putBoolean("enabled", true)
            .apply();
        if (!NativePushStore.enable(activity, false)) {
            // If the store cannot be enabled, the config just written is undone through unregister
            // before rejecting.
            NativePushStore.INSTANCE.unregister(activity);
            invoke.reject("native_push_unavailable");
            return;
        }
        register(invoke);
    }

    private void register(Invoke invoke) {
        if (!NativePushStore.enable(activity, false)) {
            invoke.reject("native_push_unavailable");
            return;
        }
        // The owner is captured now so the async completion can detect whether the session
        // switched while the fetch ran.
        String owner = NativePushStore.getPreferences(activity).getString("owner", "");
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        TaskImpl token;
        // When the token API is disabled, a task that has already failed is used, so the chain
        // below takes its failure path.
        if (!messaging.tokenApi.isEnabled()) {
            token = Tasks.forException(new IllegalStateException("API disabled. Please enable it by adding {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} to your app's manifest."));
        } else {
            AsyncResultSource source = new AsyncResultSource();
            messaging.tokenExecutor.execute(new TokenFetch(8, messaging, source));
            token = source.result;
        }
        // Once the messaging token is available, fetch the installation id
        token.continueWithTask(CallbackExecutors.DEFAULT, response -> {
            // Only after the token task succeeds is the installation id requested, from the
            // InstallationIds component of the default app instance.
            if (response.isSuccessful()) {
                AppInstance app = AppInstance.getDefault();
                app.checkNotDeleted();
                return ((InstallationIds) app.components.get(InstallationIdsApi.class)).getId();
            }
            Failures.fail("registration_failed");
            return null;
        }).addOnCompleteListener(task -> {
            SharedPreferences preferences = NativePushStore.getPreferences(activity);
            // A result is recorded only if push is still enabled for the same owner. A disable or
            // owner change during the fetch gets native_push_session_changed instead.
            if (NativePushStore.isEnabled(activity) &&
                Equality.areEqual(preferences.getString("owner", ""), owner)) {
                if (task.isSuccessful()) {
                    // The stored registration is the result of the installation-id task.
                    preferences.edit().putString("registration", (String) task.getResult()).apply();
                    invoke.resolve(status());
                    return;
                }
                NativePushStore.INSTANCE.unregister(activity);
                invoke.reject("native_push_registration_failed");
                return;
            }
            invoke.reject("native_push_session_changed");
        });
    }

    // Reports installation id, enabled flag and system notification permission, along with the
    // stored owner and registration; missing strings read as empty.
    private JSObject status() {
        SharedPreferences preferences = NativePushStore.getPreferences(activity);
        JSObject result = new JSObject();
        result.put("installation", NativePushStore.getInstallationId(activity));
        result.put("enabled", NativePushStore.isEnabled(activity));
        result.put(
            "permitted",
            NotificationChecks.areEnabled(new NotificationAccess(activity).manager)
        );
        result.put("owner", preferences.getString("owner", ""));
        result.put("registration", preferences.getString("registration", ""));
        return result;
    }

    private boolean valid(PushOptions options) {
        // The conditions short-circuit, so the ':' split runs only after appId has matched its
        // pattern and surely has a second field. For example, appId "1:123456:android:ab" yields
        // "123456", which must equal senderId. The owner must be a lowercase UUID, and the
        // language must be sr, en or de.
        return options.getProjectId().equals("your-firebase-project-id") &&
            Pattern.compile("^1:[0-9]+:android:[a-f0-9]+$").matcher(options.getAppId()).matches() &&
            Pattern.compile("^AIza[A-Za-z0-9_-]{20,100}$").matcher(options.getApiKey()).matches() &&
            Pattern.compile("^[0-9]{6,30}$").matcher(options.getSenderId()).matches() &&
            Equality.areEqual(
                StringOps.splitByStrings(options.getAppId(), new String[]{":"}).get(1),
                options.getSenderId()
            ) &&
            Pattern.compile("^[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$")
                .matcher(options.getOwner()).matches() &&
            CollectionBuilders.listOf(new String[]{"sr", "en", "de"}).contains(options.getLanguage());
    }
}
