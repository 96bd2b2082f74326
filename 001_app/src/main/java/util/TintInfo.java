package util;

/**
 * The tint of a vector drawing (color list and blend mode). The renderer keeps one per tree; no
 * tint is applied by its callers, so it holds nothing.
 */
public class TintInfo {
}
