/*
 * Renders a tree of vector groups and paths onto a Canvas and measures its bounds. TreeRenderer
 * walks group children depth-first. drawGroup combines each group's own matrix with its parent's
 * and stores the result on the group. drawPathNode turns a path node into a Path, scales it from
 * viewport units to the target size, and then either clips the canvas or fills and strokes it with
 * two Paints that are created lazily and reused. getBounds repeats the walk without drawing and
 * reads the localMatrix values that drawGroup stored, so it reflects the most recent draw.
 * Builders assemble the nodes, and updateMatrix rebuilds a group's own matrix from its pivot,
 * scale, rotation and translation.
 */
package com.dorsazo.ark;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;

import util.TintInfo;

/**
 * Acts only as a namespace: the class is abstract, and its helper and every nested type are
 * static.
 */
abstract class VectorTree {

    /**
     * Applies alpha modulation to a color.
     */
    static int applyAlpha(int color, float alpha) {
        int originalAlpha = Color.alpha(color);
        // Only the alpha byte is scaled and RGB is kept. For 0x80FF0000 with alpha 0.5, 128 * 0.5
        // = 64, which gives 0x40FF0000. The product is truncated toward zero, and for factors from
        // 0 to 1 the new alpha stays within 0..255.
        int alphaMod = (int) (originalAlpha * alpha);
        return (color & 0x00FFFFFF) | (alphaMod << 24);
    }

    /**
     * Base for drawable nodes: it holds the parsed path commands, a name and a fill type, where 0
     * becomes winding and any other value even-odd. The renderer casts any node whose isClipPath
     * returns false to FullPath.
     */
    private static abstract class PathNode extends VNode {
        protected androidx.core.graphics.PathParser.PathDataNode[] pathData = null;
        String name;
        int fillType;

        public PathNode() {
            fillType = 0;
        }

        public boolean isClipPath() {
            return false;
        }

        /**
         * The target is always reset first, so a node without path data yields an empty path
         * instead of what the previous node left in the shared buffer.
         */
        public void buildPath(Path p) {
            p.reset();
            if (pathData != null) {
                androidx.core.graphics.PathParser.PathDataNode.nodesToPath(pathData, p);
            }
        }
    }

    public static class TreeRenderer {
        final VGroup root;
        private final Matrix renderMatrix = new Matrix();
        /**
         * pathBuffer is the single scratch path every node is built into, and renderPath receives
         * it after transforming. Both are refilled for each node, so neither can be held across
         * nodes.
         */
        private final Path pathBuffer;
        private final Path renderPath;

        /**
         * Each paint is created on first use and shared by all nodes. Every draw resets shader,
         * alpha and color, so those never carry over from an earlier node.
         */
        Paint fillPaint;
        Paint strokePaint;
        private PathMeasure pathMeasure;

        float offsetX = 0, offsetY = 0;
        float viewportWidth = 0, viewportHeight = 0;
        int rootAlpha = 255;
        String rootName = null;
        Boolean autoMirrored = null;
        final TintInfo tintInfo = new TintInfo();

        public TreeRenderer(VGroup root, float viewportWidth, float viewportHeight) {
            this.root = root;
            this.pathBuffer = new Path();
            this.renderPath = new Path();
            this.viewportWidth = viewportWidth;
            this.viewportHeight = viewportHeight;
        }

        /**
         * Unions the bounds of every path under the group into bounds, recursing into subgroups.
         * childBounds is reused for all children. Unions only grow a rect, so a stale value left
         * by an earlier sibling (for example after computePathBounds returns early) adds nothing
         * new.
         */
        private void accumulateBounds(VGroup group, RectF bounds) {
            RectF childBounds = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
            for (int i = 0; i < group.children.size(); i++) {
                VNode node = group.children.get(i);
                if (node instanceof VGroup) {
                    VGroup group1 = (VGroup) node;
                    accumulateBounds(group1, childBounds);
                    unionBounds(bounds, childBounds);
                } else if (node instanceof PathNode) {
                    PathNode pathNode = (PathNode) node;
                    computePathBounds(group, pathNode, childBounds);
                    unionBounds(bounds, childBounds);
                }
            }
        }

