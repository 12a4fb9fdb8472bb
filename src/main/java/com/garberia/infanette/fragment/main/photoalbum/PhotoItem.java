/*
 * One photo record parsed from the GetPhotoList response, holding the id, name, owning member id,
 * its own url and a urls list. url and memberId can only be set, never read.
 */
package com.garberia.infanette.fragment.main.photoalbum;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotoItem implements Serializable, Cloneable {

    private String name;
    private String url;
    private int id;
    private int memberId;
    /**
     * The loader gives every item the same list of all urls, in response order.
     */
    private ArrayList<String> urls;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<String> getUrls() {
        return urls;
    }

    public void setUrls(ArrayList<String> urls) {
        this.urls = urls;
    }
}
