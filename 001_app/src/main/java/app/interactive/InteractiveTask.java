/*
 * Models an interactive playback task as nested value objects. An InteractiveTask bundles a play
 * level, a context list, a trigger list, one MTrigger and two action shapes, ActionData and
 * NewActionData. Nested static classes describe what those hold, down to resource trees, voice
 * notes and per-kind trigger conditions. No type here does work beyond construction, structural
 * equality, hashing and string rendering. Every field is set once in a constructor, and all but
 * Content.intent and Content.queryApi are final. Lists and the HashMap are stored by reference
 * with no copying, so their contents can still change, and that change reaches equality and
 * hashing. A static typeName helper turns an integer code into a fixed label.
 */
package app.interactive;

import torralix.TorralixPlayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Top-level task record. The constructor does no null checks, so any member may be null, and
 * equals and hashCode then treat a null member as equal only to null.
 */
public class InteractiveTask {

    /**
     * Checked first in equals and used as the starting value of hashCode.
     */
    public final int playLevel;
    /**
     * Raw list, so its element type is not declared and readers must cast. Equality delegates to
     * the list's own equals, which for standard lists compares elements pairwise and in order.
     */
    public final List contexts;
    // 触发器列表
    public final List triggers;
    /**
     * Single trigger kept next to the triggers list. Both take part in equals and hashCode
     * independently, so two tasks must match in each to be equal.
     */
    public final MTrigger trigger;
    /**
     * Action in the form that pairs one ContentData with a list of ContentData.
     */
    public final ActionData action;
    /**
     * Action in the Content-list form. The constructor sets both action and newAction without
     * checking that only one is present.
     */
    public final NewActionData newAction;

    public InteractiveTask(int playLevel, List contexts, List triggers, MTrigger trigger, ActionData action, NewActionData newAction) {
        this.playLevel = playLevel;
        this.contexts = contexts;
        this.triggers = triggers;
        this.trigger = trigger;
        this.action = action;
        this.newAction = newAction;
    }

    /**
     * 交互任务触发器
     */
    public static class MTrigger {

        public final String type;
        public final String name;
        /**
         * Raw HashMap held by reference, so putting into it after construction changes this
         * trigger's equals and hashCode results.
         */
        public final HashMap params;
        /**
         * Nested child triggers. Equals and hashCode recurse into each child, so a deep tree costs
         * a full walk per comparison. The constructor takes a raw List, so element types are not
         * checked when it is assigned.
         */
        public final List<MTrigger> list;
        public final String mode;
        public final long screenId;
        public final String deviceType;
        public final int priority;
        public final String themeTargetType;
        /**
         * Neither sourceUri nor sourceId takes part in equals, hashCode or toString. Two triggers
         * that differ only in these fields therefore compare equal and collapse into one entry in
         * a HashSet.
         */
        public final String sourceUri;
        public final String sourceId;

        /**
         * Assigns every argument as given, with no null checks and no copies. The params map and
         * the child list stay shared with the caller.
         */
        public MTrigger(String type, String name, HashMap params, List list, String mode,
                        long screenId, String deviceType, int priority, String themeTargetType,
                        String sourceUri, String sourceId) {
            this.type = type;
            this.name = name;
            this.params = params;
            this.list = list;
            this.mode = mode;
            this.screenId = screenId;
            this.deviceType = deviceType;
            this.priority = priority;
            this.themeTargetType = themeTargetType;
            this.sourceId = sourceId;
            this.sourceUri = sourceUri;
        }

        /**
         * Compares the two primitives first because they are cheapest, then the seven reference
         * fields through Objects.equals, which counts two nulls as equal. The getClass test means
         * an instance of a subclass never equals a plain MTrigger.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MTrigger mTrigger = (MTrigger) o;
            return screenId == mTrigger.screenId &&
                    priority == mTrigger.priority &&
                    Objects.equals(type, mTrigger.type) &&
                    Objects.equals(name, mTrigger.name) &&
                    Objects.equals(params, mTrigger.params) &&
                    Objects.equals(list, mTrigger.list) &&
                    Objects.equals(mode, mTrigger.mode) &&
                    Objects.equals(themeTargetType, mTrigger.themeTargetType) &&
                    Objects.equals(deviceType, mTrigger.deviceType);
        }

        /**
         * Combines the same nine fields that equals reads. Each step multiplies the running value
         * by 31 and adds the next field's hash, with 0 for a null; int overflow simply wraps
         * around.
         */
        @Override
        public int hashCode() {
            int result = (type != null) ? type.hashCode() : 0;
            result = 31 * result + ((name != null) ? name.hashCode() : 0);
            result = 31 * result + ((params != null) ? params.hashCode() : 0);
            result = 31 * result + ((list != null) ? list.hashCode() : 0);
            result = 31 * result + ((mode != null) ? mode.hashCode() : 0);
            // Folds the long into an int by XORing its upper and lower 32 bits. For example,
            // 0x100000002 gives 1 ^ 2 = 3, the same result Long.hashCode returns.
            result = 31 * result + (int) (screenId ^ (screenId >>> 32));
            result = 31 * result + ((deviceType != null) ? deviceType.hashCode() : 0);
            result = 31 * result + ((themeTargetType != null) ? themeTargetType.hashCode() : 0);
            result = 31 * result + priority;
            return result;
        }