        /**
         * Builds and trims the path the same way drawPathNode does, but maps it only by the
         * group's stored localMatrix, without the viewport-to-pixel scale, so the result is in
         * viewport units. If the matrix collapses an axis, it returns and leaves bounds untouched.
         */
        private void computePathBounds(VGroup group, PathNode node, RectF bounds) {
            Matrix accumulatedMatrix = group.localMatrix;
            Path clipPath = pathBuffer;

            renderMatrix.set(accumulatedMatrix);
            float scale = getMatrixScale(accumulatedMatrix);
            if (scale == 0) {
                return;
            }
            node.buildPath(clipPath);
            Path path = pathBuffer;
            renderPath.reset();
            if (node.isClipPath()) {
                renderPath.setFillType(node.fillType == 0 ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
                renderPath.addPath(path, renderMatrix);
            } else {
                FullPath fullPath = (FullPath) node;
                // keep only the part between the trim start and end, shifted by the trim offset
                if (fullPath.trimPathStart != 0.0f || fullPath.trimPathEnd != 1.0f) {
                    // Fractions wrap modulo 1. Start 0.6, end 0.9 and offset 0.3 give start 0.9
                    // and end 0.2 (1.2 % 1). On a path of length 100 that keeps 90..100 followed
                    // by 0..20.
                    float start = (fullPath.trimPathStart + fullPath.trimPathOffset) % 1.0f;
                    float end = (fullPath.trimPathEnd + fullPath.trimPathOffset) % 1.0f;
                    if (pathMeasure == null) {
                        pathMeasure = new PathMeasure();
                    }
                    pathMeasure.setPath(pathBuffer, false);
                    final float len = pathMeasure.getLength();
                    start = start * len;
                    end = end * len;
                    path.reset();
                    if (start > end) {
                        pathMeasure.getSegment(start, len, path, true);
                        pathMeasure.getSegment(0f, end, path, true);
                    } else {
                        pathMeasure.getSegment(start, end, path, true);
                    }
                    path.rLineTo(0, 0);
                }
                renderPath.addPath(path, renderMatrix);
                if (fullPath.fill.hasFill()) {
                    FillSpec fillPaint = fullPath.fill;
                    if (this.fillPaint == null) {
                        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        this.fillPaint.setStyle(Paint.Style.FILL);
                    }
                    Paint paint = this.fillPaint;
                    if (fillPaint.hasShader()) {
                        Shader shader = fillPaint.getShader();
                        shader.setLocalMatrix(renderMatrix);
                        paint.setShader(shader);
                        paint.setAlpha(Math.round(fullPath.fillAlpha * 255));
                    } else {
                        paint.setShader(null);
                        paint.setAlpha(255);
                        paint.setColor(applyAlpha(fillPaint.getColor(), fullPath.fillAlpha));
                    }
                    renderPath.setFillType(fullPath.fillType == 0 ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
                }
            }
            // Writes the exact bounds of the transformed path over the caller's rect; unioning
            // happens in accumulateBounds.
            renderPath.computeBounds(bounds, true);
        }

        private static float crossProduct(float x0, float y0, float x1, float y1) {
            return x0 * y1 - y0 * x1;
        }

        /**
         * preConcat applies the group's own transform before the parent's, so a child point is
         * moved by this group first and then by each ancestor in turn. save and restore keep clips
         * set by this group's clip-path children from reaching anything drawn after the group.
         */
        private void drawGroup(VGroup group, Matrix parentMatrix, Canvas canvas, int width, int height, ColorFilter colorFilter) {
            group.localMatrix.set(parentMatrix);
            group.localMatrix.preConcat(group.matrix);
            canvas.save();
            for (int i = 0; i < group.children.size(); i++) {
                VNode node = group.children.get(i);
                if (node instanceof VGroup) {
                    VGroup group1 = (VGroup) node;
                    drawGroup(group1, group.localMatrix, canvas, width, height, colorFilter);
                } else if (node instanceof PathNode) {
                    PathNode pathNode = (PathNode) node;
                    drawPathNode(group, pathNode, canvas, width, height, colorFilter);
                }
            }
            canvas.restore();
        }

        /**
         * Maps the path by the group matrix and then by the viewport-to-target scale. With width
         * 48 on a 24-unit viewport, scaleX is 2. A group matrix with zero scale skips the node.
         * Clip paths narrow the canvas; other nodes are filled and then stroked, each only when
         * its FillSpec reports a fill.
         */
        private void drawPathNode(VGroup group, PathNode node, Canvas canvas, int width, int height, ColorFilter colorFilter) {
            final float scaleX = width / viewportWidth;
            final float scaleY = height / viewportHeight;
            final float minScale = Math.min(scaleX, scaleY);
            Matrix accumulatedMatrix = group.localMatrix;
            Path clipPath = pathBuffer;

            renderMatrix.set(accumulatedMatrix);
            renderMatrix.postScale(scaleX, scaleY);
            float scale = getMatrixScale(accumulatedMatrix);
            if (scale == 0) {
                return;
            }
            node.buildPath(clipPath);
            Path path = pathBuffer;
            renderPath.reset();
            if (node.isClipPath()) {
                renderPath.setFillType(node.fillType == 0 ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
                renderPath.addPath(path, renderMatrix);
                // The clip lasts until drawGroup restores the canvas, so it affects the later
                // children of the same group.
                canvas.clipPath(renderPath);
            } else {
                FullPath fullPath = (FullPath) node;
                // keep only the part between the trim start and end, shifted by the trim offset
                if (fullPath.trimPathStart != 0.0f || fullPath.trimPathEnd != 1.0f) {
                    // Same wrap as in computePathBounds. A trim end of 1 with zero offset becomes
                    // 0 after the modulo, so start exceeds end: the first segment runs from start
                    // to the end of the path and the second is empty.
                    float start = (fullPath.trimPathStart + fullPath.trimPathOffset) % 1.0f;
                    float end = (fullPath.trimPathEnd + fullPath.trimPathOffset) % 1.0f;
                    if (pathMeasure == null) {
                        pathMeasure = new PathMeasure();
                    }
                    pathMeasure.setPath(pathBuffer, false);
                    final float len = pathMeasure.getLength();
                    start = start * len;
                    end = end * len;
                    path.reset();
                    if (start > end) {
                        pathMeasure.getSegment(start, len, path, true);
                        pathMeasure.getSegment(0f, end, path, true);
                    } else {
                        pathMeasure.getSegment(start, end, path, true);
                    }
                    path.rLineTo(0, 0);
                }
                renderPath.addPath(path, renderMatrix);
                if (fullPath.fill.hasFill()) {
                    FillSpec fillPaint = fullPath.fill;
                    if (this.fillPaint == null) {
                        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        this.fillPaint.setStyle(Paint.Style.FILL);
                    }
                    Paint paint = this.fillPaint;
                    if (fillPaint.hasShader()) {
                        Shader shader = fillPaint.getShader();
                        // The shader gets the full render matrix, so a gradient defined in path
                        // coordinates moves and scales with the path. Alpha goes through the paint
                        // because the shader supplies the color.
                        shader.setLocalMatrix(renderMatrix);
                        paint.setShader(shader);
                        paint.setAlpha(Math.round(fullPath.fillAlpha * 255));
                    } else {
                        // Without a shader the alpha is folded into the color itself. Paint alpha
                        // goes back to 255 so that a value left by an earlier shaded node does not
                        // scale the color again.
                        paint.setShader(null);
                        paint.setAlpha(255);
                        paint.setColor(applyAlpha(fillPaint.getColor(), fullPath.fillAlpha));
                    }
                    paint.setColorFilter(colorFilter);
                    renderPath.setFillType(fullPath.fillType == 0 ? Path.FillType.WINDING : Path.FillType.EVEN_ODD);
                    canvas.drawPath(renderPath, paint);
                }
                if (fullPath.stroke.hasFill()) {
                    FillSpec strokePaint = fullPath.stroke;
                    if (this.strokePaint == null) {
                        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        this.strokePaint.setStyle(Paint.Style.STROKE);
                    }
                    Paint p = this.strokePaint;
                    // Join and cap change only when non-null, so a null keeps whatever an earlier
                    // stroked node set on the shared paint.
                    if (fullPath.strokeLineJoin != null) {
                        p.setStrokeJoin(fullPath.strokeLineJoin);
                    }
                    if (fullPath.strokeLineCap != null) {
                        p.setStrokeCap(fullPath.strokeLineCap);
                    }
                    p.setStrokeMiter(fullPath.strokeMiterLimit);
                    if (strokePaint.hasShader()) {
                        Shader shader = strokePaint.getShader();
                        shader.setLocalMatrix(renderMatrix);
                        p.setShader(shader);
                        p.setAlpha(Math.round(fullPath.strokeAlpha * 255));
                    } else {
                        p.setShader(null);
                        p.setAlpha(255);
                        p.setColor(applyAlpha(strokePaint.getColor(), fullPath.strokeAlpha));
                    }
                    p.setColorFilter(colorFilter);
                    // Stroke width follows the smaller viewport scale times the group's own scale.
                    // Width 1 with viewport scales 2 and 3 and an unscaled group gives a stroke 2
                    // pixels wide.
                    final float finalScale = minScale * scale;
                    p.setStrokeWidth(fullPath.strokeWidth * finalScale);
                    canvas.drawPath(renderPath, p);
                }
            }
        }

        private float getMatrixScale(Matrix accumulatedMatrix) {
            // Given unit vectors A = (0, 1) and B = (1, 0).
            // After matrix mapping, we got A' and B'. Let theta = the angel b/t A' and B'.
            // Therefore, the final scale we want is min(|A'| * sin(theta), |B'| * sin(theta)),
            // which is (|A'| * |B'| * sin(theta)) / max (|A'|, |B'|);
            // If  max (|A'|, |B'|) = 0, that means either x or y has a scale of 0.
            //
            // For non-skew case, which is most of the cases, matrix scale is computing exactly the
            // scale on x and y axis, and take the minimal of these two.
            // For skew case, an unit square will mapped to a parallelogram. And this function will
            // return the minimal height of the 2 bases.
            float[] unitVectors = new float[]{0, 1, 1, 0};
            accumulatedMatrix.mapVectors(unitVectors);
            // For a plain scale of 2 on x and 3 on y, the vectors map to (0,3) and (2,0). Their
            // lengths are 3 and 2 and the cross product is -6, so the result is 6 / 3 = 2, the
            // smaller scale.
            float scaleX = (float) Math.hypot(unitVectors[0], unitVectors[1]);
            float scaleY = (float) Math.hypot(unitVectors[2], unitVectors[3]);
            float crossProduct = crossProduct(unitVectors[0], unitVectors[1], unitVectors[2], unitVectors[3]);
            float maxScale = Math.max(scaleX, scaleY);

            float matrixScale = 0;
            if (maxScale > 0) {
                matrixScale = Math.abs(crossProduct) / maxScale;
            }
            return matrixScale;
        }

        /**
         * Grows outBounds edge by edge to cover bounds. An inverted input, such as the MAX/-MAX
         * starting rect, leaves outBounds unchanged.
         */
        private static void unionBounds(RectF outBounds, RectF bounds) {
            if (outBounds.left > bounds.left) {
                outBounds.left = bounds.left;
            }

            if (outBounds.top > bounds.top) {
                outBounds.top = bounds.top;
            }

            if (outBounds.right < bounds.right) {
                outBounds.right = bounds.right;
            }

            if (outBounds.bottom < bounds.bottom) {
                outBounds.bottom = bounds.bottom;
            }
        }

        private static final Matrix IDENTITY_MATRIX = new Matrix();

        public RectF getBounds() {
            // The rect starts inverted so the first union takes the child's edges. If no path
            // contributes, left still exceeds right and the rect is emptied below.
            RectF bounds = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
            accumulateBounds(root, bounds);
            if (bounds.left > bounds.right || bounds.top > bounds.bottom) {
                bounds.setEmpty();
            }
            return bounds;
        }

        /**
         * The int arguments are the target size in pixels; the tree is scaled to it from the
         * viewport size given to the constructor or setViewport. The root starts from the identity
         * matrix, so only group transforms and that scale apply.
         */
        public void draw(Canvas canvas, int viewportWidth, int viewportHeight, ColorFilter colorFilter) {
            drawGroup(root, IDENTITY_MATRIX, canvas, viewportWidth, viewportHeight, colorFilter);
        }

        public void setViewport(float viewportWidth, float viewportHeight) {
            this.viewportWidth = viewportWidth;
            this.viewportHeight = viewportHeight;
        }
    }

    /**
     * The private constructor limits subclasses to types nested in VectorTree.
     */
    abstract static class VNode {
        private VNode() {
        }
    }

    public static class FullPath extends PathNode {
        FillSpec fill, stroke;
        float trimPathStart, trimPathEnd, trimPathOffset;
        float strokeWidth, strokeAlpha, fillAlpha;
        Paint.Cap strokeLineCap;
        Paint.Join strokeLineJoin;
        float strokeMiterLimit;

        /**
         * Defaults: no trimming (start 0, end 1, offset 0), fill and stroke alpha 1, stroke width
         * 0, butt caps, and miter joins with limit 4.
         */
        FullPath() {
            strokeWidth = 0;
            strokeAlpha = 1;
            fillAlpha = 1;
            trimPathStart = 0;
            trimPathEnd = 1;
            trimPathOffset = 0;
            strokeLineCap = Paint.Cap.BUTT;
            strokeLineJoin = Paint.Join.MITER;
            strokeMiterLimit = 4;
        }

        public static class FullPathBuilder {
            private FullPath path = new FullPath();

            public FullPathBuilder setName(String name) {
                this.path.name = name;
                return this;
            }

            /**
             * A missing fill or stroke becomes FillSpec.ofColor(0), so the renderer can call
             * hasFill on both without null checks.
             */
            public FullPath build() {
                if (path.fill == null) {
                    path.fill = FillSpec.ofColor(0);
                }
                if (path.stroke == null) {
                    path.stroke = FillSpec.ofColor(0);
                }
                return this.path;
            }

            public FullPathBuilder setFillColor(int fillColor) {
                this.path.fill = FillSpec.ofColor(fillColor);
                return this;
            }

            /**
             * The path string is parsed once here, and buildPath replays the parsed nodes on every
             * draw.
             */
            public FullPathBuilder setPathData(String pathData) {
                this.path.pathData = androidx.core.graphics.PathParser.createNodesFromPathData(pathData);
                return this;
            }
        }
    }

    public static class VGroup extends VNode {
        /**
         * localMatrix holds the transform combined with the parents', written by drawGroup; matrix
         * holds only this group's own transform.
         */
        final android.graphics.Matrix localMatrix = new android.graphics.Matrix();
        final ArrayList<VNode> children = new ArrayList<>();
        /**
         * Read only by updateMatrix, so a value written directly takes effect only after
         * refreshMatrix runs.
         */
        float rotation = 0;
        private float pivotX = 0;
        private float pivotY = 0;
        private float scaleX = 1;
        private float scaleY = 1;
        private float translateX = 0;
        private float translateY = 0;

        final android.graphics.Matrix matrix = new android.graphics.Matrix();
        private String name = null;

        static void refreshMatrix(VGroup g) {
            g.updateMatrix();
        }

        /**
         * Moves the pivot to the origin, scales, rotates about the origin, and moves back plus the
         * translation, so the pivot stays fixed. With pivot (12,12) and scale 2, the point (12,12)
         * goes to (0,0), stays at (0,0), and returns to (12,12).
         */
        private void updateMatrix() {
            matrix.reset();
            matrix.postTranslate(-pivotX, -pivotY);
            matrix.postScale(scaleX, scaleY);
            matrix.postRotate(rotation, 0, 0);
            matrix.postTranslate(translateX + pivotX, translateY + pivotY);
        }

        public void setTranslateX(float translateX) {
            // The matrix is rebuilt only when the value actually changes.
            if (translateX != this.translateX) {
                this.translateX = translateX;
                updateMatrix();
            }
        }

        public void setTranslateY(float translateY) {
            if (translateY != this.translateY) {
                this.translateY = translateY;
                updateMatrix();
            }
        }

        public static class GroupBuilder {
            private VGroup group = new VGroup();

            public GroupBuilder addChild(VNode child) {
                this.group.children.add(child);
                return this;
            }

            public VGroup build() {
                // Computes the matrix from the current fields; with the defaults this is the
                // identity.
                refreshMatrix(this.group);
                return this.group;
            }
        }
    }
}
