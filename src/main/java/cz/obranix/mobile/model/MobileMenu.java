/*
 * Gson model of a menu payload: an items list whose entries carry id, name, icon, link and a
 * native flag, which MobileMenuItem copies one by one.
 */
package cz.obranix.mobile.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MobileMenu {

    @Expose
    @SerializedName("items")
    public List<Item> items;

    public class Item {
        @Expose
        @SerializedName("id")
        public String id;
        @Expose
        @SerializedName("name")
        public String name;
        @Expose
        @SerializedName("icon")
        public String icon;
        @Expose
        @SerializedName("link")
        public String link;
        /**
         * The JSON key is native, a Java keyword, so it maps onto isNative.
         */
        @Expose
        @SerializedName(value = "native")
        public boolean isNative;
    }

}