        /**
         * Leaves out sourceUri and sourceId, so log output cannot tell apart triggers that differ
         * only in those fields.
         */
        @Override
        public String toString() {
            return "MTrigger{" +
                    "type='" + type + '\'' +
                    ", name='" + name + '\'' +
                    ", params=" + params +
                    ", list=" + list +
                    ", mode='" + mode + '\'' +
                    ", screenID=" + screenId +
                    ", deviceType='" + deviceType + '\'' +
                    ", prority=" + priority +
                    "', themeTargetType='" + themeTargetType + '\'' +
                    '}';
        }
    }

    /**
     * Holds an intent string, inAnimate and outAnimate raw lists, one contentData and a
     * contentDatas list. All five fields feed equals, hashCode and toString.
     */
    public static class ActionData {
        public final String intent;
        public final List inAnimate;
        public final List outAnimate;
        public final ContentData contentData;
        /**
         * Typed as List<ContentData>, but the constructor accepts a raw List, so the element type
         * is not checked on entry. A wrong element would surface only as a ClassCastException when
         * it is read as ContentData.
         */
        public final List<ContentData> contentDatas;

        public ActionData(String intent, List inAnimate, List outAnimate, ContentData contentData, List contentDatas) {
            this.intent = intent;
            this.inAnimate = inAnimate;
            this.outAnimate = outAnimate;
            this.contentData = contentData;
            this.contentDatas = contentDatas;
        }

        /**
         * Compares all five fields with Objects.equals, so nulls match nulls. The checks run in a
         * different order from the fields, but that does not change the result.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ActionData that = (ActionData) o;
            return Objects.equals(intent, that.intent) &&
                    Objects.equals(inAnimate, that.inAnimate) &&
                    Objects.equals(outAnimate, that.outAnimate) &&
                    Objects.equals(contentDatas, that.contentDatas) &&
                    Objects.equals(contentData, that.contentData);
        }

        /**
         * Objects.hash boxes its arguments into an array and applies the 31-based combination of
         * Arrays.hashCode. It covers exactly the fields that equals compares.
         */
        @Override
        public int hashCode() {
            return Objects.hash(intent, inAnimate, outAnimate, contentDatas, contentData);
        }

        @Override
        public String toString() {
            return "ActionData{" +
                    "intent='" + intent + '\'' +
                    ", in_animate=" + inAnimate +
                    ", out_animate=" + outAnimate +
                    ", contentDatas=" + contentDatas +
                    ", contentData=" + contentData +
                    '}';
        }
    }

    /**
     * Wraps a single list of Content pages. Equality and hash depend on that list alone.
     */
    public static class NewActionData {
        public final List<Content> contents;

        /**
         * The raw List parameter is assigned to the List<Content> field unchecked.
         */
        public NewActionData(List contents) {
            this.contents = contents;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            NewActionData that = (NewActionData) o;
            return Objects.equals(contents, that.contents);
        }

        @Override
        public int hashCode() {
            // With one argument, Objects.hash hashes a one-element array, giving 31 +
            // contents.hashCode() rather than contents.hashCode() itself. A null list therefore
            // hashes to 31.
            return Objects.hash(contents);
        }

        @Override
        public String toString() {
            return "NewActionData{" +
                    "contents=" + contents +
                    '}';
        }
    }

    /**
     * Play settings for one content block: play type and order, a random count, a play time,
     * theme, screen, task, next-task and section ids, a query method name, resources and an
     * intent.
     */
    public static class ContentData {
        public final String playType;
        public final String playOrder;

