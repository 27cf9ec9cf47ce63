/*
 * The one call a kernel makes to reach the card: send a command APDU, get the response APDU. It
 * has a single abstract method so that a lambda can stand in for a reader, as the probe and the
 * tests do.
 */
package ng.com.gwabs.softpos.kernel.transport;

import ng.com.gwabs.softpos.kernel.apdu.CommandApdu;
import ng.com.gwabs.softpos.kernel.apdu.ResponseApdu;

/** A contactless link to one card. */
@FunctionalInterface
public interface CardTransport {

    /**
     * Sends one command and returns the card's answer.
     *
     * @throws CardTransportException if the link fails before a complete response arrives
     */
    ResponseApdu transceive(CommandApdu command) throws CardTransportException;
}
