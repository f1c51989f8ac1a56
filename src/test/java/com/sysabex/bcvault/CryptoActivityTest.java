/*
 * Robolectric tests of CryptoActivity and CryptoManager, each starting from a freshly installed
 * in-memory keystore provider and a cleared prompt. Requests start through CallerExample.start,
 * and ShadowBiometricPrompt plays the user: pass() gives success, and error(code) gives
 * onAuthenticationError. The main looper is then idled so that the activity's reaction has run.
 * Checks read the ShadowActivity's result code, the echoed method and the data, which is decoded
 * as ISO-8859-1 bytes. Robolectric's ShadowBiometricManager switches biometric availability off.
 */
package com.sysabex.bcvault;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static com.sysabex.bcvault.CallerExample.idle;
import static com.sysabex.bcvault.CallerExample.start;
import static com.sysabex.bcvault.CallerExample.utf8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.provider.Settings;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.biometric.BiometricPrompt;

import com.sysabex.bcvault.device.AndroidKeyStoreProvider;
import com.sysabex.bcvault.device.ShadowBiometricPrompt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;

import java.nio.charset.StandardCharsets;
import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class CryptoActivityTest {
    /**
     * The Cyrillic part becomes multi-byte UTF-8, so a round trip that lost bytes above 127 would
     * fail.
     */
    private static final String TEXT = "secret пароль";

    @Before
    public void setUpDevice() {
        AndroidKeyStoreProvider.install();
        // The shadow keeps the prompt in static fields that Robolectric does not clear, so a
        // callback left by an earlier test would otherwise still count as showing.
        ShadowBiometricPrompt.reset();
    }

    private static ShadowActivity pass(ActivityController<CryptoActivity> controller) {
        // Fails early if authenticate was never called; without a prompt, pass() would use a null
        // executor.
        assertTrue(ShadowBiometricPrompt.isShowing());
        ShadowBiometricPrompt.pass();
        idle();
        return shadowOf(controller.get());
    }

    private static void error(int code) {
        ShadowBiometricPrompt.error(code, "error " + code);
        idle();
    }

    private static void assertFinishedWithoutData(Activity activity, int code) {
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
        // A result Intent is still expected, echoing the method with an empty data string; the
        // method is fixed to encrypt, so only encrypt requests can use this check.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("encrypt", result.getStringExtra("method"));
        assertEquals("", result.getStringExtra("data"));
    }

    private static void assertGivesTheTextBack(ShadowActivity decrypted) {
        assertEquals(Activity.RESULT_OK, decrypted.getResultCode());
        assertEquals("decrypt", decrypted.getResultIntent().getStringExtra("method"));
        assertArrayEquals(utf8(TEXT), iso(decrypted.getResultIntent().getStringExtra("data")));
    }

    private static byte[] iso(String data) {
        return data.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static ShadowBiometricManager biometricManager() {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow lets a test choose what canAuthenticate reports; by default it reports
        // success.
        return Shadow.extract(context.getSystemService(BiometricManager.class));
    }

    @Test
    public void startedWithoutExtrasShowsNoPromptAndHidesTheBars() {
        // No extras means no request: the activity must stay open and set no result, yet still
        // hide the bars.
        ActivityController<CryptoActivity> controller =
                Robolectric.buildActivity(CryptoActivity.class).setup();
        idle();

        assertFalse(ShadowBiometricPrompt.isShowing());
        assertFalse(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getResultIntent());
        WindowInsetsController bars =
                controller.get().getWindow().getDecorView().getWindowInsetsController();
        int systemBars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // A zero intersection means neither bar is requested visible.
        assertEquals(0, bars.getRequestedVisibleTypes() & systemBars);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                bars.getSystemBarsBehavior());
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack() {
        ShadowActivity encrypted = pass(start("encrypt", utf8(TEXT)));
        String cipherText = encrypted.getResultIntent().getStringExtra("data");
        assertEquals(Activity.RESULT_OK, encrypted.getResultCode());
        assertEquals("encrypt", encrypted.getResultIntent().getStringExtra("method"));
        assertNotEquals(TEXT, cipherText);

        assertGivesTheTextBack(pass(start("decrypt", iso(cipherText))));
    }

    @Test
    public void aPromptErrorFinishesWithItsCodeAndNoData() {
        // A negative-button press and a permanent lockout must each end the request with that same
        // code as the result code.
        for (int code : new int[] {BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                BiometricPrompt.ERROR_LOCKOUT_PERMANENT}) {
            ActivityController<CryptoActivity> controller = start("encrypt", utf8(TEXT));
            error(code);

            assertFinishedWithoutData(controller.get(), code);
        }
    }

    @Test
    public void aKeyIsMadeOnceAndKeptForEveryCipher() throws Exception {
        // One cipher is made with true as its last argument and one with false, under the same
        // alias; getting the text back shows that both used the same stored key.
        CryptoManager manager = new CryptoManager();
        byte[] cipherText = manager.processData(utf8(TEXT),
                manager.getInitializedCipher("key", true, true));

        assertArrayEquals(utf8(TEXT), manager.processData(cipherText,
                manager.getInitializedCipher("key", false, false)));
    }

    @Test
    public void bytesThatAreNoCipherTextCannotBeProcessed() {
        // Five zero bytes are no valid cipher text; the expected answer is ERROR_UNABLE_TO_PROCESS
        // with empty data.
        ShadowActivity decrypted = pass(start("decrypt", new byte[5]));

        assertEquals(BiometricPrompt.ERROR_UNABLE_TO_PROCESS, decrypted.getResultCode());
        assertEquals("", decrypted.getResultIntent().getStringExtra("data"));
    }

    @Test
    public void noBiometricsAsksToEnrollAndFinishesWhenStillUnavailable() {
        ActivityController<CryptoActivity> controller = start("encrypt", utf8(TEXT));
        // ERROR_NO_BIOMETRICS must start the enroll settings for a result, asking for strong
        // biometrics, and the activity must wait rather than finish.
        error(BiometricPrompt.ERROR_NO_BIOMETRICS);

        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.IntentForResult enroll = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, enroll.intent.getAction());
        assertEquals(BIOMETRIC_STRONG, enroll.intent.getIntExtra(
                Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, 0));
        assertFalse(controller.get().isFinishing());

        // Availability is switched off before settings return, so the recheck fails and the result
        // code is the manager's BIOMETRIC_ERROR_NO_HARDWARE, not the prompt's error.
        biometricManager().setCanAuthenticate(false);
        activity.receiveResult(enroll.intent, Activity.RESULT_CANCELED, null);

        assertFinishedWithoutData(controller.get(),
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);
    }

    @Test
    public void afterEnrollingThePromptIsShownAgain() {
        ActivityController<CryptoActivity> controller = start("encrypt", utf8(TEXT));
        error(BiometricPrompt.ERROR_NO_BIOMETRICS);

        ShadowActivity activity = shadowOf(controller.get());
        // If enrolling returns OK and biometrics are available, the prompt must be shown again;
        // pass() asserts that it is.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        idle();

        assertEquals(Activity.RESULT_OK, pass(controller).getResultCode());
    }

    @Test
    public void unavailableBiometricsFinishAtOnceWithTheirCode() {
        // Set before start, so the first availability check fails and no prompt is ever shown.
        biometricManager().setCanAuthenticate(false);
        ActivityController<CryptoActivity> controller = start("encrypt", utf8(TEXT));

        assertFalse(ShadowBiometricPrompt.isShowing());
        assertFinishedWithoutData(controller.get(),
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);
    }

    @Test
    public void bioAvailabilityIsWhatTheBiometricManagerSays() {
        Context context = RuntimeEnvironment.getApplication();
        // bioAvailability must pass both of the manager's answers through unchanged.
        assertEquals(BiometricManager.BIOMETRIC_SUCCESS,
                CryptoActivity.bioAvailability(context));

        biometricManager().setCanAuthenticate(false);
        assertEquals(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
                CryptoActivity.bioAvailability(context));
    }

    @Test
    public void aRequestGoesOnAfterRecreation() {
        String cipherText = pass(start("encrypt", utf8(TEXT)))
                .getResultIntent().getStringExtra("data");
        ActivityController<CryptoActivity> controller = start("decrypt", iso(cipherText));

        // The pending decrypt request must survive the rebuild, so passing the prompt afterwards
        // still returns the text.
        controller.recreate();
        idle();
        assertGivesTheTextBack(pass(controller));
    }

    @Test
    public void aCanceledPromptIsShownOnceMore() {
        ActivityController<CryptoActivity> controller = start("encrypt", utf8(TEXT));

        // The first cancel brings a new prompt; a second cancel ends the request with
        // ERROR_CANCELED, so only one retry is made.
        error(BiometricPrompt.ERROR_CANCELED);
        assertTrue(ShadowBiometricPrompt.isShowing());
        assertFalse(controller.get().isFinishing());

        error(BiometricPrompt.ERROR_CANCELED);
        assertFinishedWithoutData(controller.get(), BiometricPrompt.ERROR_CANCELED);
    }

    @Test
    public void aRetryThatCannotStartFinishesWithTheCancel() {
        ActivityController<CryptoActivity> controller = start("encrypt", utf8(TEXT));
        // Once the keystore provider is gone the retry cannot start, and the activity must then
        // finish with the cancel code.
        Security.removeProvider("AndroidKeyStore");

        error(BiometricPrompt.ERROR_CANCELED);

        assertFinishedWithoutData(controller.get(), BiometricPrompt.ERROR_CANCELED);
    }
}
