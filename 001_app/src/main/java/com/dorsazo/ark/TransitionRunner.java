/*
 * Plays timed replacement transitions on layers: createRunner builds a runner for the replacement
 * kind only, and that runner's start gives each replacement its own ReplaceAnimation, which swaps
 * the target layer in its region for a first product layer. scheduleAll then starts each
 * animation's timer; each tick inserts the next product layer, waits for the parent layer to
 * report ready through prepareListener, plays the effect, and when the effect ends removes the old
 * layer and posts the next tick. start must come before scheduleAll, and all timing runs on one
 * main-thread handler shared by a runner's animations.
 */
package com.dorsazo.ark;

import com.dorsazo.ark2.Animation2;
import com.dorsazo.ark2.AnimationProduct;
import com.dorsazo.ark2.Effect;
import com.dorsazo.ark2.RenderResources;
import com.dorsazo.ark2.Replacement;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

abstract class TransitionRunner {
  public final Animation2 config;

  protected final Handler handler = new Handler(Looper.getMainLooper());

  TransitionRunner(Animation2 config) {
    this.config = config;
  }
  abstract boolean start(Layer parentLayer, RenderResources context, ArkView view);
  abstract void cancel();
  abstract void scheduleAll();

  public static TransitionRunner createRunner(Animation2 config) {
    // Any kind other than replacement gives null.
    switch (config.kind) {
      case "replacement":
        return new ReplacementRunner(config);
      default:
    }
    return null;
  }

  private static class ReplacementRunner extends TransitionRunner {

    private final List animations = new ArrayList();

    ReplacementRunner(Animation2 config) {
      super(config);
    }

    // Products are spread round-robin over the replacements.
    private List itemsFor(int pos) {
      // Each replacement gets n / s products, and at least one. With s = 2 and n = 5, k = 2:
      // position 0 gets 0 and 2, position 1 gets 1 and 3, and product 4 is never shown.
      List itemsFor = new ArrayList();
      int s = config.replacements.size();
      int n = config.products.size();
      int k = Math.max(1, n / s);
      for (int i = 0; i < k; i++) {
        Object object = config.products.get((i * s + pos) % n);
        itemsFor.add(object);
      }
      return itemsFor;
    }


    @Override
    void cancel() {
      for (Object x : animations) {
        ReplaceAnimation animation = (ReplaceAnimation) x;
        animation.cancel();
      }
      // Clearing the list makes a later scheduleAll do nothing until start runs again.
      animations.clear();
    }

    @Override
    boolean start(Layer parentLayer, RenderResources context, ArkView view) {
      // Empty lists end here, which also keeps itemsFor from dividing by zero replacements or
      // taking products modulo zero.
      if (config.replacements.isEmpty() || config.products.isEmpty()) {
        return false;
      }
      int n = config.replacements.size();
      for (int i = 0; i < n; i++) {
        Replacement replacement = config.replacements.get(i);
        ReplaceAnimation animation = new ReplaceAnimation(handler, replacement, itemsFor(i));
        animations.add(animation);
        animation.start(parentLayer, context, view);
      }
      return true;
    }

    @Override
    void scheduleAll() {
      for (Object x : animations) {
        ReplaceAnimation animation = (ReplaceAnimation) x;
        animation.schedule();
      }
    }
  }

  private static class ReplaceAnimation {
    private final Replacement item;
    private final List items;
    protected final Handler handler;
    /**
     * Starts at 1 because start already shows product 0; it also counts swaps for postSwap's
     * drift-free timing.
     */
    private int index = 1;
    private Animator animator;
    private long startTime;
    private RegionLayer region;
    private RenderResources context;
    private Layer layer;
    private Layer fromLayer;
    private Layer toLayer;
    /**
     * Set by prepareNext and cleared by the first ready callback, so each prepared layer triggers
     * at most one effect.
     */
    private boolean busy;
    private boolean started;
    private ArkView view;

    private void swapLayers() {
      // Drops the outgoing layer, promotes the incoming one, and queues the next tick one effect
      // duration later.
      if (fromLayer != null && region != null) {
        region.removeChild(fromLayer);
        fromLayer = toLayer;
        toLayer = null;
        postSwap(item.effect.duration);
      }
    }

