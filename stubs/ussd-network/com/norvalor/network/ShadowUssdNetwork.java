/*
 * Stand-in for the phone network's USSD service, which Robolectric lacks. It keeps Robolectric's other telephony
 * behaviour and answers sendUssdRequest, on the handler given, with what a run set on the TelephonyManager asked for
 * that code: a response or a failure code. For a code with nothing set it answers nothing, as a network that never
 * replies. Named with shadows= in robolectric.properties; compiled for the tests only.
 */
package com.norvalor.network;

import android.os.Handler;
import android.telephony.TelephonyManager;
import android.telephony.TelephonyManager.UssdResponseCallback;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowUssdNetwork extends ShadowTelephonyManager {
  private final Map<String, CharSequence> responses = new HashMap<>();
  private final Map<String, Integer> failureCodes = new HashMap<>();

  public void setUssdResponse(String code, CharSequence response) {
    responses.put(code, response);
  }

  public void setUssdFailure(String code, int failureCode) {
    failureCodes.put(code, failureCode);
  }

  @Implementation
  protected void sendUssdRequest(String code, UssdResponseCallback callback, Handler handler) {
    if (responses.containsKey(code)) {
      handler.post(() -> callback.onReceiveUssdResponse(realTelephonyManager, code, responses.get(code)));
    } else if (failureCodes.containsKey(code)) {
      handler.post(() -> callback.onReceiveUssdResponseFailed(realTelephonyManager, code, failureCodes.get(code)));
    }
  }
}
