/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.aquaticprime;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.exception.AccessDeniedException;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

/**
 * A licence key file: a property list dictionary of string values and a Signature. The signature is the SHA-1 digest
 * of all other values, concatenated in key order ignoring case, signed with the vendor's RSA private key (PKCS #1 v1.5
 * block type 1, no digest info). It is checked against the public key modulus (hex) given by the subclass with public
 * exponent 3. Anything that does not check out exactly is refused.
 */
public abstract class DictionaryLicense implements License {
    private static final Logger log = LogManager.getLogger(DictionaryLicense.class.getName());

    private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(3);
    private static final int SHA1_LENGTH = 20;
    private static final int MINIMUM_PADDING = 8;

    private final Local file;

    private NSDictionary dictionary;

    public DictionaryLicense(final Local file) {
        this.file = file;
    }

    /**
     * @return Modulus of the vendor's RSA public key in hex
     */
    protected abstract String getPublicKey();

    private synchronized NSDictionary read() throws InvalidLicenseException {
        if(null == dictionary) {
            if(null == file || !file.exists()) {
                throw this.invalid(LocaleFactory.localizedString("No registration key found", "License"));
            }
            final NSObject root;
            try(InputStream in = file.getInputStream()) {
                root = PropertyListParser.parse(in);
            }
            catch(AccessDeniedException e) {
                throw this.invalid(e.getMessage());
            }
            catch(Exception e) {
                throw this.invalid(e.getMessage());
            }
            if(!(root instanceof NSDictionary)) {
                throw this.invalid(LocaleFactory.localizedString("Not a property list dictionary", "License"));
            }
            dictionary = (NSDictionary) root;
        }
        return dictionary;
    }

    private InvalidLicenseException invalid(final String detail) {
        return new InvalidLicenseException(LocaleFactory.localizedString("Not a valid registration key", "License"),
                StringUtils.isBlank(detail) ? String.valueOf(file) : String.format("%s (%s)", detail, file));
    }

    @Override
    public boolean verify(final LicenseVerifierCallback callback) {
        try {
            this.check(this.read());
            log.info("Valid registration key {}", file);
            return true;
        }
        catch(InvalidLicenseException e) {
            log.warn("Invalid registration key {}. {}", file, e.getDetail());
            callback.failure(e);
            return false;
        }
    }

    private void check(final NSDictionary dict) throws InvalidLicenseException {
        final NSObject signature = dict.objectForKey("Signature");
        if(!(signature instanceof NSData)) {
            throw this.invalid(LocaleFactory.localizedString("Missing signature", "License"));
        }
        final BigInteger modulus;
        try {
            modulus = new BigInteger(this.getPublicKey(), 16);
        }
        catch(NumberFormatException | NullPointerException e) {
            throw this.invalid(LocaleFactory.localizedString("Invalid public key", "License"));
        }
        final byte[] signed = ((NSData) signature).bytes();
        final int length = (modulus.bitLength() + 7) / 8;
        if(signed.length != length) {
            throw this.invalid(LocaleFactory.localizedString("Invalid signature", "License"));
        }
        final BigInteger s = new BigInteger(1, signed);
        if(s.signum() <= 0 || s.compareTo(modulus) >= 0) {
            throw this.invalid(LocaleFactory.localizedString("Invalid signature", "License"));
        }
        // Recover the encoded block: 00 01 FF..FF 00 digest
        final byte[] block = toFixedLength(s.modPow(PUBLIC_EXPONENT, modulus), length);
        final int padding = length - SHA1_LENGTH - 3;
        if(padding < MINIMUM_PADDING || block[0] != 0x00 || block[1] != 0x01 || block[length - SHA1_LENGTH - 1] != 0x00) {
            throw this.invalid(LocaleFactory.localizedString("Invalid signature", "License"));
        }
        for(int i = 2; i < length - SHA1_LENGTH - 1; i++) {
            if(block[i] != (byte) 0xFF) {
                throw this.invalid(LocaleFactory.localizedString("Invalid signature", "License"));
            }
        }
        final byte[] digest = Arrays.copyOfRange(block, length - SHA1_LENGTH, length);
        if(!MessageDigest.isEqual(digest, this.digest(dict))) {
            throw this.invalid(LocaleFactory.localizedString("Signature does not match", "License"));
        }
    }

    private static byte[] toFixedLength(final BigInteger value, final int length) {
        final byte[] bytes = value.toByteArray();
        if(bytes.length == length) {
            return bytes;
        }
        final byte[] fixed = new byte[length];
        if(bytes.length > length) {
            System.arraycopy(bytes, bytes.length - length, fixed, 0, length);
        }
        else {
            System.arraycopy(bytes, 0, fixed, length - bytes.length, bytes.length);
        }
        return fixed;
    }

    /**
     * @return SHA-1 of the values of all keys but Signature, in key order ignoring case
     */
    private byte[] digest(final NSDictionary dict) throws InvalidLicenseException {
        final List<String> keys = new ArrayList<>(dict.keySet());
        keys.remove("Signature");
        keys.sort(String.CASE_INSENSITIVE_ORDER);
        final StringBuilder data = new StringBuilder();
        for(String key : keys) {
            final Object value = dict.objectForKey(key).toJavaObject();
            data.append(value);
        }
        try {
            return MessageDigest.getInstance("SHA-1").digest(data.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch(NoSuchAlgorithmException e) {
            throw this.invalid(e.getMessage());
        }
    }

    @Override
    public String getValue(final String property) {
        try {
            final NSObject value = this.read().objectForKey(property);
            return null == value ? null : value.toJavaObject().toString();
        }
        catch(InvalidLicenseException e) {
            return null;
        }
    }

    /**
     * @return Registered to the name, else the email, of the key
     */
    @Override
    public String getEntitlement() {
        String name = this.getValue("Name");
        if(StringUtils.isBlank(name)) {
            name = this.getValue("Email");
        }
        if(StringUtils.isBlank(name)) {
            return LocaleFactory.localizedString("Not a valid registration key", "License");
        }
        return MessageFormat.format(LocaleFactory.localizedString("Registered to {0}", "License"), name);
    }

    @Override
    public boolean isReceipt() {
        return false;
    }

    @Override
    public String toString() {
        return String.valueOf(file);
    }
}
