/*
 * Declares an empty final class in the game package with no fields or methods.
 */
package sk.obnevel.vr.game.periscope;

public final class GameVars$$ExternalSyntheticBackport0 {}
