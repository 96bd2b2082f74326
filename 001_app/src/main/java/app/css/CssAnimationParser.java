/*
 * Reads a simple CSS stylesheet line by line and turns it into ElementInfo objects with their
 * KeyframeAnimation data. parse groups non-empty lines into blocks by brace depth and hands each
 * finished block to parseBlock, which picks a handler through detectBlockType. The handlers share
 * three lookup tables. A selector's style block and its animation block therefore fill the same
 * ElementInfo, and an animation name resolves to one object whether it is used before or after its
 * @-webkit-keyframes block. Each parse call resets this state first.
 */
package app.css;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;

import app.css.ElementInfo.GifContent;
import app.css.ElementInfo.ImageContent;
import app.css.ElementInfo.TextContent;
import app.css.KeyframeAnimation.Keyframe2;
import app.css.KeyframeAnimation.Transform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CssAnimationParser {
    /**
     * Lookups by name; elements also keeps each new element in first-seen order, and parse returns
     * that list.
     */
    private Map elementsByName = new HashMap();
    private List elements = new ArrayList();
    private Map animationsByName = new HashMap();

    /**
     * Types 1, 4 and 5 are element style blocks, 2 is a keyframes block and 3 is an animation
     * declaration; type 0 blocks are dropped.
     */
    private void parseBlock(List lines) {
        int type = detectBlockType(lines);
        switch (type) {
            case 1:
            case 4:
            case 5:
                parseElementBlock(lines, type);
                return;
            case 2:
                parseKeyframes(lines);
                return;
            case 3:
                parseAnimationDeclarations(lines);
                return;
            default:
                return;
        }
    }

    /**
     * Creates and registers an animation on first reference, so a name can be used before its
     * keyframes block is read.
     */
    private KeyframeAnimation getOrCreateAnimation(Map map, String name) {
        KeyframeAnimation obj = (KeyframeAnimation) map.get(name);
        if (obj == null) {
            obj = new KeyframeAnimation();
            obj.name = name;
            map.put(name, obj);
        }
        return obj;
    }

    /**
     * Returns 0 for null, empty or unparsable text instead of throwing.
     */
    private static float parseFloatSafe(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0.0f;
        }
        try {
            return Float.valueOf(str);
        } catch (NumberFormatException e) {
            return 0.0f;
        }
    }

    /**
     * Returns 0 for null, empty or unparsable text; Integer.valueOf rejects surrounding spaces, so
     * callers trim first, as parseColor does.
     */
    private static int parseIntSafe(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        try {
            return Integer.valueOf(str);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    /**
     * A new element goes into elements as well as the map, so the returned list holds each
     * distinct name once.
     */
    private ElementInfo getOrCreateElement(Map map, String name){
        ElementInfo elem = (ElementInfo) map.get(name);
        if(elem == null){
            elem = new ElementInfo();
            elem.name =name;
            map.put(name,elem);
            this.elements.add(elem);
        }
        return elem;
    }

    /**
     * The first line decides keyframes blocks. Otherwise the first line containing one of the
     * markers decides, so marker order within a block matters. A background-image line containing
     * gif gives 4, otherwise 1.
     */
    private int detectBlockType(List lines) {
        String str = (String) lines.get(0);
        if (str != null && str.startsWith("@-webkit-keyframes")) {
            return 2;
        }
        Iterator it = lines.iterator();
        while (it.hasNext()) {
            String line = (String) it.next();
            if (line.contains("background-image:")) {
                return line.contains("gif") ? 4 : 1;
            }
            if (line.contains("font-size")) {
                return 5;
            }
            if (line.contains("-webkit-animation-duration:")) {
                return 3;
            }
        }
        return 0;
    }
    /**
     * Collects keyframes in source order. Each line containing '% {' starts a new keyframe whose
     * offset is the percentage over 100, e.g. '50% {' gives 0.5. Transform and opacity lines fill
     * the current keyframe. A line ending in '}' clears it, so parseTransform ignores transform
     * lines outside a keyframe.
     */
    private void parseKeyframes(List lines) {
        String firstLine = (String) lines.get(0);
        String animName = extractBetween("@-webkit-keyframes ", " {", firstLine);
        KeyframeAnimation keyframe = getOrCreateAnimation(this.animationsByName, animName);
        Keyframe2 keyframe2 = null;
        Iterator it = lines.iterator();
        while (it.hasNext()) {
            String line = (String) it.next();
            if (line.contains("% {")) {
                keyframe2 = new Keyframe2();
                keyframe.keyframes.add(keyframe2);
                String offsetStr = extractBetween(null, "% {", line.trim());
                if (offsetStr != null) {
                    keyframe2.offset = parseFloatSafe(offsetStr.trim()) / 100.0f;
                }
            } else if (line.contains("-webkit-transform")) {
                parseTransform(extractBetween("-webkit-transform: ", ";", line), keyframe2);
            } else if (line.contains("opacity")) {
                keyframe2.alpha = parseFloatSafe(extractBetween("opacity: ", ";", line));
            } else if (line.endsWith("}")) {
                // a closing brace ends the current keyframe
                keyframe2 = null;
            }
        }
    }

    /**
     * Takes the selector as the second-to-last space-separated token of the first line, e.g.
     * '#img1 {' gives '#img1'. Durations and delays in seconds become milliseconds, e.g. '2.5s;'
     * gives 2500. Both write into element.animation, so the name line must come first in the
     * block.
     */
    private void parseAnimationDeclarations(List lines) {
        String firstLine = (String) lines.get(0);
        String[] parts = firstLine.split(" ");
        if (parts == null) {
            return;
        }

        String elementName = parts[parts.length - 2];
        String animName;
        ElementInfo element = getOrCreateElement(this.elementsByName, elementName);
        for (String line : (List<String>) lines) {
            if (line.contains("-webkit-animation-name")) {
                animName = extractBetween("-webkit-animation-name: ", ";", line);
                element.animation = getOrCreateAnimation(this.animationsByName, animName);
            } else if (line.contains("-webkit-animation-duration")) {
                String durationText = extractBetween("-webkit-animation-duration: ", "s;", line);
                element.animation.duration = (int) (parseFloatSafe(durationText) * 1000.0f);
            } else if (line.contains("-webkit-animation-delay")) {
                String delayText = extractBetween("-webkit-animation-delay: ", "s;", line);
                element.animation.delay = (int) (parseFloatSafe(delayText) * 1000.0f);
            }
        }
    }

    /**
     * Only the rgba(r, g, b, a) form is understood; alpha is scaled from 0-1 to 0-255 and rounded.
     * Example: rgba(255, 0, 0, 0.5) gives alpha 128 and red 255. Any other input yields opaque
     * black (-16777216).
     */
    private static int parseColor(String str) {
        if (TextUtils.isEmpty(str)) {
            return -16777216;
        }
        if (str.startsWith("rgba")) {
            String rgba = extractBetween("rgba(", ")", str);
            if (TextUtils.isEmpty(rgba)) {
                return -16777216;
            }
            String[] parts = rgba.split(",");
            if (parts != null && parts.length == 4) {
                return Color.argb(Math.round(parseFloatSafe(parts[3].trim()) * 255.0f), parseIntSafe(parts[0].trim()), parseIntSafe(parts[1].trim()), parseIntSafe(parts[2].trim()));
            }
        }
        return -16777216;
    }

    /**
     * Sets the type and a matching fresh content object, then fills fields line by line. The
     * else-if order matters: a 'text-align: left' line would otherwise be read as a left offset,
     * and color is tried last, so only lines no earlier test matched reach it.
     */
    private void parseElementBlock(List list, int type) {
        String firstLine = (String) list.get(0);
        String name = extractBetween(null, " {", firstLine);
        ElementInfo elemInfo = getOrCreateElement(this.elementsByName, name);
        elemInfo.type = type;
        switch (type){
            case 1:
                elemInfo.content = new ImageContent();
                break;
            case 4:
                elemInfo.content = new GifContent();
                break;
            case 5:
                elemInfo.content =new TextContent();
                break;
        }
        for (String line: (List<String>) list){
            if(line.contains("-webkit-transform: ")){
                String text = extractBetween("-webkit-transform: ",";",line);
                Transform transform = new Transform();
                elemInfo.transform = transform;
                parseTransform(text,transform);
            }else if(line.contains("width")){
                elemInfo.width = parseIntSafe(extractBetween("width: ","px;",line));
            }else if(line.contains("height")){
                elemInfo.height = parseIntSafe(extractBetween("height: ","px;",line));
            }else if(line.contains("top")){
                elemInfo.top = parseIntSafe(extractBetween("top: ","px;",line));
            }else if(line.contains("left") && !line.contains("text-align")){
                elemInfo.left = parseIntSafe(extractBetween("left: ","px;",line));
            }else if(line.contains("background-image")){
                //background-image: url('assets/103.png');
                String url = extractBetween("background-image: url('assets/","');",line);
                ((ImageContent)elemInfo.content).path = url;
            }else if(line.contains("text-align")){
                //text-align: center;
                String dir = extractBetween("text-align: ",";",line);
                TextContent content = (TextContent)elemInfo.content;
                // Only center is recognized; any other value leaves the default gravity.
                if("center".equals(dir)){
                    content.gravity = Gravity.CENTER;
                }
            }else if(line.contains("font-size")){
                // font-size: 20px;
                String sizeStr = extractBetween("font-size: ", "px;", line);
                TextContent textContent = (TextContent) elemInfo.content;
                textContent.textSize = parseFloatSafe(sizeStr);
            }else if(line.contains("color")){
                String pColor = "color: ";
                // Colors are stored only for text elements; other element types ignore color
                // lines.
                if(elemInfo.content instanceof TextContent) {
                    String colorStr = extractBetween(pColor, ";", line);
                    TextContent textContent = (TextContent) elemInfo.content;
                    textContent.color = parseColor(colorStr);

                }
            }
        }
    }


    /**
     * Splits the value at each space that follows a closing parenthesis, so each function call is
     * handled separately. Example: 'translate3d(10px, 20px, 0px) rotateZ(90deg)' sets translateX
     * 10, translateY 20 and rotateZ 90. Z components are ignored, and a null target or empty text
     * changes nothing.
     */
    private void parseTransform(String txt, Transform arg){
        if(TextUtils.isEmpty(txt) || arg == null){
            return;
        }
        //translate3d(100px, 100px, 0px)
        String[] arr = txt.split("(?<=\\)) ");
        if(arr== null) return;
        for (String a : arr){
            //translate3d (location)
            if(a.startsWith("translate3d")){
                String pText = "translate3d(";
                String textStr =extractBetween(pText,")",a);
                if(textStr == null) continue;
                String[] tmp = textStr.split("px, ");
                // Splitting on 'px, ' leaves '10', '20' and '0px'; only a three-part result is
                // accepted.
                if(tmp != null&&tmp.length ==3){
                    arg.translateX = parseIntSafe(tmp[0]);
                    arg.translateY = parseIntSafe(tmp[1]);
                }
            }else if(a.startsWith("rotateX")){
                String pDeg = "rotateX(";
                // Degree values must be whole numbers; '45.5deg' parses to 0.
                int deg =parseIntSafe(extractBetween(pDeg,"deg)",a));
                arg.rotateX = deg;

            }else if(a.startsWith("rotateY")){
                //rotateY(90deg)
                String pDeg = "rotateY(";
                int deg =parseIntSafe(extractBetween(pDeg,"deg)",a));
                arg.rotateY = deg;

            }else if(a.startsWith("rotateZ")){
                //rotateZ(90deg)
                String pDeg = "rotateZ(";
                int deg =parseIntSafe(extractBetween(pDeg,"deg)",a));
                arg.rotateZ = deg;

            }else if(a.startsWith("scale3d")) {
                //scale3d(0.5, 0.5, 0.5) rotateZ(300deg)
                String pText = "scale3d(";
                String textStr = extractBetween(pText, ")", a);
                if(textStr == null) continue;
                String[] xyz = textStr.split(", ");
                if(xyz != null&& xyz.length ==3){
                    arg.scaleX = parseFloatSafe(xyz[0]);
                    arg.scaleY = parseFloatSafe(xyz[1]);
                }
            }
        }
    }

    /**
     * Returns the text after the first occurrence of startToken up to the next endToken, e.g.
     * ('width: ', 'px;', 'width: 300px;') gives '300'. A null startToken starts at index 0, and a
     * null endToken stops before the last character. A null or empty line gives null.
     */
    private static String extractBetween(String startToken, String endToken, String line){
        if(TextUtils.isEmpty(line)){
            return null;
        }
        int st = 0;
        int end = 0;
        if(startToken == null){
            st = 0;
        }else {
            st = line.indexOf(startToken);
            st += startToken.length();
        }
        if(st == -1) return null;

        if(endToken == null){
            end = line.length()-1;
        }else {
            end = line.indexOf(endToken,st);
        }

        if(end == -1) return  null;

        return line.substring(st,end);
    }

    /**
     * Resets all state, then gathers non-empty lines while tracking brace depth; when depth
     * returns to zero the block is parsed and cleared. A line holding both braces counts only as
     * an opening. A brace-free line read at depth zero becomes a block of its own. Returns the
     * internal elements list itself, so a later parse call on the same parser clears it.
     */
    public List parse(InputStream inputStream) throws IOException {
        this.elementsByName.clear();
        this.elements.clear();
        this.animationsByName.clear();

        String line;
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        List lines = new ArrayList();
        int brackets = 0;
        while ((line = in.readLine()) != null) {
            if (!TextUtils.isEmpty(line)) {
                lines.add(line);
                if (line.contains("{")) {
                    brackets++;
                } else if (line.contains("}")) {
                    brackets--;
                }
                if (brackets == 0 && !lines.isEmpty()) {
                    parseBlock(lines);
                    lines.clear();
                }
            }
        }
        return this.elements;
    }
}
