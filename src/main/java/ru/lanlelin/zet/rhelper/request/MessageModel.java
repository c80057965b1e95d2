/*
 * Gson fills both string fields from the reply keys; ChatFragment shows each message as its time,
 * a colon and its text.
 */
package ru.lanlelin.zet.rhelper.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** One chat message of the getMessages.php reply. */
public class MessageModel {
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("time")
    @Expose
    private String time;

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }
}
