/*
 * Checked exception thrown by send when no open session has the requested id.
 */
package fr.nordara.chat.specification.exceptions;

public class SessionNotFoundException extends Exception {

    public SessionNotFoundException(String sessionIdNotFound) {
        super("Session Id " + sessionIdNotFound + " not found.");
    }
}
