/*
 * Shows a list of Comment objects, one inflated comment_list_item row each, with the name and the
 * text in two labels. The adapter and allComments share the list given to the constructor, so
 * reloadComments swaps its contents in place and tells the list view to redraw.
 */
package com.dalvonix.codingconfessional;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment> {

    public CommentAdapter(Context context, ArrayList<Comment> comments) {
        super(context, 0, comments);
        allComments = comments;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Comment comment = getItem(position);

        if (comment != null) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.comment_list_item, parent, false);
            }

            TextView name_label = (TextView) convertView.findViewById(R.id.comment_name);
            name_label.setText(comment.name);
            TextView body_label = (TextView) convertView.findViewById(R.id.comment_body);
            body_label.setText(comment.body);
        }

        return convertView;
    }

    /**
     * Clears the shared list, then refills it, so passing allComments itself would empty it before
     * anything is copied.
     */
    public void reloadComments(List<Comment> comments) {
        this.allComments.clear();
        this.allComments.addAll(comments);
        this.notifyDataSetChanged();
    }

    List<Comment> allComments;
}
