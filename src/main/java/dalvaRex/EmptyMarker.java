package dalvaRex;

/**
 * Holds no state and declares no members.
 */
class EmptyMarker {
}
