package ch.iterate.mountainduck.sync.queue;

/**
 * File operation
 */
public enum Operation {
    /**
     * The only constant without a description.
     */
    purge,
    list,       // List directory files
    read,       // Download file
    write,      // Upload file
    rename,     // Rename file by moving
    delete,     // Delete file
    mkdir,      // Create directory
    timestamp,  // Set timestamp for file
    chmod,      // Set permission
    symlink,    // Set symbolic link on path
    lock,       // Lock file
    unlock,     // Unlock file
    exclude,    // Add file to exclusion list
}
