/*
 * Holds the category list; MainGridAdapter reads each entry's iconUrl for the image and
 * categoryName for the label.
 */
package com.jalrevex.bean;

import java.util.List;

/**
 * 商家分类列表（首页和二级页的分类格子、分类菜单）。
 */
public class CategoriesBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private int categoryId;
        private String categoryName;
        /**
         * shopNumbers is not shown by MainGridAdapter.
         */
        private int shopNumbers;
        private String iconUrl;

        public int getCategoryId() {
            return categoryId;
        }

        public String getCategoryName() {
            return categoryName;
        }

        public int getShopNumbers() {
            return shopNumbers;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }
}
