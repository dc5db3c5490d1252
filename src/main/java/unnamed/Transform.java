package unnamed;

import dev.belvario.workspace.NativePushUnlink;

/**
 * The app's text transforms for Lists.joinToString. 2: a NativePushUnlink as
 * "installation,owner".
 */
public final class Transform {
   private final int kind;

   public Transform(int kind) {
      this.kind = kind;
   }

   public CharSequence apply(Object item) {
      if (kind != 2) {
         throw new IllegalArgumentException("Transform " + kind);
      }
      NativePushUnlink unlink = (NativePushUnlink) item;
      return unlink.installation + "," + unlink.owner;
   }
}
