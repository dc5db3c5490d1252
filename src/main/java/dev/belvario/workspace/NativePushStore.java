/*
 * Keeps push state in one private preferences file and moves it between enabled, resetting and
 * unlinked states. enable sets up the default Firebase app from stored config and creates the
 * notification channels. unregister turns push off, queues the current installation/owner pair in
 * "pendingUnlinks", rotates the installation id and starts a token reset through ensureRegistered.
 * getPendingUnlinks reads that queue back. The instance methods are synchronized on INSTANCE, and
 * resetTask lets concurrent callers share one in-flight token deletion.
 */
package dev.belvario.workspace;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import unnamed.AppInstance;
import unnamed.AppOptions;
import unnamed.CollectionBuilders;
import unnamed.ContextContinuation;
import unnamed.Diagnostics;
import unnamed.EmptyLists;
import unnamed.Equality;
import unnamed.Lists;
import unnamed.Preconditions;
import unnamed.PushTask;
import unnamed.TaskExecutors;
import unnamed.TaskImpl;
import unnamed.Tasks;

/**
 * Holds native push state in the "belvario_native_push" preferences: enabled flag, pending reset,
 * current token, installation id, owner and the queue of pending unlinks.
 */
public final class NativePushStore {
    /**
     * Holds the last deletion chain started by ensureRegistered; while it is not done, further
     * calls return this same task instead of deleting the token again.
     */
    public static volatile TaskImpl resetTask;
    public static final NativePushStore INSTANCE = new NativePushStore();

