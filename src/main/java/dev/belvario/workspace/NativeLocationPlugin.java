/*
 * Validates and starts a driving location-sharing session in response to "start", "stop" and
 * "status" calls from the web layer. A start request must carry valid options, come while the
 * activity has window focus, and have notification permission on Android 13 and later. If that
 * permission is missing, the request continues in the permission callback. A session is claimed by
 * setting DrivingLocationService.currentOptions under a lock before the service is launched. That
 * static field is also the state that the status reply reports.
 */
package dev.belvario.workspace;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import app.tauri.PermissionState;
import app.tauri.annotation.Command;
import app.tauri.annotation.Permission;
import app.tauri.annotation.PermissionCallback;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.util.List;

import org.json.JSONObject;

import unnamed.CollectionBuilders;
import unnamed.Equality;
import unnamed.NotificationAccess;
import unnamed.NotificationChecks;
import unnamed.PermissionChecks;
import unnamed.ServiceStarts;
import unnamed.StringOps;
import unnamed.TextCharsets;

@TauriPlugin(
    permissions = {
        @Permission(
            alias = "drivingNotifications",
            strings = {Manifest.permission.POST_NOTIFICATIONS}
        )
    }
)
public final class NativeLocationPlugin extends Plugin {
    private final Activity activity;

    public NativeLocationPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Command()
    public void dispatch(Invoke invoke) {
        // A null action would throw at hashCode() before any branch is reached.
        LocationArgs args = invoke.parseArgs(LocationArgs.class);
        String action = args.getAction();
        int hashCode = action.hashCode();
        // Each hash test is paired with an equals() check, so the hash only narrows the choice. An
        // action whose hash matches but whose text differs falls through to
        // location_action_invalid.
        if (hashCode != -892481550) {
            if (hashCode != 3540994) {
                if (hashCode == 109757538 && action.equals("start")) {
                    LocationOptions config = args.getConfig();
                    // Config is checked here and again inside start(), because the permission path
                    // reaches start() without passing through this check.
                    if (config != null && valid(config)) {
                        if (activity.hasWindowFocus() && !activity.isFinishing()) {
                            if (android.os.Build.VERSION.SDK_INT >= 33 &&
                                getPermissionState("drivingNotifications") !=
                                PermissionState.GRANTED) {
                                // The same invoke is handed to the permission request, so
                                // notificationPermissionResult can re-read its arguments and
                                // settle it later.
                                requestPermissionForAlias(
                                    "drivingNotifications",
                                    invoke,
                                    "notificationPermissionResult"
                                );
                                return;
                            }
                            start(invoke, config);
                            return;
                        }
                        invoke.reject("location_foreground_required");
                        return;
                    }
                    invoke.reject("location_config_invalid");
                    return;
                }
            } else if (action.equals("stop")) {
                LocationOptions config = args.getConfig();
                // A missing config passes a null session to stopSession. The reply is the state
                // read after the stop.
                DrivingLocationService.Companion.stopSession(activity, config == null ? null : config.getSession());
                invoke.resolve(state());
                return;
            }
        } else if (action.equals("status")) {
            invoke.resolve(state());
            return;
        }
        invoke.reject("location_action_invalid");
    }

    @PermissionCallback
    private void notificationPermissionResult(Invoke invoke) {
        if (getPermissionState("drivingNotifications") != PermissionState.GRANTED) {
            invoke.reject("location_notification_required");
            return;
        }
        // The arguments are parsed again from the invoke that was passed to
        // requestPermissionForAlias. Only a null check is made here, because start() runs valid()
        // itself.
        LocationArgs args = invoke.parseArgs(LocationArgs.class);
        var config = args.getConfig();
        if (config == null) {
            invoke.reject("location_config_invalid");
            return;
        }
        // Posting to the decor view runs start on the UI thread's queue. start() re-checks
        // validity, window focus and finishing state when it runs.
        activity.getWindow().getDecorView().post(() -> start(invoke, config));
    }

