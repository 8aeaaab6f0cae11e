/*
 * Plain holder for a comment's author name and text; hasName counts a null or empty name as no
 * name.
 */
package com.dalvonix.codingconfessional;

public class Comment {

    public Comment(String n, String b) {
        name = n;
        body = b;
    }

    public boolean hasName() {
        return name != null && name.length() != 0;
    }

    public String name;
    public String body;
}
