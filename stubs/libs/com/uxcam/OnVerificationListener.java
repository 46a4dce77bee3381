// Stand-in for UXCam's OnVerificationListener (session-recording SDK, not served).
package com.uxcam;

public interface OnVerificationListener {

    void onVerificationSuccess();

    void onVerificationFailed(String errorMessage);
}
