/*
 * Immutable installation/owner pair that stands for one pending unlink. Value equality on both
 * fields lets list lookups and de-duplication treat equal pairs as one entry.
 */
package dev.belvario.workspace;

import unnamed.Equality;

public final class NativePushUnlink {
    public final String installation;
    public final String owner;

    public NativePushUnlink(String installation, String owner) {
        this.installation = installation;
        this.owner = owner;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof NativePushUnlink)) {
            return false;
        }
        NativePushUnlink other = (NativePushUnlink) obj;
        return Equality.areEqual(installation, other.installation) && Equality.areEqual(owner, other.owner);
    }

    @Override
    public int hashCode() {
        // Combines both fields with the usual 31 multiplier, consistent with equals.
        return installation.hashCode() * 31 + owner.hashCode();
    }

    @Override
    public String toString() {
        return "NativePushUnlink(installation=" + installation + ", owner=" + owner + ")";
    }
}
