package com.lanvevan.create.entity;

/**
 * The few fields of a server presentation that the public-recordings import reads: the uuid and
 * the size used to ask for the poster. It holds no dates and no categories, because that import
 * parses with a plain Gson a JSON whose dates are strings and whose categories is one object.
 */
public class Presentationv2 {

    private String uuid;
    private Integer width;
    private Integer height;

    public String getUuid() {
        return uuid;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }
}
