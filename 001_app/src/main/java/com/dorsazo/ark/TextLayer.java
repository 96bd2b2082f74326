/*
 * Builds and draws a text layer from a template. The constructor turns the template into a list of
 * draw items, either text runs or vector paths rasterised to bitmaps. For a template bound to a
 * price entry, it instead picks and styles the child for the currency, integer, dot or decimals
 * part of each shared price mapping, and writes the chosen params back into that mapping.
 * InnerTextView holds the items, merges their bounds and draws them with a scale and a pixel
 * offset. computeFrame measures that content, shifts and grows the frame, and for price bindings
 * of type 2 to 4 recomputes the frame's x from anchors and widths of preceding price parts, which
 * the constructors of other layers store in the shared mappings.
 */
package com.dorsazo.ark;

import com.dorsazo.ark2.Box;
import com.dorsazo.ark2.Command;
import com.dorsazo.ark2.LayoutInput;
import com.dorsazo.ark2.PriceItem;
import com.dorsazo.ark2.PriceMapping;
import com.dorsazo.ark2.RenderParams;
import com.dorsazo.ark2.RenderResources;
import com.dorsazo.ark2.TextData;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class TextLayer extends Layer {
    /**
     * Draw items built once in the constructor and handed to the view in createView; an empty list
     * gives a view with zero-sized content.
     */
    private List items;
    /**
     * Price entry found for the template's data id, or null when the template is not price-bound;
     * computeFrame only does price positioning when this is non-null.
     */
    private PriceItem textBinding;
    private Box state = Box.ZERO;
    private boolean hidden;
    /**
     * Kept so computeFrame can look up price groups and measure price text after construction.
     */
    private final RenderResources resources;

    /**
     * Custom view that draws every item in list order, applying one shared scale and subtracting
     * one offset so content whose bounds start off the origin lands inside the view.
     */
    public static class InnerTextView extends View {
        private final List texts = new ArrayList();
        private boolean hidden;
        private float textScale = 1.0f;
        private int offsetX;
        private int offsetY;

        public InnerTextView(Context context) {
            super(context);
        }

        public void hide() {
            hidden = true;
        }

        /**
         * Copies the given items into the view's own list, replacing any earlier ones, so later
         * changes to the caller's list do not reach the view.
         */
        public void setText(List<DrawItem> texts) {
            this.texts.clear();
            this.texts.addAll(texts);
        }

        /**
         * Returns early on an unchanged scale so a repeated computeFrame with the same ratio does
         * not trigger a redraw.
         */
        public void setTextScale(float scale) {
            if (textScale == scale) {
                return;
            }
            this.textScale = scale;
            invalidate();
        }

        /**
         * Returns the union of all item bounds at the current scale by starting from an inverted
         * rectangle (left/top at MAX, right/bottom at MIN) that the first merge replaces outright.
         * For example, one item at (10,5,30,20) yields exactly (10,5,30,20).
         */
        public Rect measureContent() {
            Rect bounds = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MIN_VALUE);
            Rect items = new Rect();
            Iterator iterator = texts.iterator();

            while(iterator.hasNext()) {
                DrawItem i = (DrawItem)iterator.next();
                i.measure(getContext(), textScale, items);
                TextLayer.expandBounds(bounds, items);
                String e = i.item.text;
            }

            // left is still MAX only when no item was merged, so an empty list reports (0,0,0,0)
            // instead of the inverted sentinel.
            if (bounds.left == Integer.MAX_VALUE) {
                bounds.set(0, 0, 0, 0);
            }

            return bounds;
        }

        /**
         * The offset is applied at draw time; computeFrame sets it to the content's top-left so
         * drawing shifts by the same amount the frame moved.
         */
        public void setOffset(int dx, int dy) {
            offsetX = dx;
            offsetY = dy;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A hidden view still takes part in layout; it just paints nothing.
            if (hidden) {
                return;
            }
            Iterator iterator = texts.iterator();

            while(iterator.hasNext()) {
                DrawItem i = (DrawItem)iterator.next();
                i.draw(canvas, textScale, offsetX, offsetY);
            }

        }
    }

    /**
     * Shared base for anything the view can draw; measure must fill outBounds in view pixels for
     * the given scale, and draw must use the same scale.
     */
    private abstract static class DrawItem {
        public static final float[] IDENTITY = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
        protected final Paint paint;
        protected final RenderParams item;
        protected final RenderResources layer;

        protected DrawItem(Paint paint, RenderParams item, RenderResources layer) {
            this.paint = paint;
            this.item = item;
            this.layer = layer;
        }

        public abstract void draw(Canvas canvas, float scale, float offsetX, float offsetY);

        public abstract void measure(Context context, float scale, Rect outBounds);

    }


    /**
     * Draws a single line of text centred on the translation held in the item's affine matrix,
     * using index 0 as the size factor and index 1 to derive rotation.
     */
    private static class TextDrawItem extends DrawItem {
        private String text;
        /**
         * Horizontal shift set by measure when the text captured at construction is wider than
         * item.text; draw adds it to the anchor x.
         */
        private float offsetX = 0f;

        protected TextDrawItem(Paint paint, RenderParams item, RenderResources layer) {
            super(paint, item, layer);
            this.text = item.text;
        }

        @Override
        public void draw(Canvas canvas, float textScale, float offsetX, float offsetY) {
            float[] transform = item.transform.affine.matrix;
            // Font size is the item's size times view scale times the matrix x-scale, so fontSize
            // 20, scale 1.5 and matrix[0] 0.5 give 15.
            paint.setTextSize(item.fontSize * textScale * transform[0]);
            paint.setColor(item.fill.argb);
            paint.setTypeface(layer.getTypeface(item.fontFamily));
            paint.setTextAlign(Paint.Align.CENTER);
            // For the literal tested here the size is cut to 90% and faux bold is switched on.
            if(text.equals("售罄") || text.equals("售罄")){
                paint.setTextSize(paint.getTextSize()*0.9F);
                paint.setFakeBoldText(true);
            }

            // Reads the rotation angle as asin of matrix[1]; for example matrix[1] = 0.5 gives 30
            // degrees. Values outside -1..1 give NaN from asin.
            float rotationDegrees = (float) Math.toDegrees((double) Float.valueOf((float) Math.asin((double) item.transform.affine.matrix[1])));

            // Any rotation recomputes the size from scratch at 80% of the base size, so this
            // replaces the 90% reduction applied above for the special literal.
            if(rotationDegrees != (float) 0){
                paint.setTextSize(item.fontSize * textScale * transform[0] *(float)0.8);
            }

            // 设置旋转中心点为文字中心
            canvas.save();
            // Rotating about the same point drawText uses keeps the text turning about its own
            // centred anchor; save and restore keep the rotation from leaking into later items.
            canvas.rotate(rotationDegrees,
                    transform[4] * textScale - offsetX + this.offsetX,
                    transform[5] * textScale - offsetY);

            // 在旋转后的坐标系中绘制文字
            canvas.drawText(text, transform[4] * textScale - offsetX + this.offsetX, transform[5] * textScale - offsetY, paint);
            // Restores the canvas matrix saved before the rotation, so the next item starts
            // unrotated.
            canvas.restore();
        }

        /**
         * Sets up the paint the same way as draw, without the rotation and the special-literal
         * changes, then reports a box whose bottom sits on the anchor y and whose width is centred
         * on the anchor x.
         */
        @Override
        public void measure(Context context, float textScale, Rect outBounds) {
            float[] transform = item.transform.affine.matrix;
            paint.setTextSize(item.fontSize * textScale * transform[0]);
            paint.setTypeface(layer.getTypeface(item.fontFamily));
            paint.setTextAlign(Paint.Align.CENTER);
            // Measures item.text first to get a reference width, then reuses outBounds for the
            // captured text's bounds.
            paint.getTextBounds(item.text, 0, item.text.length(), outBounds);
            int originalWidth = outBounds.width();
            paint.getTextBounds(this.text, 0, this.text.length(), outBounds);
            int nowWidth = outBounds.width();
            int heights = outBounds.height();
            // Only a wider captured text shifts the item: widths 40 and 60 at scale 2 give offsetX
            // (60-40)/2*2 = 20. A narrower text leaves any earlier offset untouched.
            if(nowWidth > originalWidth){
                this.offsetX = ((float) (nowWidth - originalWidth)/2)*textScale;
            }
            // Uses the measured text height as the box height above the baseline, so the box
            // ignores descenders below the anchor.
            outBounds.left = (int) (transform[4] * textScale - nowWidth/2 + offsetX);
            outBounds.top = (int) (transform[5] * textScale - heights);
            outBounds.right = outBounds.left + nowWidth;
            outBounds.bottom = outBounds.top + heights;
        }

    }

    /**
     * Vector shape drawn as a bitmap that is rendered lazily on the first measure and reused for
     * every later measure and draw.
     */
    private static class PathDrawItem extends DrawItem {
        private Bitmap bitmap;
        private float bitmapLeft;
        private float bitmapTop;
        /**
         * Size limits passed to the vector renderer; they come from the template's width and
         * height.
         */
        private final float maxWidth;
        private final float maxHeight;

        protected PathDrawItem(Paint paint, RenderParams item, RenderResources layer, float width, float height) {
            super(paint, item, layer);
            this.maxWidth = width;
            this.maxHeight = height;
        }

        @Override
        public void draw(Canvas canvas, float textScale, float offsetX, float offsetY) {
            // Nothing is drawn until measure has produced the bitmap.
            if (bitmap == null) {
                return;
            }
            canvas.drawBitmap(bitmap, bitmapLeft - offsetX, bitmapTop - offsetY, paint);
        }

        /**
         * Turns path commands into a path-data string: each letter followed by numbers separated
         * by spaces, with Z taking none. For example M at (1,2) then Z with zero offsets gives
         * "M1.0 2.0Z". An empty list returns null instead of an empty string.
         */
        private static String buildPathData(List commands, float offsetX, float offsetY) {
            if (commands.isEmpty()) {
                return null;
            } else {
                StringBuilder builder = new StringBuilder();
                Iterator iterator = commands.iterator();

                while(iterator.hasNext()) {
                    Command command = (Command)iterator.next();
                    switch(command.type) {
                        // Command types other than Z, M, L and A add nothing to the string.
                        case "Z":
                            builder.append(command.type);
                            break;
                        case "M":
                        case "L":
                            builder.append(command.type);
                            builder.append(command.x + offsetX);
                            builder.append(" ");
                            builder.append(command.y + offsetY);
                            break;
                        // Arc parameters go in the order rx, ry, x-axis rotation, large-arc flag,
                        // sweep flag, end x, end y, with the flags written as 1 or 0.
                        case "A":
                            builder.append(command.type);
                            builder.append(command.rx);
                            builder.append(" ");
                            builder.append(command.ry);
                            builder.append(" ");
                            builder.append(command.xAxisRotation);
                            builder.append(" ");
                            builder.append(command.largeArc ? 1 : 0);
                            builder.append(" ");
                            builder.append(command.sweep ? 1 : 0);
                            builder.append(" ");
                            builder.append(command.x + offsetX);
                            builder.append(" ");
                            builder.append(command.y + offsetX);
                    }
                }

                return builder.toString();
            }
        }

        @Override
        public void measure(Context context, float textScale, Rect outBounds) {
            // The bitmap is built only once, so later measures at a different textScale keep the
            // first size and position.
            if (bitmap == null) {
                float[] transform = item.transform.affine.matrix;
                String pathData = buildPathData(item.commands, 0.0F, 0.0F);
                VectorTree.FullPath fullPath = (new VectorTree.FullPath.FullPathBuilder()).setName("draw").setPathData(pathData).setFillColor(item.fill.argb).build();
                VectorTree.VGroup group = (new VectorTree.VGroup.GroupBuilder()).addChild(fullPath).build();
                VectorTree.TreeRenderer renderer = new VectorTree.TreeRenderer(group, maxWidth, maxHeight);
                RectF bounds = renderer.getBounds();
                // Translating the group by half the bounds moves the shape's centre to the middle
                // of the bitmap.
                group.setTranslateX(bounds.width() / 2.0F);
                group.setTranslateY(bounds.height() / 2.0F);
                // Places the bitmap so its centre sits on the matrix translation scaled by
                // textScale; for tx 50, width 20 and scale 2 the left is (50-10)*2 = 80.
                bitmapLeft = (transform[4] - bounds.width() / 2.0F) * textScale;
                bitmapTop = (transform[5] - bounds.height() / 2.0F) * textScale;
                renderer.setViewport(bounds.width(), bounds.height());
                // Rounds the scaled size to the nearest pixel by adding 0.5 before truncating, so
                // 20.4 at scale 1.5 (30.6) becomes 31.
                int bitmapWidth = (int)((double)(bounds.width() * textScale) + (double)0.5F);
                int bitmapHeight = (int)((double)(bounds.height() * textScale) + (double)0.5F);
                Bitmap b = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);
                renderer.draw(canvas, bitmapWidth, bitmapHeight, null);
                bitmap = b;
            }

            // Bounds come from the cached bitmap's position and its real pixel size.
            outBounds.set((int)bitmapLeft, (int)bitmapTop, (int)(bitmapLeft + (float)bitmap.getWidth()), (int)(bitmapTop + (float)bitmap.getHeight()));
        }
    }

    /**
     * Grows outBounds in place so it also covers items, e.g. (0,0,10,10) merged with (5,-2,20,8)
     * becomes (0,-2,20,10).
     */
    static void expandBounds(Rect outBounds, Rect items) {
        mergeBounds(outBounds, items);
    }

    /**
     * Widens each side of dest independently to include b; dest is modified and b is only read.
     */
    private static void mergeBounds(Rect dest, Rect b) {
        if (dest.left > b.left) {
            dest.left = b.left;
        }

        if (dest.top > b.top) {
            dest.top = b.top;
        }

        if (dest.right < b.right) {
            dest.right = b.right;
        }

        if (dest.bottom < b.bottom) {
            dest.bottom = b.bottom;
        }

    }

    /**
     * Measures a price part at scale 1, the reference size the constructor uses when laying out
     * parts side by side.
     */
    private Rect measureBounds(TextData items,RenderResources resources) {
        return this.measureText(items, resources, (float)1.0);
    }
    /**
     * Returns the bounds of the part's original text with font size times textScale, the part's
     * first font family, or the fallback family when the list is empty. The result is tight ink
     * bounds, so its left and top can be non-zero.
     */
    private Rect measureText(TextData items,RenderResources resources,float textScale) {
        Paint arts = new Paint();
        arts.setTextSize(items.layoutInput.fontSize * textScale );
        arts.setColor(items.layoutInput.colorIndex);
        arts.setTextAlign(Paint.Align.CENTER);
        // Same family choice as applyStyle, so the size measured here matches the one drawn later.
        if(items.layoutInput.fontFamilyList.isEmpty()){
            arts.setTypeface(resources.getTypeface("DIN Black"));
        }else{
            String famName = items.layoutInput.fontFamilyList.get(0);
            arts.setTypeface(resources.getTypeface(famName));
        }
        Rect artBounds = new Rect();
        arts.getTextBounds(items.originalText, 0, items.originalText.length(), artBounds);
        return artBounds;
    }
    /**
     * Copies the part's text, size and family into img, takes the symbol's matrix entries 1 and 2,
     * and shrinks the x and y scale when the combined part widths exceed the symbol width. For
     * example, widths totalling 200 against a symbol width of 150 give scale 0.75. img itself is
     * changed and returned.
     */
    private RenderParams applyStyle(PriceMapping price, TextData items, RenderParams img, int wholeTextWidth) {
        img.text = items.originalText;
        LayoutInput layout = items.layoutInput;
        img.fontSize = layout.fontSize;
        if(items.layoutInput.fontFamilyList.isEmpty()){
            img.fontFamily = "DIN Black";
        }else{
            String famName = items.layoutInput.fontFamilyList.get(0);
            img.fontFamily = famName;
        }
        img.transform.affine.matrix[1] = price.symbol.transform[1];
        img.transform.affine.matrix[2] = price.symbol.transform[2];
        if((float)wholeTextWidth > price.symbol.width ){
            float scale = price.symbol.width / (float)wholeTextWidth;
            img.transform.affine.matrix[0] = img.transform.affine.matrix[0] * scale;
            img.transform.affine.matrix[3] = img.transform.affine.matrix[3] * scale;
        }
        return img;
    }

    /**
     * With a price entry, each mapping in its linked group is checked for the part whose id equals
     * this template's id, and that part alone is styled and added. Without one, text and path
     * children of the template's graph children become draw items directly.
     */
    public TextLayer(RenderParams template, RenderResources resources) {
        super("textarea", template,resources);
        this.resources = resources;
        this.items = new ArrayList();
        PriceItem entry = resources.getPriceEntry(template.data.id);
        if (entry != null) {
            this.textBinding = entry;
            List mappings = (List)resources.getPriceGroups().get(this.textBinding.map.linkId);
            // No group, or an empty one, leaves items empty, so the view draws nothing.
            if (mappings == null || mappings.isEmpty()) {
                return;
            }

            for(int idx = 0; idx < mappings.size(); ++idx) {
                PriceMapping price = (PriceMapping)mappings.get(idx);
                // All four parts are measured at scale 1 for every mapping, because each part's
                // offset and the shrink in applyStyle depend on the combined width.
                Rect currBounds = measureBounds(price.currencyText,resources);
                Rect wholeBounds = measureBounds(price.integerText,resources);
                Rect wholeDotBounds = measureBounds(price.dotText,resources);
                Rect decimalBounds = measureBounds(price.decimalsText,resources);
                int wholeTextWidth = currBounds.width()+wholeBounds.width()+wholeDotBounds.width()+decimalBounds.width();
                RenderParams target;
                // Currency part: with no currency child it borrows the first integer child, and a
                // mapping with neither child is skipped.
                if (price.currencyText.id.equals(template.data.id)) {
                    if (price.currencyText.children.size() < 1){
                        if(price.integerText.children.isEmpty()){
                            continue;
                        }
                        target = price.integerText.children.get(0);
                        // In the borrowed case spec takes the symbol's y translation and, if it
                        // has no positive size, the currency text's measured size.
                        spec.transform.affine.matrix[5] = price.symbol.transform[5];
                        if(spec.width<=0 || spec.height<=0){
                            spec.height = currBounds.height();
                            spec.width = currBounds.width();
                        }
                    }else{
                        target = price.currencyText.children.get(0);
                    }
                    target = this.applyStyle(price, price.currencyText, target,wholeTextWidth);
                    if(target.height<=0 || target.width<=0){
                        target.width = currBounds.width();
                        target.height = currBounds.height();
                    }
                    // Anchors the centred text at half the currency width; the shift truncates, so
                    // a width of 37 gives 18.
                    target.transform.affine.matrix[4] = (float)(currBounds.width()>>1);
                    Paint paint = new Paint(1);
                    // An empty currency text adds no draw item, but the mapping still records spec
                    // and target so later price positioning can read them.
                    if(!price.currencyText.originalText.isEmpty()) {
                        this.items.add(new TextDrawItem(paint, target, resources));
                    }
                    price.currencyText.renderParams = spec;
                    price.currencyText.childrenRenderParams = target;

                } else if (price.integerText.id.equals(template.data.id)) {
                    // Integer part: the target is the second child of the template's first child
                    // when the part has more than one child, otherwise its first child; a part
                    // with no children is skipped.
                    float scale = 1;
                    if(price.integerText.children.size() < 1){
                        continue;
                    }else if (price.integerText.children.size() > 1){
                        target = template.children.get(0).children.get(1);
                    }else{
                        target = template.children.get(0).children.get(0);
                    }

                    target = this.applyStyle(price, price.integerText, target,wholeTextWidth);
                    if((float)wholeTextWidth > price.symbol.width){
                        scale = price.symbol.width / (float)wholeTextWidth;
                    }

                    // Anchor is half the integer width minus the width the currency loses when
                    // shrunk: whole 80, currency 20 and scale 0.75 give 40 - (20 - 15) = 35.
                    target.transform.affine.matrix[4] = (float)(wholeBounds.width()>>1) - ((float)currBounds.width() - ((float)currBounds.width()*scale));
                    Paint paint = new Paint(1);

                    this.items.add(new TextDrawItem(paint, target, resources));
                    // Stores the template and chosen child in the shared mapping; computeFrame
                    // matches on these renderParams ids and reads the child's x-scale.
                    price.integerText.renderParams = template;
                    price.integerText.childrenRenderParams = target;
                } else if (price.dotText.id.equals(template.data.id)) {
                    // A template without a positive size takes the dot text's measured size and
                    // becomes spec.
                    if(template.height <= 0 || template.width <= 0){
                        template.width = wholeDotBounds.width();
                        template.height = wholeDotBounds.height();
                        spec = template;
                    }
                    // An empty dot text is skipped entirely, so nothing is stored for it in the
                    // mapping.
                    if(price.dotText.originalText.isEmpty()){
                        continue;
                    }else if(price.dotText.children.size() < 1){
                        if(price.integerText.children.isEmpty()){
                            continue;
                        }
                        target = price.integerText.children.get(0);
                    }else{
                        target = price.dotText.children.get(0);
                    }
                    // The dot target gets the dot's measured size and is centred at half its
                    // width.
                    target = this.applyStyle(price, price.dotText, target,wholeTextWidth);
                    target.width = wholeDotBounds.width();
                    target.height = wholeDotBounds.height();
                    target.transform.affine.matrix[4] = (float) wholeDotBounds.width()/2;
                    Paint paint = new Paint(1);

                    this.items.add(new TextDrawItem(paint, target, resources));
                    price.dotText.renderParams = template;
                    price.dotText.childrenRenderParams = target;
                } else if (price.decimalsText.id.equals(template.data.id)) {
                    // Decimals part is handled only when its text is non-empty, otherwise the
                    // mapping is left as it is.
                    if(!price.decimalsText.originalText.isEmpty()) {
                        if(template.height <= 0 || template.width <= 0){
                            template.width = decimalBounds.width();
                            template.height = decimalBounds.height();
                            spec = template;
                        }
                        if(price.decimalsText.children.size() < 1){
                            if(price.integerText.children.isEmpty()){
                                continue;
                            }
                            target = price.integerText.children.get(0);
                        }else{
                            target = price.decimalsText.children.get(0);
                        }
                        // Same sizing and half-width anchoring as the dot, using the decimals
                        // bounds.
                        target = this.applyStyle(price, price.decimalsText, target,wholeTextWidth);
                        target.width = decimalBounds.width();
                        target.height = decimalBounds.height();
                        target.transform.affine.matrix[4] = (float)(decimalBounds.width()>>1);
                        Paint paint = new Paint(1);

                        this.items.add(new TextDrawItem(paint, target, resources));
                        price.decimalsText.renderParams = template;
                        price.decimalsText.childrenRenderParams = target;
                    }
                }
                ((List) resources.getPriceGroups().get(this.textBinding.map.linkId)).set(idx,price);
            }

        } else if (!template.children.isEmpty()) {
            // Children that are not graphs are logged and skipped; within a graph only text and
            // path items are drawn, anything else is logged.
            Iterator graphIterator = template.children.iterator();

            while(graphIterator.hasNext()) {
                RenderParams path = (RenderParams)graphIterator.next();
                if (!path.type.equals("graph")) {
                    Log.e("TextLayer", "Can't build for: " + path);
                } else if (!path.children.isEmpty()) {
                    Iterator itemIterator = path.children.iterator();

                    while(itemIterator.hasNext()) {
                        RenderParams item = (RenderParams)itemIterator.next();
                        Paint paint = new Paint(1);
                        if (item.type.equals("text")) {

                            this.items.add(new TextDrawItem(paint, item, resources));
                        } else if (item.type.equals("path")) {
                            // Paths are bounded by the template's size, which the renderer uses as
                            // the shape's maximum extent.
                            this.items.add(new PathDrawItem(paint, item, resources, template.width, template.height));
                        } else {
                            Log.e("TextLayer", "Unsupported item: " + item);
                        }
                    }
                }
            }
        }

    }

    @Override
    protected InnerTextView createView(Context context) {
        InnerTextView view = new InnerTextView(context);
        if (items != null) {
            view.setText(items);
        }

        if (hidden) {
            view.hide();
        }

        return view;
    }

    @Override
    public void layout(Context context, Box parentFrame) {
        super.layout(context, parentFrame);
    }

    @Override
    public void computeFrame(Context context, float parentResolveRatio) {
        // Reference comparison with Box.ZERO means the frame is computed only once; any later call
        // with another ratio returns at once.
        if (getFrame() != Box.ZERO) {
            return;
        }
        super.computeFrame(context, parentResolveRatio);
        InnerTextView view = (InnerTextView) getView();
        // The parent ratio becomes the text scale, so measuring and drawing use the same pixel
        // size.
        view.setTextScale(parentResolveRatio);
        Rect contentBounds = view.measureContent();
        int dx = contentBounds.left;
        int dy = contentBounds.top;
        // When content bounds start away from the origin, the frame moves by that amount and the
        // view's offset is set to match, so drawing shifts back into the frame. The height becomes
        // the larger of content and frame height plus half the content height; for content height
        // 40 and frame height 30 that is 40 + 20 = 60.
        if (dx != 0 || dy != 0) {
            Box frame = getFrame();
            float height = Math.max((float) contentBounds.height(), frame.height);
            height = height + (float)contentBounds.height()/2;
            this.setFrame(frame.x + (float) dx, frame.y + (float) dy, frame.width, height);
            ((InnerTextView) this.getView()).setOffset(dx, dy);
        }

        Box frame = this.getFrame();
        // If the content is wider or taller than the frame, the view is measured to the content
        // width and the larger of the two heights, and the frame is set to that size.
        if (contentBounds.width() > frame.width || contentBounds.height() > frame.height) {
            float contentH = Math.max((float) contentBounds.height(), frame.height);
            // EXACTLY forces the view to the content size.
            int w = View.MeasureSpec.makeMeasureSpec(contentBounds.width(), View.MeasureSpec.EXACTLY);
            int h = View.MeasureSpec.makeMeasureSpec((int) contentH, View.MeasureSpec.EXACTLY);
            InnerTextView textView = (InnerTextView)this.ensureView(context);
            textView.measure(w, h);
            this.setFrame(frame.x, frame.y, (float)contentBounds.width(), contentH);
        }
        //此处对PriceValues进行的渲染做调整
        if(textBinding !=null && (textBinding.type>=2 && textBinding.type <=4)) {
            // Reads the mappings that the price layers' constructors filled in; with none, frame
            // positioning stops here.
            List tempPriceValues = (List) resources.getPriceGroups().get(this.textBinding.map.linkId);
            if (tempPriceValues == null || tempPriceValues.isEmpty()) {
                return;
            }
            PriceMapping tempPrice;
            // The frame's y, width and height are kept and only x is replaced; if several mappings
            // match, the last one decides.
            Box temp = new Box(getFrame().x, getFrame().y, getFrame().width, getFrame().height);
            Iterator priceIterator = tempPriceValues.iterator();
            while(priceIterator.hasNext()) {
                tempPrice = (PriceMapping)priceIterator.next();
                // Type 2 uses the mapping whose integer renderParams share spec's id, and places
                // the frame just after the currency text.
                if(textBinding.type == 2 && tempPrice.integerText.renderParams.data.id.equals(spec.data.id)){
                    float currencypixe = 0f;
                    float decimalspixe = 0f;
                    float wholespixe = 0f;

                    // With no currency text, x comes from the currency params' anchor scaled by
                    // the ratio. It becomes the integer anchor instead when the integer anchor
                    // lies more than 100 pixels further right.
                    if(tempPrice.currencyText.originalText.isEmpty()){
                        currencypixe = tempPrice.integerText.renderParams.transform.affine.matrix[4]*parentResolveRatio;
                        decimalspixe = tempPrice.currencyText.renderParams.transform.affine.matrix[4]*parentResolveRatio;
                        if(currencypixe - decimalspixe > (float)100){
                            decimalspixe = currencypixe;
                        }
                    }else{
                        // The integer child's x-scale times the ratio becomes the text scale for
                        // measuring, so the widths follow the shrink applied in the constructor.
                        wholespixe = tempPrice.integerText.childrenRenderParams.transform.affine.matrix[0]*parentResolveRatio;
                        // This compares by reference with the shared empty params to choose which
                        // part's anchor is the start point.
                        if(tempPrice.currencyText.renderParams == RenderParams.emptyValue()){
                            currencypixe = tempPrice.integerText.renderParams.transform.affine.matrix[4]*parentResolveRatio;
                            float temp2 = measureText(tempPrice.currencyText,resources,wholespixe).width();
                            decimalspixe = currencypixe + temp2;
                        }else{
                            currencypixe = tempPrice.currencyText.renderParams.transform.affine.matrix[4]*parentResolveRatio;
                            float temp2 = measureText(tempPrice.currencyText,resources,wholespixe).width();
                            decimalspixe = currencypixe + temp2;
                        }
                    }
                    // x is the start anchor plus the currency width measured at the integer scale;
                    // for anchor 10 and width 24 the frame x is 34.
                    this.setFrame(decimalspixe , temp.y,temp.width,temp.height);
                }else if(textBinding.type == 3 && tempPrice.dotText.renderParams.data.id.equals(spec.data.id)){
                    if(tempPrice.dotText.originalText.isEmpty()){
                        continue;
                    }
                    float currencypixe = 0f;
                    float wholespixe = 0f;
                    float dotpixel = 0f;

                    wholespixe = tempPrice.integerText.childrenRenderParams.transform.affine.matrix[0]*parentResolveRatio;
                    if(tempPrice.currencyText.renderParams == RenderParams.emptyValue()){
                        currencypixe = tempPrice.integerText.renderParams.transform.affine.matrix[4]*parentResolveRatio;
                    }else{
                        currencypixe = tempPrice.currencyText.renderParams.transform.affine.matrix[4]*parentResolveRatio;
                    }
                    Rect currBounds = measureText(tempPrice.currencyText,resources,wholespixe);
                    Rect wholeBounds = measureText(tempPrice.integerText,resources,wholespixe);
                    Rect wholeDotBounds = measureText(tempPrice.dotText,resources,wholespixe);

                    // Dot centre is start + currency + integer + half the dot width: 10 + 24 + 60
                    // + 8/2 = 98.
                    dotpixel = currencypixe + currBounds.width() + wholeBounds.width() + wholeDotBounds.width()/2.0F;
                    this.setFrame(dotpixel,temp.y,temp.width,temp.height);
                } else if (textBinding.type == 4 && tempPrice.decimalsText.renderParams.data.id.equals(spec.data.id)) {
                    float currencypixe = 0f;
                    float wholespixe = 0f;
                    float decimalspixe = 0f;

                    wholespixe = tempPrice.integerText.childrenRenderParams.transform.affine.matrix[0]*parentResolveRatio;
                    if(tempPrice.currencyText.renderParams == RenderParams.emptyValue()){
                        currencypixe = tempPrice.integerText.renderParams.transform.affine.matrix[4]*parentResolveRatio;
                    }else{
                        currencypixe = tempPrice.currencyText.renderParams.transform.affine.matrix[4]*parentResolveRatio;
                    }
                    Rect currBounds = measureText(tempPrice.currencyText,resources,wholespixe);
                    Rect wholeBounds = measureText(tempPrice.integerText,resources,wholespixe);
                    Rect wholeDotBounds = measureText(tempPrice.dotText,resources,wholespixe);

                    // x is start + currency + integer widths plus one and a half dot widths: 10 +
                    // 24 + 60 + 8 + 4 = 106.
                    decimalspixe = currencypixe + currBounds.width() + wholeBounds.width() + wholeDotBounds.width() +wholeDotBounds.width()/2.0F;
                    this.setFrame(decimalspixe,temp.y,temp.width,temp.height);
                }

            }
        }
    }

    @Override
    protected void load() {
        // Readiness is reported at once, since the items are already built in the constructor and
        // the bitmaps are made during measuring.
        this.notifyReady();
    }
}
