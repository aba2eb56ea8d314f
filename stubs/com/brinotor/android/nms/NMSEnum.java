// Stand-in for the chart SDK's NMSEnum (com.brinotor.android.nms), outside code that is not available. The
// orders follow the codes that NMSMapSettings and NMSMapViewNative read and write.
package com.brinotor.android.nms;

public final class NMSEnum {
    private NMSEnum() {
    }

    public enum NMSDepthUnit {
        NMSDepthUnitMeters, NMSDepthUnitFeet, NMSDepthUnitFathoms
    }

    public enum NMSSpeedUnit {
        NMSSpeedUnitKnots, NMSSpeedUnitMPH, NMSSpeedUnitKPH
    }

    public enum NMSDistanceUnit {
        NMSDistanceUnitKilometers, NMSDistanceUnitNauticalMiles, NMSDistanceUnitStatuteMiles
    }

    public enum NMSDepthContoursDensity {
        NMSDepthContoursDensityLow, NMSDepthContoursDensityMedium, NMSDepthContoursDensityHigh, NMSDepthContoursDensityVeryHigh
    }

    public enum NMSMapMode {
        NMSMapModeDefault, NMSMapModeSonarCharts
    }

    public enum NMSGPSMode {
        NMSGPSModeUnlinked, NMSGPSModeNorthUp, NMSGPSModeCompass, NMSGPSModeCourseUp, NMSGPSModeCourseUpUnlinked
    }

    public enum NMSMapSettingsType {
        NMSMapSettingsTypeStandard, NMSMapSettingsTypeAdvanced
    }

    public enum NMSSearchCategory {
        NMSSearchCategoryTide, NMSSearchCategoryCurrent
    }

    public enum NMSGeoObjectSearchStatus {
        NMSGeoObjectSearchStart, NMSGeoObjectSearchInProgress, NMSGeoObjectSearchEnd
    }

    public enum NMSFrameworkMode {
        NMSFrameworkModeProduction
    }

    public enum NMSLanguage {
        NMSLanguageEnglish
    }

    /** Only the native engine reports download states; the Java side names none. */
    public enum NMSTilesDownloadStatus {
    }
}
