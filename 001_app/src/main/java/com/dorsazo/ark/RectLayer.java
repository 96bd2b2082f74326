/*
 * A layer drawn as a plain View whose background is the spec's fill color; it has nothing to load,
 * so it reports ready at once.
 */
package com.dorsazo.ark;

import com.dorsazo.ark2.RenderParams;
import com.dorsazo.ark2.RenderResources;

import android.content.Context;
import android.view.View;

class RectLayer extends Layer {
  public RectLayer(RenderParams spec, RenderResources context) {
    super("rect", spec, context);
  }

  @Override
  protected View createView(Context context) {
    View view = new View(context);
    view.setBackgroundColor(spec.fill.argb);
    return view;
  }

  @Override
  protected void load() {
    notifyReady();
  }
}
