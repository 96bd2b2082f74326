package app.subtitle;

import android.view.View;

/**
 * Holds a {@link View} with an integer index and an optional label.
 */
public final class ViewInfo {

  /** The view. */
  public final View view;
  /** The integer index of the view. */
  public final int index;
  /** The optional label of the view. */
  public final String label;

  /**
   * Creates an instance without a label.
   *
   * @param view The view.
   * @param index The integer index of the view.
   */
  public ViewInfo(View view, int index) {
    // Label stays null here, so readers of label must handle null.
    this(view, index, /* label= */ null);
  }

  /**
   * Creates an instance.
   *
   * @param view The view.
   * @param index The integer index of the view.
   * @param label An optional label for the view.
   */
  public ViewInfo(View view, int index, String label) {
    // Nothing is validated: view may be null and index is stored as given.
    this.view = view;
    this.index = index;
    this.label = label;
  }
}
