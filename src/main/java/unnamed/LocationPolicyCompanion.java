package unnamed;

/**
 * NativeLocationPolicy's companion: declares no members and is used only as a type.
 */
public final class LocationPolicyCompanion {
}
