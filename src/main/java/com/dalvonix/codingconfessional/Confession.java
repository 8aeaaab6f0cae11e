/*
 * Holds one confession as Gson decodes it from the server, with vote counts, the caller's own
 * votes, its comments and an optional photo; hasImage treats a null or empty photo as none.
 */
package com.dalvonix.codingconfessional;

import java.util.ArrayList;
import java.util.List;

public class Confession {
    public boolean hasImage() {
        return photo != null && photo.length() != 0;
    }

    /**
     * Creates the comment list on first use and bumps comment_count, so the shown count follows
     * comments added locally.
     */
    public void addComment(Comment c) {
        if (comments == null) {
            comments = new ArrayList<Comment>();
        }
        comments.add(c);
        comment_count += 1;
    }

    public String token;
    public String body;
    public String posted_at_human;
    public Integer absolves;
    public Integer condemns;
    public Boolean user_absolved;
    public Boolean user_condemned;
    public Integer comment_count;
    public List<Comment> comments;
    public String photo;
}
