package ashy.earl.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.dorsazo.module.shell.CmdInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelReaderTest {

    @Test
    public void writtenFieldsReadBackAndUnknownOnesAreSkipped() {
        Parcel p = Parcel.obtain();
        new CmdInfo("cache", "Player cache debug", "cache [dump]", "dump: write a file").writeToParcel(p, 0);
        p.setDataPosition(0);
        CmdInfo back = CmdInfo.CREATOR.createFromParcel(p);
        assertEquals("cache", back.getCmd());
        assertEquals("Player cache debug", back.getDesc());
        assertArrayEquals(new String[]{"cache [dump]", "dump: write a file"}, back.getHelps());

        // A newer writer's fields (ids 7 and 9) between known ones; field 4 false.
        Parcel q = Parcel.obtain();
        int start = ParcelWriter.beginObjectHeader(q);
        ParcelWriter.writeString(q, 1, "ping");
        ParcelWriter.writeLong(q, 7, 42L);
        ParcelWriter.writeStringList(q, 9, java.util.Arrays.asList("x", "y"));
        ParcelWriter.writeString(q, 2, "reply");
        ParcelWriter.writeBoolean(q, 4, false);
        ParcelWriter.finishObjectHeader(q, start);
        q.setDataPosition(0);
        CmdInfo read = CmdInfo.CREATOR.createFromParcel(q);
        assertEquals("ping", read.getCmd());
        assertEquals("reply", read.getDesc());
        assertFalse(read.getShowInHelp());
        assertEquals(q.dataSize(), q.dataPosition());
        p.recycle();
        q.recycle();
    }

    @Test
    public void aFieldOfTheWrongSizeOrNoObjectHeaderIsRejected() {
        Parcel p = Parcel.obtain();
        int start = ParcelWriter.beginObjectHeader(p);
        ParcelWriter.writeLong(p, 4, 1L);
        ParcelWriter.finishObjectHeader(p, start);
        p.setDataPosition(0);
        try {
            CmdInfo.CREATOR.createFromParcel(p);
            fail("boolean field of 8 bytes read");
        } catch (ParcelReader.ParseException expected) {
        }
        p.setDataPosition(0);
        p.writeInt(5);
        p.setDataPosition(0);
        try {
            ParcelReader.validateObjectHeader(p);
            fail("no object header");
        } catch (ParcelReader.ParseException expected) {
        }
        p.recycle();
    }
}
