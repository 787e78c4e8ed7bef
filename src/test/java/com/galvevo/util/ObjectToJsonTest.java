/*
 * Checks that a fully filled Kaoti record survives a round trip through ObjectToJson:
 * javabeanToJson turns it into JSON text, jsonToJavaBean reads it back, and the paper type and
 * fields from the nested StringInfo, PartA, PartB and FileInfo must all come back equal.
 */
package com.galvevo.util;

import static org.junit.Assert.assertEquals;

import com.galvevo.entity.FileInfo;
import com.galvevo.entity.Kaoti;
import com.galvevo.entity.PartA;
import com.galvevo.entity.PartB;
import com.galvevo.entity.StringInfo;

import org.junit.Test;

public class ObjectToJsonTest {

    @Test
    public void paperRecordComesBackWhole() {
        StringInfo info = new StringInfo();
        info.setId("17");
        info.setName("Paper 1");
        // The time is larger than any int can hold, so the assertion on it fails if the JSON step
        // narrows the value on the way.
        info.setCreateTime(1700000000000L);
        // The assertions expect the tenth argument back from getPartAvideoXy and the twelfth from
        // getPartCvoice, so this argument order must match FileInfo's constructor.
        FileInfo files = new FileInfo("a1.mp3", "a2.mp3", "a3.mp3", "q1.mp3", "q2.mp3", "q3.mp3", "q4.mp3", "q5.mp3",
                "pa.mp4", "paxy.mp4", "pb.mp4", "pc.mp3");
        Kaoti kaoti = new Kaoti();
        kaoti.setKaotiType(3);
        kaoti.setStringInfo(info);
        kaoti.setPartA(new PartA("Read this text."));
        kaoti.setPartB(new PartB("one", "two", "three"));
        kaoti.setFileInfo(files);

        Kaoti back = ObjectToJson.jsonToJavaBean(ObjectToJson.javabeanToJson(kaoti));

        assertEquals(3, back.getKaotiType());
        assertEquals("17", back.getStringInfo().getId());
        assertEquals("Paper 1", back.getStringInfo().getName());
        assertEquals(1700000000000L, back.getStringInfo().getCreateTime());
        assertEquals("Read this text.", back.getPartA().getPartAtext());
        assertEquals("three", back.getPartB().getAnswer3txt());
        assertEquals("pc.mp3", back.getFileInfo().getPartCvoice());
        assertEquals("paxy.mp4", back.getFileInfo().getPartAvideoXy());
    }
}