    /**
     * Does nothing below API 26, where channels do not exist. Otherwise it creates
     * "belvario_alerts" (high importance, default notification sound) and "belvario_silent"
     * (default importance, no sound or vibration). PrevoziMessagingService posts to these two ids.
     */
    public static void createChannels(Context context) {
        // Throws NullPointerException on a null context, so callers fail fast; the same guard
        // opens most methods here.
        context.getClass();
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        NotificationChannel alerts = new NotificationChannel(
                "belvario_alerts",
                "Prevozi \u00b7 Messages",
                NotificationManager.IMPORTANCE_HIGH);
        alerts.setDescription(
                "Transport account updates / Obave\u0161tenja naloga");
        alerts.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());
        NotificationChannel silent = new NotificationChannel(
                "belvario_silent",
                "Prevozi \u00b7 Silent",
                NotificationManager.IMPORTANCE_DEFAULT);
        silent.setSound(null, null);
        silent.enableVibration(false);
        manager.createNotificationChannels(
            CollectionBuilders.listOf(new NotificationChannel[]{alerts, silent}));
    }

    /**
     * A missing "enabled" key reads as false, so a fresh install counts as disabled.
     */
    public static boolean isEnabled(Context context) {
        context.getClass();
        return context.getSharedPreferences("belvario_native_push", Context.MODE_PRIVATE)
            .getBoolean("enabled", false);
    }

    /**
     * Returns true only when a default Firebase app exists or could be built, auto-init is set and
     * channels are created. Without resetRegistration it proceeds only if push is enabled and no
     * reset is pending; for example, enabled=true with resetPending=true and
     * resetRegistration=false returns false at once.
     */
    public static boolean enable(Context context, boolean resetRegistration) {
        context.getClass();
        SharedPreferences prefs =
                context.getSharedPreferences("belvario_native_push", Context.MODE_PRIVATE);
        if (!resetRegistration && (!isEnabled(context)
                || prefs.getBoolean("resetPending", false))) {
            return false;
        }
        try {
            boolean configured = false;
            List<AppInstance> instances;
            // Copies the instances under the lock so the loop below runs without holding it.
            synchronized (AppInstance.LOCK) {
                instances = new ArrayList<>(AppInstance.INSTANCES.values());
            }
            if (!instances.isEmpty()) {
                for (AppInstance instance : instances) {
                    instance.checkNotDeleted();
                    // An instance named "[DEFAULT]" means the default app is already set up, and
                    // initialization is skipped.
                    if (Equality.areEqual(instance.name, "[DEFAULT]")) {
                        configured = true;
                        break;
                    }
                }
            }
            if (!configured) {
                // Builds the app options from config values stored in these preferences under
                // projectId, appId, apiKey and senderId; absent keys read as empty strings.
                String project = prefs.getString(
                    "projectId", "");
                String app = prefs.getString("appId", "");
                Preconditions.checkNotEmpty(
                    app,
                    "ApplicationId must be set.");
                String apiKey = prefs.getString("apiKey", "");
                Preconditions.checkNotEmpty(
                    apiKey,
                    "ApiKey must be set.");
                String sender = prefs.getString("senderId", "");

                AppInstance.initialize(
                    context,
                    new AppOptions(
                        app,
                        apiKey,
                        null,
                        null,
                        sender,
                        null,
                        null,
                        project));
            }
            // With a reset, auto-init stays off, so FirebaseMessaging does not fetch a token by
            // itself before the deletion chain runs; a normal enable turns it on.
            FirebaseMessaging.getInstance()
                .setAutoInitEnabled(!resetRegistration);
            createChannels(context);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Creates the id lazily and persists it with apply. The in-memory value is visible at once, so
     * a second call returns the same id before the disk write finishes. A random UUID's text form
     * is lowercase 8-4-4-4-12 hex, which passes NativePushUnlinks.isValid.
     */
    public static String getInstallationId(Context context) {
        context.getClass();
        SharedPreferences prefs =
            context.getSharedPreferences("belvario_native_push", Context.MODE_PRIVATE);
        String existing = prefs.getString("installation", null);
        if (existing != null) return existing;
        String created = UUID.randomUUID().toString();
        prefs.edit()
            .putString("installation", created)
            .apply();
        return created;
    }

    public static SharedPreferences getPreferences(Context context) {
        context.getClass();
        return context.getSharedPreferences(
            "belvario_native_push",
            Context.MODE_PRIVATE);
    }

    /**
     * Resolves at once with null when no reset is pending. It fails when enable cannot prepare
     * Firebase. Otherwise it deletes the current token and chains the two continuations on the
     * inline executor. Synchronization and resetTask keep overlapping calls from starting two
     * deletions.
     */
    public final synchronized PushTask ensureRegistered(
        Context context
    ) {
        context.getClass();
        TaskImpl active = resetTask;
        if (active != null && !active.isDone()) {
            return active;
        }
        SharedPreferences prefs =
            context.getSharedPreferences("belvario_native_push", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("resetPending", false)) {
            return Tasks.forResult(null);
        }
        if (!enable(context, true)) {
            return Tasks.forException(
                new IllegalStateException("native_push_reset_failed"));
        }
        TaskImpl task = FirebaseMessaging.getInstance()
            .deleteToken()
            .continueWith(TaskExecutors.INLINE, new Diagnostics(3))
            .continueWithTask(
                TaskExecutors.INLINE,
                new ContextContinuation(4, context));
        resetTask = task;
        return task;
    }

    /**
     * Commits synchronously so the disable and the queued unlink are on disk before notifications
     * are cancelled. A failed commit or parse still writes the disable fields and then rethrows.
     */
    public final synchronized void unregister(Context context) {
        context.getClass();
        SharedPreferences p =
            context.getSharedPreferences("belvario_native_push", Context.MODE_PRIVATE);
        // Push counts as active if it is enabled, holds a stored token, or is already mid-reset;
        // only then is a reset flagged and started.
        boolean hadActiveOrReset = p.getBoolean("enabled", false)
            || p.contains("registration")
            || p.getBoolean("resetPending", false);
        // getInstallationId may create and persist an id here. A missing owner reads as "", fails
        // isValid, and then nothing is queued and the id is not rotated.
        NativePushUnlink current = new NativePushUnlink(
            getInstallationId(context),
            Objects.requireNonNull(p.getString("owner", "")));
        SharedPreferences.Editor editor = p.edit()
            .putBoolean("enabled", false)
            .putBoolean("resetPending", hadActiveOrReset)
            .remove("registration");
        try {
            String stored = p.getString("pendingUnlinks", "");
            List<NativePushUnlink> pending = NativePushUnlinks.parse(stored);
            if (NativePushUnlinks.isValid(current)) {
                // A null queue means the stored text was unreadable. The current pair is not
                // added, and pendingUnlinks is left as stored.
                if (pending == null) {
                    Diagnostics.report("native_push_invalid_pending");
                } else if (!pending.contains(current)) {
                    // The cap of 32 matches the limits in parse and serialize. For example, 31
                    // queued pairs grow to 32. At 32 the pair is dropped, and pending is set to
                    // null, so neither the queue nor the installation/owner keys change.
                    if (pending.size() < 32) {
                        pending = Lists.plus(pending, current);
                    } else {
                        pending = null;
                    }
                }
            }
            if (pending != null) {
                editor.putString(
                    "pendingUnlinks",
                    NativePushUnlinks.serialize(pending));
                // Once the pair is queued, a fresh installation id replaces it and the owner is
                // removed, so the next registration no longer shares an id with the queued pair.
                if (NativePushUnlinks.isValid(current)) {
                    editor.putString(
                        "installation",
                        UUID.randomUUID().toString())
                        .remove("owner");
                }
            }
            if (!editor.commit()) {
                throw new IllegalStateException(
                    "native_push_pending_save_failed");
            }
        } catch (Exception e) {
            // Writes only the disable fields, without the queue, so push is still off even when
            // queue handling fails.
            p.edit()
                .putBoolean("enabled", false)
                .putBoolean("resetPending", hadActiveOrReset)
                .remove("registration")
                .commit();
            NotificationManager m =
                context.getSystemService(
                    NotificationManager.class);
            if (m != null) m.cancelAll();
            if (hadActiveOrReset) ensureRegistered(context);
            throw e;
        }
        NotificationManager m =
            context.getSystemService(NotificationManager.class);
        if (m != null) m.cancelAll();
        if (hadActiveOrReset) ensureRegistered(context);
    }

    /**
     * Returns the stored queue plus the current pair when push is disabled and that pair is not
     * yet queued. It writes nothing. The installation id is read without being created, so a
     * missing id reads as "" and adds nothing.
     */
    public final synchronized List<NativePushUnlink> getPendingUnlinks(
        Context context
    ) {
        context.getClass();
        SharedPreferences p =
            context.getSharedPreferences("belvario_native_push", Context.MODE_PRIVATE);
        String stored = p.getString("pendingUnlinks", "");
        List<NativePushUnlink> pending = NativePushUnlinks.parse(stored);
        // Corrupt or oversized data reads as an empty queue; it stays stored as it was.
        if (pending == null) pending = EmptyLists.LIST;
        NativePushUnlink current = new NativePushUnlink(
            Objects.requireNonNull(p.getString("installation", "")),
            Objects.requireNonNull(p.getString("owner", "")));
        if (!isEnabled(context)
                && NativePushUnlinks.isValid(current)
                && !pending.contains(current)) {
            return Lists.plus(pending, current);
        }
        return pending;
    }
}
