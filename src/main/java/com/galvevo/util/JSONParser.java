/*
 * Turns one paper object into the app's entities, with one parse method per entity: list info,
 * part texts, media urls, replay urls and media sizes. Reads of id, name, the media urls and the
 * sizes use getString, which throws JSONException when a key is missing, so a paper lacking any of
 * them fails as a whole. The remaining fields use optString or optLong, which fall back to "" or
 * 0.
 */
package com.galvevo.util;

import com.galvevo.entity.FileInfo;
import com.galvevo.entity.FileSize;
import com.galvevo.entity.HuiFang;
import com.galvevo.entity.PartA;
import com.galvevo.entity.PartB;
import com.galvevo.entity.PartC;
import com.galvevo.entity.StringInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads one paper of /app/kaoti2 or /app/kaoti3. A paper is one flat object whose keys are the
 * entities' field names: id, name, image, createDate, createTime (seconds), lastScore; PartAtext,
 * Answer1txt..Answer3txt, ParctCtext; the 12 media urls Answer1..3, Question1..5, PartAvideo,
 * PartAvideoXy, PartBvideo, PartCvoice, each with its size under the same key plus "Size"; and
 * parta, partbQueOne..Five, partbAnswerOne..Three, partc.
 */
public class JSONParser {

    /**
     * The one-argument form stores an empty flag.
     */
    public static StringInfo parseStringInfo(JSONObject obj) throws JSONException {
        return parseStringInfo(obj, "");
    }

    /**
     * title is the name of the paper's category; it is kept as the paper's flag.
     */
    public static StringInfo parseStringInfo(JSONObject obj, String title) throws JSONException {
        StringInfo info = new StringInfo();
        info.setId(obj.getString("id"));
        info.setName(obj.getString("name"));
        info.setImage(obj.optString("image"));
        info.setCreateDate(obj.optString("createDate"));
        // optLong gives 0 when createTime is missing or not a number, and OtherUtils.showNew reads
        // the value as seconds.
        info.setCreateTime(obj.optLong("createTime"));
        info.setLastScore(obj.optString("lastScore"));
        info.setFlag(title);
        return info;
    }

    public static PartA parsePartA(JSONObject obj) {
        return new PartA(obj.optString("PartAtext"));
    }

    public static PartB parsePartB(JSONObject obj) {
        return new PartB(obj.optString("Answer1txt"), obj.optString("Answer2txt"), obj.optString("Answer3txt"));
    }

    public static PartC parsePartC(JSONObject obj) {
        // The text is read from the key ParctCtext exactly as spelled, and optString returns ""
        // when that key is absent.
        return new PartC(obj.optString("ParctCtext"));
    }

    public static FileInfo parseFileInfo(JSONObject obj) throws JSONException {
        // The arguments follow FileInfo's constructor order: Answer1 to Answer3, Question1 to
        // Question5, then PartAvideo, PartAvideoXy, PartBvideo and PartCvoice.
        return new FileInfo(obj.getString("Answer1"), obj.getString("Answer2"), obj.getString("Answer3"),
                obj.getString("Question1"), obj.getString("Question2"), obj.getString("Question3"),
                obj.getString("Question4"), obj.getString("Question5"), obj.getString("PartAvideo"),
                obj.getString("PartAvideoXy"), obj.getString("PartBvideo"), obj.getString("PartCvoice"));
    }

    public static HuiFang parseHuiFang(JSONObject obj) {
        // Every replay url is optional, and a missing key leaves that field as "".
        HuiFang huiFang = new HuiFang();
        huiFang.setParta(obj.optString("parta"));
        huiFang.setPartbQueOne(obj.optString("partbQueOne"));
        huiFang.setPartbQueTwo(obj.optString("partbQueTwo"));
        huiFang.setPartbQueThree(obj.optString("partbQueThree"));
        huiFang.setPartbQueFour(obj.optString("partbQueFour"));
        huiFang.setPartbQueFive(obj.optString("partbQueFive"));
        huiFang.setPartbAnswerOne(obj.optString("partbAnswerOne"));
        huiFang.setPartbAnswerTwo(obj.optString("partbAnswerTwo"));
        huiFang.setPartbAnswerThree(obj.optString("partbAnswerThree"));
        huiFang.setPartc(obj.optString("partc"));
        return huiFang;
    }

    public static FileSize parseFileSize(JSONObject obj) throws JSONException {
        FileSize size = new FileSize();
        // Sizes are kept as the strings the server sends, not parsed into numbers.
        size.setAnswer1Size(obj.getString("Answer1Size"));
        size.setAnswer2Size(obj.getString("Answer2Size"));
        size.setAnswer3Size(obj.getString("Answer3Size"));
        size.setQuestion1Size(obj.getString("Question1Size"));
        size.setQuestion2Size(obj.getString("Question2Size"));
        size.setQuestion3Size(obj.getString("Question3Size"));
        size.setQuestion4Size(obj.getString("Question4Size"));
        size.setQuestion5Size(obj.getString("Question5Size"));
        size.setPartAvideoSize(obj.getString("PartAvideoSize"));
        size.setPartAvideoXySize(obj.getString("PartAvideoXySize"));
        size.setPartBvideoSize(obj.getString("PartBvideoSize"));
        size.setPartCvoiceSize(obj.getString("PartCvoiceSize"));
        return size;
    }
}
