/*
 * An updatable point source. The shown implementations write x at index 0 and y at index 1.
 */
package spread;

import render.Updatable;

public interface PointSource extends Updatable {
    void fillPosition(float[] position);
}
