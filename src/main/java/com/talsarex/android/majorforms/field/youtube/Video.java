/*
 * An immutable, Serializable value holding a video's title, URL, thumbnail URL and id, all set
 * once in the constructor.
 */
package com.talsarex.android.majorforms.field.youtube;

import java.io.Serializable;

public class Video implements Serializable {

    public final String title;
    public final String url;
    public final String thumbUrl;
    public final String id;

    public Video(String title, String url, String thumbUrl, String id) {
        this.title = title;
        this.url = url;        
        this.thumbUrl = thumbUrl;
        this.id = id;
    }

}
