/*
 * Base for a tree of layers built from render params: create picks a subclass by spec type, and
 * prepare resets state and calls the subclass load, which is to end in notifyReady or notifyError.
 * Both hop to the main thread through context.mainHandler, where the runner from prepare is told
 * and, on ready, the added listeners too. computeFrame fixes the frame once from spec size and
 * transform, layout places the lazily made view, and resetFrame clears frames up the parent chain
 * so they can be worked out again.
 */
package com.dorsazo.ark;

import com.dorsazo.ark2.Box;
import com.dorsazo.ark2.RenderParams;
import com.dorsazo.ark2.RenderResources;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class Layer {
  private static List instances = new ArrayList();
  private View view;
  private boolean loaded;
  protected LayerListener runner;
  private List listeners;
  private Throwable error;
  private Runnable pendingTask;
  private Layer parent;
  private Box pendingFrame = Box.ZERO;
  public Box frame = Box.ZERO;
  private float scale = 1.0F;
  public final RenderResources context;

  public final String type;
  public RenderParams spec;

  public Layer(String type, RenderParams spec, RenderResources context) {
    this.type = type;
    this.spec = spec;
    this.context = context;
  }

  /**
   * Unknown type strings give null, so callers must check the result.
   */
  public static Layer create(RenderParams spec, RenderResources context) {
    switch (spec.type) {
      case "image":
        return new ImageLayer(spec, context);
      case "rect":
        return new RectLayer(spec, context);
      case "textarea":
        return new TextLayer(spec, context);
      case "region":
        return new RegionLayer(spec, context);
      case "video":
        return new VideoLayer(spec, context);
      default:
        return null;
    }
  }

  private void dispatchError(Throwable e) {
    notifyError(e);
  }

  private void dispatchReady() {
    if (runner != null) {
      runner.onReady(this);
    }
    // Listeners are skipped if loaded was cleared between posting and running, for example by a
    // new prepare; the runner is told regardless.
    if (listeners != null && loaded) {
      for (Object o : listeners) {
        LayerListener listener = (LayerListener) o;
        listener.onReady(this);
      }
    }
  }

  private Runnable timeoutTask = () -> onPrepareTimeout();

  private void onPrepareTimeout() {
    Log.e("ddd", "prepare timeout: " + this);
  }

  void resetFrame() {
    // The identity check against the shared zero box ends the climb at a layer that is already
    // reset.
    if (pendingFrame == Box.ZERO) {
      return;
    }
    frame = pendingFrame = Box.ZERO;
    if (parent != null) {
      parent.resetFrame();
    }
  }

  protected boolean setFrame(float x, float y, float w, float h) {
    if (x == frame.x && y == frame.y && w == frame.width && h == frame.height) {
      return false;
    }
    frame = new Box(x, y, w, h);
    return true;
  }

  protected abstract void load();

  protected abstract View createView(Context context);

  protected void clearLoaded() {
    loaded = false;
  }

  public void onDetach() {}

  public void addListener(LayerListener listener) {
    if (listeners == null) {
      listeners = new ArrayList();
    }
    listeners.add(listener);
  }

  void attachTo(Layer parent) {
    // A layer may have only one parent, and attaching again without detach throws; attaching
    // resets this layer's frames and, through resetFrame, its parent's.
    if (this.parent != null) {
      throw new RuntimeException("Can't attach layer to " + parent + ", it is already attach to " + this.parent);
    }
    this.parent = parent;
    resetFrame();
  }

  void detach() {
    if (this.parent == null) {
      return;
    }
    this.parent = null;
  }

  public Layer findLayer(String id) {
    if (spec.data.id.equals(id)) {
      return this;
    }
    return null;
  }

  public View getView() {
    return this.view;
  }

  public Throwable getError() {
    return this.error;
  }

  public Box getPendingFrame() {
    return this.pendingFrame;
  }

  public Box getFrame() {
    return this.frame;
  }

  public Layer getParent() {
    return this.parent;
  }

  public View ensureView(Context context) {
    if (view != null) {
      return view;
    }
    view = createView(context);
    return view;
  }

  public interface LayerListener {
    void onError(Layer layer, Throwable error);
    void onReady(Layer layer);
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void layout(Context context, Box frame) {
    // Skips work when the frame equals the last one laid out or there is no view yet, so
    // ensureView must run first.
    if (pendingFrame.equals(frame)) {
      return;
    }
    if (view == null) {
      return;
    }
    // Edges are truncated to ints: x 10.7 and width 20.6 give left 10 and right 31, since 31.3
    // truncates.
    int left = (int) frame.x;
    int top = (int) frame.y;
    int right = (int) (frame.x + frame.width);
    int bottom = (int) (frame.y + frame.height);
    pendingFrame = frame;
    // A negative horizontal scale in the transform mirrors the view.
    if (spec.transform.entries.size() >= 2 &&
      spec.transform.affine.matrix[0] < 0) {
      view.setScaleX(spec.transform.affine.matrix[0]);
    }
    view.layout(left, top, right, bottom);
  }

  public void computeFrame(Context context, float scale) {
    // Runs only while frame is still the shared zero box; once it is set, resetFrame is needed
    // before it can be recomputed.
    if (frame != Box.ZERO) {
      return;
    }
    int width = 0;
    int height = 0;
    // Size stays 0 by 0 unless both spec dimensions are given, -1 meaning unset; width 100 at
    // scale 1.5 gives 150.
    if (spec.width != -1 && spec.height != -1) {
      width = (int) (spec.width * scale);
      height = (int) (spec.height * scale);
    }
    // Entries 4 and 5 of the affine matrix are used as the position, so a matrix[4] of 20 at scale
    // 1.5 gives x 30.
    float[] values = spec.transform.affine.matrix;
    int x = (int) (values[4] * scale);
    int y = (int) (values[5] * scale);
    setFrame(x, y, width, height);
  }

  protected void notifyError(Throwable e) {
    // On the main thread the error is recorded and the runner called directly; elsewhere the call
    // is posted and replaces any pending notification, since notifyReady uses the same pendingTask
    // slot.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      error = e;
      loaded = false;
      if (runner != null) {
        runner.onError(this, e);
      }
    } else {
      if (pendingTask != null) {
        context.mainHandler.removeCallbacks(pendingTask);
      }
      pendingTask = () -> dispatchError(e);
      context.mainHandler.post(pendingTask);
    }
  }

  protected void notifyReady() {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      // Repeated ready calls are ignored while loaded; dispatchReady is posted rather than called,
      // so listeners run on a later main-loop turn.
      if (loaded) {
        return;
      }
      loaded = true;
      context.mainHandler.post(() -> dispatchReady());
    } else {
      if (pendingTask != null) {
        context.mainHandler.removeCallbacks(pendingTask);
      }
      pendingTask = () -> notifyReady();
      context.mainHandler.post(pendingTask);
    }
  }

  /**
   * Clears the previous load state before load so a re-prepared layer can report ready again; the
   * listener replaces any earlier runner.
   */
  public void prepare(Layer.LayerListener listener) {
    loaded = false;
    error = null;
    runner = listener;
    load();
  }

  public void removeListener(LayerListener listener) {
    if (listeners == null) {
      return;
    }
    listeners.remove(listener);
  }
}
