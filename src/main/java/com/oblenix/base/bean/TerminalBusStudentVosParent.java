/*
 * Wraps the list of station groups, each a TerminalBusStudentVos; the list is null until
 * setTerminalBusStudentVos is called.
 */
package com.oblenix.base.bean;

import java.util.List;

public class TerminalBusStudentVosParent {

    private List<TerminalBusStudentVos> terminalBusStudentVos;

    public List<TerminalBusStudentVos> getTerminalBusStudentVos() {
        return terminalBusStudentVos;
    }

    public void setTerminalBusStudentVos(List<TerminalBusStudentVos> terminalBusStudentVos) {
        this.terminalBusStudentVos = terminalBusStudentVos;
    }
}
