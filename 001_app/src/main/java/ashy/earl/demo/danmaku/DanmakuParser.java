package ashy.earl.demo.danmaku;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Reads the danmaku comment file (bili XML): each {@code <d p="seconds,type,size,color,...">text</d>}
 * becomes one item of that type at that time. Items of unknown type and unreadable entries are
 * skipped; an unreadable file gives the items read so far.
 */
public class DanmakuParser extends BaseDanmakuParser {

    @Override
    protected IDanmakus parse() {
        Danmakus result = new Danmakus();
        if (mDataSource == null || !(mDataSource.data() instanceof InputStream)) {
            return result;
        }
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput((InputStream) mDataSource.data(), "UTF-8");
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG || !"d".equals(xml.getName())) {
                    continue;
                }
                String[] attrs = String.valueOf(xml.getAttributeValue(null, "p")).split(",");
                String text = xml.nextText();
                if (attrs.length < 4) {
                    continue;
                }
                try {
                    BaseDanmaku item = mContext.mDanmakuFactory.createDanmaku(Integer.parseInt(attrs[1]));
                    if (item == null) {
                        continue;
                    }
                    item.setTime((long) (Float.parseFloat(attrs[0]) * 1000));
                    item.textSize = Float.parseFloat(attrs[2]);
                    item.textColor = (int) (Long.parseLong(attrs[3]) | 0xFF000000L);
                    item.text = text;
                    result.addItem(item);
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
