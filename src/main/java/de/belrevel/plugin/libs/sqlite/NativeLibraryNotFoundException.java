/*
 * Checked exception holding just a message string, nothing else.
 */
package de.belrevel.plugin.libs.sqlite;

public class NativeLibraryNotFoundException extends Exception {

    public NativeLibraryNotFoundException(String message) {
        super(message);
    }
}
