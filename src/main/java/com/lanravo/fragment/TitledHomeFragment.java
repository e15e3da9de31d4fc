/*
 * Gives simple screens a shared layout of a title and a details text. Subclasses override getTitle
 * and may override getDetails, which by default shows nothing.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseHomeFragment;

import java.util.Map;

/**
 * A screen HomeActivity opens, shown as its title and what its arguments carry.
 */
public abstract class TitledHomeFragment extends BaseHomeFragment {

    /** What the screen's arguments carry, one item a line. */
    protected String getDetails() {
        return "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_titled_home, container, false);
        ((TextView) byId(root, R.id.titled_home_title)).setText(getTitle());
        ((TextView) byId(root, R.id.titled_home_details)).setText(getDetails());
        return root;
    }

    /** "key: value" lines. */
    static String describe(Map<?, ?> map) {
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            lines.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        // trim drops the final newline. For example, entries a=1 and b=2 give "a: 1\nb: 2", and an
        // empty map gives an empty string. Line order follows the map's iteration order.
        return lines.toString().trim();
    }
}
