/*
 * Mirrors a JSON reply holding a status code, a message and a list of speed-detail records, with
 * plain getters and setters for every field. Each record is a nested DataBean; SpeedDetailAdapter
 * reads speedType, speedTime, helpUserPhone, helpOrderAmount and speedAmount from it to build its
 * rows.
 */
package com.jalrevex.bean;

import java.util.List;

public class SpeedDetailBean {


    /**
     * statusCode : 200
     * message : 操作成功
     * data : list of DataBean
     */

    private int statusCode;
    private String message;
    /**
     * Stays null until setData is called; SpeedDetailAdapter's constructor calls size() on the
     * list it receives, so it needs a non-null one.
     */
    private List<DataBean> data;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * One speed-detail record; only its fields and accessors are defined here.
     */
    public static class DataBean  {
        /**
         * speedTime : 2016-12-20
         * speedType : 1
         * helpUserPhone :
         * helpUserId : 28
         * helpOrderAmount : 0
         * speedAmount : 1
         * speedScale : 0
         * comment :
         */

        private String speedTime;
        /**
         * SpeedDetailAdapter handles the values 1 (reward, shows helpUserPhone) and 2
         * (consumption, shows helpOrderAmount).
         */
        private int speedType;
        private String helpUserPhone;
        private int helpUserId;
        /**
         * Held as a double, so whole amounts print with a trailing ".0" when concatenated into a
         * string.
         */
        private double helpOrderAmount;
        private double speedAmount;
        private double speedScale;
        private String comment;

        public String getSpeedTime() {
            return speedTime;
        }

        public void setSpeedTime(String speedTime) {
            this.speedTime = speedTime;
        }

        public int getSpeedType() {
            return speedType;
        }

        public void setSpeedType(int speedType) {
            this.speedType = speedType;
        }

        public String getHelpUserPhone() {
            return helpUserPhone;
        }

        public void setHelpUserPhone(String helpUserPhone) {
            this.helpUserPhone = helpUserPhone;
        }

        public int getHelpUserId() {
            return helpUserId;
        }

        public void setHelpUserId(int helpUserId) {
            this.helpUserId = helpUserId;
        }

        public double getHelpOrderAmount() {
            return helpOrderAmount;
        }

        public void setHelpOrderAmount(double helpOrderAmount) {
            this.helpOrderAmount = helpOrderAmount;
        }

        public double getSpeedAmount() {
            return speedAmount;
        }

        public void setSpeedAmount(double speedAmount) {
            this.speedAmount = speedAmount;
        }

        public double getSpeedScale() {
            return speedScale;
        }

        public void setSpeedScale(double speedScale) {
            this.speedScale = speedScale;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }
    }
}
