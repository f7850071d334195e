/*
 * Holds a list of districts, each with an id, a name, a shop count and its business areas, which
 * carry the same three kinds of values.
 */
package com.jalrevex.bean;

import java.util.List;

/**
 * 城市的区域树（区 -> 商圈），字段名同 JSON 的 key。
 */
public class AreaTreeBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private int districtId;
        private String districtName;
        /**
         * This is the district's own count as delivered; nothing here sums the areas' shopNums
         * into it.
         */
        private int shopNums;
        private List<AreasBean> areas;

        public int getDistrictId() {
            return districtId;
        }

        public String getDistrictName() {
            return districtName;
        }

        public int getShopNums() {
            return shopNums;
        }

        public List<AreasBean> getAreas() {
            return areas;
        }

        public static class AreasBean {

            /**
             * Area ids are ints, unlike the string ids of AllCitysBean.
             */
            private int areaId;
            private String areaName;
            private int shopNums;

            public int getAreaId() {
                return areaId;
            }

            public String getAreaName() {
                return areaName;
            }

            public int getShopNums() {
                return shopNums;
            }
        }
    }
}
