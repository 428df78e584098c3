package com.beldario.cityguides.objects;

/**
 * A header picture of the main screen, read by Gson from the "mainPics" JSON: its URL, author,
 * licence and the link to its page.
 */
public class MainPic {

    private String domain = "";
    private String author = "";
    private String license = "";
    private String com_link = "";

    public String getDomain() {
        return domain;
    }

    public String getAuthor() {
        return author;
    }

    public String getLicense() {
        return license;
    }

    public String getCom_link() {
        return com_link;
    }
}
