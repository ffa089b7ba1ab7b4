/*
 * Static entry points that pass privacy-dialog and consent state to PrivacyUtil; the two update
 * calls are synchronized on the class, so they never run at the same time, while the read is not
 * synchronized.
 */
package com.tallano.location;

import android.content.Context;

import com.tallano.location.toolkit.utils.PrivacyUtil;

public class MapsInitializer {
	
	public  static synchronized  void updatePrivacyShow(Context context, boolean privacyShown, boolean privacyIncluded) {
	    PrivacyUtil.showPrivacyDialog(context, privacyShown, privacyIncluded);
	}

	public static synchronized void updatePrivacyAgree(Context context, boolean agree) {
	    PrivacyUtil.updatePrivacyAgree(context, agree);
	}

	public static boolean getPrivacyAgree(Context context) {
	    return PrivacyUtil.getPrivacyAgree(context);
	}

	
}
