/*
 * Gson model for a JSON reply with a single "link" string, as returned by sponsorLinkApi.
 */
package ru.lanlelin.zet.rhelper.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LinkModel {
    @SerializedName("link")
@Expose
private String link;

    public String getlink() {
        return link;
    }

    public void setlink(String link) {
        this.link = link;
    }

}
