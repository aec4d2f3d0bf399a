/*
 * Stand-in for Android's VPN consent dialog, the system screen that VpnService.prepare's Intent opens.
 * Under Robolectric, prepare gives an Intent until told otherwise and nothing answers it. answer()
 * does what the user's tap does on a device: the activity gets its result, and once allowed, the
 * consent is remembered (prepare then gives null and establish works).
 */
package stubs.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

public final class VpnConsentDialog {

    private VpnConsentDialog() {
    }

    /** Answers the consent the activity asked for last; false when it asked for none. */
    public static boolean answer(Activity activity, boolean allow) {
        Intent consent = VpnService.prepare(activity);
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.IntentForResult asked = shadowActivity.peekNextStartedActivityForResult();
        if (consent == null || asked == null || !asked.intent.filterEquals(consent)) {
            return false;
        }
        shadowActivity.getNextStartedActivityForResult();
        if (allow) {
            ShadowVpnService.setPrepareResult(null);
        }
        shadowActivity.receiveResult(asked.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return true;
    }
}
