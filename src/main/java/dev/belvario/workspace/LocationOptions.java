/*
 * Carries the settings of one tracked driving session as command arguments, with every string
 * defaulting to empty except language, which defaults to "sr".
 */
package dev.belvario.workspace;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class LocationOptions {
   private String job = "";
   /**
    * Must equal the ID in a stop request for stopSession to end tracking; its hash code and value
    * also key the stop PendingIntent.
    */
   private String session = "";
   private String owner = "";
   /**
    * Passed to NativeLocationPolicy.notificationStrings to choose the notification text.
    */
   private String language = "sr";
   private String accessToken = "";
   private String publishableKey = "";
   /**
    * Epoch milliseconds: DrivingLocationService subtracts System.currentTimeMillis() from it to
    * bound tracking, so the default 0 lies in the past.
    */
   private long expiresAt;

   public final String getJob() {
      return this.job;
   }

   public final void setJob(String job) {
      this.job = job;
   }

   public final String getSession() {
      return this.session;
   }

   public final void setSession(String session) {
      this.session = session;
   }

   public final String getOwner() {
      return this.owner;
   }

   public final void setOwner(String owner) {
      this.owner = owner;
   }

   public final String getLanguage() {
      return this.language;
   }

   public final void setLanguage(String language) {
      this.language = language;
   }

   public final String getAccessToken() {
      return this.accessToken;
   }

   public final void setAccessToken(String accessToken) {
      this.accessToken = accessToken;
   }

   public final String getPublishableKey() {
      return this.publishableKey;
   }

   public final void setPublishableKey(String publishableKey) {
      this.publishableKey = publishableKey;
   }

   public final long getExpiresAt() {
      return this.expiresAt;
   }

   public final void setExpiresAt(long expiresAt) {
      this.expiresAt = expiresAt;
   }
}
