/*
 * Models the province, city and district JSON as three nested levels, each with a string id and a
 * name; the upper two also hold a children list of the next level down. Fields have only getters,
 * so their values come from the JSON, not from code here.
 */
package com.jalrevex.bean;

import java.util.List;

/**
 * 本地省市区数据 raw/allcity.json 的一项（省），JSON 顶层是数组：
 * [{"id":"110000","name":"北京","children":[{"id":"110100","name":"北京市","children":[{"id":"110101","name":"东城区"}]}]}]
 */
public class AllCitysBean {

    private String id;
    private String name;
    private List<ChildrenBean> children;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<ChildrenBean> getChildren() {
        return children;
    }

    /**
     * 市
     */
    public static class ChildrenBean {

        private String id;
        private String name;
        private List<Children> children;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<Children> getChildren() {
            return children;
        }

        /**
         * 区
         */
        public static class Children {

            /**
             * The district level has no children field, so the tree ends here.
             */
            private String id;
            private String name;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }
}
