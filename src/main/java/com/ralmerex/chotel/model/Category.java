/*
 * Holds a category node (id, name, image) and its child categories as a tree that is written to
 * and read from a Parcel recursively. The Parcel constructor must read the fields in the order
 * writeToParcel writes them, because a Parcel is read back by position. The no-argument
 * constructor leaves the image null, and no setter changes it.
 */
package com.ralmerex.chotel.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Goods category with its child categories; travels between screens as a Parcelable, children
 * included. The children are always an ArrayList, since callers cast and extend it.
 */
public class Category implements Parcelable {
    private int cateId;
    private String cateName;
    private String cateImage;
    private ArrayList<Category> children;

    public Category() {
    }

    protected Category(Parcel in) {
        cateId = in.readInt();
        cateName = in.readString();
        cateImage = in.readString();
        // Reuses this class's own CREATOR, so each child reads its own children in turn; a list
        // written as null reads back as null.
        children = in.createTypedArrayList(CREATOR);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public int getCateId() {
        return cateId;
    }

    public void setCateId(int cateId) {
        this.cateId = cateId;
    }

    public String getCateName() {
        return cateName;
    }

    public void setCateName(String cateName) {
        this.cateName = cateName;
    }

    public String getCateImage() {
        return cateImage;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this category.
     */
    public List<Category> getChildren() {
        return children;
    }

    public void setChildren(List<Category> children) {
        // Copies the argument, so later changes to the caller's list don't reach this category;
        // null stays null.
        this.children = children == null ? null : new ArrayList<>(children);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cateId);
        dest.writeString(cateName);
        dest.writeString(cateImage);
        dest.writeTypedList(children);
    }
}