    private void start(Invoke invoke, LocationOptions options) {
        if (!valid(options) || !activity.hasWindowFocus() || activity.isFinishing()) {
            invoke.reject("location_foreground_required");
            return;
        }
        // Either coarse or fine location is enough; the request is rejected only when both are
        // denied.
        boolean coarse = PermissionChecks.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean fine = PermissionChecks.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!coarse && !fine) {
            invoke.reject("location_permission_required");
            return;
        }
        if (!NotificationChecks.areEnabled(new NotificationAccess(activity).manager)) {
            invoke.reject("location_notification_required");
            return;
        }
        // The check and the assignment happen under one lock, so two concurrent starts cannot both
        // claim the session; the second gets location_already_active.
        synchronized (DrivingLocationService.Companion) {
            if (DrivingLocationService.currentOptions != null) {
                invoke.reject("location_already_active");
                return;
            }
            DrivingLocationService.currentOptions = options;
        }
        try {
            Intent intent = new Intent(activity, DrivingLocationService.class);
            // Below API 26 a plain startService is used, and from 26 the foreground-start helper
            // is used.
            if (android.os.Build.VERSION.SDK_INT < 26) {
                activity.startService(intent);
            } else {
                ServiceStarts.startForeground(activity, intent);
            }
            invoke.resolve(state());
        } catch (Exception exception) {
            // If launching fails, stopSession is given this request's session so the slot claimed
            // above is released.
            DrivingLocationService.Companion.stopSession(activity, options.getSession());
            invoke.reject("location_start_failed");
        }
    }

    // Builds the reply {active, session, owner}, where active is true exactly when currentOptions
    // is non-null. A missing session or owner is reported as an empty string.
    private JSObject state() {
        JSObject result = new JSObject();
        result.put("active", DrivingLocationService.currentOptions != null);
        var options = DrivingLocationService.currentOptions;
        result.put("session", options == null || options.getSession() == null ?
            "" : options.getSession());
        options = DrivingLocationService.currentOptions;
        result.put("owner", options == null || options.getOwner() == null ?
            "" : options.getOwner());
        return result;
    }

    private boolean valid(LocationOptions options) {
        long now = System.currentTimeMillis();
        // Only the language codes sr, en and de are accepted.
        if (!CollectionBuilders.listOf(new String[]{"sr", "en", "de"}).contains(options.getLanguage())) {
            return false;
        }
        // The expiry must be more than 10 s ahead and at most 4 h (14,400,000 ms) ahead. For
        // example, with now = 1,000,000, expiresAt must lie in (1,010,000, 15,400,000]. The
        // publishable key must have the required prefix and a length of 20–512. The access token
        // must be 32–16,384 characters long.
        if (!NativeLocationPolicy.uuidPattern.matches(options.getJob()) ||
            !NativeLocationPolicy.uuidPattern.matches(options.getSession()) ||
            !NativeLocationPolicy.uuidPattern.matches(options.getOwner()) ||
            options.getExpiresAt() <= now + 10000L ||
            options.getExpiresAt() - now > 14400000L ||
            !StringOps.startsWith(options.getPublishableKey(), "sb_publishable_") ||
            options.getPublishableKey().length() < 20 ||
            options.getPublishableKey().length() >= 513 ||
            options.getAccessToken().length() < 32 ||
            options.getAccessToken().length() >= 16385) {
            return false;
        }
        for (int index = 0; index < options.getAccessToken().length(); index++) {
            char character = options.getAccessToken().charAt(index);
            // Both checks are used, so Java whitespace and Unicode space separators are both
            // refused anywhere in the token.
            if (Character.isWhitespace(character) || Character.isSpaceChar(character)) {
                return false;
            }
        }
        try {
            List<String> segments = StringOps.splitByChars(options.getAccessToken(), new char[]{'.'});
            // The token must split on '.' into exactly three parts.
            if (segments.size() != 3) {
                return false;
            }
            // JWT payload segment
            byte[] payloadBytes = Base64.decode(segments.get(1), Base64.URL_SAFE | Base64.NO_WRAP);
            JSONObject payload = new JSONObject(new String(payloadBytes, TextCharsets.DEFAULT));
            // The claim exp is in seconds and must reach at least 5 s past expiresAt. For example,
            // expiresAt = 2,000,000 ms requires exp ≥ 2005. A missing exp reads as 0 and fails.
            if (!Equality.areEqual(payload.optString("sub"), options.getOwner()) ||
                !Equality.areEqual(payload.optString("iss"), "https://supabase-project.example/auth/v1") ||
                payload.optLong("exp") * 1000L < options.getExpiresAt() + 5000L) {
                return false;
            }
        } catch (Exception exception) {
            return false;
        }
        return true;
    }
}
