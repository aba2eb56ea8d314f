/*
 * Receives authentication status changes from the mobile services library and ignores them.
 */
package app.ui2;

import com.brinotor.android.nms.BrinotorMobileServices;

public final class AuthenticationListener implements BrinotorMobileServices.OnAuthenticationListener {

	@Override
	public final void onStatusChanged(String s) {}
}
