/*
 * Holds one contents entry's identifier, local version and two content strings as final fields,
 * set through a package-private constructor whose last argument is the version.
 */
package com.fenmero.app.contents;

public final class ContentsInfo
{
    public final String contentsId;
    public final long localVersion;
    public final String localContents;
    public final String extractedContents;
    
    ContentsInfo(final String contentsId, final String localContents, final String extractedContents, final long localVersion) {
        this.contentsId = contentsId;
        this.localVersion = localVersion;
        this.localContents = localContents;
        this.extractedContents = extractedContents;
    }
}
