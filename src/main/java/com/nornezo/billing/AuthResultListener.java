package com.nornezo.billing;

import android.content.Intent;

/**
 * Callback that startStatusCheck stores to receive a status and a result intent.
 */
public interface AuthResultListener {
    void onResult(int status, Intent resData);
}
