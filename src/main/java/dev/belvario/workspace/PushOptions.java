/*
 * Argument object carrying push setup values for a Tauri plugin command. appId, apiKey, projectId
 * and senderId share names with the preference keys that enable reads. owner and installation
 * mirror the fields of an unlink pair. Every field defaults to an empty string except language,
 * whose default is "sr".
 */
package dev.belvario.workspace;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class PushOptions {
    private String appId = "";
    private String apiKey = "";
    private String projectId = "";
    private String senderId = "";
    private String owner = "";
    private String language = "sr";
    private String installation = "";

    public String getApiKey() {
        return this.apiKey;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getInstallation() {
        return this.installation;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getOwner() {
        return this.owner;
    }

    public String getProjectId() {
        return this.projectId;
    }

    public String getSenderId() {
        return this.senderId;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setInstallation(String installation) {
        this.installation = installation;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }
}
