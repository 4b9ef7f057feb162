/*
 * These tests cover the error types. OpentokException builds its message from a code's title and
 * description, and every ErrorCode must have a description. Exceptions looks up descriptions by
 * domain and code name: a code of another domain throws IllegalArgumentException, and the
 * SubscriberErrorDomain lookup here expects null. Connection equality, hashing and ordering depend
 * on the connection ID alone.
 */
package com.opentok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ErrorsTest {

    @Test
    public void opentokExceptionCarriesDomainCodeAndTheCodesDescription() {
        OpentokException e = new OpentokException(OpentokException.Domain.SubscriberErrorDomain,
                OpentokException.ErrorCode.FailedToConnect);
        // The expected message is the code name split into words, then " - ", then the code's
        // description.
        assertEquals("Failed To Connect - The subscriber failed to connect to the stream.", e.getMessage());
        assertEquals(OpentokException.Domain.SubscriberErrorDomain, e.getErrorDomain());
        assertEquals(OpentokException.ErrorCode.FailedToConnect, e.getErrorCode());
        // Every ErrorCode value is checked, so a new code without a description fails here with
        // the code's name as the message.
        for (OpentokException.ErrorCode code : OpentokException.ErrorCode.values()) {
            assertNotNull(code.name(), OpentokException.getErrorDescription(code));
        }
    }

    @Test
    public void exceptionsDescribeACodeOnlyInItsOwnDomain() {
        assertEquals("Media Published - The publisher must publish audio or video.",
                new Exceptions("PublisherErrorDomain", "MediaPublished").getMessage());
        assertEquals(OpentokException.getErrorDescription(OpentokException.ErrorCode.AuthorizationFailure),
                Exceptions.getErrorDescription("SessionErrorDomain", "AuthorizationFailure"));
        // This expects null, while the next call, which uses a publisher code under the session
        // domain, must throw.
        assertNull(Exceptions.getErrorDescription("SubscriberErrorDomain", "FailedTrackMedia"));
        try {
            Exceptions.getErrorDescription("SessionErrorDomain", "MediaPublished");
            fail("a publisher code was described in the session domain");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void connectionsAreIdentifiedAndOrderedByConnectionId() {
        Connection a = new Connection("a", 1, "x");
        // This connection has the same ID as a but a different time and data, yet it must be equal
        // to a and compare as 0.
        Connection sameId = new Connection("a", 2, "y");
        Connection b = new Connection("b", 1, "x");
        assertEquals(a, sameId);
        assertEquals(a.hashCode(), sameId.hashCode());
        assertNotEquals(a, b);
        assertEquals(0, a.compareTo(sameId));
        // "a" sorts before "b" because ordering follows the connection ID.
        assertTrue(a.compareTo(b) < 0);
    }
}
