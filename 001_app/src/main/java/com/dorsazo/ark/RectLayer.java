package com.dorsazo.ark;

import model.LayerNode;
import com.dorsazo.ark2.RenderResources;

import android.content.Context;
import android.view.View;

/**
 * A solid rectangle filled with the spec's color.
 */
class RectLayer extends Layer {
  public RectLayer(LayerNode spec, RenderResources context) {
    super("rect", spec, context);
  }

  @Override
  protected View createView(Context context) {
    View view = new View(context);
    view.setBackgroundColor(spec.fill.color);
    return view;
  }

  @Override
  protected void load() {
    // There is nothing to fetch, so the layer is ready at once.
    notifyReady();
  }
}
