/*
 * Checks that ResponseBuilder.build returns null when its key argument is not Base64, or decodes
 * but is not a usable key.
 */
package org.talrilio;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class ResponseBuilderTest {

    @Test
    void aBadPublicKeyGivesNull() {
        ResponseBuilder builder = new ResponseBuilder();
        assertNull(builder.build("s", "n", "not Base64!", "secret", "u", List.of("a"), 1));
        assertNull(builder.build("s", "n", "AAAA", "secret", "u", List.of("a"), 1));
    }
}
