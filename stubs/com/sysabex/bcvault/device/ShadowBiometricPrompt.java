/*
 * Stand-in for a part of the device: the biometric sensor behind the framework's
 * android.hardware.biometrics.BiometricPrompt. It holds what authenticate is given,
 * so that whoever plays the user can let the authentication pass or end it with an error.
 */
package com.sysabex.bcvault.device;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

@Implements(BiometricPrompt.class)
public class ShadowBiometricPrompt {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto,
            CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        ShadowBiometricPrompt.crypto = crypto;
        ShadowBiometricPrompt.executor = executor;
        ShadowBiometricPrompt.callback = callback;
    }

    public static boolean isShowing() {
        return callback != null;
    }

    /** The user passes: the result carries the CryptoObject that authenticate was given. */
    public static void pass() {
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
                crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        BiometricPrompt.AuthenticationCallback target = callback;
        Executor on = executor;
        reset();
        on.execute(() -> target.onAuthenticationSucceeded(result));
    }

    /** The authentication ends with an error, such as BiometricPrompt.ERROR_CANCELED. */
    public static void error(int code, String message) {
        BiometricPrompt.AuthenticationCallback target = callback;
        Executor on = executor;
        reset();
        on.execute(() -> target.onAuthenticationError(code, message));
    }

    /** Forgets the prompt; Robolectric does not reset a shadow given in robolectric.properties. */
    public static void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
