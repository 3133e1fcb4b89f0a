// Stand-in for the product's outside database library: a user account of a directory (the local
// one keeps a salted password hash).
package com.vmware.loginsight.commons.db.data;

import com.vmware.loginsight.rbac.RBACUser;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class User {
    private static final SecureRandom random = new SecureRandom();

    private final String userName;
    private final String provider;
    private String email;
    private byte[] salt;
    private byte[] passwordHash;

    public User(String userName, String provider) {
        this.userName = userName;
        this.provider = provider;
    }

    /** The account of that user; null for none (which stands for shared content). */
    public static User fromRBACUser(RBACUser user) {
        return user == null ? null : user.getUser();
    }

    public String getUserName() {
        return userName;
    }

    public String getProvider() {
        return provider;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public synchronized void setPassword(String password) {
        salt = new byte[16];
        random.nextBytes(salt);
        passwordHash = hash(password, salt);
    }

    public synchronized boolean checkPassword(String password) {
        return password != null && passwordHash != null && MessageDigest.isEqual(passwordHash, hash(password, salt));
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException("PBKDF2 is not available", e);
        }
    }

    /** The same account: the same directory and name (names compare without case). */
    @Override
    public boolean equals(Object o) {
        return o instanceof User && provider.equals(((User) o).provider)
            && userName.equalsIgnoreCase(((User) o).userName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(provider, userName.toLowerCase(Locale.ROOT));
    }
}
