/*
 * Key pairing a TileKey with a long token, compared on both fields, with the hash computed once in
 * the constructor so hashCode is only a field read.
 */
package app.soltanex;

import app.grid.TileKey;

public final class SourceKey {

    public final TileKey source;

    public final long token;

    public final int hash;

    public SourceKey(TileKey source, long token) {
        this.source = source;
        this.token = token;
        // Folds the token's upper 32 bits into the lower ones and mixes in the source hash; for
        // example, a source hash of 0 and a token of 1 give 31*217+1 = 6728.
        this.hash = 31 * (source.hash + 217) + (int) (token ^ token >>> 32);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other)
            return true;
        else if (!(other instanceof SourceKey))
            return false;
        else {
            SourceKey otherKey = (SourceKey) other;
            // The labelled block is left early only when both sources are null, so the token alone
            // decides; a null source against a non-null one returns false.
            sourcesMatch:
            {
                if (this.source == null) {
                    if (otherKey.source == null) {
                        break sourcesMatch;
                    }
                }

                if (this.source != null) {
                    if (!this.source.equals(otherKey.source)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            if (this.token != otherKey.token)
                return false;
            else
                return true;
        }
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

}
