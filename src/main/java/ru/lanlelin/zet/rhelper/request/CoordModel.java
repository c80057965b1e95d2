/*
 * Gson fills each field from the reply key of the same name. All five values arrive as strings, so
 * the caller has to parse the coordinates and the age.
 */
package ru.lanlelin.zet.rhelper.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** One road mark of the getNewMark.php reply; btw is the mark's age in minutes. */
public class CoordModel {
    @SerializedName("lat")
    @Expose
    private String lat;
    @SerializedName("lon")
    @Expose
    private String lon;
    /**
     * The type code as sent by the service; the tests seed marks of types "1" to "4".
     */
    @SerializedName("m_type")
    @Expose
    private String m_type;
    @SerializedName("btw")
    @Expose
    private String btw;
    @SerializedName("comment")
    @Expose
    private String comment;

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getM_type() {
        return m_type;
    }

    public String getBtw() {
        return btw;
    }

    public String getComment() {
        return comment;
    }
}
