package com.beldario.cityguides.objects;

import java.io.File;

/**
 * A picture to download: its URL and the local file it goes to.
 */
public class MyPic {

    public String url;
    public File file;

    public MyPic(String url, File file) {
        this.url = url == null ? "" : url;
        this.file = file;
    }
}
