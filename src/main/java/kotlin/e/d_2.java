package kotlin.e;

/**
 * Declares no members of its own; everything it requires comes from a_2.
 */
public interface d_2 extends a_2 {}
