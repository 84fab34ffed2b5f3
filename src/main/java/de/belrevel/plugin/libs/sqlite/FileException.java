/*
 * Checked exception that carries only a message text.
 */
package de.belrevel.plugin.libs.sqlite;

public class FileException extends Exception {

    public FileException(String message) {
        super(message);
    }
}
