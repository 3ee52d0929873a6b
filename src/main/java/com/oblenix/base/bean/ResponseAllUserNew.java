package com.oblenix.base.bean;

import com.oblenix.base.bean.db.CardUser;
import com.oblenix.base.bean.db.User;

import java.util.List;

/**
 * The server's answer to issuePersonnel, named as the server names its lists.
 */
public class ResponseAllUserNew {
    private List<CardUser> cardVoLis;
    private List<User> studentList;
    private List<User> teacherList;

    public List<CardUser> getCardVoLis() {
        return cardVoLis;
    }

    public List<User> getStudentList() {
        return studentList;
    }

    public List<User> getTeacherList() {
        return teacherList;
    }
}
