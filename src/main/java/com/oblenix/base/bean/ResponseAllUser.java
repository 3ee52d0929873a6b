/*
 * Plain holder for the three lists of one user sync, with a getter and setter for each list. The
 * setters keep the given reference, and nothing here checks the lists.
 */
package com.oblenix.base.bean;

import com.oblenix.base.bean.db.CardUser;
import com.oblenix.base.bean.db.User;

import java.util.List;

/**
 * Cards, pupils and teachers of one full user sync; any list may be null.
 */
public class ResponseAllUser {
    /**
     * Cards are listed apart from people; each CardUser points to its owner only through userId.
     */
    private List<CardUser> cardList;
    private List<User> studentList;
    /**
     * Teachers and pupils share the User type and are told apart by User.type.
     */
    private List<User> teacherList;

    public List<CardUser> getCardList() {
        return cardList;
    }

    public void setCardList(List<CardUser> cardList) {
        this.cardList = cardList;
    }

    public List<User> getStudentList() {
        return studentList;
    }

    public void setStudentList(List<User> studentList) {
        this.studentList = studentList;
    }

    public List<User> getTeacherList() {
        return teacherList;
    }

    public void setTeacherList(List<User> teacherList) {
        this.teacherList = teacherList;
    }
}
