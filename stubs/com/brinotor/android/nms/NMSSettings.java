// Stand-in for the chart SDK's NMSSettings (com.brinotor.android.nms), outside code that is not available: the
// values the app hands to initializeWithSettings. Only the native engine (not part of this build) reads them.
package com.brinotor.android.nms;

public class NMSSettings {
    private NMSEnum.NMSLanguage language;
    private NMSEnum.NMSFrameworkMode mode;
    private String projectToken;
    private String privateKey;
    private String configurationToken;

    public static NMSSettings settings() {
        return new NMSSettings();
    }

    public void setLanguage(NMSEnum.NMSLanguage language) {
        this.language = language;
    }

    public void setMode(NMSEnum.NMSFrameworkMode mode) {
        this.mode = mode;
    }

    public void setProjectToken(String projectToken) {
        this.projectToken = projectToken;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public void setConfigurationToken(String configurationToken) {
        this.configurationToken = configurationToken;
    }
}
