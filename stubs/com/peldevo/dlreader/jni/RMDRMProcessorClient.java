/*
 * Plain stand-in for the native reader engine's DRM device (not a rebuild of it). Results go to
 * DRMProcessorClient's finish methods, on the calling thread:
 * - activation is a sign-in: any non-empty ID and password activate; the record (ID and
 *   provider, not the password) is kept in the app's files folder, so it survives a restart;
 * - deactivation removes the record;
 * - fulfilment and account joining need the licence server, which always refuses;
 * - signatures and the device fingerprint are digests of their input and of a random device key
 *   made once in the app's files folder.
 */
package com.peldevo.dlreader.jni;

import android.net.Uri;
import android.text.TextUtils;

import com.peldevo.dlreader.DRMProcessorClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RMDRMProcessorClient {

    private static final String ACTIVATION_FILE = "rmsdk_activation.properties";
    private static final String DEVICE_KEY_FILE = "rmsdk_device.key";

    /**
     * Activates the device for the account.
     *
     * @param callback the client whose results are reported (through DRMProcessorClient)
     */
    public void activateDevice(String username, String password, String authProvider, RMDRMProcessorClient callback) {
        Set<String> errors = new HashSet<String>();
        File dir = RMSDK_JNI.getFilesDir();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            errors.add("E_ACTIVATION_CREDENTIALS_MISSING");
        } else if (null == dir) {
            errors.add("E_ACTIVATION_STORAGE_ERROR");
        } else {
            Properties record = new Properties();
            record.setProperty("username", username);
            record.setProperty("authProvider", null == authProvider ? "" : authProvider);
            OutputStream out = null;
            try {
                out = new FileOutputStream(new File(dir, ACTIVATION_FILE));
                record.store(out, null);
            } catch (IOException e) {
                errors.add("E_ACTIVATION_STORAGE_ERROR");
            } finally {
                close(out);
            }
        }
        DRMProcessorClient.getInstance().finishActivation(errors);
    }

    /**
     * Activates the accounts joined to the activated one. No account is ever joined here, so
     * this only reports whether the device is activated.
     */
    public void activateJoinedAccounts(RMDRMProcessorClient callback) {
        Set<String> errors = new HashSet<String>();
        if (0 == getListOfActivations().length) {
            errors.add("E_DEVICE_NOT_ACTIVATED");
        }
        DRMProcessorClient.getInstance().finishActivation(errors);
    }

    /**
     * Joining accounts needs the licence server, which always refuses.
     */
    public void joinAccounts(String username, String operatorURL, String title, RMDRMProcessorClient callback) {
        DRMProcessorClient.getInstance().finishJoinAccounts(
                Collections.singleton("E_JOIN_ACCOUNTS_REFUSED"), Uri.EMPTY);
    }

    /**
     * Removes the activation record.
     */
    public void deactivateDevice(RMDRMProcessorClient callback) {
        Set<String> errors = new HashSet<String>();
        File dir = RMSDK_JNI.getFilesDir();
        File record = null == dir ? null : new File(dir, ACTIVATION_FILE);
        if (null != record && record.exists() && !record.delete()) {
            errors.add("E_ACTIVATION_STORAGE_ERROR");
        }
        DRMProcessorClient.getInstance().finishDeactivation(errors);
    }

    /**
     * @return the activation records: none, or the one kept in the app's files folder
     */
    public RMActivationRecord[] getListOfActivations() {
        File dir = RMSDK_JNI.getFilesDir();
        File file = null == dir ? null : new File(dir, ACTIVATION_FILE);
        if (null != file && file.exists()) {
            Properties record = new Properties();
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                record.load(in);
                String username = record.getProperty("username");
                if (!TextUtils.isEmpty(username)) {
                    return new RMActivationRecord[] {
                        new RMActivationRecord(username, record.getProperty("authProvider", ""))
                    };
                }
            } catch (IOException e) {
                RMLog.w("RMDRMProcessorClient", "Unreadable activation record: " + e);
            } finally {
                close(in);
            }
        }
        return new RMActivationRecord[0];
    }

    /**
     * Fulfilment needs the licence server, which always refuses.
     */
    public void fulfillBook(String acsmUrl, RMDRMProcessorClient callback) {
        DRMProcessorClient.getInstance().finishFulfillment(
                Collections.singleton("E_FULFILLMENT_REFUSED"), Uri.EMPTY);
    }

    /**
     * Signs a challenge for an activated user: an HMAC-SHA256 of the challenge keyed with a digest
     * of the device key and the user ID.
     *
     * @return the signature, or null if the user is not activated here
     */
    public byte[] signChallenge(String user, String challenge) {
        byte deviceKey[] = getDeviceKey();
        for (RMActivationRecord record : getListOfActivations()) {
            if (null != deviceKey && record.getUserID().equals(user)) {
                try {
                    Mac mac = Mac.getInstance("HmacSHA256");
                    mac.init(new SecretKeySpec(digest("SHA-256", deviceKey, utf8(user)), "HmacSHA256"));
                    return mac.doFinal(utf8(challenge));
                } catch (Exception e) {
                    RMLog.w("RMDRMProcessorClient", "Signing failed: " + e);
                }
            }
        }
        return null;
    }

    /**
     * @return the SHA-1 digest of the device key, or null before the engine was created
     */
    public byte[] getDeviceFingerprint() {
        byte deviceKey[] = getDeviceKey();
        return null == deviceKey ? null : digest("SHA-1", deviceKey);
    }

    /**
     * @return the device's random key, made and kept on first use; null if it cannot be kept
     */
    private static synchronized byte[] getDeviceKey() {
        File dir = RMSDK_JNI.getFilesDir();
        if (null == dir) {
            return null;
        }
        File file = new File(dir, DEVICE_KEY_FILE);
        byte key[] = new byte[32];
        InputStream in = null;
        OutputStream out = null;
        try {
            if (file.length() == key.length) {
                in = new FileInputStream(file);
                if (in.read(key) == key.length) {
                    return key;
                }
            }
            new SecureRandom().nextBytes(key);
            out = new FileOutputStream(file);
            out.write(key);
            return key;
        } catch (IOException e) {
            RMLog.w("RMDRMProcessorClient", "No device key: " + e);
            return null;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * @return the digest of the parts, in order
     */
    static byte[] digest(String algorithm, byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            for (byte part[] : parts) {
                md.update(part);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(Charset.forName("UTF-8"));
    }

    private static void close(java.io.Closeable c) {
        if (null != c) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
