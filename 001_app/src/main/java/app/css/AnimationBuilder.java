/*
 * Turns parsed element descriptions into Android views and property animations. createAnimatorSet
 * walks the elements. For each animated image, GIF or text element, createView builds a view and
 * adds it to the parent FrameLayout, then createAnimator builds an endlessly repeating
 * ObjectAnimator for that view. All of these animators play together in one AnimatorSet. Sizes and
 * positions pass through scaleDimension, which caches a factor taken from the screen's larger side
 * on first use. The scale flag makes both methods swap the source X and Y translations through
 * centerX and centerY and shift rotation by -90 degrees.
 */
package app.css;

import com.dorsazo.player.base.app.AppContext;
import app.css.ElementInfo.Content;
import app.css.ElementInfo.ImageContent;
import app.css.ElementInfo.TextContent;
import app.css.KeyframeAnimation.Keyframe2;
import app.css.KeyframeAnimation.Transform;
import app.util3.SystemUtils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class AnimationBuilder {
    /**
     * Cached scale factor; zero means it is not yet computed, so the first scaleDimension call
     * fills it.
     */
    private float density;

    /**
     * Multiplies a source dimension by the larger screen side divided by 1920 and truncates the
     * result. Example: on a 1280x720 screen the factor is 1280/1920 ≈ 0.667, so 300 becomes 200.
     * The screen is measured only once per builder.
     */
    private int scaleDimension(int x){
        if(density==0){
            Context app = AppContext.getContext();
            int screenWidth  = SystemUtils.getScreenWidth(app);
            int screenHeight = SystemUtils.getScreenHeight(app);
            int screenBiggest = Math.max(screenWidth,screenHeight);
            density = screenBiggest/1920f;
        }
        return (int) (x*density);
    }

    /**
     * Adds half the difference of the two sizes to a source coordinate, then scales the sum.
     * Callers pass the element's width as elemHeight and its height as elemWidth. Example: top
     * 100, elemHeight 200 and elemWidth 50 give 100+25-100 = 25 before scaling.
     */
    private int centerX(int top, int elemHeight, int elemWidth){
        int topVal = top+elemWidth/2-elemHeight/2;
        return scaleDimension(topVal);
    }

    /**
     * Mirrors a source coordinate against 1080, subtracts half the summed sizes, then scales.
     * Example: left 100 with sizes 200 and 50 gives 1080-100-125 = 855 before scaling.
     */
    private int centerY(int left, int elemHeight, int elemWidth){
        int topVal = 1080-left-(elemHeight+elemWidth)/2;
        return scaleDimension(topVal);
    }

    /**
     * Returns null for one keyframe or none, since nothing can change. Otherwise a first pass
     * finds which properties differ from the first keyframe in any later keyframe. A second pass
     * then builds one Keyframe array for each such property. Only those arrays become
     * PropertyValuesHolders, so unchanged properties are never animated and keep the static values
     * createView applied.
     */
    public Animator createAnimator(KeyframeAnimation animation, View view, ElementInfo elem, boolean scale) {
        List keyframes = animation.keyframes;
        int keyframesCount = keyframes.size();
        if (keyframesCount <= 1) {
            return null;
        }

        Transform trans;
        boolean translateX = false;
        boolean translateY = false;
        boolean rotationX = false;
        boolean rotationY = false;
        boolean rotation = false;
        boolean scaleX = false;
        boolean scaleY = false;
        boolean alpha = false;
        // Integer.MIN_VALUE marks that the first keyframe has not been read yet; its values become
        // the baseline that every later keyframe is compared with.
        int trX = Integer.MIN_VALUE;
        int trY = 0;
        int trRotX = 0;
        int trRotY = 0;
        int trRot = 0;
        float trScaleX = 0f;
        float trScaleY = 0f;
        float trAlpha = 1f;
        int propCount = 0;
        Iterator iterator = keyframes.iterator();
        while(iterator.hasNext()){
            trans =(Keyframe2) iterator.next();
            if (trX == Integer.MIN_VALUE){//first frame
                trX = trans.translateX;
                trY = trans.translateY;
                trRotX = trans.rotateX;
                trRotY = trans.rotateY;
                trRot = trans.rotateZ;
                trScaleX = trans.scaleX;
                trScaleY = trans.scaleY;
                trAlpha = trans.alpha;
            } else {
                if(trX!=trans.translateX){
                    // In scale mode a change in source translateX animates the view's Y and a
                    // change in translateY animates X, matching the swap in the second pass. The
                    // flag checks keep propCount from counting a property twice.
                    if(scale && !translateY){
                        propCount++;
                        translateY = true;
                    }else if(!scale && !translateX){
                        propCount++;
                        translateX = true;
                    }
                }
                if(trY!=trans.translateY){
                    if(scale && !translateX){
                        propCount++;
                        translateX = true;
                    }else if(!scale && !translateY){
                        propCount++;
                        translateY = true;
                    }
                }
                if(trRotX != trans.rotateX && !rotationX){
                    propCount++;
                    rotationX = true;
                }
                if(trRotY != trans.rotateY && !rotationY){
                    propCount++;
                    rotationY = true;
                }
                if(trRot != trans.rotateZ && !rotation){
                    propCount++;
                    rotation = true;
                }
                if(trScaleX != trans.scaleX && !scaleX){
                    propCount++;
                    scaleX = true;
                }
                if(trScaleY != trans.scaleY && !scaleY){
                    propCount++;
                    scaleY = true;
                }
                if(trAlpha != trans.alpha && !alpha){
                    propCount++;
                    alpha = true;
                }
            }
        }

        // Arrays get the full keyframe count because every keyframe adds an entry for each
        // changing property, including frames where that value stays the same.
        Keyframe[]  framesX = translateX ? new Keyframe[keyframesCount] : null;;
        Keyframe[]  framesY = translateY ? new Keyframe[keyframesCount] : null;;
        Keyframe[]  framesRotationX = rotationX ? new Keyframe[keyframesCount] : null;;
        Keyframe[]  framesRotationY = rotationY ? new Keyframe[keyframesCount] : null;;
        Keyframe[]  framesRotation = rotation ? new Keyframe[keyframesCount] : null;;
        Keyframe[]  framesScaleX = scaleX ? new Keyframe[keyframesCount] : null;;
        Keyframe[]  framesScaleY = scaleY ? new Keyframe[keyframesCount] : null;;
        Keyframe[]  framesAlpha = alpha ? new Keyframe[keyframesCount] : null;;
        int keyframeCount = keyframes.size();

        for (int i = 0; i < keyframeCount; i++) {
            Keyframe2 keyframe = (Keyframe2) keyframes.get(i);
            if (scale) {
                // Same swap as in the counting pass: centerX takes the source translateY and
                // centerY takes the source translateX, giving absolute coordinates for View.X and
                // View.Y.
                if(translateX) framesX[i] = Keyframe.ofFloat(keyframe.offset,centerX(keyframe.translateY ,elem.width, elem.height)) ;
                if(translateY) framesY[i] = Keyframe.ofFloat(keyframe.offset,centerY(keyframe.translateX ,elem.width, elem.height)) ;
            } else {
                // Without scaling, the translate values become scaled absolute View.X and View.Y
                // positions in the parent.
                if(translateX) framesX[i] = Keyframe.ofFloat(keyframe.offset, scaleDimension(keyframe.translateX));
                if(translateY) framesY[i] = Keyframe.ofFloat(keyframe.offset, scaleDimension(keyframe.translateY));
            }
            if(rotationX) framesRotationX[i] = Keyframe.ofFloat(keyframe.offset, keyframe.rotateX);
            if(rotationY) framesRotationY[i] = Keyframe.ofFloat(keyframe.offset, keyframe.rotateY);
            // In scale mode the -90 degree shift matches the static rotation createView applies,
            // so the animation starts from the same angle.
            if(rotation)  framesRotation[i]  = Keyframe.ofFloat(keyframe.offset, scale ? keyframe.rotateZ-90 : keyframe.rotateZ);//纠正
            if(scaleX) framesScaleX[i] = Keyframe.ofFloat(keyframe.offset, keyframe.scaleX);
            if(scaleY) framesScaleY[i] = Keyframe.ofFloat(keyframe.offset, keyframe.scaleY);
            if(alpha) framesAlpha[i] = Keyframe.ofFloat(keyframe.offset, keyframe.alpha);
        }
        // propCount equals the number of non-null arrays, so index fills the holder array exactly;
        // holders are added in a fixed property order.
        PropertyValuesHolder[] values = new PropertyValuesHolder[propCount];
        int index = 0;
        if(framesX != null) {
            values[index++] = PropertyValuesHolder.ofKeyframe(View.X,framesX);
        }
        if(framesY != null){
            values[index++] = PropertyValuesHolder.ofKeyframe(View.Y,framesY);
        }
        if(framesRotationX != null){
            values[index++] = PropertyValuesHolder.ofKeyframe(View.ROTATION_X,framesRotationX);
        }
        if(framesRotationY != null){
            values[index++] = PropertyValuesHolder.ofKeyframe(View.ROTATION_Y,framesRotationY);
        }
        if(framesRotation != null){
            values[index++] = PropertyValuesHolder.ofKeyframe(View.ROTATION,framesRotation);
        }
        if(framesScaleX != null){
            values[index++] = PropertyValuesHolder.ofKeyframe(View.SCALE_X,framesScaleX);
        }
        if(framesScaleY != null){
            values[index++] = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,framesScaleY);
        }
        if(framesAlpha != null){
            values[index++] = PropertyValuesHolder.ofKeyframe(View.ALPHA,framesAlpha);
        }

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,values);
        // Duration is in milliseconds as the parser computed it; the animation restarts forever.
        animator.setDuration(animation.duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        return animator;
    }

    /**
     * Skips elements that have no animation, whose type is not 1, 4 or 5, or whose view could not
     * be built. Each accepted element also gets its view added to parent. An empty input yields an
     * empty AnimatorSet, and the caller must start the set.
     */
    public Animator createAnimatorSet(List elements, FrameLayout parent, ImageResolver imageResolver, boolean scale) {
        List animList = new ArrayList(elements.size());
        for(Object obj : elements){
            ElementInfo elem = (ElementInfo) obj;
            //only image
            if(elem.animation == null) continue;
            if(elem.type !=1 && elem.type != 5 && elem.type != 4) continue;

            View view = createView(elem,parent,imageResolver,scale);
            if(view == null) continue;

            Animator animator = createAnimator(elem.animation,view,elem,scale);
            if(animator != null) animList.add(animator);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animList);
        return set;
    }

    /**
     * Builds one view, places it in parent through margins and applies the element's static
     * transform. Returns null without adding anything when the type has no view case or the GIF
     * file is missing. elem.transform must be set, which the parser does only when the block has a
     * -webkit-transform line.
     */
    public View createView(ElementInfo elem, FrameLayout parent, ImageResolver imageResolver, boolean scale) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(scaleDimension(elem.width),scaleDimension(elem.height));
        Content content = elem.content;
        String resolved = null;
        if (elem.type == 1 || elem.type == 4) {

            // Images go through the caller's resolver, then the type is rewritten from the content
            // path: a path ending in gif gives 4 and anything else gives 1. The switch below
            // therefore follows the path rather than the block type.
            resolved = imageResolver.resolve(elem.name, elem, ((ImageContent) content).path);

            if(((ImageContent) content).path!=null && ((ImageContent) content).path.endsWith("gif")){
                elem.type = 4;
            }else {
                elem.type = 1;
            }
        }
        View view = null;
        switch (elem.type){
            case 1:
                ImageView imageView = new ImageView(parent.getContext());
                view = imageView;
                Context appContext = AppContext.getContext();
                // Glide loads the image asynchronously into the view, using the application
                // context.
                Glide.with(appContext).load(Uri.parse(resolved)).into(imageView);
                break;
            case 4:
                // Drops the first six characters of the resolved string and reads the rest as a
                // local file path.
                File gifFile = new File(resolved.substring(6));
                if(gifFile.exists()){
                    GifImageView gifImageView = new GifImageView(parent.getContext());
                    gifImageView.setImageURI(Uri.fromFile(gifFile));
                    view = gifImageView;
                }else {
                    Log.e("","file not exist:"+resolved);
                }
                break;
            case 5:
                TextContent textContent = (TextContent) elem.content;
                TextView textView = new TextView(parent.getContext());
                view = textView;
                textView.setText("This is just a test");
                textView.setGravity(textContent.gravity);
                // Text size is applied in raw pixels, without scaleDimension.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,textContent.textSize);
                break;
        }
        if(view == null){
            return null;
        }
        Transform trans = elem.transform;
        // The scale branch uses the same swapped mapping as createAnimator, so the resting
        // position matches the animation frames.
        if(scale){
            lp.leftMargin = centerX(trans.translateY,elem.width,elem.height);
            lp.topMargin = centerY(trans.translateX,elem.width,elem.height);
        }else {
            lp.leftMargin = scaleDimension(trans.translateX);
            lp.topMargin = scaleDimension(trans.translateY);
        }
        view.setScaleX(trans.scaleX);
        view.setScaleY(trans.scaleY);
        view.setRotationX(trans.rotateX);
        view.setRotationY(trans.rotateY);
        if(scale) {
            view.setRotation(trans.rotateZ - 90);//纠正
        }else {
            view.setRotation(trans.rotateZ);
        }
        parent.addView(view,lp);
        return view;
    }

    /**
     * Maps an element's name, info and parsed image path to a URI string. For still images
     * createView parses the string with Uri.parse; for GIFs it reads everything after the first
     * six characters as a file path.
     */
    public interface ImageResolver {
        String resolve(String elementName, ElementInfo elementInfo, String path);
    }
}
