/*
 * Gson model of a page with title, subtitle, reference and a list of commands. Each Command also
 * gets a menuId, not part of the JSON, drawn from StringUtils.randomIntBelow(100000) when the
 * object is constructed.
 */
package cz.obranix.mobile.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import cz.obranix.mobile.utils.StringUtils;

import java.util.List;

public class WebPagePayload {
    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("subTitle")
    public String subTitle;
    @Expose
    @SerializedName("pageRef")
    public String pageRef;
    @Expose
    @SerializedName("cmds")
    public List<Command> commands;

    public class Command {
        @Expose
        @SerializedName("cmd")
        public String command;
        @Expose
        public String id;
        @Expose
        public String title;

        public int menuId = StringUtils.randomIntBelow(100000);
    }

}
