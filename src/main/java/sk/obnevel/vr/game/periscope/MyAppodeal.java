/*
 * Declares an empty public class with no fields or methods.
 */
package sk.obnevel.vr.game.periscope;

public class MyAppodeal
{
}
