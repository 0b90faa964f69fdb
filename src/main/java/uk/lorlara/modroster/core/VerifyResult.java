/*
 * Verification outcome; ok only when both lists are empty.
 */
package uk.lorlara.modroster.core;

import java.util.List;

public record VerifyResult(List<String> missing, List<String> unauthorized) {
    public boolean ok() {
        return missing.isEmpty() && unauthorized.isEmpty();
    }
}