    private final Animator.AnimatorListener endListener = new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        swapLayers();
      }
    };

    private void playEffect(View fromView, View toView) {
      Effect effect = item.effect;
      float scale;
      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.addListener(endListener);
      animator = animatorSet;
      // prepareNext left the incoming view at alpha 0.01, so it is made opaque before the effect;
      // fade then animates it from 0.
      toView.setAlpha(1.0f);
      switch (effect.kind) {
        case "fade":
          animatorSet.playTogether(
              ObjectAnimator.ofFloat(fromView, View.ALPHA, 1f, 0f).setDuration(effect.outDuration),
              ObjectAnimator.ofFloat(toView, View.ALPHA, 0f, 1f).setDuration(effect.inDuration)
          );
          break;
        case "slide":
          scale = view.getScale();
          // Both views move by the reversed in-vector in pixels: inVector.x 100 at view scale 2
          // gives toX -200, so the old view slides 200 left while the new one slides from -200 to
          // 0.
          float toX = -effect.inVector.x * scale;
          float toY = -effect.inVector.y * scale;
          animatorSet.playTogether(
              ObjectAnimator.ofFloat(fromView, View.TRANSLATION_X, 0, toX).setDuration(effect.outDuration),
              ObjectAnimator.ofFloat(fromView, View.TRANSLATION_Y, 0, toY).setDuration(effect.outDuration),
              ObjectAnimator.ofFloat(toView, View.TRANSLATION_X, toX, 0).setDuration(effect.inDuration),
              ObjectAnimator.ofFloat(toView, View.TRANSLATION_Y, toY, 0).setDuration(effect.inDuration)
          );
          break;
        case "zoom":
          // A non-positive scale falls back to 1.
          scale = effect.scale <= 0 ? 1f : effect.scale;
          // The old view shrinks from the effect scale to 0 while the new one grows from 0 to full
          // size.
          animatorSet.playTogether(
              ObjectAnimator.ofFloat(fromView, View.SCALE_X, scale, 0).setDuration(effect.outDuration),
              ObjectAnimator.ofFloat(fromView, View.SCALE_Y, scale, 0).setDuration(effect.outDuration),
              ObjectAnimator.ofFloat(toView, View.SCALE_X, 0, 1).setDuration(effect.inDuration),
              ObjectAnimator.ofFloat(toView, View.SCALE_Y, 0, 1).setDuration(effect.inDuration)
          );
          break;
        default:
          throw new RuntimeException("unsupported effect: " + effect);
      }
      animatorSet.start();
    }

    // Once started, delays are measured from the start time so swaps do not drift.
    private void postSwap(long delay) {
      long now = SystemClock.uptimeMillis();
      // Example: with duration 3000 and the first effect ending 3400 after start, index is 2, so
      // the next tick waits 6000 - 3400 = 2600 and lands at 6000.
      long delayTime = startTime > 0 ?
          delay * index - (now - startTime) :
          delay;
      handler.postDelayed(swapTask, delayTime);
    }

    private final Runnable swapTask = () -> prepareNext();

    private final Layer.LayerListener prepareListener = new Layer.LayerListener() {
      @Override
      public void onError(Layer source, Throwable error) {
        Log.e("ReplaceAnimationRunner", "onPrepareError", error);
      }

      @Override
      public void onReady(Layer source) {
        // Ignored unless a prepareNext is waiting; both layers and their views must exist before
        // the effect plays.
        if (!busy)
        {
          return;
        }
        busy = false;
        if (fromLayer == null || toLayer == null) {
          return;
        }
        View from = fromLayer.getView();
        View to = toLayer.getView();
        if (from != null && to != null) {
          playEffect(from, to);
        }
      }
    };

    // Inserts the next layer under the current one, nearly invisible until it is ready.
    private void prepareNext() {
      busy = true;
      // Post-increment picks the current item and then advances: with two items, index 1 shows
      // item 1 and index 2 wraps to item 0.
      AnimationProduct toItem = (AnimationProduct) items.get((index++) % items.size());
      int p = region.indexOfChild(fromLayer);
      toLayer = Layer.create(toItem.renderParams, context);
      region.insertChild(toLayer, p);

      if (toLayer != null) {
        View toView = toLayer.getView();
        if (toView != null) {
          toView.setAlpha(0.01f);
        }
      }
    }

    void cancel() {
      // The handler is shared by every animation of the runner, so this drops their pending ticks
      // too.
      handler.removeCallbacksAndMessages(null);
      if (animator != null) {
        // The end listener is removed first because cancelling an Animator still calls
        // onAnimationEnd, which would otherwise swap layers.
        animator.removeListener(endListener);
        animator.cancel();
        animator = null;
      }
      layer.removeListener(prepareListener);
    }

    boolean start(Layer parentLayer, RenderResources context, ArkView view) {
      layer = parentLayer;
      this.context = context;
      this.view = view;
      // Fails when the id is not found or the target is not a child of its region; the cast
      // assumes the parent is a RegionLayer.
      Layer targetLayer = parentLayer.findLayer(item.id);
      if (targetLayer == null) {
        return false;
      }
      Layer p = targetLayer.getParent();
      RegionLayer regionLayer = (RegionLayer) p;
      int pos = regionLayer.indexOfChild(targetLayer);
      if (pos == -1) {
        return false;
      }
      layer.addListener(prepareListener);
      // The target is replaced at the same position by a layer for product 0, which becomes
      // fromLayer.
      regionLayer.removeChild(targetLayer);
      Layer initLayer = Layer.create(
          ((AnimationProduct)items.get(0)).renderParams,
          context);
      regionLayer.insertChild(
          initLayer,
          pos);
      fromLayer = initLayer;
      region = regionLayer;
      return true;
    }

    void schedule() {
      // Runs once; the start time is recorded even when start failed, but no tick is posted
      // without a region.
      if (started) {
        return;
      }
      started = true;
      startTime = SystemClock.uptimeMillis();
      if (region == null) {
        return;
      }
      postSwap(item.effect.duration);
    }

    private ReplaceAnimation(Handler handler, Replacement item, List items) {
      this.item = item;
      this.items = items;
      this.handler = handler;
    }
  }
}
