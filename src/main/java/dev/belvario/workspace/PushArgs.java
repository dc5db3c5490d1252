/*
 * Argument object for a Tauri plugin command: an action that defaults to "status" and optional
 * push options, which stay null unless supplied.
 */
package dev.belvario.workspace;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class PushArgs {
    private String action = "status";
    private PushOptions config;

    public String getAction() {
        return this.action;
    }

    public PushOptions getConfig() {
        return this.config;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setConfig(PushOptions options) {
        this.config = options;
    }
}
