/*
 * Per-frame element stepped by an elapsed time, with a reset hook.
 */
package render;

public interface Updatable
{
	void update(float inctime);
	void reset();
}
