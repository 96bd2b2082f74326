package org.andengine.util.modifier;

/**
 * Stand-in for AndEngine's IModifier (not served by a registry): something that changes an
 * entity over time; updaters hold one as their target.
 */
public interface IModifier {
}