        public final int playRandomCount;
        public final int themeId;
        public final long screenId;
        public final long taskId;
        public final long nextTaskId;
        public final long sectionId;
        public final String queryApiMethod;
        public final int playTime;
        /**
         * Declared as a raw ArrayList rather than a List, so callers must pass an ArrayList, and
         * its elements are untyped.
         */
        public final ArrayList resourceDatas;
        public final String intent;

        /**
         * Argument order differs from field order. queryApiMethod, playTime and themeId come right
         * after playRandomCount, so a positional call must follow this signature and not the field
         * list.
         */
        public ContentData(String playType, String playOrder, int playRandomCount,
                           String queryApiMethod, int playTime, int themeId,
                           long screenId, long taskId, long nextTaskId,
                           long sectionId, ArrayList resourceDatas, String intent) {
            this.playType = playType;
            this.playOrder = playOrder;
            this.playRandomCount = playRandomCount;
            this.themeId = themeId;
            this.playTime = playTime;
            this.queryApiMethod = queryApiMethod;
            this.screenId = screenId;
            this.taskId = taskId;
            this.nextTaskId = nextTaskId;
            this.sectionId = sectionId;
            this.resourceDatas = resourceDatas;
            this.intent = intent;
        }

        /**
         * Checks the seven primitive fields before the five reference fields, so most mismatches
         * end without any call to Objects.equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ContentData that = (ContentData) o;
            return playRandomCount == that.playRandomCount &&
                    themeId == that.themeId &&
                    screenId == that.screenId &&
                    taskId == that.taskId &&
                    nextTaskId == that.nextTaskId &&
                    sectionId == that.sectionId &&
                    playTime == that.playTime &&
                    Objects.equals(playType, that.playType) &&
                    Objects.equals(playOrder, that.playOrder) &&
                    Objects.equals(queryApiMethod, that.queryApiMethod) &&
                    Objects.equals(resourceDatas, that.resourceDatas) &&
                    Objects.equals(intent, that.intent);
        }

        /**
         * Covers the same twelve fields as equals. Each long id is folded into an int by XORing
         * its high and low halves before the multiply-by-31 step.
         */
        @Override
        public int hashCode() {
            int result = (playType != null) ? playType.hashCode() : 0;
            result = 31 * result + ((playOrder != null) ? playOrder.hashCode() : 0);
            result = 31 * result + playRandomCount;
            result = 31 * result + themeId;
            result = 31 * result + (int) (screenId ^ (screenId >>> 32));
            result = 31 * result + (int) (taskId ^ (taskId >>> 32));
            result = 31 * result + (int) (nextTaskId ^ (nextTaskId >>> 32));
            result = 31 * result + (int) (sectionId ^ (sectionId >>> 32));
            result = 31 * result + ((queryApiMethod != null) ? queryApiMethod.hashCode() : 0);
            result = 31 * result + playTime;
            result = 31 * result + ((resourceDatas != null) ? resourceDatas.hashCode() : 0);
            result = 31 * result + ((intent != null) ? intent.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "ContentData{" +
                    "playType='" + playType + '\'' +
                    ", playOder='" + playOrder + '\'' +
                    ", playRandomCount=" + playRandomCount +
                    ", themeId=" + themeId +
                    ", screenId=" + screenId +
                    ", taskId=" + taskId +
                    ", nextTaskId=" + nextTaskId +
                    ", sectionId=" + sectionId +
                    ", queryApiMethod='" + queryApiMethod + '\'' +
                    ", playTime=" + playTime +
                    ", resourceDatas=" + resourceDatas +
                    ", intent='" + intent + '\'' +
                    '}';
        }
    }

    /**
     * One resource entry, which may hold further entries in resourceIndices. This forms a tree
     * that equals and hashCode walk recursively.
     */
    public static class ResourceIndex {

        public final String playForm;
        public final int count;
        public final long screenId;
        public final List<ResourceIndex> resourceIndices;
        public final long resourceId;
        public final String resourceType;
        /**
         * Never taken from the caller; the constructor always builds it from resourceId and
         * resourceType.
         */
        public final String uri;
        /**
         * Compared in equals but left out of hashCode.
         */
        public final List<TorralixPlayList.PlayPage> pages;
        public final float duration;
        public final JsNote jsNote;
        public final ResourceItem resourceItem;

