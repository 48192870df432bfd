package com.rensara.sdk.pay.gp;

/**
 * Outcome of a billing call: a Play billing response code (0 is success) or one of IabHelper's own
 * negative codes, with a message for the log.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    /**
     * Only response 0 is success; every helper code and every other Play code is a failure.
     */
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
