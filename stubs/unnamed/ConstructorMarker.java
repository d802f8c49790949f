package unnamed;

/** Stand-in for the Kotlin runtime's marker of synthetic constructors; never made, passed as null. */
public final class ConstructorMarker {
    private ConstructorMarker() { }
}