        /**
         * Parameter order puts duration, jsNote and resourceItem before pages, which differs from
         * the field order.
         */
        public ResourceIndex(String playForm, int count, long screenId,
                             List resourceIndices, long resourceId, String resourceType,
                             float duration, JsNote jsNote, ResourceItem resourceItem, List pages) {
            this.playForm = playForm;
            this.count = count;
            this.screenId = screenId;
            this.resourceIndices = resourceIndices;
            this.resourceId = resourceId;
            this.resourceType = resourceType;
            this.duration = duration;
            this.jsNote = jsNote;
            this.resourceItem = resourceItem;
            this.pages = pages;
            // The uri is the decimal id, an underscore, then the type. For example, resourceId 42
            // with resourceType "img" gives "42_img". A null type gives "42_null", because string
            // concatenation renders null as that text.
            this.uri = resourceId + "_" + resourceType;
        }

        /**
         * Compares eleven fields. uri can differ only when resourceId or resourceType already
         * differ, so its check never changes the outcome. duration uses Float.compare, so NaN
         * equals NaN while 0.0f and -0.0f are unequal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ResourceIndex that = (ResourceIndex) o;
            return count == that.count &&
                    screenId == that.screenId &&
                    resourceId == that.resourceId &&
                    Float.compare(that.duration, duration) == 0 &&
                    Objects.equals(playForm, that.playForm) &&
                    Objects.equals(resourceIndices, that.resourceIndices) &&
                    Objects.equals(resourceType, that.resourceType) &&
                    Objects.equals(uri, that.uri) &&
                    Objects.equals(jsNote, that.jsNote) &&
                    Objects.equals(resourceItem, that.resourceItem) &&
                    Objects.equals(pages, that.pages);
        }

        /**
         * Hashes only eight of the fields that equals compares, leaving out jsNote, resourceItem
         * and pages. Equal objects still get equal hashes, but entries that differ only in those
         * three fields share a hash code.
         */
        @Override
        public int hashCode() {
            int result = (playForm != null) ? playForm.hashCode() : 0;
            result = 31 * result + count;
            result = 31 * result + (int) (screenId ^ (screenId >>> 32));
            result = 31 * result + ((resourceIndices != null) ? resourceIndices.hashCode() : 0);
            result = 31 * result + (int) (resourceId ^ (resourceId >>> 32));
            result = 31 * result + ((resourceType != null) ? resourceType.hashCode() : 0);
            result = 31 * result + ((uri != null) ? uri.hashCode() : 0);
            // Both +0.0f and -0.0f fail the != test and hash to 0. Any other value, NaN included,
            // contributes its canonical float bits.
            result = 31 * result + ((duration != +0.0f) ? Float.floatToIntBits(duration) : 0);
            return result;
        }

        /**
         * Omits jsNote and resourceItem, so neither appears in logged output.
         */
        @Override
        public String toString() {
            return "ResourceIndex{" +
                    "playForm='" + playForm + '\'' +
                    ", count=" + count +
                    ", screenId=" + screenId +
                    ", resourceIndices=" + resourceIndices +
                    ", resourceId=" + resourceId +
                    ", resourceType='" + resourceType + '\'' +
                    ", uri='" + uri + '\'' +
                    ", pages=" + pages + '\'' +
                    ", duration=" + duration +
                    '}';
        }
    }

    /**
     * Three values, all of which take part in equals, hashCode and toString.
     */
    public static class JsNote {
        public final String voiceSwitch;
        public final int voiceDelay;
        public final String voiceContent;

        public JsNote(String voiceSwitch, int voiceDelay, String voiceContent) {
            this.voiceSwitch = voiceSwitch;
            this.voiceDelay = voiceDelay;
            this.voiceContent = voiceContent;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            JsNote jsNote = (JsNote) o;
            return voiceDelay == jsNote.voiceDelay &&
                    Objects.equals(voiceSwitch, jsNote.voiceSwitch) &&
                    Objects.equals(voiceContent, jsNote.voiceContent);
        }

        @Override
        public int hashCode() {
            // Combines voiceSwitch, voiceDelay and voiceContent in declaration order with the 31
            // multiplier. With both strings null and a zero delay, the result is 0.
            int result = (voiceSwitch != null) ? voiceSwitch.hashCode() : 0;
            result = 31 * result + voiceDelay;
            result = 31 * result + ((voiceContent != null) ? voiceContent.hashCode() : 0);

            return result;
        }

        @Override
        public String toString() {
            // The log labels carry an m prefix that the field names lack, so logs show mVoiceDelay
            // rather than voiceDelay.
            return "JsNote{" +
                    "mVoiceSwitch='" + voiceSwitch + '\'' +
                    ", mVoiceDelay=" + voiceDelay +
                    ", mVoiceContent='" + voiceContent + '\'' +
                    '}';
        }
    }

