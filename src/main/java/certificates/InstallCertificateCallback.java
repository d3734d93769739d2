/*
 * Keeps the outcome of the install-certificate screen so that a caller can poll it. The listener
 * answers to a fixed request code, and onActivityResult stores the result code and sets the
 * finished flag.
 */
package certificates;

import android.content.Intent;

import activitysupport.ActivityResultListener;

/**
 * Listens for the result of the system's install-certificate screen.
 */
public class InstallCertificateCallback implements ActivityResultListener {
    private static final int REQUEST_CODE = 0x4345;

    private int resultCode;
    private boolean finished;

    @Override
    public void onActivityResult(int intResult, Intent intent) {
        resultCode = intResult;
        finished = true;
    }

    @Override
    public int getRequestCode() {
        return REQUEST_CODE;
    }

    /**
     * Stays false until onActivityResult runs; before then getResultCode returns 0.
     */
    public boolean isFinished() {
        return finished;
    }

    public int getResultCode() {
        return resultCode;
    }
}
