/*
 * Holds constant tables for a danmaku demo: drawable resource ids for images and backgrounds, plus
 * fixed Chinese message and topic strings. The class has no methods, so the order and length of
 * each array only matter to code that indexes into it.
 */
package ashy.earl.demo.danmaku;

import resourceids.DrawableIds;

public class DanmakuManager {
    /**
     * Twenty-five drawable ids, not in alphabetical order, so an index returns the entry as
     * written here.
     */
    public static final int[] imgS = {DrawableIds.drawableLowerR, DrawableIds.drawableUpperC, DrawableIds.drawableUpperJ, DrawableIds.drawableUpperK, DrawableIds.drawableUpperL,
            DrawableIds.drawableUpperM, DrawableIds.drawableUpperN,
            DrawableIds.drawableUpperO, DrawableIds.drawableUpperP, DrawableIds.drawableLowerS, DrawableIds.drawableLowerT,
            DrawableIds.drawableLowerU, DrawableIds.drawableLowerV,
            DrawableIds.drawableLowerW, DrawableIds.drawableLowerX, DrawableIds.drawableLowerY, DrawableIds.drawableLowerZ,
            DrawableIds.drawableUpperA, DrawableIds.drawableUpperB,
            DrawableIds.drawableUpperD, DrawableIds.drawableUpperE, DrawableIds.drawableUpperF,
            DrawableIds.drawableUpperG, DrawableIds
            .drawableUpperH, DrawableIds.drawableUpperI};
    /**
     * Four background drawable ids; the lowercase-A id comes last.
     */
    public static final int[] bg = {DrawableIds.drawableLowerB, DrawableIds.drawableLowerC, DrawableIds.drawableLowerD, DrawableIds.drawableLowerA};

    /**
     * Twenty-five messages, the same count as imgS, so an index from 0 to 24 is in range for both
     * arrays.
     */
    public static final String[] contents = {"龚俊：祝小宝贝生日快乐！", "鹿晗：今天是哪个小可爱过生日？", "王俊凯：平安喜乐，岁岁年年",
            "王一博：HAPPY BIRTHDAY",
            "叮，按时长大!", "今天是哪个小可爱过生日", "管他几岁，开心万岁", "平安喜乐，岁岁年年", "生日快乐", "今天是没有流星，也可以许愿的日子",
            "真是羡煞旁人", "要幸福哦！", "我也只配喝酒了", "怎么还没人和我表白！！！", "祝福祝福",
            "我应该在车底", "现在我要开始叫咯：孤寡孤寡孤寡孤寡....",
            "生日快乐哦！", "愿你快乐 不止今天", "人生经验值+1", "HAPPY Birthday", "管他几岁 快乐万岁", "愿所有的美好如期而至", "平安喜乐 岁岁年年",
            "叮～按时长大"};

    /**
     * Twenty discussion prompts, so valid indexes run from 0 to 19.
     */
    public static final String[] friendTopics = {"分享你酒后做的最后悔的事", "你收到过最喜欢的情人节礼物", "你收到过最奇葩的生日礼物",
            "你最开心的一次喝酒经历",
            "分享你最成功/失败的表白经历", "下雨天你最喜欢做的事", "你在Brightmoor 有没有难忘的心动瞬间", "还记得喝酒喝得最醉的一次经历吗",
            "好朋友干过最丢人的事是什么", "你遇到的/听说的最离谱的分手理由是什么", "你认为内娱最不会塌房的明星是谁",
            "如果彩票中了一千万你会做什么",
            "你做过的/听说过的最恋爱脑的行为", "疫情过后，你最想去旅游的地方是哪里", "还记得在Brightmoor 最开心的一次喝酒是和谁一起吗", "躺平和内卷你怎么选",
            "分享一次最让你上头的约会经历", "分享一下最近看过最喜欢的一部电影", "你吃火锅的必点菜品是什么", "有没有至今为止还觉得很遗憾的事情"};

}