    /**
     * A key and a value string, and equality requires both to match.
     */
    public static class IntentItem {

        public final String intentKey;
        public final String intentValue;

        public IntentItem(String intentKey, String intentValue) {
            this.intentKey = intentKey;
            this.intentValue = intentValue;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            IntentItem that = (IntentItem) o;
            return Objects.equals(intentKey, that.intentKey) &&
                    Objects.equals(intentValue, that.intentValue);
        }

        @Override
        public int hashCode() {
            // A null key contributes 0. For example, key null with value "a" gives 31 * 0 + 97 =
            // 97.
            int result = (intentKey != null) ? intentKey.hashCode() : 0;
            result = 31 * result + ((intentValue != null) ? intentValue.hashCode() : 0);

            return result;
        }

        @Override
        public String toString() {
            return "IntentItem{" +
                    "intentKey='" + intentKey + '\'' +
                    ", intentValue='" + intentValue + '\'' +
                    '}';
        }
    }

    /**
     * Overrides equals and hashCode but not toString, so printing it directly gives Object's
     * default class-name-and-hash form.
     */
    public static class ResourceItem {

        public final String type;
        public final String url;
        /**
         * Raw list whose element type is not declared; it is compared element by element in
         * equals.
         */
        public final List items;

        public ResourceItem(String type, String url, List items) {
            this.type = type;
            this.url = url;
            this.items = items;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ResourceItem that = (ResourceItem) o;
            return Objects.equals(type, that.type) &&
                    Objects.equals(url, that.url) &&
                    Objects.equals(items, that.items);
        }

        @Override
        public int hashCode() {
            // Uses Objects.hash over the same three fields that equals compares.
            return Objects.hash(type, url, items);
        }
    }

    /**
     * One interactive page made of theme and task ids, a duration, two ResourceIndex lists, a
     * derived uri, and two reassignable strings.
     */
    public static class Content {

        public final int themeId;
        // taskID
        public final long taskId;
        // duration
        public final float duration;
        // 资源列表
        public final List<ResourceIndex> resources;
        // 页码资源列表
        public final List<ResourceIndex> pageResources;
        /**
         * Derived from taskId only, so two Content objects with the same taskId share a uri even
         * when every other field differs.
         */
        public final String uri;
        /**
         * Unlike the other fields, intent and queryApi are not final. Both feed equals and
         * hashCode, so reassigning either while the object is in a HashSet or is a HashMap key
         * leaves it under a stale hash, and lookups then miss it.
         */
        public String intent;
        public String queryApi;

        /**
         * Raw lists are assigned unchecked to the List<ResourceIndex> fields.
         */
        public Content(int themeId, long taskId, float duration, List resources, List pageResources,
                       String intent, String queryApi) {
            this.themeId = themeId;
            this.taskId = taskId;

            this.duration = duration;
            this.resources = resources;
            this.pageResources = pageResources;
            this.intent = intent;
            this.queryApi = queryApi;
            // For example, taskId 7 gives "interactive_page_7", and a negative id keeps its minus
            // sign, as in "interactive_page_-1".
            this.uri = "interactive_page_" + taskId;
        }

