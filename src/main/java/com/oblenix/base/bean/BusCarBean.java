/*
 * Carries one school bus: its id, name, plate, a closed flag and a path made of BusCarChildBean
 * entries, with a getter and setter per field.
 */
package com.oblenix.base.bean;

import java.util.List;

public class BusCarBean {
        private int busId;
        private String busName;
        /**
         * Starts at 0 unless set; the class accepts any int here.
         */
        private int isClose = 0;
        private String licencePlate;

    public String getLicencePlate() {
        return licencePlate;
    }

    public void setLicencePlate(String licencePlate) {
        this.licencePlate = licencePlate;
    }

    public int getIsClose() {
        return isClose;
    }

    public void setIsClose(int isClose) {
        this.isClose = isClose;
    }

    /**
     * Null until setBusPath is called; the setter keeps the given list reference, so later changes
     * to that list show through getBusPath.
     */
    private List<BusCarChildBean> busPath;

        public int getBusId() {
                return busId;
        }

        public void setBusId(int busId) {
                this.busId = busId;
        }

        public String getBusName() {
                return busName;
        }

        public void setBusName(String busName) {
                this.busName = busName;
        }

        public List<BusCarChildBean> getBusPath() {
                return busPath;
        }

        public void setBusPath(List<BusCarChildBean> busPath) {
                this.busPath = busPath;
        }
}
