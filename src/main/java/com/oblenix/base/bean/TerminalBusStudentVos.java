/*
 * Groups a station name with its list of BusStudent entries; both fields start null and change
 * only through the setters.
 */
package com.oblenix.base.bean;

import java.util.List;

public class TerminalBusStudentVos {
        private String stationName;

    public List<BusStudent> getBusStudent() {
        return busStudent;
    }

    public void setBusStudent(List<BusStudent> busStudent) {
        this.busStudent = busStudent;
    }

    private List<BusStudent> busStudent;

        public String getStationName() {
                return stationName;
        }

        public void setStationName(String stationName) {
                this.stationName = stationName;
        }
}
