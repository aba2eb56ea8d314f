// Stand-in for the chart SDK's NMSMapSettingsEdit (com.brinotor.android.nms), outside code that is not
// available: a changeable copy of map settings. The codes are those NMSMapSettings' getters read.
package com.brinotor.android.nms;

public class NMSMapSettingsEdit extends NMSMapSettings {
    public NMSMapSettingsEdit(NMSMapSettings mapSettings) {
        super(mapSettings);
    }

    public void setDepthAreas(int depthAreas) {
        this.depthAreas = depthAreas;
    }

    public void setEasyViewEnabled(boolean easyViewEnabled) {
        this.easyViewEnabled = easyViewEnabled;
    }

    public void setDepthUnit(NMSEnum.NMSDepthUnit depthUnit) {
        this.depthUnitInt = depthUnit.ordinal();
    }

    public void setMapMode(NMSEnum.NMSMapMode mapMode) {
        this.mapModeInt = mapMode.ordinal();
    }
}