        /**
         * Returns false at the first differing field, in this order: themeId, taskId, duration,
         * the two lists, uri, intent, queryApi. The uri check can fail only when the taskId check
         * already has.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Content content = (Content) o;

            if (themeId != content.themeId) return false;
            if (taskId != content.taskId) return false;
            if (Float.compare(content.duration, duration) != 0) return false;
            if (!Objects.equals(resources, content.resources)) return false;
            if (!Objects.equals(pageResources, content.pageResources)) return false;
            if (!Objects.equals(uri, content.uri)) return false;
            if (!Objects.equals(intent, content.intent)) return false;
            return Objects.equals(queryApi, content.queryApi);
        }

        /**
         * Covers the same eight fields as equals. As in ResourceIndex, duration hashes to 0 for
         * either sign of zero.
         */
        @Override
        public int hashCode() {
            int result = themeId;
            result = 31 * result + (int) (taskId ^ (taskId >>> 32));
            result = 31 * result + (duration != +0.0f ? Float.floatToIntBits(duration) : 0);
            result = 31 * result + (resources != null ? resources.hashCode() : 0);
            result = 31 * result + (pageResources != null ? pageResources.hashCode() : 0);
            result = 31 * result + (uri != null ? uri.hashCode() : 0);
            result = 31 * result + (intent != null ? intent.hashCode() : 0);
            result = 31 * result + (queryApi != null ? queryApi.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Content{" +
                    "themeId=" + themeId +
                    ", taskID=" + taskId +
                    ", duration=" + duration +
                    ", resources=" + resources +
                    ", pageResources=" + pageResources +
                    ", uri='" + uri + '\'' +
                    ", intent='" + intent + '\'' +
                    ", queryApi='" + queryApi + '\'' +
                    '}';
        }
    }

    /**
     * A screen id, an animation type, an integer offset, an integer duration and an orientation
     * string, compared field by field.
     */
    public static class AnimationData {

        public final long screenId;
        public final String animationType;
        public final int sOffset;
        public final int duration;
        public final String orientationType;

        public AnimationData(long screenId, String animationType, int sOffset, int duration, String orientationType) {
            this.screenId = screenId;
            this.animationType = animationType;
            this.sOffset = sOffset;
            this.duration = duration;
            this.orientationType = orientationType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AnimationData that = (AnimationData) o;
            return screenId == that.screenId &&
                    sOffset == that.sOffset &&
                    duration == that.duration &&
                    Objects.equals(animationType, that.animationType) &&
                    Objects.equals(orientationType, that.orientationType);
        }

        @Override
        public int hashCode() {
            // Objects.hash boxes screenId as a Long and the int fields as Integers. Long.hashCode
            // folds the long with the same high-low XOR that the hand-written methods use.
            return Objects.hash(screenId, animationType, sOffset, duration, orientationType);
        }

        @Override
        public String toString() {
            return "AnimationData{" +
                    "screenId=" + screenId +
                    ", animationType='" + animationType + '\'' +
                    ", sOffset=" + sOffset +
                    ", duration=" + duration +
                    ", orientationType='" + orientationType + '\'' +
                    '}';
        }
    }

    /**
     * A state string, an integer link id, a click label and an integer time. All four take part in
     * equality.
     */
    public static class ClickTrigger {

        public final String state;
        public final int linkId;
        public final String clickLabel;
        public final int time;

        public ClickTrigger(String state, int linkId, String clickLabel, int time) {
            this.state = state;
            this.linkId = linkId;
            this.clickLabel = clickLabel;
            this.time = time;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ClickTrigger that = (ClickTrigger) o;
            return linkId == that.linkId &&
                    time == that.time &&
                    Objects.equals(state, that.state) &&
                    Objects.equals(clickLabel, that.clickLabel);
        }

        @Override
        public int hashCode() {
            // A null state contributes 0. For example, state null, linkId 1, clickLabel null and
            // time 2 give ((0 * 31 + 1) * 31 + 0) * 31 + 2 = 963.
            int result = (state != null) ? state.hashCode() : 0;
            result = 31 * result + linkId;
            result = 31 * result + ((clickLabel != null) ? clickLabel.hashCode() : 0);
            result = 31 * result + time;
            return result;
        }

        @Override
        public String toString() {
            return "ClickTrigger{" +
                    "state='" + state + '\'' +
                    ", linkID=" + linkId +
                    ", clickLabel='" + clickLabel + '\'' +
                    ", time=" + time +
                    '}';
        }
    }

    /**
     * Here params is a single String, unlike the HashMap params of MTrigger. This class does not
     * parse it.
     */
    public static class ImTrigger {

        public final String cmd;
        public final String params;

        public ImTrigger(String cmd, String params) {
            this.cmd = cmd;
            this.params = params;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ImTrigger imTrigger = (ImTrigger) o;
            return Objects.equals(cmd, imTrigger.cmd) &&
                    Objects.equals(params, imTrigger.params);
        }

        @Override
        public int hashCode() {
            int result = (cmd != null) ? cmd.hashCode() : 0;
            result = 31 * result + ((params != null) ? params.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "ImTrigger{" +
                    "cmd='" + cmd + '\'' +
                    ", params='" + params + '\'' +
                    '}';
        }
    }

    /**
     * A key and a type string, hashed through Objects.hash.
     */
    public static class LabelTrigger {
        public final String labelKey;
        public final String labelType;

        public LabelTrigger(String labelKey, String labelType) {
            this.labelKey = labelKey;
            this.labelType = labelType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LabelTrigger that = (LabelTrigger) o;
            return Objects.equals(labelKey, that.labelKey) &&
                    Objects.equals(labelType, that.labelType);
        }

        @Override
        public int hashCode() {
            return Objects.hash(labelKey, labelType);
        }

        @Override
        public String toString() {
            return "LabelTrigger{" +
                    "labelKey='" + labelKey + '\'' +
                    ", labelType='" + labelType + '\'' +
                    '}';
        }
    }

    /**
     * Holds userTokenArray as one String, which this class does not split or parse.
     */
    public static class FaceTrigger {

        public final String personFlg;
        public final String gender;
        public final boolean isVip;
        public final String ageRange;
        public final String userTokenArray;

        public FaceTrigger(String personFlg, String gender, boolean isVip, String ageRange, String userTokenArray) {
            this.personFlg = personFlg;
            this.gender = gender;
            this.isVip = isVip;
            this.ageRange = ageRange;
            this.userTokenArray = userTokenArray;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FaceTrigger that = (FaceTrigger) o;
            return isVip == that.isVip &&
                    Objects.equals(personFlg, that.personFlg) &&
                    Objects.equals(gender, that.gender) &&
                    Objects.equals(ageRange, that.ageRange) &&
                    Objects.equals(userTokenArray, that.userTokenArray);
        }

        @Override
        public int hashCode() {
            int result = personFlg != null ? personFlg.hashCode() : 0;
            result = 31 * result + (gender != null ? gender.hashCode() : 0);
            // isVip contributes 1 for true and 0 for false, not the 1231 or 1237 that
            // Boolean.hashCode would give.
            result = 31 * result + (isVip ? 1 : 0);
            result = 31 * result + (ageRange != null ? ageRange.hashCode() : 0);
            result = 31 * result + (userTokenArray != null ? userTokenArray.hashCode() : 0);

            return result;
        }

        @Override
        public String toString() {
            return "FaceTrigger{" +
                    "personFlg='" + personFlg + '\'' +
                    ", gender='" + gender + '\'' +
                    ", isVip=" + isVip +
                    ", ageRange='" + ageRange + '\'' +
                    ", userTokenArray='" + userTokenArray + '\'' +
                    '}';
        }
    }

    /**
     * Groups up to one instance of each trigger kind (FaceTrigger, ImTrigger, ClickTrigger,
     * LabelTrigger) with a screen id, a condition string, a previous play-state string and a
     * delay. Any of the four may be null, and equality treats null as equal only to null.
     */
    public static class TriggerData {

        public final long screenId;
        public final String triggerCond;
        public final FaceTrigger faceTrigger;
        public final ImTrigger imTrigger;
        public final ClickTrigger clickTrigger;
        public final LabelTrigger labelTrigger;
        public final String lastTaskPlayState;
        public final int delayTime;

        /**
         * The last parameter is named delay but is stored in delayTime.
         */
        public TriggerData(long screenId, String triggerCond, FaceTrigger faceTrigger,
                           ImTrigger imTrigger, ClickTrigger clickTrigger, LabelTrigger labelTrigger, String lastTaskPlayState, int delay) {
            this.screenId = screenId;
            this.triggerCond = triggerCond;
            this.faceTrigger = faceTrigger;
            this.imTrigger = imTrigger;
            this.clickTrigger = clickTrigger;
            this.labelTrigger = labelTrigger;
            this.lastTaskPlayState = lastTaskPlayState;
            this.delayTime = delay;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TriggerData that = (TriggerData) o;
            return screenId == that.screenId &&
                    delayTime == that.delayTime &&
                    Objects.equals(triggerCond, that.triggerCond) &&
                    Objects.equals(faceTrigger, that.faceTrigger) &&
                    Objects.equals(imTrigger, that.imTrigger) &&
                    Objects.equals(clickTrigger, that.clickTrigger) &&
                    Objects.equals(labelTrigger, that.labelTrigger) &&
                    Objects.equals(lastTaskPlayState, that.lastTaskPlayState);
        }

        /**
         * Folds screenId first, then adds each nested trigger's hash, which recurses into that
         * trigger's own fields.
         */
        @Override
        public int hashCode() {
            int result = (int) (screenId ^ (screenId >>> 32));
            result = 31 * result + ((triggerCond != null) ? triggerCond.hashCode() : 0);
            result = 31 * result + ((faceTrigger != null) ? faceTrigger.hashCode() : 0);
            result = 31 * result + ((imTrigger != null) ? imTrigger.hashCode() : 0);
            result = 31 * result + ((clickTrigger != null) ? clickTrigger.hashCode() : 0);
            result = 31 * result + ((labelTrigger != null) ? labelTrigger.hashCode() : 0);
            result = 31 * result + ((lastTaskPlayState != null) ? lastTaskPlayState.hashCode() : 0);
            result = 31 * result + delayTime;

            return result;
        }

        @Override
        public String toString() {
            return "TriggerData{" +
                    "screenId=" + screenId +
                    ", triggerCond='" + triggerCond + '\'' +
                    ", faceTrigger=" + faceTrigger +
                    ", imTrigger=" + imTrigger +
                    ", clickTrigger=" + clickTrigger +
                    ", labelTrigger=" + labelTrigger +
                    ", lastTaskPlayState='" + lastTaskPlayState + '\'' +
                    ", delayTime=" + delayTime +
                    '}';
        }
    }

    /**
     * Four values compared field by field: playType, contextType, csValue and taskId.
     */
    public static class ContextData {
        public final String playType;
        public final int contextType;
        public final int csValue;
        public final long taskId;

        public ContextData(String playType, int contextType, int csValue, long taskId) {
            this.playType = playType;
            this.contextType = contextType;
            this.csValue = csValue;
            this.taskId = taskId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ContextData that = (ContextData) o;
            return contextType == that.contextType &&
                    csValue == that.csValue &&
                    taskId == that.taskId &&
                    Objects.equals(playType, that.playType);
        }

        @Override
        public int hashCode() {
            // For example, playType null, contextType 1, csValue 2 and taskId 0 give 1, then 31 *
            // 1 + 2 = 33, then 31 * 33 + 0 = 1023.
            int result = (playType != null) ? playType.hashCode() : 0;
            result = 31 * result + contextType;
            result = 31 * result + csValue;
            result = 31 * result + (int) (taskId ^ (taskId >>> 32));

            return result;
        }

        @Override
        public String toString() {
            return "ContextData{" +
                    "playType='" + playType + '\'' +
                    ", contextType=" + contextType +
                    ", csValue=" + csValue +
                    ", taskID=" + taskId +
                    '}';
        }
    }


    /**
     * Maps an integer code to a fixed label. Codes 0 to 8, 11 and 12 have labels, while 9, 10,
     * negatives and anything above 12 fall to "un_know", so the method never returns null. For
     * example, typeName(6) returns "vs_Pages". It reads no instance state.
     */
    public static String typeName(int type) {
        // Each case returns at once, so no case falls through into the next.
        switch (type) {
            case 0:
                return "init_Normal";
            case 1:
                return "flow_Elf";
            case 2:
                return "transparent_Video";
            case 3:
                return "product_List";
            case 4:
                return "insert_Template";
            case 5:
                return "transparent_Template";
            case 6:
                return "vs_Pages";
            case 7:
                return "transparent_Template_Js";
            case 8:
                return "open_App";
            case 11:
                return "template_next";
            case 12:
                return "template_up";
            default:
                return "un_know";
        }
    }


    /**
     * Compares playLevel first, then the five reference members through their own equals.
     * Comparing two tasks can therefore walk their triggers, actions, contents and resource trees
     * in full.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InteractiveTask that = (InteractiveTask) o;
        return playLevel == that.playLevel &&
                Objects.equals(contexts, that.contexts) &&
                Objects.equals(triggers, that.triggers) &&
                Objects.equals(trigger, that.trigger) &&
                Objects.equals(action, that.action) &&
                Objects.equals(newAction, that.newAction);
    }

    /**
     * Starts from playLevel itself. For example, playLevel 2 with all five members null gives 2 ×
     * 31^5 = 57,258,302, which still fits in an int.
     */
    @Override
    public int hashCode() {
        int result = playLevel;
        result = 31 * result + (contexts != null ? contexts.hashCode() : 0);
        result = 31 * result + (triggers != null ? triggers.hashCode() : 0);
        result = 31 * result + (trigger != null ? trigger.hashCode() : 0);
        result = 31 * result + (action != null ? action.hashCode() : 0);
        result = 31 * result + (newAction != null ? newAction.hashCode() : 0);
        return result;
    }

    /**
     * Embeds each member's own toString output, so a large task yields a long string. ResourceItem
     * contents never appear, because ResourceIndex.toString leaves them out.
     */
    @Override
    public String toString() {
        return "InteractiveTask{" +
                "playLevel=" + playLevel +
                ", contexts=" + contexts +
                ", triggers=" + triggers +
                ", trigger=" + trigger +
                ", action=" + action +
                ", newAction=" + newAction +
                '}';
    }
}
