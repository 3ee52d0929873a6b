/*
 * Field-less, method-less class whose type alone is its whole content.
 */
package com.oblenix.base.bean.event;

public class HandAllUserFinishEvent {
}
