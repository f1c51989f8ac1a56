/*
 * Robolectric test that acts as a calling app. It builds the request Intent with byte-array
 * extras, runs CryptoActivity and lets the shadowed biometric prompt pass. It first encrypts the
 * text from the system property text, or Hello by default, then decrypts the returned cipher text
 * and prints each result. CryptoActivityTest reuses its static helpers start, utf8, idle and pass.
 */
package com.sysabex.bcvault;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sysabex.bcvault.device.AndroidKeyStoreProvider;
import com.sysabex.bcvault.device.ShadowBiometricPrompt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Plays the app that starts CryptoActivity for a result:
 * mvn -q test -Dtest=CallerExample -Dtext="..."
 */
@RunWith(RobolectricTestRunner.class)
public class CallerExample {

    /** Starts CryptoActivity with the extras as a caller gives them. */
    static ActivityController<CryptoActivity> start(String method, byte[] data) {
        Context context = RuntimeEnvironment.getApplication();
        // Every extra is a byte array: the method name is encoded as ISO-8859-1 and the prompt
        // texts as UTF-8.
        Intent request = new Intent(context, CryptoActivity.class)
                .putExtra("method", method.getBytes(StandardCharsets.ISO_8859_1))
                .putExtra("data", data)
                .putExtra("bioactivity_title", utf8("BC Vault"))
                .putExtra("bioactivity_subtitle", utf8("Confirm it is you"))
                .putExtra("bioactivity_description", utf8("Unlock the stored password"))
                .putExtra("bioactivity_use_app_password", utf8("Don't store password"));
        // setup runs create, start and resume; idle then drains what is queued on the main looper,
        // so any work the activity posted during setup has run before the controller is returned.
        ActivityController<CryptoActivity> controller =
                Robolectric.buildActivity(CryptoActivity.class, request).setup();
        idle();
        return controller;
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user passes the prompt; gives what the activity returns. */
    static Intent pass(ActivityController<CryptoActivity> controller) {
        // pass() hands onAuthenticationSucceeded to the prompt's executor; idle() then runs what
        // that leaves queued on the main looper, so the result is set before it is read.
        ShadowBiometricPrompt.pass();
        idle();
        System.out.println("result code: " + shadowOf(controller.get()).getResultCode());
        return shadowOf(controller.get()).getResultIntent();
    }

    @Test
    public void encryptThenDecrypt() {
        AndroidKeyStoreProvider.install();
        System.out.println("bioAvailability: " + CryptoActivity.bioAvailability(
                RuntimeEnvironment.getApplication()));

        Intent encrypted = pass(start("encrypt", utf8(System.getProperty("text", "Hello"))));
        // The activity returns data as a String; ISO-8859-1 maps each char below 256 back to one
        // byte, so the cipher text comes back byte for byte.
        byte[] cipherText = encrypted.getStringExtra("data")
                .getBytes(StandardCharsets.ISO_8859_1);
        System.out.println("method: " + encrypted.getStringExtra("method"));
        System.out.println("data: " + HexFormat.of().formatHex(cipherText));

        Intent decrypted = pass(start("decrypt", cipherText));
        System.out.println("method: " + decrypted.getStringExtra("method"));
        System.out.println("text: " + new String(decrypted.getStringExtra("data")
                .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
    }
}
