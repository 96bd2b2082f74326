package com.lzf.easyfloat.enums;

/**
 * Stand-in for EasyFloat's SidePattern (com.lzf.easyfloat, not served by Maven Central): which
 * screen side a floating window sticks to.
 */
public enum SidePattern {
    DEFAULT, LEFT, RIGHT, TOP, BOTTOM, RESULT_LEFT, RESULT_RIGHT, RESULT_TOP, RESULT_BOTTOM,
    RESULT_HORIZONTAL, RESULT_VERTICAL, RESULT_SIDE
}
