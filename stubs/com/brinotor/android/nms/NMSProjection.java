// Stand-in for the chart SDK's NMSProjection (com.brinotor.android.nms), outside code that is not available. Only its
// type is used: every call goes to its native delegate (core/ntv), which needs the engine that is not part
// of this build.
package com.brinotor.android.nms;

public class NMSProjection {
}
