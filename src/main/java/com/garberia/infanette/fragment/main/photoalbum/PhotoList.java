/*
 * An ordered container of PhotoItems, serializable so a whole list can travel as a message object;
 * the list starts empty and is never null.
 */
package com.garberia.infanette.fragment.main.photoalbum;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotoList implements Serializable, Cloneable {

    private ArrayList<PhotoItem> photos;

    public PhotoList() {
        photos = new ArrayList<PhotoItem>();
    }

    public ArrayList<PhotoItem> getPhotos() {
        return photos;
    }

    public void addPhoto(PhotoItem photoItem) {
        photos.add(photoItem);
    }
}
