/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.sftp;

import ch.cyberduck.core.Scheme;
import ch.cyberduck.core.nio.LocalProtocol;

/**
 * SFTP over SSH, backed by the folder server: sessions are those of the file protocol (the bookmark's default path
 * names the folder), while type, scheme and default port 22 are those of SSH.
 */
public class SFTPProtocol extends LocalProtocol {

    @Override
    public String getIdentifier() {
        return "sftp";
    }

    @Override
    public Type getType() {
        return Type.sftp;
    }

    @Override
    public Scheme getScheme() {
        return Scheme.sftp;
    }

    @Override
    public String getName() {
        return "SFTP (SSH File Transfer Protocol)";
    }
}
