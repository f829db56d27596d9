package com.lorratec.streamz;

/**
 * One category of channels: one tab of a section.
 */
public class Category {

    private int categoryId;
    private String categoryName;
    private int parentId;

    public Category(int categoryId, String categoryName, int parentId) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.parentId = parentId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
