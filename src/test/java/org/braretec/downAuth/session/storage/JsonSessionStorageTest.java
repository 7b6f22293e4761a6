/*
 * Checks that JsonSessionStorage round-trips a CachedSession through a JSON file in a temporary
 * directory, bringing back the profile property, ASN number, PIN hash, login count and last-auth
 * timestamp. It also checks that an unknown UUID loads as null, and that a file cut to its first
 * 40 characters loads as null.
 */
package org.braretec.downAuth.session.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velocitypowered.api.util.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.braretec.downAuth.model.CachedSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonSessionStorageTest {
    @Test
    void savedSessionLoadsBackWithItsProfile(@TempDir Path dir) throws Exception {
        JsonSessionStorage storage = new JsonSessionStorage(dir);
        CachedSession s = new CachedSession(UUID.randomUUID(), "p1");
        s.setPropertiesFromGameProfile(List.of(new GameProfile.Property("textures", "skin", "sig")));
        s.setAsnNumber(64512);
        s.setPinHash("abc");
        s.incrementSuccessfulLogins();
        storage.save(s);

        CachedSession back = storage.load(s.getPlayerUuid());
        GameProfile profile = back.toGameProfile();
        GameProfile.Property p = profile.getProperties().get(0);
        // Joining the fields into one string lets a single failure message show every field that
        // came back wrong.
        assertEquals(s.getPlayerUuid() + " p1 textures skin sig",
                profile.getId() + " " + profile.getName() + " " + p.getName() + " " + p.getValue() + " " + p.getSignature());
        assertEquals("64512 abc 1 " + s.getLastAuthTimestamp(),
                back.getAsnNumber() + " " + back.getPinHash() + " " + back.getSuccessfulLogins() + " " + back.getLastAuthTimestamp());
        assertNull(storage.load(UUID.randomUUID()));

        // This relies on the storage writing each session to sessions/<uuid>.json under the given
        // directory, and readString throws if that layout changes.
        Path file = dir.resolve("sessions/" + s.getPlayerUuid() + ".json");
        // substring(0, 40) needs the saved JSON to be at least 40 characters long, or it throws
        // before the truncation case is tested.
        Files.writeString(file, Files.readString(file).substring(0, 40));
        assertNull(storage.load(s.getPlayerUuid()), "a truncated file loads as no session");
    }
}
