/*
 * Receives the outcome of fetchVersions: true with parsed versions, or false with null.
 */
package com.prilaren.cdn;

public interface CdnCallback {

    void onResult(boolean success, CdnVersions versions);

}
