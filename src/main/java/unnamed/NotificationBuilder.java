package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects a notification's parts in fields and builds it with the framework's
 * Notification.Builder.
 */
public final class NotificationBuilder {
   private final Context context;
   private final String channelId;
   private BigTextStyle style;
   private int flags;
   // Holds the small icon until build.
   public final Notification notification = new Notification();
   public CharSequence contentTitle;
   public CharSequence contentText;
   public PendingIntent contentIntent;
   public int priority;
   public int visibility;
   public boolean onlyAlertOnce;
   public final List<NotificationAction> actions = new ArrayList<>();

   public NotificationBuilder(Context context, String channelId) {
      this.context = context;
      this.channelId = channelId;
   }

   // The text as the notification shows it.
   public static CharSequence styled(CharSequence text) {
      return text;
   }

   public void setStyle(BigTextStyle style) {
      this.style = style;
   }

   // Sets or clears one of Notification's FLAG_ bits.
   public void setFlag(int flag, boolean on) {
      flags = on ? flags | flag : flags & ~flag;
   }

   public Notification build() {
      Notification.Builder builder = new Notification.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setPriority(priority)
            .setVisibility(visibility)
            .setOnlyAlertOnce(onlyAlertOnce);
      if (style != null) {
         builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
      }
      for (NotificationAction action : actions) {
         builder.addAction(new Notification.Action.Builder(action.icon, action.title, action.intent).build());
      }
      Notification built = builder.build();
      built.flags |= flags;
      return built;
   }
}
