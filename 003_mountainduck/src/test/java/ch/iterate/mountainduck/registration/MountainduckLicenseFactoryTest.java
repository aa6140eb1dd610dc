/*
 * Checks how MountainduckLicenseFactory finds key files in the application support folder, orders
 * them and rejects them. Each test points the support and resources paths into the temp directory
 * and names this factory in "factory.licensefactory.class", so LicenseFactory.find goes through
 * it. The key helper writes property list files that carry a signature no key can verify. The
 * tests cover the case of no key at all, the sort order, verification failures, trial detection by
 * expiry and refusal by the expiry verifier.
 */
package ch.iterate.mountainduck.registration;

import ch.cyberduck.core.aquaticprime.InvalidLicenseException;
import ch.cyberduck.core.aquaticprime.License;
import ch.cyberduck.core.aquaticprime.LicenseFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.iterate.mountainduck.preferences.FilesystemDefaults;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

public class MountainduckLicenseFactoryTest {

    @TempDir
    java.nio.file.Path temp;

    @BeforeEach
    public void preferences() throws Exception {
        final Preferences preferences = new Preferences();
        PreferencesFactory.set(preferences);
        preferences.setDefaults(FilesystemDefaults.get());
        preferences.setDefaults(FilesystemDefaults.getBranding());
        preferences.setProperty("application.support.path", Files.createDirectories(temp.resolve("support")).toString());
        preferences.setProperty("application.resources.path", Files.createDirectories(temp.resolve("resources")).toString());
        // Without this property LicenseFactory.find would not use MountainduckLicenseFactory.
        preferences.setProperty("factory.licensefactory.class", MountainduckLicenseFactory.class.getName());
    }

    /**
     * Key file with the given fields and a signature that is not valid
     */
    private void key(final String name, final String version, final String expiry) throws Exception {
        // Version and Expiry are written only when not null, so keys without either can be tested.
        final NSDictionary dict = new NSDictionary();
        dict.put("Name", name);
        if(null != version) {
            dict.put("Version", version);
        }
        if(null != expiry) {
            dict.put("Expiry", expiry);
        }
        // A fixed signature of 512 bytes, each set to 1; every key written here therefore fails
        // verification.
        final byte[] signature = new byte[512];
        Arrays.fill(signature, (byte) 1);
        dict.put("Signature", new NSData(signature));
        // Only files named with the mountainducklicense extension are picked up; the other.plist
        // written in the test is not among the four keys listed.
        Files.write(temp.resolve("support").resolve(name + ".mountainducklicense"), dict.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void testUnregistered() {
        // With no key file present, find still returns a license; it fails with
        // MissingLicenseException as its first failure and reports "Missing Registration" as its
        // entitlement.
        final License license = LicenseFactory.find();
        final List<InvalidLicenseException> failures = new ArrayList<>();
        assertFalse(license.verify(failures::add));
        assertInstanceOf(MissingLicenseException.class, failures.get(0));
        assertEquals("Missing Registration", license.getEntitlement());
    }

    @Test
    public void testSortAndRefuseUnsigned() throws Exception {
        // This key has no Version field and still sorts last, after v1-2031.
        key("v1-2020", null, "2020-01-01T00:00:00");
        key("v2-2030", "2", "2030-01-01T00:00:00");
        key("v1-2031", "1", "2031-01-01T00:00:00");
        key("v2", "2", null);
        // A property list with a different extension, which the factory must ignore.
        Files.write(temp.resolve("support").resolve("other.plist"), new NSDictionary().toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
        // Highest version first, latest expiry first within a version, no expiry before any expiry
        assertEquals(Arrays.asList("v2", "v2-2030", "v1-2031", "v1-2020"),
                new MountainduckLicenseFactory().open().stream().map(l -> l.getValue("Name")).collect(Collectors.toList()));
        // None verifies
        final List<InvalidLicenseException> failures = new ArrayList<>();
        // Each call to open reads the folder again, giving new license objects.
        for(License key : new MountainduckLicenseFactory().open()) {
            assertFalse(key.verify(failures::add));
            // Trial when it has an expiry
            assertEquals(!"v2".equals(key.getValue("Name")), ((MountainduckLicenseKey) key).isTrial());
        }
        // Four keys, four failures collected.
        assertEquals(4, failures.size());
        // find also fails to verify, since it can only pick one of these keys.
        assertFalse(LicenseFactory.find().verify(failures::add));
        // Expired trial refused by its expiry
        final List<InvalidLicenseException> expired = new ArrayList<>();
        // Index 3 is v1-2020 by the asserted order, the key with the earliest expiry, which has
        // already passed.
        assertFalse(new ExpiryLicenseVerifier(new MountainduckLicenseFactory().open().get(3)).verify(expired::add));
        assertInstanceOf(ExpiredLicenseException.class, expired.get(0));
    }
}
