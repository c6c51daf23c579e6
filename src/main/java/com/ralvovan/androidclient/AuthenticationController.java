package com.ralvovan.androidclient;

import android.content.Context;
import android.database.Cursor;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the user's store login, stored through the CredentialsProvider with the password
 * AES-encrypted.
 */
public final class AuthenticationController {

    /** The AES key the stored password is encrypted with. */
    public static final SecretKeySpec PASSWORD_KEY = new SecretKeySpec(new byte[] {
            0x52, 0x61, 0x6c, 0x76, 0x6f, 0x56, 0x61, 0x6e, 0x43, 0x6c, 0x69, 0x65, 0x6e, 0x74, 0x4b, 0x31 }, "AES");

    /** The stored login columns: 0 is the username, 1 the encrypted password. */
    private static final String[] CREDENTIAL_COLS = {"email", "password"};

    private AuthenticationController() {
    }

    /** A username with its password in plain text. */
    public static class UserCredentials {
        public String username;
        public String password;
    }

    /**
     * Reads the stored login and decrypts its password.
     *
     * @return the stored login, or null where none is stored.
     */
    public static UserCredentials getUserCredentials(final Context context)
            throws GeneralSecurityException, UnsupportedEncodingException {
        final Cursor cursor = context.getContentResolver().query(CredentialsProvider.CONTENT_URI,
                CREDENTIAL_COLS, null, null, null);
        try {
            if (!cursor.moveToNext()) {
                return null;
            }
            final Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, PASSWORD_KEY);
            final UserCredentials credentials = new UserCredentials();
            credentials.username = cursor.getString(0);
            credentials.password = new String(cipher.doFinal(cursor.getBlob(1)), "UTF-8");
            return credentials;
        } finally {
            cursor.close();
        }
    }
}
