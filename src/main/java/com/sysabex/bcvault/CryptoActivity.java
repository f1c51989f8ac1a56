/*
 * Runs one biometric-gated encrypt or decrypt of a byte payload passed in the launching intent,
 * and returns the output to the caller as the activity result. onCreate reads the method name,
 * payload and prompt texts from the intent extras, or from saved state after recreation. For
 * "encrypt" or "decrypt" it gets a keystore-backed cipher from CryptoManager and shows a
 * BiometricPrompt wrapping it. The prompt callback then runs the unlocked cipher over the payload,
 * retries once after a cancel, opens biometric enrollment, or finishes with an error code. Each
 * path that finishes the activity goes through finishActivityWithResult, and readyToEncrypt and
 * bioAttempts carry state from the first prompt to later retries.
 */
package com.sysabex.bcvault;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.concurrent.Executor;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CryptoActivity extends AppCompatActivity {
    /**
     * Request code for the enrollment screen; onActivityResult matches on it to resume
     * authentication once enrollment returns.
     */
    private static final int REQUEST_ENROLL_BIOMETRICS = 20000;
    private static final String TAG = "BCVLOG";

    private CryptoManager cryptographyManager;
    /**
     * Only "encrypt" and "decrypt" start a prompt; the value is echoed back in every result so the
     * caller can tell which request finished, and may be null.
     */
    private String lastMethod;
    /**
     * Cipher input: plaintext when encrypting, ciphertext when decrypting; saved across recreation
     * so a restarted prompt still has it.
     */
    private byte[] cryptData;
    /**
     * Direction of the last started prompt, reused by the retry on ERROR_CANCELED and by the new
     * attempt after enrollment.
     */
    private boolean readyToEncrypt;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private Cipher cipher;

    /**
     * One keystore alias serves both directions, so data encrypted here decrypts only through this
     * same alias.
     */
    private static final String bcvKeyName = "BCVaultInMemKey";

    /**
     * Payload for every error result; finishActivityWithResult turns it into an empty string.
     */
    private static final byte[] nullData = new byte[0];

    /**
     * Counts ERROR_CANCELED callbacks so that only the first one opens a fresh prompt.
     */
    private int bioAttempts = 0;

    @RequiresApi(api = Build.VERSION_CODES.R)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.enableImmersive(this);

        cryptographyManager = new CryptoManager();
        biometricPrompt = createBiometricPrompt();

        String title, subTitle, description, negativeButtonText;

        // On first launch the values come from the intent; after recreation they come from
        // onSaveInstanceState, so the prompt texts survive rotation.
        if (savedInstanceState == null) {
            Bundle arguments = getIntent().getExtras();

            // With no extras lastMethod stays null, so no prompt starts below and the default
            // texts only fill the PromptInfo.
            if (arguments == null) {
                lastMethod = null;
                cryptData = null;

                title = "BC Vault Authentication";
                subTitle = "Please login to get access";
                description = "Use biometrics to access stored passwords";
                negativeButtonText = "Don't store password";
            } else {
                // здесь - последнее действие и действие после
                // биометрической авторизации
                lastMethod = new String(arguments.getByteArray("method"),
                        StandardCharsets.ISO_8859_1);
                // The payload stays raw bytes because it goes straight to Cipher.doFinal.
                cryptData = arguments.getByteArray("data");

                // Prompt texts arrive as UTF-8 byte arrays; a missing key makes new String throw a
                // NullPointerException.
                title = new String(arguments.getByteArray("bioactivity_title"),
                        StandardCharsets.UTF_8);
                subTitle = new String(
                        arguments.getByteArray("bioactivity_subtitle"),
                        StandardCharsets.UTF_8);
                description = new String(
                        arguments.getByteArray("bioactivity_description"),
                        StandardCharsets.UTF_8);
                negativeButtonText = new String(
                        arguments.getByteArray("bioactivity_use_app_password"),
                        StandardCharsets.UTF_8);
            }
        } else {
            // сохраненное состояние пересоздания
            // когда открыл запрос - а он просто продолжается
            // на пересоздании
            lastMethod = (String) savedInstanceState.getSerializable("method");
            cryptData = savedInstanceState.getByteArray("data");

            // These strings were written with putSerializable, so they are read back with casts.
            title = (String) savedInstanceState.getSerializable(
                    "bioactivity_title");
            subTitle = (String) savedInstanceState.getSerializable(
                    "bioactivity_subtitle");
            description = (String) savedInstanceState.getSerializable(
                    "bioactivity_description");
            negativeButtonText = (String) savedInstanceState.getSerializable(
                    "bioactivity_use_app_password");
        }

        // Built once; onSaveInstanceState reads the texts back from this object rather than from
        // separate fields.
        promptInfo = createPromptInfo(title, subTitle, description,
                negativeButtonText);

        try {
            // Each new or recreated activity gets its own single retry on cancel.
            bioAttempts = 0;
            // Any other method value leaves the activity open with no prompt and no result.
            if ("encrypt".equals(lastMethod)) {
                bioAuthenticate(true);

            } else if ("decrypt".equals(lastMethod)) {
                bioAuthenticate(false);
            }
            // если не шифрование или дешифровка
            // игнорируем
        } catch (NoSuchPaddingException | NoSuchAlgorithmException |
                InvalidAlgorithmParameterException | UnrecoverableKeyException |
                CertificateException | InvalidKeyException |
                KeyStoreException | IOException | NoSuchProviderException e) {
            // A cipher or keystore setup failure here crashes the activity instead of returning a
            // result, unlike the same failure in onActivityResult.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("method", lastMethod);
        outState.putByteArray("data", cryptData);
        // Each text is taken from promptInfo, so the saved copy matches the prompt that was shown.
        outState.putSerializable("bioactivity_title",
                promptInfo.getTitle().toString());
        outState.putSerializable("bioactivity_subtitle",
                promptInfo.getSubtitle().toString());
        outState.putSerializable("bioactivity_description",
                promptInfo.getDescription().toString());
        outState.putSerializable("bioactivity_use_app_password",
                promptInfo.getNegativeButtonText().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Immersive mode is reapplied on resume and whenever the window regains focus, for example
        // after the prompt or the settings screen closes.
        UiHelper.enableImmersive(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            UiHelper.enableImmersive(this);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.R)
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Availability is checked again whatever resultCode enrollment returned; if strong
        // biometrics are still unavailable, the canAuthenticate code becomes the result code.
        if (requestCode == REQUEST_ENROLL_BIOMETRICS) {
            int bioCode = bioAvailability();
            if (bioCode != BiometricManager.BIOMETRIC_SUCCESS) {
                finishActivityWithResult(lastMethod, nullData, bioCode);
            } else {
                try {
                    // Resumes in the direction of the prompt that reported no enrolled biometrics.
                    bioAuthenticate(readyToEncrypt);
                } catch (NoSuchPaddingException | NoSuchAlgorithmException |
                        InvalidAlgorithmParameterException | UnrecoverableKeyException |
                        CertificateException | InvalidKeyException |
                        KeyStoreException | IOException | NoSuchProviderException e) {
                    finishActivityWithResult(lastMethod, nullData,
                            BiometricPrompt.ERROR_UNABLE_TO_PROCESS);
                }
            }
        }
    }

    /**
     * Checks strong-biometric availability, then gets a cipher for the key alias in the requested
     * direction and shows the prompt with it as a CryptoObject, so the cipher is used only from
     * the success callback.
     */
    private void bioAuthenticate(boolean encrypt)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, UnrecoverableKeyException,
            CertificateException, InvalidKeyException, KeyStoreException,
            IOException, NoSuchProviderException {
        int bioCode = bioAvailability();

        if (bioCode != BiometricManager.BIOMETRIC_SUCCESS) {
            // Availability codes pass straight through as the activity result code.
            finishActivityWithResult(lastMethod, nullData, bioCode);
            return;
        }

        // Stored before authenticate so that the retries in the callback and in onActivityResult
        // keep the same direction.
        readyToEncrypt = encrypt;

        Cipher initializedCipher = cryptographyManager.getInitializedCipher(bcvKeyName, true,
                encrypt);
        biometricPrompt.authenticate(promptInfo,
                new BiometricPrompt.CryptoObject(initializedCipher));
    }

    private BiometricPrompt createBiometricPrompt() {
        // Callbacks run on the main thread, so they can call finish and startActivityForResult
        // directly.
        Executor executor = ContextCompat.getMainExecutor(this);

        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
            @RequiresApi(api = Build.VERSION_CODES.R)
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                if (errString != null) {
                    Log.d(TAG, "onAuthenticationError: "
                            + errorCode + " :: " + errString);
                }
                // Error codes not listed here leave the activity open with no result.
                switch (errorCode) {
                    case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                    case BiometricPrompt.ERROR_NO_SPACE:
                    case BiometricPrompt.ERROR_LOCKOUT:
                    case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                    case BiometricPrompt.ERROR_VENDOR:
                    case BiometricPrompt.ERROR_HW_NOT_PRESENT:
                    case BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED:
                        finishActivityWithResult(lastMethod, nullData,
                                errorCode);
                        break;
                    // Transient and user-driven errors also end the request; the caller tells them
                    // apart only by the result code.
                    case BiometricPrompt.ERROR_UNABLE_TO_PROCESS:
                    case BiometricPrompt.ERROR_TIMEOUT:
                    case BiometricPrompt.ERROR_USER_CANCELED:
                    case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                        finishActivityWithResult(lastMethod, nullData,
                                errorCode);
                        break;

                    case BiometricPrompt.ERROR_CANCELED:
                        // Post-increment: the first cancel sees 0, sets the count to 1 and shows a
                        // new prompt; the second cancel sees 1 and finishes with ERROR_CANCELED.
                        if (bioAttempts++ == 0) {
                            try {
                                // androidx removes the dismissed prompt only after
                                // this callback, and the retried one with it
                                getSupportFragmentManager().executePendingTransactions();
                                bioAuthenticate(readyToEncrypt);
                            } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | UnrecoverableKeyException | CertificateException | InvalidKeyException | KeyStoreException | IOException | NoSuchProviderException e) {
                                // If the cipher cannot be rebuilt, the caller gets the original
                                // cancel code.
                                finishActivityWithResult(lastMethod, nullData,
                                        errorCode);
                            }
                        } else {
                            finishActivityWithResult(lastMethod, nullData,
                                    errorCode);
                        }

                        break;

                    case BiometricPrompt.ERROR_NO_BIOMETRICS:
                    case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                        // Opens system enrollment limited to BIOMETRIC_STRONG; onActivityResult
                        // picks the flow up again with REQUEST_ENROLL_BIOMETRICS.
                        Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                        enrollIntent.putExtra(
                                Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                                BIOMETRIC_STRONG);
                        startActivityForResult(enrollIntent, REQUEST_ENROLL_BIOMETRICS);
                        break;
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A rejected biometric leaves the prompt open for another try; nothing finishes
                // here.
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                try {
                    // RuntimeException is also caught, which includes the NullPointerException
                    // from requireNonNull when the result carries no cipher.
                    processData(result.getCryptoObject());
                } catch (IllegalBlockSizeException | BadPaddingException |
                        RuntimeException e) {
                    finishActivityWithResult(lastMethod, nullData,
                            BiometricPrompt.ERROR_UNABLE_TO_PROCESS);
                }
            }
        };

        return new BiometricPrompt(this, executor, callback);
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private BiometricPrompt.PromptInfo createPromptInfo(String title,
            String subTitle, String description, String negButtonText) {
        // The negative button text is required because device credentials are not allowed as a
        // fallback; with confirmation off, passive biometrics succeed without an extra tap.
        return new BiometricPrompt.PromptInfo
                .Builder()
                .setTitle(title)
                .setSubtitle(subTitle)
                .setDescription(description)
                .setConfirmationRequired(false)
                .setNegativeButtonText(negButtonText)
                .build();
    }

    private void processData(BiometricPrompt.CryptoObject cryptoObject)
            throws IllegalBlockSizeException, BadPaddingException,
            RuntimeException {
        // Uses the cipher from the authentication result, the one the prompt unlocked, not a newly
        // built one.
        byte[] processedData = cryptographyManager.processData(cryptData,
                Objects.requireNonNull(cryptoObject.getCipher()));

        finishActivityWithResult(lastMethod, processedData,
                RESULT_OK);
    }

    private void finishActivityWithResult(String method, byte[] data,
            int bioCode) {
        // The result code is bioCode: RESULT_OK on success, otherwise a BiometricPrompt or
        // BiometricManager code.
        Intent intent = new Intent();
        intent.putExtra("method", method);
        // ISO-8859-1 maps each byte to one char from 0 to 255, so binary ciphertext survives as a
        // String if the caller decodes it with the same charset.
        intent.putExtra("data",
                new String(data, StandardCharsets.ISO_8859_1));
        setResult(bioCode, intent);
        finish();
        // Disables the exit animation so the activity vanishes at once.
        overridePendingTransition(0, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private int bioAvailability() {
        return bioAvailability(getApplicationContext());
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    public static int bioAvailability(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);

        return biometricManager.canAuthenticate(BIOMETRIC_STRONG);
    }
}
