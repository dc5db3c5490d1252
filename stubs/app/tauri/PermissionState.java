// Stand-in for the Tauri host library (app.tauri), which comes with the framework's native core.
package app.tauri;

public enum PermissionState {
   GRANTED,
   DENIED,
   PROMPT
}
