/*
 * Holds the arguments of a location command: an action string that defaults to "status" and an
 * optional LocationOptions config.
 */
package dev.belvario.workspace;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class LocationArgs {
   private String action = "status";
   private LocationOptions config;

   public final String getAction() {
      return this.action;
   }

   public final void setAction(String action) {
      this.action = action;
   }

   public final LocationOptions getConfig() {
      return this.config;
   }

   public final void setConfig(LocationOptions config) {
      this.config = config;
   }
}
